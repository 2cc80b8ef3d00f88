/*
 * Keeps an insertion-ordered list of PerfEvent records for one controller, guarded by a private
 * lock. It summarizes the events that end within a recent window into a PerfStats and trims old
 * ones. Both summarize and discardOlderThan treat the head of the list as the oldest entry, which
 * holds when events are added in end-time order.
 */
package com.talbemex.dms.internal.scheduler;

import java.util.ArrayList;
import java.util.List;

class EventLog {
    private final List<PerfEvent> events = new ArrayList<PerfEvent>();
    private final Object lock = new Object();

    void add(PerfEvent event) {
        synchronized (lock) {
            events.add(event);
        }
    }

    /**
     * Pops events from the head until one ended at or after now minus ageMs, then puts that event
     * back. Events behind it are kept, because the scan stops at the first recent one.
     */
    public void discardOlderThan(long ageMs) {
        boolean done = false;
        long tooOld = System.currentTimeMillis() - ageMs;
        synchronized (lock) {
            while (!done && events.size() != 0) {
                PerfEvent event = events.remove(0);
                if (event.endTime >= tooOld) {
                    // Replace item and break to done condition
                    events.add(0, event);
                    done = true;
                }
            }
        }
    }

    private long oldestEndTime() {
        long oldest = 0;
        if (!events.isEmpty()) {
            PerfEvent event = events.get(0);
            oldest = event.endTime;
        }
        return oldest;
    }

    PerfStats summarize(long ageMs) {
        PerfStats stats = new PerfStats();

        StringBuilder columns = new StringBuilder();

        synchronized (lock) {
            long now = System.currentTimeMillis();
            long timeOfInterest = now;
            long oldest = oldestEndTime();
            timeOfInterest -= ageMs;
            // The window starts at the later of now minus ageMs and the oldest event's end, so
            // windowMs can be shorter than ageMs. With ageMs 1000 and the oldest event ending 300
            // ms ago, windowMs is 300. An empty log gives oldest 0, so the window is the full
            // ageMs.
            timeOfInterest = Math.max(timeOfInterest, oldest);

            int actualEvents = 0;
            long durationToReport = -1;
            for (PerfEvent e : events) {
                if (e.endTime < timeOfInterest) {
                    // Skip the ones outside our window
                    continue;
                }

                // Waiting and Buffering only add time and produce no column. Reading adds its
                // duration and a column, and the two dropped kinds add a column with duration 0.
                // Every event in the window adds its weight to totalEvents.
                switch(e.kind) {
                    case Waiting: {
                        stats.waitingMs += e.durationMs;
                        durationToReport = -1;
                    } break;
                    case Buffering: {
                        stats.bufferingMs += e.durationMs;
                        durationToReport = -1;
                    } break;
                    case Reading: {
                        stats.readTimeMs += e.durationMs;
                        stats.readEvents++;
                        actualEvents++;
                        durationToReport = e.getDurationMs();
                    } break;
                    case Dropped_Scheduler: {
                        stats.droppedScheduler++;
                        actualEvents++;
                        durationToReport = 0;
                    } break;
                    case Dropped_Perf: {
                        stats.droppedPerf++;
                        actualEvents++;
                        durationToReport = 0;
                    } break;
                }

                if (durationToReport != -1) {
                    if (columns.length() != 0) {
                        columns.append(", ");
                    }
                    columns.append(durationToReport);
                    columns.append(", ");
                    columns.append(e.weight);
                }

                stats.totalEvents += e.weight;

            }

            // Pad the columns up to 30 events
            for (; actualEvents < 30; actualEvents++) {
                // Once more than 30 events are counted, no padding is added. For example, one
                // Reading of 12 ms with weight 3 gives "12, 3", then 29 ",," pads, then ", 12, 0,
                // 3" and the window length.
                columns.append(",,");
            }

            stats.windowMs = now - timeOfInterest;
            stats.summary = columns.append(", ").append(stats.readTimeMs).append(", ").append(stats.bufferingMs).append
                    (", ").append(stats.totalEvents).append(", ").append(stats.windowMs).toString();
        }

        return stats;
    }
}
