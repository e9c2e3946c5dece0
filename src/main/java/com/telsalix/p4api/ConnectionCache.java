package com.telsalix.p4api;

import java.util.HashMap;

/**
 * This class maintains the current connection objects and connection parameter
 * objects that all Perforce instances make use of.
 */
public class ConnectionCache {
    /**
     * Default ConnectionCache object.
     */
    public static ConnectionCache defaultCache = new ConnectionCache();
    
    /**
     * Factory used for creating new connections.
     */
    private PerforceConnectionFactory connectionFactory;
    
    /**
     * The cache of connections.
     */
    private HashMap connections;
    
    /**
     * The cache of connection parameters.
     */
    private HashMap parameters;
    
    public ConnectionCache() {
        super();
        connections = new HashMap();
        parameters = new HashMap();
        connectionFactory = new PerforceConnectionFactory();
    }
    
    /**
     * Returns the object used for creating new connections
     * @return PerforceConnectionFactory
     */
    public PerforceConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }
    
    /**
     * Returns a key used for connections and parameters in the
     * cache. This key is comprised of the following parameters;
     * port-client-user-charset
     */
    public String getKey(ConnectionParameters params) {
        // Params with equal port, client, user and charset get the same key and share one cached
        // entry, e.g. "host:1666-ws-u-utf8".
        return params.getPortNoNull() + "-" //$NON-NLS-1$
                + params.getClientNoNull() + "-" //$NON-NLS-1$
                + params.getUserNoNull() + "-" //$NON-NLS-1$
                + params.getCharsetNoNull();
    }
    
    /**
     * Gets an IPerforceConnection object from the cache for the given
     * ConnectionParameters object. If the connection object doesn't exist in
     * the cache, a new one is created.
     * NOTE: If the connection parameters object was used to create a connection
     * and the client is reset, then the client property in the parameters
     * object will need to be set to the new client value.
     */
    public IPerforceConnection getConnection(ConnectionParameters params) {
        // Cached params can be changed after caching, so a stored connection's current key may
        // differ from the key it is filed under.
        String key = getKey(params);
        IPerforceConnection con = (IPerforceConnection)connections.get(key);
        if (con == null){
            con = connectionFactory.createConnection();
            // The new connection holds this same params object, so later changes to params change
            // its key.
            con.setConnectionParams(params);
            connections.put(key, con);
        } else {
            String cachedKey = getKey(con.getConnectionParams());
            // The connection is moved under its current key. The recursive call then finds no
            // entry under key and creates a new connection, so the recursion ends.
            if (!cachedKey.equals(key)) {
                // this means the client has changed the new key,
                // replace the key for the same connection
                connections.put(cachedKey, con);
                connections.remove(key);
                con = getConnection(params);
            }
        }
        return con;
    }
    
    /**
     * Gets a ConnectionParameters object from the cache for the given
     * ConnectionParameters object.
     */
    public ConnectionParameters getParameters(ConnectionParameters params) {
        String key = getKey(params);
        // Returns the first params object cached for this key, so callers share one instance.
        ConnectionParameters cached = (ConnectionParameters)parameters.get(key);
        if(cached == null) {
            cached = params;
            parameters.put(key, cached);
        } else {
            String cachedKey = getKey(cached);
            // A cached object whose key has changed is filed under its new key, and the given
            // params take over this key.
            if (!cachedKey.equals(key)) {
                // this means the client has changed the new key,
                // replace the key for the same connection
                parameters.put(cachedKey, cached);
                cached = params;
                parameters.put(key, cached);
            }
        }
        return cached;
    }
    
    /**
     * Removes an IPerforceConnection object from the cache based on the key
     * generated for the specified ConnectionParameters object.
     */
    public IPerforceConnection removeConnection(ConnectionParameters params) {
        IPerforceConnection removed = null;
        if(params != null){
            String key = getKey(params);
            if(key != null){
                // Uses the params' current key; params changed since caching will miss their
                // entry.
                removed = (IPerforceConnection)connections.remove(key);
            }
        }
        return removed;
    }
    
    /**
     * Removes an IPerforceConnection object from the cache based on the key
     * generated for the parameters of the specified connection.
     */
    public IPerforceConnection removeConnection(IPerforceConnection connection) {
        IPerforceConnection removed = null;
        if(connection != null){
            removed = removeConnection(connection.getConnectionParams());
        }
        return removed;
    }
    
    /**
     * Removes a ConnectionParameters object from the cache based on the key
     * generated for the specified parameters object.
     * @return ConnectionParameters
     */
    public ConnectionParameters removeParameters(ConnectionParameters params) {
        ConnectionParameters removed = null;
        if(params != null){
            String key = getKey(params);
            if(key != null){
                removed = (ConnectionParameters)parameters.remove(key);
            }
        }
        return removed;
    }
    
    /**
     * Removes a ConnectionParameters object from the cache based on the key
     * generated for the parameters object from the specified connection object.
     */
    public ConnectionParameters removeParameters(IPerforceConnection connection) {
        ConnectionParameters removed = null;
        if(connection != null){
            removed = removeParameters(connection.getConnectionParams());
        }
        return removed;
    }
}
