/*
 * Robolectric tests that drive CameraHelper through its Camera1 and Camera2 back ends against
 * shadowed hardware. setUp registers one Camera1 back camera, grants the permission and camera
 * feature, and resets the process-wide wrapper instance, view registry and Camera2 configurator.
 * tearDown tears the view down, quits the Camera1 worker thread and resets those singletons again.
 * A test builds a helper with build, gives a view a SurfaceTexture through showView, then pumps
 * the worker and main loopers (idleWorker, await) so that queued camera commands and callbacks
 * have run before it asserts on the shadows. Frames and errors reach the test through listeners
 * that feed small queues, which the test polls with timeouts.
 */
package com.talbemex.capture.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.Image;
import android.media.ImageReader;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talbemex.dms.R;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.readers.ReaderTestSupport;
import com.talbemex.dms.readers.ResultListener;
import com.talbemex.dms.readers.image.VideoCaptureReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * ShadowSurfaceUtils is active in every test, so each Camera2 output surface reports a size and
 * format that session setup accepts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraHelperTest.ShadowSurfaceUtils.class)
public class CameraHelperTest {

    /** What a device reports for the Surface of a 640x480 SurfaceTexture (Robolectric reports 0x0 of format 0). */
    @Implements(className = "android.hardware.camera2.utils.SurfaceUtils", isInAndroidSdk = false)
    public static class ShadowSurfaceUtils {
        @Implementation
        protected static int getSurfaceFormat(Surface surface) {
            return ImageFormat.PRIVATE;
        }

        @Implementation
        protected static Size getSurfaceSize(Surface surface) {
            // Matches the 640x480 that onConfigureResolution asks for and that describeCamera
            // lists as an output size.
            return new Size(640, 480);
        }
    }

    private Application app;
    private CameraSurfaceView view;
    /**
     * Capacity 4: offer drops frames past that instead of blocking the camera callback, and each
     * test reads at most one.
     */
    private final BlockingQueue<ImageData> frames = new ArrayBlockingQueue<>(4);
    /**
     * Filled by the error listener; offer drops errors past the capacity instead of blocking.
     */
    private final BlockingQueue<CameraHelper.CameraError> errors = new ArrayBlockingQueue<>(4);

    // Camera1 gets torch and focus modes to offer; Camera2 keeps its (empty) settings string.
    private final CameraConfigurationListener config = new CameraConfigurationListener() {
        @Override
        public Object onConfigureCamera(int numAttempts, Object current) {
            // Only Camera1 passes Camera.Parameters; torchAndCenterFocus relies on torch and
            // continuous-picture being offered here.
            if (current instanceof Camera.Parameters) {
                ShadowCamera.ShadowParameters p = Shadow.extract(current);
                p.setSupportedFlashModes("off", "torch");
                p.setSupportedFocusModes("auto", "continuous-picture");
            }
            // Returns the same object it was given, so the modes just added stay in effect and any
            // other value passes through unchanged.
            return current;
        }

        @Override
        public Point onConfigureResolution(int rotation) {
            // Each test asks for 640x480, which is why frames are sized 640*480 and the Camera2
            // stream map lists that size.
            return new Point(640, 480);
        }
    };

    @Before
    public void setUp() {
        // Runs the SDK's init provider before any helper is built.
        Robolectric.setupContentProvider(SdkInitProvider.class);
        app = RuntimeEnvironment.getApplication();
        // Permission and camera feature start enabled; withoutPermissionNoCameraOpens and
        // camera1OpenFailureDoesNotOverflow each turn one of them off.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Camera 0 is a back camera mounted at 90 degrees, and it is the only Camera1 device these
        // tests see.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // the wrappers, the view registry and the Camera2 configurator are process-wide
        CameraWrapperBase.instance = null;
        CameraViewRegistry.getInstance().setView(null);
        configurator().reset();
    }

    @After
    public void tearDown() {
        if (view != null) {
            // The surface goes away before the camera stops, in the order a real view teardown
            // would follow.
            view.onSurfaceTextureDestroyed(null);
            view.stopCamera();
        }
        // Only the Camera1 wrapper owns a HandlerThread, and left running it would outlive the
        // test.
        if (CameraWrapperBase.get() instanceof CameraWrapper) {
            quitWorker();
        }
        // the next test class would find this class's wrapper and cached Camera2 cameras
        CameraWrapperBase.instance = null;
        configurator().reset();
    }

    /**
     * Reads the private workerThread field of the installed Camera1 wrapper; a ClassCastException
     * follows if a different wrapper is installed.
     */
    private static void quitWorker() {
        ((HandlerThread) ReflectionHelpers.getField(CameraWrapper.get(), "workerThread")).quit();
    }

    private static CameraConfigurator configurator() {
        // The private static configurator that caches Camera2 camera descriptions between builds.
        return ReflectionHelpers.getStaticField(Camera2Wrapper.class, "cameraSettings");
    }

    /**
     * Installs the wrapper that CameraWrapperBase.get returns, so it must run before showView;
     * notify may be null.
     */
    private CameraHelper build(CameraHelper.CameraLevel level, CameraNotifyListener notify) {
        return CameraHelper.Builder()
                .setCameraLevel(level)
                .setConfigurationListener(config)
                .setDataListener(new CameraDataListener() {
                    @Override
                    public void onPreviewFrame(ImageData data) {
                        frames.offer(data);
                    }
                })
                .setErrorListener(new CameraErrorListener() {
                    @Override
                    public void onError(CameraHelper.CameraError error) {
                        errors.offer(error);
                    }
                })
                .setNotifyListener(notify)
                .build();
    }

    // The view the app lays out. Robolectric gives it no surface, so the run hands it one the way
    // CameraSurfaceView.onSurfaceTextureAvailable does, less its EGL clear to black: the JVM has no EGL.
    private void showView() throws Throwable {
        view = new CameraSurfaceView(app);
        SurfaceTexture texture = new SurfaceTexture(0);
        CameraWrapperBase.get().setPreviewTexture(texture);
        // findSpecial with CameraSurfaceView as caller calls CameraTextureView2's own
        // onSurfaceTextureAvailable, skipping CameraSurfaceView's override, which does the EGL
        // clear.
        MethodHandles.privateLookupIn(CameraSurfaceView.class, MethodHandles.lookup())
                .findSpecial(CameraTextureView2.class, "onSurfaceTextureAvailable",
                        MethodType.methodType(void.class, SurfaceTexture.class, int.class, int.class), CameraSurfaceView.class)
                .invoke(view, texture, 640, 480);
        // Runs what the callback posted to the main looper, such as starting the camera.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The worker's looper runs first so its queued commands execute, then the main looper runs the
     * callbacks they posted.
     */
    private static void idleWorker() {
        HandlerThread worker = ReflectionHelpers.getField(CameraWrapper.get(), "workerThread");
        shadowOf(worker.getLooper()).idle();
        ShadowLooper.idleMainLooper();
    }

    private static Camera camera1() {
        // Null until the worker opens a camera, and null again after a close or a failed open;
        // several tests assert on this.
        return ReflectionHelpers.getField(CameraWrapper.get(), "camera");
    }

    private CameraHelper openCamera1() throws Throwable {
        // When this returns, the worker has opened the camera and started the preview, as
        // camera1PreviewFrameReachesDataListener checks.
        CameraHelper helper = build(CameraHelper.CameraLevel.Camera1, null);
        showView();
        idleWorker();
        return helper;
    }

    /**
     * Up to 500 passes of 10 ms, about 5 s, idling the main looper on each pass so that callbacks
     * posted there run; the test fails if done never becomes true.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Registers a Camera2 camera with the given id, facing and hardware level; each camera gets
     * orientation 90, a flash and 640x480 outputs for the default and YUV_420_888 formats.
     */
    private static void describeCamera(CameraManager manager, String id, int facing, int level) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(640, 480))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        shadowOf(manager).addCamera(id, c);
    }

    private Camera2Wrapper openCamera2() throws Throwable {
        CameraManager manager = app.getSystemService(CameraManager.class);
        // a front camera listed first: the back one, "1", is the one to choose
        describeCamera(manager, "0", CameraMetadata.LENS_FACING_FRONT, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        describeCamera(manager, "1", CameraMetadata.LENS_FACING_BACK, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        final AtomicBoolean available = new AtomicBoolean();
        // The notify listener sets available, and await also waits for the wrapper to report that
        // preview is running.
        build(CameraHelper.CameraLevel.Camera2, new CameraNotifyListener() {
            @Override
            public void onCameraAvailable() {
                available.set(true);
            }
        });
        showView();
        final Camera2Wrapper wrapper = Camera2Wrapper.get();
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return available.get() && wrapper.isPreviewing();
            }
        });
        return wrapper;
    }

    @Test
    public void camera1PreviewFrameReachesDataListener() throws Throwable {
        openCamera1();
        Camera camera = camera1();
        assertTrue(shadowOf(camera).isPreviewing());

        // 640*480*3/2 = 460800 bytes: a full luma plane followed by half as many interleaved
        // chroma bytes, which is the NV21 layout.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        shadowOf(camera).invokePreviewCallback(nv21);
        ImageData frame = frames.poll(5, TimeUnit.SECONDS);

        assertNotNull(frame);
        // assertSame shows that the callback buffer is handed on without being copied.
        assertSame(nv21, frame.mImageData);
        assertEquals(HelperCaptureFormat.YUV420, frame.mImageFormat);
        assertEquals(640, frame.mWidth);
        assertEquals(480, frame.mHeight);
        // NV21 luma has one byte per pixel, so the row stride equals the width, 640.
        assertEquals(640, frame.mRowBytes);
    }

    @Test
    public void qrFrameReachesAttachedReader() throws Throwable {
        CameraHelper helper = openCamera1();
        final BlockingQueue<ReaderResult> results = new ArrayBlockingQueue<>(4);
        // Errors are ignored, so a failed read shows up only as a timeout on results.
        VideoCaptureReader reader = ReaderTestSupport.build(VideoCaptureReader.class, 0x10000,
                BaseReader.ImageDetectionType.Default, false, ReaderTestSupport.options("OptionEntry4", "1"),
                new ResultListener() {
                    @Override
                    public void onError(BaseReader.ReaderError error, BaseReader.ResultType type) {
                    }

                    @Override
                    public void onReaderResult(ReaderResult result, BaseReader.ResultType type) {
                        results.offer(result);
                    }
                }, null);
        // After this call the reader receives the helper's preview frames.
        reader.attachCamera(helper);

        // the QR code drawn into the luma of a 640x480 NV21 frame, on white with neutral chroma
        BitMatrix qr = new QRCodeWriter().encode("HELLO-CAMERA", BarcodeFormat.QR_CODE, 240, 240);
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // Every chroma byte from offset 640*480 to the end is set to 128, the neutral value, so
        // only luma carries the code.
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        // Pixels in the 240x240 square at x 200..439, y 120..359 take the module colour (0 for
        // dark, 255 for light), and the rest are white; for example x=200, y=120 reads the matrix
        // at (0,0).
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 640; x++)
                nv21[y * 640 + x] = (byte) (x >= 200 && x < 440 && y >= 120 && y < 360 && qr.get(x - 200, y - 120) ? 0 : 255);
        shadowOf(camera1()).invokePreviewCallback(nv21);
        ReaderResult result = results.poll(5, TimeUnit.SECONDS);
        // Released before the asserts, so the reader is freed even when an assert fails.
        reader.release();

        assertNotNull(result);
        assertEquals("Barcode.QRCODE.2D.v1.HELLO-CAMERA", result.getPayloads().get(0).getPayloadString());
    }

    @Test
    public void torchAndCenterFocus() throws Throwable {
        CameraHelper helper = openCamera1();
        Camera camera = camera1();
        // True because config offered torch among the flash modes.
        assertTrue(helper.isTorchSupported());

        helper.setTorch(true);
        // setTorch is queued on the worker, and idling runs it before the parameters are read.
        idleWorker();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(helper.isTorchOn());

        helper.setTorch(false);
        idleWorker();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertFalse(helper.isTorchOn());

        // one pass in auto mode, then continuous focus is restored
        helper.triggerCenterFocus();
        idleWorker();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        assertEquals("auto", camera.getParameters().getFocusMode());
        // Completing the autofocus callback is what switches the focus mode back.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals("continuous-picture", camera.getParameters().getFocusMode());
    }

    @Test
    public void camera2DisconnectedCameraReportsError() throws Throwable {
        openCamera2();
        // The open camera reports a disconnection, which must arrive as an error on the error
        // listener.
        shadowOf(app.getSystemService(CameraManager.class)).triggerDisconnect();
        CameraHelper.CameraError error = errors.poll(5, TimeUnit.SECONDS);

        assertEquals(CameraHelper.CameraError.Error_Camera_Disconnected, error);
        assertEquals(app.getString(R.string.error_camera_text_disconnected), CameraHelper.getDescriptionForErrorCode(error));
    }

    @Test
    public void camera1OpenFailureDoesNotOverflow() throws Throwable {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        assertFalse(CameraHelper.deviceHasCamera());

        // the failed open posts 101 to the view's handler, which must not recurse
        openCamera1();
        // The failed open leaves no Camera1 object held.
        assertNull(camera1());
    }

    @Test
    public void camera2ChoosesBackCameraAndConfiguresSession() throws Throwable {
        Camera2Wrapper wrapper = openCamera2();

        assertTrue(CameraWrapperBase.useCamera2());
        // Camera "0" faces front, so getting "1" shows the choice is made by facing, not by order.
        assertEquals("1", wrapper.getCameraId());
        // FLASH_INFO_AVAILABLE comes from describeCamera.
        assertTrue(wrapper.isTorchSupported());
        // No error was queued while the camera opened and the session was configured.
        assertTrue(errors.isEmpty());
    }

    /** A frame drawn into the reader's surface, acquired. */
    private static Image frame(ImageReader reader) {
        // Locking and posting an empty canvas queues one image in the reader.
        Canvas canvas = reader.getSurface().lockCanvas(null);
        reader.getSurface().unlockCanvasAndPost(canvas);
        return reader.acquireLatestImage();
    }

    @Test
    public void camera2StopClosesReadersAndLateFramesThenRestarts() throws Throwable {
        Camera2Wrapper wrapper = openCamera2();
        // The private fields are read before the stop so they can still be used afterwards.
        ImageReader yuv = ReflectionHelpers.getField(wrapper, "yuvReader");
        CaptureCallback raw = ReflectionHelpers.getField(wrapper, "rawListener");
        // Stopping closes yuvReader, so acquiring from it afterwards throws IllegalStateException.
        view.stopCamera();
        try {
            yuv.acquireLatestImage();
            fail();
        } catch (IllegalStateException expected) {
        }

        // a raw frame after the stop is closed: a reader of one image gives the next
        ImageReader source = ImageReader.newInstance(4, 4, ImageFormat.YUV_420_888, 1);
        raw.onFrame(frame(source), HelperCaptureFormat.SENSOR_RAW, null);
        // With maxImages 1, this acquire would throw if the listener had kept the first image.
        assertNotNull(frame(source));

        // The helper can start again after the stop.
        assertTrue(view.startCamera());
    }

    @Test
    public void camera2RawWithoutRawOutputRunsOnYuv() throws Throwable {
        // A single FULL-level back camera whose stream map lists no raw output sizes.
        describeCamera(app.getSystemService(CameraManager.class), "0", CameraMetadata.LENS_FACING_BACK, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        CameraHelper.Builder().setCameraLevel(CameraHelper.CameraLevel.Camera2_Raw)
                .setConfigurationListener(new CameraConfigurationListener() {
                    @Override
                    public Object onConfigureCamera(int numAttempts, Object current) {
                        // The settings ask for raw; the test passes only if preview still starts,
                        // since await asserts on it.
                        return "imageFormat=raw";
                    }

                    @Override
                    public Point onConfigureResolution(int rotation) {
                        return new Point(640, 480);
                    }
                }).build();
        showView();
        final Camera2Wrapper wrapper = Camera2Wrapper.get();
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return wrapper.isPreviewing();
            }
        });
    }

    @Test
    public void levelChoice() throws Exception {
        CameraManager manager = app.getSystemService(CameraManager.class);
        // A back camera at LEGACY level alone makes isCamera2Available false.
        describeCamera(manager, "0", CameraMetadata.LENS_FACING_BACK, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        assertFalse(CameraWrapperBase.isCamera2Available());
        // Clears the cached camera descriptions, so the FULL camera registered next is the one
        // seen.
        configurator().reset();
        shadowOf(manager).removeCamera("0");
        describeCamera(manager, "0", CameraMetadata.LENS_FACING_BACK, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        build(CameraHelper.CameraLevel.Camera2, null);
        assertTrue(CameraWrapperBase.useCamera2());

        // While a file named forceCamera1API exists in the app's files directory, Camera2 counts
        // as unavailable.
        File marker = new File(app.getFilesDir(), "forceCamera1API");
        assertTrue(marker.createNewFile());
        assertFalse(CameraWrapperBase.isCamera2Available());
        assertTrue(marker.delete());

        // Clearing instance lets the next build install a new wrapper.
        CameraWrapperBase.instance = null;
        build(CameraHelper.CameraLevel.Camera1, null);
        assertTrue(CameraWrapperBase.get() instanceof CameraWrapper);
        // Quit here because tearDown quits only the worker of the wrapper still installed, and
        // instance is replaced below.
        quitWorker();

        CameraWrapperBase.instance = null;
        // With this device model set, a request for Camera2 still gets the Camera1 wrapper.
        ShadowBuild.setModel("HTC U Play");
        build(CameraHelper.CameraLevel.Camera2, null);
        assertTrue(CameraWrapperBase.get() instanceof CameraWrapper);
    }

    @Test
    public void workerCommandStates() throws Throwable {
        CameraHelper helper = openCamera1();
        Camera camera = camera1();
        CameraWrapper wrapper = CameraWrapper.get();

        // opened: focus is dropped
        helper.stopPreview();
        helper.triggerCenterFocus();
        idleWorker();
        // stopPreview ran before the focus request on the worker, so the request found the camera
        // opened but not previewing and was dropped.
        assertFalse(shadowOf(camera).isPreviewing());
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());

        // previewing: a close stops the preview and releases the camera
        helper.startPreview();
        idleWorker();
        assertTrue(shadowOf(camera).isPreviewing());
        // The asserts follow with no idling, so close acts at once rather than through the worker.
        wrapper.close();
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(camera1());
    }

    @Test
    public void camera1ConfigurationFailureLeavesNoCameraHeld() throws Throwable {
        CameraHelper.Builder().setCameraLevel(CameraHelper.CameraLevel.Camera1)
                .setConfigurationListener(new CameraConfigurationListener() {
                    @Override
                    public Object onConfigureCamera(int numAttempts, Object current) {
                        // A configuration listener that throws: the open must then release the
                        // camera it took.
                        throw new IllegalStateException("no parameters");
                    }

                    @Override
                    public Point onConfigureResolution(int rotation) {
                        return new Point(640, 480);
                    }
                }).build();
        showView();
        idleWorker();
        assertNull(camera1());
    }

    @Test
    public void withoutPermissionNoCameraOpens() throws Throwable {
        // With the permission denied, the open that follows must not get a camera.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        assertFalse(CameraHelper.haveCameraPermission());

        openCamera1();
        assertNull(camera1());
    }
}
