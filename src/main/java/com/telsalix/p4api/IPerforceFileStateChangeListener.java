/*
 * Receives the source of an event and the files whose state changed.
 */
package com.telsalix.p4api;

public interface IPerforceFileStateChangeListener {
    public void perforceFileStateChanged(Object source, IPerforceFile[] files);
}
