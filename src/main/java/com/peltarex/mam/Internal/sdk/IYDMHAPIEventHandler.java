package com.peltarex.mam.Internal.sdk;

public abstract interface IYDMHAPIEventHandler {

    void onResp(SendAuth.Resp resp);
}
