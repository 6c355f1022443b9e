package com.draririx.ipnet.security.client;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class HttpsUtil {

	/**
	 * Accepts the configured SSO validate host (ssoServiceValidateHost) and no other.
	 */
	public static HostnameVerifier getLocalHostnameVerifier() {
		return new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				return hostname.equalsIgnoreCase(ParameterUtil.paramMap.get("ssoServiceValidateHost"));
			}
		};
	}
}
