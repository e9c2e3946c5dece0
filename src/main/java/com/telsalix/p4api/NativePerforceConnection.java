/*
 * Wraps one native client session. tryConnect builds a ClientAPI from port, user, client, an
 * optional saved password and a character set, initializes it, reads server info through
 * getConnectionInfo, and then creates the file, changelist and job access objects. Each command
 * goes through exec (or login), which passes the arguments and any input to a fresh ClientUser,
 * runs the command, lets the command object process the result, and then disposes the ClientUser.
 * The api and connectionError fields are created together and cleared together by dispose, so a
 * null api means there is no live session; setOffline(true) and clearLogin both end the session
 * this way.
 */
package com.telsalix.p4api;

import com.telsalix.p4api.commands.IPerforceCommand;
import com.telsalix.p4api.core.api.CharSetApi;
import com.telsalix.p4api.core.api.ClientAPI;
import com.telsalix.p4api.core.api.ClientUser;
import com.telsalix.p4api.specs.InputSpec;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Status;

public class NativePerforceConnection extends AbstractPerforceConnection {
    
    /**
     * Sent as the "api" protocol value in tryConnect.
     */
    public final String SERVER_API_2005_2 = "58";
    public final String SERVER_API_2005_1 = "57";
    
    private ClientAPI api;
    /**
     * Error object passed to init and, on dispose, to finished; it is created and cleared together
     * with api.
     */
    private com.telsalix.p4api.core.api.Error connectionError;

    /**
     * Set after the first incompatible-version exception, so later attempts return quietly instead
     * of throwing again.
     */
    private boolean versionError = false;
    
    protected NativePerforceConnection() {
        super();
    }

    /**
     * Equal when both port and client match; if the other connection has a null port or client the
     * result is false, even when this side is null too.
     */
    public boolean equals(Object obj) {
        if (obj instanceof NativePerforceConnection) {
            NativePerforceConnection con = (NativePerforceConnection) obj;
            String conPort = con.getPort();
            String conClient = con.getClient();
            if (conPort != null && conClient != null && conPort.equals(getPort()) 
                && conClient.equals(getClient())) {
                return true;
            }            
        }
        return false;
    }
    
    public void refreshParams() throws PerforceException {
        getConnectionInfo();
    }

    public void login(String password) throws PerforceException {
        // Uses the command object at slot 28 of the inherited table with an empty argument list;
        // the password goes in as the answer to the input prompt rather than as an argument.
        IPerforceCommand cmdObj = commands[28];
        String cmd = cmdObj.getCommand();
        ClientUser userInfo = new ClientUser();
        userInfo.clearResult();
        try {
            api.setArguments(new String[0]);
            userInfo.setInputPrompt(password);
            api.run(cmd, userInfo);
            cmdObj.processNativeResult(userInfo, this);
        } finally {
            // Disposed in finally so the native ClientUser is released even when run or
            // processNativeResult throws.
            userInfo.dispose();
        }
    }

    public void tryConnect() throws PerforceException {
        // Reconnecting finishes any previous session before the new ClientAPI replaces it.
        if (api != null) {
            dispose();
        }
        api = new ClientAPI();
        connectionError = new com.telsalix.p4api.core.api.Error();
        api.setClient(params.getClientNoNull());
        // The password is set only when the user chose to save it and it is not blank.
        if (getConnectionParams().savePassword()) {
            String password = getConnectionParams().getPassword(); 
            if (password != null && password.trim().length() > 0) {
                api.setPassword(password);                
            }
        }
        api.setPort(params.getPort());
        api.setUser(params.getUser());
        api.setProtocol("tag", ""); //$NON-NLS-1$ //$NON-NLS-2$
        api.setProtocol("api", SERVER_API_2005_2); //$NON-NLS-1$
        // The unicode flag is read before refreshParams recomputes it below, so it reflects
        // earlier server info; an empty charset falls back to utf8, and a charset with a negative
        // lookup leaves translation unset.
        if (this.unicode) {
            String charset = params.getCharset();
            if (charset == null || charset.equals("")) { //$NON-NLS-1$
                charset = "utf8"; //$NON-NLS-1$
            }
            int type = CharSetApi.Lookup(charset);
            if (type >= 0) {
                api.setTrans(type, 0,0,0);
            }
        }
        // init reports failure through connectionError instead of throwing, so test() must be
        // checked before the session is used.
        api.init(connectionError);
        if (connectionError.test()) {
            throw new PerforceException(connectionError.toString());
        }
        api.setProg("p4wsad"); //$NON-NLS-1$
        refreshParams();
        // A repeated version failure returns from refreshParams with the session disposed.
        if (api == null) {
            return;
        }
        // The access objects are created only after the command at slot 3 returns, and isConnected
        // is set last, so an exception in any earlier step skips both.
        exec(3, new String[0]);
        fileAccess = new PerforceFileAccess(this);
        changelistAccess = new PerforceChangelistAccess(this);
        jobAccess = new PerforceJobAccess(this);
        isConnected = true;
    }
    
    public void setOffline(boolean offline) {
        super.setOffline(offline);
        if (offline) {
            dispose();
        }
    }
    
    public void setConnectionParams(ConnectionParameters params) {
        super.setConnectionParams(params);
    }
    
    public Map[] exec(IPerforceCommand cmdObj,
                   String[] args,
                   InputSpec cmdInput) throws PerforceException
    {
        // The command object may rewrite the arguments before they are broadcast and run.
        args = cmdObj.postArgument(args, this);
        
        final String cmd = cmdObj.getCommand();
        if (cmd == null) {
            throw new PerforceException("command must not be null"); //$NON-NLS-1$
        }
        // Listeners hear about the command before it runs; the output is broadcast only when run
        // and result processing finish without an exception.
        PerforceConnectionFactory.broadcastCommandExecuted(cmd, args);
        
        ClientUser userInfo = new ClientUser();
        userInfo.clearResult();
        try {
            api.setArguments(args);
            if (cmdInput != null) {
                userInfo.setInputSpec(cmdInput.asInputSpec());
            }
            api.run(cmd, userInfo);
            cmdObj.processNativeResult(userInfo, this);
            Map[] results = userInfo.getResults();
            PerforceConnectionFactory.broadcastCommandOutput(cmd, results);
            return results;
        } finally {
            userInfo.dispose();
        }
    }
    
    public void dispose() {
        if (api != null) {
            // Without an error object finished cannot be called, so the problem is logged and the
            // references are still cleared; a second dispose with api null does nothing.
            if (connectionError == null) {
                P4APIPlugin.getPlugin().getLog().log(
                        new Status(Status.ERROR, P4APIPlugin.ID, 4, "connection err obj is null", null)); //$NON-NLS-1$
            } else {
                api.finished(connectionError);
            }
            api = null;
            connectionError = null;
        }
    }
    
    public void clearLogin() {
        // Ends the whole native session, so tryConnect is needed before the next command.
        dispose();
    }    
    
    protected void getConnectionInfo() throws PerforceException {
        
        // Reads user, client, port, version and server flags from "p4 info" output
        Map[] info = exec(2, new String[0]);
        // Reset first so that a reply without the security or unicode keys counts as disabled.
        secure = false;
        unicode = false;
        api.getUserName();
        api.getClient();
        api.getPort();
        
        // Tagged replies are read from the first record only.
        if (info.length > 0) { //Tagged output
            Set keys = info[0].keySet();
            Iterator it = keys.iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                String value = (String) info[0].get(key);
                if (key.equals("userName")) { //$NON-NLS-1$
                    this.userName = value;
                } else if (key.equals("clientName")) { //$NON-NLS-1$
                    this.clientName = value;
                } else if (key.equals("clientRoot")) { //$NON-NLS-1$
                    this.clientRoot = value;
                } else if (key.equals("serverAddress")) { //$NON-NLS-1$
                    this.serverIdentifiedPort = value;
                    // The address reported by the server is kept separately, while port keeps the
                    // configured value.
                    this.port = params.getPort();
                } else if (key.equals("serverVersion")) { //$NON-NLS-1$
                    this.version = parseServerVersion(value);
                } else if (key.equals("security")) { //$NON-NLS-1$
                    if (value.equals("enabled")) { //$NON-NLS-1$
                        secure = true;
                    }
                } else if (key.equals("unicode")) { //$NON-NLS-1$
                    if (value.equals("enabled")) { //$NON-NLS-1$
                        unicode = true;
                    }
                }
            }
        } else { //Untagged output
            for (int i = 0; i < info.length; i++) {
                String data = (String) info[i].get("data"); //$NON-NLS-1$
                if (data != null) {
                    int idx = data.indexOf(':');
                    if (idx > -1) {
                        String key = data.substring(0, idx);
                        String value = data.substring(idx + 2);
                        if (key.equals("User name")) { //$NON-NLS-1$
                            this.userName = value;
                        } else if (key.equals("Client name")) { //$NON-NLS-1$
                            this.clientName = value;
                        } else if (key.equals("Client root")) { //$NON-NLS-1$
                            this.clientRoot = value;
                        } else if (key.equals("Server address")) { //$NON-NLS-1$
                            this.port = value;
                        } else if (key.equals("Server version")) { //$NON-NLS-1$
                            version = parseServerVersion(value);
                        } else if (key.equals("security")) { //$NON-NLS-1$
                            if (value.equals("enabled")) { //$NON-NLS-1$
                                secure = true;
                            }
                        } else if (key.equals("unicode")) { //$NON-NLS-1$
                            if (value.equals("enabled")) { //$NON-NLS-1$
                                unicode = true;
                            }
                        }
                    }
                }
            }
        }
        
        // A version below 20052 takes the connection offline, which disposes the session; only the
        // first occurrence throws, and later runs return with api null for tryConnect to detect.
        if (version < 20052) {
            setOffline(true);
            if (!versionError) {
                versionError = true;
                throw new PerforceException("You are attempting to connect to an incompatible Perforce server.\n\nP4WSAD's full functionality is only supported by Perforce server versions 2005.2 and newer when using the native API.\nPlease exit Eclipse and use the command-line version of P4WSAD or update your Perforce server."); //$NON-NLS-1$
            }
        }
    }

}
