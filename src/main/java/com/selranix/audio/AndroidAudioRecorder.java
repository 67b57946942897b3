/*
 * Captures microphone PCM audio through Android's AudioRecord and hands each filled chunk to the
 * registered listener from a background thread. setAudioFormat must run first, because it builds
 * the AudioRecord that every other call uses. startRecording then reads in a loop for as long as
 * the shared state stays RUNNING. pauseRecording and stopRecording change that state from the
 * caller's thread, and stopRecording also releases the recorder.
 */
package com.selranix.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;

public class AndroidAudioRecorder implements AudioRecorder {

    private AudioRecord audioRecord;
    private int bufferSizeInBytes = 400;
    private AudioDataListener listener;
    /**
     * Volatile so the reader thread sees pause and stop changes made on other threads.
     */
    private volatile RecorderState status = RecorderState.STOPED;
    private AudioFormat format;

    public RecorderState getRecorderState() {
        return status;
    }


    public void setAudioFormat(float sampleRate, int sampleSizeInBits, int channels, boolean signed, boolean bigEndian) {
        // Any sample size other than 16 falls back to 8-bit encoding.
        int audioFormat = (sampleSizeInBits == 16) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        // Any channel count other than 1 is treated as stereo.
        int channelConfig = (channels == 1) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        // The platform minimum for this rate, channel and encoding also becomes the chunk size for
        // each read in startRecording.
        bufferSizeInBytes =
                AudioRecord.getMinBufferSize((int) sampleRate, channelConfig, audioFormat);
                System.err.println(""+sampleRate+":"+bufferSizeInBytes+":"+(channelConfig == AudioFormat.CHANNEL_IN_MONO)+":"+(audioFormat == AudioFormat.ENCODING_PCM_16BIT));
        // Releases the earlier native recorder before replacing it, so repeated setAudioFormat
        // calls keep only one.
        if (audioRecord != null) audioRecord.release();
        audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC, (int) sampleRate, channelConfig,
                audioFormat, bufferSizeInBytes);
                // Read once here and passed unchanged with every data callback.
                format = audioRecord.getFormat();
    }

    public AudioFormat getAudioFormat() {
        return format;
    }

    @Override
    public void startRecording() {
        // Set before the thread starts, so the loop condition holds on its first check.
        status = RecorderState.RUNNING;
        audioRecord.startRecording();
        new Thread(new Runnable() {

            @Override
            public void run() {
                // One array is reused for every read, so a listener that keeps data past the
                // callback must copy it.
                byte[] bData = new byte[bufferSizeInBytes];
                while (status == RecorderState.RUNNING) {
                    // stopRecording may release and clear the field between the check and the read
                    AudioRecord record = audioRecord;
                    if (record != null) {
                        int ret = record.read(bData, 0, bufferSizeInBytes);
                        // Zero or negative read results are not forwarded, and len tells the
                        // listener how many leading bytes are valid.
                        if (listener != null && ret > 0) {
                            listener.onDataReceived(format, ret, bData);
                        }
                    }
                }
                
            }
        }).start();
    }

    @Override
    public void pauseRecording() {
        audioRecord.stop();
        // Leaving RUNNING ends the reader loop, so a later startRecording starts a fresh thread.
        status = RecorderState.PAUSE;
    }

    @Override
    public void stopRecording() {
        audioRecord.stop();
        status = RecorderState.STOPED;
        destory();
    }

    @Override
    public void setSaveFile(File saveFile) {
        throw new UnsupportedOperationException();
    }

    public long getAudioLength() {
        throw new UnsupportedOperationException();
    }

    public void setAudioDataListener(AudioDataListener listener) {
        this.listener = listener;
    }

    public void destory() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        // Calling this twice does no harm, because the null check skips the second release.
        status = RecorderState.STOPED;
    }

}
