// Stand-in for LitePal's org.litepal.crud.async.SaveExecutor (the Android ORM library, not on Maven Central):
// holds the outcome of one background save and hands it to the listener on the main looper.
package org.litepal.crud.async;

import android.os.Handler;
import android.os.Looper;

import org.litepal.crud.callback.SaveCallback;

public class SaveExecutor {
    private SaveCallback listener;
    private Boolean result;

    public synchronized void listen(SaveCallback callback) {
        listener = callback;
        if (result != null) deliver();
    }

    /** Called by the save thread when the insert is done. */
    public synchronized void finish(boolean success) {
        result = success;
        if (listener != null) deliver();
    }

    private void deliver() {
        final SaveCallback callback = listener;
        final boolean success = result;
        listener = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFinish(success);
            }
        });
    }
}
