/*
 * Runs image frames through a native reader library and turns what it finds into payloads and
 * metadata for a ReaderResultAggregator. The constructor maps reader options to fields, loads the
 * native library and calls start, which packs those fields into a text block for nativeInitialize
 * and keeps the returned handle in sessionId. Every later native call passes that handle, and stop
 * releases it. For each frame, readFrame checks the frame format and picks a packed, planar or
 * raw-sensor read. dispatchResults then fills the shared dictionary with each result's values and
 * a rotated square of corners, and hands a copy of it to the aggregator.
 */
package com.talbemex.dms.internal.readers.imagereader;

import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.ColorSpaceTransform;
import android.hardware.camera2.params.RggbChannelVector;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Rational;

import com.talbemex.capture.camera.HelperCaptureFormat;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.capture.camera.ImagePlane;
import com.talbemex.dms.R;
import com.talbemex.dms.internal.ReaderResultAggregator;
import com.talbemex.dms.internal.scheduler.PerfEvent;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.internal.readers.AbstractReader;
import com.talbemex.dms.internal.readers.NativeTalbemexResult;
import com.talbemex.dms.internal.readers.RectRotator;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.payload.RawPayload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ReaderOptionsExtended;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ReaderTalbemex extends AbstractReader {
    private static final BaseReader.ImageSymbology[] SUPPORTED_SYMBOLOGIES = {BaseReader.ImageSymbology.Image_Talbemex};
    /**
     * Unit corners of a square, taken in order around it from (-1,-1); buildRegionCorners scales
     * them by the segment radius and rotates them about the found location.
     */
    private static final List<Point> cornerOffsets = Arrays.asList(new Point(-1, -1), new Point(1, -1), new Point(1, 1), new Point(-1, 1));

    /**
     * Only the ordinal reaches native code (see start), so the order of the Strength constants
     * fixes the integer sent.
     */
    private Strength strength = Strength.Medium;
    private byte[] keyBytes;
    private String keyUser;
    private String keyPass;
    private int imageWidth;
    private int imageHeight;
    /**
     * Stays true unless OptionEntry12 is present and not "1", or sparkles mode turns it off.
     */
    private boolean distanceReadEnabled = true;
    /**
     * These three arrays are allocated on the first raw frame that carries the matching metadata
     * and are reused and overwritten on every later raw frame.
     */
    private float[] colorCorrectionMatrix = null;
    private float[] colorChannelGains = null;
    private Rational[] transformRationals = null;
    /**
     * Set on the first SENSOR_RAW frame and never cleared here; after that, shouldReadFrame and
     * readFrame skip non-raw frames.
     */
    private boolean rawSensorMode = false;
    /**
     * Updated on every shouldReadFrame call; a format change from the previous frame forces a
     * read.
     */
    private HelperCaptureFormat lastImageFormat = HelperCaptureFormat.YUV420;
    private boolean sparklesEnabled;
    private int readScale;
    private int rawReadSize;
    private int sparklesScale;
    private int sparklesOverlap;
    private boolean sparklesDualScale;
    private boolean randomBlockCountEnabled;

    /**
     * Off, Medium and High map to 0, 1 and 2 in nativeInitialize.
     */
    private enum Strength {
        Off, Medium, High
    }

    /**
     * Creates the Talbemex image reader.
     *
     * @param symbologies   - symbology mask to read
     * @param _readerOpts   - reader options
     * @param asyncMode - passed on to the base reader
     */
    public ReaderTalbemex(int symbologies,
                          ReaderOptions _readerOpts,
                          boolean asyncMode) throws UnsatisfiedLinkError, SecurityException, ReaderException {
        super("ImageTalbemex", Scheduler.ControllerType.Talbemex, symbologies, _readerOpts, Scheduler.Priority.Medium, SUPPORTED_SYMBOLOGIES, asyncMode);
        applySymbologies();

        BaseReader.ImageSymbology.Image_Talbemex.withinMask(symbologies);

        // parse options
        if (null != _readerOpts) {
            // If the option is absent, strength keeps its Medium default. Any value other than the
            // three listed throws ReaderException.
            String sensitivitySetting = _readerOpts.getValue("OptionEntry8");
            if (null != sensitivitySetting) {
                switch (sensitivitySetting) {
                    case "OptionValue1": strength = Strength.Off; break;
                    case "OptionValue2": strength = Strength.Medium; break;
                    case "OptionValue3": strength = Strength.High; break;
                    default: throw new ReaderException(R.string.error_dms_reader_invalid_parameter);
                }
            }
        }

        // With plain ReaderOptions the key fields stay null, and String.format in start writes a
        // null keyUser or keyPass as the text "null".
        if (_readerOpts instanceof ReaderOptionsExtended) {

            keyBytes = ((ReaderOptionsExtended) _readerOpts).getValueBytes("OptionEntryKB");
            keyUser = _readerOpts.getValue("OptionEntryUN");
            keyPass = _readerOpts.getValue("OptionEntryPS");
        }

        if (ReaderOptions.isOptionPresent(_readerOpts, "OptionEntry12")) {
            distanceReadEnabled = ReaderOptions.isOptionSet(_readerOpts, "OptionEntry12", "1");
        }

        sparklesEnabled = ReaderOptions.isOptionSet(_readerOpts, "OptionEntry11", "1");
        readScale = ReaderOptions.getIntegerValue(_readerOpts, "OptionEntry14", 0);
        // Defaults when the option is missing: readScale 0, rawReadSize 128, sparklesScale 2 and
        // sparklesOverlap 2.
        rawReadSize = ReaderOptions.getIntegerValue(_readerOpts, "OptionEntry15", 128);
        sparklesScale = ReaderOptions.getIntegerValue(_readerOpts, "OptionEntry16", 2);
        sparklesOverlap = ReaderOptions.getIntegerValue(_readerOpts, "OptionEntry17", 2);
        sparklesDualScale = ReaderOptions.isOptionSet(_readerOpts, "OptionEntry18", "1");
        // Inverted test: the random block count is on unless OptionEntry19 is exactly "0", so a
        // missing option leaves it on.
        randomBlockCountEnabled = !ReaderOptions.isOptionSet(_readerOpts, "OptionEntry19", "0");

        // sparkles mode turns off strength and distance reading; dual scale only applies with sparkles
        if (sparklesEnabled) {
            strength = Strength.Off;
            distanceReadEnabled = false;
        } else {
            sparklesDualScale = false;
        }

        // The native library must be loaded before start calls nativeInitialize.
        System.loadLibrary("ImageWatermark");

        // Runs the overridden start below, which needs the options parsed above and the library
        // loaded.
        start(16L);
    }

    /**
     * returns true if the mask provided contains supported symbologies
     * @param scope Image symbologies to check for
     * @return true if any of the symbologies in the scope is supported by this reader
     */
    public static boolean supportsMask(int scope) {
        // SUPPORTED_SYMBOLOGIES holds one entry, so this returns true exactly when Image_Talbemex
        // is within scope.
        boolean supportIt = false;
        for (final BaseReader.ImageSymbology symbology : SUPPORTED_SYMBOLOGIES)
            if (symbology.withinMask(scope)) {
                supportIt = true;
                break;
            }

        return supportIt;
    }

    /**
     * Starts this reader and initializes the native reader.
     *
     * @param frameTime Frame time passed to the base reader
     * @throws ReaderException Occurs when there's an error starting the reader
     */
    @Override
    public void start(long frameTime) throws ReaderException
    {
        try
        {
            super.start(frameTime);
            // Sparkles already forced distanceReadEnabled to false in the constructor; the extra
            // check keeps that rule if start is called again after fields change.
            boolean effectiveDistanceRead = distanceReadEnabled && !sparklesEnabled;
            // Passed to native code as outputPath, the absolute path of the shared Pictures
            // directory.
            String outputPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    .getAbsolutePath();
            // Builds one key="value" pair per line, ended by CRLF. Booleans appear as true/false,
            // randomBlockCount as 1/0 and readScale as decimal text.
            String optionsFormat = String.format(Locale.US,
                    "enableDistanceRead=\"%s\"\r\nsparkles=\"%s\"\r\nreadScale=\"%s\"\r\nkeyUser=\"%s\"\r\nkeyPass=\"%s\"\r\nrawReadSize=\"%d\"\r\nrandomBlockCount=\"%d\"\r\nsparklesScale=\"%d\"\r\nsparklesOverlap=\"%d\"\r\noutputPath=\"%s\"\r\nsparklesDualScale=\"%s\"\r\n",
                    Boolean.toString(effectiveDistanceRead), Boolean.toString(sparklesEnabled),
                    Integer.toString(readScale), keyUser, keyPass, rawReadSize,
                    randomBlockCountEnabled ? 1 : 0,
                    sparklesScale, sparklesOverlap, outputPath, Boolean.toString(sparklesDualScale));
            // strength.ordinal() sends Off=0, Medium=1 or High=2, and the returned handle is
            // stored for every later native call.
            sessionId = nativeInitialize(symbologyMask, strength.ordinal(), optionsFormat, keyBytes);
        } catch (Exception e) {
            // Exceptions are logged and swallowed here. Errors such as UnsatisfiedLinkError are
            // not caught and propagate.
            final String message = e.getMessage();
            Log.e("ReaderTalbemex", message == null ? e.toString() : message);
        }

        // A failure is reported through sessionId: if no session handle was set, start throws
        // ReaderException.
        if (0 == sessionId)
            throw new ReaderException(R.string.error_dms_reader_internal);
    }

    @Override
    public void stop() {
        super.stop();
        // The native session is released first, then the handle is zeroed so later calls do not
        // reuse it.
        nativeUninitialize(sessionId);
        sessionId = 0L;
    }

    @Override
    public void setRegion(RectF rect) {
        super.setRegion(rect);
        // rect must be non-null. It is forwarded unrotated; readFrame rotates the region for the
        // camera while orientationReady is false.
        nativeSetImageRegion(sessionId, rect.left, rect.top, rect.right, rect.bottom);
    }

    private boolean shouldReadFrame(final ImageData imageData) {

        boolean imageFormatsOk = false;
        boolean imageFormatsCheck = false;

        if (rawSensorMode) {
            if (imageData.mImageFormat == HelperCaptureFormat.SENSOR_RAW) {
                imageFormatsOk = true;
                imageFormatsCheck = true;
            }
        } else {
            if (imageData.mImageFormat == lastImageFormat)
                imageFormatsOk = true;

            imageFormatsCheck = true;
        }

        // Raw mode: SENSOR_RAW frames go through isReadyToCapture() and every other format returns
        // false. Normal mode: a frame in the same format as the last one goes through
        // isReadyToCapture(), and a changed format returns true. For example, with lastImageFormat
        // YUV420, a YUV420 frame asks isReadyToCapture() while an NV21 frame is read at once.
        final boolean shouldRead = imageFormatsOk ? isReadyToCapture() : imageFormatsCheck;
        lastImageFormat = imageData.mImageFormat;
        return shouldRead;
    }

    @Override
    protected void readFrame(ReaderResultAggregator readerResultAggregator, ImageData imageData, int count, boolean isOnDemand) {
        // Set the image region for the reader
        if (!orientationReady) {
            // Rotate quad to match current orientation
            updateOrientation();
            // Runs on each frame while orientationReady is false, sending the camera-rotated
            // region to the native session.
            RectF readZone = RectRotator.rotateForCamera(region);
            nativeSetImageRegion(sessionId, readZone.left, readZone.top, readZone.right, readZone.bottom);
        }

        PerfEvent readingEvent = null;
        try {
            // Runs before the early return, so the aggregator gets the symbology mask even for
            // skipped frames.
            readerResultAggregator.addSymbologies(symbologyMask);

            NativeTalbemexResult[] dmResult = null;
            // The dictionary is cleared for every frame, skipped or not, so values from an earlier
            // frame never reach this frame's metadata.
            dictionary.clear();

            // shouldReadFrame is evaluated first and always runs, so lastImageFormat stays current
            // even on on-demand reads, which bypass the gate.
            if (!shouldReadFrame(imageData) && !isOnDemand)
                return;

            // The perf event is created only after the gate, so skipped frames are not timed.
            readingEvent = perfController.createEvent(PerfEvent.EventKind.Reading, frameTime);

            // capture start reading frame
            imageWidth = imageData.mWidth;
            imageHeight = imageData.mHeight;

            if (imageData.mImageFormat != HelperCaptureFormat.SENSOR_RAW) {
                // Non-raw frames are read only outside raw mode and only when the data is an
                // ImagePlane array; otherwise dmResult stays null and nothing is dispatched.
                if (!rawSensorMode && imageData.mImageData instanceof ImagePlane[]) {
                    ImagePlane[] imagePlanes = (ImagePlane[]) imageData.mImageData;
                    if (imageData.mImageFormat != HelperCaptureFormat.YUV420P) {
                        // Packed formats use plane 0 and the frame's row byte count.
                        dmResult = nativeReadImage(sessionId,
                                formatToCode(imageData.mImageFormat),
                                imagePlanes[0].mPlane,
                                imageData.mWidth,
                                imageData.mHeight,
                                imageData.mRowBytes,
                                count);
                    } else {
                        // YUV420P passes all three planes with their own row and pixel strides, so
                        // padded or interleaved chroma planes can be read.
                        dmResult = nativeReadImagePlanar(sessionId,
                                formatToCode(imageData.mImageFormat),
                                imagePlanes[0].mPlane,
                                imagePlanes[1].mPlane,
                                imagePlanes[2].mPlane,
                                imageData.mWidth,
                                imageData.mHeight,
                                imagePlanes[0].mRowStride,
                                imagePlanes[0].mPixelStride,
                                imagePlanes[1].mRowStride,
                                imagePlanes[1].mPixelStride,
                                imagePlanes[2].mRowStride,
                                imagePlanes[2].mPixelStride,
                                count);
                    }
                }
            } else {

                // From here on the reader stays in raw mode for the rest of its life.
                rawSensorMode = true;

                float[] transform = null;
                float[] gains = null;
                // CaptureResult metadata keys require API 21. On older devices transform and gains
                // stay null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (imageData.mCaptureMeta != null) {
                        final ColorSpaceTransform transformRef = imageData.mCaptureMeta.get(CaptureResult.COLOR_CORRECTION_TRANSFORM);
                        if (transformRef != null) {
                            if (transformRationals == null)
                                transformRationals = new Rational[9];
                            if (colorCorrectionMatrix == null)
                                colorCorrectionMatrix = new float[9];

                            // ColorSpaceTransform copies its 3x3 matrix as nine rationals in
                            // row-major order, and these are converted to floats in the same
                            // order.
                            transformRef.copyElements(transformRationals, 0);
                            for (int i = 0; i < transformRationals.length; i++)
                                colorCorrectionMatrix[i] = transformRationals[i].floatValue();

                            // The native call gets the reused field array, so its contents change
                            // on the next raw frame.
                            transform = colorCorrectionMatrix;
                        }

                        final RggbChannelVector gainsRef = imageData.mCaptureMeta.get(CaptureResult.COLOR_CORRECTION_GAINS);
                        if (gainsRef != null) {
                            if (colorChannelGains == null)
                                colorChannelGains = new float[4];

                            // RggbChannelVector.copyTo writes the four gains in the order R, G
                            // even, G odd, B.
                            gainsRef.copyTo(colorChannelGains, 0);
                            gains = colorChannelGains;
                        }
                    } else {
                        // Without camera metadata, the frame's own transform and gains are used,
                        // but only when both are present.
                        if (imageData.mGains != null && imageData.mTransform != null) {
                            transform = imageData.mTransform;
                            gains = imageData.mGains;
                        }
                    }
                }

                try {
                    // If the data is not an ImagePlane array, the cast throws ClassCastException,
                    // which the outer catch logs.
                    ImagePlane[] imagePlanes = (ImagePlane[]) imageData.mImageData;
                    dmResult = nativeReadImageRaw(sessionId,
                            imagePlanes[0].mPlane,
                            imageData.mWidth,
                            imageData.mHeight,
                            count,
                            transform,
                            gains);
                }
                catch (IllegalStateException e)
                {
                    // ignored; the frame is skipped
                }
            }

            // capture finish reading
            long readingMs = perfController.finishEvent(readingEvent);

            // The elapsed reading time is recorded only when option7Enabled is set.
            if (option7Enabled)
                dictionary.setValue("Elapsed_ImageTalbemex", readingMs);

            PerfEvent outputEvent = perfController.createEvent(PerfEvent.EventKind.Buffering, 0);

            // Runs even when dmResult is null, for example after a skipped IllegalStateException;
            // it then adds nothing.
            dispatchResults(dmResult, readerResultAggregator);

            perfController.finishEvent(outputEvent);
        }
        catch (Exception e)
        {
            final String message = e.getMessage();
            Log.e("ReaderTalbemex", message == null ? e.toString() : message);
        }
    }

    private void dispatchResults(final NativeTalbemexResult[] dmResult, final ReaderResultAggregator readerResultAggregator) {
        if (null != dmResult) {
            for (NativeTalbemexResult nativeResult : dmResult) {
                // Only the value 1 marks a result as private.
                boolean isPrivate = nativeResult.mIsPrivate == 1;
                Payload rawpayload = new RawPayload(nativeResult.mPayloadPath, isPrivate);
                double fineScale = nativeResult.mFineScale;
                double rotation = nativeResult.mRotation;
                int centerX = nativeResult.mCenterX;
                int centerY = nativeResult.mCenterY;
                int coarseScale = nativeResult.mCoarseScale;
                int fineLocationX = nativeResult.mFineLocationX;
                int fineLocationY = nativeResult.mFineLocationY;

                dictionary.setValue("Decode_ImageTalbemex", rawpayload.getPayloadString());

                dictionary.setValue("ImageTalbemex_Scale", fineScale);
                dictionary.setValue("ImageTalbemex_Rotation", rotation);

                // The coarse scale is used as the width in buildRegionCorners, and the corners are
                // centred on the fine location rather than on centerX/centerY.
                List<Point> readRegion = buildRegionCorners(coarseScale, fineScale, fineLocationX, fineLocationY, rotation);

                if (readRegion != null) {
                    // The corners are stored only when anyPointInBounds accepts them against the
                    // frame size recorded in readFrame.
                    if (anyPointInBounds(imageWidth, imageHeight, readRegion))
                    {
                        dictionary.setValue("ReadRegion", readRegion);
                    }
                }

                if (option7Enabled) {
                    dictionary.setValue("Reader", nativeResult.mDecoderName);
                    dictionary.setValue("ImageTalbemex_CenterX", centerX);
                    dictionary.setValue("ImageTalbemex_CenterY", centerY);
                    dictionary.setValue("ImageTalbemex_FineScale", fineScale);
                    dictionary.setValue("ImageTalbemex_CoarseScale", coarseScale);
                    dictionary.setValue("ImageTalbemex_FineLocationX", fineLocationX);
                    dictionary.setValue("ImageTalbemex_FineLocationY", fineLocationY);
                }

                // Passes a copy of the dictionary, so the next result in the loop cannot change
                // metadata already handed over.
                readerResultAggregator.addMetadata(rawpayload,
                        dictionary.copy(),
                        currentPayload.replacePayload(rawpayload));
            }
        }
    }

    private Point rotateOffset(int refX, int refY, int offsetX, int offsetY, double rotation)
    {
        double theta = Math.toRadians(rotation);
        // Rotates the offset by rotation degrees with the 2D rotation matrix, then truncates
        // toward zero. For example, ref (100,100), offset (64,0) and 90 degrees give cos≈0 and
        // sin=1, so the result is (100,164).
        float rotatedX = (float)(offsetX * Math.cos(theta) - offsetY * Math.sin(theta));
        float rotatedY = (float)(offsetX * Math.sin(theta) + offsetY * Math.cos(theta));
        int newX = (int)(refX + rotatedX);
        int newY = (int)(refY + rotatedY);
        return new Point(newX, newY);
    }

    private List<Point> buildRegionCorners(int arcsegWidth, double fineScale, int fineLocationX, int fineLocationY, double rotation) {
        List<Point> points = new ArrayList<>();

        // 128f / 2 is 64, so the radius is truncate(arcsegWidth × 64 × fineScale). With width 2
        // and fineScale 1.5 that gives 2 × 96 = 192, a square 384 pixels wide before rotation.
        final float scaleFactor = (128f / 2) * (float)fineScale;
        int segmentRadius = (int)(arcsegWidth * scaleFactor);

        for (Point cornerOffset : cornerOffsets)
            points.add(rotateOffset(fineLocationX, fineLocationY, cornerOffset.x * segmentRadius, cornerOffset.y * segmentRadius, rotation));

        return points;
    }

    /**
     * JNI Interface Methods
     */

    private native long nativeInitialize(int symbologyMask, int strength, String options, byte[] keyBytes);
    /**
     * Each read call takes the handle from nativeInitialize and the count readFrame received, and
     * returns the results that dispatchResults walks, or null.
     */
    private native NativeTalbemexResult[] nativeReadImage(long sessionId, int format, ByteBuffer byteBuffer, int width, int height, int rowBytes, int count);
    private native NativeTalbemexResult[] nativeReadImagePlanar(long sessionId, int format, ByteBuffer luma, ByteBuffer cb, ByteBuffer cr, int width, int height, int rstrideLuma, int pstrideLuma, int rstrideCb, int pstrideCb, int rstrideCr, int pstrideCr, int count);
    private native NativeTalbemexResult[] nativeReadImageRaw(long sessionId, ByteBuffer byteBuffer, int width, int height, int count, float[] colorCorrectionMatrix, float[] colorChannelGains);
    /**
     * The boolean result is ignored by every caller in this class.
     */
    private native boolean nativeSetImageRegion(long sessionId, float x1, float y1, float x2, float y2);
    /**
     * Called by stop with the current handle, just before it is zeroed.
     */
    private native void nativeUninitialize(long sessionId);
}
