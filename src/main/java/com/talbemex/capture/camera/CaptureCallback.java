package com.talbemex.capture.camera;

import android.hardware.camera2.CaptureResult;
import android.media.Image;

/**
 * Receives the images of a Camera2 ImageReader; at most maxFramesInFlight frames are in flight at once.
 */
abstract class CaptureCallback
{
    private final int maxFramesInFlight;
    private int framesInFlight = 0;

    CaptureCallback(int maxFramesInFlight)
    {
        this.maxFramesInFlight = maxFramesInFlight;
    }

    synchronized boolean isReady()
    {
        // Each beginFrame must be paired with one endFrame. Otherwise isReady stays false, or the
        // count drops below zero.
        return framesInFlight < maxFramesInFlight;
    }

    boolean isEnabled()
    {
        // Always true unless a subclass overrides it.
        return true;
    }

    /**
     * Takes ownership of the image: a frame that is not to be processed is closed here.
     */
    void onFrame(Image image, HelperCaptureFormat format, CaptureResult result)
    {
        if (shouldProcessFrame())
        {
            onImageAvailable(image, format, result);
        }
        else
        {
            image.close();
        }
    }

    synchronized void beginFrame()
    {
        framesInFlight++;
    }

    synchronized void endFrame()
    {
        framesInFlight--;
    }

    public abstract boolean shouldProcessFrame();

    public abstract void onImageAvailable(Image image, HelperCaptureFormat format, CaptureResult result);
}
