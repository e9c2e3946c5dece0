/*
 * Keeps the client's opened files in one array that is only ever replaced, by refresh, revertFiles
 * and the private add and remove helpers. Its data comes from the connection's command at slot 0,
 * plain or with -a or -c, and PerforceFileAccess turns that data into file objects and is also
 * told of changes through signalFiles. After each full refresh the needs-resolve flag of each
 * opened file is recomputed from the command at slot 4 with -n. The constructor performs the first
 * refresh, so the array is non-null afterwards, and that first load skips the missing-file and
 * full-list notifications.
 */
package com.telsalix.p4api;

import java.util.ArrayList;
import java.util.Map;

/**
 *  Used internally to hold local pending changelist state which is synced with
 *  the server by <code>PerforceFileAccess</code>.
 */
public class OpenedFiles {

    private IPerforceConnection con;
    private PerforceFileAccess fileAccess;
    
    /**
     * getFiles and getOpenedFiles return this array itself, not a copy.
     */
    private IPerforceFile[] openedFiles;    
    
    public OpenedFiles(PerforceFileAccess fileAccess) throws PerforceException {
        this.fileAccess = fileAccess;
        con = fileAccess.getConnection();
        refresh(false);
    }
    
    /** Return all pending files. */    
    public IPerforceFile[] getFiles() {
        return openedFiles;
    }

    /** Same as getFiles(). */
    public IPerforceFile[] getOpenedFiles() {
        return openedFiles;
    }
    
    /** Return all pending files for a given changelist. */
    public IPerforceFile[] getFiles(IChangelist change) {
        ArrayList files = new ArrayList();
        // iterate over each file, and match the file against specified changelist
        for (int i = 0; i < openedFiles.length; i++) {
            String fileChange = openedFiles[i].getChange();
            // Files in "default" must also match the changelist's user and client, so with two
            // default files, one opened by another user, only the other one is returned.
            if (fileChange.equals(change.getChangeString())) {
                if (fileChange.equals("default")) { //$NON-NLS-1$
                    // If the change is default, make sure the user and client belongs
                    if (openedFiles[i].getUser().equals(change.getUser())
                        && openedFiles[i].getClient().equals(change.getClient())) {
                        files.add(openedFiles[i]);
                    }
                } else {
                    files.add(openedFiles[i]);
                }
            }
        }
        
        return (IPerforceFile[]) files.toArray(new IPerforceFile[files.size()]);
    }
    
    /** Refresh client open files and update listeners. */    
    public void refresh(boolean all) throws PerforceException {
        String[] switches = null;
        // The -a switch is added only when all is true.
        if (all) {
            switches = new String[] {"-a"}; //$NON-NLS-1$
        } else {
            switches = new String[0];
        }
        IPerforceFile[] newOpenedFiles = fileAccess.getFiles(con.exec(0, switches));
        // Skipped on the first load from the constructor, when there is no previous list to
        // compare.
        if (openedFiles != null) {
            // notify the files that are missing from the new pending list
            IPerforceFile[] missing = missingNewFiles(openedFiles, newOpenedFiles);
            String[] paths = new String[missing.length];
            for (int i = 0; i < missing.length; i++) {
                paths[i] = missing[i].getDepotPath();
            }
            fileAccess.statFiles(this, paths, false);
            // notify the listeners
            fileAccess.signalFiles(this, newOpenedFiles);
        }
        // Assigned before refreshUnresolvedFiles, which walks openedFiles.
        openedFiles = newOpenedFiles;
        refreshUnresolvedFiles();
    }

    public void refreshUnresolvedFiles() throws PerforceException {
        Map[] results = con.exec(4, new String[]{"-n"}); //$NON-NLS-1$
        IPerforceFile[] files = fileAccess.getDepotPaths(fileAccess.getResolveClientFiles(results));
        Lookup lookup = new Lookup(files);
        
        ArrayList changedFiles = new ArrayList();
        // Only files whose flag actually flips are collected, so unchanged files are not
        // signalled.
        for (int i = 0; i < openedFiles.length; i++) {
            if (lookup.contains(openedFiles[i])) {
                if (!openedFiles[i].needsResolve()) {
                    openedFiles[i].setNeedsResolve(true);
                    changedFiles.add(openedFiles[i]);
                }
            } else {
                if (openedFiles[i].needsResolve()) {
                    openedFiles[i].setNeedsResolve(false);
                    changedFiles.add(openedFiles[i]);
                }
            }
        }
        // Without changelist access the flags are still updated, but no signal is sent.
        if (con.getChangelistAccess() != null) {
            fileAccess.signalFiles(this, (IPerforceFile[]) changedFiles.toArray(new IPerforceFile[changedFiles.size()]));
        }
    }

    /** Refresh file data for specified changelist and notify listeners */
    public void refresh(IChangelist change) throws PerforceException {
        // The old files are taken before the fetch so that removeFiles drops what this changelist
        // held; the new files are appended at the end of the array, and no missing-file stat is
        // done here.
        IPerforceFile[] oldChangeFiles = getFiles(change);
        IPerforceFile[] newChangeFiles = fileAccess.getFiles(con.exec(0, new String[] {"-c", change.getChangeString()})); //$NON-NLS-1$
        removeFiles(oldChangeFiles);
        addFiles(newChangeFiles);
        fileAccess.signalFiles(this, newChangeFiles);   
    }

    /** Remove files from <code>OpenedFiles</code> and update listeners. */
    public void revertFiles(IPerforceFile[] files) {
        // Flags are cleared before signalling so that listeners see the reverted state.
        for (int i = 0; i < files.length; i++) {
            files[i].clearAction();
            files[i].clearLock();
            files[i].setNeedsResolve(false);
        }
        removeFiles(files);
        fileAccess.signalFiles(this, files);
    }

    /** Move files and notify listeners. old and new changelists are updated. */
    public void reopenFiles(IChangelist newChange, IPerforceFile[] files) {
        // Old changelists are looked up before setChange, since after it the files report the new
        // change.
        IChangelist[] oldChanges = con.getChangelistAccess().getFileChangelists(files);
        for (int i = 0; i < files.length; i++) {
            files[i].setChange(newChange.getChangeString());
        }
        con.getChangelistAccess().signalChangeslistsUpdated(oldChanges);
        fileAccess.signalFiles(this, files);
    }
    
    //Internal methods
    
    private void addFiles(IPerforceFile[] files) {
        // Appends without checking for duplicates; the new length is the old length plus
        // files.length.
        IPerforceFile[] newOpenedFiles = new IPerforceFile[openedFiles.length + files.length];
        for (int i = 0; i < openedFiles.length; i++) {
            newOpenedFiles[i] = openedFiles[i];
        }
        for (int i = 0; i < files.length; i++) {
            newOpenedFiles[i + openedFiles.length] = files[i];
        }
        openedFiles = newOpenedFiles;
    }
    
    private void removeFiles(IPerforceFile[] files) {
        // The remaining files keep their original order.
        Lookup lookup = new Lookup(files);
        ArrayList newOpenedFiles = new ArrayList();
        for (int i = 0; i < openedFiles.length; i++) {
            if (!lookup.contains(openedFiles[i])) {
                newOpenedFiles.add(openedFiles[i]);
            }
        }
        openedFiles = (IPerforceFile[]) newOpenedFiles.toArray(new IPerforceFile[newOpenedFiles.size()]);
    }

    /**
     * Returns the entries of oldList that Lookup does not find in newList.
     */
    private IPerforceFile[] missingNewFiles(IPerforceFile[] oldList, IPerforceFile[] newList) {
        Lookup newLookup = new Lookup(newList);
        ArrayList missing = new ArrayList();
        for (int i = 0; i < oldList.length; i++) {
            if (!newLookup.contains(oldList[i])) {
                missing.add(oldList[i]);
            }
        }
        return (IPerforceFile[]) missing.toArray(new IPerforceFile[missing.size()]);
    }

}
