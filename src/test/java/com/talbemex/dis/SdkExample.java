/*
 * Runs an Activity hosting a DMSDetectorView through a whole lifecycle under Robolectric. The
 * activity is both the result listener and the error listener, and it prints each callback it
 * gets. The single test sets up the SDK provider and the camera permission, then drives the
 * activity to resumed. It tries a detection region and reads the help prompt before and after
 * moving the main looper's clock forward. Last, it renders the window over black to a PNG and
 * tears the activity down.
 */
package com.talbemex.dis;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.talbemex.dis.interfaces.DISErrorListener;
import com.talbemex.dis.interfaces.DISResultListener;
import com.talbemex.dms.R;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.resolver.ResolvedContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The SDK's example: an Activity hosting a {@link DMSDetectorView} as the view's class comment
 * describes (initialize in onCreate, start in onResume, stop in onPause, uninitialize in
 * onDestroy). Robolectric plays the device and the layout inflater. It prints what the listeners
 * receive and saves a screenshot as target/sdk-example.png.
 *
 * <p>Run it with {@code mvn -B test -Dtest=SdkExample}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkExample {

    /** What an app's layout XML would give the view. */
    static AttributeSet layoutAttributes() {
        // The values are strings, as layout XML would hold them, and onCreate hands them to the
        // view's two-argument constructor; the vertical centre offset is negative.
        return Robolectric.buildAttributeSet()
                .addAttribute(R.attr.showHelpPrompts, "true")
                .addAttribute(R.attr.visualizerType, "microphone")
                .addAttribute(R.attr.visualizerLocation, "topRight")
                .addAttribute(R.attr.showDetectRegion, "true")
                .addAttribute(R.attr.centerOffsetVertical, "-10")
                .build();
    }

    public static class ScanActivity extends Activity implements DISResultListener, DISErrorListener {
        DMSDetectorView detector;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The view is built in code from the attribute set rather than inflated from a layout.
            detector = new DMSDetectorView(this, layoutAttributes());
            setContentView(detector);
            // The activity implements both listener interfaces, so it is passed for each. The
            // returned flag is only printed, and the lifecycle carries on even when it is false.
            boolean ok = detector.initialize(DMSDetectorView.All_Symbologies, null, this, this);
            System.out.println("initialize: " + ok);
        }

        @Override
        protected void onResume() {
            super.onResume();
            detector.start();
        }

        @Override
        protected void onPause() {
            // Stop comes before super.onPause, mirroring onResume, where start comes after
            // super.onResume.
            detector.stop();
            super.onPause();
        }

        @Override
        protected void onDestroy() {
            detector.uninitialize();
            super.onDestroy();
        }

        @Override
        public List<Payload> onImageResult(ReaderResult result) {
            // Every payload is printed, but only the result's new payloads are returned to the
            // caller.
            System.out.println("onImageResult: " + result.getPayloads());
            return result.getNewPayloads();
        }

        @Override
        public List<Payload> onAudioResult(ReaderResult result) {
            System.out.println("onAudioResult: " + result.getPayloads());
            return result.getNewPayloads();
        }

        @Override
        public void onResolved(ResolvedContent content) {
            System.out.println("onResolved: " + content.getPayload());
        }

        @Override
        public void onError(DMSDetectorView.DISError error, String message) {
            System.out.println("onError: " + error + ": " + message);
        }
    }

    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(SdkInitProvider.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // setup() runs create, start, postCreate, resume and visible, so the detector is already
        // initialized and started when the next line reads it.
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        DMSDetectorView view = controller.get().detector;
        try {
            // A refused region surfaces as a ReaderException, which is printed rather than failing
            // the test.
            view.setImageDetectionRegion(new RectF(0.2f, 0.2f, 0.8f, 0.8f));
        } catch (ReaderException e) {
            System.out.println("setImageDetectionRegion: " + e.getMessage());
        }

        TextView help = view.findViewById(R.id.help_textview);
        System.out.println("help prompt: " + help.getText());
        // idleFor advances the main looper's clock by 6.6 s and runs every message that falls due
        // by then, so a prompt change posted with a delay shows up in the second print.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6600));
        System.out.println("help prompt after 6 s: " + help.getText());

        View root = controller.get().getWindow().getDecorView();
        // The window's views are drawn into a bitmap of their own first, so they can be laid over
        // a black background below.
        Bitmap views = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(views));
        // over black, where the camera preview (which Robolectric does not draw) would be
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(views, 0, 0, null);
        File png = new File("target/sdk-example.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the compressor ignores the quality value 100.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());

        // Pausing and destroying run onPause and onDestroy, which stop and then uninitialize the
        // detector.
        controller.pause().stop().destroy();
    }
}
