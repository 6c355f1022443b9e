/*
 * Reads a passport ticket from a fixed cookie and always answers with a redirect. With no ticket,
 * it clears the local token, redirects to the login service and returns true. With a ticket, it
 * redirects to the register-token service with type UNMP_SSO, the return URL and the GBK-encoded
 * ticket, and returns false. Service addresses come from ParameterUtil.paramMap when an instance
 * is created.
 */
package com.draririx.ipnet.security.web.validator;

import com.draririx.common.utils.StringUtils;
import com.draririx.ipnet.security.client.ParameterUtil;
import com.draririx.ipnet.security.client.TokenUtil;
import com.draririx.ipnet.security.utils.WebUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UNMPSsoValidator extends Validator {

	private static final Log logger = LogFactory.getLog(UNMPSsoValidator.class);

	private String loginServiceUrl = ParameterUtil.paramMap.get("ssoServiceURL");

	private String serviceHost = ParameterUtil.paramMap.get("ssoServiceHost");
	private String servicePortHttp = ParameterUtil.paramMap.get("ssoServicePortHttp");
	private String serviceRegisterToken = ParameterUtil.paramMap.get("ssoRegisterTokenServiceURL");

	public boolean validateRequest(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		String returnUrl = request.getRequestURL().toString();
		String ticket = WebUtil.getValueFromCookie(request, "__DGADLogin-Passport__");
		// Only whether the cookie exists is logged, not its value.
		logger.info("__DGADLogin-Passport__ key present: " + (ticket != null));

		String queryString = request.getQueryString();
		if (queryString != null)
			try {
				queryString = ParameterUtil.cleanQueryString(queryString, "authType");
			} catch (Exception e) {
				e.printStackTrace();
			}
		if (StringUtils.isBlank(queryString))
			queryString = "";
		else {
			queryString = "?" + queryString;
		}
		try {
			returnUrl = URLEncoder.encode(returnUrl + queryString, "gbk");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if ((null == ticket) || ("null".equalsIgnoreCase(ticket))) {
			logger.debug("---can not find ticket ---.");
			TokenUtil.cleanTokenLocal(request, response);
			redirectToLoginService(request, response, returnUrl);
			return true;
		}
		ticket = URLEncoder.encode(ticket, "gbk");
		response.sendRedirect(ParameterUtil.getHttpHead(new StringBuffer(), request).toString()
				+ this.serviceRegisterToken + "?type=" + "UNMP_SSO" + "&returnUrl=" + returnUrl + "&ticket=" + ticket);

		return false;
	}

	/**
	 * Receives a return URL that is already encoded, passes it through
	 * WebUtil.getAbsoluteReturnUrl and appends it as the service parameter without encoding it
	 * again.
	 */
	private void redirectToLoginService(HttpServletRequest request, HttpServletResponse response, String returnUrl)
			throws IOException {
		String _RETURN_URL = WebUtil.getAbsoluteReturnUrl(request, returnUrl);

		StringBuffer sb = new StringBuffer();
		sb = ParameterUtil.getHttpHead(sb, request);

		sb.append(this.loginServiceUrl);

		sb.append("?service=" + _RETURN_URL);

		response.sendRedirect(sb.toString());
	}
}
