/*
 * Drives changelist work against a fresh test server that each test starts with a.txt, d.txt,
 * e.txt, f.txt and h.txt submitted as change 1. The tests open, reopen, revert and submit files
 * through the default and numbered changes, and check results both through the API objects and
 * through raw p4 output from server.run. Listeners registered in connect() record, in order, each
 * file-state event and each default-change event into heard. Because submitted and pending changes
 * share one numbering, the tests can predict change numbers, e.g. the first new changelist is 2.
 */
package com.telsalix.p4api;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telsalix.p4api.specs.SubmitInputSpec;

/**
 * The class-level startHost runs once; connect() runs before every test, so each test gets its own
 * server, connection and listener log.
 */
public class ChangelistTest {

    private P4Server server;
    private IPerforceConnection con;
    private PerforceChangelistAccess changes;
    private IChangelist def;
    /**
     * Holds entries like "a.txt from OpenedFiles" or "change default", in the order the listeners
     * fire.
     */
    private List<String> heard = new ArrayList<>();

    @BeforeClass
    public static void startHost() throws Exception {
        Host.start(new String[0]);
    }

    @Before
    public void connect() throws Exception {
        server = new P4Server();
        // Arguments are name/content pairs, all submitted together, so the depot starts at change
        // 1 with revision 1 of each file.
        server.submit("a.txt", "a", "d.txt", "d", "e.txt", "e", "f.txt", "f", "h.txt", "h");
        con = ConnectionCache.defaultCache.getConnection(server.params());
        con.tryConnect();
        changes = con.getChangelistAccess();
        def = changes.getDefaultChange();
        // The first listener logs each file with the simple class name of the event source; the
        // second logs only events on the default change.
        con.getFileAccess().addPerforceFileStateChangeListener((source, files) -> {
            for (IPerforceFile file : files) {
                heard.add(file.getName() + " from " + source.getClass().getSimpleName());
            }
        });
        def.addPerforceChangelistStateChangeListener(change -> heard.add("change " + change.getChangeString()));
    }

    private String path(String name) {
        return new File(server.root, name).getPath();
    }

    /**
     * Returns null when no file of that name is open in the change, which the tests use to assert
     * a file has left a change.
     */
    private static IPerforceFile find(IChangelist change, String name) {
        for (IPerforceFile file : change.getFiles()) {
            if (file.getName().equals(name)) {
                return file;
            }
        }
        return null;
    }

    /** A second client, ws2, that submits a new revision of a.txt and opens d.txt. */
    private void otherClientWorks() throws Exception {
        String root = new File(server.dir, "ws2").getPath();
        server.run("Client: ws2\nRoot: " + root + "\nView:\n\t//depot/... //ws2/...\n", "-c", "ws2", "client", "-i");
        server.run("", "-c", "ws2", "sync");
        server.run("", "-c", "ws2", "edit", root + "/a.txt");
        server.run("Change: new\nDescription:\n\tother\nFiles:\n\t//depot/a.txt\n", "-c", "ws2", "submit", "-i");
        server.run("", "-c", "ws2", "edit", root + "/d.txt");
    }

    @Test
    public void openFilesInAChangelist() throws Exception {
        def.addFiles(new String[]{ server.file("b.txt", "b")});
        def.editFiles(new String[]{ path("a.txt")});
        // addEditFiles gets one new file, c.txt, and one already in the depot, d.txt; the action
        // checks below expect add for the first and edit for the second.
        def.addEditFiles(new String[]{ server.file("c.txt", "c"), path("d.txt")});
        def.deleteFiles(new String[]{ path("e.txt")});
        // The rename is expected to show up as two opened files: f.txt for delete and g.txt for
        // branch.
        def.renameFile(path("f.txt"), path("g.txt"));
        IPerforceFile a = find(def, "a.txt");
        assertEquals("//depot/a.txt", a.getDepotPath());
        assertEquals("//ws/a.txt", a.getClientName());
        assertEquals(path("a.txt"), a.getClientPath());
        assertEquals(path("b.txt"), find(def, "b.txt").getClientPath());
        assertEquals(Arrays.asList("edit", "default", "1", "text", "bob", "ws"),
                Arrays.asList(a.getAction(), a.getChange(), a.getHaveRev(), a.getType(), a.getUser(), a.getClient()));
        String[] actions = { "b.txt", "add", "c.txt", "add", "d.txt", "edit", "e.txt", "delete", "f.txt", "delete", "g.txt", "branch"};
        for (int i = 0; i < actions.length; i += 2) {
            assertEquals(actions[i], actions[i + 1], find(def, actions[i]).getAction());
        }
        // Seven opened records: b, c and g from adds and the branch, a and d for edit, e and f for
        // delete.
        assertEquals(7, server.run("", "opened").split("\n\n").length);

        changes.newChangelist("pending", new IPerforceFile[0], null);
        IChangelist pending = changes.getPendingChanges()[0];
        // h.txt is looked up before the reopen and is never opened, so the reopen is expected to
        // leave it without a change.
        IPerforceFile h = con.getFileAccess().getDepotPaths(new String[]{ path("h.txt")})[0];
        pending.reopenFiles(new String[]{ path("a.txt"), path("h.txt")});
        assertNull(h.getChange());
        // The reopen moves the same file object into the new change rather than creating a new
        // one, and updates its change number.
        assertSame(a, find(pending, "a.txt"));
        assertEquals(pending.getChangeString(), a.getChange());
        assertNull(find(def, "a.txt"));
        assertTrue(server.run("", "opened", "//depot/a.txt").contains("change " + pending.getChangeString()));
    }

    @Test
    public void listenersHearChanges() throws Exception {
        def.editFiles(new String[]{ path("a.txt")});
        def.addFiles(new String[]{ server.file("b.txt", "b")});
        // Each open is expected to report every file now open in the default change, then the
        // change itself; that is why a.txt is heard again when b.txt is added.
        assertEquals(Arrays.asList("a.txt from OpenedFiles", "change default", "a.txt from OpenedFiles",
                "b.txt from OpenedFiles", "change default"), heard);
    }

    @Test
    public void openedFilesStayInStep() throws Exception {
        def.editFiles(new String[]{ path("a.txt")});
        IPerforceFile a = find(def, "a.txt");
        otherClientWorks();
        // The default change of this client keeps its identity even after the server has been read
        // again.
        assertSame(def, changes.getDefaultChange());
        IChangelist[] defaults = changes.getDefaultChanges();
        assertEquals(2, defaults.length);
        IChangelist other = defaults[0] == def ? defaults[1] : defaults[0];
        // The other client's default change is identified as user@client, and its files carry no
        // local path because they are not in this workspace.
        assertEquals("bob@ws2", other.getID());
        assertEquals("d.txt", other.getFiles()[0].getName());
        assertNull(other.getFiles()[0].getClientPath());
        // a.txt is expected to need a resolve because ws2 submitted revision 2 after ws opened
        // revision 1.
        assertTrue(a.needsResolve());
        assertTrue(heard.contains("d.txt from OpenedFiles"));
        assertEquals("a.txt from OpenedFiles", heard.get(heard.size() - 1));

        heard.clear();
        con.getFileAccess().revertFiles(new IPerforceFile[]{ a});
        assertNull(a.getAction());
        assertFalse(a.needsResolve() || a.isLocked());
        // Reverting is expected to produce a single event, for a.txt, and to clear its action,
        // resolve and lock state.
        assertEquals(Arrays.asList("a.txt from OpenedFiles"), heard);
        assertEquals(0, def.getFiles().length);
        assertEquals("File(s) not opened on this client.\n", server.run("", "opened"));
    }

    @Test
    public void pendingAndSubmittedChanges() throws Exception {
        changes.newChangelist("first", new IPerforceFile[0], null);
        changes.newChangelist("second", new IPerforceFile[0], null);
        IChangelist[] pending = changes.getPendingChanges();
        // Descriptions come back with a trailing newline, as the server stores them.
        assertEquals("first\n", pending[0].getDescription());
        assertEquals("second\n", pending[1].getDescription());
        server.run("Change: new\nDescription:\n\tother\n", "-c", "ws2", "change", "-i");
        // The change made by ws2 is not seen until refreshPendingChanges reads the server again.
        assertEquals(2, changes.getPendingChanges().length);
        changes.refreshPendingChanges();
        assertEquals(3, changes.getPendingChanges().length);
        // The local list is expected to hold the default change first, then the numbered ones in
        // creation order.
        assertEquals(Arrays.asList(def, pending[0], pending[1]), Arrays.asList(changes.getLocalPendingChanges()));

        server.submit("x/y.txt", "y");
        server.submit("a.txt", "a2");
        Map[] last = changes.getSubmittedChanges(1, null);
        assertEquals(1, last.length);
        // Numbering: first is 2, second is 3, ws2's change is 4, x/y.txt is submitted as 5 and
        // a.txt as 6, so the newest submitted change is 6.
        assertEquals("6", last[0].get("change"));
        assertEquals("5", changes.getSubmittedChanges(0, "//depot/x/...")[0].get("change"));
        Map described = changes.describeChangelist("6");
        // describeChangelist returns flat keys with an index suffix, so the first file's depot
        // path and revision are depotFile0 and rev0.
        assertEquals("//depot/a.txt", described.get("depotFile0"));
        assertEquals("2", described.get("rev0"));
    }

    @Test
    public void newChangelistUpdateAndDelete() throws Exception {
        def.editFiles(new String[]{ path("a.txt")});
        changes.newChangelist("made", def.getFiles(), null);
        IChangelist made = changes.getPendingChanges()[0];
        assertTrue(server.run("", "opened").contains("change " + made.getChangeString()));
        // Updating the spec with no files is expected to send a.txt back to the default change, as
        // the opened check below shows.
        made.updateSpec("updated", new IPerforceFile[0], null);
        assertEquals("updated\n", changes.describeChangelist(made.getChangeString()).get("desc"));
        assertTrue(server.run("", "opened").contains("change default"));
        made.delete();
        changes.refreshPendingChanges();
        assertEquals(0, changes.getPendingChanges().length);
    }

    @Test
    public void submitFilesAndJobs() throws Exception {
        // The server names the first job job000001, which the submit below looks up.
        server.run("Job: new\nDescription:\n\tfix it\n", "job", "-i");
        List<String> commands = new ArrayList<>();
        IPerforceCommandListener listener = (name, args) -> commands.add(name + " " + String.join(" ", args));
        PerforceConnectionFactory.addCommandListener(listener);
        try {
            def.editFiles(new String[]{ path("a.txt")});
            server.file("a.txt", "a2");
            def.submit("done", def.getFiles(), new IPerforceJob[]{ con.getJobAccess().getJob("job000001")}, false);
        } finally {
            PerforceConnectionFactory.removeCommandListener(listener);
        }
        // Change 1 is the setup submit, so this submit becomes change 2; the last command the
        // connection runs is expected to be a sync to that change.
        assertEquals("sync @2,@2", commands.get(commands.size() - 1));
        assertTrue(server.run("", "fstat", "//depot/a.txt").contains("headRev 2"));
        assertTrue(server.run("", "jobs").contains("Status closed"));

        def.editFiles(new String[]{ path("d.txt")});
        // With the last flag true, d.txt is expected to stay open after the submit.
        def.submit("again", def.getFiles(), null, true);
        assertTrue(server.run("", "opened").contains("//depot/d.txt"));

        def.editFiles(new String[]{ path("e.txt")});
        // A newer revision of e.txt is submitted after ws opened it, so submitting the stale open
        // is expected to fail with p4's own message.
        server.submit("e.txt", "e2");
        try {
            def.submit("fails", new IPerforceFile[]{ find(def, "e.txt")}, null, false);
            fail();
        } catch (PerforceException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("correct problems above and then re-submit."));
        }
    }

    @Test
    public void unchangedFilesAndShortDescription() throws Exception {
        def.editFiles(new String[]{ path("a.txt"), path("d.txt")});
        server.file("d.txt", "changed");
        // Only a.txt is unchanged on disk, and the result holds its local path.
        assertArrayEquals(new String[]{ path("a.txt")}, def.getUnchangedFiles());
        changes.newChangelist("A description that runs\nover two lines", new IPerforceFile[0], null);
        // The line break becomes a space and the text keeps 31 characters before "...".
        assertEquals("A description that runs over tw...", changes.getPendingChanges()[0].getShortDescription());
        assertEquals(0, changes.getPendingChanges()[0].getUnchangedFiles().length);
    }

    @Test
    public void submitInputSpec() throws Exception {
        def.editFiles(new String[]{ path("a.txt")});
        server.run("Job: new\nDescription:\n\tj\n", "job", "-i");
        SubmitInputSpec spec = new SubmitInputSpec();
        String[] errors = { "change must be set", "files must be set", "description must be set"};
        // Each pass sets one more field: the first fails on change, the second on files and the
        // third on description. The third pass sets files again, which changes nothing.
        for (String error : errors) {
            try {
                spec.asInputSpec();
                fail();
            } catch (PerforceException e) {
                assertEquals(error, e.getMessage());
            }
            if (spec.getChange() == null) {
                spec.setChange(def);
            } else {
                spec.setFiles(def.getFiles());
            }
        }
        spec.setDescription("one\ntwo");
        spec.setJobs(new IPerforceJob[]{ con.getJobAccess().getJob("job000001")});
        // Multi-line fields are written one tab-indented line per entry, and files are given as
        // depot paths.
        assertEquals("Change: new\n\nDescription: \n\tone\n\ttwo\nFiles: \n\t//depot/a.txt\n\nJobs: \n\tjob000001\n",
                spec.asInputSpec());
    }
}
