package com.talbemex.dms.readers.image;

import android.graphics.RectF;
import android.util.Log;

import com.talbemex.capture.camera.CameraDataListener;
import com.talbemex.capture.camera.CameraHelper;
import com.talbemex.capture.camera.HelperCaptureFormat;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.dms.R;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.SessionInfo;
import com.talbemex.dms.internal.FrameCache;
import com.talbemex.dms.internal.ReaderResultAggregator;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.readers.AbstractReader;
import com.talbemex.dms.internal.readers.ImageBufferPool;
import com.talbemex.dms.internal.readers.barcodereader.ReaderBarcode;
import com.talbemex.dms.internal.readers.imagereader.ReaderTalbemex;
import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ResultListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Detects the presence of Image symbologies such as Talbemex Image and formal barcodes in
 * frames delivered by a camera.
 */
public class VideoCaptureReader extends BaseCaptureReader {
    private Semaphore detectorSemaphore;
    private FrameCache frameCache;
    final List<AbstractReader> detectors = new ArrayList<>();
    private ImageDetectionType detectionType;
    private int frameCounter;
    private CameraHelper cameraHelper = null;
    private ImageBufferPool bufferPool = new ImageBufferPool();
    private boolean frameStorageDisabled;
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

    /**
     * Pass fullTeardown false to keep the attached camera, as initialize() does, or true to detach
     * it on final release.
     */
    private void releaseResources(boolean fullTeardown) {
        mActionLock.lock();
        try {
            if (fullTeardown) {
                releaseCamera();
            }

            releaseDetectors();

            // The frame cache stays null until the first initialize(), so the null check covers
            // teardown during construction.
            if (null != frameCache) {
                frameCache.clear();
            }

            bufferPool.clearPool();
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Attaches a camera helper to this reader instance.  This is an alternative method for the
     * detector to obtain image data.  If passed through the builder, this duplicates the functionality
     * of that class
     *
     * @param cameraHelper CameraHelper Object associated with the session.
     */
    public void attachCamera(CameraHelper cameraHelper) {
        // Only one camera feeds this reader. Any earlier helper loses its listener before the new
        // one is attached.
        if (this.cameraHelper != null) {
            releaseCamera();
        }

        this.cameraHelper = cameraHelper;
        // Camera frames run the same locked path as direct calls. Read errors are printed and
        // dropped so the camera callback never throws.
        cameraHelper.setDataListener(new CameraDataListener() {
            @Override
            public void onPreviewFrame(ImageData data) {
                try {
                    processImageFrame(data);
                } catch (ReaderException e) {
                    e.printStackTrace();
                }
            }
        });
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

        if (!validateSymbologies(mSymbologyMask, ReaderType.ImageReader)) {
            throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
        }

        if (validateSymbologies(mSymbologyMask, ReaderType.AudioReader)) {
            throw new ReaderException(R.string.error_dms_reader_invalid_symbology);
        }

        // Unless non-Talbemex symbologies are explicitly allowed, the Talbemex image
        // symbology must be part of the mask.

        boolean allowNonTalbemex = ReaderOptions.isOptionSet(mOptions, "OptionEntry4", "1");
        if (!(ImageSymbology.Image_Talbemex.withinMask(mSymbologyMask) || allowNonTalbemex)) {
            throw new ReaderException(R.string.error_dms_reader_image_talbemex_required);
        }

        if (ReaderTalbemex.supportsMask(mSymbologyMask)) {
            try {
                // These detectors are built with true, while the synchronous reader builds them
                // with false.
                ReaderTalbemex mark = new ReaderTalbemex(mSymbologyMask, mOptions, true);
                detectors.add(mark);
            } catch (UnsatisfiedLinkError | SecurityException e) {
                Log.e("VideoCaptureReader", "Unable to load watermark lib", e);
                throw new ReaderException(R.string.error_dms_reader_missing_module_watermark);
            } catch (ReaderException e) {
                String message = e.getMessage();
                if (message == null) {
                    // If the error does not include a message, default to the most applicable.
                    message = SdkInitProvider.getAppContext().getResources().getString(R.string.error_dms_reader_invalid_parameter);    // Default to closest match.
                }
                Log.e("VideoCaptureReader", message, e);
                throw new ReaderException(message);
            }
        }

        if (ReaderBarcode.isMaskSupported(mSymbologyMask)) {
            try {
                // Initialize the barcode portion of the library here.
                ReaderBarcode bc = new ReaderBarcode(mSymbologyMask, mOptions, true);
                detectors.add(bc);
            } catch (UnsatisfiedLinkError | SecurityException e) {
                Log.e("VideoCaptureReader", "Unable to load watermark lib", e);
                throw new ReaderException(R.string.error_dms_reader_missing_module_barcode);
            } catch (ReaderException e) {
                String message = e.getMessage();
                if (message == null) {
                    // If the error does not include a message, default to the most applicable.
                    message = SdkInitProvider.getAppContext().getResources().getString(R.string.error_dms_reader_invalid_parameter);    // Default to closest match.
                }
                Log.e("VideoCaptureReader", message, e);
                throw new ReaderException(message);
            }
        }

        // The semaphore starts with no permits. processImageFrame waits for one permit per
        // detector, so each detector must release exactly one per frame or the wait never ends.
        detectorSemaphore = new Semaphore(0);   // Create with permits == 0, since we start with no permits

        // Pass the semaphore, scheduling and detection settings on to each detector.
        for (AbstractReader detector : detectors) {
            detector.setFrameSemaphore(detectorSemaphore);
            detector.setDetectEnabled(mAllowScheduling);
            detector.setDetectionType(detectionType);
        }
    }

    @Override
    protected void initialize() throws ReaderException {
        super.initialize();

        mActionLock.lock();
        try {
            releaseResources(false);

            frameCache = FrameCache.getInstance();

            frameCounter = 0;

            strictRegion = ReaderOptions.isOptionSet(mOptions, "OptionEntry5", "1");
            // frameStorageDisabled is set only when the "EnableImageFrameStorage" option equals
            // "0", and it gates frame capture below.
            frameStorageDisabled = ReaderOptions.isOptionSet(mOptions, "EnableImageFrameStorage", "0");

            createDetectors();
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Processes a ImageData object containing the image data to be processed.
     *
     * @param data ImageData object containing image data.
     * @throws ReaderException Throws errors relating to the general processing of the image
     *                   data when an internal error occurs.
     */
    public void processImageFrame(ImageData data) throws ReaderException {
        mActionLock.lock();
        try {
            ReaderResultAggregator result = new ReaderResultAggregator();
            ImageBufferPool.PooledBuffer buffer = null;

            // The cache entry for the previous frame number is released before the counter moves
            // on, so at most the latest frame's entry stays held.
            frameCache.release(frameCounter);        // Frame number increases, so release that one back

            if (data.isRepackageRequired()) {
                int bufferneeded = data.getImageBufferSize();
                buffer = bufferPool.acquire(bufferneeded);
                if (buffer == null) {
                    throw new ReaderException(R.string.error_dms_reader_image_alloc_failed);
                }

                data = buffer.fillFrom(data);
            }

            if (data != null) {
                // The counter advances only once the data is usable. A failed repackage throws
                // without using up a frame number.
                int frameNumber = ++frameCounter;
                result.setFrameNumber(frameNumber);

                for (AbstractReader detector : detectors) {
                    detector.reset();                                       // get detectors ready
                    detector.read(result, data, frameCounter);      // process the frame
                }

                try {
                    // Block until every detector has released a permit
                    detectorSemaphore.acquire(detectors.size());
                } catch (InterruptedException e) {
                    // An interrupt is logged and kept for the caller. Results gathered so far are
                    // still delivered below.
                    Log.e("VideoCaptureReader", "NRR: Await interrupted", e);
                    Thread.currentThread().interrupt();
                }

                // Only store the frame in the case that detection occurred.

                if ((result.getPayloads() != null) && !frameStorageDisabled) {
                    if (data.mImageFormat != HelperCaptureFormat.SENSOR_RAW) {
                        result.captureFrame(frameCounter, data);
                    }
                }

                // The pooled buffer is released only after the detectors are done and any capture
                // has used the data.
                if (buffer != null) {
                    bufferPool.release(buffer);
                }

                // Listeners are notified while the lock is still held, so the next frame waits
                // until the callback returns.
                notifyOfReadResults(result, ResultType.Image);
            } else {
                // Only a failed repackage gets here, and no detector has seen its buffer.
                bufferPool.release(buffer);
                throw new ReaderException(R.string.error_dms_reader_image_alloc_failed);
            }
        } finally {
            mActionLock.unlock();
        }
    }

    @Override
    public void release() {
        mActionLock.lock();
        try {
            // True also detaches the camera, so no more frames arrive after release.
            releaseResources(true);
            super.release();
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Releases any resources used by attached camera object
     */
    public void releaseCamera() {
        if (cameraHelper != null) {
            // Clearing the listener stops the helper from calling back into this reader. The
            // reference is then dropped even when no helper was attached.
            cameraHelper.setDataListener(null);
        }

        cameraHelper = null;
    }

    @Override
    protected void releaseDetectors() {
        // clean up all detector instances and deactivate each

        for (AbstractReader detector : detectors) {
            detector.stop();
        }

        detectors.clear();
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
        boolean validRegion =  isValidRegion(region, !strictRegion);
        if (!validRegion) {
            return ReaderError.Error_Invalid_Image_Region;
        }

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

    private VideoCaptureReader(int symbologyMask, BaseReader.ImageDetectionType detectionType,
                               boolean allowPerformanceScheduling, ReaderOptions options, ResultListener listener,
                               CameraHelper cameraHelper) throws ReaderException {
        super(symbologyMask, listener, options);

        this.detectionType = detectionType;

        // This goes through the setter rather than the field directly. At this point no detectors
        // exist, so only the stored flag changes.
        setAllowPerformanceScheduling(allowPerformanceScheduling);

        initialize();

        // The camera is attached after initialize(), so its first frame finds the detectors ready.
        if (cameraHelper != null) {
            attachCamera(cameraHelper);
        }
    }

    /**
     * Builder Class intended to provide a simplified API for building a VideoCaptureReader Object.
     * A mask must be selected for the system to select any symbologies, and a result listener
     * must be set.
     */
    public static class Builder {
        private int symbologyMask;
        private SdkSession sdkSession;
        private ResultListener resultListener;
        /**
         * Unlike ImageReader's builder, a detection type and scheduling default exist, so only the
         * listener is mandatory.
         */
        private ImageDetectionType detectionType = ImageDetectionType.Default;
        private boolean performanceScheduling = true;
        private ReaderOptions readerOptions;
        private CameraHelper cameraHelper;

        protected Builder() {
            // do nothing... hidden constructor to force use of Builder
        }

        /**
         * Builds an VideoCaptureReader pass the Builder in order to generate a detector which
         * processes data from a camera.
         * Throws an exception if the configuration parameters are not sufficient for use.
         *
         * @return VideoCaptureReader Object configured to process image data.
         * @throws ReaderException Indicates that a particular parameter was not valid
         *                         within the context used with the exception.
         */
        public VideoCaptureReader build() throws ReaderException {
            if (sdkSession == null) {
                // only needs to be done if no session provided
                SdkSession.Builder sessionBuilder = SdkSession.Builder();       // using defaults
                sdkSession = sessionBuilder.build();
            }

            SessionInfo info = new SessionInfo(sdkSession);
            if (!info.isLicenseValid()) {
                throw new ReaderException(R.string.error_dms_invalid_key);
            }

            // A listener is required because results are only ever delivered through
            // notifyOfReadResults.
            if (resultListener == null) {
                throw new ReaderException(R.string.error_dms_reader_missing_listener);
            }

            return new VideoCaptureReader(symbologyMask, detectionType, performanceScheduling,
                    readerOptions, resultListener, cameraHelper);
        }

        /**
         * Sets the camera helper associated with the reader Object associated with the VideoCaptureReader.
         *
         * @param helper CameraHelper instance that the reader uses for camera operations internal to the SDK.
         * @return Same Builder object passed in.
         */
        public Builder setCameraHelper(CameraHelper helper) {
            this.cameraHelper = helper;
            return this;
        }

        /**
         * Sets the detection strategy to be used by the detectors.
         *
         * @param strategy           Enumerated type passed indicating the detection strategy to be used.
         * @param enablePerformanceScheduler True if a performance scheduler should be used, false if not.
         * @return Same Builder object passed in.
         */
        public Builder setDetectionStrategy(ImageDetectionType strategy, boolean enablePerformanceScheduler) {
            this.detectionType = strategy;
            this.performanceScheduling = enablePerformanceScheduler;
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
            this.readerOptions = options;
            return this;
        }

        /**
         * Sets the ResultListener that will receive notification when a code is detected.
         *
         * @param listener ResultListener instance to notify.
         * @return Same Builder object passed in.
         */
        public Builder setResultListener(ResultListener listener) {
            this.resultListener = listener;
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
            this.sdkSession = session;
            return this;
        }

        /**
         * Sets the desired symbologies for this session.  The mask can be created using masks
         * retrieved from the ReaderType, and ImageSymbology enums.  These masks can be or'd together.
         *
         * @param symbologies Desired symbologies to be used for this session.
         * @return Same Builder object passed in.
         */
        public Builder setSymbologies(int symbologies) {
            this.symbologyMask = symbologies;
            return this;
        }
    }
}
