package com.telsalix.p4api;

import java.util.HashMap;

/**
 * The job specification used by the Perforce 
 * as a 'blue print' for jobs.
 * 
 * The Job Spec details all the fields in the 
 * Perforce job. The job spec also has code
 * associated with the job field name, so that a lookup
 * by name and code is supported. 
 */
public class PerforceJobSpec
{
    private PerforceJobField[] fields;
    private HashMap fieldNames = new HashMap();
    private HashMap nameLookup = new HashMap();
    
    /**
     * Fills a name-to-field map and a code-to-name map. When names or codes repeat, the last field
     * wins.
     */
    public PerforceJobSpec(PerforceJobField[] fields)
    {
        this.fields = fields;
        PerforceJobField fld;
        
        for (int i = 0; i < fields.length; ++i)
        {
            fld = fields[i];
            fieldNames.put(fld.getName(), fld);
            nameLookup.put(fld.getCode(), fld.getName()); 
        }
    }
    
    /**
     * For a reserved code return the corrisponding name
     * from the job specification.
     * @param code is the numeric value of a code
     * @return name associated with the code within
     * the job specification on the Perforce server.
     * Additionally null is returned when the field 
     * name has not been assigned.
     */
    public String getNameForCode(int code)
    {
        // Codes are stored as strings, so the int 101 is looked up as "101".
        return (String)nameLookup.get(Integer.toString(code));
    }
    
    public HashMap getNameLookup()
    {
        // Returns the live map held by this spec; changes made through it affect the spec and
        // every job sharing it.
        return nameLookup;
    }
    
    /**
     * The job fields in the job specification.
     * @return all the fields as an array
     */
    public PerforceJobField[] getFields()
    {
        return fields;
    }
    
    /**
     * For a given field name find the field.
     * @param name for the job field.
     * @return the job field or null if no job field
     * has the given name.
     */
    public PerforceJobField getFieldByName(String name)
    {
        return (PerforceJobField)fieldNames.get(name);
    }
}
