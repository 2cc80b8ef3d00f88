/*
 * Audio reader that gathers audio through an AudioHelper and pushes it to a native audio module,
 * whose results go to the caller's ResultListener rather than being returned. The helper, built
 * together with the object, hands each buffer to processAudioSamples, which feeds the native
 * reader under mActionLock. start and stop only control that capture. The Builder checks the
 * license and the listener, and the constructor validates symbologies and starts the native
 * reader, so a built reader needs only start. release shuts down capture and the native reader and
 * clears both references.
 */
package com.talbemex.dms.readers.audio;

import android.util.Log;

import com.talbemex.capture.audio.AudioDataListener;
import com.talbemex.capture.audio.AudioHelper;
import com.talbemex.dms.R;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.SessionInfo;
import com.talbemex.dms.internal.readers.audioreader.AudioNative;
import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ResultListener;

import java.nio.ByteBuffer;

/**
 * Audio reader that captures its samples through an AudioHelper and reports results to a ResultListener.
 */
public class AudioCaptureReader extends BaseCaptureReader {
    private AudioNative _nativeReader;
    /**
     * A buffer whose processing throws ReaderException is dropped, and capture carries on.
     */
    private AudioHelper _audioHelper = AudioHelper.Builder().setAudioDataListener(new AudioDataListener() {
        @Override
        public void onAudioBuffer(ByteBuffer bb) {
            try {
                processAudioSamples(bb);
            } catch (ReaderException e) {
                // ignore this buffer
            }
        }
    }).build();

    /**
     * Fixed by these initializers and never reassigned in this class; createDetectors accepts only
     * these values.
     */
    private int _sampleRate = 16000;
    private int _numChannels = 1;

    private AudioCaptureReader(int symbologies, ReaderOptions options, ResultListener resultListener) throws ReaderException {
        super(symbologies, resultListener, options);

        // Any failure here propagates out of build().
        createDetectors();
    }

    public static AudioCaptureReader.Builder Builder() {
        return new AudioCaptureReader.Builder();
    }

    @Override
    public void clearCache() {
        // Holding the lock keeps a cache clear from interleaving with a buffer being fed.
        mActionLock.lock();
        try {
            super.clearCache();
            if (null != _nativeReader) {
                _nativeReader.clearPayloads();
            }
        } finally {
            mActionLock.unlock();
        }
    }

    @Override
    protected void createDetectors() throws ReaderException {
        super.createDetectors();

        // validate symbologies
        if (!validateSymbologies(mSymbologyMask, BaseReader.ReaderType.AudioReader))
            throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);

        // A mask must match audio symbologies and must not also match image ones; an audio-only
        // mask passes both checks.
        if (validateSymbologies(mSymbologyMask, BaseReader.ReaderType.ImageReader))
            throw new ReaderException(R.string.error_dms_reader_invalid_symbology);

        // Only 16 kHz mono audio is supported
        if (_sampleRate != 16000 || _numChannels != 1)
            throw new ReaderException(R.string.error_dms_reader_audio_unsupported_audio_config);

        // create native reader
        try {
            // The native reader is given the listener, so decoded results are delivered through it
            // instead of being returned.
            _nativeReader = new AudioNative(mResultListener);
            _nativeReader.start();
        } catch (UnsatisfiedLinkError | SecurityException e) {
            // A missing native library or a refused load surfaces as the audio missing-module
            // error.
            Log.e("AudioCaptureReader", "Unable to load audio watermark module", e);
            throw new ReaderException(R.string.error_dms_reader_missing_module_audio);
        }
    }

    public int getNumChannels() {
        return _numChannels;
    }

    public int getSampleRate() {
        return _sampleRate;
    }

    /**
     * Feeds the backing array up to position(), so the producer must leave position at the end of
     * the valid bytes; for example, 2048 bytes written gives position 2048. ByteBuffer.array()
     * throws for direct or read-only buffers. After release nothing is fed.
     */
    public void processAudioSamples(ByteBuffer samples) throws ReaderException {
        mActionLock.lock();
        try {
            // Reads the header value; the value itself is not used
            if (samples.getInt(0) == 0)
                samples.getLong(0);
            if (null != _nativeReader) {
                byte[] samplesArray = samples.array();
                _nativeReader.feed(samplesArray, samples.position());
            }
        } finally {
            mActionLock.unlock();
        }
    }

    @Override
    public void release() {
        // Releases capture first, then stops the native reader, then runs the base release;
        // nulling the fields turns later start, stop and processing calls into no-ops.
        mActionLock.lock();
        try {
            if (null != _audioHelper)
                _audioHelper.release();
            _audioHelper = null;

            if (null != _nativeReader)
                _nativeReader.stop();
            _nativeReader = null;

            super.release();
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Does not take mActionLock; after release it does nothing because the helper is null.
     */
    public void start() {
        if( null != _audioHelper ) {
            _audioHelper.start();
        }
    }

    public void stop() {
        if( null != _audioHelper ) {
            _audioHelper.stop();
        }
    }

    /**
     * Collects settings for build(); symbologies defaults to 0 and options to null when unset.
     */
    public static class Builder {
        private ResultListener resultListener;
        private ReaderOptions readerOptions;
        private int symbologies;
        private SdkSession sdkSession;

        protected Builder() {
        }

        public AudioCaptureReader build() throws ReaderException {
            // With no session set, a default one is built so the license can still be checked.
            if( null == sdkSession ) {
                sdkSession = SdkSession.Builder().build();
            }

            if (!new SessionInfo(sdkSession).isLicenseValid()) {
                throw new ReaderException(R.string.error_dms_invalid_key);
            }

            // A listener is required because this reader reports results only through it.
            if( null == resultListener ) {
                throw new ReaderException(R.string.error_dms_reader_missing_listener);
            }

            return new AudioCaptureReader(symbologies, readerOptions, resultListener);
        }

        public AudioCaptureReader.Builder setReaderOptions(ReaderOptions options) {
            readerOptions = options;
            return this;
        }

        public AudioCaptureReader.Builder setResultListener(ResultListener listener) {
            resultListener = listener;
            return this;
        }

        public AudioCaptureReader.Builder setSdkSession(SdkSession session) {
            sdkSession = session;
            return this;
        }

        public AudioCaptureReader.Builder setSymbologies(int symbologies) {
            this.symbologies = symbologies;
            return this;
        }
    }
}
