/*
 * Throttles one processing stream by skipping frames, times the frames it does process, and adapts
 * the number of skipped frames from those timings. Callers ask shouldProcessFrame for each frame
 * and wrap processed work in createEvent and finishEvent. They record skipped frames with
 * recordDropped or recordEvent. The Scheduler thread calls drainStats once per tick. It summarizes
 * the event log, publishes metrics to the shared reporter, and moves the skip level one step
 * within the range set by the priority.
 */
package com.talbemex.dms.internal.scheduler;

import com.talbemex.dms.internal.labeled.LabeledValueList;

import java.util.Locale;

public class PerfController {
    /**
     * Indexed by Priority ordinal, so its order and length must match the Priority enum, and the
     * constructor throws if the lengths differ. Each entry gives the allowed skip-level range and
     * the average read time per unit of weight above which the level rises.
     */
    private static final RateLevel[] RATE_LEVELS = {
            new RateLevel(0, 0, 1.2f),      // Realtime
            new RateLevel(1, 4, 0.8f),      // High
            new RateLevel(2, 6, 0.75f),     // Medium
            new RateLevel(3, 8, 0.4f),      // Low
            new RateLevel(0, 0, 0.0f),      // NonScheduled
    };

    Scheduler.ControllerType type;
    private String name;
    private boolean enabled;
    private Scheduler.Priority priority;
    private int levelIndex;
    private int level;
    private Scheduler scheduler;

    private int frameCount;
    private int lastProcessedFrame;

    private LabeledValueList reporter;

    private int readMetric;
    private int schedulerDropMetric;
    private int perfDropMetric;
    private int perfRateMetric;
    private int perfTargetMetric;
    private int skipRateMetric;

    private final EventLog eventLog = new EventLog();

    private static class RateLevel
    {
        final int minLevel;
        final int maxLevel;
        final float rateLimit;

        RateLevel(int min, int max, float rate) {
            minLevel = min;
            maxLevel = max;
            rateLimit = rate;
        }
    };

    PerfController(String name, Scheduler.ControllerType type, boolean enable, Scheduler.Priority prio, LabeledValueList list) {

        // Validate array length
        if (Scheduler.Priority.values().length != RATE_LEVELS.length) {
            throw new AssertionError("Mismatched array");
        }

        this.name = name;
        this.type = type;
        enabled = enable;
        priority = prio;
        levelIndex = prio.ordinal();
        level = RATE_LEVELS[levelIndex].minLevel;  // start at max perf level

        reporter = list;

        // Init metrics
        readMetric = list.addEntry(this.name + " Read");
        schedulerDropMetric = reporter.addEntry(this.name + " Dropped - scheduler");
        perfDropMetric = reporter.addEntry(this.name + " Dropped - perf");
        perfRateMetric = reporter.addEntry(this.name + " Perf Rate");
        perfTargetMetric = reporter.addEntry(this.name + " Perf Target");
        skipRateMetric = reporter.addEntry(this.name + " Skip Rate");

        scheduler = Scheduler.getInstance();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void recordEvent(long weight, boolean byScheduler) {
        // The weight is stored with zero duration.
        recordDropped(weight, byScheduler);
        frameCount++;
    }

    public String getName() {
        return name;
    }

    public PerfEvent createEvent(PerfEvent.EventKind kind, long weight) {
        return new PerfEvent(weight, kind);
    }

    public boolean shouldProcessFrame() {
        // Disabled and NonScheduled controllers process every frame and do not advance frameCount.
        if (!enabled) {
            return true;
        }

        if (priority == Scheduler.Priority.NonScheduled) {
            return true;
        }

        boolean result = false;

        int framesSinceProcessed = frameCount - lastProcessedFrame;
        // level is the number of frames skipped between processed ones. With level 1 and fresh
        // counters, frames 0 and 1 return false and frame 2 returns true, then every second frame
        // is processed. Level 0 processes every frame.
        if (framesSinceProcessed > level || level == 0) {
            lastProcessedFrame = frameCount;
            result = true;
        }

        frameCount++;
        return result;
    }

    public long finishEvent(PerfEvent event) {
        event.stop();
        eventLog.add(event);

        // wakeUp interrupts the scheduler only while it is backed off, so finished work brings it
        // back to one-second ticks.
        scheduler.wakeUp();

        return event.getDurationMs();
    }

    public void recordDropped(long weight, boolean byScheduler) {
        // A scheduler drop, otherwise a performance drop.
        PerfEvent.EventKind kind = byScheduler ? PerfEvent.EventKind.Dropped_Scheduler : PerfEvent.EventKind.Dropped_Perf;
        PerfEvent event = new PerfEvent(0, weight, kind);
        eventLog.add(event);
    }

    PerfStats drainStats(long windowMs) {
        PerfStats stats = eventLog.summarize(windowMs);

        int maxLevel = RATE_LEVELS[levelIndex].maxLevel;
        int minLevel = RATE_LEVELS[levelIndex].minLevel;
        float rateLimit = RATE_LEVELS[levelIndex].rateLimit;

        // audio controllers are not reported
        if (type != Scheduler.ControllerType.Audio) {
            // Perf report
            if (stats.readEvents != 0) {
                // Locale.US keeps a dot as the decimal separator in the comma-separated summary.
                stats.summary = String.format(Locale.US, "%s, %.2f, %d", stats.summary, stats.averageReadMs(), level);
            }

            reporter.setValue(readMetric, stats.readEvents);
            reporter.setValue(schedulerDropMetric, stats.droppedScheduler);
            reporter.setValue(perfDropMetric, stats.droppedPerf);
            reporter.setValue(perfRateMetric, stats.averageReadMs());
            reporter.setValue(perfTargetMetric, rateLimit);
            reporter.setValue(skipRateMetric, level);
        }

        // Rate adaption logic here
        if (stats.averageReadMs() > rateLimit) {
            // Too slow, reduce perf
            if (level < maxLevel) {
                level++;
            }
        } else {
            // Too fast, try to optimize
            if (level > minLevel) {
                level--;
            }
        }

        // clean up old events
        eventLog.discardOlderThan(windowMs);

        return stats;
    }
}
