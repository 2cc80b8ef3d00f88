package com.talbemex.capture.camera;

import android.hardware.Camera;

/**
 * Callback for the OS based camera preview
 */
@SuppressWarnings("deprecation")
class PreviewFrameCallback implements Camera.PreviewCallback
{

    /**
     * Static, so each new callback replaces the info shared by all instances.
     */
    private static FrameInfo frameInfo;
    private final FrameBuffer frameBuffer;

    PreviewFrameCallback()
    {
        frameInfo = new FrameInfo();
        this.frameBuffer = FrameBuffer.getInstance();
    }

    /**
     * Must be called before the first preview frame; onPreviewFrame reads size from this.
     */
    void storeFrameInfo(int format, Camera.Size size)
    {
        frameInfo.size = size;
        frameInfo.format = format;
    }

    @Override
    public void onPreviewFrame(byte[] b, Camera camera)
    {
        // Row stride equals width, which assumes tightly packed preview rows.
        ImageData data = new ImageData(b, frameInfo.size.width, frameInfo.size.height, frameInfo.size.width, HelperCaptureFormat.YUV420, false);
        ImageData previous = frameBuffer.swapLatest(data); // returns the replaced frame, whose buffer is recycled
        if (previous != null)
        {
            camera.addCallbackBuffer((byte[]) previous.mImageData); // recycle buffer
        }
        // Recycle buffers of frames that have already been processed:
        for (ImageData d; (d = frameBuffer.pendingFrames.poll()) != null; )
        {
            camera.addCallbackBuffer((byte[]) d.mImageData);
        }
    }

    private class FrameInfo
    {
        Camera.Size size;
        private int format;
    }
}
