package com.talbemex.capture.camera;

/**
 * Pixel layout of the data held by an ImageData.
 */
public enum HelperCaptureFormat {
    YUV420,
    ARGB8888,
    YUV420P,
    SENSOR_RAW
}
