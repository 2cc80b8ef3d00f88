/*
 * Robolectric tests of VideoCaptureReader fed YUV camera frames. Results reach a listener that
 * asserts the image result type and appends them in order to a list. One test reads the same
 * EAN-13 frame twice to check the new-payload rule and which result carries the frame. The other
 * plants a watermark marker in a blank frame and checks the raw payload and its read region.
 * tearDown releases the reader the reader() helper last built.
 */
package com.talbemex.dms.readers.image;

import static com.talbemex.dms.readers.ReaderTestSupport.build;
import static com.talbemex.dms.readers.ReaderTestSupport.ean13;
import static com.talbemex.dms.readers.ReaderTestSupport.mark;
import static com.talbemex.dms.readers.ReaderTestSupport.options;
import static com.talbemex.dms.readers.ReaderTestSupport.yuvFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.RectF;

import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.payload.RawPayload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.BaseReader.ImageDetectionType;
import com.talbemex.dms.readers.BaseReader.ReaderError;
import com.talbemex.dms.readers.BaseReader.ResultType;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.readers.ResultListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureReaderTest {
    /**
     * Filled by the listener in delivery order; one entry is expected per processed frame here.
     */
    private final List<ReaderResult> results = new ArrayList<>();
    private final ResultListener listener = new ResultListener() {
        @Override
        public void onError(ReaderError error, ResultType resultType) {
        }

        @Override
        public void onReaderResult(ReaderResult result, ResultType resultType) {
            assertSame(ResultType.Image, resultType);
            results.add(result);
        }
    };
    private VideoCaptureReader reader;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    @After
    public void tearDown() {
        if (reader != null) reader.release();
    }

    private VideoCaptureReader reader(int mask, ReaderOptions options) throws Exception {
        // The reader is built with the listener above; the result type must be Image for every
        // call.
        reader = build(VideoCaptureReader.class, mask, ImageDetectionType.Default, false, options, listener, null);
        return reader;
    }

    @Test
    public void cameraFramesReportTheBarcodeAsNewOnlyOnTheFirstFrame() throws Exception {
        // 0x40 is EAN-13; OptionEntry3 allows the 1D read and OptionEntry4 drops the
        // Talbemex-image requirement.
        reader(0x40, options("OptionEntry3", "1", "OptionEntry4", "1"));
        byte[] luma = ean13("4006381333931", 400, 100);

        // The same 400 by 100 luma is sent twice as two frames.
        reader.processImageFrame(yuvFrame(luma, 400, 100));
        reader.processImageFrame(yuvFrame(luma, 400, 100));

        assertEquals(2, results.size());
        Payload payload = results.get(0).getPayloads().get(0);
        assertEquals("Barcode.EAN13.1D.v1.04006381333931", payload.getPayloadString());
        // The payload is new only in the first result.
        assertEquals(Arrays.asList(payload), results.get(0).getNewPayloads());
        assertEquals(Arrays.asList(payload), results.get(1).getPayloads());
        assertNull(results.get(1).getNewPayloads());
        // the frame of a detection is kept until the next frame is processed
        assertNull(results.get(0).getImageFrame());
        // The second result carries the earlier frame, whose width matches the 400 px sent.
        assertEquals(400, results.get(1).getImageFrame().getImageData().mWidth);

        // A region with equal left and right edges (0.5 and 0.5) has no width and is refused.
        assertEquals(ReaderError.Error_Invalid_Image_Region, reader.setImageDetectionRegion(new RectF(0.5f, 0.5f, 0.5f, 0.9f)));
    }

    @Test
    public void watermarkMarkerFrameGivesRawPayloadWithReadRegion() throws Exception {
        // 0x1 alone with no options; the Talbemex image symbology needs no OptionEntry4.
        reader(0x1, null);
        // A black 320 by 240 luma plane, one byte a pixel, row by row.
        byte[] luma = new byte[320 * 240];
        String path = "GC41.KE.WOM1.v7.00000BC614E";
        // The offset 80 * 320 + 100 puts the marker at column 100 of row 80.
        mark(luma, 80 * 320 + 100, path);

        reader.processImageFrame(yuvFrame(luma, 320, 240));

        Payload payload = results.get(0).getPayloads().get(0);
        assertTrue(payload instanceof RawPayload);
        assertEquals(path, payload.getPayloadString());
        assertSame(BaseReader.ImageSymbology.Image_Talbemex, payload.getSymbology());
        // the marker pixel (100, 80) at coarse scale 1, fine scale 1: corners 64 px from it
        assertEquals(Arrays.asList(new Point(36, 16), new Point(164, 16), new Point(164, 144), new Point(36, 144)),
                results.get(0).getMetadata(payload).get(0).getValue("ReadRegion"));
        // Unlike the barcode case, this first result already carries a frame.
        assertNotNull(results.get(0).getImageFrame());
    }
}
