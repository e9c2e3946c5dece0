package com.telsalix.p4api;

import java.util.ArrayList;
import java.util.List;

/**
 * A client spec as read by PerforceClientAccess: its fields and its view, each
 * view line a depot path and a workspace path.
 */
public class PerforceClientSpec {

	private String client;
	private String owner;
	private String host;
	private String option;
	private String root;
	private String update;
	private String access;
	private String description;
	private List views = new ArrayList();

	public PerforceClientSpec(String client) {
		this.client = client;
	}

	public String getClient() {
		return client;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public String getRoot() {
		return root;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	public String getUpdate() {
		return update;
	}

	public void setUpdate(String update) {
		this.update = update;
	}

	public String getAccess() {
		return access;
	}

	public void setAccess(String access) {
		this.access = access;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void addView(String depot, String workspace) {
		views.add(new String[]{ depot, workspace});
	}

	/**
	 * @return the view lines, each { depot path, workspace path }
	 */
	public String[][] getViews() {
		return (String[][]) views.toArray(new String[views.size()][]);
	}

	/**
	 * Whether a view line that is not excluded maps files of the given depot.
	 * @param depotPath the depot's root, e.g. "//depot"
	 */
	public boolean includesDepot(String depotPath) {
		for (int i = 0; i < views.size(); i++) {
			String depot = ((String[]) views.get(i))[0];
			if (depot.startsWith(depotPath + "/")) {
				return true;
			}
		}
		return false;
	}
}
