/*
 * Contract for one server connection: its parameters, cached server details, command execution by
 * table index or by command object, path lookup through where, login, and tracking of the offline
 * and dirty states.
 */
package com.telsalix.p4api;

import com.telsalix.p4api.commands.IPerforceCommand;
import com.telsalix.p4api.specs.InputSpec;

import java.util.Map;

public interface IPerforceConnection { 
    public void dispose();
    
    public boolean isConnected();
    
    public boolean isOffline();
    
    public ConnectionParameters getConnectionParams();
    
    public void setConnectionParams(ConnectionParameters params);
    
    public String getPort();
    
    public int getVersion();
    
    public String getUser();
    
    public String getClient();
    
    public String getClientRoot();
    
    public boolean isSecure();
    
    public PerforceFileAccess getFileAccess();
    
    public PerforceJobAccess getJobAccess();
    
    public Map[] exec(int cmdIndex) throws PerforceException;
    
    /**
     * The index overloads resolve a slot in the command table and then call the command-object
     * overload.
     */
    public Map[] exec(int cmdIndex, String[] args, InputSpec cmdInput) throws PerforceException;
    
    public Map[] exec(int cmdIndex, String[] args) throws PerforceException;
    
    public Map[] exec(IPerforceCommand command, String[] args, InputSpec cmdInput) throws PerforceException;
    
    /**
     * Returns the depot, client and local paths, in that order.
     */
    public String[] where(String path) throws PerforceException;
    
    public void login(String password) throws PerforceException;
    
    public void tryConnect() throws PerforceException;
    
    public void refreshParams() throws PerforceException;
    
    /**
     * A change of state sets the dirty flag, which stays set until clearDirty.
     */
    public void setOffline(boolean offline);
    
    // Changelist methods
    public PerforceChangelistAccess getChangelistAccess();
    
    // Authentication methods
    public void clearLogin();
    
    // Utility methods
    public boolean isDirty();
    
    /**
     * Resets the flag that setOffline sets.
     */
    public void clearDirty();
 
}
