/*
 * Base type for the SSO validators: each subclass implements validateRequest, and the shared
 * helpers GBK-encode URLs and derive a client session id.
 */
package com.draririx.ipnet.security.web.validator;

import com.draririx.common.utils.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class Validator {

	public abstract boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException;

	/**
	 * Falls back to the unencoded url if GBK is not supported.
	 */
	public String encoderURL(String url) {
		try {
			return URLEncoder.encode(url, "gbk");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Combines the context path, "$$" and the session id, then passes them through
	 * StringUtils.encrypt. getSession() creates a session if none exists, so the id stays the same
	 * for one session and differs between web applications.
	 */
	public static String generateClientSessionId(HttpServletRequest request) {
		return StringUtils.encrypt(request.getContextPath() + "$$" + request.getSession().getId());
	}
}
