/*
 * Synchronous audio reader: the caller passes sample buffers and gets a ReaderResult back from
 * each call. The constructor stores the sample rate and channel count from the Builder;
 * createDetectors then validates symbologies and the audio format and starts the native reader.
 * Each processAudioSamples overload takes mActionLock, turns its input into a byte count and calls
 * processRawSamples, which reports every returned payload to AppMetricsTracker. After release the
 * native reader is null, and both overloads return null.
 */
package com.talbemex.dms.readers.audio;

import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.SessionInfo;
import com.talbemex.dms.imported.utils.AppMetricsTracker;
import com.talbemex.dms.internal.readers.audioreader.AudioNative;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.ReaderResult;

import java.nio.ByteBuffer;
import java.util.List;

public class AudioReader extends BaseReader {
    private AudioNative nativeReader;
    private int sampleRate;
    private int numChannels;

    private AudioReader(int symbologies, ReaderOptions readerOptions, int sampleRate, int numChannels) throws ReaderException {
        super(symbologies, readerOptions);
        // Stored before createDetectors, which checks them.
        this.sampleRate = sampleRate;
        this.numChannels = numChannels;
        createDetectors();
    }

    public static Builder Builder() {
        return new Builder();
    }

    /**
     * The caller must hold mActionLock and have checked nativeReader for null. A null result or a
     * null payload list skips reporting.
     */
    private ReaderResult processRawSamples(byte[] samples, int numBytes) {
        ReaderResult result = nativeReader.feedAndGetResult(samples, numBytes);
        if (null != result) {
            List<Payload> payloads = result.getPayloads();
            if (null != payloads) {
                for (Payload payload : payloads)
                    AppMetricsTracker.getInstance().reportPayload(payload);
            }
        }

        return result;
    }

    @Override
    public void clearCache() {
        mActionLock.lock();
        try {
            super.clearCache();
            if (null != nativeReader) {
                nativeReader.clearPayloads();
            }
        } finally {
            mActionLock.unlock();
        }
    }

    @Override
    protected void createDetectors() throws ReaderException {
        super.createDetectors();
        // validate symbologies
        if (!validateSymbologies(mSymbologyMask, ReaderType.AudioReader))
            throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);

        // An audio-only mask passes; a mask that also matches image symbologies is rejected.
        if (validateSymbologies(mSymbologyMask, ReaderType.ImageReader))
            throw new ReaderException(R.string.error_dms_reader_invalid_symbology);

        // Only 16 kHz mono audio is supported
        if (sampleRate != 16000 || numChannels != 1)
            throw new ReaderException(R.string.error_dms_reader_audio_unsupported_audio_config);

        // create native reader
        try {
            // Unlike the capture reader, this one is built with a boolean rather than a listener,
            // and results are read back from feedAndGetResult.
            nativeReader = new AudioNative(true);
            nativeReader.start();
        } catch (UnsatisfiedLinkError | SecurityException e) {
            Log.e("AudioReader", "Unable to load audio watermark module", e);
            throw new ReaderException(R.string.error_dms_reader_missing_module_audio);
        }
    }

    public int getNumChannels() {
        return numChannels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public ReaderResult processAudioSamples(byte[] samples, int numShorts) throws ReaderException {
        mActionLock.lock();
        try {
            if (null == nativeReader)
                return null;

            // Example: 512 shorts become 1024 bytes, read from the start of samples.
            return processRawSamples(samples, numShorts * 2);  // Number of bytes is 2x the number of shorts
        } finally {
            mActionLock.unlock();
        }
    }

    public ReaderResult processAudioSamples(ByteBuffer samples) throws Exception {
        mActionLock.lock();
        try {
            if (null == nativeReader)
                return null;

            byte[] samplesArray = samples.array();
            // The byte count is the buffer's position, not its limit; array() needs an accessible
            // backing array.
            return processRawSamples(samplesArray, samples.position());
        } finally {
            mActionLock.unlock();
        }
    }

    @Override
    public void release() {
        mActionLock.lock();
        try {
            if (null != nativeReader)
                nativeReader.stop();

            // Nulling the reader makes both processAudioSamples overloads return null afterwards.
            nativeReader = null;
            super.release();
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Every field defaults to 0 or null. sampleRate and channelCount must be set to 16000 and 1;
     * otherwise build() fails with the unsupported-audio-config error, unless an earlier check
     * fails first.
     */
    public static class Builder {
        private int symbologies;
        private int sampleRate;
        private int channelCount;
        private ReaderOptions readerOptions;
        private SdkSession sdkSession;

        protected Builder() {
        }

        public AudioReader build() throws ReaderException {
            // With no session set, a default one is built for the license check; no listener is
            // required here.
            if (null == sdkSession) {
                sdkSession = SdkSession.Builder().build();
            }

            if (!new SessionInfo(sdkSession).isLicenseValid()) {
                throw new ReaderException(R.string.error_dms_invalid_key);
            }

            return new AudioReader(symbologies, readerOptions, sampleRate, channelCount);
        }

        public AudioReader.Builder setChannelCount(int channelCount) {
            this.channelCount = channelCount;
            return this;
        }

        public AudioReader.Builder setReaderOptions(ReaderOptions options) {
            readerOptions = options;
            return this;
        }

        public AudioReader.Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public AudioReader.Builder setSdkSession(SdkSession session) {
            sdkSession = session;
            return this;
        }

        public AudioReader.Builder setSymbologies(int symbologies) {
            this.symbologies = symbologies;
            return this;
        }
    }
}
