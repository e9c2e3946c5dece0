/*
 * Supplies an empty default for the PREF_P4_LOCATION preference in the plugin's preference store
 * when Eclipse initializes default preferences.
 */
package com.telsalix.p4api;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class P4APIPreferenceInitializer extends AbstractPreferenceInitializer {

    private IPreferenceStore store;

    public void initializeDefaultPreferences() {
        store = P4APIPlugin.getPlugin().getPreferenceStore();
        store.setDefault(PerforceConstants.PREF_P4_LOCATION, ""); //$NON-NLS-1$
    }
    
}
