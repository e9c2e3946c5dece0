package com.telsalix.p4api;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Implementation to access Perforce server clients via the command line client.
 */
public class PerforceClientAccess {

	/**
	 * used to issue commands
	 */
	private IPerforceConnection con;

	/**
	 * perforce client spec object
	 */
	private PerforceClientSpec clientSpec;

	/**
	 * Constructor having initialized connection object
	 * @param con perforce connection 
	 */
	public PerforceClientAccess(IPerforceConnection con) {
		this.con = con;
	}

	/**
	 * Gets perforce client spec object
	 * @return perforce client spec object
	 * @throws PerforceException if database access fails
	 * @see com.telsalix.p4api.PerforceClientSpec
	 */
	public PerforceClientSpec getClientSpec() throws PerforceException {
		Map[] data = con.exec(11, new String[]{ "-o"});
		// Assumes at least one record. An empty result throws ArrayIndexOutOfBoundsException.
		Map spec = data[0];
		String owner = (String) spec.get("Owner");
		String host = (String) spec.get("Host");
		String update = (String) spec.get("Update");
		String description = (String) spec.get("Description");
		String root = (String) spec.get("Root");
		String access = (String) spec.get("Access");
		String option = (String) spec.get("Options");
		String client = (String) spec.get("Client");
		// Each call replaces the previously stored spec.
		clientSpec = new PerforceClientSpec(client);
		clientSpec.setAccess(access);
		clientSpec.setOwner(owner);
		clientSpec.setHost(host);
		clientSpec.setOption(option);
		clientSpec.setRoot(root);
		clientSpec.setUpdate(update);
		clientSpec.setDescription(description);
		Set keys = spec.keySet();
		for (Iterator iter = keys.iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			// Every key starting with "View" holds one mapping. Only mappings of exactly two
			// whitespace-separated tokens, depot then workspace, are added; all others are
			// skipped. Views are added in the server's order.
			if (key.startsWith("View")) {
				String viewMapping = (String) spec.get(key);
				StringTokenizer tk = new StringTokenizer(viewMapping);
				if (tk.countTokens() == 2) {
					String depot = tk.nextToken();
					String workspace = tk.nextToken();
					clientSpec.addView(depot, workspace);
				}
			}
		}
		return clientSpec;
	}
}
