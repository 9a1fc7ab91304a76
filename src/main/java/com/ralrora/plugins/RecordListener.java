/*
 * Declares three callbacks an implementer supplies: start recording, stop recording and stop
 * playback.
 */
package com.ralrora.plugins;

public interface RecordListener {
    void startRecord();
    void stopRecord();
    void stopPlay();
}
