package com.talbemex.capture.camera;

import android.graphics.Point;

/**
 * Replaces the SDK's recommended camera parameters (Camera1: Camera.Parameters, Camera2: a
 * settings string) and preview resolution.
 */
public interface CameraConfigurationListener {
    /**
     * Return the same kind of object that currentParameters is.
     */
    Object onConfigureCamera(int numAttempts, Object currentParameters);

    Point onConfigureResolution(int rotation);
}
