/*
 * Shares one static tone generator for beeps. It is created on the first initSound, used by
 * playSound, and released by freeSound.
 */
package com.cw.uhf_bt.plugin;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * 读到标签时的提示音
 */
public class Utils {

    private static ToneGenerator toneGenerator;

    public static void initSound(Activity activity) {
        // Repeated init calls reuse the existing generator. After freeSound the field is null, so
        // the next init creates a fresh one.
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        }
    }

    /**
     * @param id 1：读到标签的滴声
     */
    public static void playSound(int id) {
        // Ids other than 1 are ignored, and so are calls made before init or after free.
        if (toneGenerator != null && id == 1) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 100);
        }
    }

    public static void freeSound() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
