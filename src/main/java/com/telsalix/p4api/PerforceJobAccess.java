package com.telsalix.p4api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * An accessor for getting jobs and the job
 * spec from a Perforce server.
 */
public class PerforceJobAccess 
{
    private IPerforceConnection con;
    private PerforceJobSpec jobSpec;
    private IPerforceJob nullJob;
    
    /**
     * Only jobs built with the three-argument constructor carry the spec and data maps. Name-only
     * jobs have neither, so their field lookups and short description give null.
     */
    private class InternalJob implements IPerforceJob
    {
        private String name;
        private Map spec;
        private Map data;
        
        public InternalJob(String name)
        {
            this.name = name;
        }
        
        public InternalJob(String name, Map spec, Map data)
        {
            this.name = name;
            this.spec = spec;
            this.data = data;
        }
        
        /**
         * A job field from this Job
         */
        public String getFieldValue(String field)
        {
            return data == null ? null : (String)data.get(field);
        }
        
        /**
         * For a job code get the field name. If the code is not recognised return null.
         */
        public String getFieldForCode(String code)
        {
            return spec == null ? null : (String)spec.get(code);
        }
        
        /**
         * The name of this job
         */
        public String getName()
        {
            return name;
        }
        
        /**
         * The configuration this job is associated with
         */
        public IPerforceConnection getPerforceConnection()
        {
            return con;
        }
        
        public String getShortDesc() 
        {
            // The field name is found through the spec entry for code "105". Newlines become
            // spaces and the text is cut to 256 characters, so a 300-character value returns its
            // first 256.
            String field = getFieldForCode("105");
            if (field != null)
            {
                String desc = getFieldValue(field);
                if (desc != null)
                {
                    StringBuffer buffer = new StringBuffer(desc);
                    for (int i = 0; i < buffer.length(); ++i)
                    {
	                    if (buffer.charAt(i) == '\n')
	                        buffer.setCharAt(i, ' ');
                    }
                    if (buffer.length() > 256)
                        buffer.setLength(256);
    
                    return buffer.toString();
                }
            }
            return null;
        }
        
        /**
         * Is this Job equal to the passed object. 
         * They can only be equal if they have the same name.
         * @param obj to compare
         * @return boolean that is true if they are the same job
         */
        @Override
        public boolean equals(Object obj)
        {
            // Any IPerforceJob with the same connection and name is equal, so a name-only job
            // equals a fully loaded job of the same name.
            if (obj instanceof IPerforceJob)
            {
                IPerforceJob job = (IPerforceJob)obj;
                
                if (con.equals(job.getPerforceConnection()))
                {
                    if (name.equals(job.getName()))
                    {
                        return true;
                    }
                }
            }
            
            return false;
        }
        
        /**
         * Equal jobs share a name, so the name's hash is the job's.
         */
        @Override
        public int hashCode()
        {
            return name.hashCode();
        }
    }
    
    public PerforceJobAccess(IPerforceConnection con)
    {
        this.con = con;
    }
    
    /**
     * Like a null object in a list, but for jobs.
     * @return IPerforceJob that represents no job
     */
    public IPerforceJob getNullJob()
    {
        // Created once per accessor and reused; its name is a single space.
        if (nullJob == null)
            nullJob = new InternalJob(" ");
        
        return nullJob;
    }
    
    /**
     * Get a Job.
     * @param job   name
     * @return the job with meta data.
     */
    public IPerforceJob getJob(String job)
        throws PerforceException
    {
        // Only the first result map is read, and at least one is expected.
        Map[] data = con.exec(25, new String[] { "-o", job });
        
        // get the name of the job field that holds
        // job name.
        HashMap lookup = getCachedJobSpec().getNameLookup();
        // The name is read from whichever field the cached spec maps to code "101".
        String nameField = (String)lookup.get("101");
        String name = (String)data[0].get(nameField);
        
        return new InternalJob(name, lookup, data[0]);
    }
    
    /**
     * Get any jobs which are fixed by an outstanding changelist.
     * This operation works on both pending and submitted changelists.
     * @param change has fixed jobs
     * @param spec the change spec, but if this is not set then it will be
     * fetched by this method.
     * @return IPerforceJob[] jobs fixed by the change
     */
    public IPerforceJob[] getFixes(IChangelist change, Map spec)
        throws PerforceException
    {
        // the jobs of a local default changelist are read
        // from the "Jobs" entries of its change spec.
        if (change.getChangeNumber() == IChangelist.DEFAULT_CHANGE)
        {
            // Change number 0 is the default changelist. Only a local one has jobs, read from its
            // spec; otherwise an empty array is returned.
            if (change.isLocalChange())
            {
                // The spec is fetched only when the caller did not supply one.
                if (spec == null)
                    spec = con.exec(6, new String[] { "-o" })[0];
                
                ArrayList jobList = new ArrayList();
                
                // get the jobs for the changelist
                for (int i = 0;;++i)
                {
                    // Reads "Jobs0", "Jobs1" and so on up to the first missing index, so a gap
                    // ends the list.
                    String key = "Jobs" + i;
                    String value = (String)spec.get(key);
                    
                    if (value == null)
                        break;
                    
                    jobList.add(new InternalJob(value));
                }
                
                return (IPerforceJob[])jobList.toArray(new IPerforceJob[jobList.size()]);
            }
            
            // no jobs fixed on/by the default changelist
            return new IPerforceJob[0];
                
        }

        // Numbered changelists query the server for their fixes.
        Map[] data = con.exec(32,
                              new String[] { "-c", change.getChangeString() });
        
        IPerforceJob[] jobs = new IPerforceJob[data.length];
        
        for (int i = 0; i < data.length; ++i)
        {   
            jobs[i] = new InternalJob((String)data[i].get("Job"));
        }
        
        return jobs;
    }
    
    /**
     * For the given change fix the jobs with the given status.
     * @param change which fixes jobs
     * @param jobs fixed by the change
     * @param status of the fix operation
     */
    public void fixJobs(IChangelist change, IPerforceJob[] jobs, String status)
            throws PerforceException
    {
        int offset;
        
        // An empty status counts as no status. With a status and two jobs, the six arguments are
        // "-c", change, "-s", status, job1, job2.
        if (status != null && status.length() > 0)
            offset = 4;
        else
            offset = 2;
        
        
        String[] args = new String[jobs.length + offset];
        args[0] = "-c";
        args[1] = change.getChangeString();
        
        if (offset > 2)
        {
            args[2] = "-s";
            args[3] = status;
        }
        
        for (int i = 0; i < jobs.length; ++i)
        {
            args[i + offset] = jobs[i].getName();
        }
        
        con.exec(24, args);
        
        // Listeners are told only when exec returned without throwing.
        change.broadcastPerforceChangelistStateChanged();
    }
    
    /**
     * For the given change unfix the jobs.
     * @param change which fixes jobs
     * @param jobs fixed by the change
     */
    public void unfixJobs(IChangelist change, IPerforceJob[] jobs) 
        throws PerforceException
    {
        // Arguments are "-d", "-c", change, then one job name each.
        String[] args = new String[jobs.length + 3];
        args[0] = "-d";
        args[1] = "-c";
        args[2] = change.getChangeString();
        
        for (int i = 0; i < jobs.length; ++i)
        {
            args[i + 3] = jobs[i].getName();
        }
        
        con.exec(24, args);
        
        change.broadcastPerforceChangelistStateChanged();
    }
    
    /**
     * Get a list of jobs.
     * @param filter by job code e.g. status=open or date > (now -10)
     * @param maxJobs to return 0 gives no restriction. > 0 gives up to max number
     * @return the jobs or no jobs if none matched the filter.
     */
    public IPerforceJob[] getJobs(String filter, int maxJobs) 
        throws PerforceException
    {
        ArrayList args = new ArrayList();
        
        // include job descriptions
        args.add("-l");
        
        args.add("-r");
        
        // A null filter adds no "-e"; maxJobs of 0 or less adds no "-m" limit.
        if (filter != null)
        {
            args.add("-e");
            args.add(filter);
        }
        
        if (maxJobs > 0)
        {
            args.add("-m");
            args.add(String.valueOf(maxJobs));
        }
        
        Map[] data = con.exec(26, (String[])args.toArray(new String[args.size()]));
        if (data.length == 0)
            return new IPerforceJob[0];
        
        IPerforceJob[] jobs = new IPerforceJob[data.length];
        
        // Every returned job shares this one lookup map.
        HashMap lookup = getCachedJobSpec().getNameLookup();
        String nameField = (String)lookup.get("101");
        
        for (int i = 0; i < data.length; ++i)
        {
            String name = (String)data[i].get(nameField);
            
            jobs[i] = new InternalJob(name, lookup, data[i]);
        }
        
        return jobs;
    }
    
    /**
     * Get the cached job spec. If the job spec has not 
     * yet been fetched from the Perforce server, then it
     * is fetched.
     * @return the job spec
     */
    public PerforceJobSpec getCachedJobSpec()
        throws PerforceException
    {
        // Fetched on first use; getJobSpec also replaces the cached value.
        if (jobSpec == null)
            getJobSpec();
        return jobSpec;
    }
    
    /**
     * Get the job spec (always fetches a fresh copy from
     * the Perforce server)
     * @return the job spec
     */
    public PerforceJobSpec getJobSpec() 
        throws PerforceException
    {
        Map[] data = con.exec(27, new String[] { "-o" });

        Map spec = data[0];
        
        ArrayList fields = new ArrayList();
        
        // Reads "Fields0", "Fields1" and so on up to the first missing index. Each value needs at
        // least five whitespace-separated tokens, or nextToken throws NoSuchElementException;
        // extra tokens are ignored.
        for (int i = 0; ; ++i)
        {
            String key = "Fields" + i;
            String value = (String)spec.get(key);
            
            if (value == null)
                break;
            
            StringTokenizer tokeniser = new StringTokenizer(value);
            String code = tokeniser.nextToken();
            String name = tokeniser.nextToken();
            String dataType = tokeniser.nextToken();
            String len = tokeniser.nextToken();
            String fieldType = tokeniser.nextToken();
            
            PerforceJobField fld = new PerforceJobField(code, name, dataType, len, fieldType);
            
            fields.add(fld);
        }
        
        // Replaces the cached spec, so later getCachedJobSpec calls see this copy.
        jobSpec = new PerforceJobSpec((PerforceJobField[])fields.toArray(new PerforceJobField[fields.size()]));
        
        return jobSpec;
    }
}
