package com.talbemex.dms.internal.scheduler;

/**
 * Counters for one time window; merge accumulates them and reset clears them.
 */
class PerfStats {
    long windowMs;
    long totalEvents;
    long bufferingMs;
    long waitingMs;
    long readTimeMs;
    int readEvents;
    int droppedScheduler;
    int droppedPerf;
    String summary;

    public PerfStats merge(PerfStats stats, boolean replaceWindow) {
        // replaceWindow overwrites the window instead of summing it, used when merging parallel
        // controllers over the same interval.
        if (replaceWindow) {
            windowMs = stats.windowMs;
        } else {
            windowMs += stats.windowMs;
        }

        this.totalEvents += stats.totalEvents;
        this.bufferingMs += stats.bufferingMs;
        this.waitingMs += stats.waitingMs;
        this.readTimeMs += stats.readTimeMs;
        this.readEvents += stats.readEvents;
        this.droppedScheduler += stats.droppedScheduler;
        this.droppedPerf += stats.droppedPerf;

        // After reset, summary is null, so the first merge takes the other summary as it is.
        summary = summary == null ? stats.summary : summary + ", " + stats.summary;
        return this;
    }

    float averageReadMs() {
        if (totalEvents != 0) {
            // Divides by the weighted total events rather than by readEvents, so with 300 ms over
            // 10 weight the average is 30.
            return (float)readTimeMs / totalEvents;
        } else {
            return 0f;
        }
    }

    public void reset() {
        windowMs = 0;
        totalEvents = 0;
        bufferingMs = 0;
        waitingMs = 0;
        readTimeMs = 0;
        readEvents = 0;
        droppedScheduler = 0;
        droppedPerf = 0;
        summary = null;
    }
}
