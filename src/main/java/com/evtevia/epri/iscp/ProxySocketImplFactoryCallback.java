package com.evtevia.epri.iscp;

/**
 * Receives the native tunnel's log lines and its stop notice.
 */
public interface ProxySocketImplFactoryCallback {
	public void onIscpLog(String message);
	public void onIscpStop();
}
