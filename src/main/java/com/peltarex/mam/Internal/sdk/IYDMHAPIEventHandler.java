/*
 * Callback that receives the SendAuth.Resp that handleIntent builds from an incoming Intent.
 */
package com.peltarex.mam.Internal.sdk;

public interface IYDMHAPIEventHandler {

    void onResp(SendAuth.Resp resp);
}
