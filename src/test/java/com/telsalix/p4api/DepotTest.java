/*
 * Tests depot, folder, file and client-spec browsing against a new p4 server that is built before
 * each test. Setup submits three files, deletes one of them and writes a client view that excludes
 * a hidden folder. Each test can then check how deleted paths and paths outside the view are
 * filtered out. All tests reach the server through a connection taken from
 * ConnectionCache.defaultCache, after the host runtime has been started once for the class.
 */
package com.telsalix.p4api;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DepotTest {

    private P4Server server;
    private IPerforceConnection con;

    @BeforeClass
    public static void startHost() throws Exception {
        // Runs once for the whole class, before any @Before, with no debug options and no
        // application arguments.
        Host.start(new String[0]);
    }

    @Before
    public void connect() throws Exception {
        server = new P4Server("depots=depot,other");
        // One change adds x/1.txt, y/2.txt and hidden/3.txt, which gives the depot three top-level
        // folders: x, y and hidden.
        server.submit("x/1.txt", "1", "y/2.txt", "2", "hidden/3.txt", "3");
        // Opens y/2.txt for delete and submits that on the next line, so //depot/y holds only a
        // deleted head revision; the folders and files tests rely on this to tell the
        // include-deleted flag apart.
        server.run("", "delete", new File(server.root, "y/2.txt").getPath());
        server.run("Change: new\nDescription:\n\tdelete\nFiles:\n\t//depot/y/2.txt\n", "submit", "-i");
        // Rewrites client ws with an exclusion for //depot/hidden/..., an include of hidden/keep
        // and a quoted mapping for a path with a space; clientSpec expects only the first three
        // mappings back from getViews.
        server.run("Client: ws\nOwner: bob\nRoot: " + server.root + "\nOptions: allwrite\nDescription:\n\tmine\nView:\n"
                + "\t//depot/... //ws/...\n\t-//depot/hidden/... //ws/hidden/...\n\t//depot/hidden/keep/... //ws/hidden/keep/...\n"
                + "\t\"//depot/a b/...\" \"//ws/a b/...\"\n",
                "client", "-i");
        con = ConnectionCache.defaultCache.getConnection(server.params());
        con.tryConnect();
    }

    /**
     * Keeps the array's order, so the assertions compare ordering as well as content.
     */
    private static List<String> paths(PerforceDepotFolder[] folders) {
        List<String> paths = new ArrayList<>();
        for (PerforceDepotFolder folder : folders) {
            paths.add(folder.getPath());
        }
        return paths;
    }

    @Test
    public void clientSpec() throws Exception {
        PerforceClientSpec spec = new PerforceClientAccess(con).getClientSpec();
        assertEquals(Arrays.asList("ws", "bob", server.root.getPath(), "allwrite", "mine"),
                Arrays.asList(spec.getClient(), spec.getOwner(), spec.getRoot(), spec.getOption(), spec.getDescription()));
        assertArrayEquals(new String[][]{ { "//depot/...", "//ws/..."}, { "-//depot/hidden/...", "//ws/hidden/..."},
                { "//depot/hidden/keep/...", "//ws/hidden/keep/..."}}, spec.getViews());
        // The view maps only //depot, so includesDepot is expected true for it and false for
        // //other.
        assertTrue(spec.includesDepot("//depot"));
        assertFalse(spec.includesDepot("//other"));
    }

    @Test
    public void depots() throws Exception {
        PerforceDepotAccess depots = new PerforceDepotAccess(con);
        // Passing false lists both configured depots; passing true keeps only those the client
        // view maps.
        assertEquals(Arrays.asList("//depot", "//other"), paths(depots.getDepots(false)));
        assertEquals(Arrays.asList("//depot"), paths(depots.getDepots(true)));
        // After p4d.conf is rewritten with an empty depots list, the same access object gives only
        // //depot, so getDepots asks the server again rather than reusing its first answer.
        Host.write(new File(server.port, "p4d.conf"), "depots=\n");
        assertEquals(Arrays.asList("//depot"), paths(depots.getDepots(false)));
    }

    @Test
    public void folders() throws Exception {
        PerforceDepotFolder depot = new PerforceDepotFolder(con, "//depot");
        // With both flags false, y is left out because its only file is deleted; the first flag
        // brings y back, and the second drops hidden, which the client view excludes.
        assertEquals(Arrays.asList("//depot/hidden", "//depot/x"), paths(depot.getFolders(false, false)));
        assertEquals(Arrays.asList("//depot/hidden", "//depot/x", "//depot/y"), paths(depot.getFolders(true, false)));
        assertEquals(Arrays.asList("//depot/x"), paths(depot.getFolders(false, true)));
        // x holds a file but no subfolders, so the result is an empty array, not null.
        assertEquals(0, new PerforceDepotFolder(con, "//depot/x").getFolders(false, false).length);
        // A folder built separately with the same connection and path must be equal to the listed
        // one, with a matching hash, for the HashSet lookup to find it.
        assertTrue(new HashSet<>(Arrays.asList(depot.getFolders(false, false))).contains(new PerforceDepotFolder(con, "//depot/x")));
    }

    @Test
    public void files() throws Exception {
        List<Object> heard = new ArrayList<>();
        // Records the source of each file-state event; both getFiles calls on y are expected to
        // fire one event, even the call that returns nothing.
        con.getFileAccess().addPerforceFileStateChangeListener((source, files) -> heard.add(source));
        PerforceDepotFolder y = new PerforceDepotFolder(con, "//depot/y");
        assertEquals(0, y.getFiles(false, false).length);
        // Including deleted files brings back 2.txt, with head action delete.
        IPerforceFile[] deleted = y.getFiles(true, false);
        assertEquals("2.txt", deleted[0].getName());
        assertEquals("delete", deleted[0].getHeadAction());
        assertEquals(Arrays.asList(y, y), heard);
        // hidden/3.txt is in the depot but outside the client view, so asking only for files in
        // the view gives none.
        assertEquals(0, new PerforceDepotFolder(con, "//depot/hidden").getFiles(false, true).length);
    }

    @Test
    public void clientPath() throws Exception {
        // The depot path is mapped through the view onto the client root, giving root/x.
        assertEquals(new File(server.root, "x").getPath(), new PerforceDepotFolder(con, "//depot/x").getClientPath());
    }
}
