/*
 * Holds reader options as a string-to-string map, with null-tolerant static helpers that test
 * presence, compare a value or parse an integer with a fallback.
 */
package com.talbemex.dms.readers;

import java.util.HashMap;
import java.util.Set;

public class ReaderOptions {
    public static final String InvertedBarcodeInterval = "InvertedReadInterval";
    public static final String EnableImageFrameStorage = "EnableImageFrameStorage";

    /**
     * Keys are case-sensitive; setting a key again replaces its value.
     */
    private final HashMap<String, String> values = new HashMap<String, String>();

    public static boolean isOptionPresent(ReaderOptions options, String optionName) {
        // False when options is null or when the key has no value.
        return (null != options && null != options.getValue(optionName));
    }

    public static boolean isOptionSet(ReaderOptions options, String optionName, String value) {
        if (null != options) {
            String resolverOption = options.getValue(optionName);

            // Exact, case-sensitive match, so "1" does not match "true".
            if (null != resolverOption && resolverOption.equals(value))
                return true;
        }

        return false;
    }

    /**
     * Example: a value of "250" returns 250; "abc", a missing key or null options return
     * defaultValue unchanged.
     */
    public static int getIntegerValue(ReaderOptions options, String optionName, int defaultValue) {
        if (null != options) {
            String resolverOption = options.getValue(optionName);

            if (null != resolverOption) {
                try {
                    defaultValue = Integer.parseInt(resolverOption);
                } catch (NumberFormatException ex) {
                    // Not a number, fall through with default
                }
            }
        }

        return defaultValue;
    }

    public Set<String> getKeys() {
        // Returns the map's live key view, so removing a key through it removes that option.
        return values.keySet();
    }

    public String getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, String value) {
        values.put(key, value);
    }

    public void setValue(String key, int value) {
        // Stored as decimal text, so getIntegerValue reads it back unchanged.
        values.put(key, Integer.toString(value));
    }
}
