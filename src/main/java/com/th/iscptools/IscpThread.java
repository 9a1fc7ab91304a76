/*
 * Runnable that opens one connection to the tunnel server on a separate thread: it resolves the
 * host, passes the literal address and port to the factory's connectIscpServer, then queries one
 * fixed local port and only logs the result.
 */
package com.th.iscptools;

import android.util.Log;

import com.evtevia.epri.iscp.ProxySocketImplFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IscpThread implements Runnable {
	private final String TAG = "iscpThread";
	private ProxySocketImplFactory mSocketFactory;
	private String addr;
	int sslport;

	public IscpThread(ProxySocketImplFactory factory, String addr, int port) {
		mSocketFactory = factory;
		this.addr = addr;
		sslport = port;
	}

	@Override
	public void run() {
		try {
			// run starts a further thread and returns at once, so its caller cannot wait for the
			// connect.
			new Thread() {
				@Override
				public void run() {
					Log.d(TAG, " current thread [" + Thread.currentThread().getId() + "]");
					InetAddress myServer = null;
					try {
						myServer = InetAddress.getByName(addr);
					} catch (UnknownHostException e1) {
						e1.printStackTrace();
						// reported like a failed connect, so the caller gets its error
						mSocketFactory.onLog(addr + ":" + sslport + " connect stopped: " + e1.getMessage());
						return;
					}
					// InetAddress.toString gives "name/address", with an empty name for a literal,
					// so index 1 is always the literal address.
					String[] addrs = myServer.toString().split("/");
					Log.d(TAG, addrs[1]);
					int ret = mSocketFactory.connectIscpServer(addrs[1], sslport);
					try {
						Log.d(TAG, "connectIscpServer ret:" + ret);
						// test queryLocalPort behind proxy
						ret = mSocketFactory.queryLocalPort(InetAddress.getByName("192.168.0.17"), 19002);
						Log.d(TAG, "queryLocalPort ret:" + ret);

					} catch (UnknownHostException e) {
						e.printStackTrace();
					}
				}
			}.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
