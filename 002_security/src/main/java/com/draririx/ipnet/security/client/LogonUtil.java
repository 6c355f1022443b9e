/*
 * Logs a user out: it clears the local token cookie, ends the HTTP session, then redirects the
 * browser to the SSO logoff service with the token, the return service and the login page as
 * URL-encoded query parameters.
 */
package com.draririx.ipnet.security.client;

import com.draririx.common.utils.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class  LogonUtil {

	public static void logonOff(HttpServletRequest request, HttpServletResponse response) throws IOException {
		TokenUtil.cleanTokenLocal(request, response);
		String token =TokenUtil. getTokenFromRequest(request);
		HttpSession session = request.getSession();
		session.removeAttribute("logon_user");// 从Session中删除该属性
		session.setAttribute("LogOffType", "manual");
		session.invalidate();

		// Only an absolute address starting with "http" is passed on as login; a relative path
		// such as the default logon.form path is sent as an empty value.
		String loginPage = ParameterUtil.paramMap.get("ssoServiceURL");
		if (!loginPage.startsWith("http"))
			loginPage = "";
		// A request attribute set by earlier code takes precedence over the service parameter of
		// the same name.
		String service = (String) request.getAttribute("service");
		if (StringUtils.isBlank(service)) {
			service = request.getParameter("service");
		}
		// The base comes from ParameterUtil.getHttpHead, so scheme, host and port are the
		// browser-facing SSO settings loaded by initParam.
		response.sendRedirect(ParameterUtil.getHttpHead(new StringBuffer(), request)
                + ParameterUtil.paramMap.get("ssoLoginOffServiceURL") + "?token=" + encodeParam(token) + "&service=" + encodeParam(service)
                + "&login=" + encodeParam(loginPage));
	}

	private static String encodeParam(String value) throws UnsupportedEncodingException {
		// String.valueOf turns a null value into the text "null" before encoding; UTF-8 form
		// encoding turns "a b&c" into "a+b%26c".
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}
	
	
}
