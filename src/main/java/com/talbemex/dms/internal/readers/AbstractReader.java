/*
 * Base for frame readers. It holds the detection region, symbology mask, orientation and options,
 * and passes each frame to the subclass's readFrame, either on the caller's thread or through one
 * worker thread. start registers a PerfController with the Scheduler and, in async mode, creates
 * the frame semaphore and the worker thread; stop removes the controller and shuts the worker
 * down. The worker holds at most one pending frame, so a frame that arrives while another is
 * pending is dropped. The done signal given to setFrameSemaphore is released after every read,
 * drop or interrupted wait, so a caller can wait on it. Region fractions become pixel rectangles
 * using the orientation that updateOrientation fetches.
 */
package com.talbemex.dms.internal.readers;

import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.Trace;
import android.util.Log;

import com.talbemex.capture.camera.CameraWrapperBase;
import com.talbemex.capture.camera.HelperCaptureFormat;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.dms.internal.ReaderResultAggregator;
import com.talbemex.dms.internal.payload.CurrentPayload;
import com.talbemex.dms.internal.scheduler.PerfController;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Base class with common functionality for ImageReader implementations.
 */
public abstract class AbstractReader {
    protected final DataDictionary dictionary = new DataDictionary();
    protected final CurrentPayload currentPayload;
    protected PerfController perfController;
    protected long sessionId;
    protected long frameTime;
    protected boolean option7Enabled;
    /**
     * Fractions of the frame; defaults to the whole frame, 0,0 to 1,1. setRegion stores the
     * caller's RectF reference as given.
     */
    protected RectF region;
    /**
     * Starts as the mask passed to the constructor; applySymbologies can only narrow it.
     */
    protected int symbologyMask;
    /**
     * Passed to createController when start runs; before start, setDetectEnabled only records it
     * here.
     */
    private boolean detectEnabled = true;
    private final Scheduler.ControllerType readerType;
    private final BaseReader.ImageSymbology[] symbologies;
    private final String readerName;
    private final boolean asyncMode;
    private final Scheduler.Priority priority;
    private boolean option9Enabled;
    /**
     * Stays 0 until updateOrientation reads it from the camera; 90 and 270 swap the axes in the
     * pixel mappings.
     */
    private int orientation;
    protected boolean orientationReady = false;
    /**
     * Created with zero permits by start in async mode; each release by enqueue wakes the worker
     * once.
     */
    private Semaphore frameSemaphore;
    private Thread readThread = null;
    private ReadWorker asyncTask = null;

    /**
     * Holds the arguments of one queued read so the worker can replay them later.
     */
    private class PendingFrame {
        final ReaderResultAggregator aggregator;
        final ImageData data;
        final int frameNumber;

        PendingFrame(ReaderResultAggregator aggregator, ImageData data, int frameNumber) {
            this.aggregator = aggregator;
            this.data = data;
            this.frameNumber = frameNumber;
        }
    }

    /**
     * Runs on readThread in async mode; pendingFrame is its one-slot queue, shared with enqueue on
     * the caller's thread.
     */
    private class ReadWorker implements Runnable {
        private Semaphore doneSignal;
        private boolean stopped;
        private PendingFrame pendingFrame;

        void setDoneSignal(Semaphore doneSignal) {
            this.doneSignal = doneSignal;
        }

        @Override
        public void run() {
            while (!stopped) {
                try {
                    // Blocks until enqueue releases a permit; an interrupt from stop lands here
                    // and is swallowed so the loop can check stopped.
                    frameSemaphore.acquire();
                    beginTrace(readerName + " async read");
                    readFrame(pendingFrame.aggregator, pendingFrame.data, pendingFrame.frameNumber, false);
                    endTrace();
                    // Clearing the slot after the read finishes is what lets enqueue accept the
                    // next frame.
                    pendingFrame = null;
                } catch (InterruptedException e) {
                    // interrupted while waiting; the loop re-checks the stop flag
                } finally {
                    // Runs after each read and also after an interrupted wait, so one release does
                    // not always mean one frame was read.
                    doneSignal.release();
                }
            }
        }

        /**
         * Accepts a frame only when the slot is empty; otherwise the frame is dropped, a dropped
         * event is recorded, and the done signal is released at once.
         */
        void enqueue(ReaderResultAggregator aggregator, ImageData data, int frameNumber) {
            if (pendingFrame == null) {
                pendingFrame = new PendingFrame(aggregator, data, frameNumber);
                frameSemaphore.release();
            } else {
                String dropped = String.format("Dropping frame : %d, type = %s", frameNumber, data.mImageFormat.toString());
                if (perfController != null) {
                    perfController.recordEvent(frameTime, true);
                }
                doneSignal.release();
            }
        }

        /**
         * The interrupt wakes a worker blocked in acquire; join then waits at most 1000 ms, after
         * which stop returns even if the thread still runs.
         */
        void stop() {
            stopped = true;
            readThread.interrupt();
            try {
                readThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void endTrace() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            Trace.endSection();
    }

    private void beginTrace(String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            Trace.beginSection(name);
    }

    /**
     * Checks half-open bounds, 0 to width-1 and 0 to height-1; returns false for an empty list.
     */
    protected boolean anyPointInBounds(int width, int height, List<Point> pointList) {
        for (Point p : pointList) {
            if (p.x >= 0 && p.x < width && p.y >= 0 && p.y < height) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no camera the previous orientation is kept, yet orientationReady is still set to true.
     */
    protected void updateOrientation() {
        CameraWrapperBase camera = CameraWrapperBase.get();
        if (camera != null)
            orientation = camera.getOrientation();
        orientationReady = true;
    }

    /**
     * A frame is ready when the perf controller allows it (always allowed without a controller)
     * and, if option 9 is set, the camera is not focusing. A refused frame is recorded as dropped;
     * notFocusing stays true when the refusal came from the perf controller.
     */
    protected boolean isReadyToCapture() {
        boolean notFocusing = true;
        boolean isReady = perfController != null ? perfController.shouldProcessFrame() : true;

        if (isReady && option9Enabled) {
            final CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
            if (cameraWrapper != null) {
                notFocusing = !cameraWrapper.isFocusing();
                isReady = notFocusing;
            }
        }
        if (!isReady) {
            // When perfController is null, isReady starts true and can only turn false through the focus
            // check. That check runs only when option9Enabled is set.
            perfController.recordDropped(frameTime, notFocusing);
        }
        return isReady;
    }

    public void setDetectionType(BaseReader.ImageDetectionType type) {
    }

    /**
     * At 90 or 270 degrees the X origin comes from region.top; for example, region 0.1,0.2,0.6,0.8
     * with width 1000 gives 0.2 × 1000 = 200.
     */
    protected int pixelX(int width) {
        return Math.round((orientation == 90 || orientation == 270 ? region.top : region.left) * width);
    }

    protected int pixelY(int height) {
        // At 90 or 270 degrees Y is measured from the right edge: with right 0.6 and height 500 it
        // gives (1 − 0.6) × 500 = 200.
        return Math.round((orientation == 90 || orientation == 270 ? 1.0F - region.right : region.top) * height);
    }

    protected int pixelWidth(int frameWidth) {
        // Rotated frames use the region's height as the horizontal extent: 0.8 − 0.2 = 0.6 × 1000
        // gives 600.
        return Math.round((orientation == 90 || orientation == 270 ? region.height() : region.width()) * frameWidth);
    }

    protected int pixelHeight(int frameHeight) {
        return Math.round((orientation == 90 || orientation == 270 ? region.width() : region.height()) * frameHeight);
    }

    /**
     * Options 7 and 9 count as enabled only when set to "1"; the region starts as the full frame.
     */
    public AbstractReader(String readerName, Scheduler.ControllerType type, int symbologyMask, ReaderOptions options,
                          Scheduler.Priority priority, BaseReader.ImageSymbology[] symbologies,
                          boolean asyncMode)
            throws UnsatisfiedLinkError, SecurityException {

        this.readerName = readerName;
        readerType = type;
        this.symbologyMask = symbologyMask;
        currentPayload = new CurrentPayload();
        this.priority = priority;
        this.asyncMode = asyncMode;
        this.symbologies = symbologies;
        region = new RectF(0, 0, 1, 1);
        option7Enabled = ReaderOptions.isOptionSet(options, "OptionEntry7", "1");
        option9Enabled = ReaderOptions.isOptionSet(options, "OptionEntry9", "1");
    }

    /**
     * Builds a mask from the configured symbologies through addSymbology, then ANDs it into
     * symbologyMask, which can only clear bits; an empty symbology array clears every bit.
     */
    protected void applySymbologies() {
        int mask = 0;
        for (BaseReader.ImageSymbology sym : symbologies) {
            mask = sym.addSymbology(mask);
        }
        symbologyMask &= mask;
    }

    /**
     * frameTime is kept for the perf events recorded by isReadyToCapture and enqueue.
     */
    public void start(long frameTime) throws ReaderException {
        this.frameTime = frameTime;

        perfController = Scheduler.getInstance().createController(readerName, readerType, detectEnabled, priority);
        if (asyncMode) {
            frameSemaphore = new Semaphore(0);
            asyncTask = new ReadWorker();
            readThread = new Thread(asyncTask);
            readThread.start();
        }
    }

    /**
     * The worker is stopped only if start created it; the fields are nulled so read falls back to
     * the synchronous path.
     */
    public void stop() {
        if (perfController != null) {
            Scheduler.getInstance().removeController(perfController);
        }
        if (asyncTask != null) {
            asyncTask.stop();
            asyncTask = null;
            readThread = null;
        }
    }

    abstract protected void readFrame(ReaderResultAggregator aggregator, ImageData frameData, int frameNumber,
                                      boolean useBitmap);

    /**
     * Uses the worker only while it exists, so before start or after stop an async reader still
     * reads synchronously.
     */
    public void read(ReaderResultAggregator resultAggregator, ImageData imageData, int frameNumber) {
        // The worker always reads with useBitmap false.
        if (asyncMode && asyncTask != null) {
            asyncTask.enqueue(resultAggregator, imageData, frameNumber);
        } else {
            beginTrace(readerName + " sync read");
            readFrame(resultAggregator, imageData, frameNumber, imageData.mIsBitmap);
            endTrace();
        }
    }

    public void resetPayloads() {
        currentPayload.clearPayload();
    }

    public void reset() {

    }

    /**
     * After start the flag also goes straight to the live controller.
     */
    public void setDetectEnabled(boolean enabled) {
        detectEnabled = enabled;
        if (perfController != null) {
            perfController.setEnabled(enabled);
        }
    }

    /**
     * Takes effect only once start has created the worker. Calls made earlier are ignored, and
     * the worker then releases a null signal.
     */
    public void setFrameSemaphore(Semaphore frameSemaphore) {
        if (asyncTask != null) {
            asyncTask.setDoneSignal(frameSemaphore);
        }
    }

    public void setRegion(RectF region) {
        this.region = region;
    }

    /**
     * Maps YUV420 to 1, ARGB8888 to 4, YUV420P to 5 and SENSOR_RAW to 6; any other format is
     * logged and throws InvalidParameterException.
     */
    protected int formatToCode(HelperCaptureFormat imageFormat) {
        int format;

        switch (imageFormat) {
            case YUV420:
                format = 1;
                break;
            case ARGB8888:
                format = 4;
                break;
            case YUV420P:
                format = 5;
                break;
            case SENSOR_RAW:
                format = 6;
                break;
            default:
                Log.e("BaseNativeReader", "Invalid parameter (imageType) passed to readMark");
                throw new InvalidParameterException("Invalid parameter (imageType) passed to readMark");
        }

        return format;
    }
}
