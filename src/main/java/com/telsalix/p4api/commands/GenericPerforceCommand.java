package com.telsalix.p4api.commands;

/**
 * Runs an arbitrary command by name with the base class's result and argument handling.
 */
public class GenericPerforceCommand extends AbstractPerforceCommand
{
    /** the command name to run */
	private String command;
	
	/**
	 * @param command the command name to run
	 */
	public GenericPerforceCommand(String command) {
	    
	    // Stored as given; nothing here checks it.
	    this.command = command;
	}

	/**
	 * @return the command name to run
	 */
	public String getCommand() {
		
		return command;
	}
}
