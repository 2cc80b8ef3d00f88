/*
 * Shows a legacy (non-Camera2) camera preview on a TextureView and starts or stops the camera as
 * the surface, window visibility and screen power change. Surface callbacks and screen broadcasts
 * do not touch the camera directly: they post start, stop and transform messages to a main-looper
 * CameraHandler, which calls the synchronized startCamera/stopCamera. Starting registers
 * cameraListener, so an available camera triggers updateTransformFromPreview. That method scales,
 * centres and rotates the preview to fill the view, and records the visible part of the frame in
 * visibleRegion. A frame-processing thread runs between a successful start and the next stop.
 */
package com.talbemex.capture.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.talbemex.dms.internal.SdkInitProvider;

import java.lang.ref.WeakReference;

/**
 * Camera Texture View
 *
 * <p>Drives camera functionality (for legacy cameras.) Responds to visibility changes, such as app
 * screen on/off, to map the camera to the rendering (or surface) view.</p>
 *
 */
@SuppressWarnings({"deprecation"})
class CameraTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    // Frame worker created by each successful startCamera and stopped before the next start and on
    // every stop.
    private FrameProcessingThread previewThread = null;
    private FrameBuffer frameBuffer = null;
    private CameraWrapper camera = null;
    // Set by the attach/detach callbacks; onSurfaceTextureDestroyed reads it to choose between
    // stopping at once and posting a stop.
    private boolean detached = false;
    // Last window visibility passed to onWindowVisibilityChanged; GONE blocks starting on surface
    // availability, and screen broadcasts act only while it is VISIBLE.
    private int windowVisibility = VISIBLE;
    private BroadcastReceiver screenReceiver;
    // Result of the last startPreview call, reset to false by stopCamera; screen broadcasts use it
    // to avoid a second start or stop.
    boolean cameraRunning;
    // True once startCamera gets through preview start, buffer setup and thread start without an
    // exception.
    boolean cameraStarted = false;
    boolean surfaceInitialized;
    private SurfaceTexture surfaceTexture = null;
    private final Matrix transformMatrix = new Matrix();
    // Part of the preview frame that stays visible after cropping, as fractions from 0 to 1; until
    // a transform is applied it covers the whole frame.
    private RectF visibleRegion = new RectF(0.0f, 0.0f, 1.0f, 1.0f);

    // Arguments of a deferred onSurfaceTextureAvailable call, carried as the message object until
    // the camera is no longer busy.
    private class PendingSurface {
        CameraSurfaceView view;
        SurfaceTexture texture;
        int width;
        int height;

        PendingSurface(CameraSurfaceView view, SurfaceTexture texture, int width, int height) {
            this.view = view;
            this.texture = texture;
            this.width = width;
            this.height = height;
        }
    }

    // Runs camera requests on the main looper; holding the view weakly lets a queued message
    // outlive the view without keeping it in memory.
    static class CameraHandler extends Handler {
        private final WeakReference<CameraTextureView> owner;
        private final static int MESSAGE_START_PREVIEW = 1000;
        private final static int MESSAGE_STOP_PREVIEW = 1001;
        private final static int MESSAGE_TRANSFORM_UPDATE = 1002;
        private final static int MESSAGE_SET_SURFACE_AVAILABLE = 1003;

        CameraHandler(CameraTextureView surface) {
            super(Looper.getMainLooper());
            owner = new WeakReference<>(surface);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraTextureView cameraTextureView = owner.get();
            // Messages that arrive after the view has been collected are dropped.
            if (cameraTextureView == null) return;
            switch (msg.what) {
                case MESSAGE_START_PREVIEW:
                    cameraTextureView.startCamera();
                    break;
                case MESSAGE_STOP_PREVIEW:
                    cameraTextureView.stopCamera();
                    break;
                case MESSAGE_TRANSFORM_UPDATE:
                    cameraTextureView.updateTransformFromPreview();
                    break;
                case MESSAGE_SET_SURFACE_AVAILABLE:
                    PendingSurface pending = (PendingSurface)msg.obj;
                    if (pending != null) {
                        // While the camera is busy the same pending surface is queued again every
                        // 100 ms, so delivery waits until isCameraBusy returns false.
                        if (!cameraTextureView.isCameraBusy()) {
                            pending.view.onSurfaceTextureAvailable(pending.texture, pending.width, pending.height);
                        } else {
                            // try again after a short delay
                            Message later = obtainMessage(MESSAGE_SET_SURFACE_AVAILABLE, pending);
                            sendMessageDelayed(later, 100);
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    final CameraHandler handler = new CameraHandler(this);

    final CameraNotifyListener cameraListener = new CameraNotifyListener() {
        @Override
        public void onCameraAvailable() {
            updateTransformFromPreview();
        }
    };

    // Prepares the camera only with the legacy API, camera permission and a camera wrapper all
    // present.
    public CameraTextureView(Context context) {
        super(context);

        if (!CameraWrapperBase.useCamera2() && CameraWrapperBase.checkCameraPermission() && hasCameraWrapper()) {
            initializeCamera();
        }
    }

    // Unlike the one-argument constructor, this one checks no permission; initializeCamera still
    // requires the legacy API and a wrapper.
    public CameraTextureView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        cameraRunning = false;
        surfaceInitialized = false;
        initializeCamera();
    }

    // Deferred to the main looper so the view has been laid out; if no preview size is known yet,
    // it asks again through a transform-update message.
    private void updateTransformFromPreview() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Point previewSize = null;
                CameraWrapperBase camera = CameraWrapperBase.get();
                if (camera != null) {
                    previewSize = camera.getPreviewSizeAsPoint();
                }

                if (previewSize != null) {
                    applyPreviewTransform(previewSize.x, previewSize.y);
                } else {
                    requestTransformUpdate();
                }
            }
        });
    }

    // Does nothing in the layout editor or under Camera2, so camera and frameBuffer stay null and
    // startCamera returns false.
    private void initializeCamera() {
        if (!isInEditMode()) {
            if (!CameraWrapperBase.useCamera2() && hasCameraWrapper()) {
                cameraRunning = false;
                camera = CameraWrapper.get();
                frameBuffer = FrameBuffer.getInstance();
                surfaceInitialized = true;
            }
        }
    }

    private void stopPreviewThread() {
        if (previewThread != null) {
            previewThread.requestStop();
            try {
                // Waits at most 500 ms for the thread to end; an interrupt is ignored and the
                // reference is dropped either way.
                previewThread.join(500);
            } catch (InterruptedException ie) {

            }
            previewThread = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        detached = false;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        detached = true;
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The screen receiver is registered here and unregistered when the surface is destroyed,
        // so it exists only while a surface does.
        registerScreenReceiver(SdkInitProvider.getAppContext());

        if (windowVisibility != GONE && !CameraWrapperBase.useCamera2()) {
            surfaceTexture = surface;
            requestStartCamera();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        unregisterScreenReceiver(SdkInitProvider.getAppContext());
        if (!CameraWrapperBase.useCamera2()) {
            // Once detached, the camera is stopped before returning rather than through a posted
            // message.
            if (detached) {
                stopCamera();
            } else {
                requestStopCamera();
            }
        }
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        setViewVisibility(visibility);
        super.onWindowVisibilityChanged(visibility);
    }

    synchronized public boolean startCamera() {
        if (camera == null) {
            return false;
        }

        // Any previous worker and queued frames are cleared before the camera is opened again.
        ViewGroup rootLayout = (ViewGroup)CameraTextureView.this.getParent();

        stopPreviewThread();
        frameBuffer.clear();

        // The listener is added before open so the camera's availability can trigger the transform
        // update.
        camera.addCameraListener(cameraListener);
        camera.open(surfaceTexture, rootLayout, handler);
        try {
            cameraRunning = camera.startPreview();
            camera.configureCameraBuffers();
            previewThread = new FrameProcessingThread();
            previewThread.start();
            cameraStarted = true;
        } catch (Exception e) {
            cameraStarted = false;
            e.printStackTrace();
        }

        return true;
    }

    // Errors while stopping are only logged, and cameraRunning is cleared even then.
    synchronized public void stopCamera() {
        if (camera == null) {
            return;
        }
        try {
            stopPreviewThread();
            if (frameBuffer != null) frameBuffer.clear();
            camera.stopPreview();
            camera.removeCameraListener(cameraListener);
            camera.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        cameraRunning = false;
    }

    private void requestTransformUpdate() {
        // Collapses repeated requests into one queued transform update.
        handler.removeMessages(CameraHandler.MESSAGE_TRANSFORM_UPDATE);
        handler.obtainMessage(CameraHandler.MESSAGE_TRANSFORM_UPDATE).sendToTarget();
    }

    private void requestStartCamera() {
        // Clear pending messages
        handler.removeMessages(CameraHandler.MESSAGE_STOP_PREVIEW);
        handler.removeMessages(CameraHandler.MESSAGE_START_PREVIEW);
        handler.obtainMessage(CameraHandler.MESSAGE_START_PREVIEW).sendToTarget();
    }

    private void requestStopCamera() {
        // Clear pending messages
        handler.removeMessages(CameraHandler.MESSAGE_START_PREVIEW);
        handler.removeMessages(CameraHandler.MESSAGE_STOP_PREVIEW);
        // A queued transform is dropped as well, since the preview is about to stop.
        handler.removeMessages(CameraHandler.MESSAGE_TRANSFORM_UPDATE);
        handler.obtainMessage(CameraHandler.MESSAGE_STOP_PREVIEW).sendToTarget();
    }

    private synchronized void setViewVisibility(int visibility) {
        windowVisibility = visibility;
    }

    private void registerScreenReceiver(Context context) {
        if (!isInEditMode()) {
            if (screenReceiver == null) {
                IntentFilter screenFilter = new IntentFilter();
                screenFilter.addAction(Intent.ACTION_SCREEN_ON);
                screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
                screenReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String intentAction = intent.getAction();
                        if (intentAction != null) {
                            if (intentAction.equals(Intent.ACTION_SCREEN_OFF)) {
                                // Screen off stops only a running camera in a visible window;
                                // screen on starts only a stopped one.
                                if (cameraRunning && windowVisibility == VISIBLE) {
                                    requestStopCamera();
                                }
                            } else if (intentAction.equals(Intent.ACTION_SCREEN_ON)) {
                                if (!cameraRunning && windowVisibility == VISIBLE) {
                                    requestStartCamera();
                                }
                            }
                        }
                    }
                };

                // Registered on the context from onSurfaceTextureAvailable; the null check keeps
                // it to a single registration.
                context.registerReceiver(screenReceiver, screenFilter);
            }
        }
    }

    private void unregisterScreenReceiver(Context context) {
        if (screenReceiver != null) {
            context.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    // With no wrapper the camera is never busy; otherwise it is busy whenever
    // isPreviewTexture(null) returns false.
    boolean isCameraBusy() {
        CameraWrapperBase cameraWrapper = CameraWrapperBase.get();
        return (cameraWrapper != null) ? !cameraWrapper.isPreviewTexture(null) : false;
    }

    boolean hasCameraWrapper() {
        return CameraWrapperBase.get() != null;
    }

    // Example: edge 0.45 leaves a span of 0.1, below 0.15, so 0.425 is returned and the span
    // becomes 0.15; edge 0.4 leaves 0.2 and is returned as is.
    private float adjustRegionEdge(float edge)
    {
        // Keep the visible span (1 - 2 * edge) from falling below 15%
        float tolerance = 0.15f;
        float adjustment = edge * 2;
        return (1.0f - adjustment < tolerance) ? ((1.0f - tolerance) / 2.0f) : edge;
    }

    private void applyPreviewTransform(int inWidth, int inHeight) {
        transformMatrix.reset();

        WindowManager windowManager = (WindowManager)SdkInitProvider.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        // getRotation gives a quarter-turn index, so 1 becomes 90 degrees; displayRotation then
        // turns it back, 90 becoming 270.
        int rotation = (windowManager != null) ? windowManager.getDefaultDisplay().getRotation() * 90 : 0;

        int dispWidth = getWidth();
        int dispHeight = getHeight();
        int displayRotation = (360 - rotation) % 360;
        // The preview size is given in sensor orientation, so width and height are swapped
        float xRatio = (float)dispWidth / (float)inHeight;
        float yRatio = (float)dispHeight / (float)inWidth;
        // Using the larger ratio fills the view and crops the other axis. Example: view 1080x2000
        // and preview 1920x1080 give xRatio 1 and yRatio about 1.0417, so xScale is about 1.0417
        // and yScale is 1.
        float maxRatio = Math.max(xRatio, yRatio);
        float xScale = maxRatio / xRatio;
        float yScale = maxRatio / yRatio;
        float xSize = (float)dispWidth * xScale;
        float ySize = (float)dispHeight * yScale;
        // In the example xSize is about 1125, so dx is about -22.5 and dy is 0, which centres the
        // overflow.
        float dx = ((float)dispWidth - (int)xSize) / 2.0f;
        float dy = ((float)dispHeight - (int)ySize) / 2.0f;

        transformMatrix.setScale(xScale, yScale);
        transformMatrix.postTranslate(dx, dy);
        transformMatrix.postRotate(displayRotation, (float)dispWidth / 2.0f, (float)dispHeight / 2.0f);

        // Cropped share of each side: in the example ex is about 0.02 and ey is 0, giving a
        // visible region from 0.02 to 0.98 across and the full height.
        float ex = Math.abs(dx) / xSize;
        float ey = Math.abs(dy) / ySize;

        ex = adjustRegionEdge(ex);
        ey = adjustRegionEdge(ey);
        float vey = 1.0f - ey;
        float vex = 1.0f - ex;
        visibleRegion = new RectF(ex, ey, vex, vey);

        setTransform(transformMatrix);
    }

    public RectF getVisibleRegion() {
        return visibleRegion;
    }

    // Retries camera setup for a view whose constructor skipped it, and does nothing once it has
    // succeeded.
    void initializeSurface() {
        if (!surfaceInitialized) {
            initializeCamera();
        }
    }

    // The first attempt runs after 100 ms, then again every 100 ms until the camera is not busy.
    void queueSurfaceAvailable(CameraSurfaceView view, SurfaceTexture texture, int width, int height) {
        PendingSurface pending = new PendingSurface(view, texture, width, height);
        Message message = handler.obtainMessage(CameraHandler.MESSAGE_SET_SURFACE_AVAILABLE, pending);
        handler.sendMessageDelayed(message, 100);
    }

    public boolean isCameraRunning() {
        return cameraRunning;
    }

    public boolean isSurfaceInitialized() {
        return surfaceInitialized;
    }
}
