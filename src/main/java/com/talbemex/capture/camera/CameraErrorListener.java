package com.talbemex.capture.camera;

/**
 * Told of camera errors; without one, CameraHelper shows the error in a dialog.
 */
public interface CameraErrorListener {
    void onError(CameraHelper.CameraError error);
}
