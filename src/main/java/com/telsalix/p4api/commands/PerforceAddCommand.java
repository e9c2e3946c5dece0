/*
 * Runs "add"; on servers at version 20042 or later it prepends one "-f" when any argument has
 * special characters, and unlike the base class it never calls formatFilenames.
 */
package com.telsalix.p4api.commands;

import com.telsalix.p4api.IPerforceConnection;
import com.telsalix.p4api.PerforceConnectionFactory;

public class PerforceAddCommand extends AbstractPerforceCommand
{
	/**
	 * @see com.telsalix.p4api.commands.IPerforceCommand#getCommand()
	 */
	public String getCommand() {
		
		return "add";
	}
	
	/**
	 * @see com.telsalix.p4api.commands.AbstractPerforceCommand#postArgument(java.lang.String[], com.telsalix.p4api.IPerforceConnection)
	 */
	public String[] postArgument(String[] arguments, IPerforceConnection connection)
	{
	    if (connection.getVersion() >= 20042) {
	        
	        // The first match returns at once, so "-f" is added at most once and the result has
	        // length n+1.
	        for (int i = 0; i < arguments.length; i++) {
	            if (PerforceConnectionFactory.hasSpecialChars(arguments[i])) {

	                // special characters in a file name need the -f flag
	                String[] newArguments = new String[arguments.length + 1];
	                newArguments[0] = "-f";
	                
	                // Originals shift one slot right behind the flag; the input array is not
	                // written to.
	                System.arraycopy(arguments, 0, newArguments, 1, arguments.length);
	                
	                return newArguments;
	            }
	        }
	        
	        return arguments;
	    }
	    
	    return arguments;
	}
}
