/*
 * Records one timed or dropped unit of work with a weight. The timed constructor keeps the start
 * time in durationMs until stop() sets endTime and turns durationMs into elapsed milliseconds;
 * before that call, endTime is 0.
 */
package com.talbemex.dms.internal.scheduler;

public class PerfEvent {
    public enum EventKind
    {Buffering, Waiting, Reading, Dropped_Scheduler, Dropped_Perf}

    long endTime;
    long durationMs;
    final long weight;
    final EventKind kind;

    PerfEvent(long weight, EventKind kind) {
        durationMs = System.currentTimeMillis();
        this.weight = weight;
        this.kind = kind;
    }

    void stop() {
        endTime = System.currentTimeMillis();
        durationMs = endTime - durationMs;
    }

    long getDurationMs() {return durationMs;}

    // used for dropped events
    PerfEvent(long duration, long weight, EventKind kind) {
        endTime = System.currentTimeMillis();
        this.durationMs = duration;
        this.weight = weight;
        this.kind = kind;
    }


}
