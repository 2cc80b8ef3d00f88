package com.talbemex.dms.readers;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Named values a reader reports with one payload, such as its read region or timings. Setting a
 * name again replaces its value.
 */
public class DataDictionary {
    private final HashMap<String, Object> values = new HashMap<>();

    public void clear() {
        values.clear();
    }

    /** A new dictionary holding the same values, so this one can be cleared and refilled. */
    public DataDictionary copy() {
        DataDictionary copy = new DataDictionary();
        // Shallow: stored point lists are shared with the copy, but clearing this map leaves the
        // copy's entries in place.
        copy.values.putAll(values);
        return copy;
    }

    /** Returns the value set under the name, or null. */
    public Object getValue(String name) {
        return values.get(name);
    }

    public void setValue(String name, String value) {
        values.put(name, value);
    }

    public void setValue(String name, long value) {
        values.put(name, value);
    }

    public void setValue(String name, int value) {
        // Ints are stored as Integer and longs as Long, so a getValue caller must cast to the type
        // that was set.
        values.put(name, value);
    }

    public void setValue(String name, double value) {
        values.put(name, value);
    }

    public void setValue(String name, List<Point> points) {
        // The list is copied so later changes to the caller's list are not seen; a null list
        // throws NullPointerException.
        values.put(name, new ArrayList<>(points));
    }
}
