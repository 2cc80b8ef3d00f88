package com.talbemex.dis.interfaces;

/** Told when the camera of a DMSDetectorView has become available. */
public interface DISNotifyListener {
    void onCameraAvailable();
}
