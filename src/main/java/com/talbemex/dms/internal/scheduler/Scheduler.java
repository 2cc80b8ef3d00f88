/*
 * Runs one background thread for the process-wide instance while at least one PerfController
 * exists. Creating the first controller starts the thread, and removing the last one stops it and
 * replaces the shared reporter. Each tick drains every controller under controllersLock, merges
 * their stats into one total stored in the StatsWindow, and passes a one-second snapshot to the
 * listeners. Controllers report metrics through the scheduler's LabeledValueList and call wakeUp
 * after finishing an event, which cuts a long idle sleep short.
 */
package com.talbemex.dms.internal.scheduler;

import com.talbemex.dms.internal.labeled.LabeledValueList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Collects performance stats from its controllers every second
// and lengthens the collection interval while idle

public class Scheduler {
    /**
     * Sleep lengths for each backoff step: one second, one minute and one hour.
     */
    private static final long INTERVALS_MS[] = {1000, 60000, 60 * 60 * 1000};
    private static final int MAX_BACKOFF_INDEX = INTERVALS_MS.length - 1;

    public interface StatsListener {
        void onStats(PerfStats stats);
    }
    public enum ControllerType{
        Audio, Talbemex, Barcode
    };
    public enum Priority {
        Realtime,
        High,
        Medium,
        Low,
        NonScheduled,
    };

    private static Scheduler instance;

    private Thread thread;
    private boolean running;

    private LabeledValueList reporter;
    private int tickCount;
    private boolean reported;
    private boolean tracing;

    private final List<PerfController> controllers = new ArrayList<PerfController>();
    private final StatsWindow statsWindow = new StatsWindow();
    private final List<StatsListener> listeners = new ArrayList<StatsListener>();
    private final Object controllersLock = new Object();
    private final Object listenersLock = new Object();

    private boolean stopRequested = false;
    private int backoffIndex = 0;
    private int idleTicks = 0;
    /**
     * Latest summary string for each controller name, cleared and rebuilt on every tick.
     */
    private final Map<String, String> lastInfo = new HashMap<String, String>();

    private Scheduler() {
        resetState();
    }

    public static Scheduler getInstance() {
        if (instance == null) {
            instance = new Scheduler();
        }
        return instance;
    }

    private void resetState() {
        reporter = new LabeledValueList();
        tickCount = 0;
        reported = false;
        tracing = false;
    }

    private void startThread() {
        stopRequested = false;
        thread = new Thread(loop);
        thread.start();
    }

    /**
     * The interrupt ends any sleep, so the loop checks stopRequested at once. After join,
     * resetState replaces the reporter, so controllers created later report to a fresh list.
     */
    private void stopThread() {
        stopRequested = true;
        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        thread = null;
        resetState();
    }

    public PerfController createController(String name, ControllerType type, boolean enable, Priority prio) {
        PerfController controller = new PerfController(name, type, enable, prio, reporter);
        boolean startNeeded = false;
        synchronized (controllersLock) {
            // The thread is started outside the lock, and only when the list goes from empty to
            // one controller.
            if (controllers.size() == 0) {
                startNeeded = true;
            }
            controllers.add(controller);
        }

        if (startNeeded) {
            startThread();
        }

        return controller;
    }

    public void removeController(PerfController toRemove) {
        boolean stopNeeded = false;
        synchronized (controllersLock) {
            controllers.remove(toRemove);
            if (controllers.size() == 0) {
                stopNeeded = true;
            }
        }

        if (stopNeeded) {
            stopThread();
        }
    }

    private final Runnable loop = new Runnable() {
        private boolean sleepInterruptible(long ms) {
            boolean result = false;
            try {
                Thread.sleep(ms);
                result = true;
            } catch (InterruptedException e) {
                // ignore wake ups
            }
            return result;
        }

        @Override
        public void run() {
            running = true;
            PerfStats total = new PerfStats();

            // The first drain happens one second after the thread starts.
            sleepInterruptible(INTERVALS_MS[0]);

            while (!stopRequested) {
                tickCount++;

                // While tracing, labels are fetched only once, from the second tick onward; values
                // are formatted on every traced tick.
                if (tracing && !reported && tickCount > 1) {
                    reporter.getLabels();
                    reported = true;
                }

                synchronized (controllersLock) {
                    total.reset();
                    lastInfo.clear();
                    for (PerfController controller : controllers) {
                        PerfStats stats = controller.drainStats(INTERVALS_MS[0]);

                        // Audio events are not counted in the totals
                        if (controller.type == ControllerType.Audio) {
                            stats.totalEvents = 0;
                        }
                        // With replaceWindow true, the total's window is set to the last
                        // controller's window instead of summing the windows of controllers that
                        // ran in parallel.
                        total.merge(stats, true);
                        lastInfo.put(controller.getName(), stats.summary);
                    }
                    statsWindow.add(total);
                }  // end lock

                PerfStats recentStats = statsWindow.snapshot(INTERVALS_MS[0], false);

                synchronized (listenersLock) {
                    for (StatsListener listener : listeners) {
                        listener.onStats(recentStats);
                    }
                }

                if (tracing) {

                    reporter.formatValues();
                }

                // back off if inactive
                if (recentStats.readEvents < 2) {
                    idleTicks++;
                } else {
                    idleTicks = 0;
                }

                // Six consecutive ticks with fewer than two read events move the backoff one step
                // up. Six idle one-second ticks switch to one-minute sleeps, and six idle minutes
                // switch to one-hour sleeps, where it then stays.
                if (idleTicks > 5) {
                    idleTicks = 0;
                    backoffIndex++;

                    if (backoffIndex > MAX_BACKOFF_INDEX) {
                        backoffIndex = MAX_BACKOFF_INDEX;
                    }
                }

                // schedule our next wakeup, or start fresh if woken from idle
                if (!sleepInterruptible(INTERVALS_MS[backoffIndex])) {
                    // A false return means the sleep was interrupted, by wakeUp or stopThread, so
                    // the interval drops back to one second and the idle count restarts.
                    backoffIndex = 0;
                    idleTicks = 0;
                }

            }  // end while loop

            running = false;
        }
    };

    void wakeUp() {
        // only wake us if we're in idle mode
        if (backoffIndex != 0) {
            thread.interrupt();
        }
    }



    public void setTracing(boolean state) {
        tracing = state;
    }
}
