/*
 * Returns the plug-in's text for a key from one ResourceBundle, which is loaded once when the
 * class is first used.
 */
package com.telsalix.p4api;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the plug-in's texts in com/telsalix/p4api/messages.properties.
 */
public class Messages {

    private static final String BUNDLE_NAME = "com.telsalix.p4api.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key yields the key wrapped in exclamation marks, e.g. "!foo!", so callers
            // never get an exception here.
            return '!' + key + '!';
        }
    }
}
