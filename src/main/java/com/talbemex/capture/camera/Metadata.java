/*
 * Answers exposure and flash queries for one frame from either legacy Camera.Parameters or a
 * Camera2 TotalCaptureResult. The constructor decides which, and usesCaptureResult steers each
 * getter to one source; a source of any other type leaves every getter at its default. The
 * exposure step on the Camera2 path comes from a CameraConfigurator per camera id, so it is known
 * only when the three-argument constructor received one.
 */
package com.talbemex.capture.camera;

import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Build;
import android.util.Rational;

/**Metadata for a frame*/
public class Metadata {

    /**
     * Flash state in a form shared by both camera APIs; None means unknown or unmapped.
     */
    public enum FlashMode {None, Off, Auto, On, RedEye, Torch}

    private Object captureResult;
    private Camera.Parameters legacyParameters;
    private Object characteristicsSource;
    private int cameraId;
    /**
     * True only for a TotalCaptureResult on API 21 and above; when false, the getters read
     * legacyParameters if set.
     */
    private boolean usesCaptureResult = false;

    Metadata(Object metaDataSource) {
        if (metaDataSource instanceof Camera.Parameters) {
            legacyParameters = (Camera.Parameters)metaDataSource;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                metaDataSource instanceof TotalCaptureResult) {
            captureResult = metaDataSource;
            usesCaptureResult = true;
        }
    }

    /**
     * cameraId is stored only on the Camera2 path, and characteristics are kept only if the source
     * is a CameraConfigurator.
     */
    Metadata(Object metaDataSource, Object cameraCharacteristicsSource, int cameraId) {
        if (metaDataSource instanceof Camera.Parameters) {
            legacyParameters = (Camera.Parameters)metaDataSource;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (metaDataSource instanceof TotalCaptureResult) {
                captureResult = metaDataSource;
                usesCaptureResult = true;
            }
            if (cameraCharacteristicsSource instanceof CameraConfigurator) {
                characteristicsSource = cameraCharacteristicsSource;
            }
            this.cameraId = cameraId;
        }
    }

    /**
     * Returns null with no capture result, so callers fall back to their defaults.
     */
    private Object getCaptureResultValue(CaptureResult.Key key) {
        TotalCaptureResult result = (TotalCaptureResult)captureResult;
        if (result != null) {
            return result.get(key);
        }
        return null;
    }

    private Object getCameraCharacteristicValue(CameraCharacteristics.Key key) {
        CameraConfigurator configurator = (CameraConfigurator)characteristicsSource;
        if (configurator != null) {
            return configurator.getCharacteristic(cameraId, key);
        }
        return null;
    }

    /**
     * Counted in steps, not EV: a value of 2 with a step of 1/3 means about +0.67 EV. The default
     * is 0.
     */
    public int getExposureCompensation() {
        int result = 0;
        if (usesCaptureResult) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Object exp = getCaptureResultValue(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
                if (exp instanceof Integer) {
                    result = ((Integer) exp).intValue();
                }
            }
        } else if (legacyParameters != null) {
            result = legacyParameters.getExposureCompensation();
        }
        return result;
    }

    /**
     * On the Camera2 path this reads static characteristics, so it is 0 when no CameraConfigurator
     * was given.
     */
    public float getExposureCompensationStep() {
        float result = 0.0f;
        if (usesCaptureResult) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                Object exp = getCameraCharacteristicValue(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
                if (exp instanceof Rational) {
                    result = ((Rational) exp).floatValue();
                }
            }
        } else if (legacyParameters != null) {
            result = legacyParameters.getExposureCompensationStep();
        }
        return result;
    }

    public FlashMode getFlashMode() {
        FlashMode result = FlashMode.None;
        if (usesCaptureResult) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Object mode = getCaptureResultValue(CaptureResult.FLASH_MODE);
                if (mode != null) {
                    // FLASH_MODE values are Integer, so the cast unboxes; modes outside the three
                    // cases leave None.
                    int modeInt = (int) mode;
                    switch (modeInt) {
                        case CaptureResult.FLASH_MODE_OFF:
                            result = FlashMode.Off;
                            break;
                        // A single flash fire maps to On; this path never yields Auto or RedEye.
                        case CaptureResult.FLASH_MODE_SINGLE:
                            result = FlashMode.On;
                            break;
                        case CaptureResult.FLASH_MODE_TORCH:
                            result = FlashMode.Torch;
                            break;
                    }
                }
            }
        } else if (legacyParameters != null) {
            // Any mode string other than the five listed leaves the result at None.
            String flashMode = legacyParameters.getFlashMode();
            if (flashMode != null) {
                switch (flashMode) {
                    case Camera.Parameters.FLASH_MODE_AUTO:
                        result = FlashMode.Auto;
                        break;
                    case Camera.Parameters.FLASH_MODE_OFF:
                        result = FlashMode.Off;
                        break;
                    case Camera.Parameters.FLASH_MODE_ON:
                        result = FlashMode.On;
                        break;
                    case Camera.Parameters.FLASH_MODE_TORCH:
                        result = FlashMode.Torch;
                        break;
                    case Camera.Parameters.FLASH_MODE_RED_EYE:
                        result = FlashMode.RedEye;
                        break;
                }
            }
        }
        return result;
    }

}
