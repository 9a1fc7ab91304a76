// Stand-in for LitePal's org.litepal.crud.callback.SaveCallback (the Android ORM library, not on Maven Central):
// the answer of saveAsync(), called on the main thread.
package org.litepal.crud.callback;

public interface SaveCallback {
    void onFinish(boolean success);
}
