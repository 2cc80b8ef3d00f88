/*
 * Runs the app start under Robolectric and prints what the runtime recorded. It first checks that
 * the application's onCreate reached the runtime, then sets up the scanner activity. Next it
 * prints every record entry and each TypeManager activation, and finally draws the decor view into
 * a PNG.
 */
package calbera;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import draveria.TalbemexBarcodeScanner;

import mono.android.Runtime;
import mono.android.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The app's start: Robolectric creates calbera.MainApplication from the manifest, which starts the
 * runtime stand-in, and launches draveria.TalbemexBarcodeScanner. It prints what the runtime
 * registered, bound, called and activated, and saves a screenshot as target/app-start.png.
 *
 * <p>Run it with {@code mvn -B test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // Robolectric creates the application before the test body runs, so its onCreate call must
        // already appear in the record here.
        assertTrue(Arrays.asList(Runtime.record()).contains("call calbera.MainApplication.n_onCreate"));

        TalbemexBarcodeScanner activity = Robolectric.buildActivity(TalbemexBarcodeScanner.class).setup().get();

        for (String line : Runtime.record()) {
            System.out.println(line);
        }
        // The list is locked while it is read, as PeersTest also does. Each entry holds the
        // managed type name, the signature, the peer and its argument array, in that order.
        synchronized (TypeManager.activations) {
            for (Object[] a : TypeManager.activations) {
                System.out.println("activate " + a[0] + " (" + a[1] + ") for " + a[2].getClass().getName()
                        + " " + Arrays.toString((Object[]) a[3]));
            }
        }

        View root = activity.getWindow().getDecorView();
        // setup() has laid out the view, so its size is used. A zero width or height would make
        // createBitmap throw IllegalArgumentException.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/app-start.png");
        // mkdirs creates target when it is absent. Its false result, when the directory already
        // exists, is ignored.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
