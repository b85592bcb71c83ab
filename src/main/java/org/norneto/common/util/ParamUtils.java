package org.norneto.common.util;

public class ParamUtils {

    /** Returns the text, or "" for null. */
    public static String safeString(String value) {
        return value == null ? "" : value;
    }
}
