package com.telsalix.p4api;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator: keeps its debug output and preference store, and hands the
 * configured p4 location to PerforceConnectionFactory when it starts.
 */
public class P4APIPlugin extends Plugin {

    public static final String ID = "com.telsalix.p4api"; //$NON-NLS-1$

    /**
     * The file in the state location that holds the preferences.
     */
    private static final String PREFERENCE_FILE = "pref_store.ini"; //$NON-NLS-1$

    /**
     * The Windows launcher program, inside the plug-in.
     */
    private static final String LAUNCHER = "bin/p4launcher.exe"; //$NON-NLS-1$

    private static P4APIPlugin plugin;

    private Debug debug;

    private PreferenceStore preferenceStore;

    public P4APIPlugin() {
        plugin = this;
    }

    public static P4APIPlugin getPlugin() {
        return plugin;
    }

    public void start(BundleContext context) throws Exception {
        super.start(context);
        debug = new Debug(ID, this);
        PerforceConnectionFactory.setP4Location(getPreferenceStore().getString(PerforceConstants.PREF_P4_LOCATION));
    }

    /**
     * The preference store, kept in the plug-in's state location. Its defaults are set by
     * the initializer that plugin.xml registers, which Eclipse runs when the plug-in's
     * default scope is first asked for.
     */
    public IPreferenceStore getPreferenceStore() {
        if (preferenceStore == null) {
            preferenceStore = new PreferenceStore(getStateLocation().append(PREFERENCE_FILE).toOSString());
            try {
                preferenceStore.load();
            } catch (IOException e) {
                // no preferences saved yet
            }
            DefaultScope.INSTANCE.getNode(ID);
        }
        return preferenceStore;
    }

    public void dbg(String type, String msg) {
        debug.out(type, msg);
    }

    /**
     * The local path of the Windows launcher program, or null when the plug-in holds none.
     */
    public String getLauncherPath() {
        URL url = FileLocator.find(getBundle(), new Path(LAUNCHER), null);
        if (url == null) {
            return null;
        }
        try {
            return new File(FileLocator.toFileURL(url).getPath()).getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }
}
