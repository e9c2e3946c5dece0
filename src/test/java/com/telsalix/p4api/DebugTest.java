/*
 * Starts the host with the plug-in's debug options and -time, then captures System.out to check
 * the exact text debug tracing writes. printed() swaps System.out for an in-memory stream and
 * restores it in a finally, so output from other code is not lost when a run throws.
 */
package com.telsalix.p4api;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class DebugTest {

    @BeforeClass
    public static void startHost() throws Exception {
        // The first array holds debug option settings; -time is passed as a separate argument.
        Host.start(new String[]{ "com.telsalix.p4api/debug=true", "com.telsalix.p4api/debug/p4input=true",
                "com.telsalix.p4api/debug/p4output=true"}, "-time");
    }

    private static String printed(Runnable run) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    public void commandsAndResultsArePrinted() throws Exception {
        IPerforceConnection con = ConnectionCache.defaultCache.getConnection(new P4Server().params());
        con.tryConnect();
        String printed = printed(() -> {
            try {
                con.exec(0, new String[]{ "-a"});
            } catch (PerforceException e) {
                throw new AssertionError(e);
            }
        });
        // Tracing is expected to print the command, then the result code, then the data.
        assertEquals("Executing: p4 opened -a\nCode: error\nData: File(s) not opened on this client.\n", printed);
    }

    @Test
    public void timeOptionPrintsTimes() {
        // The Debug is built directly against the running plug-in instance that P4APIPlugin keeps.
        Debug debug = new Debug("com.telsalix.p4api", P4APIPlugin.getPlugin());
        assertTrue(printed(() -> {
            debug.startTime();
            debug.endTime("run");
        }).matches("Total run \\d+ ms\n"));
    }
}
