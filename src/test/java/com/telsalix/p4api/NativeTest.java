/*
 * Tests connections with the host started with the -p4api argument, under which the connection
 * factory is expected to be native. Each test builds its own P4Server and takes a connection from
 * ConnectionCache.defaultCache. The tests cover connection equality, results that must match the
 * command-line connection record for record, and login. They also check warnings sent to output
 * listeners, failures raised as PerforceException, the offline state left by a too-old server, and
 * charset handling.
 */
package com.telsalix.p4api;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class NativeTest {

    @BeforeClass
    public static void startHost() throws Exception {
        // "-p4api" is passed as an application argument, which factoryMakesNativeConnections
        // expects to make the cache's factory native.
        Host.start(new String[0], "-p4api");
    }

    /**
     * Takes the cached connection for the params and connects it, so any PerforceException fails
     * the calling test.
     */
    private static IPerforceConnection connect(ConnectionParameters params) throws PerforceException {
        IPerforceConnection con = ConnectionCache.defaultCache.getConnection(params);
        con.tryConnect();
        return con;
    }

    @Test
    public void factoryMakesNativeConnections() throws Exception {
        assertTrue(ConnectionCache.defaultCache.getConnectionFactory().isNative());
        P4Server server = new P4Server();
        IPerforceConnection con = connect(server.params());
        assertTrue(con instanceof NativePerforceConnection);
        // Without a login, isSecure is expected to be false; the other values are what the test
        // server reports for bob and ws.
        assertEquals(Arrays.asList("bob", "ws", 20081, false),
                Arrays.asList(con.getUser(), con.getClient(), con.getVersion(), con.isSecure()));
        // A connection made directly by the factory, not through the cache, with the same params
        // must equal the cached one.
        IPerforceConnection other = ConnectionCache.defaultCache.getConnectionFactory().createConnection();
        other.setConnectionParams(server.params());
        other.tryConnect();
        assertEquals(con, other);
    }

    @Test
    public void commandsGiveWhatTheCommandLineGives() throws Exception {
        P4Server server = new P4Server();
        IPerforceConnection con = connect(server.params());
        IChangelist def = con.getChangelistAccess().getDefaultChange();
        // Opens b.txt for add in the default change, then moves it into a new change described
        // "made", which becomes change 1.
        def.addFiles(new String[]{ server.file("b.txt", "b")});
        con.getChangelistAccess().newChangelist("made", def.getFiles(), null);

        // The command-line connection serves as the reference: for the same command numbers, the
        // native connection must give equal records.
        PerforceConnection commandLine = new PerforceConnection();
        commandLine.setConnectionParams(server.params());
        commandLine.tryConnect();
        assertEquals(Arrays.asList(commandLine.exec(0)), Arrays.asList(con.exec(0)));
        assertEquals("1", con.exec(0)[0].get("change"));
        assertEquals(Arrays.asList(commandLine.exec(7)), Arrays.asList(con.exec(7)));
    }

    @Test
    public void loginWithPassword() throws Exception {
        // The server config gives bob a password, so the first connect fails with the server's
        // message; after login with that password, the connection connects and counts as secure.
        ConnectionParameters params = new P4Server("password.bob=secret").params();
        IPerforceConnection con = ConnectionCache.defaultCache.getConnection(params);
        try {
            con.tryConnect();
            fail();
        } catch (PerforceException e) {
            assertEquals("Perforce password (P4PASSWD) invalid or unset.", e.getMessage());
        }
        con.login("secret");
        con.tryConnect();
        assertTrue(con.isSecure());
    }

    @Test
    public void warningsAndFailures() throws Exception {
        P4Server server = new P4Server();
        IPerforceConnection con = connect(server.params());
        List<String> warnings = new ArrayList<>();
        IPerforceOutputListener listener = new IPerforceOutputListener() {
            public void output(String command, String result, String format) {
            }

            public void outputWarning(String command, String result) {
                warnings.add(command + ": " + result);
            }
        };
        String path = server.file("b.txt", "b");
        // The first run opens the file, and repeating it makes the server warn that the file is
        // already open; only the second run has the listener attached.
        con.exec(13, new String[]{ path});
        PerforceConnectionFactory.addOutputListener(listener);
        try {
            con.exec(13, new String[]{ path});
        } finally {
            // Listeners are added on the factory class rather than on the connection, so removing
            // this one in finally keeps it from hearing output from other tests.
            PerforceConnectionFactory.removeOutputListener(listener);
        }
        assertEquals(Arrays.asList("add: //depot/b.txt - can't add (already opened for add)"), warnings);
        try {
            // A change that does not exist makes the command fail, and the server's message
            // becomes the exception's message.
            con.exec(6, new String[]{ "-d", "99"});
            fail();
        } catch (PerforceException e) {
            assertEquals("Change 99 unknown.", e.getMessage());
        }
    }

    @Test
    public void oldServerTakesTheConnectionOffline() throws Exception {
        // A server older than the supported versions makes tryConnect throw and leaves the
        // connection offline; a later tryConnect then does not connect.
        IPerforceConnection con = ConnectionCache.defaultCache.getConnection(new P4Server("version=2005.1").params());
        try {
            con.tryConnect();
            fail();
        } catch (PerforceException e) {
            assertTrue(e.getMessage().contains("Perforce server versions 2005.2 and newer"));
        }
        assertTrue(con.isOffline());
        assertFalse(con.isConnected());
        con.tryConnect();
        assertFalse(con.isConnected());
    }

    @Test
    public void unicodeServerWithACharset() throws Exception {
        P4Server server = new P4Server("unicode=1");
        ConnectionParameters params = server.params();
        // With utf8 set on the connection to the unicode server, the non-ASCII file name comes
        // back intact in the depot path.
        params.setCharset("utf8");
        IPerforceConnection con = connect(params);
        con.tryConnect();
        con.exec(13, new String[]{ server.file("\u00fcber.txt", "x")});
        assertEquals("//depot/\u00fcber.txt", con.exec(0)[0].get("depotFile"));
    }
}
