package com.telsalix.p4api;

/**
 * Defines PerforceCommand listener interface.
 */
public interface IPerforceCommandListener {
    
    /**
     * Receives the command name and the arguments it ran with.
     */
    public void executed(String name, String[] args);
    
}
