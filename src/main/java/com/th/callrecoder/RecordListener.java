package com.th.callrecoder;

/**
 * Reports a recording's outcome: the file path, or an error message.
 */
public interface RecordListener {
	public void success(String filePath);
	public void fail(String errMessage);
}
