/*
 * Runs an AppMetricsTracker against a local ResolverService and checks the metric names the
 * service receives. Initializing sends one appstart, and each payload kind is then sent once,
 * however often a payload of that kind is reported.
 */
package com.talbemex.dms.imported.utils;

import static org.junit.Assert.assertEquals;

import com.talbemex.dms.SdkSession;
import com.talbemex.dms.internal.License;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;
import com.talbemex.stubserver.ResolverService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppMetricsTrackerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    /** Waits until the service holds count metrics. */
    private static List<String> metrics(ResolverService service, int count) throws InterruptedException {
        // Polls for up to 500 × 10 ms, about 5 s, and returns whatever has arrived, so a shortfall
        // shows up in the caller's assertEquals rather than as a timeout.
        for (int i = 0; i < 500 && service.getMetrics().size() < count; i++) {
            Thread.sleep(10);
        }
        return service.getMetrics();
    }

    @Test
    public void appStartAndEachPayloadKindAreSentOnce() throws Exception {
        // Port 0 lets the service take a free port; the credentials match the ones given to the
        // session below.
        ResolverService service = ResolverService.start(0, "user", "secret", folder.newFolder());
        try {
            // a session past the licence check; SdkSession keeps user, password and server by position
            Constructor<SdkSession> constructor = SdkSession.class.getDeclaredConstructor(
                    String.class, String.class, String.class, License.Status.class);
            constructor.setAccessible(true);
            AppMetricsTracker tracker = new AppMetricsTracker();
            tracker.initialize(constructor.newInstance("user", "secret", service.getUrl(), License.Status.Valid));
            assertEquals(Arrays.asList("appstart"), metrics(service, 1));

            Payload watermark = new Payload("GC41.KE.WOM1.v5.00000000000AB12C");
            Payload barcode = new Payload("Barcode.CODE128.C128.v1.AB-123");
            tracker.reportPayload(watermark);
            tracker.reportPayload(barcode);
            // Waits for wmimage and barcode before repeating those payloads, so the repeats are
            // sent only after the first ones have been counted.
            metrics(service, 3);
            tracker.reportPayload(watermark);
            tracker.reportPayload(barcode);
            // the tracker's single worker sends in order, so this one comes after any repeat
            tracker.reportPayload(new Payload("AUDIO.KE.AWM1.v1.0001"));
            // The repeated payloads add nothing, which leaves four names in the order they were
            // first reported.
            assertEquals(Arrays.asList("appstart", "wmimage", "barcode", "wmaudio"), metrics(service, 4));
        } finally {
            service.stop();
        }
    }
}
