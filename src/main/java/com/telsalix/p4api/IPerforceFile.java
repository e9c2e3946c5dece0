/*
 * Gives read access to one file's server state, with revisions, change numbers, types and times
 * returned as strings. It also has mutators that adjust the cached view: the resolve flag, action,
 * lock, change and a bulk property update.
 */
package com.telsalix.p4api;

import java.util.Map;

public interface IPerforceFile {
    public boolean beenSubmitted();
    public String getDepotPath();
    public String getName();
    public String getClientName();
    public IPerforceConnection getPerforceConnection();
    public String getClientPath();
    public String getAction();
    public String getOtherAction();
    public String getChange();
    public String getHeadRev();
    public String getHaveRev();
    public String getHeadType();
    public String getHeadAction();
    public String getHeadChange();
    public String getHeadTime();
    public String getType();
    public boolean isLocked();
    public boolean isLocalFile();
    public boolean needsResolve();
    public String getUser();
    public String getClient();
    public void setNeedsResolve(boolean needsResolve);
    public void clearAction();
    public void clearLock();
    /**
     * The change is passed as a string, matching getChange.
     */
    public void setChange(String change);
    public void updateProperties(Map properties);
}
