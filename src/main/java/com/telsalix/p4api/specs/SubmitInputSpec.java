package com.telsalix.p4api.specs;

import com.telsalix.p4api.IChangelist;
import com.telsalix.p4api.IPerforceFile;
import com.telsalix.p4api.IPerforceJob;
import com.telsalix.p4api.PerforceException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * java representation of a perforce submit spec. 
 */
public class SubmitInputSpec extends InputSpec
{
	private IChangelist change;
	
	private String description;
	
	private IPerforceFile[] files;
	
	private IPerforceJob[] jobs;
	
	/** 
	 * creates an empty spec
	 */
	public SubmitInputSpec()
	{
	    super();
	}
	
	/**
	 * returns the changelist object that contains information needed to create
	 * this spec.
	 * @return
	 */
	public IChangelist getChange() {
		
		return change;
	}
	
	/**
	 * sets the changelist. This must be set before asInputSpec is called.
	 * 
	 * @param change
	 */
	public void setChange(IChangelist change) {
		
		this.change = change;
	}

	/**
	 * returns the description string attached to this spec.
	 * @return
	 */
	public String getDescription() {
		
		return description;
	}
	
	/**
	 * sets the description string attached to this spec. This must be set
	 * before asInputSpec is called.
	 * 
	 * @param description
	 */
	public void setDescription(String description) {
		
		this.description = description;
	}
	
	/**
	 * returns the IPerforceFile objects attached to the spec. 
	 * 
	 * @return spec's array of files.
	 */
	public IPerforceFile[] getFiles() {
		
		return files;
	}
	
	/**
	 * sets the IPerforceFile objects attached to the spec. This must be set
	 * before asInputSpec is called.
	 * 
	 * @param files
	 */
	public void setFiles(IPerforceFile[] files) {
		
		this.files = files;
	}
	
	/**
	 * returns the IPerforceJob objects attached to the spec. 
	 * 
	 * @return spec's array of jobs.
	 */
	public IPerforceJob[] getJobs() {
		
		return jobs;
	}
	
	/**
	 * sets the IPerforceJob objects attached to the spec.
	 * 
	 * @param jobs
	 */
	public void setJobs(IPerforceJob[] jobs) {
		
		this.jobs = jobs;
	}
	
	/**
	 * returns a Map with entries as
	 * 	"Change", value
	 * 	"Description", value
	 * 	"Files0", "Files1", ... depot paths of the files
	 * 	"Jobs0", "Jobs1", ... names of the jobs
	 * @return
	 */
	public Map toMap()
	{
	    // No null checks are done here: change and files must already be set, while jobs may be
	    // null.
	    Map map = new HashMap();
	    // Change number 0 stands for a changelist that does not exist yet and is written as "new".
	    if(change.getChangeNumber() == IChangelist.DEFAULT_CHANGE){
	        map.put(KEY_CHANGE, "new");
	    } else {
	        map.put(KEY_CHANGE, change.getChangeString());
	    }
	    map.put(KEY_DESCRIPTION, description);
        
	    for(int i=0; i < files.length; i++){
            map.put(KEY_FILES + i, files[i].getDepotPath());		    
	    }
	    if(jobs != null){
	        for(int i=0; i < jobs.length; i++){
	            map.put(KEY_JOBS + i, jobs[i].getName());		    
	        }
	    }
	    
	    return map;
	}
	
	/** 
	 * returns a suitable input spec produced from the attached values.
	 * 
     */
	public String asInputSpec()
	throws PerforceException
	{
	    // All three fields are checked before any output is built, so a failure never returns
	    // partial text.
	    if(change == null){
	        throw new PerforceException("change must be set");
	    }
	    if(files == null){
	        throw new PerforceException("files must be set");
	    }
		if(description == null){
			throw new PerforceException("description must be set");
	    }
	    
	    StringWriter out = new StringWriter();
	    PrintWriter writer = new PrintWriter(out);
	    
	    // Uses the same "new" rule for number 0 as toMap.
	    if(change.getChangeNumber() == IChangelist.DEFAULT_CHANGE){
            addSimple(writer, KEY_CHANGE, "new");
        } else {
            addSimple(writer, KEY_CHANGE, change.getChangeString());
        }
        
        addKey(writer, KEY_DESCRIPTION);
	    // The last description line usually has no newline of its own, so this println ends it as
	    // well as the field.
	    addMultiLine(writer, getDescription());
	    writer.println();
	    
	    // The Files key is written even when the array is empty, leaving an empty section.
	    addKey(writer, KEY_FILES);
	    for(int i=0; i < files.length; i++){
	        addValue(writer, files[i].getDepotPath());
	    }
	    writer.println();
        
	    // An absent or empty job list leaves out the Jobs section completely.
	    if(jobs != null && jobs.length > 0){
		    addKey(writer, KEY_JOBS);
		    for(int i=0; i < jobs.length; i++){
		        addValue(writer, jobs[i].getName());
		    }
	    }
	    
        // When jobs are written, no blank line follows the last one.
        return out.toString();
	}
}
