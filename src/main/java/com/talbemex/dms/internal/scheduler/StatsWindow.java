/*
 * Keeps time-stamped PerfStats samples in insertion order, guarded by a private lock. It sums the
 * samples inside a recent window into a new PerfStats and can evict samples older than five
 * seconds afterwards.
 */
package com.talbemex.dms.internal.scheduler;

import java.util.ArrayList;
import java.util.List;

class StatsWindow {
    private static final int MAX_TIME_MS = 5000;

    private class Sample
    {
        final long timestamp;
        final PerfStats stats;

        Sample(PerfStats stats) {
            timestamp = System.currentTimeMillis();
            this.stats = stats;
        }
    }

    private final List<Sample> samples = new ArrayList<Sample>();
    private final Object lock = new Object();

    /**
     * Stops at the first sample that is no older than MAX_TIME_MS and puts it back, relying on the
     * samples being ordered oldest first.
     */
    private void evictExpired() {
        boolean done = false;
        long curTime = System.currentTimeMillis();
        synchronized (lock) {
            while (!done && samples.size() != 0) {
                Sample sample = samples.remove(0);
                if (curTime - sample.timestamp > MAX_TIME_MS) {
                    // Don't replace item and keep looking
                    continue;
                }
                // Replace oldest then break to done condition
                samples.add(0, sample);
                done = true;
            }
        }
    }

    void add(PerfStats stats) {
        Sample sample = new Sample(stats);
        synchronized (lock) {
            samples.add(sample);
        }
    }

    private long oldestTimestamp() {
        long result = 0;
        if (!samples.isEmpty()) {
            Sample sample = samples.get(0);
            result = sample.timestamp;
        }
        return result;
    }

    PerfStats snapshot(long windowMs, boolean collect) {
        PerfStats result = new PerfStats();
        synchronized (lock) {
            long now = System.currentTimeMillis();
            long timeOfInterest = now;
            timeOfInterest -= windowMs;
            long oldestTimestamp = oldestTimestamp();
            // With a 1000 ms window and samples taken 1500 and 400 ms ago, only the second is
            // merged and windowMs is 1000. With only the 400 ms sample, the window starts at that
            // sample and windowMs is 400.
            timeOfInterest = Math.max(timeOfInterest, oldestTimestamp);
            for (int i = 0; i < samples.size(); i++) {
                Sample sample = samples.get(i);
                if (sample.timestamp < timeOfInterest) {
                    // Don't merge this old sample
                    continue;
                }
                // The windows are summed here, then overwritten below with the actual span.
                result.merge(sample.stats, false);
            }
            result.windowMs = now - timeOfInterest;
        }

        if (collect) {
            evictExpired();
        }

        return result;
    }
}
