package com.talbemex.dms.imported.rules;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Manages a timed execution of a task (performed every Day).
 */
public class DailyTaskScheduler {
    private ScheduledExecutorService executor = null;
    private ScheduledFuture<?> task;
    private boolean firstRun = true;

    /**
     * Starts the daily execution from a background thread, beginning immediately.
     */
    public void start() {
        // A fresh single-thread executor is created on every call, so a later start() replaces the
        // field that holds the earlier one.
        executor = Executors.newScheduledThreadPool(1);

        new Thread() {
            @Override
            public void run() {
                KbUpdateStatus.getInstance().initialize();
                try {
                    // Only the first call schedules; firstRun is then false, so later calls create
                    // an executor and thread but schedule nothing. The lock keeps two calls from
                    // both seeing it true.
                    synchronized (DailyTaskScheduler.this) {
                        if(firstRun) {
                            // Runs the status task at once and then every 86400 seconds, which is 24
                            // hours. The field is set from inside the thread, so it stays null until
                            // this line has run.
                            DailyTaskScheduler.this.task = executor.scheduleAtFixedRate(KbUpdateStatus.getInstance(), 0, 86400, TimeUnit.SECONDS);
                        }
                        firstRun = false;
                    }
                } catch (RejectedExecutionException e) {
                    //just ignore
                }

            }

        }
                .start();

    }


}
