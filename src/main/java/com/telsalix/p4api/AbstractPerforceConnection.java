/*
 * Keeps the state of one Perforce server connection and runs commands from a fixed table of 34
 * command objects, each addressed by its array position. exec by index looks up the slot and hands
 * off to the command-object exec overload, which subclasses supply along with dispose, login,
 * tryConnect, refreshParams and clearLogin. getConnectionInfo runs slot 2 (info) to cache user,
 * client, root, port, version and the security and unicode flags, and refuses servers older than
 * 2002.2. where runs slot 1 and splits its answer into depot, client and local paths, and
 * setOffline records user toggles in the dirty flag.
 */
package com.telsalix.p4api;

import com.telsalix.p4api.commands.GenericPerforceCommand;
import com.telsalix.p4api.commands.IPerforceCommand;
import com.telsalix.p4api.commands.PerforceAddCommand;
import com.telsalix.p4api.commands.PerforceChangesCommand;
import com.telsalix.p4api.commands.PerforceSyncCommand;
import com.telsalix.p4api.specs.InputSpec;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class AbstractPerforceConnection implements IPerforceConnection {
    protected ConnectionParameters params;
    protected PerforceFileAccess fileAccess;
    protected PerforceChangelistAccess changelistAccess;
    protected PerforceJobAccess jobAccess;
    /**
     * Server address as reported in the tagged info output; the tagged branch keeps port at the
     * configured value instead.
     */
    protected String serverIdentifiedPort;
    protected boolean secure;
    protected boolean unicode = false;
    /**
     * Encoded as ten times the release, so 2002.2 becomes 20022; stays 0 until getConnectionInfo
     * reads a version.
     */
    protected int version = 0;
    protected String userName;
    protected String clientName;
    protected String clientRoot;
    protected String port;
    protected boolean offline = false;
    /**
     * In this class only setOffline changes this, and only to false.
     */
    protected boolean isConnected = false;
    /**
     * The slot index is the cmdIndex that callers pass to exec; the length of 34 covers slots 0
     * through 33, all filled by initCommands.
     */
    protected IPerforceCommand[] commands = new IPerforceCommand[34];
    /**
     * Set only when setOffline actually flips the state and reset only by clearDirty, so it stays
     * set across later calls until a caller clears it.
     */
    protected boolean dirty = false;   // because user changed online/offline
    
    public AbstractPerforceConnection() {
        // initCommands runs inside the superclass constructor, so an override in a subclass
        // executes before that subclass's own field initializers.
        initCommands();
    }
    
    /**
     * Positions are a contract with every caller of exec by index: getConnectionInfo relies on 2
     * being info and where on 1 being where, so reordering silently changes which command each
     * index runs. Slots 7, 10 and 13 use dedicated command classes; the rest wrap a command name.
     */
    protected void initCommands() {
        commands[0] = new GenericPerforceCommand("opened");  //$NON-NLS-1$
        commands[1] = new GenericPerforceCommand("where");  //$NON-NLS-1$
        commands[2] = new GenericPerforceCommand("info");  //$NON-NLS-1$
        commands[3] = new GenericPerforceCommand("counters");  //$NON-NLS-1$
        commands[4] = new GenericPerforceCommand("resolve");  //$NON-NLS-1$
        commands[5] = new GenericPerforceCommand("describe");  //$NON-NLS-1$
        commands[6] = new GenericPerforceCommand("change");  //$NON-NLS-1$
        commands[7] = new PerforceChangesCommand();
        commands[8] = new GenericPerforceCommand("diff");  //$NON-NLS-1$
        commands[9] = new GenericPerforceCommand("diff2");  //$NON-NLS-1$
        commands[10] = new PerforceSyncCommand();
        commands[11] = new GenericPerforceCommand("client");  //$NON-NLS-1$
        commands[12] = new GenericPerforceCommand("dirs");  //$NON-NLS-1$
        commands[13] = new PerforceAddCommand();
        commands[14] = new GenericPerforceCommand("edit");  //$NON-NLS-1$
        commands[15] = new GenericPerforceCommand("reopen");  //$NON-NLS-1$
        commands[16] = new GenericPerforceCommand("lock");  //$NON-NLS-1$
        commands[17] = new GenericPerforceCommand("unlock");  //$NON-NLS-1$
        commands[18] = new GenericPerforceCommand("delete");  //$NON-NLS-1$
        commands[19] = new GenericPerforceCommand("print");  //$NON-NLS-1$
        commands[20] = new GenericPerforceCommand("filelog");  //$NON-NLS-1$
        commands[21] = new GenericPerforceCommand("integrate");  //$NON-NLS-1$
        commands[22] = new GenericPerforceCommand("revert");  //$NON-NLS-1$
        commands[23] = new GenericPerforceCommand("fstat");  //$NON-NLS-1$
        commands[24] = new GenericPerforceCommand("fix");  //$NON-NLS-1$
        commands[25] = new GenericPerforceCommand("job");  //$NON-NLS-1$
        commands[26] = new GenericPerforceCommand("jobs");  //$NON-NLS-1$
        commands[27] = new GenericPerforceCommand("jobspec");  //$NON-NLS-1$
        commands[28] = new GenericPerforceCommand("login");  //$NON-NLS-1$
        commands[29] = new GenericPerforceCommand("depots");  //$NON-NLS-1$
        commands[30] = new GenericPerforceCommand("logout");  //$NON-NLS-1$
        commands[31] = new GenericPerforceCommand("submit");  //$NON-NLS-1$
        commands[32] = new GenericPerforceCommand("fixes");  //$NON-NLS-1$
        commands[33] = new GenericPerforceCommand("have");  //$NON-NLS-1$
    }
    
    // IPerforceConnection methods
    
    public void setConnectionParams(ConnectionParameters params) {
        this.params = params;
    }
    
    public String getPort() {
        return port;
    }
    
    public String getUser() {
        return userName;
    }
    
    public String getClient() {
        return clientName;
    }
    
    public String getClientRoot() {
        return clientRoot;
    }
    
    public boolean isConnected() {
        return isConnected;
    }
    
    public ConnectionParameters getConnectionParams() {
        return params;
    }
    
    public int getVersion() {
        return version;
    }
    
    public boolean isSecure() {
       return secure;
    }
    
    public PerforceFileAccess getFileAccess() {
        return fileAccess;
    }
    
    public PerforceJobAccess getJobAccess() {
    	return jobAccess;
    }
    
    public Map[] exec(int cmdIndex) throws PerforceException {
        // No arguments and no input spec.
        return exec(cmdIndex, new String[0], null);
    }
    
    public Map[] exec(int cmdIndex, String[] args) throws PerforceException {
        return exec(cmdIndex, args, null);
    }
    
    /**
     * An index outside 0..33 fails with ArrayIndexOutOfBoundsException before the null check,
     * which only covers slots left empty.
     */
    public Map[] exec(int cmdIndex, String[] args, InputSpec cmdInput) throws PerforceException {
        // Get the specified command from the command cache.
        IPerforceCommand commandObj = commands[cmdIndex];
        if(commandObj == null){
            throw new PerforceException("undefined command " + cmdIndex); //$NON-NLS-1$
        }
        
        // Execute it.
        return exec(commandObj, args, cmdInput);
    }
    
    /**
     * Fields the server omits keep their previous values, but secure and unicode are reset first
     * so that a flag seen on an earlier call does not survive. The tagged branch reads params, so
     * setConnectionParams must come first.
     */
    protected void getConnectionInfo() throws PerforceException {
        // Cache the user, client and server info
        Map[] info = exec(2, new String[0]);
        
        secure = false;
        unicode = false;
        
        // A single tagged result holds all fields; otherwise parse "key: value" lines
        if (info.length == 1) {
            // In the tagged form every field sits in one map under camelCase keys, and each value
            // is cast to String.
            Set keys = info[0].keySet();
            Iterator it = keys.iterator();
            while(it.hasNext()){
                String key = (String) it.next();
                String value = (String) info[0].get(key);
                if(key.equals("userName")){ //$NON-NLS-1$
                    userName = value;
                }else if(key.equals("clientName")){ //$NON-NLS-1$
                    clientName = value;
                }else if(key.equals("clientRoot")){ //$NON-NLS-1$
                    clientRoot = value;
                }else if(key.equals("serverAddress")){ //$NON-NLS-1$
                    serverIdentifiedPort = value;
                    // The port comes from the configured parameters, not from the server's
                    // reported address, so it matches what the user entered.
                    port = params.getPort();
                }else if(key.equals("serverVersion")){ //$NON-NLS-1$
                    version = parseServerVersion(value);
                }else if(key.equals("security") && value.equals("enabled")){ //$NON-NLS-1$ //$NON-NLS-2$
                    secure = true;
                }else if(key.equals("unicode") && value.equals("enabled")){ //$NON-NLS-1$ //$NON-NLS-2$
                    unicode = true;
                }
            }
        } else {
            // In the untagged form each result may carry a data line such as "Server address:
            // host:1666"; the split is at the first colon, giving key "Server address" and value
            // "host:1666". Entries without data or without a colon are skipped.
            for (int i = 0; i < info.length; i++) {
                String data = (String) info[i].get("data"); //$NON-NLS-1$
                if (data == null) {
                    continue;
                }
                int idx = data.indexOf(':');
                if (idx <= -1) {
                    continue;
                }
                String key = data.substring(0, idx);
                // Skips the colon and the single space expected after it.
                String value = data.substring(idx + 2);
                if (key.equals("User name")) { //$NON-NLS-1$
                    userName = value;
                } else if (key.equals("Client name")) { //$NON-NLS-1$
                    clientName = value;
                } else if (key.equals("Client root")) { //$NON-NLS-1$
                    clientRoot = value;
                } else if (key.equals("Server address")) { //$NON-NLS-1$
                    // Unlike the tagged branch, the port here is the address the server reports.
                    port = value;
                } else if (key.equals("Server version")) { //$NON-NLS-1$
                    version = parseServerVersion(value);
                } else if (key.equals("security") && value.equals("enabled")) { //$NON-NLS-1$ //$NON-NLS-2$
                    secure = true;
                } else if (key.equals("unicode") && value.equals("enabled")) { //$NON-NLS-1$ //$NON-NLS-2$
                    unicode = true;
                }
            }
        }
        // If no version line has ever been parsed, version is still 0 and this throws.
        if (version < 20022) {
            throw new PerforceException("Error attempting to connect to old server.\n\n" + //$NON-NLS-1$
                    "P4WSAD only supports server versions 2002.2 and newer."); //$NON-NLS-1$
        }
    }
    
    public PerforceChangelistAccess getChangelistAccess(){
        return changelistAccess;
    }
    
    /**
     * Untagged output is one "depot client local" line in which paths may contain spaces. The
     * client path starts at the first "//" after index 2. The spaces after it are halved, plus
     * one, to find where the local path begins, which assumes client and local paths hold the same
     * number of spaces. For example, with "//d/a b //w/a b /h/a b", three spaces follow "//w", and
     * 3/2+1 = 2 steps give "//w/a b" and "/h/a b".
     */
    public String[] where(String path) throws PerforceException{
        Map[] results = exec(1, new String[] {path});
        // results must hold at least one entry; only the first is used.
        String data = (String)results[0].get("data");
        String[] paths = new String[3];
        
        // A "data" element holds the untagged "depot client local" line or an error.
        if(data != null){
            int idx1 = data.indexOf("//", 2);
            if(idx1 > -1){
            	paths[0] = data.substring(0, idx1-1);
	            int numSpaces = numSpaces(data, idx1+2)/2 + 1;
	            int idx2 = idx1;
	            for(int i=0; i<numSpaces; i++){
	                idx2 = data.indexOf(' ', idx2) + 1;
	            }
	            paths[1] = data.substring(idx1, idx2-1);
	            paths[2] = data.substring(idx2);
	            return paths;
            }else{
            	// Without a second "//" the data line is taken as the server's error text.
            	throw new PerforceException(data);
            }
        }else{
            // The tagged form returns the three paths under separate keys.
            paths[0] = (String)results[0].get("depotFile");
            paths[1] = (String)results[0].get("clientFile");
            paths[2] = (String)results[0].get("path");
        }
        return paths;
    }
    
    public boolean isOffline(){
        return offline;
    }
    
    /**
     * Going offline forces isConnected false; going online does not set it back to true.
     */
    public void setOffline(boolean offline){
        // see if the offline state changed as the result of this call
        if (this.offline != offline) {
            dirty = true;
        }
        this.offline = offline;
        // if we're in offline mode, set isConnected to false
        if (offline) {
            isConnected = false;
        }
    }
    
    public boolean isDirty() {
        return dirty;
    }
    
    public void clearDirty() {
        dirty = false;
    }
    
    // helper methods
    
    // Parse the server version turning it into an int that can be
    // easily compared.
    protected int parseServerVersion(String ver){
        // The release is the third '/'-separated field
        int idx = ver.indexOf('/') + 1;
        // For "P4D/LINUX/2002.2/40000", idx is 4, start 10, end 16 and s is "2002.2", so the
        // result is 20022. The string needs at least three slashes or substring throws.
        int start = ver.indexOf('/', idx) + 1;
        int end = ver.indexOf('/', start);
        String s = ver.substring(start, end);
        // keep at most six characters of the release
        if (s.length() > 6) {
            s = s.substring(0, 6);
        }
        // The int cast truncates the scaled float toward zero.
        return (int)(10*Float.parseFloat(s));
    }
    
    /**
     * Counts the spaces from begin to the end of the string; when indexOf returns -1, idx becomes
     * 0, which ends the loop, so a string with no spaces gives 0.
     */
    private int numSpaces(String s, int begin){
        int idx;
        int count = 0;
        idx = begin;
        while(true){
            idx = s.indexOf(' ', idx) + 1;
            if(idx == 0){
                return count;
            }
            count++;
        }
    }
}
