package com.talbemex.capture.camera;

/**
 * Receives each preview frame the camera delivers.
 */
public interface CameraDataListener {
    void onPreviewFrame(ImageData data);
}
