/*
 * Exercises Manager's camera settings KB handling. A KB is passed as the CameraKbJson reader
 * option, and rules are matched on the device's hardware string. A rule's width, height and
 * settings are applied to Camera.Parameters or to a settings string. A KB is also downloaded from
 * a local ResolverService named in the manifest meta-data. setUp clears the Manager and
 * KbUpdateStatus singletons so each test loads its own KB, and it opens a shadow camera that
 * tearDown releases.
 */
package com.talbemex.dms.readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;

import com.talbemex.dis.error.KbVersionReader;

import com.talbemex.dms.imported.rules.KbUpdateStatus;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.stubserver.ResolverService;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraKbManagerTest {
    /**
     * The format arguments are the rule name, a hardware substring, the width, the height and a
     * key=value settings string.
     */
    private static final String RULE = "{\"ruleName\":\"%s\",\"hardware\":{\"contains\":[\"%s\"]},\"actions\":[{\"action\":\"a\","
            + "\"parameters\":{\"width\":\"%s\",\"height\":\"%s\",\"settings\":\"%s\"}}]}";
    private Camera camera;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
        ReflectionHelpers.setStaticField(Manager.class, "instance", null);
        ReflectionHelpers.setStaticField(KbUpdateStatus.class, "instance", null);
        camera = Camera.open();
    }

    @After
    public void tearDown() {
        camera.release();
    }

    private static Manager withKb(String... rules) {
        ReaderOptions options = new ReaderOptions();
        options.setValue("CameraKbJson", "{\"kbVersion\":\"7\",\"rules\":[" + String.join(",", rules) + "]}");
        // Constructing a BaseReader with these options is what hands the KB to the shared Manager;
        // the anonymous subclass exists only for that side effect.
        new BaseReader(0, options) { };
        return Manager.getInstance();
    }

    @Test
    public void recommendsFromTheMatchingRuleOfTheOptionKb() {
        // Robolectric's hardware string contains lectric and not Pixel, so Robo is the matching
        // rule.
        Manager manager = withKb(String.format(RULE, "Other", "Pixel", 640, 480, "imageFormat=raw"),
                String.format(RULE, "Robo", "lectric", 1200, 700, "sensitivityThreshold=800"));
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        shadowOf(parameters).addSupportedPreviewSize(1920, 1080);

        // The same Parameters object comes back, changed in place. Of the two supported sizes,
        // 1280 × 720 is chosen for the rule's 1200 × 700, and the settings pair becomes a
        // parameter.
        assertSame(parameters, manager.getRecommendedCameraParameters(0, parameters));
        assertEquals(1280, parameters.getPreviewSize().width);
        assertEquals("800", parameters.get("sensitivityThreshold"));
        // Given a string instead of Parameters, the manager returns the rule's settings string
        // itself.
        assertEquals("sensitivityThreshold=800", manager.getRecommendedCameraParameters(0, ""));
        // The resolution is the rule's width and height as given, not the supported size picked
        // above.
        assertEquals(new Point(1200, 700), manager.getRecommendedResolution(0));
        assertEquals("7", manager.getCameraSettingsKBVersion());
        assertEquals("Robo", manager.getCameraSettingsKBCurrentRuleName());
    }

    @Test
    public void noMatchingRuleLeavesParametersAsTheyWere() {
        Manager manager = withKb(String.format(RULE, "Other", "Pixel", 640, 480, "imageFormat=raw"));
        Camera.Parameters parameters = camera.getParameters();
        String before = parameters.flatten();

        // Comparing the flatten() output before and after shows that no parameter changed; a
        // string argument is likewise returned as passed.
        assertEquals(before, ((Camera.Parameters) manager.getRecommendedCameraParameters(0, parameters)).flatten());
        assertEquals("x=1", manager.getRecommendedCameraParameters(0, "x=1"));
        assertNull(manager.getCameraSettingsKBCurrentRuleName());
    }

    private static File kbFile() {
        return new File(RuntimeEnvironment.getApplication().getDir("camerasettings", Context.MODE_PRIVATE), "CameraSettingsKB_Android.json");
    }

    /** Starts the service stand-in on a free loopback port and names its KB URL in the manifest meta-data. */
    private static ResolverService serveKb(File dataDir) throws Exception {
        ResolverService service = ResolverService.start(0, "u", "p", dataDir);
        Context context = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.talbemex.CameraKbUrl", service.getUrl() + "/camerakb");
        // Writes the meta-data straight into the shadow package info, where the SDK looks up the
        // KB URL by name.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        return service;
    }

    @Test
    public void dailyUpdateDownloadsTheKbAndManagerReloadsIt() throws Exception {
        // The data directory is resolved against the working directory; the KB it serves has
        // version 2.0 and a rule named RobolectricDevice.
        ResolverService service = serveKb(new File("stubs/server/data"));
        try {
            long start = System.currentTimeMillis();
            Manager manager = Manager.getInstance();
            // The first recommendation request starts the background update, and the loop below
            // waits for it.
            manager.getRecommendedCameraParameters(0, "");
            KbUpdateStatus status = KbUpdateStatus.getInstance();
            // Polls for up to 100 × 50 ms, about 5 s, for the update to finish.
            for (int i = 0; i < 100 && !status.hasUpdate(); i++) {
                Thread.sleep(50);
            }
            assertTrue(status.getLastUpdateTime() >= start);
            assertEquals("2.0", KbVersionReader.readKbVersion(kbFile().getPath()));
            assertEquals("sensitivityThreshold=800", manager.getRecommendedCameraParameters(0, ""));
            assertEquals("RobolectricDevice", manager.getCameraSettingsKBCurrentRuleName());
        } finally {
            service.stop();
        }
    }
}
