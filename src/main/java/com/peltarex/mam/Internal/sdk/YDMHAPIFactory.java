/*
 * Builds a new YDMHApiImpl on every call, bound to the given context and app id.
 */
package com.peltarex.mam.Internal.sdk;

import android.content.Context;

public class YDMHAPIFactory {

    private static YDMHAPIFactory factory = null;

    private YDMHAPIFactory() {
    }

    /**
     * Each call returns a separate instance; none of the instances is reused.
     */
    public static IYDMHAPI createYDMHAPI(Context context,String appId) {
        if (factory == null) {
            factory = new YDMHAPIFactory();
        }
        return new YDMHApiImpl(context,appId);
    }
}
