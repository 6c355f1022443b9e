/*
 * Sends requests that arrive without a SupremeTicket parameter to the configured validate service,
 * and forwards a request that carries one to a local register-token service. On each call the
 * session's authenticate type toggles: it is set to SUPERME_SSO when it is not already that value,
 * and cleared otherwise. The validateState session attribute is set to "localValidated" before the
 * first redirect and removed once a ticket is forwarded. Service addresses come from
 * ParameterUtil.paramMap when an instance is created.
 */
package com.draririx.ipnet.security.web.validator;

import com.draririx.common.utils.StringUtils;
import com.draririx.ipnet.security.AuthenticateType;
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

public class SupermeSsoValidator extends Validator {

	private static final Log logger = LogFactory.getLog(SupermeSsoValidator.class);

	private String loginServiceUrl = ParameterUtil.paramMap.get("ssoServiceURL");

	private String serviceHost = ParameterUtil.paramMap.get("ssoServiceHost");
	private String servicePortHttp = ParameterUtil.paramMap.get("ssoServicePortHttp");
	private String servicePortHttps = ParameterUtil.paramMap.get("ssoServicePortHttps");
	private String serviceRegisterToken = ParameterUtil.paramMap.get("ssoRegisterTokenServiceURL");
	private String supermeValidateServiceUrl = ParameterUtil.paramMap.get("supermeValidateServiceURL");
	private String localValidateServiceUrl = ParameterUtil.paramMap.get("supermelocalValidateServiceURL");

	public SupermeSsoValidator() {
		logger.debug("loginServiceUrl=[" + this.loginServiceUrl + "]");
		logger.debug("supermeValidateServiceUrl=[" + this.supermeValidateServiceUrl + "]");
		logger.debug("localValidateServiceUrl=[" + this.localValidateServiceUrl + "]");
		logger.debug("serviceHost=[" + this.serviceHost + "]");
		logger.debug("servicePortHttp=[" + this.servicePortHttp + "]");
		logger.debug("servicePortHttps=[" + this.servicePortHttps + "]");
	}

	public boolean validateRequest(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		String returnUrl = request.getRequestURL().toString();
		String authType = (String) request.getSession().getAttribute(AuthenticateType.KEY);
		if (!"SUPERME_SSO".equals(authType)) {
			AuthenticateType.setAuthenticateType(request, "SUPERME_SSO");
		} else {
			AuthenticateType.setAuthenticateType(request, "");
		}
		String supermeTicket = request.getParameter("SupremeTicket");
		String queryString = request.getQueryString();
		// preQueryString is filled only when cleaning succeeds and goes into the ticket's return
		// URL. queryString gets its "?" in either case and goes into login redirects.
		String preQueryString = "";
		if (queryString != null)
			try {
				queryString = ParameterUtil.cleanQueryString(queryString, "SupremeTicket");
				queryString = ParameterUtil.cleanQueryString(queryString, "ReturnUrl");
				queryString = ParameterUtil.cleanQueryString(queryString, "authType");

				if (StringUtils.isNotBlank(queryString)) {
					preQueryString = "?" + queryString;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		if (StringUtils.isBlank(queryString))
			queryString = "";
		else {
			queryString = "?" + queryString;
		}
		// The literal string "null", in any case, is treated the same as a missing ticket.
		if ((null == supermeTicket) || ("null".equalsIgnoreCase(supermeTicket))) {
			logger.debug("---can not find ticket info in local---.");
			redirectToLoginService(request, response, returnUrl + queryString, true);
			return true;
		}
		else {
			// cleared before validate or the login page sends its redirect, which commits the response
			TokenUtil.cleanTokenLocal(request, response);
			boolean validate = validate(request, response, supermeTicket, returnUrl + preQueryString);
			if (!validate) {
				redirectToLoginService(request, response, returnUrl + queryString, false);
				return false;
			}
		}
		return true;
	}

	private boolean validate(HttpServletRequest request, HttpServletResponse response, String supermeTicket,
			String returnUrl) throws IOException {
		return checkTicket(request, response, supermeTicket, returnUrl);
	}

	/**
	 * The return URL is GBK-encoded so it travels as a single parameter; if GBK is not supported,
	 * the unencoded URL is used. validateState is removed and the authenticate type is cleared
	 * before the redirect to the register-token service. That redirect carries type SUPERME_SSO,
	 * the return URL and the ticket as received. The method returns true whenever a ticket is
	 * given.
	 */
	private boolean checkTicket(HttpServletRequest request, HttpServletResponse response, String supermeTicket,
			String returnUrl) throws IOException {
		if (supermeTicket != null) {

			try {
				returnUrl = URLEncoder.encode(returnUrl, "gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			request.getSession(true).removeAttribute("validateState");

			AuthenticateType.setAuthenticateType(request, "");

			response.sendRedirect(ParameterUtil.getHttpHead(new StringBuffer(), request).toString()
					+ this.serviceRegisterToken + "?type=" + "SUPERME_SSO" + "&returnUrl=" + returnUrl + "&ticket="
					+ supermeTicket);

			return true;
		}

		return false;
	}

	/**
	 * With flag true, LoginUrl is the encoded return URL and validateState is set; with flag
	 * false, LoginUrl is built from the getHttpHead prefix and loginServiceUrl. ReturnUrl is
	 * always the GBK-encoded absolute return URL. Example with flag true:
	 * supermeValidateServiceUrl + "?LoginUrl=" + X + "&ReturnUrl=" + X.
	 */
	private void redirectToLoginService(HttpServletRequest request, HttpServletResponse response, String returnUrl,
			boolean flag) throws IOException {
		String _RETURN_URL = WebUtil.getAbsoluteReturnUrl(request, returnUrl);
		_RETURN_URL = URLEncoder.encode(_RETURN_URL, "gbk");
		StringBuffer sb = new StringBuffer();

		sb.append("?LoginUrl=");
		if (flag) {
			sb.append(_RETURN_URL);
			request.getSession(true).setAttribute("validateState", "localValidated");
		} else {
			sb.append(ParameterUtil.getHttpHead(sb, request));
			sb.append(this.loginServiceUrl);
		}
		sb.append("&ReturnUrl=" + _RETURN_URL);

		logger.info("跳转superme验证... " + this.supermeValidateServiceUrl + sb.toString());

		response.sendRedirect(this.supermeValidateServiceUrl + sb.toString());
	}
}
