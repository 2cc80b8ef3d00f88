/*
 * Robolectric tests of ImageReader on bitmaps: a QR code drawn from a ZXing matrix and an EAN-13
 * drawn by the support helper are read, and the reader is checked against its option and symbology
 * rules, its cache of seen payloads, its detection region and its handling of inverted bars. Every
 * reader is built through the reader() helper, which stores it in a field so tearDown can release
 * it. A test that builds a second reader releases the first one itself. Failures are checked by
 * the localized ReaderException message.
 */
package com.talbemex.dms.readers.image;

import static com.talbemex.dms.readers.ReaderTestSupport.bitmap;
import static com.talbemex.dms.readers.ReaderTestSupport.build;
import static com.talbemex.dms.readers.ReaderTestSupport.ean13;
import static com.talbemex.dms.readers.ReaderTestSupport.options;
import static com.talbemex.dms.readers.ReaderTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talbemex.dms.R;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader.ImageDetectionType;
import com.talbemex.dms.readers.BaseReader.ReaderError;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ReaderResult;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageReaderTest {
    /**
     * Symbology bits: 0x40 selects EAN-13 and 0x10000 selects QR in these tests.
     */
    private static final int EAN13 = 0x40, QR = 0x10000;
    /**
     * The 13 drawn digits 4006381333931 come back as 14 with a leading zero, 04006381333931.
     */
    private static final String GTIN_PATH = "Barcode.EAN13.1D.v1.04006381333931";
    private ImageReader reader;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    @After
    public void tearDown() {
        if (reader != null) reader.release();
    }

    /**
     * Always sets OptionEntry4 to 1, which lifts the rule that the Talbemex image symbology be
     * included, and then applies the extra arguments as name/value pairs. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private ImageReader reader(int mask, String... options) throws ReaderException {
        ReaderOptions o = options("OptionEntry4", "1");
        for (int i = 0; i < options.length; i += 2) o.setValue(options[i], options[i + 1]);
        // Overwrites the field without releasing an earlier reader, so callers that build twice
        // release in between.
        reader = build(ImageReader.class, mask, ImageDetectionType.Default, false, o);
        return reader;
    }

    private static Bitmap eanBitmap() {
        // A 400 by 100 bitmap whose bars, per the read-region check, span roughly x 58 to 342.
        return bitmap(ean13("4006381333931", 400, 100), 400, 100);
    }

    /**
     * Passes only when a ReaderException carries exactly the resource's text. Other exceptions,
     * and the AssertionError from fail, are not caught and fail the test.
     */
    private static void assertThrows(int resId, ThrowingRunnable r) {
        try {
            r.run();
            fail("no ReaderException");
        } catch (ReaderException e) {
            assertEquals(text(resId), e.getMessage());
        }
    }

    /**
     * Lets the lambdas throw the checked ReaderException, which Runnable cannot.
     */
    private interface ThrowingRunnable {
        void run() throws ReaderException;
    }

    @Test
    public void readsQrCodeFromBitmap() throws Exception {
        BitMatrix m = new QRCodeWriter().encode("HELLO-QR-42", BarcodeFormat.QR_CODE, 240, 240);
        Bitmap b = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        // Copies the 240 by 240 matrix into opaque black and white pixels, the ARGB_8888 form
        // processBitmap accepts.
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 240; x++) b.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);

        // the QR bit is not a 1D read type, so OptionEntry3 is not needed
        ReaderResult result = reader(QR).processBitmap(b);

        // The path is the symbology, the 2D tag and version, then the encoded text unchanged.
        assertEquals("Barcode.QRCODE.2D.v1.HELLO-QR-42", result.getPayloads().get(0).getPayloadString());
        // The first bitmap a new reader processes is numbered frame 1.
        assertEquals(1, result.getFrameNumber());
    }

    @Test
    public void readsEan13AsGtin14WithReadTypeOption() throws Exception {
        ReaderResult result = reader(EAN13, "OptionEntry3", "1", "OptionEntry7", "1").processBitmap(eanBitmap());

        Payload payload = result.getPayloads().get(0);
        assertEquals(GTIN_PATH, payload.getPayloadString());
        // Each payload has a list of metadata dictionaries; the first holds the timing and the
        // corner points.
        DataDictionary metadata = result.getMetadata(payload).get(0);
        assertTrue(metadata.getValue("Elapsed_Barcode") instanceof Long);
        // the corners come back in full-image pixels around the drawn bars (x 58..342)
        for (Point p : (List<Point>) metadata.getValue("ReadRegion")) assertTrue(p.x >= 50 && p.x <= 350);
    }

    @Test
    public void processBitmapRefusesOtherConfigsAndUnallowedReadTypes() throws Exception {
        Bitmap rgb565 = Bitmap.createBitmap(40, 40, Bitmap.Config.RGB_565);
        // The RGB_565 bitmap is refused even with the QR bit set.
        assertThrows(R.string.error_dms_reader_image_unsupported_bitmap_format, () -> reader(QR).processBitmap(rgb565));
        // Released here because the next reader() call replaces the field and tearDown releases
        // only the last reader.
        reader.release();
        // a 1D symbology without OptionEntry3
        assertThrows(R.string.error_dms_reader_image_unsupported_read_type, () -> reader(EAN13).processBitmap(eanBitmap()));
    }

    @Test
    public void symbologyAndOptionRules() {
        // an audio bit in an image reader
        assertThrows(R.string.error_dms_reader_invalid_symbology, () -> reader(QR | 0x1000000));
        // An empty mask has no symbology at all, which is a separate error from an invalid bit.
        assertThrows(R.string.error_dms_reader_no_valid_symbology, () -> reader(0));
        // without OptionEntry4 the Talbemex image symbology is required
        assertThrows(R.string.error_dms_reader_image_talbemex_required,
                () -> build(ImageReader.class, QR, ImageDetectionType.Default, false, null));
        // an unknown watermark sensitivity is refused before any library loads
        assertThrows(R.string.error_dms_reader_invalid_parameter, () -> reader(0x1, "OptionEntry8", "loud"));
    }

    @Test
    public void onlyTheFirstReadOfAPayloadIsNewUntilTheCacheIsCleared() throws Exception {
        reader(EAN13, "OptionEntry3", "1");
        Bitmap b = eanBitmap();

        // The first read of the bitmap lists the payload as new.
        assertEquals(GTIN_PATH, reader.processBitmap(b).getNewPayloads().get(0).getPayloadString());
        ReaderResult again = reader.processBitmap(b);
        // The same payload is still reported on the second read.
        assertEquals(1, again.getPayloads().size());
        // It is no longer new, and the new list is null rather than empty.
        assertNull(again.getNewPayloads());
        reader.clearCache();
        // After clearCache the same payload counts as new again.
        assertEquals(1, reader.processBitmap(b).getNewPayloads().size());
    }

    @Test
    public void detectionRegionRules() throws Exception {
        reader(EAN13, "OptionEntry3", "1");
        // A left edge of 0.6 past a right edge of 0.2 is refused.
        assertEquals(ReaderError.Error_Invalid_Image_Region, reader.setImageDetectionRegion(new RectF(0.6f, 0, 0.2f, 1)));
        // A region lying wholly to the right of the frame (1.2 to 1.5) is refused, not clipped.
        assertEquals(ReaderError.Error_Invalid_Image_Region, reader.setImageDetectionRegion(new RectF(1.2f, 0, 1.5f, 1)));
        // non-strict by default: a region past the frame is clipped to it
        RectF wide = new RectF(-0.5f, 0, 0.1f, 1);
        assertEquals(ReaderError.None, reader.setImageDetectionRegion(wide));
        // The caller's RectF is changed in place: its left edge of -0.5 becomes 0.
        assertEquals(new RectF(0, 0, 0.1f, 1), wide);
        // the left tenth holds only the quiet zone, so nothing is read there
        assertNull(reader.processBitmap(eanBitmap()).getPayloads());
        reader.release();

        // With OptionEntry5 set, regions are strict, and the same region past the frame is
        // refused.
        reader(EAN13, "OptionEntry3", "1", "OptionEntry5", "1");
        assertEquals(ReaderError.Error_Invalid_Image_Region, reader.setImageDetectionRegion(new RectF(-0.5f, 0, 0.1f, 1)));
    }

    @Test
    public void invertedBarcodesAreReadUnlessOptionEntry1IsZero() throws Exception {
        byte[] grey = ean13("4006381333931", 400, 100);
        // Bitwise NOT turns each grey value v into 255 - v, giving light bars on a dark ground.
        for (int i = 0; i < grey.length; i++) grey[i] = (byte) ~grey[i];
        Bitmap inverted = bitmap(grey, 400, 100);

        assertEquals(GTIN_PATH, reader(EAN13, "OptionEntry3", "1").processBitmap(inverted).getPayloads().get(0).getPayloadString());
        reader.release();
        // With OptionEntry1 at 0 the inverted bars give no payloads.
        assertNull(reader(EAN13, "OptionEntry3", "1", "OptionEntry1", "0").processBitmap(inverted).getPayloads());
    }
}
