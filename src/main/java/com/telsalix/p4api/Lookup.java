package com.telsalix.p4api;

import java.util.HashSet;
import java.util.Set;

/**
 * A set of files, matched by client and depot path.
 */
public class Lookup {

    private Set keys = new HashSet();

    public Lookup(IPerforceFile[] files) {
        for (int i = 0; i < files.length; i++) {
            keys.add(makeKey(files[i]));
        }
    }

    public boolean contains(IPerforceFile file) {
        return keys.contains(makeKey(file));
    }

    private String makeKey(IPerforceFile file) {
        return file.getClient() + " " + file.getDepotPath(); //$NON-NLS-1$
    }
}
