/*
 * Drives a Camera2 preview on a TextureView and routes its frames to the camera helper, falling
 * back to the base class's camera handling when Camera2 is not used or fails to start. When the
 * surface texture becomes available, it wraps it in a Surface and starts Camera2Wrapper with two
 * callbacks whose work is posted to a dedicated HandlerThread. Preview images are wrapped in
 * place, dispatched synchronously, then closed. Every third raw image is copied into pooled planes
 * and put in the shared FrameBuffer, where a FrameProcessingThread dispatches it and queues it
 * back for return to the pool.
 */
package com.talbemex.capture.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

/**
 * CameraTextureView2 class instantiates, connects to and receives data from CameraHelper
 * with methods for starting and stopping the camera
 */
@SuppressWarnings("ConstantConditions")
class CameraTextureView2 extends CameraTextureView implements TextureView.SurfaceTextureListener
{
    private final static String TAG = CameraTextureView2.class.getName();
    /**
     * Wraps the current SurfaceTexture; created in onSurfaceTextureAvailable and released when the
     * texture is destroyed.
     */
    private Surface previewSurface = null;
    /**
     * Posts frame work to cameraThread. A null value means the camera was stopped, and the capture
     * callbacks then close incoming images instead of posting them.
     */
    private Handler cameraHandler;
    private HandlerThread cameraThread;
    private FrameProcessingThread frameThread = null;
    private Camera2Wrapper wrapper;
    private FrameBuffer frameBuffer = null;
    /**
     * Created lazily by getRawPlanes with the first raw frame's buffer size; processed frames are
     * released back into it.
     */
    private ImagePlanePool rawPlanePool = null;
    /**
     * Set when the texture is destroyed, so visibility changes cannot restart the camera without a
     * surface.
     */
    private boolean surfaceDestroyed = false;

    public CameraTextureView2(Context context)
    {
        super(context);
        initializeCamera2();
    }

    public CameraTextureView2(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initializeCamera2();
    }

    /**
     * Runs only outside edit mode, with Camera2 in use and a wrapper present. It registers this
     * view as the texture listener and starts the frame thread before any camera start.
     */
    private void initializeCamera2()
    {
        // No use for TextureView while running in IDE graphical preview/editing mode.
        if (!this.isInEditMode() && CameraWrapperBase.useCamera2() && hasCameraWrapper())
        {
            setSurfaceTextureListener(this);

            frameBuffer = FrameBuffer.getInstance();
            // Start the frame processing thread.
            startFrameThread();
            surfaceInitialized = true; // Exempt from call to initializeCamera() from initializeSurface().
        }
    }

    /**
     * Returns false without starting when there is no Camera2Wrapper. The handler thread is
     * created once and kept until stopCamera2 drops it, and the surface is handed to the wrapper
     * before startPreview.
     */
    private boolean startCamera2()
    {
        wrapper = Camera2Wrapper.get();
        if (wrapper == null)
        {
            return false;
        }
        else
        {
            wrapper.addCameraListener(cameraListener);
        }

        if (cameraThread == null)
        {
            cameraThread = new HandlerThread(TAG);
            cameraThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());
        }

        wrapper.setSurface(previewSurface);

        // The helper is read once here, so every preview frame from this start goes to the same
        // helper object.
        final CameraHelper helper = wrapper.getCameraObject();

        CaptureCallback captureCallback = new CaptureCallback(wrapper.getMaxFramesInFlight())
        {
            @Override
            public boolean shouldProcessFrame()
            {
                // Every preview frame is handled; only the raw callback skips frames.
                return true;
            }

            @Override
            public void onImageAvailable(final Image image, final HelperCaptureFormat helperCaptureFormat, CaptureResult captureResult)
            {
                // The handler is null after the camera thread is stopped; frames arriving then are
                // closed and dropped.
                if (image != null && cameraHandler != null)
                {
                    cameraHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                beginFrame();
                                // ImageData wraps the image's buffers without copying, so the
                                // image is closed only after notifyHelper's synchronous dispatch
                                // returns.
                                ImageData mappedImage = ImageData.attachToImage(image);
                                notifyHelper(helper, mappedImage);
                                // We should close the image since we hijacked the buffer
                                image.close();
                                endFrame();
                            }
                            catch (IllegalStateException closedEx)
                            {
                                // An image that was already closed throws IllegalStateException;
                                // the frame is skipped and the trace is printed.
                                closedEx.printStackTrace();
                            }
                        }
                    });
                }
                else if (image != null)
                {
                    image.close();
                }
            }
        };

        CaptureCallback rawCallback = new CaptureCallback(wrapper.getMaxFramesInFlight())
        {
            // Counts raw frames offered by the camera; frames 0, 3, 6 and so on pass
            // shouldProcessFrame.
            int frameCount = 0;

            @Override
            public boolean shouldProcessFrame()
            {
                // only every third frame is processed
                return frameCount++ % 3 == 0;
            }

            @Override
            public void onImageAvailable(final Image image, final HelperCaptureFormat helperCaptureFormat, final CaptureResult captureResult)
            {
                // As in the preview callback, a frame arriving after the camera thread was stopped
                // is closed and dropped.
                if (image != null && cameraHandler != null)
                {
                    cameraHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                beginFrame();

                                // return processed frames to the pool:
                                for (ImageData data; (data = frameBuffer.pendingFrames.poll()) != null; )
                                {
                                    // Done before getRawPlanes below, so these planes are back in
                                    // the pool when this frame's planes are acquired.
                                    releaseToPool(data);
                                }

                                // Stride and dimensions are read now because the image is closed
                                // before the ImageData is built.
                                Image.Plane[] imagePlanes = image.getPlanes();
                                int rowStride = imagePlanes[0].getRowStride();
                                int width = image.getWidth();
                                int height = image.getHeight();

                                // On the first raw frame, this capacity becomes the pool's plane
                                // size.
                                int rawSize = imagePlanes[0].getBuffer().capacity();
                                // Returns null for any format other than SENSOR_RAW, so such
                                // frames are closed and never passed on.
                                ImagePlane[] rawData = getRawPlanes(helperCaptureFormat, rawSize);
                                if (helperCaptureFormat == HelperCaptureFormat.SENSOR_RAW)
                                {
                                    if (rawData != null)
                                    {
                                        for (int i = 0; i < imagePlanes.length; i++)
                                        {
                                            // A pooled plane is reused by copying into it; an
                                            // empty slot gets a fresh ImagePlane built from the
                                            // camera plane.
                                            if (rawData[i] != null)
                                            {
                                                rawData[i].copy(imagePlanes[i]);
                                            }
                                            else
                                            {
                                                rawData[i] = new ImagePlane(imagePlanes[i]);
                                            }
                                        }
                                    }
                                }

                                // release the image:
                                image.close();
                                endFrame();

                                // The copied planes stay valid after the image is closed, so the
                                // frame is built here with its capture metadata and handed to the
                                // buffer.
                                if (rawData != null)
                                {
                                    ImageData data = new ImageData(rawData, width, height, rowStride, HelperCaptureFormat.SENSOR_RAW, false);
                                    data.mCaptureMeta = captureResult;
                                    processFrame(data);
                                }
                            }
                            catch (IllegalStateException closedEx)
                            {
                                // the image was already closed
                            }
                        }
                    });
                }
                else if (image != null)
                {
                    image.close();
                }
            }
        };

        // Both callbacks are registered before startPreview, and startPreview's result becomes
        // cameraRunning.
        wrapper.setFrameListeners(captureCallback, rawCallback);

        cameraRunning = wrapper.startPreview();
        return cameraRunning;
    }

    /**
     * Starts a new FrameProcessingThread.
     */
    private void startFrameThread()
    {
        // A new Thread object is built on each call, since a finished thread cannot be started
        // again.
        frameThread = new FrameProcessingThread();
        frameThread.start();
    }

    /**
     * Stops the preview, detaches the listener, then drops the handler so capture callbacks close
     * new frames instead of posting them. quitSafely lets messages already due run before the
     * looper ends, so frames posted earlier are still finished.
     */
    private void stopCamera2()
    {
        if (wrapper != null)
        {
            wrapper.stopPreview();
            wrapper.removeCameraListener(cameraListener);
        }
        final Handler handler = cameraHandler;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        handler.removeCallbacks(this);
                    }
                    catch (Exception ex)
                    {
                        //intend to swallow this and release below
                    }
                }
            });

            cameraHandler = null;
        }

        if (cameraThread != null)
        {
            cameraThread.quitSafely();
            cameraThread = null;
        }

        cameraRunning = false;
    }

    private void stopFrameThread()
    {
        if (frameThread != null)
        {
            // requestStop also releases a FrameBuffer permit, so a thread blocked in takeLatest
            // wakes up and can exit.
            frameThread.requestStop();
            try
            {
                // Give the thread up to 500ms to finish; the reference is dropped either way.
                frameThread.join(500);
            }
            catch (InterruptedException ignored) {}
            finally {
                frameThread = null;
            }
        }
    }

    @Override
    public void initializeSurface()
    {
        // The base call may set surfaceInitialized; the Camera2 setup runs only if it is still
        // false.
        super.initializeSurface();
        if (!surfaceInitialized)
        {
            initializeCamera2();
        }
    }

    @Override
    public boolean isCameraRunning()
    {
        return cameraRunning;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        super.onSurfaceTextureAvailable(surface, width, height);
        // onVisibilityChanged checks cameraStarted, so it becomes true only after a successful
        // start from this callback.
        cameraStarted = false;
        previewSurface = new Surface(surface);
        // The start is skipped when the camera is already running or Camera2 is not in use.
        if (!cameraRunning && CameraWrapperBase.useCamera2())
        {
            if (startCamera2())
            {
                cameraStarted = true;
            }
        }
        surfaceDestroyed = false;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        // In Camera2 mode true is returned, telling TextureView it may release the SurfaceTexture.
        // Only the preview is stopped here; the handler thread is kept.
        boolean consume = super.onSurfaceTextureDestroyed(surface);
        if (CameraWrapperBase.useCamera2())
        {
            if (wrapper != null) wrapper.stopPreview();
            consume = true;
        }

        if (previewSurface != null)
        {
            previewSurface.release();
            previewSurface = null;
        }
        cameraRunning = false;
        surfaceDestroyed = true;
        return consume;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
        // Acts only after a start from onSurfaceTextureAvailable and while the surface exists.
        // Unlike startCamera and stopCamera, these paths leave the frame thread and FrameBuffer as
        // they are.
        if (cameraStarted && !surfaceDestroyed)
        {
            if (visibility == VISIBLE)
            {
                if (!cameraRunning)
                {
                    if (CameraWrapperBase.useCamera2())
                    {
                        startCamera2();
                    }
                    else
                    {
                        super.startCamera();
                    }
                }
            }
            else if (cameraRunning)
            {
                if (CameraWrapperBase.useCamera2())
                {
                    stopCamera2();
                }
                else
                {
                    super.stopCamera();
                }
            }
        }
    }

    @Override
    public synchronized boolean startCamera()
    {
        // A new frame thread is started only after a successful Camera2 start, and true is
        // returned then. On failure the base start is tried instead.
        if (CameraWrapperBase.useCamera2())
        {
            // The old thread is stopped first. clear() then resets the stopped flag that
            // requestStop set through FrameBuffer.stop; without that, the new thread's takeLatest
            // would return null and every frame would be skipped.
            if (frameThread != null)
            {
                stopFrameThread();
            }
            frameBuffer.clear();
            if (!startCamera2())
            {
                return super.startCamera();
            }
            startFrameThread();
            return true;
        }
        else
        {
            return super.startCamera();
        }
    }

    @Override
    public synchronized void stopCamera()
    {
        if (CameraWrapperBase.useCamera2())
        {
            // The frame thread stops before the camera, so it no longer dispatches while the
            // buffer is cleared.
            stopFrameThread();
            frameBuffer.clear();
            stopCamera2();
        }
        else
        {
            super.stopCamera();
        }
    }

    /**
     * A frame is dropped rather than pooled when no raw frame has created the pool yet.
     */
    private void releaseToPool(ImageData data)
    {
        if (rawPlanePool != null)
        {
            rawPlanePool.release((ImagePlane[]) data.mImageData);
        }
    }

    /**
     * Synchronized on this view like processFrame, startCamera and stopCamera, so frame dispatch
     * and handoff wait while a start or stop through those methods runs.
     */
    private synchronized void notifyHelper(CameraHelper helper, ImageData data)
    {
        if (helper != null)
        {
            helper.dispatchPreviewFrame(data);
        }
    }

    private synchronized void processFrame(ImageData data)
    {
        ImageData previous = frameBuffer.swapLatest(data); // returns the frame that was replaced, if any
        if (previous != null)
        {
            // The replaced frame was never taken by the processing thread, so its planes go
            // straight back to the pool.
            releaseToPool(previous);
        }
        // Return frames the processing thread has finished with:
        for (ImageData d; (d = frameBuffer.pendingFrames.poll()) != null; )
        {
            releaseToPool(d);
        }
    }

    private ImagePlane[] getRawPlanes(HelperCaptureFormat inputFormat, int size)
    {
        ImagePlane[] planes = null;
        if (inputFormat == HelperCaptureFormat.SENSOR_RAW)
        {
            if (rawPlanePool == null)
            {
                rawPlanePool = new ImagePlanePool(size);
            }
            //reuse a frame if possible to avoid garbage collection
            planes = rawPlanePool.acquire();
        }
        return planes;
    }
}
