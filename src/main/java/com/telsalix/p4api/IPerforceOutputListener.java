package com.telsalix.p4api;

/**
 *  Listener to capture p4 stdout/stderr when executing commands.
 */
public interface IPerforceOutputListener {

	public void output(String command, String result, String format);
	
	/**
	 * Gets warning text, which, unlike output, comes with no format.
	 */
	public void outputWarning(String command, String result);
	
}
