/*
 * Keeps an ordered list of labeled float values and renders the labels and the values as two
 * parallel comma-separated strings. A caller registers a label with addEntry, keeps the returned
 * index, and later updates that slot through setValue. Every access locks on the entries list, so
 * registration, updates and rendering can come from different threads.
 */
package com.talbemex.dms.internal.labeled;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LabeledValueList {

    private final List<Entry> entries = new ArrayList<>();

    public int addEntry(String label) {
        synchronized (entries) {
            // Entries are only ever appended and never removed here, so the index returned for a
            // slot stays valid for later setValue calls.
            int index = entries.size();
            entries.add(index, new Entry(label));
            return index;
        }
    }

    public String formatValues() {
        StringBuilder sb = new StringBuilder();
        synchronized (entries) {
            for (Entry entry : entries) {
                if (sb.length() != 0)
                    sb.append(",");
                // Locale.US keeps a dot as the decimal separator, so commas only ever separate
                // entries; 3.14159 renders as "3.14", and a slot never set prints "0.00".
                sb.append(String.format(Locale.US, "%.2f", entry.value));
            }
        }
        return sb.toString();
    }

    public String getLabels() {
        StringBuilder sb = new StringBuilder();
        synchronized (entries) {
            for (Entry entry : entries) {
                if (sb.length() != 0)
                    sb.append(",");
                sb.append(entry.label);
            }
        }
        return sb.toString();
    }


    /**
     * Runs under the lock, as formatValues does; an out-of-range index throws rather than being
     * ignored.
     */
    public void setValue(int index, float value) {
        synchronized (entries) {
            Entry entry = entries.get(index);
            if (entry != null) {
                entry.value = value;
            }
        }
    }

    class Entry {
        float value;
        String label;

        Entry(String label) {
            this.label = label;
        }
    }

}
