/*
 * Returns an unconnected connection for the given URL; network I/O starts only when the caller
 * connects or reads.
 */
package com.peltarex.mam.Internal.sdk;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 创建到授权服务器的HTTP连接（未连接，默认GET），超时等由调用方设置。
 */
public class HttpConnectionManager {

    public static HttpURLConnection getHttpConnection(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }
}
