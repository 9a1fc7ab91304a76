/*
 * Callback pair for a web service call: onError receives the thrown failure and onSuccess the
 * ResponseBean.
 */
package com.valletor.usrsimplebleassistent.net.webservice;

public interface WebServiceListener {
    void onError(Throwable throwable);

    void onSuccess(ResponseBean bean);
}
