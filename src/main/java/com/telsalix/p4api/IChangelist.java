/*
 * Describes a changelist tied to one connection: its number and text, its files and job fixes,
 * operations that change server state such as submit, updateSpec, delete and moving files into it,
 * and listener registration with a broadcast method that notifies them.
 */
package com.telsalix.p4api;

import java.util.Map;

public interface IChangelist {
    public static final int DEFAULT_CHANGE = 0;
    /**
     * Looked up through Messages when the interface is first initialized.
     */
    public static final String DEFAULT_DESCRIPTION = Messages.getString("IChangelist.DESCR"); //$NON-NLS-1$
    
    public String getID();
    public int getChangeNumber();
    public IPerforceConnection getPerforceConnection();
    public String getChangeString();
    public String getDescription();
    public String getShortDescription();
    public String getClient();
    public String getUser();
    public boolean isLocalChange();
    public String[] getUnchangedFiles() throws PerforceException;
    public IPerforceFile[] getFiles();
    public IPerforceJob[] getFixes(Map options) throws PerforceException;
    public void submit(String description, IPerforceFile[] files, IPerforceJob[] fixes, boolean reopen) throws PerforceException;
    public void updateSpec(String description, IPerforceFile[] files, IPerforceJob[] fixes) throws PerforceException;
    public void delete() throws PerforceException;
    public void editFiles(String[] paths) throws PerforceException;
    public void addFiles(String[] paths) throws PerforceException;
    public void deleteFiles(String[] paths) throws PerforceException;
    public void addEditFiles(String[] paths) throws PerforceException;
    public void renameFile(String oldPath, String newPath) throws PerforceException;
    public void reopenFiles(String[] paths) throws PerforceException;
    public void updateProperties(Map properties);
    /**
     * Listeners added here are the ones told of changes by
     * broadcastPerforceChangelistStateChanged.
     */
    public void addPerforceChangelistStateChangeListener(IPerforceChangelistStateChangeListener listener);
    public void removePerforceChangelistStateChangeListener(IPerforceChangelistStateChangeListener listener);
    public void broadcastPerforceChangelistStateChanged();
}
