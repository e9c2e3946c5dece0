/*
 * Holds one job spec field as plain strings: code, name, data type, length and field type; the
 * last two have no getters.
 */
package com.telsalix.p4api;

public class PerforceJobField 
{
    private String code;
    private String name;
    private String dataType;
    private String len;
    private String fieldType;
    
    /**
     * PerforceJobAccess.getJobSpec passes the five whitespace-separated tokens of each Fields
     * entry in this order, without conversion.
     */
    public PerforceJobField(String code, String name, String dataType, String len, String fieldType)
    {
        this.code = code;
        this.name = name;
        this.dataType = dataType;
        this.len = len;
        this.fieldType = fieldType;
    }
    
    /**
     * Job field name
     */
    public String getName()
    {
        return name;
    }
    
    /**
     * Job field code
     */
    public String getCode()
    {
        return code;
    }
    
    public String getDataType()
    {
        return dataType;
    }
}
