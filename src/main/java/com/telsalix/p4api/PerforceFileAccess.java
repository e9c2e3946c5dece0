package com.telsalix.p4api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation to access Perforce files via the connection: opens files in
 * changelists, stats them and keeps the opened files, telling the file state listeners
 * of every change.
 */
public class PerforceFileAccess {

	/**
	 * IPerforceFile implementation. An object stands for one depot path as seen by
	 * one client, and is updated in place from each record that names it.
	 */
	private class InternalFile implements IPerforceFile {

		private String depotPath;
		private String clientName;
		private String clientPath;
		private String action;
		private String otherAction;
		private String change;
		private String headRev;
		private String haveRev;
		private String headType;
		private String headAction;
		private String headChange;
		private String headTime;
		private String type;
		private String user;
		private String client;
		private boolean locked;
		private boolean needsResolve;

		public InternalFile(String client, Map properties) {
			this.client = client;
			updateProperties(properties);
		}

		public boolean beenSubmitted() {
			return headRev != null || haveRev != null;
		}

		public String getDepotPath() {
			return depotPath;
		}

		public String getName() {
			return getFilename(depotPath);
		}

		public String getClientName() {
			return clientName;
		}

		public IPerforceConnection getPerforceConnection() {
			return con;
		}

		public String getClientPath() {
			return clientPath;
		}

		public String getAction() {
			return action;
		}

		public String getOtherAction() {
			return otherAction;
		}

		public String getChange() {
			return change;
		}

		public String getHeadRev() {
			return headRev;
		}

		public String getHaveRev() {
			return haveRev;
		}

		public String getHeadType() {
			return headType;
		}

		public String getHeadAction() {
			return headAction;
		}

		public String getHeadChange() {
			return headChange;
		}

		public String getHeadTime() {
			return headTime;
		}

		public String getType() {
			return type;
		}

		public boolean isLocked() {
			return locked;
		}

		public boolean isLocalFile() {
			return con.getClient().equals(client);
		}

		public boolean needsResolve() {
			return needsResolve;
		}

		public String getUser() {
			return user;
		}

		public String getClient() {
			return client;
		}

		public void setNeedsResolve(boolean needsResolve) {
			this.needsResolve = needsResolve;
		}

		public void clearAction() {
			action = null;
		}

		public void clearLock() {
			locked = false;
		}

		public void setChange(String change) {
			this.change = change;
		}

		/**
		 * Every record that names a file says whether it is opened, so action, change
		 * and lock are always taken; the other fields only when the record holds them.
		 * A clientFile in client syntax ("//client/...") is the client name, and for the
		 * connection's own client also gives the local path; any other is the local path.
		 */
		public void updateProperties(Map properties) {
			depotPath = (String) properties.get("depotFile");
			action = (String) properties.get("action");
			change = (String) properties.get("change");
			locked = properties.containsKey("ourLock");
			String clientFile = (String) properties.get("clientFile");
			if (clientFile != null && clientFile.startsWith("//")) {
				clientName = clientFile;
				if (clientFile.startsWith("//" + con.getClient() + "/")) {
					clientPath = con.getClientRoot() + clientFile.substring(con.getClient().length() + 2);
				}
			} else if (clientFile != null) {
				clientPath = clientFile;
			}
			clientPath = get(properties, "path", clientPath);
			otherAction = get(properties, "otherAction0", otherAction);
			headRev = get(properties, "headRev", headRev);
			haveRev = get(properties, "haveRev", haveRev);
			headType = get(properties, "headType", headType);
			headAction = get(properties, "headAction", headAction);
			headChange = get(properties, "headChange", headChange);
			headTime = get(properties, "headTime", headTime);
			type = get(properties, "type", type);
			user = get(properties, "actionOwner", user);
			user = get(properties, "user", user);
			client = get(properties, "client", client);
		}

		private String get(Map properties, String key, String value) {
			String newValue = (String) properties.get(key);
			return newValue != null ? newValue : value;
		}
	}

	private IPerforceConnection con;

	private PerforceFileCache fileCache = new PerforceFileCache();

	private OpenedFiles openedFiles;

	private List fileStateChangeListeners = new ArrayList();

	/**
	 * Loads the files opened on the connection's client.
	 */
	public PerforceFileAccess(IPerforceConnection con) throws PerforceException {
		this.con = con;
		openedFiles = new OpenedFiles(this);
	}

	public IPerforceConnection getConnection() {
		return con;
	}

	/**
	 * The file objects for the records that name a depot file, one per client and depot
	 * path: a file seen before is updated in place.
	 */
	public IPerforceFile[] getFiles(Map[] records) {
		List files = new ArrayList();
		for (int i = 0; i < records.length; i++) {
			String depotPath = (String) records[i].get("depotFile");
			if (depotPath == null) {
				continue;
			}
			String client = (String) records[i].get("client");
			if (client == null) {
				client = con.getClient();
			}
			IPerforceFile file = fileCache.get(client, depotPath);
			if (file == null) {
				file = new InternalFile(client, records[i]);
				fileCache.put(client, file);
			} else {
				file.updateProperties(records[i]);
			}
			files.add(file);
		}
		return (IPerforceFile[]) files.toArray(new IPerforceFile[files.size()]);
	}

	/**
	 * Stats the given paths and tells the listeners of the files, as sent by source.
	 */
	public IPerforceFile[] statFiles(Object source, String[] paths, boolean filterByClient)
			throws PerforceException {
		if (paths.length == 0) {
			return new IPerforceFile[0];
		}
		IPerforceFile[] files = getFiles(con.exec(23, filterByClient ? join(new String[]{ "-C"}, paths) : paths));
		signalFiles(source, files);
		return files;
	}

	public void addPerforceFileStateChangeListener(IPerforceFileStateChangeListener listener) {
		fileStateChangeListeners.add(listener);
	}

	public void removePerforceFileStateChangeListener(IPerforceFileStateChangeListener listener) {
		fileStateChangeListeners.remove(listener);
	}

	public void signalFiles(Object source, IPerforceFile[] files) {
		Iterator it = new ArrayList(fileStateChangeListeners).iterator();
		while (it.hasNext()) {
			((IPerforceFileStateChangeListener) it.next()).perforceFileStateChanged(source, files);
		}
	}

	/**
	 * The local paths of the files that "resolve -n" reports.
	 */
	public String[] getResolveClientFiles(Map[] records) {
		List paths = new ArrayList();
		for (int i = 0; i < records.length; i++) {
			String clientFile = (String) records[i].get("clientFile");
			if (clientFile != null) {
				paths.add(clientFile);
			}
		}
		return (String[]) paths.toArray(new String[paths.size()]);
	}

	/**
	 * The file objects, with their depot paths, for the given local paths.
	 */
	public IPerforceFile[] getDepotPaths(String[] clientPaths) throws PerforceException {
		if (clientPaths.length == 0) {
			return new IPerforceFile[0];
		}
		return getFiles(con.exec(23, clientPaths));
	}

	public IPerforceFile[] getOpenedFiles(IChangelist change) {
		return openedFiles.getFiles(change);
	}

	public void addFiles(IChangelist change, String[] paths) throws PerforceException {
		open(13, change, paths);
	}

	public void editFiles(IChangelist change, String[] paths) throws PerforceException {
		open(14, change, paths);
	}

	/**
	 * Opens for edit the paths whose files the depot has at head, and for add the rest.
	 */
	public void addEditFiles(IChangelist change, String[] paths) throws PerforceException {
		Map[] records = con.exec(23, paths);
		Set inDepot = new HashSet();
		for (int i = 0; i < records.length; i++) {
			String headAction = (String) records[i].get("headAction");
			if (headAction != null && !headAction.equals("delete")) {
				inDepot.add(records[i].get("clientFile"));
			}
		}
		List edit = new ArrayList();
		List add = new ArrayList();
		for (int i = 0; i < paths.length; i++) {
			(inDepot.contains(paths[i]) ? edit : add).add(paths[i]);
		}
		if (!edit.isEmpty()) {
			editFiles(change, (String[]) edit.toArray(new String[edit.size()]));
		}
		if (!add.isEmpty()) {
			addFiles(change, (String[]) add.toArray(new String[add.size()]));
		}
	}

	public void deleteFiles(IChangelist change, String[] paths) throws PerforceException {
		open(18, change, paths);
	}

	/**
	 * Branches oldPath to newPath, then opens oldPath for delete.
	 */
	public void rename(IChangelist change, String oldPath, String newPath) throws PerforceException {
		con.exec(21, join(changeArgs(change), new String[]{ oldPath, newPath}));
		open(18, change, new String[]{ oldPath});
	}

	/**
	 * Moves the opened files at the given paths into change.
	 */
	public void reopenFiles(IChangelist change, String[] paths) throws PerforceException {
		IPerforceFile[] files = getFiles(con.exec(0, paths));
		con.exec(15, join(changeArgs(change), paths));
		openedFiles.reopenFiles(change, files);
	}

	/**
	 * Reverts the files and drops them from the opened files.
	 */
	public void revertFiles(IPerforceFile[] files) throws PerforceException {
		String[] paths = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			paths[i] = files[i].getDepotPath();
		}
		con.exec(22, paths);
		openedFiles.revertFiles(files);
	}

	/**
	 * The ids ("user@client") of every default change that holds opened files, of all
	 * clients. The opened files of all clients are loaded on the way.
	 */
	public String[] getDefaultChanges() throws PerforceException {
		openedFiles.refresh(true);
		IPerforceFile[] files = openedFiles.getFiles();
		Set ids = new LinkedHashSet();
		for (int i = 0; i < files.length; i++) {
			if ("default".equals(files[i].getChange())) {
				ids.add(files[i].getUser() + '@' + files[i].getClient());
			}
		}
		return (String[]) ids.toArray(new String[ids.size()]);
	}

	private void open(int cmdIndex, IChangelist change, String[] paths) throws PerforceException {
		con.exec(cmdIndex, join(changeArgs(change), paths));
		openedFiles.refresh(change);
	}

	private String[] changeArgs(IChangelist change) {
		return new String[]{ "-c", change.getChangeString()};
	}

	private String[] join(String[] first, String[] second) {
		String[] joined = new String[first.length + second.length];
		System.arraycopy(first, 0, joined, 0, first.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}

	/*
	 * Non-Perforce high-level file stuff
	 */
	public static String getFilename(String name) {
		int col;
		// If any '/' exists, backslashes are ignored.
		if (name.indexOf('/') != -1) {
			col = name.lastIndexOf('/');
		} else {
			col = name.lastIndexOf('\\');
		}
		return name.substring(col + 1);
	}

	public static String getFolder(String name) {
		int col;
		if (name.indexOf('/') != -1) {
			col = name.lastIndexOf('/');
		} else {
			col = name.lastIndexOf('\\');
		}
		// Without any separator col is -1, so this throws.
		return name.substring(0, col);
	}

}
