package com.evtevia.epri.iscp;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Singleton around the native proxy in libProxyService. psStatus is psStoped (0), psStart (1)
 * while starting, or psRunning (2).
 */
public class WebViewProxyService  {
	
	public static int psStart = 1;
	public static int psRunning = 2;
	public static int psStoped = 0;
	
	private static WebViewProxyService instance = new WebViewProxyService();
	private int psStatus = psStoped;
	
	static {
        System.loadLibrary("ProxyService");
    }
	
	private WebViewProxyService(){
		
	}
	
	public static synchronized WebViewProxyService getInstance(){
		return instance;
	}
	
	public int getProxyServiceStatus(){
		return psStatus;
	}

	/**
	 * Starts only when the factory reports kConnected. A call while already running returns 0
	 * without restarting. Otherwise the result is -1 and the status is stopped.
	 */
	public synchronized int webViewProxyServiceStart(ProxySocketImplFactory socketImplFactory){
		int ret = -1;
		if(socketImplFactory.getStatus() == ProxySocketImplFactory.kConnected){
			if(psStatus == psRunning){
				return 0;
			}
			psStatus = psStart;
			ret = polipoproxyStart();
			if(ret == 0){
			    psStatus = psRunning;
			}else{
				psStatus = psStoped;
			}
		}else{
			psStatus = psStoped;
			ret = -1;
		}
		return ret;
	}
	
	public void webViewProxySetAcl(String acl){
		polipoproxySetAcl(acl);
	}

    /**
     * Returns at once when already stopped. After the native stop, a GET is sent to the proxy's
     * config page on localhost:8123 and its response code is logged. psStoped is set last.
     */
    public void webViewProxyServiceStop(){
    	if(psStatus == psStoped){
    		return;
    	}
    	polipoproxyStop();
    	
		URL url = null;
		try {
			url = new URL("http://localhost:8123/polipo/config?");
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			conn.setRequestMethod("GET");
		} catch (ProtocolException e) {
			e.printStackTrace();
		}
		conn.setDoInput(true);
		try {
			conn.connect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		int rspCode = 0;
		try {
			rspCode = conn.getResponseCode();
		} catch (IOException e) {
			e.printStackTrace();
		}
		//log
		Log.d("WebViewPeoxyService", "response code: " + rspCode);
    	
    	psStatus = psStoped;
    }
    
    private native void polipoproxyStop();
    private native int polipoproxyStart();
    private native void polipoproxySetAcl(String acl);
}
