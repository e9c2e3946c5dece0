/*
 * Runs "where"; postArgument is overridden, so the inherited version-dependent formatFilenames
 * step never runs on its arguments.
 */
package com.telsalix.p4api.commands;

import com.telsalix.p4api.IPerforceConnection;

public class PerforceWhereCommand extends AbstractPerforceCommand
{
	/**
	 * @see com.telsalix.p4api.commands.AbstractPerforceCommand#postArgument(java.lang.String[], com.telsalix.p4api.IPerforceConnection)
	 */
	public String[] postArgument(String[] arguments, IPerforceConnection connection)
	{
		return null;
	}
	/**
	 * @see com.telsalix.p4api.commands.IPerforceCommand#getCommand()
	 */
	public String getCommand() {
		
		return "where";
	}
}
