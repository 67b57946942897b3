/*
 * Contract for a recorder that is given a PCM format, then started, paused or stopped, and that
 * delivers audio to a listener while reporting its state.
 */
package com.selranix.audio;

import android.media.AudioFormat;

import java.io.File;

public interface AudioRecorder {
    void startRecording();
    void pauseRecording();
    void stopRecording();
    void setSaveFile(File resultFile);
    long getAudioLength();
    void setAudioDataListener(AudioDataListener listener);
    void setAudioFormat(float sampleRate, int sampleSizeInBits, int channels, boolean signed, boolean bigEndian);
    RecorderState getRecorderState();
    AudioFormat getAudioFormat();
    void destory();
}
