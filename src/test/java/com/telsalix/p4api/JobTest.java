/*
 * Tests job listing, job-spec caching, fixes and unfixes against a new p4 server seeded with three
 * jobs before each test. The jobs are named job000001 to job000003 in creation order: one open
 * with a long two-line description, one suspended and one open. Each test goes through the job and
 * changelist access objects of a connection taken from ConnectionCache.defaultCache.
 */
package com.telsalix.p4api;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class JobTest {

    private P4Server server;
    private IPerforceConnection con;
    private PerforceJobAccess jobs;

    @BeforeClass
    public static void startHost() throws Exception {
        Host.start(new String[0]);
    }

    @Before
    public void connect() throws Exception {
        server = new P4Server();
        // The 300 x's make the description longer than the 256 characters that oneJob expects
        // getShortDesc to cut it to.
        server.run("Job: new\nStatus: open\nDescription:\n\tfirst line\n\t" + "x".repeat(300) + "\n", "job", "-i");
        server.run("Job: new\nStatus: suspended\nDescription:\n\tparked\n", "job", "-i");
        server.run("Job: new\nStatus: open\nDescription:\n\tthird\n", "job", "-i");
        con = ConnectionCache.defaultCache.getConnection(server.params());
        con.tryConnect();
        jobs = con.getJobAccess();
    }

    private static List<String> names(IPerforceJob[] found) {
        List<String> names = new ArrayList<>();
        for (IPerforceJob job : found) {
            names.add(job.getName());
        }
        return names;
    }

    @Test
    public void jobSpec() throws Exception {
        PerforceJobSpec spec = jobs.getJobSpec();
        // getJobSpec is expected to store its result, so getCachedJobSpec hands back the same
        // object.
        assertSame(spec, jobs.getCachedJobSpec());
        assertEquals(5, spec.getFields().length);
        assertEquals("102", spec.getFieldByName("Status").getCode());
        assertEquals("select", spec.getFieldByName("Status").getDataType());
        assertEquals("Description", spec.getNameForCode(105));
        // A code that no field has gives null, not an exception.
        assertNull(spec.getNameForCode(106));
        // A second getJobSpec call fetches a new spec object and replaces the cached one.
        PerforceJobSpec fresh = jobs.getJobSpec();
        assertNotSame(spec, fresh);
        assertSame(fresh, jobs.getCachedJobSpec());
    }

    @Test
    public void oneJob() throws Exception {
        IPerforceJob job = jobs.getJob("job000001");
        assertEquals("job000001", job.getName());
        assertEquals("open", job.getFieldValue("Status"));
        assertEquals("Job", job.getFieldForCode("101"));
        String shortDesc = job.getShortDesc();
        // The two description lines are joined by a space and cut to 256 characters, which gives
        // the "first line xxx" prefix.
        assertEquals(256, shortDesc.length());
        assertTrue(shortDesc.startsWith("first line xxx"));
        // The null job is one shared instance, and its name is a single space.
        assertSame(jobs.getNullJob(), jobs.getNullJob());
        assertEquals(" ", jobs.getNullJob().getName());
    }

    @Test
    public void listJobs() throws Exception {
        // With no filter and a limit of 0, jobs come newest first; a filter can be a field
        // expression or a plain word found in the description, and a limit of 2 keeps the two
        // newest.
        assertEquals(Arrays.asList("job000003", "job000002", "job000001"), names(jobs.getJobs(null, 0)));
        assertEquals(Arrays.asList("job000002"), names(jobs.getJobs("status=suspended", 0)));
        assertEquals(Arrays.asList("job000003"), names(jobs.getJobs("third", 0)));
        assertEquals(Arrays.asList("job000003", "job000002"), names(jobs.getJobs(null, 2)));
        // Jobs from a listing carry their field values, here the suspended job's one-line
        // description.
        assertEquals("parked", jobs.getJobs("status=suspended", 0)[0].getFieldValue("Description"));
    }

    @Test
    public void fixesOfTheDefaultChange() throws Exception {
        IChangelist def = con.getChangelistAccess().getDefaultChange();
        Map<String, String> spec = new HashMap<>();
        // Fixes are read from the numbered JobsN entries of the spec map passed in; a null spec
        // gives none.
        spec.put("Jobs0", "job000001");
        spec.put("Jobs1", "job000003");
        assertEquals(Arrays.asList("job000001", "job000003"), names(def.getFixes(spec)));
        IPerforceJob fixed = def.getFixes(spec)[0];
        // Jobs built from the spec carry only a name, so they have no short description, yet each
        // must equal the same job from a listing for the HashSet lookup to succeed.
        assertNull(fixed.getShortDesc());
        assertTrue(new HashSet<>(Arrays.asList(jobs.getJobs(null, 0))).contains(fixed));
        assertEquals(0, def.getFixes(null).length);
    }

    @Test
    public void fixAndUnfix() throws Exception {
        PerforceChangelistAccess changes = con.getChangelistAccess();
        // A change made with no files becomes pending change 1, the only pending change, so index
        // 0 is that change.
        changes.newChangelist("fixing", new IPerforceFile[0], null);
        IChangelist change = changes.getPendingChanges()[0];
        List<String> heard = new ArrayList<>();
        // Each fix and each unfix is expected to notify the change's listeners once, which makes
        // the three events checked at the end.
        change.addPerforceChangelistStateChangeListener(c -> heard.add(c.getChangeString()));

        // A null status leaves the job's status as it is; passing "closed" sets it as part of the
        // fix.
        jobs.fixJobs(change, new IPerforceJob[]{ jobs.getJob("job000001")}, null);
        jobs.fixJobs(change, new IPerforceJob[]{ jobs.getJob("job000002")}, "closed");
        assertEquals(Arrays.asList("job000001", "job000002"), names(change.getFixes(null)));
        assertEquals("open", jobs.getJob("job000001").getFieldValue("Status"));
        assertEquals("closed", jobs.getJob("job000002").getFieldValue("Status"));

        // Unfixing removes only the named job from the change; job000002 stays fixed.
        jobs.unfixJobs(change, new IPerforceJob[]{ jobs.getJob("job000001")});
        assertEquals(Arrays.asList("job000002"), names(change.getFixes(null)));
        assertEquals(Arrays.asList("1", "1", "1"), heard);
    }
}
