package com.draririx.ipnet.security.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class WebserviceUtil {

	private static final String SOAP12_NAMESPACE = "http://www.w3.org/2003/05/soap-envelope";

	/**
	 * POSTs a SOAP envelope, UTF-8, to url and returns the reply parsed. The action goes in the
	 * content type for SOAP 1.2 and in the SOAPAction header for SOAP 1.1. Throws on any failure.
	 */
	public static Document getWebServiceDocument(String xml, String url, String soapAction) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		if (xml.contains(SOAP12_NAMESPACE)) {
			conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8; action=\"" + soapAction + "\"");
		} else {
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		}
		OutputStream out = conn.getOutputStream();
		try {
			out.write(xml.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		InputStream in = conn.getInputStream();
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			in.close();
			conn.disconnect();
		}
	}
}
