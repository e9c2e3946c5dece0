package com.telsalix.p4api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Access to the depots of a Perforce server.
 */
public class PerforceDepotAccess 
{
	private IPerforceConnection con;
	
	public PerforceDepotAccess(IPerforceConnection con)
	{
		this.con = con;
	}
	
	/**
	 * The root folders for all depots.
	 * 
	 * @param filterByClient - Whether to restrict the results
	 * to depots which are applicable to the current client
	 * specification. An applicable depot is one which contains 
	 * a clientpath. ie. The client spec includes some files in
	 * the depot.
	 * 
	 * @return List of all depots. If no depots are reported
	 * then a single //depot folder is assumed.
	 */
	public PerforceDepotFolder[] getDepots(boolean filterByClient) throws PerforceException
	{
		// list the depots
		Map[] data = con.exec(29);
		PerforceDepotFolder[] depots;
		String name;
		
		// When the server reports no depots, a single "//depot" folder is assumed.
		if (data.length != 0)
		{
			depots = new PerforceDepotFolder[data.length];
			
			for (int i = 0; i < data.length; ++i)
			{
				name = (String)data[i].get("name");
				
				// Entries without a "name" key fall back to parsing the plain "data" line.
				if (name == null)
					name = getDepotName((String)data[i].get("data"));
				
				depots[i] = new PerforceDepotFolder(con, "//" + name);
			}
		}
		else
		{
			depots = new PerforceDepotFolder[1];
			
			depots[0] = new PerforceDepotFolder(con, "//depot");
		}
		
		
		PerforceClientAccess acc = new PerforceClientAccess(con);
		
		PerforceClientSpec spec = acc.getClientSpec();
		
		// The filtered result can be empty, including when only the assumed "//depot" was present.
		if (filterByClient)
		{
			List filterDepots = new ArrayList();
			
			for (int i = 0; i < depots.length; ++i)
			{
				if (spec.includesDepot(depots[i].getPath()))
					filterDepots.add(depots[i]);
			}
			
			return (PerforceDepotFolder[])filterDepots.toArray(new PerforceDepotFolder[0]);
		}
		else
		{
			return depots;
		}
		
	}
	
	/**
	 * Extract the depot name from a line of plain depot output,
	 * which starts with "Depot " and is followed by the name and a date.
	 */
	private String getDepotName(String data)
	{
		// The name runs from index 6, just after "Depot ", up to five characters before the first
		// '/'. The result is null when there is no '/' after the first character.
		int end = data.indexOf('/');
		if (end > 0)
		{
			return data.substring(6,end -5);
		}
		return null;
	}
	
}
