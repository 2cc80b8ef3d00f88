/*
 * Robolectric tests for DMSDetectorView: how it builds its children from XML attributes, how those
 * children follow layouts and settings, the help-prompt cycle, controls that reach the camera
 * wrapper, and how reader results and errors pass through the resolver to a DISResultListener.
 * initialize always fails the licence check, so pastTheLicence installs the view's own resolve
 * listener and a Resolver aimed at a local ResolverService. It then returns the view's reader
 * listener so tests can feed results straight in. The results listener and error callback append
 * strings to seen, which awaitSeen waits on while idling the main looper. tearDown uninitializes
 * every built view and stops the service.
 */
package com.talbemex.dis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbemex.capture.camera.CameraSurfaceView;
import com.talbemex.capture.camera.CameraWrapperBase;
import com.talbemex.dis.interfaces.DISResultListener;
import com.talbemex.dis.view.RegionMaskView;
import com.talbemex.dis.view.SpinnerView;
import com.talbemex.dms.R;
import com.talbemex.dms.internal.ReaderResultAggregator;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.resolve.ClientInfo;
import com.talbemex.dms.internal.resolve.ResolverApi;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.readers.ResultListener;
import com.talbemex.dms.resolver.ResolveListener;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.Resolver;
import com.talbemex.stubserver.ResolverService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DMSDetectorViewTest {
    /**
     * The one path written to payoffs.json, so it is the only watermark the service answers with a
     * payoff.
     */
    private static final String WATERMARK = "GC41.KE.WOM1.v5.00000000000AB12C";
    /**
     * A QR payload prefix; eachSourceKeepsItsLastPayload resolves it with no service URL.
     */
    private static final String QR = "Barcode.QRCODE.QR.v1.https://example.com/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private ResolverService service;
    /**
     * Every view built, so tearDown can uninitialize each one.
     */
    private final List<DMSDetectorView> views = new ArrayList<>();
    /**
     * Entries from the listeners and the error callback in arrival order; tests compare it as a
     * whole list.
     */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        for (DMSDetectorView v : views) {
            v.uninitialize();
        }
        if (service != null) {
            service.stop();
        }
    }

    /** Records what the view hands its DISResultListener; returns the payloads to resolve. */
    private final DISResultListener results = new DISResultListener() {
        // Returns every payload, so all of them go on to be resolved.
        @Override
        public List<Payload> onAudioResult(ReaderResult result) {
            seen.add("audio " + result.getPayloads().get(0).getPayloadString());
            return result.getPayloads();
        }

        @Override
        public List<Payload> onImageResult(ReaderResult result) {
            seen.add("image " + result.getPayloads().get(0).getPayloadString());
            return result.getPayloads();
        }

        @Override
        public void onResolved(ResolvedContent content) {
            seen.add("resolved " + content.getPayload().getPayloadString());
        }
    };

    /**
     * getDeclaredField looks only at target's own class, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * Past the licence check (which initialize cannot pass): the view's own ResolveListener on a
     * Resolver built by its package-private constructor for the service at url, and the view's
     * listeners. Returns the ResultListener the view gives its readers.
     */
    private ResultListener pastTheLicence(DMSDetectorView v, String password, String url) throws Exception {
        // Called only for its side effects: with no key it reports the licence error, which the
        // clear below removes.
        v.initialize(DMSDetectorView.All_Symbologies, null, results, (error, message) -> seen.add(error + ": " + message));
        seen.clear();
        ResolveListener listener = null;
        // Tries nested classes $1, $2 and so on until one implements ResolveListener; a gap before
        // that throws ClassNotFoundException.
        for (int i = 1; listener == null; i++) {
            Class<?> c = Class.forName(DMSDetectorView.class.getName() + "$" + i);
            if (ResolveListener.class.isAssignableFrom(c)) {
                // The first constructor takes the enclosing view as its only argument.
                Constructor<?> k = c.getDeclaredConstructors()[0];
                k.setAccessible(true);
                listener = (ResolveListener) k.newInstance(v);
            }
        }
        Constructor<Resolver> k = Resolver.class.getDeclaredConstructor(ResolverApi.class, ClientInfo.class, ResolveListener.class);
        k.setAccessible(true);
        set(v, "resolver", k.newInstance(new ResolverApi("user", password, url), new ClientInfo(activity), listener));
        set(v, "resultListener", results);
        // readerResultListener is what the view gives its readers, so calling it acts like a
        // reader reporting.
        Field f = DMSDetectorView.class.getDeclaredField("readerResultListener");
        f.setAccessible(true);
        return (ResultListener) f.get(v);
    }

    private void startService() throws Exception {
        File data = folder.newFolder();
        // Maps WATERMARK to an OK result with one payoff; the service accepts user "user" with
        // password "secret".
        Files.write(new File(data, "payoffs.json").toPath(), ("{\"" + WATERMARK + "\": {\"Result\":\"OK\",\"PayloadPath\":\""
                + WATERMARK + "\",\"Payoffs\":[{\"Title\":\"Page\",\"Content\":\"https://example.com/p\"}]}}").getBytes("UTF-8"));
        service = ResolverService.start(0, "user", "secret", data);
    }

    private static ReaderResult read(String... paths) {
        // One payload per path, each with an empty dictionary; with no paths the result holds no
        // payloads, as eachSourceKeepsItsLastPayload uses.
        ReaderResultAggregator result = new ReaderResultAggregator();
        for (String path : paths) {
            result.addMetadata(new Payload(path), new DataDictionary(), true);
        }
        return result;
    }

    /** Runs the main looper until the listeners have seen n things, then a little longer. */
    private void awaitSeen(int n) throws InterruptedException {
        // Up to 5 s; sleeping lets work on other threads progress, and idling delivers what it
        // posted to the main looper.
        for (long end = System.currentTimeMillis() + 5000; seen.size() < n && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The extra 100 ms and idle catch anything that arrives after the n-th entry, so the count
        // check fails on extras as well as on shortfalls.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(seen.toString(), n, seen.size());
    }

    /** Builds the view from attributes (R.attr id, value pairs) and lays it out at 400 x 1000. */
    private DMSDetectorView build(Object... attrs) {
        org.robolectric.android.AttributeSetBuilder b = Robolectric.buildAttributeSet();
        // attrs alternate id and value; an odd count reads past the end and throws.
        for (int i = 0; i < attrs.length; i += 2) {
            b.addAttribute((Integer) attrs[i], (String) attrs[i + 1]);
        }
        DMSDetectorView v = new DMSDetectorView(activity, b.build());
        views.add(v);
        layOut(v, 1000);
        return v;
    }

    private static void layOut(View v, int height) {
        // EXACTLY specs force a width of 400 and the given height whatever the view asks for.
        v.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 400, height);
    }

    private static void idle(long ms) {
        // idleFor moves the clock ahead by ms and runs the tasks due by then, so idle(0) runs only
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return activity.getString(id);
    }

    @Test
    public void builtFromAttributesPutsItsChildrenInPlace() {
        DMSDetectorView v = build(R.attr.showHelpPrompts, "true", R.attr.visualizerType, "microphone",
                R.attr.visualizerLocation, "topRight", R.attr.showDetectRegion, "true",
                R.attr.centerOffsetVertical, "-10");
        FrameLayout frame = (FrameLayout) v.getChildAt(0);
        assertTrue(frame.getChildAt(0) instanceof CameraSurfaceView);
        assertTrue(frame.getChildAt(1) instanceof SpinnerView);
        assertTrue(frame.getChildAt(2) instanceof ProgressBar);
        // The progress spinner stays hidden until a result is being resolved.
        assertEquals(View.INVISIBLE, frame.getChildAt(2).getVisibility());
        assertTrue(frame.getChildAt(3) instanceof RegionMaskView);
        assertEquals(1000, frame.getHeight());

        View visualizer = v.findViewById(R.id.visualizer);
        TextView help = v.findViewById(R.id.help_textview);
        assertTrue(v.findViewById(R.id.viz_circle) instanceof ImageView);
        assertTrue(v.findViewById(R.id.viz_microphone) instanceof ImageView);
        // top right, the help text centred below it
        assertEquals(400 - 8, visualizer.getRight());
        assertEquals(8, visualizer.getTop());
        assertTrue(help.getTop() >= visualizer.getBottom());
        // The help text's centre is within 1 of 200, half the width.
        assertEquals(200, (help.getLeft() + help.getRight()) / 2, 1);
        // -10 % of the height moves the spinner up
        assertEquals(-100f, frame.getChildAt(2).getTranslationY(), 0.01f);
    }

    @Test
    public void childViewsFollowNewLayoutsAndSettings() throws Exception {
        DMSDetectorView v = build(R.attr.centerOffsetVertical, "-10", R.attr.showDetectRegion, "true");
        FrameLayout frame = (FrameLayout) v.getChildAt(0);
        SpinnerView aim = (SpinnerView) frame.getChildAt(1);
        // The aiming view gets the same -100 offset as the spinner.
        assertEquals(-100f, aim.getTranslationY(), 0.01f);

        // a new height moves the aiming view and the spinner to -10 % of it, not by it once more
        layOut(v, 800);
        // 800 * -10 / 100 = -80; the offset is worked out from the height each time, whereas
        // adding it again to -100 would give -180.
        assertEquals(-80f, aim.getTranslationY(), 0.01f);
        assertEquals(-80f, frame.getChildAt(2).getTranslationY(), 0.01f);
        // progress is a percent of the aiming view's height
        aim.setProgress(-20);
        // -20 % of 800 is -160, so the aiming view fills the 800 height here.
        assertEquals(-160f, aim.getTranslationY(), 0.01f);

        // a new region clears its own pixels at the next layout
        RegionMaskView mask = (RegionMaskView) frame.getChildAt(3);
        // The region is given in fractions of the view: 0.25..0.75 of 400 x 800 gives x 100..300
        // and y 200..600, the Rect checked below.
        mask.setRegion(new RectF(0.25f, 0.25f, 0.75f, 0.75f));
        layOut(v, 800);
        // bounds is private, so it is read by reflection.
        Field bounds = RegionMaskView.class.getDeclaredField("bounds");
        bounds.setAccessible(true);
        assertEquals(new Rect(100, 200, 300, 600), bounds.get(mask));
    }

    @Test
    public void initializeIsRefusedByTheLicenceCheck() {
        DMSDetectorView v = build();
        try {
            // Before initialize, setting a region throws the not-initialized ReaderException.
            v.setImageDetectionRegion(new RectF(0.1f, 0.1f, 0.9f, 0.9f));
            fail();
        } catch (ReaderException e) {
            assertEquals(text(R.string.error_dms_reader_not_initialized), e.getMessage());
        }
        // initialize returns false and reports exactly one error, with the invalid-key text,
        // through the callback.
        assertFalse(v.initialize(DMSDetectorView.All_Symbologies, null, null, (error, message) -> seen.add(error + ": " + message)));
        assertEquals(List.of("Invalid_License_Key: " + text(R.string.error_dms_invalid_key)), seen);
        // A failed initialize still leaves the view uninitialized.
        try {
            v.setImageDetectionRegion(new RectF(0.1f, 0.1f, 0.9f, 0.9f));
            fail();
        } catch (ReaderException expected) {
        }
    }

    @Test
    public void helpPromptsCycleEverySixSecondsUntilStopped() {
        DMSDetectorView v = build(R.attr.showHelpPrompts, "true");
        TextView help = v.findViewById(R.id.help_textview);
        // start shows the first prompt at once.
        v.start();
        assertEquals(text(R.string.prompt_distance), help.getText().toString());
        // At 5.9 s the first prompt is still showing.
        idle(5900);
        assertEquals(text(R.string.prompt_distance), help.getText().toString());
        idle(700);   // faded out and in again
        // The second prompt, with alpha back at 1 once the fade has finished.
        assertEquals(text(R.string.prompt_light), help.getText().toString());
        assertEquals(1f, help.getAlpha(), 0f);
        // Each further 6.6 s step moves on by one prompt, and after the third the cycle returns to
        // the first.
        idle(6600);
        assertEquals(text(R.string.prompt_focus), help.getText().toString());
        idle(6600);
        assertEquals(text(R.string.prompt_distance), help.getText().toString());

        // The new texts replace the cycle; the first of them shows after the fade.
        v.setHelpPromptText(R.string.title_expanded_fresh, R.string.title_smart_label);
        idle(600);
        assertEquals(text(R.string.title_expanded_fresh), help.getText().toString());
        idle(6600);
        assertEquals(text(R.string.title_smart_label), help.getText().toString());
        // After stop the cycle halts, and 30 s later the text is unchanged.
        v.stop();
        idle(30000);
        assertEquals(text(R.string.title_smart_label), help.getText().toString());
    }

    @Test
    public void controlsChangeTheViewAndReachTheCamera() throws Exception {
        // With the spinner turned off, a custom spinner is attached further down.
        DMSDetectorView v = build(R.attr.showSpinner, "false");
        FrameLayout frame = (FrameLayout) v.getChildAt(0);

        // showDetectRegion adds a RegionMaskView as the frame's last child; turning it off hides
        // the view rather than removing it.
        v.showDetectRegion(activity, true);
        View region = frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(region instanceof RegionMaskView);
        v.showDetectRegion(activity, false);
        assertEquals(View.INVISIBLE, region.getVisibility());

        View aim = new View(activity);
        // The custom aiming view takes the SpinnerView's place at index 1 in the frame.
        v.setAimingView(aim, null);
        assertFalse(frame.getChildAt(1) instanceof SpinnerView);
        assertSame(frame, aim.getParent());
        ProgressBar spin = new ProgressBar(activity);
        v.setSpinner(spin, null);
        // A new spinner starts invisible, like the built-in one.
        assertEquals(View.INVISIBLE, spin.getVisibility());
        v.setShowAimingView(false);
        // The visibility change is posted, so idle(0) runs it before the check.
        idle(0);
        assertEquals(View.INVISIBLE, aim.getVisibility());
        v.setShowAimingView(true);
        idle(0);
        assertEquals(View.VISIBLE, aim.getVisibility());

        // the camera the helper drives, recording what reaches it
        Field current = CameraWrapperBase.class.getDeclaredField("instance");
        current.setAccessible(true);
        Object camera = current.get(null);
        current.set(null, new CameraWrapperBase() {
            @Override
            public void setTorch(boolean on) {
                seen.add("torch " + on);
            }

            @Override
            public void triggerCenterFocus() {
                seen.add("center focus");
            }
        });
        try {
            v.setTorchOn(true);
            // A tap while tap focus is on asks for center focus; after setTapFocusState(false) the
            // second tap asks nothing, so seen holds exactly two entries.
            frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
            v.setTapFocusState(false);
            frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        } finally {
            current.set(null, camera);
        }
        assertEquals(List.of("torch true", "center focus"), seen);

        // one dialog at a time: the next shows once OK dismissed the last
        v.showError("Title", "Error text");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Error text", shadowOf(dialog).getMessage().toString());
        v.showMsg("Other", "Message text");
        // While the first dialog is up, the second message opens no new dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // OK dismisses the dialog, and idle(0) runs the dismissal so that the next message can
        // show.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        v.showMsg("Other", "Message text");
        assertEquals("Message text", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void attributesAreClampedAndPlaceTheVisualizer() {
        FrameLayout frame = (FrameLayout) build(R.attr.centerOffsetVertical, "40").getChildAt(0);
        // Clamped: 40 and -40 both move the spinner by 250, a quarter of the 1000 height, so the
        // offset is capped at 25 %.
        assertEquals(250f, frame.getChildAt(2).getTranslationY(), 0.01f);
        frame = (FrameLayout) build(R.attr.centerOffsetVertical, "-40").getChildAt(0);
        assertEquals(-250f, frame.getChildAt(2).getTranslationY(), 0.01f);

        // below the help text: the top corner gives up its top edge to the text
        DMSDetectorView v = build(R.attr.showHelpPrompts, "true", R.attr.visualizerType, "microphone",
                R.attr.visualizerLocation, "topLeft", R.attr.visualizerBelowHelp, "true");
        View visualizer = v.findViewById(R.id.visualizer);
        TextView help = v.findViewById(R.id.help_textview);
        // The visualizer keeps its 8 margin from the left edge.
        assertEquals(8, visualizer.getLeft());
        assertEquals(8, help.getTop());
        assertTrue(visualizer.getTop() >= help.getBottom());

        // without help prompts, below-help is dropped; bottom corners stay at the bottom
        v = build(R.attr.visualizerType, "microphone", R.attr.visualizerLocation, "bottomRight",
                R.attr.visualizerBelowHelp, "true");
        visualizer = v.findViewById(R.id.visualizer);
        // A bottom corner keeps a margin of 8 from both the bottom and the right edge.
        assertEquals(1000 - 8, visualizer.getBottom());
        assertEquals(400 - 8, visualizer.getRight());
        // Without help prompts no help text view is created.
        assertNull(v.findViewById(R.id.help_textview));

        // a bottom visualizer leaves the top edge to the help text; "none" inflates no visualizer
        v = build(R.attr.showHelpPrompts, "true", R.attr.visualizerType, "microphone", R.attr.visualizerLocation, "bottomLeft");
        assertEquals(8, v.findViewById(R.id.help_textview).getTop());
        v = build(R.attr.showHelpPrompts, "true", R.attr.visualizerType, "none");
        assertNull(v.findViewById(R.id.visualizer));
        assertEquals(8, v.findViewById(R.id.help_textview).getTop());
    }

    @Test
    public void readerResultsAreResolvedOnce() throws Exception {
        startService();
        DMSDetectorView v = build();
        FrameLayout frame = (FrameLayout) v.getChildAt(0);
        View aim = frame.getChildAt(1);
        View spinner = frame.getChildAt(2);
        ResultListener reader = pastTheLicence(v, "secret", service.getUrl());
        v.start();
        // idle(0) runs the work that start posted.
        idle(0);

        reader.onReaderResult(read(WATERMARK), BaseReader.ResultType.Image);
        // Runs only the first posted task: the spinner shows and the aiming view hides while
        // resolving, before any answer arrives.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.INVISIBLE, aim.getVisibility());
        // The image report and its resolution; afterwards the spinner is hidden and the aiming
        // view is back.
        awaitSeen(2);
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        assertEquals(View.VISIBLE, aim.getVisibility());

        // A repeated image read of the same watermark is reported but not resolved again, while
        // the same watermark from audio is resolved, which adds three entries in all.
        reader.onReaderResult(read(WATERMARK), BaseReader.ResultType.Image);
        reader.onReaderResult(read(WATERMARK), BaseReader.ResultType.Audio);
        awaitSeen(5);
        // clearReadCache forgets the last payloads, so the same watermark resolves again.
        v.clearReadCache();
        reader.onReaderResult(read(WATERMARK), BaseReader.ResultType.Image);
        awaitSeen(7);
        String image = "image " + WATERMARK, resolved = "resolved " + WATERMARK;
        assertEquals(List.of(image, resolved, image, "audio " + WATERMARK, resolved, image, resolved), seen);
    }

    @Test
    public void errorsAreMappedToDisErrors() throws Exception {
        startService();
        DMSDetectorView v = build();
        ResultListener reader = pastTheLicence(v, "wrong", service.getUrl());
        v.start();
        // The wrong password makes the service's refusal arrive as a licence error, the entry
        // after the image report.
        reader.onReaderResult(read(WATERMARK), BaseReader.ResultType.Image);
        awaitSeen(2);
        assertEquals("Invalid_License_Key: " + text(R.string.error_dms_invalid_key), seen.get(1));

        v = build();
        reader = pastTheLicence(v, "secret", service.getUrl());
        v.start();
        // A watermark missing from payoffs.json comes back as a Network_Error with the
        // invalid-response text.
        reader.onReaderResult(read("GC41.KE.WOM1.v5.0000000000000001"), BaseReader.ResultType.Image);
        awaitSeen(2);
        assertEquals("Network_Error: " + text(R.string.error_dms_resolver_invalid_response), seen.get(1));

        seen.clear();
        // Reader errors are mapped by kind: a licence error stays a licence error, an audio format
        // error becomes Audio_Reader_Error and a region error becomes Camera_Reader_Error.
        reader.onError(BaseReader.ReaderError.Error_Invalid_License_Key, BaseReader.ResultType.Image);
        reader.onError(BaseReader.ReaderError.Error_Unsupported_Audio_Format, BaseReader.ResultType.Audio);
        reader.onError(BaseReader.ReaderError.Error_Invalid_Image_Region, BaseReader.ResultType.Image);
        assertEquals(List.of("Invalid_License_Key: " + text(R.string.error_dms_invalid_key),
                "Audio_Reader_Error: " + text(R.string.error_dms_reader_audio_unsupported_audio_config),
                "Camera_Reader_Error: " + text(R.string.error_dms_reader_invalid_image_region)), seen);

        // without an error listener an error shows as a dialog
        v.uninitialize();
        // After uninitialize the error falls back to a dialog titled with the resolve-error title.
        reader.onError(BaseReader.ReaderError.Error_Missing_Module, BaseReader.ResultType.Image);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.error_dis_title_resolve), shadowOf(dialog).getTitle().toString());
        assertEquals(text(R.string.error_dms_reader_missing_module), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void eachSourceKeepsItsLastPayload() throws Exception {
        DMSDetectorView v = build(R.attr.showSpinner, "false");
        View aim = ((FrameLayout) v.getChildAt(0)).getChildAt(1);
        // barcodes resolve without the service
        ResultListener reader = pastTheLicence(v, "secret", "");
        v.start();
        // Image a, b, a each differ from the previous image payload, so all three resolve; of
        // audio a, a only the first resolves, so the 9 entries are 5 reports plus 4 resolutions.
        reader.onReaderResult(read(QR + "a"), BaseReader.ResultType.Image);
        reader.onReaderResult(read(QR + "b"), BaseReader.ResultType.Image);
        reader.onReaderResult(read(QR + "a"), BaseReader.ResultType.Image);
        reader.onReaderResult(read(QR + "a"), BaseReader.ResultType.Audio);
        reader.onReaderResult(read(QR + "a"), BaseReader.ResultType.Audio);
        // nothing read, or detection off: the listener is not asked
        reader.onReaderResult(read(), BaseReader.ResultType.Image);
        v.setDetectionEnabled(false);
        reader.onReaderResult(read(QR + "c"), BaseReader.ResultType.Image);
        reader.onReaderResult(read(QR + "c"), BaseReader.ResultType.Audio);
        awaitSeen(9);
        String a = "resolved " + QR + "a";
        // Only the resolutions are compared, and sorting removes any dependence on their arrival
        // order.
        assertEquals(List.of(a, a, a, "resolved " + QR + "b"),
                seen.stream().filter(e -> e.startsWith("resolved")).sorted().collect(Collectors.toList()));
        // without a spinner the aiming view stays up while resolving
        assertEquals(View.VISIBLE, aim.getVisibility());
    }
}
