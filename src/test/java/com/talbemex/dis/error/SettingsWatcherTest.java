/*
 * Checks that a SettingsWatcher restarts a running CameraSurfaceView only when the camera settings
 * KB file gets a new kbVersion, not just a new modification time. The test opens a Camera1 camera
 * through CameraWrapper, rewrites the KB file, and compares Camera objects before and after. It
 * runs the worker and main loopers by hand to see which Camera object is live.
 */
package com.talbemex.dis.error;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.HandlerThread;

import com.talbemex.capture.camera.CameraHelper;
import com.talbemex.capture.camera.CameraSurfaceView;
import com.talbemex.capture.camera.CameraWrapper;
import com.talbemex.capture.camera.CameraWrapperBase;
import com.talbemex.dms.internal.SdkInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsWatcherTest {

    private static void writeKb(File file, String kbVersion) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(("{\"kbVersion\":\"" + kbVersion + "\"}").getBytes());
        out.close();
    }

    /**
     * Idling the wrapper's worker looper and then the main looper lets pending open or close work
     * finish before the private camera field is read. A different object afterwards means the
     * camera was reopened.
     */
    private static Camera idleCamera() {
        HandlerThread worker = ReflectionHelpers.getField(CameraWrapper.get(), "workerThread");
        shadowOf(worker.getLooper()).idle();
        ShadowLooper.idleMainLooper();
        return ReflectionHelpers.getField(CameraWrapper.get(), "camera");
    }

    @Test
    public void newKbVersionRestartsTheRunningCamera() throws Exception {
        Robolectric.setupContentProvider(SdkInitProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Clears the wrapper singleton so this test gets a fresh instance rather than one left
        // over from an earlier test.
        ReflectionHelpers.setStaticField(CameraWrapperBase.class, "instance", null);
        File kb = new File(app.getDir("camerasettings", Context.MODE_PRIVATE), "CameraSettingsKB_Android.json");
        writeKb(kb, "1");
        // A fixed old timestamp, so the later setLastModified(2000) is a clear change.
        kb.setLastModified(1000);

        CameraHelper.Builder().setCameraLevel(CameraHelper.CameraLevel.Camera1).build();
        CameraSurfaceView view = new CameraSurfaceView(app);
        view.startCamera();
        Camera running = idleCamera();
        assertTrue(view.isCameraRunning());

        // Nothing else is called on the watcher, so it is already watching once constructed.
        SettingsWatcher watcher = new SettingsWatcher(app, view);
        // a new timestamp on the same version restarts nothing, and the watching goes on
        kb.setLastModified(2000);
        // Waits in real time for the watcher to see the new timestamp; the camera must still be
        // the same object, since the version is unchanged.
        Thread.sleep(1500);
        assertSame(running, idleCamera());
        writeKb(kb, "2");
        // Polls for up to 500 × 10 ms, about 5 s, until a new Camera object replaces the first
        // one.
        for (int i = 0; i < 500 && idleCamera() == running; i++) {
            Thread.sleep(10);
        }
        watcher.stop();

        assertNotSame(running, idleCamera());
        assertTrue(view.isCameraRunning());
        view.stopCamera();
        ((HandlerThread) ReflectionHelpers.getField(CameraWrapper.get(), "workerThread")).quit();
    }
}
