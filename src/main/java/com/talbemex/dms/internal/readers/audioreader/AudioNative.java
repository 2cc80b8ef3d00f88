/*
 * Feeds PCM audio bytes to a native watermark detector and turns its JSON detections into payload
 * results. feed copies incoming bytes into fixed-size direct buffers from an ObjectPool and
 * submits the full ones. A reader thread started by start takes each submitted buffer, passes it
 * to the native detector and returns it to the pool. When the pool runs dry, feed recycles it and
 * flags a native reset that the reader thread applies before its next buffer. In async mode feed
 * waits on frameLock while buffers are pending, and results are stored for feedAndGetResult;
 * otherwise they go to the listener.
 */
package com.talbemex.dms.internal.readers.audioreader;

import android.util.Log;

import com.talbemex.dms.imported.pool.ObjectPool;
import com.talbemex.dms.imported.pool.Task;
import com.talbemex.dms.imported.pool.TaskFactory;
import com.talbemex.dms.internal.ReaderResultAggregator;
import com.talbemex.dms.internal.ResultDispatcher;
import com.talbemex.dms.internal.payload.CurrentPayload;
import com.talbemex.dms.internal.scheduler.PerfController;
import com.talbemex.dms.internal.scheduler.PerfEvent;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.readers.ResultListener;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioNative extends ResultDispatcher {
    /**
     * Guards the native handle, pool and current buffer across start, stop and feed.
     */
    private final Object lock = new Object();
    /**
     * The reader thread notifies on this after each buffer, waking a feed call that is waiting in
     * async mode.
     */
    private final Object frameLock = new Object();
    private ObjectPool bufferQueue;
    private Task currentBuffer;
    private PerfController perfController;
    private ReaderResult result;
    private final CurrentPayload currentPayload = new CurrentPayload();
    /**
     * Counts two-byte samples, adding half of each copied byte count.
     */
    private long samplesWritten;
    private boolean async = false;
    private long nativeHandle;
    private ResultListener listener;
    /**
     * Set by feed when the pool is exhausted; compareAndSet in pumpBuffer consumes it, so one
     * reset is applied per flag.
     */
    private final AtomicBoolean resetPending = new AtomicBoolean(false);
    private final AtomicBoolean idle = new AtomicBoolean(false);

    /**
     * Each buffer is created as DirectBuffer(1, 2048), giving 1 × 2048 × 2 = 4096 bytes.
     */
    private class BufferFactory implements TaskFactory {
        @Override
        public Task create() {
            return new DirectBuffer(1, 32 * 64);
        }
    }

    private class DirectBuffer extends Task {
        final ByteBuffer buffer;

        DirectBuffer(int size, int count) {
            super(size, count);
            // With BufferFactory this is 4096 bytes, which bytesToMs counts as 128 ms of audio.
            buffer = ByteBuffer.allocateDirect(size * count * 2);
        }

        @Override
        public Object compute() {
            return buffer;
        }
    }

    private ReaderThread readerThread;

    private class ReaderThread extends Thread {
        ReaderThread() {
            super(new FrameFeeder());
        }

        /**
         * Keeps retrying join through interrupts, so stop never deinitializes the native handle
         * while this thread may still use it.
         */
        void stopAndJoin() {
            interrupt();
            boolean stopped = false;
            while (!stopped) {
                try {
                    join();
                    stopped = true;
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private class FrameFeeder implements Runnable {
        @Override
        public void run() {
            ObjectPool.Reclaimer reclaimer = bufferQueue.getReclaimer();

            // Ends when the thread is interrupted or when pumpBuffer throws anything.
            while (!Thread.interrupted()) {
                try {
                    pumpBuffer(reclaimer);
                } catch (Exception e) {
                    break;
                }
            }
        }
    }

    /**
     * Records a Waiting event around take and a Reading event sized by the buffer's duration; the
     * buffer is rewound so the native call sees its full contents.
     */
    private void pumpBuffer(ObjectPool.Reclaimer reclaimer) throws Exception {
        try {
            PerfEvent event = perfController.createEvent(PerfEvent.EventKind.Waiting, 0);
            Task task = reclaimer.take();
            ByteBuffer buffer = (ByteBuffer) task.compute();
            ((Buffer) buffer).rewind();
            if (resetPending.compareAndSet(true, false)) {
                nativeReset(nativeHandle);
            }
            perfController.finishEvent(event);
            event = perfController.createEvent(PerfEvent.EventKind.Reading, bytesToMs(buffer.remaining()));
            nativeSetIdle(nativeHandle, idle.get() ? 1 : 0);
            nativeReceiveData(nativeHandle, buffer, buffer.remaining());
            perfController.finishEvent(event);
            reclaimer.release(task);
        } finally {
            // Notifies in finally so a waiting feed wakes even when this buffer failed.
            if (async) {
                synchronized (frameLock) {
                    frameLock.notify();
                }
            }
        }
    }

    private native long nativeInitialize();

    private native void nativeDeinitialize(long handle);

    private native void nativeReceiveData(long handle, ByteBuffer buffer, int size);

    private native void nativeSetIdle(long handle, int idle);

    private native void nativeReset(long handle);

    /**
     * Built with async left false, so detections are dispatched to this listener.
     */
    public AudioNative(ResultListener listener) throws UnsatisfiedLinkError, SecurityException {
        this.listener = listener;
        System.loadLibrary("AudioWatermark");
    }

    /**
     * Only entries with a nonzero detect value become results, each built from its cpm_path
     * together with the value returned by replacePayload. A JSONException is logged and skips the
     * remaining entries, while earlier entries have already been delivered.
     */
    private void parseResultString(String json) {
        JSONArray JsonArray = null;
        try {
            JsonArray = new JSONArray(json);
            for (int i = 0; i < JsonArray.length(); i++) {
                JSONObject JsonObject = (JSONObject) JsonArray.get(i);
                if (JsonObject.getInt("detect") != 0) {
                    String cpmPath = JsonObject.getString("cpm_path");
                    final Payload payload = new Payload(cpmPath);
                    ReaderResultAggregator metadata = new ReaderResultAggregator();
                    metadata.addMetadata(payload, new DataDictionary(), currentPayload.replacePayload(payload));
                    if (async) {
                        setResult(metadata);
                    } else {
                        dispatchResult(listener, metadata, BaseReader.ResultType.Audio);
                    }
                }
            }
        } catch (JSONException ex) {
            Log.e("AudioNative", "Invalid JSON data returned from native detector");
        }
    }

    /**
     * Does nothing while a handle exists. The pool is created once and reused across restarts; if
     * init fails the handle stays 0, so feed only logs.
     */
    public void start() {
        synchronized (lock) {
            if (nativeHandle == 0) {
                perfController = Scheduler.getInstance().createController("AudioNative", Scheduler.ControllerType.Audio, false, Scheduler.Priority.Realtime);
                samplesWritten = 0;
                nativeHandle = nativeInitialize();
                if (nativeHandle != 0) {
                    if (bufferQueue == null) {
                        bufferQueue = new ObjectPool(156, new BufferFactory());
                    }
                    readerThread = new ReaderThread();
                    readerThread.setPriority(Thread.MAX_PRIORITY);
                    readerThread.start();
                } else {
                    Log.e("AudioNative", "Native code initialization failed");
                }
            }
        }
    }

    /**
     * Joins the reader thread first, returns any partly filled buffer to the pool and recycles it,
     * and only then frees the native handle.
     */
    public void stop() {
        synchronized (lock) {
            if (nativeHandle != 0) {
                readerThread.stopAndJoin();
                if (currentBuffer != null) {
                    bufferQueue.getAcquirer().submit(currentBuffer);
                }
                currentBuffer = null;
                bufferQueue.recycle();
                nativeDeinitialize(nativeHandle);
                nativeHandle = 0;
                Scheduler.getInstance().removeController(perfController);
            }
        }
    }

    public void clearPayloads() {
        currentPayload.clearPayload();
    }

    // convert given number of bytes to milliseconds
    private long bytesToMs(int byteCount) {
        // Assumes 32000 bytes per second: 4096 bytes → 4096 / 32000 × 1000 = 128 ms.
        return (long) ((float) byteCount / 32000.0f * 1000);
    }

    /**
     * Splits data across pool buffers. For example, with a 4096-byte buffer at position 3000 and
     * length 2000, 1096 bytes fill and submit it, and the remaining 904 go into a newly acquired
     * buffer.
     */
    public void feed(byte[] data, int length) {
        PerfEvent event = perfController.createEvent(PerfEvent.EventKind.Buffering, 0);
        synchronized (lock) {
            if (nativeHandle != 0) {
                ObjectPool.Acquirer acquirer = bufferQueue.getAcquirer();
                int sampleOffset = 0;
                while (length > 0) {
                    if (currentBuffer == null) {
                        currentBuffer = acquirer.acquire();
                        if (currentBuffer != null) {
                            ByteBuffer buffer = (ByteBuffer) currentBuffer.compute();
                            ((Buffer) buffer).clear();
                        }
                    }
                    // The pool is exhausted, so queued audio is recycled and the reader thread is
                    // told to reset the detector before the next buffer.
                    while (currentBuffer == null) {
                        resetPending.set(true);
                        bufferQueue.recycle();
                        currentBuffer = acquirer.acquire();
                    }
                    ByteBuffer buffer = (ByteBuffer) currentBuffer.compute();
                    int toCopy = buffer.capacity() - buffer.position();
                    if (toCopy > length) {
                        toCopy = length;
                    }
                    buffer.put(data, sampleOffset, toCopy);
                    if (buffer.position() == buffer.capacity()) {
                        acquirer.submit(currentBuffer);
                        currentBuffer = null;
                    }
                    sampleOffset += toCopy;
                    length -= toCopy;
                    samplesWritten += toCopy / 2;
                }
                // Waits only while submitted buffers are pending. The result is first reset to an
                // empty aggregator, so feedAndGetResult shows no stale detections.
                if (async) {
                    synchronized (frameLock) {
                        try {
                            if (bufferQueue.getReclaimer().peek() != null) {
                                // there are pending buffers - reset result to an empty aggregator
                                resetResult();
                                frameLock.wait();
                            }
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } else {
                Log.e("AudioNative", "native code is not initialized!");
            }
        }
        perfController.finishEvent(event);
    }

    /**
     * Returns whatever result holds after feed: an empty aggregator if feed waited, unless
     * setResult replaced it, or null if neither ever ran.
     */
    public ReaderResult feedAndGetResult(byte[] data, int length) {
        feed(data, length);
        return getResult();
    }

    private void setResult(ReaderResult result) {
        this.result = result;
    }

    private void resetResult() {
        result = new ReaderResultAggregator();
    }

    private ReaderResult getResult() {
        return result;
    }

    /**
     * Created with no listener, so use it with asyncRead true, where results are stored rather
     * than dispatched.
     */
    public AudioNative(boolean asyncRead) throws UnsatisfiedLinkError, SecurityException {
        async = asyncRead;
        System.loadLibrary("AudioWatermark");
    }
}
