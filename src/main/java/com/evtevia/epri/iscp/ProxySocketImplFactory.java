package com.evtevia.epri.iscp;

import android.util.Log;

import com.google.dexmaker.stock.ProxyBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketImpl;
import java.net.SocketImplFactory;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProxySocketImplFactory implements SocketImplFactory {
	private static String TAG = "ProxySocketImplFactory";

	public static int kNotConnected = 0;
	public static int kConnecting = 1;
	public static int kConnected = 2;
	private static ProxySocketImplFactory mSocketFactory = new ProxySocketImplFactory();
	private File mCacheDir;
	private CopyOnWriteArrayList<AclItem> mAcl;
	private int mStatus;
	private ProxySocketImplFactoryCallback mCallback;
	
	static {
        // Loaded in the static initializer so the native methods below are bound before any
        // instance method can call them.
        System.loadLibrary("iscp-android");
    }
	private ProxySocketImplFactory() {
		mStatus = kNotConnected;
		mAcl = new CopyOnWriteArrayList<AclItem>();
	}
	
	public synchronized String getmAcl() {
		String aclList = "";
		Iterator<AclItem> item = mAcl.iterator();
		while(item.hasNext()){	
			AclItem it = item.next();
			aclList += it.mAddr1+":"+it.mPort1+"|"+it.mPort2+";";
		}
		return aclList;
	}

	public static synchronized ProxySocketImplFactory getInstance() {
		return mSocketFactory;
	}
	
	public void init(File cacheDir, ProxySocketImplFactoryCallback callback)
	{
		mCacheDir = cacheDir;
		mCallback = callback;
		// Builds one proxy right away so the generated class is produced in mCacheDir before
		// sockets need it. The returned impl is discarded.
		createSocketImpl();
	}
	
	@Override
	public SocketImpl createSocketImpl() {
		Log.d(TAG, "#createSocketImpl");
		SocketImpl socketImpl = null;
		try {
			// PlainSocketImpl is not public API, so it is looked up by name. Any failure is
			// printed and null is returned.
			Class<?> cls = Class.forName("java.net.PlainSocketImpl");
			socketImpl = (SocketImpl)ProxyBuilder.forClass(cls)
					.dexCache(mCacheDir)
					.handler(new ConnectInvocationHandler())
					.build();
		} catch (Throwable e) {
			e.printStackTrace(System.err);
		}
		return socketImpl;
	}
	
	/**
	 * Needs an exact address and port match, and the first matching entry wins. Returns -1 when
	 * nothing matches, which makes invokeConnect connect directly.
	 */
	public int queryLocalPort(InetAddress addr, int port) {
		for (AclItem item : mAcl)
			if (item.mAddr1.equals(addr) && port == item.mPort1)
				return item.mPort2;
		return -1;
	}
	
	public int connectIscpServer(String ipAddr, int port) {
		if (mStatus == kConnected) {
			return 0;
		} else {
			Log.d(TAG, "to native connect");
			String connectinfo =ipAddr+":"+port;
			return multiConnectIscpServer(connectinfo);
		}
	}
	
	public synchronized int multiConnectIscpServer(String aclList) {
		if (mStatus == kConnected) {
			return 0;
		} else {
			Log.d(TAG, "#multiConnectIscpServer");
			// Both files must exist in mCacheDir before the native connect, but only the CA path
			// is passed to it.
			prepareFile("ca.pem");
			prepareFile("client.p12");
			String ca = new File(mCacheDir, "ca.pem").getAbsolutePath();
			Log.d(TAG, "to native multiConnect");
			int ret = connectIscpServer(ca, aclList);
			if(ret == 0){
				// The proxy service is started only after the native connect returned 0, and its
				// result becomes the return value.
				ret = WebViewProxyService.getInstance().webViewProxyServiceStart(mSocketFactory);
				Log.d(TAG, "#webViewProxyServiceStart :" + ret);
			}
			return ret;
		}
	}
	
	/**
	 * Called per ACL entry. An unresolvable ipAddr1 drops the entry without logging. mAddr2 is
	 * always loopback. Every added entry pushes the whole list to the proxy again.
	 */
	public void onAclItem(String ipAddr1, int port1, String ipAddr2, int port2) {
		AclItem it = new AclItem();
		try
		{
			it.mAddr1 = InetAddress.getByName(ipAddr1);
			it.mAddr2 = InetAddress.getByName("127.0.0.1");//HTTP_LOCALHOST
		}
		catch (UnknownHostException e)
		{
			return ;
		}
		it.mPort1 = port1;
		it.mPort2 = port2;
		
		mAcl.add(it);
		Log.d(TAG, "onAclItem: ip=" + it.mAddr1 + " ip2= " + it.mAddr2 + " port=" + it.mPort1 + " eport=" + it.mPort2);
		WebViewProxyService.getInstance().webViewProxySetAcl(getmAcl());
	}
	
	public void onLog(String str) {
		Log.d(TAG, "onLog: " + str);
		if (mCallback != null)
			mCallback.onIscpLog(str);
	}
	
	/**
	 * Clearing the ACL makes queryLocalPort return -1, so sockets connected after this go to their
	 * real targets.
	 */
	public void onStop() {
		Log.d(TAG, "onStop");
		mStatus = kNotConnected;
		if (mCallback != null)
			mCallback.onIscpStop();
		mAcl.clear();
		WebViewProxyService.getInstance().webViewProxyServiceStop();
		Log.d(TAG, "webViewProxyServiceStop" );
		
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	private class ConnectInvocationHandler implements InvocationHandler {

		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			Log.d(TAG, "invoke: method=" + method);
			if ("connect".equals(method.getName())) {
				return invokeConnect(proxy, method, args);
			} else {
				return ProxyBuilder.callSuper(proxy, method, args);
			}
		}
		
		private Object invokeConnect(Object proxy, Method method, Object[] args)
				throws Throwable {
			InetAddress addr;
			int port;
			// connect has overloads taking (InetAddress, port), (SocketAddress, timeout) or
			// (String host, port). In the SocketAddress form only an InetSocketAddress is accepted
			// by the cast.
			if (args[0] instanceof InetAddress) {
				addr = (InetAddress)args[0];
				port = (Integer)args[1];
			} else if (args[0] instanceof SocketAddress) {
				InetSocketAddress inetAddr = (InetSocketAddress)args[0];
				addr = inetAddr.getAddress();
				port = inetAddr.getPort();
			} else {
				addr = InetAddress.getByName((String)args[0]);
				port = (Integer)args[1];
			}

			int localport = ProxySocketImplFactory.this.queryLocalPort(addr, port);
			if (localport < 0) {
				return ProxyBuilder.callSuper(proxy, method, args);
			} else {
				// The args are rewritten in place with the same types, so callSuper still matches
				// the intercepted overload. In the SocketAddress form the timeout in args[1] is
				// kept.
				if (args[0] instanceof InetAddress) {
					args[0] = InetAddress.getByName("127.0.0.1");//HTTP_LOCALHOST
					args[1] = localport;
				} else if (args[0] instanceof SocketAddress) {
					args[0] = new InetSocketAddress("127.0.0.1", localport);//HTTP_LOCALHOST
				} else {
					args[0] = "127.0.0.1";//HTTP_LOCALHOST
					args[1] = localport;
				}
				return ProxyBuilder.callSuper(proxy, method, args);
			}
			
		}
	}

	/**
	 * Copies the classpath resource into mCacheDir unless the existing file has identical content.
	 * Content is compared in 4096-byte chunks, and differing chunk lengths count as different.
	 */
	private void prepareFile(String filename) {
		Log.d(TAG, "#prepareFile");
		File file = new File(mCacheDir, filename);
		if (file.exists()) {
			boolean same = true;
			try {
				InputStream in1 = getClass().getResourceAsStream(filename);
				FileInputStream in2 = new FileInputStream(file);
				byte[] buffer1 = new byte[4096];
				byte[] buffer2 = new byte[4096];
				int len1, len2;
				for (;;) {
					len1 = in1.read(buffer1);
					len2 = in2.read(buffer2);
					// Both reads hit end of stream, so the contents matched.
					if (len1 <= 0 && len2 <= 0)
						break;
					if (len1 != len2 || !Arrays.equals(buffer1, buffer2)) {
						same = false;
						break;
					}
				}
				in2.close();
				if (!same && !file.delete())
					Log.e(TAG, "Can't delete old '" + filename + "' file.");
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}
			// If comparing threw an IOException, same is still true and the existing file is kept.
			if (same) {
				return;
			}
		}
		try {
			InputStream in = getClass().getResourceAsStream(filename);
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			out.close();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
	}
	
	private native int connectIscpServer(String ca, String ipAddr);
	public native void disconnectIscpServer();
}
