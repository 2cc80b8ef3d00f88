package com.talbemex.dis.interfaces;

import com.talbemex.dis.DMSDetectorView;

/** Receives the errors of a DMSDetectorView instead of its error dialog. */
public interface DISErrorListener {
    void onError(DMSDetectorView.DISError error, String message);
}
