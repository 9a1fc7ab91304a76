/*
 * Sends a SOAP 1.1 request that carries one XML string to a web service, and hands the outcome to
 * a WebServiceListener. Connection settings live on one shared instance: callers chain setters on
 * getInstance(), then call a sendRequest overload. Each request runs on a new thread, and its
 * result or error reaches the listener on the Android main thread. The first two overloads pass a
 * non-empty reply through responseMeans. That method reads the ReturnCode element and pairs it
 * with a message from WEBSERVICE_RETURN_CODE.
 */
package com.valletor.usrsimplebleassistent.net;

import android.text.TextUtils;
import android.util.Log;

import com.valletor.usrsimplebleassistent.net.webservice.ResponseBean;
import com.valletor.usrsimplebleassistent.net.webservice.WebServiceListener;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.StringReader;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class WebServiceUtil {
	/**
	 * The single shared instance. getInstance creates it lazily, and every setter writes to it, so
	 * settings persist between requests until they are overwritten.
	 */
	private static WebServiceUtil webServiceUtil;

	/**
	 * These request settings are read inside sendRequest. mBaseUrl and mServerName are joined with
	 * no separator, so one of them must supply any slash.
	 */
	private String mSpaceName;
	private String mBaseUrl;
	private String mServerName;
	private String mMethodName;
	private String mInputXml;
	/**
	 * Holds the last listener passed to sendRequest. The subscribers call the listener argument
	 * directly, not this field.
	 */
	public WebServiceListener webServiceListener;

	/**
	 * Writes to the shared instance rather than this and returns it, so a chain begun on
	 * getInstance() configures the object that sendRequest later reads.
	 */
	public WebServiceUtil setSpaceName(String mSpaceName) {
		webServiceUtil.mSpaceName = mSpaceName;
		return webServiceUtil;
	}

	public WebServiceUtil setBaseUrl(String mBaseUrl) {
		webServiceUtil.mBaseUrl = mBaseUrl;
		return webServiceUtil;
	}

	public WebServiceUtil setServerName(String mServerName) {
		webServiceUtil.mServerName = mServerName;
		return webServiceUtil;
	}

	public WebServiceUtil setMethodName(String mMethodName) {
		webServiceUtil.mMethodName = mMethodName;
		return webServiceUtil;
	}

	public WebServiceUtil setInputXml(String mInputXml) {
		webServiceUtil.mInputXml = mInputXml;
		return webServiceUtil;
	}

	/**
	 * Creates the shared instance on the first call and returns that same instance on later calls.
	 */
	public static WebServiceUtil getInstance() {
		if (webServiceUtil == null) {
			webServiceUtil = new WebServiceUtil();
		}
		return webServiceUtil;
	}

	/**
	 * Returns the Subscription so the caller can unsubscribe. An empty reply arrives as
	 * onSuccess(null), not onError. Any exception from the transport, the cast or the parsing
	 * arrives through onError.
	 */
	public Subscription sendRequest(final WebServiceListener listener) {
		this.webServiceListener = listener;
		return Observable.create(new Observable.OnSubscribe<ResponseBean>() {
			@Override
			public void call(Subscriber<? super ResponseBean> subscriber) {
				try {
					// The fields are read here, on the background thread when it runs, so a setter
					// called before that point changes this request.
					SoapObject request = new SoapObject(mSpaceName,
							mMethodName);
					// The whole input document travels as the single inputXML parameter.
					request.addProperty("inputXML", mInputXml);
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					// Sets the ksoap2 compatibility flag for .NET-style services.
					envelope.dotNet = true;
					envelope.bodyOut = request;
					Log.i("epgis", "sendRequest url:" + mBaseUrl + mServerName);
					EpHttpTransportSE httpTransportSE = new EpHttpTransportSE(mBaseUrl + mServerName);

					// No SOAP action is supplied; the method name in the request body identifies
					// the operation.
					httpTransportSE.call(null, envelope);
					// The cast expects a simple value. A complex SoapObject reply throws
					// ClassCastException, which is caught below and sent to onError.
					SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
					String response = result.toString();
					Log.i("epgis", "sendRequest response:" + response);

					// Example: the reply "<Out><ReturnCode>1000</ReturnCode></Out>" is parsed into
					// code 1000 with message index 0. An empty string skips parsing.
					if (!TextUtils.isEmpty(response)) {
						ResponseBean responseBean = responseMeans(response);
						subscriber.onNext(responseBean);
					} else {
						subscriber.onNext(null);
					}
					subscriber.onCompleted();
				} catch (Exception e) {
					e.printStackTrace();
					subscriber.onError(e);
				}
			}
		}).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<ResponseBean>() {

					// Completion needs no action; the listener only hears success or error.
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						listener.onError(e);
					}

					@Override
					public void onNext(ResponseBean t) {
						listener.onSuccess(t);
					}
				});
	}

	/**
	 * Works like the one-argument overload, except that the base URL comes from the argument
	 * instead of mBaseUrl and nothing is logged. mBaseUrl is left unchanged.
	 */
	public Subscription sendRequest(final WebServiceListener listener, final String baseUrl) {
		this.webServiceListener = listener;
		return Observable.create(new Observable.OnSubscribe<ResponseBean>() {
			@Override
			public void call(Subscriber<? super ResponseBean> subscriber) {
				try {
					SoapObject request = new SoapObject(mSpaceName,
							mMethodName);
					request.addProperty("inputXML", mInputXml);
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					envelope.dotNet = true;
					envelope.bodyOut = request;

					EpHttpTransportSE httpTransportSE = new EpHttpTransportSE(baseUrl + mServerName);

					httpTransportSE.call(null, envelope);
					SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
					String response = result.toString();

					if (!TextUtils.isEmpty(response)) {
						ResponseBean responseBean = responseMeans(response);
						subscriber.onNext(responseBean);
					} else {
						subscriber.onNext(null);
					}
					subscriber.onCompleted();
				} catch (Exception e) {
					e.printStackTrace();
					subscriber.onError(e);
				}
			}
		}).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<ResponseBean>() {

					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						listener.onError(e);
					}

					@Override
					public void onNext(ResponseBean t) {
						listener.onSuccess(t);
					}
				});
	}

	/**
	 * Uses the given base URL and namespace in place of mBaseUrl and mSpaceName, and skips
	 * responseMeans. The raw reply is wrapped as the third ResponseBean argument with the other
	 * two null, so an empty reply gives a bean whose text is null.
	 */
	public Subscription sendRequest(final WebServiceListener listener, final String baseUrl, final String spaceName) {
		this.webServiceListener = listener;
		return Observable.create(new Observable.OnSubscribe<String>() {
			@Override
			public void call(Subscriber<? super String> subscriber) {
				try {
					SoapObject request = new SoapObject(spaceName,
							mMethodName);
					request.addProperty("inputXML", mInputXml);
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					envelope.dotNet = true;
					envelope.bodyOut = request;

					EpHttpTransportSE httpTransportSE = new EpHttpTransportSE(baseUrl + mServerName);

					httpTransportSE.call(null, envelope);
					SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
					String response = result.toString();

					if (!TextUtils.isEmpty(response)) {
						subscriber.onNext(response);
					} else {
						subscriber.onNext(null);
					}
					subscriber.onCompleted();
				} catch (Exception e) {
					e.printStackTrace();
					subscriber.onError(e);
				}
			}
		}).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<String>() {

					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						listener.onError(e);
					}

					@Override
					public void onNext(String t) {
						listener.onSuccess(new ResponseBean(null, null, t));
					}
				});
	}

	/**
	 * Parses the reply as XML and turns the ReturnCode child of its root into a code and a
	 * message. A reply that is not well-formed XML makes reader.read throw, and sendRequest
	 * reports that through onError.
	 */
	public ResponseBean responseMeans(String result) throws Exception {

		SAXReader reader = new SAXReader();
		// 不解析外部实体
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// Any referenced DTD or entity is fed an empty reader, so parsing continues and
				// those references add no content.
				return new InputSource(new StringReader(""));
			}
		});
		Document outDoc = reader.read(new StringReader(result));// 将字符串转为XML
		Element outRoot = outDoc.getRootElement();// 获取根节点

		ResponseBean response;
		if (outRoot == null && outRoot.element("ReturnCode") == null) {
			response = new ResponseBean(null, null, result);
			return response;
		} else if (outRoot != null && outRoot.element("ReturnCode") == null) {
			response = new ResponseBean(null, WEBSERVICE_RETURN_CODE[0], result);
			return response;
		} else {
			// getText returns the text untrimmed, so a code with surrounding whitespace misses
			// every case and falls to default.
			String returnCode = outRoot.element("ReturnCode").getText();
			String codeMeans;
			// Example: "1110" selects index 6, while "9999" and any unlisted code both select
			// index 9.
			switch (returnCode) {
				case "1000":
					codeMeans = WEBSERVICE_RETURN_CODE[0];
					break;
				case "1010":
					codeMeans = WEBSERVICE_RETURN_CODE[1];
					break;
				case "1020":
					codeMeans = WEBSERVICE_RETURN_CODE[2];
					break;
				case "1030":
					codeMeans = WEBSERVICE_RETURN_CODE[3];
					break;
				case "1040":
					codeMeans = WEBSERVICE_RETURN_CODE[4];
					break;
				case "1050":
					codeMeans = WEBSERVICE_RETURN_CODE[5];
					break;
				case "1110":
					codeMeans = WEBSERVICE_RETURN_CODE[6];
					break;
				case "1120":
					codeMeans = WEBSERVICE_RETURN_CODE[7];
					break;
				case "1210":
					codeMeans = WEBSERVICE_RETURN_CODE[8];
					break;
				case "9999":
					codeMeans = WEBSERVICE_RETURN_CODE[9];
					break;
				default:
					codeMeans = WEBSERVICE_RETURN_CODE[9];
					break;
			}
			// The code, its message and the raw reply are passed in that order.
			response = new ResponseBean(returnCode, codeMeans, result);
		}
		return response;
	}


	/**
	 * The switch above picks messages by index, so the order here must match its cases. The array
	 * is public and writable, so changes made elsewhere affect every later lookup.
	 */
	public static String[] WEBSERVICE_RETURN_CODE = { "执行成功", "参数值格式不对", "参数超出取值范围", "参数个数错误", "操作名错误", "参数XML格式错误", "无权限", "Token失效", "返回结果数据量太大","其他错误"};
}
