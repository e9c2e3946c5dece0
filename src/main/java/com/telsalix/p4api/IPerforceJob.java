/*
 * Describes a job by its name, field values and short description, bound to one connection.
 */
package com.telsalix.p4api;

public interface IPerforceJob {
    public String getName();
    public String getFieldValue(String field);
    public String getFieldForCode(String code);
    public IPerforceConnection getPerforceConnection();
    public String getShortDesc();
}
