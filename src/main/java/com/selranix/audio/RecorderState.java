/*
 * Lifecycle states a recorder moves between: capturing, paused, stopped.
 */
package com.selranix.audio;

public enum RecorderState {
    RUNNING,PAUSE,STOPED;
}
