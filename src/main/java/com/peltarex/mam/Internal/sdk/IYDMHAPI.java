package com.peltarex.mam.Internal.sdk;

import android.content.Intent;

public abstract interface IYDMHAPI {

    boolean handleIntent(Intent data, IYDMHAPIEventHandler handle);
    
    boolean sendReq(final SendAuth.Req req);
}
