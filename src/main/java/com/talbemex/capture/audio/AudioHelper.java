package com.talbemex.capture.audio;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.talbemex.dms.internal.SdkInitProvider;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Records 16 kHz mono 16-bit PCM from the microphone on its own thread and hands each buffer to
 * the listener. Building records nothing; start() opens the microphone and stop() closes it.
 */
public class AudioHelper {
    private static final int SAMPLE_RATE = 16000;
    /**
     * 2048 bytes per read is 1024 16-bit samples, which is 64 ms at 16 kHz.
     */
    private static final int BUFFER_BYTES = 2048;

    private volatile AudioDataListener listener;
    /** The thread now recording; a thread that is no longer this one stops. */
    private volatile Thread captureThread;

    public static Builder Builder() {
        return new Builder();
    }

    public static boolean haveAudioPermission() {
        // Before M there is no runtime permission, so access is assumed.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || SdkInitProvider.getAppContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    private AudioHelper(AudioDataListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        // Already recording, so a second start() does nothing.
        if (captureThread != null) {
            return;
        }
        captureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "AudioHelper");
        captureThread.start();
    }

    /**
     * Waits at most one second for the capture thread, which may be blocked delivering a buffer
     * to a reader that holds its own lock while calling here; it then ends by itself.
     */
    public synchronized void stop() {
        Thread thread = captureThread;
        // Cleared before the join so the loop sees it is no longer the capture thread and ends.
        captureThread = null;
        if (thread != null) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
        }
    }

    public void release() {
        stop();
        // A thread still running after release delivers to no one.
        listener = null;
    }

    private void record() {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, BUFFER_BYTES * 2));
            record.startRecording();
            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_BYTES);
            // Ends once stop() clears the field or start() puts a new thread in it.
            while (captureThread == Thread.currentThread()) {
                int count = record.read(buffer.array(), 0, BUFFER_BYTES);
                // A negative count is an AudioRecord error code, and recording ends.
                if (count < 0) {
                    Log.e("AudioHelper", "AudioRecord read failed: " + count);
                    break;
                }
                AudioDataListener target = listener;
                // Rechecked after the blocking read, because stop() or release() may have run
                // meanwhile.
                if (count > 0 && captureThread == Thread.currentThread() && target != null) {
                    ((Buffer) buffer).clear();
                    ((Buffer) buffer).position(count);
                    // Position marks the bytes read, and the limit stays at the capacity.
                    target.onAudioBuffer(buffer);
                }
            }
        } catch (IllegalStateException | SecurityException e) {
            // The microphone could not be opened or started, so the thread ends without
            // delivering.
            Log.e("AudioHelper", "Unable to record audio", e);
        } finally {
            if (record != null) {
                // stop() is called only while recording, because construction or startRecording
                // may have failed.
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop();
                }
                record.release();
            }
        }
    }

    public static class Builder {
        private AudioDataListener listener;

        protected Builder() {
        }

        public Builder setAudioDataListener(AudioDataListener listener) {
            this.listener = listener;
            return this;
        }

        public AudioHelper build() {
            return new AudioHelper(listener);
        }
    }
}
