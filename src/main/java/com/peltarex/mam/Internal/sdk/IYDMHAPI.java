/*
 * Contract for sending an auth request and for turning a returned Intent into a response.
 */
package com.peltarex.mam.Internal.sdk;

import android.content.Intent;

public interface IYDMHAPI {

    boolean handleIntent(Intent data, IYDMHAPIEventHandler handle);
    
    boolean sendReq(final SendAuth.Req req);
}
