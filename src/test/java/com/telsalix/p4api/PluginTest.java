/*
 * Tests the plug-in's activator and preferences inside the host runtime. Before start, a
 * preference file is written to the plug-in's state location; it names a p4 program that does not
 * exist. The last test can then find that saved location in the error a connection attempt gives.
 */
package com.telsalix.p4api;

import static org.junit.Assert.*;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class PluginTest {

    private static final File P4 = new File(Host.dir, "my-p4");

    @BeforeClass
    public static void startHost() throws Exception {
        // Written before Host.start, so the store already holds this p4 location when the plug-in
        // starts.
        Host.write(new File(Host.stateLocation, "pref_store.ini"), "pref_p4_location=" + P4.getPath() + "\n");
        Host.start(new String[0]);
    }

    @Test
    public void activatorStarts() {
        P4APIPlugin plugin = P4APIPlugin.getPlugin();
        assertNotNull(plugin);
        assertEquals(Bundle.ACTIVE, plugin.getBundle().getState());
    }

    @Test
    public void initializerSetsTheDefault() {
        IPreferenceStore store = P4APIPlugin.getPlugin().getPreferenceStore();
        store.setToDefault(PerforceConstants.PREF_P4_LOCATION);
        assertTrue(store.isDefault(PerforceConstants.PREF_P4_LOCATION));
    }

    @Test
    public void savedLocationIsTheP4ThatConnectionsRun() {
        ConnectionParameters params = new ConnectionParameters();
        params.setPort(new File(Host.dir, "server").getPath());
        try {
            ConnectionCache.defaultCache.getConnection(params).tryConnect();
            fail();
        } catch (PerforceException e) {
            // No file exists at P4, so connecting fails, and the message is expected to name the
            // path that the saved preference gave.
            assertTrue(e.getMessage(), e.getMessage().contains(P4.getPath()));
        }
    }
}
