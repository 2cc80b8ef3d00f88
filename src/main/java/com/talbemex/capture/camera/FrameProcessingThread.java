/*
 * Loops until stopped, blocking on the shared FrameBuffer for the newest frame, dispatching it to
 * the camera helper, and queuing it back so its buffers can be recycled.
 */
package com.talbemex.capture.camera;

class FrameProcessingThread extends Thread
{
    private final FrameBuffer frameBuffer;
    private boolean stopRequested = false;

    FrameProcessingThread()
    {
        this.frameBuffer = FrameBuffer.getInstance();
    }

    void requestStop()
    {
        stopRequested = true;
        frameBuffer.stop();
    }

    @Override
    public void run()
    {
        CameraHelper helper = null;
        while (!stopRequested)
        {
            ImageData frame = frameBuffer.takeLatest();
            // The helper is looked up on each pass until a wrapper provides one; frames taken
            // before then are not dispatched.
            if (helper == null)
            {
                CameraWrapperBase wrapper = CameraWrapperBase.get();
                helper = wrapper != null ? wrapper.getCameraObject() : null;
            }
            if (helper != null && frame != null && !frameBuffer.isStopped())
            {
                try
                {
                    helper.dispatchPreviewFrame(frame);
                }
                catch (Exception ignored)
                {
                }
                // Queued even when dispatch threw, so the producer can still reclaim the frame's
                // buffers.
                frameBuffer.enqueue(frame);
            }
        }
    }
}
