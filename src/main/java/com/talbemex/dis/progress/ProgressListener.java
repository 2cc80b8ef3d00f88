package com.talbemex.dis.progress;

/**
 * Interface for updating progress
 */
public interface ProgressListener {
    /**
     * Updates the progress feedback
     * @param progress new progress value (0 - 100)
     */
    void setProgress(int progress);
}
