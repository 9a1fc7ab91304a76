package com.th.callrecoder;

/**
 * Reports a recording's outcome: its JSON text (file name, time, base64), or an error message.
 */
public interface RecordListener {
	public void success(String data);
	public void fail(String errMessage);
}
