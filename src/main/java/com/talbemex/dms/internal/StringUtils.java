package com.talbemex.dms.internal;

public class StringUtils {
    /** Pads with leading '0's to the length; a longer string is returned as it is. */
    public static String padLeft(String s, int length) {
        StringBuilder sb = new StringBuilder();
        // padLeft("12345", 8) gives "00012345". s must not be null.
        for (int i = s.length(); i < length; i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
