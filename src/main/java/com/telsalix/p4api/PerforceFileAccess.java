package com.telsalix.p4api;

public class PerforceFileAccess {
	/*
	 * Non-Perforce high-level file stuff
	 */
	public static String getFilename(String name) {
		int col;
		// If any '/' exists, backslashes are ignored.
		if (name.indexOf('/') != -1) {
			col = name.lastIndexOf('/');
		} else {
			col = name.lastIndexOf('\\');
		}
		return name.substring(col + 1);
	}

	public static String getFolder(String name) {
		int col;
		if (name.indexOf('/') != -1) {
			col = name.lastIndexOf('/');
		} else {
			col = name.lastIndexOf('\\');
		}
		// Without any separator col is -1, so this throws.
		return name.substring(0, col);
	}

}
