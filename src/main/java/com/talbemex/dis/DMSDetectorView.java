package com.talbemex.dis;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbemex.capture.audio.AudioHelper;
import com.talbemex.capture.camera.CameraDataListener;
import com.talbemex.capture.camera.CameraErrorListener;
import com.talbemex.capture.camera.CameraHelper;
import com.talbemex.capture.camera.CameraNotifyListener;
import com.talbemex.capture.camera.CameraSurfaceView;
import com.talbemex.capture.camera.ImageData;
import com.talbemex.dis.error.ErrorReporter;
import com.talbemex.dis.error.SettingsWatcher;
import com.talbemex.dis.interfaces.DISErrorListener;
import com.talbemex.dis.interfaces.DISNotifyListener;
import com.talbemex.dis.interfaces.DISResultListener;
import com.talbemex.dis.progress.ProgressListener;
import com.talbemex.dis.utils.PayloadEntry;
import com.talbemex.dis.view.PulseView;
import com.talbemex.dis.view.RegionMaskView;
import com.talbemex.dis.view.SpinnerView;
import com.talbemex.dms.R;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.SessionInfo;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.Manager;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.readers.ResultListener;
import com.talbemex.dms.readers.audio.AudioCaptureReader;
import com.talbemex.dms.readers.image.VideoCaptureReader;
import com.talbemex.dms.resolver.ResolveListener;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.Resolver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * View that handles real-time detection of Talbemex Symbols using the device camera and/or microphone.
 *
 * <p>To use this view in your app, follow these steps.
 * <ul>
 * <li>Include the View in your activity's layout XML file.</li>
 * <li>In your activity's onCreate() method, initialize the view by calling {@link #initialize(int, ReaderOptions, DISResultListener, DISErrorListener)} on your instance of this View</li>
 * <li>In your activity's onResume() method, call {@link #start()} on your instance of this View.</li>
 * <li>In your activity's onPause() method, call {@link #stop()} on your instance of this View.</li>
 * <li>In your activity's onDestroy() method, call {@link #uninitialize()} on your instance of this View.</li>
 * </ul>
 */
public class DMSDetectorView extends LinearLayout implements View.OnTouchListener {

    /**
     * Symbology flag for all image Symbologies.
     */
    public static final int All_Image_Symbologies = 1642481;

    /**
     * Symbology flag for all Audio Symbologies.
     */
    public static final int All_Audio_Symbologies = 16777216;

    /**
     * Symbology flag for all Symbologies.
     */
    public static final int All_Symbologies = All_Audio_Symbologies | All_Image_Symbologies;

    private static final int[] visualizerLayouts = new int[] {
            0,
            R.layout.visualizer_mic };

    // RelativeLayout rules for each visualizer location
    private static final int visualizerRules[][] = {
            { RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT },         // TopLeft
            { RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT },        // TopRight
            { RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT },      // BottomLeft
            { RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT },     // BottomRight
            { RelativeLayout.ALIGN_PARENT_LEFT },                                          // Left
            { RelativeLayout.ALIGN_PARENT_RIGHT },                                         // Right
    };

    private static final List<Integer> defaultHelpPrompts = Arrays.asList(R.string.prompt_distance, R.string.prompt_light, R.string.prompt_focus);

    /**
     * Possible errors reported by the SDK. An attempt to classify different possible errors into
     * discrete error types.
     */
    public enum DISError {
        /**
         * No known error.
         */
        None,

        /**
         * Camera cannot be found or is unavailable.
         */
        NoCamera,

        /**
         * Unexpected error.
         */
        Unexpected_Camera_Error,

        /**
         * The license key is not valid.
         */
        Invalid_License_Key,

        /**
         * The Resolver service is not available.
         */
        Resolver_Service_Not_Available,

        /**
         * The resolver type is not supported.
         */
        Unsupported_Resolver,

        /**
         * Talbemex SDK credentials are not valid.
         */
        Invalid_Credentials,

        /**
         * A general network error has occurred.
         */
        Network_Error,

        /**
         * A general camera reader error has occurred
         */
        Camera_Reader_Error,

        /**
         * A general audio reader error has occurred
         */
        Audio_Reader_Error,

        /**
         * The {@link DMSDetectorView#initialize(int, ReaderOptions, DISResultListener, DISErrorListener)} method has already
         * been called. Call {@link DMSDetectorView#uninitialize()} to uninitialize the view.
         */
        Already_Initialized
    }

    private VisualizerType visualizerType;

    private enum VisualizerType {
        None,
        Microphone
    }

    private final DetectorHandler handler = new DetectorHandler(this);

    private SdkSession session;
    private CameraHelper cameraHelper = null;
    private SettingsWatcher settingsWatcher;
    private AudioCaptureReader audioReader = null;
    private VideoCaptureReader videoReader = null;
    private Resolver resolver = null;
    private CameraSurfaceView cameraSurfaceView = null;
    private FrameLayout frameLayout = null;
    private PayloadEntry imagePayloadEntry;
    private PayloadEntry audioPayloadEntry;
    private DISResultListener resultListener = null;
    private DISNotifyListener notifyListener = null;
    private View spinner = null;
    private boolean resolving = false;
    private View aimingView = null;
    private boolean aimingViewShown = true;
    private boolean imageOnly;
    private String licenseKey;
    private PulseView visualizer = null;
    private int centerOffsetVertical;   // a percent of vertical space; negative number moves up; positive number moves down
    private boolean showHelpPrompts;
    private boolean tapToFocus;
    private boolean showDetectRegion;
    private RectF detectRegion = new RectF(0, 0, 1, 1);
    private RegionMaskView regionView = null;
    private TextView helpTextView = null;


    private final ErrorReporter errorReporter;
    private boolean detectionEnabled = true;
    private boolean initialized = false;
    private List<Integer> helpPromptIds = defaultHelpPrompts;
    private int helpPromptIndex = 0;

    private ResultListener readerResultListener = new ResultListener() {
        @Override
        public void onError(BaseReader.ReaderError error, BaseReader.ResultType resultType) {
            reportReaderError(error);
        }

        @Override
        public void onReaderResult(ReaderResult result, BaseReader.ResultType resultType) {
            // Image results are passed on directly; the detectionEnabled check for both kinds
            // happens inside the handlers.
            if (resultType == BaseReader.ResultType.Image) {
                handleImageResult(result);
            } else if (detectionEnabled) {
                handleAudioResult(result);
            }
        }
    };

    private CameraDataListener cameraDataListener = new CameraDataListener() {
        @Override
        public void onPreviewFrame(ImageData data) {
            try {
                // Frames are dropped while detection is disabled or before an image reader exists.
                if (videoReader != null && detectionEnabled) {
                    videoReader.processImageFrame(data);
                }
            } catch (ReaderException e) {
                e.printStackTrace();
            }
        }
    };

    private CameraErrorListener cameraErrorListener = new CameraErrorListener() {
        @Override
        public void onError(CameraHelper.CameraError error) {
            errorReporter.reportErrorResources(
                    DISError.Unexpected_Camera_Error,
                    R.string.error_dis_title_camera_exception_configuration,
                    R.string.error_dis_text_camera_configuration_exception
            );
        }
    };

    /**
     * Creates a new instance of this view and sets up layout.
     *
     * @param context
     * @param attrs
     */
    public DMSDetectorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        errorReporter = new ErrorReporter(context);

        int visualizerLocation = 0;
        boolean visualizerBelow = false;
        int aimingViewId = 0;
        boolean spinnerEnabled = true;

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.DMSDetectorView, 0, 0);

        try {
            imageOnly = typedArray.getBoolean(R.styleable.DMSDetectorView_imageOnly, false);
            visualizerLocation = typedArray.getInteger(R.styleable.DMSDetectorView_visualizerLocation, 0);
            visualizerBelow = typedArray.getBoolean(R.styleable.DMSDetectorView_visualizerBelowHelp, false);
            showHelpPrompts = typedArray.getBoolean(R.styleable.DMSDetectorView_showHelpPrompts, false);
            tapToFocus = typedArray.getBoolean(R.styleable.DMSDetectorView_enableTapToFocus, true);
            showDetectRegion = typedArray.getBoolean(R.styleable.DMSDetectorView_showDetectRegion, false);
            aimingViewId = typedArray.getResourceId(R.styleable.DMSDetectorView_aimingView, 0);
            centerOffsetVertical = typedArray.getInteger(R.styleable.DMSDetectorView_centerOffsetVertical, 0);
            spinnerEnabled = typedArray.getBoolean(R.styleable.DMSDetectorView_showSpinner, true);

            // Placing the visualizer below the help text only makes sense when the help text
            // exists.
            if (visualizerBelow && !showHelpPrompts) {
                visualizerBelow = false;
            }

            // Locations 0 and 1 are the top corners; adding 4 maps them to 4 (Left) and 5 (Right)
            // in visualizerRules, so a visualizer below the help text drops its top alignment.
            // Bottom locations 2 and 3 are left alone.
            if (visualizerLocation < 2 && visualizerBelow) {
                // relocate on the visual grid
                visualizerLocation += 4;
            }

            // The vertical offset is clamped to -25..25 percent of the view height.
            if (centerOffsetVertical > 25) {
                centerOffsetVertical = 25;
            } else if (centerOffsetVertical < -25) {
                centerOffsetVertical = -25;
            }

            int vtype = typedArray.getInteger(R.styleable.DMSDetectorView_visualizerType, 0);
            // Only value 1 selects the microphone visualizer; every other value, including unknown
            // ones, means none.
            switch (vtype) {
                case 0:
                case 2:
                case 3:
                default:
                    visualizerType = VisualizerType.None;
                    break;

                case 1:
                    visualizerType = VisualizerType.Microphone;
            }
        } finally {
            typedArray.recycle();
        }

        //
        // base Linear layout
        //
        setOrientation(LinearLayout.VERTICAL);
        try {
            // No camera is built in the layout editor preview; cameraHelper then stays null.
            if (!isInEditMode()) {
                try {
                    CameraHelper.Builder builder = CameraHelper.Builder()
                            .setDataListener(cameraDataListener)
                            .setErrorListener(cameraErrorListener)
                            .setNotifyListener(new CameraNotifyListener() {
                                @Override
                                public void onCameraAvailable() {
                                    if (notifyListener != null) {
                                        notifyListener.onCameraAvailable();
                                    }
                                }
                            });
                    cameraHelper = builder.build();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }

            LayoutInflater inflater = LayoutInflater.from(context);

            // visualizerLayouts is indexed by VisualizerType ordinal, so both must list entries in
            // the same order; None maps to 0 and is never inflated.
            int visualizerLayout = visualizerLayouts[visualizerType.ordinal()];
            // visualizerLocation indexes visualizerRules directly; a value outside 0..5 throws
            // here and is caught by the outer catch, leaving the view partly built.
            boolean onTop = visualizerRules[visualizerLocation][0] == RelativeLayout.ALIGN_PARENT_TOP;

            frameLayout = new FrameLayout(context, attrs);
            // Height 0 with weight 0.4 lets the LinearLayout size the preview frame from its
            // weight.
            frameLayout.setLayoutParams(new LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 0,
                            0.4f
                    )
            );

            //
            // ...and the camera layout
            //
            cameraSurfaceView = new CameraSurfaceView(context, attrs);
            cameraSurfaceView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            cameraSurfaceView.setKeepScreenOn(true);

            if (aimingViewId == 0) {
                aimingView = new SpinnerView(context, attrs);
            } else {
                aimingView = inflater.inflate(aimingViewId, frameLayout, false);
            }

            FrameLayout.LayoutParams aimingParams = new FrameLayout.LayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            aimingView.setLayoutParams(aimingParams);
            aimingView.setBackgroundColor(getResources().getColor(android.R.color.transparent));

            // The default SpinnerView receives the vertical offset through ProgressListener so its
            // aiming graphic shifts to match the spinner moved in onLayout.
            if (centerOffsetVertical != 0 && aimingView instanceof ProgressListener) {
                ((ProgressListener) aimingView).setProgress(centerOffsetVertical);
            }

            frameLayout.addView(cameraSurfaceView);
            frameLayout.addView(aimingView);

            if (spinnerEnabled) {
                ProgressBar spinnerBar = new ProgressBar(context);
                spinnerBar.setIndeterminate(true);
                // The spinner starts hidden and is shown only while a payload is being resolved.
                spinnerBar.setVisibility(View.INVISIBLE);
                spinnerBar.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.dis_spinner), PorterDuff.Mode.SRC_IN);
                spinner = spinnerBar;

                FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                spinnerParams.gravity = Gravity.CENTER;
                spinner.setLayoutParams(spinnerParams);

                frameLayout.addView(spinner);
            }

            if (showDetectRegion) {
                regionView = new RegionMaskView(context, attrs);
                regionView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                frameLayout.addView(regionView);
            }

            RelativeLayout visualizerContainer = null;
            if (visualizerType != VisualizerType.None || showHelpPrompts) {
                visualizerContainer = new RelativeLayout(context, attrs);
                visualizerContainer.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            RelativeLayout.LayoutParams visData;
            View vis = null;

            if (visualizerType != VisualizerType.None) {
                // Passing the container as root attaches the inflated layout to it, and the
                // returned view is the container itself, so findViewById searches the whole
                // container.
                vis = inflater.inflate(visualizerLayout, visualizerContainer);
                visData = (RelativeLayout.LayoutParams) vis.findViewById(R.id.visualizer).getLayoutParams();

                for (int rule : DMSDetectorView.visualizerRules[visualizerLocation]) {
                    visData.addRule(rule);
                }

                if (visualizerBelow) {
                    // BELOW refers to the help text view, which is inflated later into the same
                    // container; RelativeLayout resolves the id at layout time.
                    visData.addRule(RelativeLayout.BELOW, R.id.help_textview);
                }

                vis.findViewById(R.id.visualizer).setLayoutParams(visData);

                if (visualizerType == VisualizerType.Microphone) {
                    visualizer = new PulseView(context, vis, attrs, R.id.visualizer);
                }
            }

            if (showHelpPrompts) {
                View help = inflater.inflate(R.layout.help_prompts, visualizerContainer);
                helpTextView = help.findViewById(R.id.help_textview);

                visData = (RelativeLayout.LayoutParams) helpTextView.getLayoutParams();
                visData.addRule(RelativeLayout.CENTER_HORIZONTAL);

                // The help text goes under the visualizer only when the visualizer sits at the
                // top; otherwise it takes the top edge itself.
                if (vis != null && onTop && !visualizerBelow) {
                    visData.addRule(RelativeLayout.BELOW, R.id.visualizer);
                } else {
                    visData.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }

                helpTextView.setLayoutParams(visData);
            }

            if (visualizerContainer != null) {
                frameLayout.addView(visualizerContainer);
            }

            addView(frameLayout);
            // Touches on the preview frame drive tap-to-focus in onTouch.
            frameLayout.setOnTouchListener(this);

            if (!isInEditMode()) {
                settingsWatcher = new SettingsWatcher(context, cameraSurfaceView);
            }

            // Create a rectangle drawable around the preview window
            final ShapeDrawable border = new ShapeDrawable(new RectShape());
            border.getPaint().setColor(Color.BLACK);
            border.getPaint().setStyle(Paint.Style.STROKE);
            border.getPaint().setStrokeWidth(1);
            this.setBackgroundDrawable(border);

            resolving = false;
            aimingViewShown = true;
        } catch (Exception e) {
            Log.e("DMSDetectorView", "DISDropInView constructor", e);
        }
    }

    /**
     * Clears Cached results.
     */
    public void clearReadCache() {
        if (videoReader != null) {
            videoReader.clearCache();
        }
        if (audioReader != null) {
            audioReader.clearCache();
        }
        imagePayloadEntry = null;
        audioPayloadEntry = null;
    }

    /**
     * Returns the symbologies that in the image and audio readers.
     *
     * @return Symbology that are currently in use.
     */
    public int getActiveSymbologies() {
        int result = 0;
        if (videoReader != null) {
            result |= videoReader.getSymbologies();
        }
        if (audioReader != null) {
            result |= audioReader.getSymbologies();
        }
        return result;
    }

    /**
     * Returns the current rotation of the camera.
     *
     * @return The current rotation of the camera.
     */
    public int getCameraRotation() {
        if (cameraHelper != null) {
            return cameraHelper.getCameraRotation();
        }
        return 0;
    }

    /**
     * Returns the enabled state of audio and image detection.
     *
     * @return True if audio and image detection are enabled, false otherwise.
     */
    public boolean getDetectionEnabled() {
        return detectionEnabled;
    }

    /**
     * Returns if the torch is supported.
     *
     * @return True if the torch is supported.
     */
    public boolean getIsTorchAvailable() {
        return cameraHelper != null && cameraHelper.isTorchSupported();
    }

    /**
     * Initializes the view.
     *
     * <p>This method must be called before using the view.
     *
     * @param symbologies   a bitmask of types of symbologies to scan for.
     *                      <p> Turn off symbologies that aren't needed to improve performance.
     * @param options       optional settings for Reader
     * @param listener      callback for reader results
     * @param errorListener callback for errors
     * @return true if the view was initialized successfully, false otherwise
     */
    @SuppressWarnings("deprecation")
    public boolean initialize(int symbologies, ReaderOptions options, DISResultListener listener,
                              DISErrorListener errorListener) {

        // The error listener is replaced even when initialization is then refused as already done.
        errorReporter.setErrorListener(errorListener);

        // A second initialize without uninitialize is refused and leaves the existing readers in
        // place.
        if (initialized) {
            if (errorReporter.hasErrorListener()) {
                errorReporter.reportErrorResources(DISError.Already_Initialized,
                        R.string.error_dis_title_already_initialized,
                        R.string.error_dis_text_already_initialized);
            }
            return false;
        }

        SdkSession.Builder builder = SdkSession.Builder();
        if (licenseKey != null) {
            builder = builder.setLicenseKey(licenseKey);
        }
        // The license key, if any, must be set before initialize, because it is read only when the
        // session is built here.
        session = builder.build();

        SessionInfo info = new SessionInfo(session);
        if (info.isLicenseValid() == false) {
            if (errorReporter.hasErrorListener()) {
                errorReporter.reportErrorResources(DISError.Invalid_License_Key,
                        R.string.error_dis_title_invalid_license,
                        R.string.error_dms_invalid_key);
            }
            return false;
        }

        // A missing camera is reported only when permission is held, since without permission its
        // presence cannot be relied on; initialization still continues.
        if (!hasCamera() && CameraHelper.haveCameraPermission()) {
            errorReporter.reportErrorResources(DISError.NoCamera, R.string.error_dis_title_no_camera, R.string.error_dis_text_no_camera);
        }

        this.resultListener = listener;

        // The caller's mask is split by the image and audio flag groups; bits outside both are
        // ignored.
        int imageSymbologies = symbologies & All_Image_Symbologies;
        int audioSymbologies = symbologies & All_Audio_Symbologies;

        // imageOnly is read here, so setImageOnly affects only later initialize calls.
        if (imageOnly) {
            audioSymbologies = 0;
        }

        // A reader build failure is reported but initialization still succeeds, leaving that
        // reader null.
        if (imageSymbologies != 0) {
            try {
                videoReader = VideoCaptureReader.Builder()
                        .setSdkSession(session)
                        .setSymbologies(imageSymbologies)
                        .setReaderOptions(options)
                        .setResultListener(readerResultListener)
                        .build();
            } catch (ReaderException e) {
                errorReporter.reportErrorResourceWithMessage(DISError.Camera_Reader_Error, R.string.error_dis_title_reader, e.getMessage());
            }
        }

        // Without audio permission no audio reader is built and audio stays off silently.
        if (audioSymbologies != 0 && AudioHelper.haveAudioPermission()) {
            try {
                audioReader = AudioCaptureReader.Builder()
                        .setSdkSession(session)
                        .setSymbologies(audioSymbologies)
                        .setResultListener(readerResultListener)
                        .setReaderOptions(options)
                        .build();
            } catch (ReaderException e) {
                errorReporter.reportErrorResourceWithMessage(DISError.Audio_Reader_Error, R.string.error_dis_title_reader, e.getMessage());
            }
        }

        // The resolver needs the session built above.
        rebuildResolver();
        initialized = true;

        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Shifts the spinner by the same percent of height used for the aiming view. Example: a
        // 1000 px tall view with offset -10 moves the spinner up 100 px. This runs only when
        // layout bounds changed; the shift starts from the laid-out top, so it is not applied twice.
        if (changed && spinner != null && centerOffsetVertical != 0) {
            float y = spinner.getTop();
            // Division by 100.0F keeps the offset in floating point, so small percents of small
            // heights are not truncated to 0.
            y += (b - t) * centerOffsetVertical / 100.0F;
            spinner.setY(y);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (tapToFocus && cameraHelper != null && v == frameLayout && event.getAction() == MotionEvent.ACTION_DOWN) {
            try {
                cameraHelper.triggerCenterFocus();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        // Returning false lets the frame keep handling the touch after focus is triggered.
        v.performClick();
        return false;
    }

    /**
     * Sets a custom aiming view to be shown while the Camera is running.
     *
     * @param aimingView The view to be shown.
     * @param params     LayoutParams for the view to be placed in the view hierarchy. Note that the
     *                   following alignment bits are set as defaults if a null value is passed (Horizontal.Center, Vertical.Center).
     */
    public void setAimingView(View aimingView, FrameLayout.LayoutParams params) {
        // The old aiming view is always removed, so passing null removes it.
        if (this.aimingView != null) {
            frameLayout.removeView(this.aimingView);
            this.aimingView = null;
        }

        if (aimingView != null) {
            this.aimingView = aimingView;
            if (params == null) {
                FrameLayout.LayoutParams aimingParams = new FrameLayout.LayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                aimingParams.gravity = Gravity.CENTER;
                params = aimingParams;
            }

            frameLayout.addView(this.aimingView, params);

            this.aimingView.bringToFront();
            aimingViewShown = true;
            this.aimingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enables or disables audio and image detection.
     *
     * <p>By default, audio and image detection is enabled.
     *
     * @param enabled true to enable audio and image detection, false to disable
     */
    public void setDetectionEnabled(boolean enabled) {
        if (enabled) {
            enableDetection();
        } else {
            disableDetection();
        }
    }

    /**
     * Sets custom help prompt strings.
     *
     * <p>By default prompts are set that encourage users to scan from different distances, in
     * different lighting conditions and with the camera focused on the code.
     *
     * <p>Set custom strings to encourage users to perform different actions or to direct their
     * attention in different ways.
     *
     * @param promptTexts one or more help prompt strings
     */
    public void setHelpPromptText(int... promptTexts) {
        // Pending rotation messages are cleared first so the old loop cannot keep running
        // alongside the new one started below.
        handler.removeMessages(102);
        handler.removeMessages(101);
        List<Integer> promptIds = new ArrayList<>();
        for (int t : promptTexts) {
            promptIds.add(t);
        }
        helpPromptIds = promptIds;
        // Setting the index to size() makes the next 101 step wrap to 0, so the new list starts at
        // its first prompt.
        helpPromptIndex = promptIds.size();     // reset when the next prompt rotation happens
        if (showHelpPrompts) {
            // kick off the rotation
            handler.obtainMessage(102).sendToTarget();
        }
    }

    /**
     * Sets the area on the screen where Talbemex Symbols are detected from the camera
     * preview.
     *
     * <p>By default, the entire visible area of the camera preview is the detect region.
     *
     * @param roi Rectangle that represents a detect region in screen coordinates. Each component of the RectF must be
     *            a percent of the total screen width and height.
     * @return false if the image reader rejected the region
     * @throws ReaderException if called before initialization
     */
    public boolean setImageDetectionRegion(RectF roi) throws ReaderException {
        if (!initialized) {
            throw new ReaderException(R.string.error_dms_reader_not_initialized);
        }

        // With no image reader the region is accepted and stored without a reader check.
        BaseReader.ReaderError err = BaseReader.ReaderError.None;
        if (videoReader != null) {
            err = videoReader.setImageDetectionRegion(roi);
        }

        boolean isOK = err == BaseReader.ReaderError.None;
        if (isOK) {
            detectRegion = roi;
            if (regionView != null) {
                regionView.setRegion(roi);
            }
        }

        return isOK;
    }

    /**
     * Sets the imageOnly flag.
     *
     * @param imageOnly set to true to only scan for image symbols, false to get audio & image readers.
     */
    public void setImageOnly(boolean imageOnly) {
        this.imageOnly = imageOnly;
    }

    /**
     * Sets the licence key for the client app.
     *
     * @param licenseKey
     */
    void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    /**
     * Sets a custom notification listener.
     *
     * <p>This listener is called for some state changes within the SDK.
     */
    public void setNotifyListener(DISNotifyListener listener) {
        this.notifyListener = listener;
    }

    /**
     * Toggles display of the aiming view used to help users scan the camera for symbols.
     *
     * <p>By default, the view is hidden when a payload is being resolved.
     *
     * @param shown false to hide, true to show
     */
    public void setShowAimingView(boolean shown) {
        aimingViewShown = shown;
        scheduleViewUpdate();
    }

    /**
     * Sets a custom spinner shown while resolving a payload.
     *
     * @param view
     * @param params LayoutParams for the spinner to be placed in the view hierarchy. Note that the
     *               following alignment bits are set as defaults if a null value is passed (Horizontal.Center, Vertical.Center).
     */
    public void setSpinner(View view, FrameLayout.LayoutParams params) {
        if (spinner != null) {
            frameLayout.removeView(spinner);
            spinner = null;
        }

        // view must not be null; it is added to the frame without a check.
        spinner = view;
        if (params == null) {
            FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            spinnerParams.gravity = Gravity.CENTER;
            params = spinnerParams;
        }

        frameLayout.addView(spinner, params);
        spinner.bringToFront();
        spinner.setVisibility(View.INVISIBLE);
        resolving = false;
    }

    /**
     * Enables or disables tap to focus.
     *
     * @param active set to true to enable focusing on a tap.
     */
    public void setTapFocusState(boolean active) {
        tapToFocus = active;
    }

    /**
     * Triggers the device torch.
     *
     * @param state
     */
    public void setTorchOn(boolean state) {
        try {
            if (cameraHelper != null) {
                cameraHelper.setTorch(state);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows/hides the border around the region in which symbols are detected from the camera
     * preview.
     *
     * @param show true to show the border, false to hide it
     */
    public void showDetectRegion(Context context, boolean show) {
        showDetectRegion = show;
        // The region view is created on first demand and takes the last accepted region; later
        // calls only toggle its visibility.
        if (regionView == null && showDetectRegion == true) {
            regionView = new RegionMaskView(context);
            regionView.setLayoutParams(new FrameLayout.LayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));
            frameLayout.addView(regionView);
            regionView.bringToFront();
            regionView.setRegion(detectRegion);
        }

        if (regionView != null) {
            regionView.setVisibility(showDetectRegion ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Shows error message to user.
     *
     * <p>This version of the method is for legacy usage.
     *
     * @param title Title to display in the view
     * @param error Error message to display in the view
     */
    public void showError(String title, String error) {
        showMsg(title, error);
    }

    /**
     * Shows requested message to user.
     *
     * <p>This version of the method is for legacy usage.
     *
     * @param title   Title to display in the view
     * @param message Error message to display in the view
     */
    public void showMsg(String title, String message) {
        errorReporter.showDialog(title, message);
    }

    /**
     * Shows requested warning message to user.
     *
     * <p>This version of the method is for legacy usage.
     *
     * @param title   Title to display in the view
     * @param message Warning message to display in the view
     */
    public void showWarning(String title, String message) {
        showMsg(title, message);
    }

    /**
     * Starts the view based on permissions set by the containing activity.
     *
     * <p>Camera is enabled if the containing activity requests and user grants android.permission.CAMERA.
     * Audio is enabled if the containing activity requests and user grants android.permission.RECORD_AUDIO.
     *
     * @return always true
     */
    public boolean start() {
        // Audio capture and the visualizer only start with record permission and a built reader.
        if (AudioHelper.haveAudioPermission() && audioReader != null) {
            audioReader.start();
            if (visualizer != null) {
                visualizer.startAnimation();
            }
        }

        if (CameraHelper.haveCameraPermission() && showHelpPrompts) {
            if (helpTextView != null) {
                helpTextView.setAlpha(1.0f);

                // The index can equal size() after setHelpPromptText or point past a shorter list,
                // so it is wrapped before use.
                if (helpPromptIndex >= helpPromptIds.size()) {
                    helpPromptIndex = 0;
                }
                helpTextView.setText(helpPromptIds.get(helpPromptIndex));
            }

            // kick off the prompt rotation
            handler.removeMessages(102);    // just in case...
            handler.removeMessages(101);
            Message message = handler.obtainMessage(102);
            // The first prompt stays for 6000 ms before the rotation begins.
            handler.sendMessageDelayed(message, 6000);
        }

        // Restart the resolver if we need to
        if (resolver != null) {
            resolver.start();
        }

        if (spinner != null) {
            spinner.setVisibility(View.INVISIBLE);
        }

        if (aimingView != null) {
            aimingView.setVisibility(CameraHelper.haveCameraPermission() ? View.VISIBLE : View.INVISIBLE);
        }

        if (helpTextView != null) {
            helpTextView.setVisibility(CameraHelper.haveCameraPermission() ? View.VISIBLE : View.GONE);
        }

        return true;
    }

    /**
     * Stops the view.
     *
     * <p>If the view is not resumed by the time onDestroy is called,
     * {@link #uninitialize()} must be called to stop the camera and audio capture.
     */
    public void stop() {
        if (audioReader != null) {
            audioReader.stop();
        }
        if (resolver != null) {
            resolver.stop();
        }
        // Stops the help prompt rotation; a fade already running can still post the next message
        // when it ends.
        handler.removeMessages(102);
        handler.removeMessages(101);

        // Resolving state is reset only when a spinner exists, through the handler so view changes
        // happen on the main thread.
        if (spinner != null) {
            resolving = false;
            aimingViewShown = true;
            scheduleViewUpdate();
        }
    }

    /**
     * Uninitializes the view.
     *
     * <p>After this method has been called, {@link #initialize(int, ReaderOptions, DISResultListener, DISErrorListener)} must be called to
     * resume use of the view.
     */
    public void uninitialize() {
        // The resolver is released but its field is kept, so a later initialize releases it again
        // in rebuildResolver.
        if (settingsWatcher != null) {
            settingsWatcher.stop();
        }
        if (getResolver() != null) {
            getResolver().release();
        }
        if (videoReader != null) {
            videoReader.release();
            videoReader = null;
        }
        if (audioReader != null) {
            audioReader.release();
            audioReader = null;
        }

        resultListener = null;
        errorReporter.setErrorListener(null);
        initialized = false;
    }

    private void disableDetection() {
        if (detectionEnabled) {
            detectionEnabled = false;
        }
    }

    private void enableDetection() {
        if (!detectionEnabled) {
            detectionEnabled = true;
        }
    }

    private void scheduleViewUpdate() {
        handler.obtainMessage(1).sendToTarget();
    }

    Resolver getResolver() {
        return resolver;
    }

    SdkSession getSession() {
        return session;
    }

    @SuppressWarnings("ConstantConditions")
    private void rebuildResolver() {
        // Releases any earlier resolver so only one is active.
        if (resolver != null) {
            resolver.release();
            resolver = null;
        }

        try {
            ResolveListener listener = new ResolveListener() {
                @Override
                public void onError(Payload payload, Resolver.ResolveError error) {
                    // Resolving ends on error as well as on success, so the spinner is hidden and
                    // the aiming view restored in both cases.
                    if (spinner != null) {
                        resolving = false;
                        scheduleViewUpdate();
                    }
                    DISError de = mapResolveError(error);
                    errorReporter.reportErrorResourceWithMessage(de, R.string.error_dis_title_resolve, Manager.getDescriptionForErrorCode(error));
                }

                @Override
                public void onPayloadResolved(ResolvedContent resolvedContent) {
                    if (spinner != null) {
                        resolving = false;
                        scheduleViewUpdate();
                    }
                    if (resultListener != null) {
                        resultListener.onResolved(resolvedContent);
                    }
                }
            };
            resolver = Resolver.Builder().setSdkSession(session).setResultListener(listener).build();
        } catch (ReaderException e) {
            errorReporter.reportErrorResourceWithMessage(DISError.Resolver_Service_Not_Available, R.string.error_dms_resolver_invalid_response, e.getMessage());
        }
    }

    boolean hasCamera() {
        return CameraHelper.deviceHasCamera();
    }

    public String getSdkVersion() {
        return "3.0.1";
    }

    /**
     * Each of audio and image keeps its own last payload, so a repeated read of the same payload
     * from one source is not resolved again until clearReadCache or a different payload.
     */
    private void resolvePayload(Payload payload, boolean isAudioPayload) {
        if (getResolver() == null)
            return;

        boolean isNewPayload;

        if (isAudioPayload) {
            isNewPayload = audioPayloadEntry != null ? audioPayloadEntry.isNewPayload(payload) : true;
        } else {
            isNewPayload = imagePayloadEntry != null ? imagePayloadEntry.isNewPayload(payload) : true;
        }

        if (isNewPayload) {
            if (isAudioPayload) {
                audioPayloadEntry = new PayloadEntry(payload);
            } else {
                imagePayloadEntry = new PayloadEntry(payload);
            }
            // The resolving flag is only raised when a spinner exists, so without a spinner the
            // aiming view is never hidden during resolving.
            if (spinner != null) {
                resolving = true;
                scheduleViewUpdate();
            }
            getResolver().resolve(payload);
        }
    }

    private DISError mapResolveError(Resolver.ResolveError resolveError) {
        DISError result;
        switch (resolveError) {
            case None:
                result = DISError.None;
                break;
            case Error_Invalid_License_Key:
                result = DISError.Invalid_License_Key;
                break;
            case Error_Unsupported_Resolver:
                result = DISError.Unsupported_Resolver;
                break;
            // Every resolve error not listed is reported as a network error.
            default:
                result = DISError.Network_Error;
                break;
        }
        return result;
    }

    private DISError mapReaderError(BaseReader.ReaderError readerError) {
        DISError result;
        switch (readerError) {
            case None:
                result = DISError.None;
                break;
            case Error_Invalid_License_Key:
                result = DISError.Invalid_License_Key;
                break;
            // The unsupported audio format maps to the audio reader error; the unsupported bitmap
            // format and every unlisted reader error become a camera reader error.
            case Error_Unsupported_Audio_Format:
                result = DISError.Audio_Reader_Error;
                break;
            case Error_Unsupported_Bitmap_Format:
            default:
                result = DISError.Camera_Reader_Error;
                break;
        }
        return result;
    }

    private void handleAudioResult(ReaderResult res) {
        // The result listener decides which payloads to resolve; a null list means resolve none.
        if (detectionEnabled && resultListener != null && res.getPayloads() != null) {
            List<Payload> payloads = resultListener.onAudioResult(res);
            if (payloads != null) {
                for (Payload payload : payloads) {
                    resolvePayload(payload, true);
                }
            }
        }
    }

    private void handleImageResult(ReaderResult res) {
        if (detectionEnabled && resultListener != null && res.getPayloads() != null) {
            List<Payload> result = resultListener.onImageResult(res);
            if (result != null) {
                for (Payload payload : result) {
                    resolvePayload(payload, false);
                }
            }
        }
    }

    private void reportReaderError(BaseReader.ReaderError readerError) {
        DISError de = mapReaderError(readerError);
        errorReporter.reportErrorResourceWithMessage(de, R.string.error_dis_title_resolve, Manager.getDescriptionForErrorCode(readerError));
    }

    /**
     * Class that defines message handler strategy for This Class.
     */
    private static class DetectorHandler extends Handler {

        // weak reference around our outer class so we can call its methods
        private final WeakReference<DMSDetectorView> viewRef;

        DetectorHandler(DMSDetectorView view) {
            // Bound to the main looper so every message handler touches views on the UI thread,
            // whichever thread posted the message.
            super(Looper.getMainLooper());
            viewRef = new WeakReference<DMSDetectorView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            // The handler holds the view only weakly, so a message that arrives after the view is
            // collected is dropped; message 1 syncs aiming view and spinner visibility, 102 fades
            // the prompt out, 101 advances and fades it back in.
            DMSDetectorView view = viewRef.get();
            if (view != null) {
                switch (msg.what) {
                    case 1:
                        // The aiming view shows only when requested and no payload is being
                        // resolved; the spinner shows exactly while resolving.
                        boolean aimingViewVisibility = view.aimingViewShown && !view.resolving;
                        if (view.aimingView != null) {
                            view.aimingView.setVisibility(aimingViewVisibility ? View.VISIBLE : View.INVISIBLE);
                        }
                        if (view.spinner != null) {
                            view.spinner.setVisibility(view.resolving ? View.VISIBLE : View.INVISIBLE);
                        }
                        break;
                    // Prompt rotation is a loop: 102 fades out over 250 ms, its end posts 101, 101
                    // shows the next prompt and fades in over 250 ms, and its end posts 102 again
                    // after 6000 ms. Removing both 101 and 102 is the only way to break the loop.
                    case 101:
                        // The index wraps to 0 at the end of the list, so with three prompts it
                        // cycles 0, 1, 2, 0. Starting from size() (as set by setHelpPromptText)
                        // makes the first shown prompt index 0.
                        ++view.helpPromptIndex;
                        if (view.helpPromptIndex >= view.helpPromptIds.size()) {
                            view.helpPromptIndex = 0;
                        }

                        if (view.helpTextView != null) {
                            view.helpTextView.setText(view.helpPromptIds.get(view.helpPromptIndex));
                            // fade in
                            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view.helpTextView, "alpha", 0.0f, 1.0f);
                            AnimatorSet animatorSet = new AnimatorSet();
                            animatorSet.play(fadeIn);
                            animatorSet.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Message message = obtainMessage(102);
                                    sendMessageDelayed(message, 6000);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                            animatorSet.setDuration(250);
                            animatorSet.setInterpolator(new LinearInterpolator());
                            animatorSet.start();
                        }
                        break;

                    case 102:
                        // fade out first
                        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view.helpTextView, "alpha", 1.0f, 0.0f);
                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.play(fadeOut);
                        animatorSet.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                obtainMessage(101).sendToTarget();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        animatorSet.setDuration(250);
                        animatorSet.setInterpolator(new LinearInterpolator());
                        animatorSet.start();
                        break;

                    default:
                        // Unknown message codes are handed back to the base dispatch.
                        super.dispatchMessage(msg);
                        break;
                }
            }
        }
    }
}
