/*
 * Runs "changes"; postArgument returns the arguments unchanged, so the base class's
 * version-dependent formatFilenames step is never applied.
 */
package com.telsalix.p4api.commands;

import com.telsalix.p4api.IPerforceConnection;

public class PerforceChangesCommand extends AbstractPerforceCommand
{
	/**
	 * @see com.telsalix.p4api.commands.AbstractPerforceCommand#postArgument(java.lang.String[], com.telsalix.p4api.IPerforceConnection)
	 */
	public String[] postArgument(String[] arguments, IPerforceConnection connection)
	{
		return arguments;
	}
	/**
	 * @see com.telsalix.p4api.commands.IPerforceCommand#getCommand()
	 */
	public String getCommand() {
		
		return "changes";
	}
}
