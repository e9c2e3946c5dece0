/*
 * Exercises IPerforceConnection and the shared ConnectionCache against test servers and small
 * shell scripts that stand in for the p4 program. The tests cover reading server info, connect and
 * login failures, password handling, offline state, path escaping in exec, argument passing for
 * unicode servers, command and output listeners, and where. Tests that change the p4 location or
 * register listeners undo it in a finally, because PerforceConnectionFactory keeps them for every
 * later test. connect() and failure() share one rule: an error is only seen after tryConnect, not
 * from getConnection.
 */
package com.telsalix.p4api;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectionTest {

    @BeforeClass
    public static void startHost() throws Exception {
        Host.start(new String[0]);
    }

    private static IPerforceConnection connect(ConnectionParameters params) throws PerforceException {
        IPerforceConnection con = ConnectionCache.defaultCache.getConnection(params);
        con.tryConnect();
        return con;
    }

    /**
     * Returns the error message when connecting fails; a successful connect fails the test
     * instead.
     */
    private static String failure(ConnectionParameters params) {
        try {
            connect(params);
        } catch (PerforceException e) {
            return e.getMessage();
        }
        throw new AssertionError("connected");
    }

    @Test
    public void connectReadsInfo() throws Exception {
        P4Server server = new P4Server();
        IPerforceConnection con = connect(server.params());
        assertTrue(con.isConnected());
        assertEquals("bob", con.getUser());
        assertEquals("ws", con.getClient());
        assertEquals(server.root.getPath(), con.getClientRoot());
        assertEquals(20081, con.getVersion());
        assertFalse(con.isSecure());
        assertNotNull(con.getChangelistAccess());
    }

    /**
     * The timeout bounds the login calls below, whose p4 answers may never arrive in the form
     * expected; those calls are only required to return.
     */
    @Test(timeout = 60000)
    public void connectErrors() throws Exception {
        assertTrue(failure(new P4Server("version=2002.1").params()).contains("server versions 2002.2 and newer"));
        File noNewline = new File(Host.dir, "p4-no-newline");
        // The script reads one line as the password and prints its answer without a trailing
        // newline.
        Host.write(noNewline, "#!/bin/sh\nread password\nprintf 'Password invalid.'\n");
        noNewline.setExecutable(true);
        ConnectionParameters params = new P4Server().params();
        // "false" names a program that exits at once with a failure status, which is expected to
        // be reported as a client execution error.
        PerforceConnectionFactory.setP4Location("false");
        try {
            assertTrue(failure(params).contains("error executing the Perforce command line client"));
            PerforceConnectionFactory.setP4Location(noNewline.getPath());
            ConnectionCache.defaultCache.getConnection(params).login("wrong");
        } finally {
            // An empty location is set back so later tests run the default p4.
            PerforceConnectionFactory.setP4Location("");
        }
        ConnectionParameters unreachable = new P4Server().params();
        // A port path under /proc cannot be created, so the connect fails before any server
        // answers.
        unreachable.setPort("/proc/nope/srv");
        assertEquals("Connect to server failed; check $P4PORT.", failure(unreachable).trim());
        ConnectionCache.defaultCache.getConnection(unreachable).login("secret");
    }

    @Test
    public void cacheKeepsOneConnectionPerKey() throws Exception {
        ConnectionCache cache = ConnectionCache.defaultCache;
        ConnectionParameters params = new P4Server().params();
        IPerforceConnection con = cache.getConnection(params);
        assertSame(con, cache.getConnection(params));
        // The cache keeps the caller's own parameters object and returns it for any parameters
        // with the same port, client and user.
        assertSame(params, cache.getParameters(params));
        ConnectionParameters same = new ConnectionParameters();
        same.setPort(params.getPort());
        same.setClient("ws");
        same.setUser("bob");
        assertSame(params, cache.getParameters(same));

        // The stored object is changed in place: the changed object still maps to the original
        // connection, while a lookup with the old values now gets a new one.
        params.setClient("other");
        IPerforceConnection forOldKey = cache.getConnection(same);
        assertNotSame(con, forOldKey);
        assertSame(con, cache.getConnection(params));

        assertSame(con, cache.removeConnection(params));
        assertNotSame(con, cache.getConnection(params));
        assertSame(forOldKey, cache.removeConnection(forOldKey));
        assertSame(params, cache.removeParameters(same));
        // A second removal of the same parameters finds nothing and returns null.
        assertNull(cache.removeParameters(same));
    }

    @Test
    public void loginWithPassword() throws Exception {
        P4Server server = new P4Server("password.bob=secret");
        IPerforceConnection con = ConnectionCache.defaultCache.getConnection(server.params());
        assertEquals("Perforce password (P4PASSWD) invalid or unset.", failure(server.params()));
        // A wrong password leaves the connection failing exactly as before.
        con.login("wrong");
        assertEquals("Perforce password (P4PASSWD) invalid or unset.", failure(server.params()));
        con.login("secret");
        con.tryConnect();
        assertTrue(con.isSecure());
        con.clearLogin();

        ConnectionParameters saved = new P4Server("password.bob=secret").params();
        saved.setPassword("secret");
        // A password alone is not sent; getCommandLineArgs adds -P only once savePassword is true.
        assertEquals("Perforce password (P4PASSWD) invalid or unset.", failure(saved));
        saved.setSavePassword(true);
        assertTrue(connect(saved).isConnected());
    }

    @Test
    public void offlineAndDirty() throws Exception {
        IPerforceConnection con = connect(new P4Server().params());
        con.setOffline(true);
        assertTrue(con.isOffline());
        assertTrue(con.isDirty());
        assertFalse(con.isConnected());
        con.clearDirty();
        // Setting the state it already has is expected to leave the connection clean; only a real
        // change marks it dirty.
        con.setOffline(true);
        assertFalse(con.isDirty());
        con.setOffline(false);
        assertTrue(con.isDirty());
    }

    @Test
    public void execRewritesArguments() throws Exception {
        P4Server server = new P4Server();
        IPerforceConnection con = connect(server.params());
        List<String> heard = new ArrayList<>();
        IPerforceCommandListener listener = (name, args) -> heard.add(name + " " + String.join(" ", args));
        PerforceConnectionFactory.addCommandListener(listener);
        try {
            // The local path keeps the raw @, while the depot path comes back with it written as
            // %40.
            String at = server.file("a@b.txt", "a");
            Map[] added = con.exec(13, new String[]{ at});
            assertEquals("//depot/a%40b.txt", added[0].get("depotFile"));
            assertEquals("add -f " + at, heard.get(0));

            server.submit("c#d.txt", "one");
            server.submit("c#d.txt", "two");
            String hash = new File(server.root, "c#d.txt").getPath();
            // The caller writes the # as %23 so that #1 reads as a revision; the file on disk is
            // expected to hold revision 1's content, "one".
            con.exec(10, new String[]{ hash.replace("#", "%23") + "#1"});
            assertEquals("one", Files.readString(new File(hash).toPath()));
            Map[] edited = con.exec(14, new String[]{ hash});
            // Here the raw path is passed, and the third command heard is expected to carry the #
            // already written as %23.
            assertEquals("edit " + hash.replace("#", "%23"), heard.get(2));
            assertEquals("edit", edited[0].get("action"));
        } finally {
            PerforceConnectionFactory.removeCommandListener(listener);
        }
    }

    @Test
    public void unicodeServerGetsArgumentsThroughAFile() throws Exception {
        P4Server server = new P4Server("unicode=1");
        File log = new File(server.dir, "argv");
        File wrapper = new File(server.dir, "p4-logging");
        // The wrapper appends each argument list to a log and then runs the real p4, so the test
        // can see what was passed.
        Host.write(wrapper, "#!/bin/sh\necho \"$@\" >> " + log + "\nexec p4 \"$@\"\n");
        wrapper.setExecutable(true);
        PerforceConnectionFactory.setP4Location(wrapper.getPath());
        try {
            IPerforceConnection con = connect(server.params());
            Map[] added = con.exec(13, new String[]{ server.file("\u00fcber.txt", "x")});
            assertEquals("//depot/\u00fcber.txt", added[0].get("depotFile"));
            List<String> runs = Files.readAllLines(log.toPath());
            String lastRun = runs.get(runs.size() - 1);
            // For a unicode server the charset defaults to utf8, and arguments travel in a file
            // named after -x, so the non-ASCII name never appears on the command line.
            assertTrue(lastRun, lastRun.matches(".* -C utf8 -x \\S+ add"));
            assertFalse(lastRun.contains("ber.txt"));
        } finally {
            PerforceConnectionFactory.setP4Location("");
        }
    }

    @Test
    public void listenersHearCommandsAndOutput() throws Exception {
        IPerforceConnection con = connect(new P4Server().params());
        List<String> heard = new ArrayList<>();
        IPerforceCommandListener commands = (name, args) -> heard.add(name + Arrays.toString(args));
        // outputWarning is left empty, so only regular output is recorded.
        IPerforceOutputListener output = new IPerforceOutputListener() {
            public void output(String command, String result, String format) {
                heard.add(command + ": " + result + " (" + format + ")");
            }

            public void outputWarning(String command, String result) {
            }
        };
        PerforceConnectionFactory.addCommandListener(commands);
        PerforceConnectionFactory.addOutputListener(output);
        try {
            con.exec(0, new String[]{ "-a"});
        } finally {
            PerforceConnectionFactory.removeCommandListener(commands);
            PerforceConnectionFactory.removeOutputListener(output);
        }
        // The command listener is expected to hear the call before the output listener hears its
        // result, which p4 reports in error format.
        assertEquals(Arrays.asList("opened[-a]", "opened: File(s) not opened on this client. (error)"), heard);
    }

    @Test
    public void whereGivesDepotClientAndLocalPath() throws Exception {
        P4Server server = new P4Server();
        IPerforceConnection con = connect(server.params());
        String local = new File(server.root, "a/x.txt").getPath();
        // where returns three paths in a fixed order: depot, client and local.
        assertArrayEquals(new String[]{ "//depot/a/x.txt", "//ws/a/x.txt", local}, con.where(local));
    }
}
