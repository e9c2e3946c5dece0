/*
 * Caches file objects by client and depot path; values are held weakly, so a file nobody else
 * references may be dropped by the garbage collector.
 */
package com.telsalix.p4api;

import org.apache.commons.collections.map.ReferenceMap;

public class PerforceFileCache 
{
    private ReferenceMap cache = new ReferenceMap(ReferenceMap.HARD, ReferenceMap.WEAK);
    
    private String makeKey(String client, String depotPath)
    {
        // For example, client "ws" and path "//depot/a" give the key "ws //depot/a".
        return client + " " + depotPath;
    }
    
    public void put(String client, IPerforceFile file)
    {
        cache.put(makeKey(client, file.getDepotPath()), file);
    }
    
    public IPerforceFile get(String client, String depotPath)
    {
        // Returns null when nothing was stored or the weakly held file has been collected.
        return (IPerforceFile)cache.get(makeKey(client, depotPath));
    }
}
