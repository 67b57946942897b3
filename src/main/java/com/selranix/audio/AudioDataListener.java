/*
 * Callback that receives captured audio chunks; the level callback does nothing unless overridden.
 */
package com.selranix.audio;

import android.media.AudioFormat;

public interface AudioDataListener {
    public void onDataReceived(AudioFormat format, int len, byte[] data);
    public default void onAudioPerformed(long timeMillis, float value)
    {

    }
}
