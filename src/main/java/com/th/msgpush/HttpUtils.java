/*
 * Builds a form-encoded body from every key of a JSONObject, posts it with 10-second connect and
 * read timeouts, and reads the whole reply into a string in the given charset. Non-200 replies
 * yield null; errors while connecting or writing propagate as exceptions.
 */
package com.th.msgpush;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 表单方式提交 POST 请求。
 */
public class HttpUtils {

	/**
	 * 以 application/x-www-form-urlencoded 提交 params 的每个键值，HTTP 200 时返回响应文本，否则返回 null。
	 */
	public static String submitPostParams(String strUrlPath, JSONObject params, String encode) throws Exception {
		StringBuilder body = new StringBuilder();
		Iterator<String> keys = params.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (body.length() > 0) {
				body.append('&');
			}
			// Only values are URL-encoded and keys go in raw. Example with UTF-8: {"a":"x y"}
			// becomes a=x+y.
			body.append(key).append('=').append(URLEncoder.encode(String.valueOf(params.get(key)), encode));
		}
		byte[] data = body.toString().getBytes(encode);
		HttpURLConnection conn = (HttpURLConnection) new URL(strUrlPath).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setUseCaches(false);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encode);
		// The length comes from the encoded bytes, not the string length, because raw keys may
		// hold multi-byte characters.
		conn.setRequestProperty("Content-Length", String.valueOf(data.length));
		OutputStream out = conn.getOutputStream();
		out.write(data);
		out.close();
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			in.close();
			return new String(bos.toByteArray(), encode);
		} finally {
			// Runs after both the null return and a full read.
			conn.disconnect();
		}
	}
}
