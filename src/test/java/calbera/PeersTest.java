/*
 * Checks that the Java peers hand control to the managed runtime by reading two logs,
 * TypeManager.activations and Runtime.record. Constructing each peer must add exactly one
 * activation that names its managed type and constructor signature and carries the very argument
 * objects passed in. Every callback invoked on a peer must then add one "call" entry to the
 * record. Activations are matched by peer identity. Calls are compared only from a mark taken
 * after the activity is set up, so app start entries cannot interfere.
 */
package calbera;

import static com.talbemex.dms.readers.ReaderTestSupport.build;
import static com.talbemex.dms.readers.ReaderTestSupport.ean13;
import static com.talbemex.dms.readers.ReaderTestSupport.options;
import static com.talbemex.dms.readers.ReaderTestSupport.yuvFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.text.SpannableString;

import com.myscan.advertisementmanager;
import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.readers.BaseReader.ImageDetectionType;
import com.talbemex.dms.readers.image.VideoCaptureReader;
import com.talbemex.dms.resolver.Resolver;

import dorlano.AdvertisementManagerBinder;
import dorlano.ImageViewerDialog;
import dorlano.StreamMediaDataSource;
import draveria.TalbemexBarcodeScanner;
import fenrifen.CustomSpannableStringBuilder;
import mono.android.Runtime;
import mono.android.TypeManager;
import mono.com.talbemex.dis.interfaces.DISErrorListenerImplementor;
import mono.com.talbemex.dis.interfaces.DISNotifyListenerImplementor;
import mono.com.talbemex.dis.interfaces.DISResultListenerImplementor;
import mono.com.talbemex.dms.readers.ResultListenerImplementor;
import mono.com.talbemex.dms.resolver.ResolveListenerImplementor;
import syrinix.BaseDrawerLayoutView_1;
import valredor.CloseApplicationDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PeersTest {
    /**
     * These pieces assemble the managed type names. For example, ADS + "StreamMediaDataSource" +
     * SHARED gives "Mdc.MyScan.Shared.Droid.Advertisements.StreamMediaDataSource,
     * Mdc.MyScan.Shared.Droid", and DMS finishes the listener implementor names.
     */
    private static final String SHARED = ", Mdc.MyScan.Shared.Droid";
    private static final String ADS = "Mdc.MyScan.Shared.Droid.Advertisements.";
    private static final String DMS = "Implementor, TalbemexDMS";

    /** A view of the app made from the generic base, as the managed side would declare one. */
    public static class DrawerView extends BaseDrawerLayoutView_1 {
    }

    /**
     * Picks the activations whose peer slot, index 2, is this exact object, compared by identity.
     * The lock is held while scanning.
     */
    private static List<Object[]> activations(Object peer) {
        List<Object[]> found = new ArrayList<>();
        synchronized (TypeManager.activations) {
            for (Object[] a : TypeManager.activations) if (a[2] == peer) found.add(a);
        }
        return found;
    }

    /**
     * Requires exactly one activation for the peer, with the given type and signature. Each
     * argument must be the same object by identity. The tests pass "" with no args for peers built
     * without arguments.
     */
    private static void activated(Object peer, String type, String signature, Object... args) {
        List<Object[]> found = activations(peer);
        assertEquals(1, found.size());
        assertEquals(type, found.get(0)[0]);
        assertEquals(signature, found.get(0)[1]);
        Object[] passed = (Object[]) found.get(0)[3];
        assertEquals(args.length, passed.length);
        for (int i = 0; i < args.length; i++) assertSame(args[i], passed[i]);
    }

    @Test
    public void appStartsTheRuntimeOnceAndItsOnCreateReachesTheHandler() {
        // record is read before this test does anything, so its last entry is the onCreate that
        // Robolectric triggered.
        List<String> record = Arrays.asList(Runtime.record());
        // Robolectric made MainApplication and called its onCreate before this test
        assertEquals("call calbera.MainApplication.n_onCreate", record.get(record.size() - 1));
        // Registration and method binding must each occur exactly once, so the runtime start is
        // not repeated.
        assertEquals(1, Collections.frequency(record, "register calbera.MainApplication as Calbera.MainApplication, Calbera"));
        assertEquals(1, Collections.frequency(record, "bind calbera.MainApplication.n_onCreate()V"));

        TalbemexBarcodeScanner scanner = Robolectric.buildActivity(TalbemexBarcodeScanner.class).setup().get();
        // Setting up the activity must activate the scanner's managed type with an empty
        // signature.
        activated(scanner, "Mdc.BarcodeScanner.Talbemex.TalbemexBarcodeScanner, Mdc.BarcodeScanner.Talbemex", "");
    }

    @Test
    public void eachPeerActivatesItsManagedTypeAndItsCallbacksReachTheHandlers() throws Exception {
        // Set up before any SDK object is built, since SDK code such as ReaderException reads its
        // context through SdkInitProvider.getAppContext.
        Robolectric.setupContentProvider(SdkInitProvider.class);
        TalbemexBarcodeScanner scanner = Robolectric.buildActivity(TalbemexBarcodeScanner.class).setup().get();
        // callsSince reads from this index, so only calls made by the steps below are compared.
        int mark = Runtime.record().length;

        byte[] data = {1, 2, 3};
        StreamMediaDataSource source = new StreamMediaDataSource(data);
        advertisementmanager manager = new advertisementmanager();
        AdvertisementManagerBinder binder = new AdvertisementManagerBinder(manager);
        ImageViewerDialog viewer = new ImageViewerDialog(scanner);
        SpannableString styled = new SpannableString("text");
        CustomSpannableStringBuilder text = new CustomSpannableStringBuilder(styled);
        CloseApplicationDialogFragment fragment = new CloseApplicationDialogFragment();
        DISErrorListenerImplementor errors = new DISErrorListenerImplementor();
        DISResultListenerImplementor results = new DISResultListenerImplementor();
        DISNotifyListenerImplementor notices = new DISNotifyListenerImplementor();
        ResultListenerImplementor readerResults = new ResultListenerImplementor();
        ResolveListenerImplementor resolved = new ResolveListenerImplementor();
        DrawerView drawer = new DrawerView();

        // Arguments are compared by identity, so each peer must forward the objects it received.
        // For example, source must pass on the same data array and binder the same manager.
        activated(source, ADS + "StreamMediaDataSource" + SHARED, "System.Byte[], mscorlib", data);
        activated(manager, ADS + "AdvertisementManager" + SHARED, "");
        activated(binder, ADS + "AdvertisementManagerBinder" + SHARED, ADS + "AdvertisementManager" + SHARED, manager);
        activated(viewer, ADS + "ImageViewerDialog" + SHARED, "Android.Content.Context, Mono.Android", scanner);
        activated(text, "Mdc.MyScan.Shared.Droid.Utils.CustomSpannableStringBuilder" + SHARED, "Java.Lang.ICharSequence, Mono.Android", styled);
        activated(fragment, "Mdc.MyScan.Shared.Droid.Dialogs.CloseApplicationDialogFragment" + SHARED, "");
        activated(errors, "Com.Talbemex.Dis.Interfaces.IDISErrorListener" + DMS, "");
        activated(results, "Com.Talbemex.Dis.Interfaces.IDISResultListener" + DMS, "");
        activated(notices, "Com.Talbemex.Dis.Interfaces.IDISNotifyListener" + DMS, "");
        activated(readerResults, "Com.Talbemex.Dms.Readers.IResultListener" + DMS, "");
        activated(resolved, "Com.Talbemex.Dms.Resolver.IResolveListener" + DMS, "");
        // the managed subclass activates its own type; the base peer leaves it alone
        assertEquals(0, activations(drawer).size());

        // Initializing the detector view with mask 0x40, which is Image_1D_EAN13, and null options
        // must fail. That failure is the first expected call,
        // DISErrorListenerImplementor.n_onError.
        assertFalse(new DMSDetectorView(scanner, null).initialize(0x40, null, results, errors));
        // The EAN-13 reader (mask 0x40) reports to readerResults. Decoding one rendered 400 by 100
        // YUV frame must produce exactly one n_onReaderResult call, the second expected entry.
        VideoCaptureReader reader = build(VideoCaptureReader.class, 0x40, ImageDetectionType.Default, false,
                options("OptionEntry3", "1", "OptionEntry4", "1"), readerResults, null);
        reader.processImageFrame(yuvFrame(ean13("4006381333931", 400, 100), 400, 100));
        reader.release();
        // show and dismiss must yield ImageViewerDialog.n_onCreate, then
        // MediaPlayerDialog.n_onStop, in that order.
        viewer.show();
        viewer.dismiss();
        fragment.onCreateDialog(null);
        fragment.onDestroy();
        source.getSize();
        source.readAt(0, new byte[1], 0, 1);
        source.close();
        // Each lifecycle call on the subclass must reach the matching n_ method of the generic
        // base peer, in call order.
        drawer.onCreate(new Bundle());
        drawer.onStart();
        drawer.onPause();
        drawer.onBackPressed();
        drawer.onRequestPermissionsResult(1, new String[] {"android.permission.CAMERA"}, new int[] {0});
        drawer.onStop();
        drawer.onDestroy();
        // Null and empty arguments are enough, because only the arrival of each callback at its
        // handler is checked, not what it carries.
        scanner.onImageResult(null);
        scanner.onAudioResult(null);
        scanner.onResolved(null);
        scanner.onError(DMSDetectorView.DISError.NoCamera, "");
        results.onImageResult(null);
        results.onAudioResult(null);
        results.onResolved(null);
        notices.onCameraAvailable();
        resolved.onError(null, Resolver.ResolveError.Error_Network);
        resolved.onPayloadResolved(null);

        String[] record = Runtime.record();
        // The list must match the call order exactly. callsSince drops entries that do not start
        // with "call ", such as the activations made while the peers were constructed.
        assertEquals(Arrays.asList(
                "call mono.com.talbemex.dis.interfaces.DISErrorListenerImplementor.n_onError",
                "call mono.com.talbemex.dms.readers.ResultListenerImplementor.n_onReaderResult",
                "call dorlano.ImageViewerDialog.n_onCreate",
                "call dorlano.MediaPlayerDialog.n_onStop",
                "call valredor.CloseApplicationDialogFragment.n_onCreateDialog",
                "call valredor.CloseApplicationDialogFragment.n_onDestroy",
                "call dorlano.StreamMediaDataSource.n_getSize",
                "call dorlano.StreamMediaDataSource.n_readAt",
                "call dorlano.StreamMediaDataSource.n_close",
                "call syrinix.BaseDrawerLayoutView_1.n_onCreate",
                "call syrinix.BaseDrawerLayoutView_1.n_onStart",
                "call syrinix.BaseDrawerLayoutView_1.n_onPause",
                "call syrinix.BaseDrawerLayoutView_1.n_onBackPressed",
                "call syrinix.BaseDrawerLayoutView_1.n_onRequestPermissionsResult",
                "call syrinix.BaseDrawerLayoutView_1.n_onStop",
                "call syrinix.BaseDrawerLayoutView_1.n_onDestroy",
                "call draveria.TalbemexBarcodeScanner.n_onImageResult",
                "call draveria.TalbemexBarcodeScanner.n_onAudioResult",
                "call draveria.TalbemexBarcodeScanner.n_onResolved",
                "call draveria.TalbemexBarcodeScanner.n_onError",
                "call mono.com.talbemex.dis.interfaces.DISResultListenerImplementor.n_onImageResult",
                "call mono.com.talbemex.dis.interfaces.DISResultListenerImplementor.n_onAudioResult",
                "call mono.com.talbemex.dis.interfaces.DISResultListenerImplementor.n_onResolved",
                "call mono.com.talbemex.dis.interfaces.DISNotifyListenerImplementor.n_onCameraAvailable",
                "call mono.com.talbemex.dms.resolver.ResolveListenerImplementor.n_onError",
                "call mono.com.talbemex.dms.resolver.ResolveListenerImplementor.n_onPayloadResolved"),
                callsSince(record, mark));
    }

    /**
     * Returns the "call " entries from index mark onward, in their recorded order. A mark equal to
     * the record's length gives an empty list.
     */
    private static List<String> callsSince(String[] record, int mark) {
        List<String> calls = new ArrayList<>();
        for (int i = mark; i < record.length; i++) if (record[i].startsWith("call ")) calls.add(record[i]);
        return calls;
    }
}
