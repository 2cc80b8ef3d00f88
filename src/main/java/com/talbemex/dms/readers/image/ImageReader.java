package com.talbemex.dms.readers.image;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.talbemex.capture.camera.HelperCaptureFormat;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.dms.R;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.SessionInfo;
import com.talbemex.dms.internal.ReaderResultAggregator;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.AbstractReader;
import com.talbemex.dms.internal.readers.ImageBufferPool;
import com.talbemex.dms.internal.readers.barcodereader.ReaderBarcode;
import com.talbemex.dms.internal.readers.imagereader.ReaderTalbemex;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ReaderResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Synchronous Image Reader that processes passed in bitmaps to detect the presence of Image
 * symbologies such as Talbemex Image and formal barcodes.
 */
public class ImageReader extends BaseReader {
    final List<AbstractReader> detectors = new ArrayList<>();
    private ImageDetectionType detectionType;
    private ImageBufferPool bufferPool = new ImageBufferPool();
    private boolean readTypeAllowed;
    private int frameCounter;
    private boolean strictRegion;

    /**
     * Creates a Builder for constructing this class.  If an SDK Session is not provided, the
     * build method will create one using default SDK Session Builder parameters.
     *
     * @return Builder
     */
    public static Builder Builder() {
        return new Builder();
    }

    @Override
    public void clearCache() {
        mActionLock.lock();
        try {
            super.clearCache();

            for (AbstractReader detector : detectors) {
                detector.resetPayloads();
            }
        } finally {
            mActionLock.unlock();
        }
    }

    @Override
    protected void createDetectors() throws ReaderException {
        super.createDetectors();

        // At least one image symbology must be in the mask, and no audio symbology may be, before
        // any native library is loaded.
        if (!validateSymbologies(mSymbologyMask, ReaderType.ImageReader)) {
            throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
        }

        if (validateSymbologies(mSymbologyMask, ReaderType.AudioReader)) {
            throw new ReaderException(R.string.error_dms_reader_invalid_symbology);
        }

        // Unless non-Talbemex symbologies are explicitly allowed, the Talbemex image
        // symbology must be part of the mask.

        boolean allowNonTalbemex = ReaderOptions.isOptionSet(mOptions, "OptionEntry4", "1");
        // The Talbemex image symbology is mandatory unless option entry 4 is "1". With that
        // option, a mask holding only non-Talbemex image symbologies is accepted.
        if (!(ImageSymbology.Image_Talbemex.withinMask(mSymbologyMask) || allowNonTalbemex)) {
            throw new ReaderException(R.string.error_dms_reader_image_talbemex_required);
        }

        if (ReaderTalbemex.supportsMask(mSymbologyMask)) {
            try {
                // The third argument is false here and true in the camera reader.
                ReaderTalbemex mark = new ReaderTalbemex(mSymbologyMask, mOptions, false);
                detectors.add(mark);
            } catch (UnsatisfiedLinkError | SecurityException e) {
                Log.e("ImageReader", "Unable to load watermark lib", e);
                throw new ReaderException(R.string.error_dms_reader_missing_module_watermark);
            } catch (ReaderException e) {
                // The nested exception is rethrown with its message, falling back to the
                // invalid-parameter string when there is none.
                String message = e.getMessage();
                if (message == null) {
                    // If the error does not include a message, default to the most applicable.
                    message = SdkInitProvider.getAppContext().getResources().getString(R.string.error_dms_reader_invalid_parameter);    // Default to closest match.
                }
                Log.e("ImageReader", message, e);
                throw new ReaderException(message);
            }
        }

        if (ReaderBarcode.isMaskSupported(mSymbologyMask)) {
            try {
                // Initialize the barcode portion of the library here.
                ReaderBarcode bc = new ReaderBarcode(mSymbologyMask, mOptions, false);
                detectors.add(bc);
            } catch (UnsatisfiedLinkError | SecurityException e) {
                Log.e("ImageReader", "Unable to load barcode lib", e);
                throw new ReaderException(R.string.error_dms_reader_missing_module_barcode);
            } catch (ReaderException e) {
                String message = e.getMessage();
                if (message == null) {
                    // If the error does not include a message, default to the most applicable.
                    message = SdkInitProvider.getAppContext().getResources().getString(R.string.error_dms_reader_invalid_parameter);    // Default to closest match.
                }
                Log.e("ImageReader", message, e);
                throw new ReaderException(message);
            }
        }

        // Pass the scheduling and detection settings on to each detector.

        for (AbstractReader detector : detectors) {
            detector.setDetectEnabled(mAllowScheduling);
            detector.setDetectionType(detectionType);
        }
    }

    @Override
    protected void initialize() throws ReaderException {
        super.initialize();

        mActionLock.lock();
        try {
            // Stops and drops any detectors and pooled buffers left from an earlier initialize(),
            // so re-initializing never keeps two detector sets. It runs under the same reentrant
            // lock already held here.
            release();

            // Option values are read once here. Changing mOptions later has no effect until
            // initialize() runs again.
            readTypeAllowed = ReaderOptions.isOptionSet(mOptions, "OptionEntry3", "1");
            strictRegion = ReaderOptions.isOptionSet(mOptions, "OptionEntry5", "1");

            frameCounter = 0;

            // The detectors are created last so they see the options and reset counter set above.
            createDetectors();
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Processes a bitmap generated by a client application that wishes to obtain reader results.
     *
     * @param bitmap Bitmap image data in ARGB_8888 format to be processed.
     * @return ReaderResult object containing the results of the processed bitmap if successful.
     * @throws ReaderException Throws errors relating to the general processing of the bitmap image
     *                         when an internal error occurs.
     */
    public ReaderResult processBitmap(Bitmap bitmap) throws ReaderException {
        ReaderResultAggregator readerResult = new ReaderResultAggregator();

        mActionLock.lock();
        try {
            // Frame numbers start at 1 after each initialize(), since the counter is reset to 0
            // there and pre-incremented here. Incrementing under the lock keeps numbers unique
            // when several threads call in.
            int frameNumber = ++frameCounter;
            readerResult.setFrameNumber(frameNumber);

            ImageBufferPool.PooledBuffer buffer;

            // Only ARGB_8888 matches the HelperCaptureFormat passed to ImageData below. Any other
            // config is refused rather than converted.
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                throw new ReaderException(R.string.error_dms_reader_image_unsupported_bitmap_format);
            }

            // Any symbology bit in this fixed mask needs the read-type option from initialize();
            // without it the frame is rejected before a buffer is taken from the pool.
            if ((mSymbologyMask & 0x180ff0) != 0) {
                if (!readTypeAllowed) {
                    throw new ReaderException(R.string.error_dms_reader_image_unsupported_read_type);
                }
            }

            final int count = bitmap.getByteCount();
            // A null return means the pool could not provide the requested size, and the call
            // fails as an allocation error.
            buffer = bufferPool.acquire(count);
            if (buffer == null) {
                throw new ReaderException(R.string.error_dms_reader_image_alloc_failed);
            }

            // The pooled buffer was sized from getByteCount(), so the whole ARGB_8888 pixel block
            // fits. ImageData then wraps the pool's planes, not the Bitmap.
            bitmap.copyPixelsToBuffer(buffer.getBuffer());
            // The row stride comes from getRowBytes() rather than width * 4, so padded rows are
            // still walked correctly.
            ImageData data = new ImageData(buffer.getPlanes(), bitmap.getWidth(),
                    bitmap.getHeight(), bitmap.getRowBytes(),
                    HelperCaptureFormat.ARGB8888, true);

            for (AbstractReader detector : detectors) {
                // reset() is called before every read, so each detector is prepared per frame
                // rather than once per reader.
                detector.reset();                                       // get detectors ready
                detector.read(readerResult, data, frameCounter);      // process the frame
            }

            // release back into the pool

            bufferPool.release(buffer);
        } finally {
            mActionLock.unlock();
        }

        return readerResult;
    }

    /**
     * Processes a ImageData object containing the image data to be processed.
     *
     * @param data ImageData object containing image data.
     * @return ReaderResult object containing the results of the processed ImageData.
     * @throws ReaderException Throws errors relating to the general processing of the image
     *                         data when an internal error occurs.
     */
    public ReaderResult processImageFrame(ImageData data) throws ReaderException {
        ReaderResultAggregator result = new ReaderResultAggregator();

        mActionLock.lock();
        try {
            int frameNumber = ++frameCounter;
            result.setFrameNumber(frameNumber);

            ImageBufferPool.PooledBuffer buffer = null;

            // Frames that need repackaging are copied into a pooled buffer first. Other frames are
            // handed to the detectors as they are.
            if (data.isRepackageRequired()) {
                int bufferneeded = data.getImageBufferSize();
                buffer = bufferPool.acquire(bufferneeded);

                if (buffer == null) {
                    throw new ReaderException(R.string.error_dms_reader_image_alloc_failed);
                }

                // fillFrom returns the ImageData the detectors will read. A null result is
                // reported below as an allocation failure.
                data = buffer.fillFrom(data);
            }

            if (data != null) {
                for (AbstractReader detector : detectors) {
                    detector.read(result, data, frameCounter);
                }

                if (buffer != null) {
                    bufferPool.release(buffer);
                }
            } else {
                throw new ReaderException(R.string.error_dms_reader_image_alloc_failed);
            }
        } finally {
            mActionLock.unlock();
        }

        return result;
    }

    /**
     * Releases any resources used by the ImageReader for frame processing.
     */
    @Override
    public void release() {
        mActionLock.lock();
        try {
            // clean up all detector instances and deactivate each
            for (AbstractReader detector : detectors) {
                // Each detector is stopped before the list is cleared, so nothing keeps running
                // without being tracked.
                detector.stop();
            }

            detectors.clear();
            // Pooled buffers are dropped here and allocated again on demand by the next frame.
            bufferPool.clearPool();
            super.release();
        } finally {
            mActionLock.unlock();
        }
    }

    @Override
    public void setAllowPerformanceScheduling(boolean allow) {
        mActionLock.lock();
        try {
            super.setAllowPerformanceScheduling(allow);

            // Needed in order for each detector to be able to handle these calls
            for (AbstractReader detector : detectors) {
                detector.setDetectEnabled(allow);
            }
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Sets an optional Image Detection Region giving the detector a hint as to where the image
     * may be located in the camera's field of view.
     *
     * @param region RectF containing floating point ratios relating to the
     *               placement of the desired image detection region.
     * @return ReaderError value indicating whether or not an error occurred
     * when trying to set this parameter.
     */
    public ReaderError setImageDetectionRegion(RectF region) {
        // When option entry 5 is not set, the region check is run in its non-strict mode.
        boolean validRegion =  isValidRegion(region, !strictRegion);
        if (!validRegion) {
            return ReaderError.Error_Invalid_Image_Region;
        }

        // An invalid region never reaches the detectors, so they keep whatever region they held
        // before.
        mActionLock.lock();
        try {
            for (AbstractReader detector : detectors) {
                detector.setRegion(region);
            }
        } finally {
            mActionLock.unlock();
        }

        return ReaderError.None;
    }

    private ImageReader(int symbologyMask, BaseReader.ImageDetectionType detectionType,
                        boolean allowPerformanceScheduling, ReaderOptions options) throws ReaderException {
        super(symbologyMask, options);

        this.detectionType = detectionType;
        // The flag is stored before initialize() because createDetectors copies it into each new
        // detector.
        mAllowScheduling = allowPerformanceScheduling;

        initialize();
    }

    /**
     * Builder Class intended to provide a simplified API for building an ImageReader Object.
     * A mask must be selected for the system to select any symbologies, and a detection
     * strategy must be set.
     */
    public static class Builder {
        /**
         * Stays 0 unless set, and a 0 mask makes the reader constructor throw the
         * no-valid-symbology error.
         */
        private int symbologyMask;
        private SdkSession sdkSession;
        private ImageDetectionType detectionType = null;
        private boolean allowScheduling;
        private ReaderOptions readerOptions;

        protected Builder() {
            // do nothing... hidden constructor to force use of Builder
        }

        /**
         * Builds an ImageReader pass the Builder in order to generate a synchronous image reader.
         * Throws an exception if the configuration parameters are not sufficient for use.
         *
         * @return ImageReader Object configured to process image data.
         * @throws ReaderException Indicates that a particular parameter was not valid
         *                         within the context used with the exception.
         */
        public ImageReader build() throws ReaderException {
            // A session is created with default settings only when none was supplied. The license
            // check below runs either way.
            if (sdkSession == null) {
                // only needs to be done if no session provided
                SdkSession.Builder sessionBuilder = SdkSession.Builder();       // using defaults
                sdkSession = sessionBuilder.build();
            }

            SessionInfo info = new SessionInfo(sdkSession);
            if (!info.isLicenseValid()) {
                throw new ReaderException(R.string.error_dms_invalid_key);
            }

            // The detection type has no default here, so it must be set through
            // setDetectionStrategy before build().
            if (detectionType == null) {
                throw new ReaderException(R.string.error_dms_reader_missing_detection_type);
            }

            return new ImageReader(symbologyMask, detectionType, allowScheduling, readerOptions);
        }

        /**
         * Sets the detection strategy to be used by the detectors.
         *
         * @param strategy      Enumerated type passed indicating the detection strategy to be used.
         * @param allowScheduling True if performance monitoring will be used, false if not.
         * @return Same Builder object passed in.
         */
        public Builder setDetectionStrategy(BaseReader.ImageDetectionType strategy, boolean allowScheduling) {
            this.detectionType = strategy;
            this.allowScheduling = allowScheduling;
            return this;
        }

        /**
         * Sets the Reader Options associated with any configuration parameters applied
         * to the stack.
         *
         * @param options ReaderOptions object associated with the desired optional options.
         * @return Same Builder object passed in.
         */
        public Builder setReaderOptions(ReaderOptions options) {
            readerOptions = options;
            return this;
        }

        /**
         * Sets the SdkSession associated with this reader.  If not set, the Builder
         * will create one with default parameters.
         *
         * @param session SDK Session associated with the SDK.
         * @return Same Builder object passed in.
         */
        public Builder setSdkSession(SdkSession session) {
            sdkSession = session;
            return this;
        }

        /**
         * Sets the desired symbologies for this session.  The mask can be created using masks
         * retrieved from the ReaderType, and ImageSymbology enums.  These masks can be or'd together.
         *
         * @param mask Desired symbologies to be used for this session.
         * @return Same Builder object passed in.
         */
        public Builder setSymbologies(int mask) {
            this.symbologyMask = mask;
            return this;
        }
    }
}
