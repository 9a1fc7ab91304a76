/*
 * Each helper starts a view animator toward an absolute target after the given delay, both in
 * milliseconds.
 */
package com.valletor.usrsimplebleassistent.Utils;

import android.view.View;

/**
 * 简单的属性动画。
 */
public class AnimateUtils {

    public static void translationY(View view, float to, long duration, long delay) {
        // to is the final offset from the layout position, not a change.
        view.animate().translationY(to).setDuration(duration).setStartDelay(delay).start();
    }

    public static void alpha(View view, float to, long duration, long delay) {
        view.animate().alpha(to).setDuration(duration).setStartDelay(delay).start();
    }
}
