/*
 * Stand-in for the native Perforce client API's charset table (see ClientAPI): numbers
 * the charsets that p4 takes with -C.
 */
package com.telsalix.p4api.core.api;

import java.util.Arrays;
import java.util.List;

public class CharSetApi {

    private static final List NAMES = Arrays.asList(new String[]{ "none", "utf8", "iso8859-1",
            "utf16", "shiftjis", "eucjp", "winansi", "cp850", "macosroman", "iso8859-15",
            "iso8859-5", "koi8-r", "cp1251", "utf16le", "utf16be", "utf32"});

    /**
     * @return the charset's number, or -1 for a charset not known
     */
    public static int Lookup(String name) {
        return NAMES.indexOf(name);
    }

    static String getName(int type) {
        return (String) NAMES.get(type);
    }
}
