/*
 * Keeps one shared Manager that parses reader options and serves camera recommendations from a
 * camera-settings knowledge base. Each public camera query first calls updateCameraSettings. It
 * reloads the knowledge base when it has never been loaded, or when the options carry no camera
 * JSON and a background scheduler has reported an update newer than the last reload. applyOptions
 * parses options, then pushes two parsed flags to the metrics tracker and to scheduler tracing.
 * Two static helpers turn resolver and reader error enums into localized strings read through the
 * application context.
 */
package com.talbemex.dms.readers;

import android.graphics.Point;
import android.hardware.Camera;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.rules.CameraSettingsKb;
import com.talbemex.dms.imported.rules.DailyTaskScheduler;
import com.talbemex.dms.imported.rules.KbUpdateStatus;
import com.talbemex.dms.imported.utils.AppMetricsTracker;
import com.talbemex.dms.imported.utils.ReaderOptionsParser;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.resolver.Resolver;

/**
 * Singleton holding reader settings and the camera settings knowledge base.
 */
public class Manager {
    /**
     * Built lazily by getInstance and never reset by this class.
     */
    private static Manager instance = null;

    private final ReaderOptionsParser readerSettings = new ReaderOptionsParser();
    /**
     * Started only the first time an update runs with no camera JSON in the options; stays null
     * otherwise.
     */
    private DailyTaskScheduler _knowledgeBase = null;
    private final CameraSettingsKb cameraSettings = new CameraSettingsKb();

    /**
     * Wall-clock millis of the last reload done by updateCameraSettings; it starts at 0, so the
     * first reported update with a positive time counts as newer.
     */
    private long lastCameraUpdate;

    /**
     * Decides whether cameraSettings must be reloaded. Not yet loaded: load and stamp the time.
     * Loaded, no JSON, status update at time T with T greater than lastCameraUpdate: reload and
     * stamp. Loaded with JSON present: the status is not consulted, so there is no reload.
     */
    private void updateCameraSettings() {
        boolean cameraUpdated = false;

        // Camera Knowledge base
        if (!readerSettings.hasCameraKbJson()) {
            // The scheduler is started once; later calls reuse it.
            if (null == _knowledgeBase) {
                _knowledgeBase = new DailyTaskScheduler();
                _knowledgeBase.start();
            }

            KbUpdateStatus status = KbUpdateStatus.getInstance();
            // An update older than the last reload from this method is ignored.
            if (status.hasUpdate() && status.getLastUpdateTime() > lastCameraUpdate) {
                cameraUpdated = true;
            }
        }

        if (!cameraSettings.isLoaded() || cameraUpdated) {
            cameraSettings.load(readerSettings.getCameraKbJson());
            // Stamp after loading so the next comparison in this method sees this reload.
            lastCameraUpdate = System.currentTimeMillis();
        }
    }

    //------------------------------------------------------------------
    // Public functions
    //------------------------------------------------------------------

    private Manager() {
        // Creating the Manager also creates the metrics tracker singleton, before applyOptions can
        // run on this instance.
        AppMetricsTracker.getInstance();
    }

    /**
     * Maps a resolver error to its localized message through the app context from SdkInitProvider;
     * any value without its own case gets the invalid-response text. A null value throws
     * NullPointerException at the switch.
     */
    public static String getDescriptionForErrorCode(Resolver.ResolveError val) {
        String ret;

        switch (val) {
            case None:
                ret = SdkInitProvider.getAppContext().getString(R.string.error_success);
                break;
            case Error_Invalid_License_Key:
                ret = SdkInitProvider.getAppContext().getString(R.string.error_dms_invalid_key);
                break;
            case Error_Network:
                ret = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_network);
                break;
            case Error_Unsupported_Resolver:
                ret = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_unsupported_resolver);
                break;
            default:
                ret = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_invalid_response);
                break;
        }

        return ret;
    }

    /**
     * Synchronized, so two threads calling this at the same time on first use share one Manager.
     */
    public static synchronized Manager getInstance() {
        if (null == instance)
            instance = new Manager();

        return instance;
    }

    /**
     * Loads the knowledge base on demand without stamping lastCameraUpdate, so a later
     * updateCameraSettings may still reload it when the status reports an update.
     */
    public String getCameraSettingsKBCurrentRuleName() {
        if (!cameraSettings.isLoaded())
            cameraSettings.load(readerSettings.getCameraKbJson());

        return cameraSettings.getCurrentRuleName();
    }

    /**
     * Same on-demand load as the rule-name getter, then returns the loaded version.
     */
    public String getCameraSettingsKBVersion() {
        if (!cameraSettings.isLoaded())
            cameraSettings.load(readerSettings.getCameraKbJson());

        return cameraSettings.getVersion();
    }

    /**
     * @param cameraId unused result
     * @param currentCameraParams if type is Camera.Parameters it will be modified & returned; if type is String it will be used as partialJsonParameters & returned as String. If neither then this will simply be returned 'as is'
     * @return the provided currentCameraParams parameter with modifications based on best practices.
     */
    public Object getRecommendedCameraParameters(int cameraId, Object currentCameraParams) {
        // Refresh first so that recommendations come from the newest loaded knowledge base.
        updateCameraSettings();

        Object result = currentCameraParams;

        // Dispatch on the runtime type; null or any other object skips both branches and is
        // returned unchanged.
        if (currentCameraParams instanceof Camera.Parameters)
            result = cameraSettings.applyRecommended((Camera.Parameters) currentCameraParams);
        else if (currentCameraParams instanceof String)
            result = cameraSettings.applyRecommendedJson((String) currentCameraParams);

        return result;
    }

    public Point getRecommendedResolution(int cameraId) {
        updateCameraSettings();

        return cameraSettings.getRecommendedResolution();
    }

    /**
     * Parse first, because both flag reads below use the parsed state; calling them before parse
     * would push values from the previous options.
     */
    void applyOptions(ReaderOptions options) {
        readerSettings.parse(options);

        AppMetricsTracker.getInstance().setEnabled(!readerSettings.isOptionEntry2Enabled());  // True logically means false
        Scheduler.getInstance().setTracing(readerSettings.isOptionEntry6Enabled());
    }

    //------------------------------------------------------------------
    // Error Utilities
    //------------------------------------------------------------------

    public static String getDescriptionForErrorCode(BaseReader.ReaderError val) {
        String ret;

        switch (val) {
            case None:
                ret = SdkInitProvider.getAppContext().getString(R.string.error_success);
                break;
            case Error_Invalid_License_Key:
                ret = SdkInitProvider.getAppContext().getString(R.string.error_dms_invalid_key);
                break;
            case Error_No_Valid_Symbology:
                ret = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_no_valid_symbology);
                break;
            case Error_Invalid_Symbology:
                ret = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_invalid_symbology);
                break;
            case Error_Unsupported_Audio_Format:
                ret = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_audio_unsupported_audio_config);
                break;
            case Error_Unsupported_Bitmap_Format:
                ret = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_image_unsupported_bitmap_format);
                break;
            case Error_Unsupported_Read_Type:
                ret = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_image_unsupported_read_type);
                break;
            case Error_Allocation_Failed:
                ret = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_image_alloc_failed);
                break;
            case Error_Missing_Module:
                ret = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_missing_module);
                break;
            case Error_Invalid_Image_Region:
                ret = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_invalid_image_region);
                break;
            case Error_Not_Initialized:
                ret = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_not_initialized);
                break;
            default:
                ret = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_internal);
                break;
        }

        return ret;
    }

    public String getSdkVersion() {
        return "3.0.1";
    }
}
