/*
 * Checked exception that carries only a message string.
 */
package com.telsalix.p4api;

public class PerforceException extends Exception {

    public PerforceException(String errmsg)
    {
        super(errmsg);
    }
}
