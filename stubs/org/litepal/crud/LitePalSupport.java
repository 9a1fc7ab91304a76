// Stand-in for LitePal's org.litepal.crud.LitePalSupport (the Android ORM library, not on Maven Central):
// base class of the models; saveAsync() inserts the model's fields as one row off the calling thread.
// It has no fields of its own, so Gson sees only the model's fields.
package org.litepal.crud;

import org.litepal.LitePal;
import org.litepal.crud.async.SaveExecutor;

public class LitePalSupport {

    public SaveExecutor saveAsync() {
        final SaveExecutor executor = new SaveExecutor();
        new Thread(new Runnable() {
            @Override
            public void run() {
                executor.finish(LitePal.insert(LitePalSupport.this));
            }
        }, "litepal-save").start();
        return executor;
    }
}
