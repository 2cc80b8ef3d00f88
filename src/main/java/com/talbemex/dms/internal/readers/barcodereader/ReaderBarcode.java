/*
 * Decodes barcodes from camera frames through a native library and reports the first decoded
 * barcode and its corner points to a ReaderResultAggregator. The constructor loads the library,
 * reads the inverted-read options and calls start, which opens a native session kept in sessionId
 * and passes it those options; stop closes the session. Each readFrame call hands the first image
 * plane and the crop rectangle to nativeReadImage, then feeds the returned JSON through
 * ReadResults into a payload and metadata. imageWidth, imageHeight, offsetX and offsetY carry the
 * frame geometry from readFrame into processDecodedResult.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import android.graphics.Point;
import android.util.Log;

import com.talbemex.capture.camera.HelperCaptureFormat;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.capture.camera.ImagePlane;
import com.talbemex.dms.internal.ReaderResultAggregator;
import com.talbemex.dms.internal.readers.AbstractReader;
import com.talbemex.dms.internal.scheduler.PerfEvent;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.BaseReader.ImageSymbology;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.util.List;

public class ReaderBarcode extends AbstractReader {
    /**
     * isMaskSupported checks against this array, and the same array is passed to the base
     * constructor.
     */
    private static final BaseReader.ImageSymbology[] SUPPORTED_SYMBOLOGIES = new ImageSymbology[]{
                                                    ImageSymbology.Image_1D_UPCA,
                                                    ImageSymbology.Image_1D_UPCE,
                                                    ImageSymbology.Image_1D_EAN13,
                                                    ImageSymbology.Image_1D_EAN8,
                                                    ImageSymbology.Image_1D_Code39,
                                                    ImageSymbology.Image_1D_Code128,
                                                    ImageSymbology.Image_1D_DataBar,
                                                    ImageSymbology.Image_1D_DataBar_Expanded,
                                                    ImageSymbology.Image_QRCode,
                                                    ImageSymbology.Image_1D_ITF_GTIN_14,
                                                    ImageSymbology.Image_1D_ITF_Variable};

    /**
     * Both settings are sent to the native session in start, so changing them later has effect
     * only after a restart.
     */
    private boolean invertedReadEnabled;
	private int invertedReadInterval;

    private int imageWidth;
    private int imageHeight;
    // offset of the cropped read region within the full image
    private int offsetX;
    private int offsetY;

    /**
     * Returns true as soon as one entry of SUPPORTED_SYMBOLOGIES accepts the mask via withinMask,
     * and false for a mask no entry accepts.
     */
    public static boolean isMaskSupported(int mask) {
        boolean maskAllowed = false;
        for (ImageSymbology s : ReaderBarcode.SUPPORTED_SYMBOLOGIES) {
            if (s.withinMask(mask)) {
                maskAllowed = true;
                break;
            }
        }
        return maskAllowed;
    }

    /**
     * The native library is loaded before start because start calls native methods; swapping
     * those steps would fail with UnsatisfiedLinkError.
     */
    public ReaderBarcode(int symbologyMask, ReaderOptions options, boolean asyncMode) throws UnsatisfiedLinkError, SecurityException, ReaderException {
        super("Barcode", Scheduler.ControllerType.Barcode, symbologyMask, options,
                Scheduler.Priority.Medium, SUPPORTED_SYMBOLOGIES, asyncMode);
        applySymbologies();

        System.loadLibrary("ImageBarcode");


        invertedReadEnabled = true;
        invertedReadInterval = 0;
        if(options != null) {
            // A non-numeric value is ignored and the interval stays 0, as it does when options is
            // null or the key is absent.
            String intervalString = options.getValue("InvertedReadInterval");
            if(intervalString != null) {
                Integer value = null;
                try {
                    value = Integer.valueOf(intervalString);
                } catch (NumberFormatException e) {
                    value = null;
                }
                if(value != null) {
                    invertedReadInterval = value;
                }
            }
        }

        // This replaces the true assigned above: inverted reading is off only when isOptionSet
        // reports OptionEntry1 as "0".
        invertedReadEnabled = !ReaderOptions.isOptionSet(options, "OptionEntry1", "0");

        // Zero offsets hold until the first readFrame computes the crop origin.
        offsetX = offsetY = 0;
        // The constructor starts the reader itself, so a new instance already holds a native
        // session.
        start(16);
    }

    @Override
    public void start(long frameTime) throws ReaderException {
        super.start(frameTime);

        // The handle goes into sessionId and is passed to every later native call; stop sets it
        // back to 0 after closing it.
        sessionId = nativeInitialize(symbologyMask);
        nativeSetOptions(sessionId, invertedReadInterval, invertedReadEnabled);
    }

    @Override
    public void stop() {
        super.stop();

        nativeUninitialize(sessionId);
        sessionId = 0;
    }

    @Override
    protected void readFrame(ReaderResultAggregator readerResultAggregator, ImageData imageData, int frameNumber, boolean forceRead) {
        if (!orientationReady){
            updateOrientation();
        }

        // The dictionary is cleared on every frame, including frames skipped below, so values from
        // an earlier frame never reach a later result.
        dictionary.clear();

        // Barcode does not support raw format.
        if (imageData.mImageFormat == HelperCaptureFormat.SENSOR_RAW) {
            return;
        }

        if (isReadyToCapture() || forceRead) {
            readerResultAggregator.addSymbologies(symbologyMask);

            PerfEvent perf = perfController.createEvent(PerfEvent.EventKind.Reading, frameTime);
            imageWidth = imageData.mWidth;
            imageHeight = imageData.mHeight;
            // The crop origin is stored because processDecodedResult adds it to the corner points
            // that the native reader returns.
            offsetX = this.pixelX(imageData.mWidth);
            offsetY = this.pixelY(imageData.mHeight);


            String s = null;
            ImagePlane[] planes = null;
            if (imageData.mImageData instanceof ImagePlane[]) {
                planes = (ImagePlane[])imageData.mImageData;
            }

            if ((planes != null) && (planes.length > 0)) {
                // Only a direct buffer is handed to native code; otherwise s stays null and
                // processDecodedResult reports nothing for this frame.
                if(planes[0].mPlane.isDirect()) {
                    s = nativeReadImage(sessionId, planes[0].mPlane,
                                imageData.mWidth, imageData.mHeight, imageData.mRowBytes,
                                offsetX, offsetY, pixelWidth(imageData.mWidth), pixelHeight(imageData.mHeight),
                                formatToCode(imageData.mImageFormat), frameNumber);
                }
            } else {
                Log.e("ReaderBarcode", "Invalid image format in barcode reader");
            }

            long elapsedMs = perfController.finishEvent(perf);

            if(option7Enabled) {
                dictionary.setValue("Elapsed_Barcode", elapsedMs);
            }

            perf = perfController.createEvent(PerfEvent.EventKind.Buffering, 0);

            // Result handling is timed as a Buffering event, separate from the Reading event
            // finished above.
            this.processDecodedResult(s, readerResultAggregator);

            perfController.finishEvent(perf);
        }
    }

    private void processDecodedResult(String result, ReaderResultAggregator readerResultAggregator) {
        if (result != null) {
            ReadResults rr = new ReadResults();
            if(rr.parse(result)) {
                if (rr.hasBarcodes()) {
                    // The first location is paired with the first barcode; without a location the
                    // barcode is still reported, just with no ReadRegion.
                    BarcodeLocation location = rr.getFirstLocation();

                    DecodedBarcode decodedBarcode = rr.getFirstBarcode();
                    if (decodedBarcode != null) {
                        BarcodePayload barcodePayload = new BarcodePayload(decodedBarcode);
                        Payload payload = new Payload(barcodePayload.getRawPayload());

                        dictionary.setValue("Decode_Barcode", payload.getPayloadString());
                        if(location != null) {
                            List<Point> points = location.getPoints();
                            // Points are shifted in place, so the BarcodeLocation ends up in
                            // full-image coordinates; a corner (10, 20) with crop offset (100, 50)
                            // becomes (110, 70).
                            if(offsetX != 0 || offsetY != 0) {
                                for(Point p : points) {
                                    p.offset(offsetX, offsetY);
                                }
                            }
                            // ReadRegion is set only when anyPointInBounds accepts the shifted
                            // corners against this frame's width and height.
                            if (anyPointInBounds(imageWidth, imageHeight, points)) {
                                dictionary.setValue("ReadRegion", points);
                            }
                        }

                        // The copy is passed instead of the shared dictionary, which readFrame
                        // clears on the next frame.
                        readerResultAggregator.addMetadata(payload, dictionary.copy(),
                                                            currentPayload.replacePayload(payload));
                    }
                }
            }
        }
    }

    /**
     * Private JNI methods declarations
     */
    private native long nativeInitialize(int symbMask);
    private native void nativeUninitialize(long sessionId);
    private native void nativeSetOptions(long nativeSessionId, int iRate, boolean bInverted);
    /**
     * Returns the JSON text that ReadResults.parse expects; the crop rectangle is offsetX,
     * offsetY, pixelWidth and pixelHeight, and iFormat comes from formatToCode.
     */
    private native String nativeReadImage(  long nativeSessionId, Object pData, int iWidth, int iHeight, int iRowBytes,
                                            int iCropX, int iCropY, int iCropWidth, int iCropHeight, int iFormat, int frameNumber);
}
