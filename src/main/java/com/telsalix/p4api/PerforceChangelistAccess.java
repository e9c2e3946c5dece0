package com.telsalix.p4api;

import com.telsalix.p4api.specs.InputSpec;
import com.telsalix.p4api.specs.SubmitInputSpec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.ReferenceMap;

/**
 * Concrete implementation to access Perforce changelists via the command line client.
 * Allows the user to
 * <ul>
 * <li>Determine the set of pending change lists
 * <li>Access subsets of a change list's properties
 * <li>Add files to a change list
 * </ul>
 */
public class PerforceChangelistAccess {

	/**
	 * IChangeList implementation.
	 */
	private class InternalChangelist implements IChangelist {

		private int changeNumber;

		private String status;

		private String description;

		private String client;

		private String user;

		private ArrayList changelistStateChangeListeners = new ArrayList();

		public InternalChangelist(String user, String client) {
			this.changeNumber = DEFAULT_CHANGE;
			this.description = DEFAULT_DESCRIPTION;
			this.user = user;
			this.client = client;
			status = "pending";
			changelistCache.put(getID(), this);
		}

		public String getStatus() {
			return status;
		}

		public InternalChangelist(Map properties) {
			// Properties are read before the cache put so that getID sees the parsed change
			// number.
			updateProperties(properties);
			changelistCache.put(getID(), this);
		}

		public IPerforceConnection getPerforceConnection() {
			return con;
		}

		public String getID() {
			// Change number 0 marks the default change, which every user and client has, so its id
			// is "user@client". Numbered changes use the number itself. Cache keys follow the same
			// rule.
			if (changeNumber == DEFAULT_CHANGE) {
				return getDefaultID(user, client);
			} else {
				return getChangeString();
			}
		}

		public boolean isLocalChange() {
			if (con.getClient().equals(getClient()) && con.getUser().equals(getUser())) {
				return true;
			} else {
				return false;
			}
		}

		public int getChangeNumber() {
			return changeNumber;
		}

		public String getChangeString() {
			if (changeNumber == DEFAULT_CHANGE) {
				return "default";
			} else {
				return Integer.toString(changeNumber);
			}
		}

		public String getDescription() {
			return description;
		}

		public String getShortDescription() {
			// Descriptions over 32 characters become the first 31 plus "...", so 40 characters
			// give 34. Control characters such as newlines become spaces so the result stays on
			// one line.
			StringBuffer desc = new StringBuffer(description.length() > 32 ? description
					.substring(0, 31) + "..." : description);
			for (int i = 0; i < desc.length(); i++) {
				if (Character.isISOControl(desc.charAt(i))) {
					desc.setCharAt(i, ' ');
				}
			}
			return desc.toString();
		}

		public String getClient() {
			return client;
		}

		public String getUser() {
			return user;
		}

		public IPerforceFile[] getFiles() {
			return con.getFileAccess().getOpenedFiles(this);
		}

		public IPerforceJob[] getFixes(Map spec) throws PerforceException {
			return con.getJobAccess().getFixes(this, spec);
		}

		public void addFiles(String[] paths) throws PerforceException {
			con.getFileAccess().addFiles(this, paths);
			broadcastPerforceChangelistStateChanged();
		}

		public void editFiles(String[] paths) throws PerforceException {
			con.getFileAccess().editFiles(this, paths);
			broadcastPerforceChangelistStateChanged();
		}

		public void addEditFiles(String[] paths) throws PerforceException {
			con.getFileAccess().addEditFiles(this, paths);
			broadcastPerforceChangelistStateChanged();
		}

		public void renameFile(String oldPath, String newPath) throws PerforceException {
			con.getFileAccess().rename(this, oldPath, newPath);
			broadcastPerforceChangelistStateChanged();
		}

		public void deleteFiles(String[] paths) throws PerforceException {
			con.getFileAccess().deleteFiles(this, paths);
			broadcastPerforceChangelistStateChanged();
		}

		public void reopenFiles(String[] paths) throws PerforceException {
			con.getFileAccess().reopenFiles(this, paths);
			broadcastPerforceChangelistStateChanged();
		}

		@Override
		public boolean equals(Object obj) {
			// Two changelists match only when they share connection, number, client and user, so
			// the default changes of different clients are not equal.
			if (obj instanceof IChangelist) {
				IChangelist change = (IChangelist) obj;
				if (con.equals(change.getPerforceConnection()) && changeNumber == change.getChangeNumber()
						&& client.equals(change.getClient()) && user.equals(change.getUser())) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		public void submit(String description, IPerforceFile[] files, IPerforceJob[] jobs, boolean reopenFiles)
				throws PerforceException {
			String[] args;
			if (reopenFiles) {
				args = new String[]{ "-r", "-i"};
			} else {
				args = new String[]{ "-i"};
			}
			// With reopenFiles set, "-r" comes before "-i". The change spec is sent to the client
			// as marshalled input.
			Map[] info = con.exec(31, args, getChangeSpec(this,
					description, files, jobs));
			for (int i = 0; i < info.length; i++) {
				String code = (String) info[i].get("code");
				if (code != null && code.equals("error")) {
					String msg = (String) info[i].get("data");
					// Only the first error record is reported. Its hint to run p4 submit is
					// replaced, so the message ends "... correct problems above and then
					// re-submit."
					int idx = msg.indexOf("fix problems above then use 'p4 submit");
					if (idx >= 0) {
						msg = msg.substring(0, idx) + "correct problems above and then re-submit.";
					}
					throw new PerforceException(msg);
				}
			}

			// Take the submitted change number from the last message and run
			// a command over that single change.
			if (info.length > 0) {
				String data = (String) info[info.length - 1].get("data");
				if (data != null && data.endsWith("submitted.")) {
					// The last message reads like "Change 1234 submitted.". The text between its
					// first and second spaces, here "1234", is taken as the new change number, and
					// command 10 is then run over the range "@1234,@1234".
					int first = data.indexOf(' ') + 1;
					int last = data.indexOf(' ', first);
					String change = data.substring(first, last);
					con.exec(10, new String[]{ "@" + change + ",@" + change});
				}
			}
		}

		public void updateSpec(String description, IPerforceFile[] files, IPerforceJob[] jobs)
				throws PerforceException {
			con.exec(6, new String[]{ "-i"}, getChangeSpec(this,
					description, files, jobs));
		}

		public void delete() throws PerforceException {
			con.exec(6, new String[]{ "-d", getChangeString()});
		}

		public void updateProperties(Map properties) {
			// Throws NumberFormatException if the record has no numeric "change" entry. The other
			// fields become null when their keys are absent.
			this.changeNumber = Integer.parseInt((String) properties.get("change"));
			this.description = (String) properties.get("desc");
			this.status = (String) properties.get("status");
			this.client = (String) properties.get("client");
			this.user = (String) properties.get("user");
		}

		public String[] getUnchangedFiles() throws PerforceException {
			IPerforceFile[] files = getFiles();
			// A change with no opened files has none unchanged; "-sr" alone would ask for every
			// opened file of the client.
			if (files.length == 0) {
				return new String[0];
			}
			// "-sr" comes first, followed by one depot path per opened file.
			String[] args = new String[files.length + 1];
			args[0] = "-sr";
			for (int i = 0; i < files.length; i++) {
				args[i + 1] = files[i].getDepotPath();
			}
			ArrayList unchanged = new ArrayList();
			Map[] properties = con.exec(8, args);
			for (int i = 0; i < properties.length; i++) {
				String code = (String) properties[i].get("code");
				// Only "info" records are kept, and their "data" value is returned as is.
				if (code != null && code.equals("info")) {
					unchanged.add(properties[i].get("data"));
				}
			}
			return (String[]) unchanged.toArray(new String[unchanged.size()]);
		}

		public void addPerforceChangelistStateChangeListener(
				IPerforceChangelistStateChangeListener listener) {
			changelistStateChangeListeners.add(listener);
		}

		public void removePerforceChangelistStateChangeListener(
				IPerforceChangelistStateChangeListener listener) {
			changelistStateChangeListeners.remove(listener);
		}

		public void broadcastPerforceChangelistStateChanged() {
			// Listeners run in the order they were added. Adding or removing a listener from
			// inside a callback makes the ArrayList iterator throw
			// ConcurrentModificationException.
			Iterator it = changelistStateChangeListeners.iterator();
			while (it.hasNext()) {
				IPerforceChangelistStateChangeListener listener = (IPerforceChangelistStateChangeListener) it
						.next();
				listener.perforceChangelistStateChanged(this);
			}
		}
	}

	/**
	 * Keyed by getID: the change number as a string, or "user@client" for default changes.
	 */
	private ReferenceMap changelistCache = new ReferenceMap(ReferenceMap.HARD, ReferenceMap.WEAK);

	private IPerforceConnection con;

	/**
	 * Null means not loaded, and getPendingChanges then queries the server.
	 */
	private IChangelist[] pendingChanges = null;

	/**
	 * Initialize this change list access with a connection value.
	 *
	 * @param con perforce connection
	 */
	public PerforceChangelistAccess(IPerforceConnection con) {
		this.con = con;
	}

	/**
	 * Returns the change ID for the default change list for the given user and client.
	 * @param user perforce user name
	 * @param client perforce client name
	 * @return the default change list id
	 */
	public String getDefaultID(String user, String client) {
		return user + '@' + client;
	}

	/**
	 * Returns the cached IChangelist objects whose ids match the changes of the given files.
	 * @param files The files to return the change lists
	 * @return the array of IChangelist objects associated with the files
	 */
	public IChangelist[] getFileChangelists(IPerforceFile[] files) {
		HashSet changes = new HashSet();
		for (int i = 0; i < files.length; i++) {
			// Files with no change are skipped. "default" is resolved to the file's own user and
			// client. Only changelists already in the cache are returned, each once, in no set
			// order.
			String id = files[i].getChange();
			if (id != null) {
				if (id.equals("default")) {
					id = getDefaultID(files[i].getUser(), files[i].getClient());
				}
				IChangelist change = (IChangelist) changelistCache.get(id);
				if (change != null) {
					changes.add(change);
				}
			}
		}
		return (IChangelist[]) changes.toArray(new IChangelist[changes.size()]);
	}

	/**
	 * Returns the change spec of the current default change list.
	 * @return the change spec, or null if none was returned
	 * @throws PerforceException if database access fails
	 */
	public Map getDefaultChangeSpec() throws PerforceException {
		Map[] spec = con.exec(6, new String[]{ "-o"});
		return spec.length > 0 ? spec[0] : null;
	}

	/**
	 * Returns the IChangelist object corresponding to the current default
	 * change list for the current user and client.
	 * @return the default IChangelist
	 */
	public IChangelist getDefaultChange() {
		String id = getDefaultID(con.getUser(), con.getClient());
		IChangelist change = (IChangelist) changelistCache.get(id);
		// The constructor also stores the new changelist in the cache, so later calls return the
		// same object.
		if (change == null) {
			change = new InternalChangelist(con.getUser(), con.getClient());
		}
		return change;
	}

	/**
	 * Returns the default change lists for every user and client reported by the
	 * file access, plus the default change list of the current user and client.
	 * @return the default IChangelist objects
	 * @throws PerforceException if error
	 */
	public IChangelist[] getDefaultChanges() throws PerforceException {
		String[] userClients = con.getFileAccess().getDefaultChanges();
		ArrayList defaultChanges = new ArrayList();
		for (int i = 0; i < userClients.length; i++) {
			String id = userClients[i];
			IChangelist change = (IChangelist) changelistCache.get(id);
			if (change == null) {
				// Ids must have the form "user@client" and are split at the first '@'. An id
				// without '@' throws StringIndexOutOfBoundsException.
				int idx = id.indexOf('@');
				change = new InternalChangelist(id.substring(0, idx), id.substring(idx + 1));
			}
			defaultChanges.add(change);
		}
		IChangelist local = getDefaultChange();
		// The local default change is appended only when the file access did not already report
		// it.
		if (!defaultChanges.contains(local)) {
			defaultChanges.add(local);
		}
		return (IChangelist[]) defaultChanges.toArray(new IChangelist[defaultChanges.size()]);
	}

	/**
	 * Reset any cache of pending changelists
	 */
	public void refreshPendingChanges() {
		pendingChanges = null;
	}

	/**
	 * Return the array of pending changelist objects.
	 * The result is cached and holds the changes in the reverse of the
	 * order returned by the Perforce server.
	 * @return the array of pending IChangelist objects
	 * @throws PerforceException if error
	 */
	public IChangelist[] getPendingChanges() throws PerforceException {
		if (pendingChanges == null) {
			IChangelist[] changes = getChangelists(con.exec(7, new String[]{
					"-l", "-s", "pending"}));
			pendingChanges = new IChangelist[changes.length];
			for (int i = 0; i < changes.length; i++) {
				// The server order is reversed, so C, B, A is returned as A, B, C.
				pendingChanges[i] = changes[changes.length - 1 - i];
			}
		}
		return pendingChanges;
	}

	/**
	 * Return the submitted change records
	 * @param max maximum number of changes, or 0 for no limit
	 * @param filter optional file filter
	 * @return array of change records
	 * @throws PerforceException if error
	 */
	public Map[] getSubmittedChanges(int max, String filter) throws PerforceException {
		String[] args = new String[]{
				"-l", "-s", "submitted"};
		// Options come before the filter: max 10 with filter "//depot/..." gives "-l -s submitted
		// -m 10 //depot/...".
		if (max > 0) {
			String[] args2 = new String[args.length + 2];
			System.arraycopy(args, 0, args2, 0, args.length);
			args2[args.length] = "-m";
			args2[args.length + 1] = "" + max;
			args = args2;
		}
		if (filter != null && filter.length() > 0) {
			String[] args2 = new String[args.length + 1];
			System.arraycopy(args, 0, args2, 0, args.length);
			args2[args.length] = filter;
			args = args2;
		}
		return con.exec(7, args);
	}

	/**
	 * Return the description of the given change.
	 * @param changeno the change number
	 * @return the description record, or null if none was returned
	 * @throws PerforceException if error
	 */
	public Map describeChangelist(String changeno) throws PerforceException {
		Map[] properties = con.exec(5, new String[]{ "-s", changeno});
		return properties.length > 0 ? properties[0] : null;
	}

	/**
	 * Returns the default change list of the current client and user, followed
	 * by the pending change lists that belong to the current client and user.
	 * @return the array of IChangelist objects
	 * @throws PerforceException if error
	 */
	public IChangelist[] getLocalPendingChanges() throws PerforceException {
		ArrayList localChanges = new ArrayList();
		// The default change always comes first, even when it has no files.
		localChanges.add(getDefaultChange());
		IChangelist[] pendingChanges = getPendingChanges();
		for (int i = 0; i < pendingChanges.length; i++) {
			if (pendingChanges[i].isLocalChange()) {
				localChanges.add(pendingChanges[i]);
			}
		}
		return (IChangelist[]) localChanges.toArray(new IChangelist[localChanges.size()]);
	}

	public void signalChangeslistsUpdated(IChangelist[] changes) {
		for (int i = 0; i < changes.length; i++) {
			changes[i].broadcastPerforceChangelistStateChanged();
		}
	}

	public void newChangelist(String description, IPerforceFile[] files, IPerforceJob[] jobs)
			throws PerforceException {
		// The spec is built from the default change, whose change string is "default".
		con.exec(6, new String[]{ "-i"}, getChangeSpec(getDefaultChange(),
				description, files, jobs));
	}

	private IChangelist[] getChangelists(Map[] properties) {
		IChangelist[] changes = new IChangelist[properties.length];
		for (int i = 0; i < properties.length; i++) {
			String change = (String) properties[i].get("change");
			// Cached objects are updated in place, so each change keeps a single instance and
			// registered listeners stay attached.
			changes[i] = (IChangelist) changelistCache.get(change);
			if (changes[i] == null) {
				changes[i] = new InternalChangelist(properties[i]);
			} else {
				changes[i].updateProperties(properties[i]);
			}
		}
		return changes;
	}

	private InputSpec getChangeSpec(IChangelist change, String description, IPerforceFile[] files,
			IPerforceJob[] jobs) {
		SubmitInputSpec spec = new SubmitInputSpec();
		spec.setChange(change);
		spec.setDescription(description);
		spec.setFiles(files);
		spec.setJobs(jobs);
		return spec;
	}
}
