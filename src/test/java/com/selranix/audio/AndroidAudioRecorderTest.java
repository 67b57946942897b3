/*
 * Drives AndroidAudioRecorder against Robolectric's shadow microphone, whose every read fills the
 * buffer with 7s. It checks that audio and its format reach the listener while recording, that
 * nothing arrives once paused, and that stopping releases the AudioRecord.
 */
package com.selranix.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AndroidAudioRecorderTest {
    /**
     * Captured by the provider when the recorder builds its AudioRecord; volatile so the test
     * thread sees the write even if it happens on another thread.
     */
    private volatile AudioRecord microphone;

    @After
    public void clearSource() {
        // The source provider is static shadow state, so it is cleared to keep it out of other
        // tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsUntilPausedThenReleases() throws Exception {
        ShadowAudioRecord.setSourceProvider(record -> {
            microphone = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                    Arrays.fill(data, offset, offset + size, (byte) 7);
                    return size;
                }
            };
        });
        BlockingQueue<byte[]> heard = new LinkedBlockingQueue<>();
        BlockingQueue<AudioFormat> formats = new LinkedBlockingQueue<>();
        AndroidAudioRecorder recorder = new AndroidAudioRecorder();
        recorder.setAudioDataListener((format, len, data) -> {
            formats.add(format);
            // Keeps a copy of only the first len bytes, so later changes to data cannot alter what
            // the test compares.
            heard.add(Arrays.copyOf(data, len));
        });
        // 16000 Hz, 16 bits, one channel, checked below as ENCODING_PCM_16BIT and CHANNEL_IN_MONO.
        recorder.setAudioFormat(16000, 16, 1, true, false);
        recorder.startRecording();

        byte[] first = heard.poll(5, TimeUnit.SECONDS);
        byte[] expected = new byte[first.length];
        Arrays.fill(expected, (byte) 7);
        assertArrayEquals(expected, first);
        AudioFormat format = formats.poll();
        assertEquals(16000, format.getSampleRate());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, format.getEncoding());
        assertEquals(AudioFormat.CHANNEL_IN_MONO, format.getChannelMask());

        recorder.pauseRecording();
        assertEquals(RecorderState.PAUSE, recorder.getRecorderState());
        // Gives a read already under way time to deliver before the queue is cleared, so only data
        // arriving after the pause counts.
        Thread.sleep(100);
        heard.clear();
        assertNull(heard.poll(300, TimeUnit.MILLISECONDS));

        recorder.stopRecording();
        assertEquals(RecorderState.STOPED, recorder.getRecorderState());
        // STATE_UNINITIALIZED shows that the AudioRecord was released, not just stopped.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
    }
}
