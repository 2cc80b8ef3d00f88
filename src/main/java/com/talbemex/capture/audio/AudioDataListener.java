package com.talbemex.capture.audio;

import java.nio.ByteBuffer;

/**
 * Receives recorded PCM: a heap buffer whose position() is the number of bytes recorded.
 */
public interface AudioDataListener {
    /**
     * The same buffer is reused for every read, so copy any bytes that must outlive the call.
     */
    void onAudioBuffer(ByteBuffer buffer);
}
