/*
 * Shared command behaviour: turns a ClientUser's reported error into a thrown PerforceException or
 * a broadcast warning, and on servers at version 20042 or later passes arguments through
 * PerforceConnectionFactory.formatFilenames.
 */
package com.telsalix.p4api.commands;

import com.telsalix.p4api.IPerforceConnection;
import com.telsalix.p4api.PerforceConnectionFactory;
import com.telsalix.p4api.PerforceException;
import com.telsalix.p4api.core.api.ClientUser;

public abstract class AbstractPerforceCommand implements IPerforceCommand
{
	/* (non-Javadoc)
	 * @see com.telsalix.p4api.commands.IPerforceCommand#processNativeResult(com.telsalix.p4api.core.api.ClientUser, com.telsalix.p4api.IPerforceConnection)
	 */
	public void processNativeResult(ClientUser client, IPerforceConnection connection) throws PerforceException {
        
        // A null message means nothing was reported, so the method returns without action.
        String errorMessage = client.getErrorMessage();
        if (errorMessage != null) {
            
            // severities above warning level are errors
            if (client.getErrorSeverity() > 2) {

                throw new PerforceException(errorMessage);
            }
            
            // Severity 2 or lower is broadcast under getCommand()'s name, and the command
            // continues without an exception.
            PerforceConnectionFactory.broadcastWarning(getCommand(), errorMessage);
        }
    }

	/**
	 * @see com.telsalix.p4api.commands.IPerforceCommand#postArgument(java.lang.String[], com.telsalix.p4api.IPerforceConnection)
	 */
    public String[] postArgument(String[] arguments, IPerforceConnection connection) {

        if (connection.getVersion() >= 20042) {
            
            return PerforceConnectionFactory.formatFilenames(arguments);
        }
        
        return arguments;
    }
}
