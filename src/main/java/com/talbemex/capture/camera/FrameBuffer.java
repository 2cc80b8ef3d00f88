/*
 * Hands the newest frame from capture callbacks to the frame processing thread through a single
 * slot guarded by a lock, with a semaphore that wakes the taker. A newer frame replaces an untaken
 * one, and the caller gets the old one back to recycle. Frames the processing thread has finished
 * are queued in pendingFrames for the producer to reclaim.
 */
package com.talbemex.capture.camera;


import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

class FrameBuffer implements Cloneable
{
    private final static FrameBuffer INSTANCE = new FrameBuffer();

    final ConcurrentLinkedQueue<ImageData> pendingFrames = new ConcurrentLinkedQueue<>();
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Gains one permit per swap and per stop, so permits can outnumber frames; takeLatest may then
     * find the slot empty and return null.
     */
    private final Semaphore frameSignal = new Semaphore(0);
    private boolean stopped = false;
    private ImageData latestFrame = null;

    private FrameBuffer()
    {
        // Suppress default constructor for 'noninstantiability', prevent multiple instances.
    }

    public static FrameBuffer getInstance()
    {
        return INSTANCE;
    }

    ImageData swapLatest(ImageData next)
    {
        ImageData previous;

        lock.lock();
        try
        {
            previous = latestFrame;
            latestFrame = next;
            // only the newest frame is kept; signal that a frame is available
            frameSignal.release();
        }
        finally
        {
            lock.unlock();
        }

        return previous;
    }

    ImageData takeLatest()
    {
        try
        {
            frameSignal.acquire();
        }
        catch (InterruptedException ie)
        {
            // Allows clean and instant termination of monitor thread.
            return null;
        }
        if (stopped)
        {
            // stop() was called
            return null;
        }

        lock.lock();
        try
        {
            // Overwrite latest with null and return previous latest.
            ImageData latest = latestFrame;
            latestFrame = null;
            return latest;
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Resets the stop flag and drops frames without touching the semaphore; leftover permits only
     * lead to null returns from takeLatest.
     */
    public void clear()
    {
        stopped = false;
        latestFrame = null;
        pendingFrames.clear();
    }

    void stop()
    {
        stopped = true;
        frameSignal.release();
    }

    boolean isStopped()
    {
        return stopped;
    }

    void enqueue(ImageData data)
    {
        pendingFrames.add(data);
    }
}
