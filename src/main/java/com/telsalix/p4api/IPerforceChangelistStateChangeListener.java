/*
 * Receives the changelist that is passed along when a changelist broadcasts a state change.
 */
package com.telsalix.p4api;

public interface IPerforceChangelistStateChangeListener {
    public void perforceChangelistStateChanged(IChangelist changelist);
}
