/*
 * Turns a flat JSON object into the XML input document for a service call. The document is one
 * root element in a fixed namespace, holding one child element per key with each value escaped as
 * text. The two builders differ only in the root name: one builds it from a prefix, the other
 * fixes it.
 */
package com.valletor.usrsimplebleassistent.net;

import java.util.Iterator;

import org.json.JSONObject;

public class XmlResqString {
	
	/**
	 * description: XML拼装，公共接口<br/>
	 * 
	 * @param jsonObj
	 * @Return: String<br/>
	 */
	public static String getQxDetailInputXML(String dataType, JSONObject jsonObj) {
		StringBuilder sb = new StringBuilder();
		sb.append("<gt:" + dataType + "Input xmlns:gt=\"http://schema.example/service/schema\">\n");
		// Keys become tag names as given, so each must already be a valid XML name; only values
		// are escaped. Child order follows the JSONObject's key iteration.
		for (Iterator iterator = jsonObj.keys(); iterator.hasNext();) {
			String key = iterator.next().toString();
			sb.append("<gt:" + key + ">" + escapeXml(String.valueOf(jsonObj.opt(key))) + "</gt:" + key + ">");
		}
		sb.append("</gt:" + dataType + "Input>");
		return sb.toString();
	}

	private static String escapeXml(String text) {
		// Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c); break;
			}
		}
		return out.toString();
	}

	/**
	 * description: QxDetailInput XML拼装<br/>
	 * 
	 * @param jsonObj
	 * @Return: String<br/>
	 */
	public static String getYhDetailInputXML(JSONObject jsonObj) {
		StringBuilder sb = new StringBuilder();
		// The root name is fixed, so the output equals getQxDetailInputXML("QxDetail", jsonObj).
		sb.append("<gt:QxDetailInput xmlns:gt=\"http://schema.example/service/schema\">\n");
		for (Iterator iterator = jsonObj.keys(); iterator.hasNext();) {
			String key = iterator.next().toString();
			sb.append("<gt:" + key + ">" + escapeXml(String.valueOf(jsonObj.opt(key))) + "</gt:" + key + ">");
		}
		sb.append("</gt:QxDetailInput>");
		return sb.toString();
	}

}
