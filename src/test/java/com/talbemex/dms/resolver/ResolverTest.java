/*
 * Robolectric tests of Resolver against a local ResolverService that serves responses from a
 * payoffs.json written to a temporary folder for each test. Each Resolver is built from a real
 * ResolverApi and ResolverExecutor plus a ResolveDispatcher subclass. The subclass hands every
 * outcome to the base class and then puts it in a queue, so a test can wait for a worker's result
 * and then idle the main looper to run the listener. The listener asserts it runs on the main
 * looper and records what it receives. The tests check that outcomes are delivered only between
 * start and stop, how service failures map to errors, and that barcode payloads resolve without a
 * request.
 */
package com.talbemex.dms.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.resolve.ClientInfo;
import com.talbemex.dms.internal.resolve.ResolveDispatcher;
import com.talbemex.dms.internal.resolve.ResolverApi;
import com.talbemex.dms.internal.resolve.ResolverExecutor;
import com.talbemex.dms.payload.Payload;
import com.talbemex.stubserver.ResolverService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ResolverTest {
    /**
     * Served with two payoffs, a service id and product details.
     */
    private static final String WATERMARK = "GC41.KE.WOM1.v5.00000000000AB12C";
    /**
     * Served with an empty Payoffs array, which ResolvedContent rejects.
     */
    private static final String BAD_BODY = "GC41.KE.WOM1.v5.00000000000AB12D";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ResolverService service;
    /**
     * Written only on the main looper, by the listener.
     */
    private final List<Object> delivered = new ArrayList<>();
    /**
     * Written on the resolver's worker side and read by the test thread, hence a blocking queue.
     */
    private final BlockingQueue<Object> dispatched = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(SdkInitProvider.class);
        File data = folder.newFolder();
        // payoffs.json maps each payload path to the body served for it.
        Files.write(new File(data, "payoffs.json").toPath(), ("{\"" + WATERMARK + "\": {\"Result\":\"OK\",\"PayloadPath\":\"" + WATERMARK
                + "\",\"ServiceId\":\"s1\",\"Payoffs\":[{\"Title\":\"Page\",\"Content\":\"https://example.com/p\"},"
                + "{\"Title\":\"SmartLabel\",\"Content\":\"https://example.com/s\"}],\"ProductDetails\":{\"Name\":\"Tea\"}},"
                + "\"" + BAD_BODY + "\": {\"Result\":\"OK\",\"PayloadPath\":\"" + BAD_BODY + "\",\"Payoffs\":[]}}").getBytes("UTF-8"));
        // The service accepts the user and password given here; a wrong password maps to
        // Error_Invalid_License_Key below.
        service = ResolverService.start(0, "user", "secret", data);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /** Resolver as the package builds it, with a dispatcher that also tells when a result was posted. */
    private Resolver resolver(String password, String url) {
        ResolveListener listener = new ResolveListener() {
            @Override
            public void onError(Payload payload, Resolver.ResolveError error) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                delivered.add(error);
            }

            @Override
            public void onPayloadResolved(ResolvedContent content) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                delivered.add(content);
            }
        };
        ResolveDispatcher dispatcher = new ResolveDispatcher(listener) {
            @Override
            public void dispatchContent(ResolvedContent content) {
                // super runs first, so an outcome is in the queue only after the base dispatcher
                // has handled it.
                super.dispatchContent(content);
                dispatched.add(content);
            }

            @Override
            public void dispatchError(Payload payload, Resolver.ResolveError error) {
                super.dispatchError(payload, error);
                dispatched.add(error);
            }
        };
        ResolverApi api = new ResolverApi("user", password, url);
        return new Resolver(new ResolverExecutor(2, api, new ClientInfo(SdkInitProvider.getAppContext())), dispatcher);
    }

    /** Resolves, waits for the worker to post the outcome and runs the main looper. */
    private Object resolve(Resolver resolver, String path) throws InterruptedException {
        resolver.resolve(new Payload(path));
        // Waits up to 5 s for the outcome; null means nothing was dispatched, and the next line
        // fails.
        Object outcome = dispatched.poll(5, TimeUnit.SECONDS);
        assertNotNull(outcome);
        // Runs what was posted to the main looper, which is where the listener is called.
        shadowOf(Looper.getMainLooper()).idle();
        return outcome;
    }

    private Object started(Resolver resolver, String path) throws InterruptedException {
        resolver.start();
        resolve(resolver, path);
        // Exactly one outcome must reach the listener.
        assertEquals(1, delivered.size());
        // Removed, so delivered is empty again for the next call.
        return delivered.remove(0);
    }

    @Test
    public void watermarkResolvedThroughServiceOnlyWhileStarted() throws Exception {
        Resolver resolver = resolver("secret", service.getUrl());
        resolve(resolver, WATERMARK);
        // Before start the outcome is dispatched but never reaches the listener.
        assertTrue(delivered.isEmpty());

        ResolvedContent content = (ResolvedContent) started(resolver, WATERMARK);
        assertEquals(new Payload(WATERMARK), content.getPayload());
        assertEquals(2, content.getContentItems().size());
        // SmartLabel comes first even though it is second in payoffs.json, so the Page item is at
        // index 1.
        assertEquals(ContentItem.Category.SmartLabel, content.getContentItems().get(0).getCategory());
        assertEquals("https://example.com/p", content.getContentItems().get(1).getContent());
        assertTrue(content.getIsProductDetailAvailable());
        // ServiceId s1 becomes the correlation key.
        assertEquals("s1", content.getCorrelationKey());

        resolver.stop();
        resolve(resolver, WATERMARK);
        assertTrue(delivered.isEmpty());
        resolver.release();
    }

    @Test
    public void serviceErrorsAreMapped() throws Exception {
        assertEquals(Resolver.ResolveError.Error_Invalid_License_Key, started(resolver("wrong", service.getUrl()), WATERMARK));
        Resolver resolver = resolver("secret", service.getUrl());
        // This path is not in payoffs.json.
        assertEquals(Resolver.ResolveError.Error_Invalid_Response, started(resolver, "GC41.KE.WOM1.v5.0000000000000001"));
        // a 200 whose body ResolvedContent rejects
        assertEquals(Resolver.ResolveError.Error_Invalid_Response, started(resolver, BAD_BODY));
        service.stop();
        // With the service stopped the same request ends as a network error.
        assertEquals(Resolver.ResolveError.Error_Network, started(resolver, WATERMARK));
    }

    private String localContent(String path) throws InterruptedException {
        // no server URL: any request would end in Error_Network
        return ((ResolvedContent) started(resolver("secret", ""), path)).getContentItems().get(0).getContent();
    }

    @Test
    public void barcodesResolveLocally() throws Exception {
        assertEquals("https://example.com/a.b?c=1", localContent("Barcode.QRCODE.QR.v1.https://example.com/a.b?c=1"));
        // Text that is not a URL becomes a shopping search with spaces as plus signs.
        assertEquals("https://www.google.com/search?q=hello+world&tbm=shop", localContent("Barcode.QRCODE.QR.v1.hello world"));
        assertEquals("https://www.google.com/search?q=AB-123&tbm=shop", localContent("Barcode.CODE128.C128.v1.AB-123"));
        // The leading 01 and the two leading zeros of 00012345678905 are dropped, leaving the 12
        // digits 012345678905.
        assertEquals("https://www.google.com/search?q=012345678905&tbm=shop", localContent("Barcode.DATABAR.DB.v1.0100012345678905"));
    }

    @Test
    public void resultsPostedBeforeStopAreDropped() throws Exception {
        Resolver resolver = resolver("secret", service.getUrl());
        resolver.start();
        resolver.resolve(new Payload(WATERMARK));
        // The outcome has been dispatched before stop is called.
        assertNotNull(dispatched.poll(5, TimeUnit.SECONDS));
        resolver.stop();
        // The delivery queued before stop runs now, but the listener does not receive it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(delivered.isEmpty());
        // Starting again delivers normally.
        assertTrue(started(resolver, WATERMARK) instanceof ResolvedContent);
    }
}
