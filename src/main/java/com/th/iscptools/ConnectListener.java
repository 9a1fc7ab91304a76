/*
 * Receives secure-connection log text, split into success and failure.
 */
package com.th.iscptools;

public interface ConnectListener {
	public void success(String log);
	public void error(String log);
}
