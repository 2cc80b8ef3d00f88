package com.talbemex.capture.camera;

/**
 * Told when an opened camera is ready for use.
 */
public interface CameraNotifyListener {
    void onCameraAvailable();
}
