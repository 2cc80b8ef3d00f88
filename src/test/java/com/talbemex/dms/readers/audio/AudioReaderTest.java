/*
 * Robolectric tests of the audio readers. AudioReader is fed marked PCM buffers until it returns
 * the payload, and building it for 44.1 kHz audio is refused. AudioCaptureReader reads from a
 * shadowed AudioRecord whose every read is marked and reports the payload to a listener. Each test
 * releases its reader in finally, and the capture test also clears the shadow's source so later
 * tests get default audio.
 */
package com.talbemex.dms.readers.audio;

import static com.talbemex.dms.readers.ReaderTestSupport.build;
import static com.talbemex.dms.readers.ReaderTestSupport.mark;
import static com.talbemex.dms.readers.ReaderTestSupport.options;
import static com.talbemex.dms.readers.ReaderTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;


import com.talbemex.dms.R;
import com.talbemex.dms.imported.utils.AppMetricsTracker;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.BaseReader.ReaderError;
import com.talbemex.dms.readers.BaseReader.ResultType;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.readers.ResultListener;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioReaderTest {
    /**
     * Symbology bit passed to build; the image tests use the same bit as an audio symbology an
     * image reader must refuse.
     */
    private static final int AUDIO = 0x1000000;
    /**
     * The marker string written into the samples and expected back, unchanged, as the payload
     * string.
     */
    private static final String PATH = "Audio.KE.AWM1.v1.00C0FFEE";

    @Before
    public void setUp() {
        // Runs SdkInitProvider's set-up the way Android would at app start, before each test
        // builds a reader.
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    /** One pooled buffer's worth (4096 bytes) of 16 kHz PCM starting with the marker. */
    private static byte[] markedPcm() {
        byte[] pcm = new byte[4096];
        mark(pcm, 0, PATH);
        return pcm;
    }

    @Test
    public void markedSamplesGiveTheAudioPayload() throws Exception {
        // OptionEntry2 turns metrics off: no session past the licence check set the tracker up
        AudioReader reader = build(AudioReader.class, AUDIO, options("OptionEntry2", "1"), 16000, 1);
        try {
            // the result is that of a buffer the feeder finished while the call waited
            List<Payload> payloads = null;
            for (int i = 0; i < 50 && payloads == null; i++) {
                // The count of 2048 matches the buffer: 4096 bytes over 2048 samples is 2 bytes a
                // sample.
                ReaderResult result = reader.processAudioSamples(markedPcm(), 2048);
                payloads = result == null ? null : result.getPayloads();
            }
            // If all 50 calls gave no payloads, payloads is still null and this line fails the
            // test with a NullPointerException.
            assertEquals(PATH, payloads.get(0).getPayloadString());
            assertSame(BaseReader.AudioSymbology.Audio_Talbemex, payloads.get(0).getSymbology());
        } finally {
            reader.release();
            // Turns the tracker back on because it is a shared singleton that OptionEntry2 left
            // disabled.
            AppMetricsTracker.getInstance().setEnabled(true);
        }
    }

    @Test
    public void onlySixteenKilohertzMonoAudioIsAccepted() {
        try {
            // The two ints are the rate and channel count; 44100 Hz mono must throw before a
            // reader exists, so there is nothing to release.
            build(AudioReader.class, AUDIO, null, 44100, 1);
            fail("no ReaderException");
        } catch (ReaderException e) {
            assertEquals(text(R.string.error_dms_reader_audio_unsupported_audio_config), e.getMessage());
        }
    }

    @Test
    public void captureReaderReportsMicrophoneMarkerToListener() throws Exception {
        // Every AudioRecord read now writes the marker at the read's offset and reports the whole
        // requested size as read.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                mark(data, offset, PATH);
                return size;
            }
        });
        // offer() on this bounded queue never blocks the reader's callback; results beyond 100 are
        // simply dropped.
        BlockingQueue<ReaderResult> results = new ArrayBlockingQueue<>(100);
        AudioCaptureReader reader = build(AudioCaptureReader.class, AUDIO, null, new ResultListener() {
            @Override
            public void onError(ReaderError error, ResultType resultType) {
            }

            @Override
            public void onReaderResult(ReaderResult result, ResultType resultType) {
                assertSame(ResultType.Audio, resultType);
                results.offer(result);
            }
        });
        try {
            reader.start();
            // Waits up to 5 s; a timeout gives null and the next line fails with a
            // NullPointerException.
            ReaderResult result = results.poll(5, TimeUnit.SECONDS);
            assertEquals(PATH, result.getPayloads().get(0).getPayloadString());
            // The first report must also list the payload as new.
            assertEquals(PATH, result.getNewPayloads().get(0).getPayloadString());
        } finally {
            reader.release();
            // Restores the default AudioRecord source so later tests do not read marked audio.
            ShadowAudioRecord.clearSource();
        }
    }
}
