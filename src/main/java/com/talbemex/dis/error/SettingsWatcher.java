/*
 * Polls a settings JSON file in the app's private "camerasettings" directory once a second on a
 * background thread and restarts the camera when its kbVersion changes. The constructor records
 * the file's timestamp and version as a baseline, then starts the thread. On a change the thread
 * posts stop and start requests to a main-looper handler, which calls the camera view on the UI
 * thread. The stopped flag is shared: stop() or a restart sets it, and the loop then ends for
 * good.
 */
package com.talbemex.dis.error;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talbemex.capture.camera.CameraSurfaceView;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Settings watcher helper class that watches for changes in settings file and
 * restarts camera accordingly
 */
public class SettingsWatcher {
    private boolean stopped = false;
    private final WatcherHandler handler = new WatcherHandler(this);

    private final CameraSurfaceView cameraView;
    private final File settingsFile;
    private final long lastModified;
    private final String kbVersion;
    private final Thread thread;

    private static class WatcherHandler extends Handler {
        /**
         * Held weakly, so queued messages do not keep the watcher reachable.
         */
        private final WeakReference<SettingsWatcher> owner;

        WatcherHandler(SettingsWatcher owner) {
            super(Looper.getMainLooper());
            this.owner = new WeakReference<SettingsWatcher>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            SettingsWatcher watcher = owner.get();
            if (watcher != null) {
                switch (msg.what) {
                    case 1:
                        watcher.cameraView.startCamera();
                        break;
                    case 2:
                        watcher.cameraView.stopCamera();
                        break;
                    default:
                        super.dispatchMessage(msg);
                }
            }
        }
    }

    /**
     * Constructs watcher thread for settings file
     *
     * @param context context in which file is situated
     * @param cameraView camera view used
     */
    public SettingsWatcher(Context context, CameraSurfaceView cameraView) {
        this.cameraView = cameraView;

        File dir = context.getDir("camerasettings", Context.MODE_PRIVATE);
        settingsFile = new File(dir, "CameraSettingsKB_Android.json");

        // Zero and null stand for an absent file; the zero timestamp differs as soon as the file
        // appears.
        long lastModified = 0;
        String initialKbVersion = null;
        if (settingsFile.exists()) {
            lastModified = settingsFile.lastModified();
            initialKbVersion = KbVersionReader.readKbVersion(settingsFile.getAbsolutePath());
        }
        this.lastModified = lastModified;
        this.kbVersion = initialKbVersion;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // ignored
                }

                while (!stopped) {
                    long modified = 0;
                    if (settingsFile.exists()) {
                        modified = settingsFile.lastModified();
                    }
                    // The baseline timestamp is never updated, so once it differs the file is
                    // reread on every pass, for example while the camera is not running.
                    if (modified != SettingsWatcher.this.lastModified) {
                        // read and compare file
                        String currentKbVersion = KbVersionReader.readKbVersion(settingsFile.getAbsolutePath());
                        // Null means the file is missing or could not be parsed, and such passes
                        // are skipped; versions compare ignoring case, so "A1" equals "a1", and a
                        // null baseline counts as changed.
                        if (currentKbVersion != null) {
                            if (kbVersion == null || kbVersion.compareToIgnoreCase(currentKbVersion) != 0) {
                                if (cameraView.isCameraRunning()) {
                                    // Ends the loop after this pass, so the watcher never resumes
                                    // after a restart.
                                    stopped = true;
                                    // restart the camera from the UI thread
                                    try {
                                        // Messages run on the main looper in send order, so the
                                        // stop request is handled before the start.
                                        handler.obtainMessage(2).sendToTarget();
                                        handler.obtainMessage(1).sendToTarget();
                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // camera not running, keep watching
                                    stopped = false;
                                }
                            }
                        }

                    }

                    try {
                        if (!stopped) {
                            Thread.sleep(1000);
                        }
                    } catch (InterruptedException e) {
                        // ignored
                    }
                }
            }
        };

        thread = new Thread(r);
        thread.start();
    }

    public void stop() {
        stopped = true;
        // Wakes the thread from its sleep; the interrupt is caught, and the loop ends at its next
        // check of stopped.
        thread.interrupt();
    }
}
