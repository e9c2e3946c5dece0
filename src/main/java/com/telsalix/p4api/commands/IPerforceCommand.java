package com.telsalix.p4api.commands;

import com.telsalix.p4api.IPerforceConnection;
import com.telsalix.p4api.PerforceException;
import com.telsalix.p4api.core.api.ClientUser;

/**
 * A command supplies its name, turns the native client's result into a warning or a
 * PerforceException, and may rewrite its arguments before they are sent.
 */
public interface IPerforceCommand
{
	/**
	 * @return the command name to run
	 */
	public String getCommand();
	
	/**
	 * process returned results from perforce.
	 * @param client
	 * @param connection connection to perforce server.
	 * @throws PerforceException
	 */

	public void processNativeResult(ClientUser client, IPerforceConnection connection) throws PerforceException;

    /**
	 * Perform post-processing on command argument.
	 * @param argument perforce command argument.
	 * @param connection connection to perforce server.
	 */
    public String [] postArgument(String [] argument, IPerforceConnection connection);
}
