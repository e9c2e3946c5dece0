package com.telsalix.p4api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Represents a Folder within a Depot.
 */
public class PerforceDepotFolder 
{
	private IPerforceConnection con;
	private String path;
	
	public PerforceDepotFolder(IPerforceConnection con, String path)
	{
		this.con = con;
		this.path = path;
	}
	
	/**
	 * The connection to the Perforce Server
	 */
	public IPerforceConnection getPerforceConnection()
	{
		return con;
	}
	
	/**
	 * Get all child folders of this folder
	 * 
	 * @param includeDeleted Whether to include those folders
	 * which have been deleted from Perforce.
	 * 
	 * @param filterClient Whether to restrict results to those
	 * folders which are associated with the clientspec.
	 */
	public PerforceDepotFolder[] getFolders(boolean includeDeleted, boolean filterClient)
		throws PerforceException
	{
		String[] args;
		List argsList = new ArrayList();
		argsList.add(path + "/*");
		if (includeDeleted)
		{
			argsList.add(0, "-D");
		}
		if (filterClient)
		{
			argsList.add(0, "-C");
		}
		args = (String[])argsList.toArray(new String[0]);
		// list the child directories
		Map[] data = con.exec(12, args);
		List folders = new ArrayList();
		
		for (int i = 0; i < data.length; ++i)
		{
			// Only entries with a "dir" key are folders; a "no such file(s)" warning is not.
			if (data[i].get("dir") != null)
				folders.add(new PerforceDepotFolder(con, (String)data[i].get("dir")));
		}
		
		return (PerforceDepotFolder[])folders.toArray(new PerforceDepotFolder[folders.size()]);
	}
	
	/**
	 * Get all child files of the this folder. 
	 * 
	 * @param includeDeleted Whether to include files whose
	 * head revision is a delete in this folder.
	 * 
	 * @param filterByClient Whether to filter the list by the clientspec.
	 * 
	 * @return PerforceFile files within the depot folder.
	 */
	public IPerforceFile[] getFiles(boolean includeDeleted, boolean filterByClient) throws PerforceException
	{
		IPerforceFile[] files = con.getFileAccess().statFiles(this, 
								                              new String[] {path + "/*" }, 
								                              filterByClient);
							
		boolean include;
		ArrayList validFiles = new ArrayList();

		for (int i = 0; i < files.length; ++i)
		{
			include = true;
			
			// Null entries from statFiles are dropped.
			if (files[i] == null)
				include = false;
			else if (!includeDeleted)
			{												
				// Files with no head action are kept even when deleted files are excluded.
				if (files[i].getHeadAction() != null && files[i].getHeadAction().equals("delete"))
					include = false;
			}
			
			if (include)
				validFiles.add(files[i]);
		}
		
		return (IPerforceFile[])validFiles.toArray(new IPerforceFile[validFiles.size()]);
	}
	
	/**
	 * The path within the depot.
	 * A valid depot folder will start with '//'.
	 */
	public String getPath()
	{
		return path;
	}
	
	/**
	 * The local filesystem path of the folder.
	 * Based on the current client specification.
	 */
	public String getClientPath() throws PerforceException
	{
		// The third element of the where result is used as the local path. For example
		// "/ws/proj/..." becomes "/ws/proj" once the four-character "/..." is cut.
		String path = con.where(getPath() + "/...")[2];
		
		//chop out the /...
		path = path.substring(0, path.length() - 4);
		
		return path;
	}
	
	/**
	 * Does the object other represent the same thing
	 * as this object.
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Equal only when both the connection and the depot path match.
		if (obj instanceof PerforceDepotFolder)
		{
			PerforceDepotFolder other = (PerforceDepotFolder)obj;
			
			if (con.equals(other.getPerforceConnection()))
			{
				if (path.equals(other.getPath()))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Equal folders share a depot path, so the path's hash is the folder's.
	 */
	@Override
	public int hashCode()
	{
		return path.hashCode();
	}
	
}
