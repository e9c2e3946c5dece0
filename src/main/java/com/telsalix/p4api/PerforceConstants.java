package com.telsalix.p4api;

/**
 * Fields are static constants; DEFAULT_DESCRIPTION is looked up in Messages once.
 */
public interface PerforceConstants {
	
	/**
	 * Keys to preference settings
	 */
	String PREF_P4_LOCATION = "pref_p4_location"; //$NON-NLS-1$
	
	/**
	 * The default description for new CLs
	 */
	String DEFAULT_DESCRIPTION = Messages.getString("IChangelist.DESCR"); //$NON-NLS-1$
	
}
