/*
 * Validator for NSIM single sign-on, working through browser redirects. Without a usable
 * SupremeTicket, it sends the browser to the NSIM validate service and marks the session
 * "nsimValidating". With one, it clears the local token and redirects to the token-register
 * service with type NSIM_SSO, the return URL and the ticket. In both cases the return URL is the
 * request URL plus its query, minus the SupremeTicket, ReturnUrl and authType parameters.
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

public class NsimSsoValidator extends Validator {
	private static final Log logger = LogFactory.getLog(NsimSsoValidator.class);

	/**
	 * These values are read from ParameterUtil.paramMap when the object is built, so the
	 * parameters must be loaded before then.
	 */
	private String loginServiceUrl = ParameterUtil.paramMap.get("ssoServiceURL");
	private String serviceHost = ParameterUtil.paramMap.get("ssoServiceHost");
	private String servicePortHttp = ParameterUtil.paramMap.get("ssoServicePortHttp");
	private String serviceRegisterToken = ParameterUtil.paramMap.get("ssoRegisterTokenServiceURL");
	private String nsimValidateServiceUrl = ParameterUtil.paramMap.get("nsimValidateServiceURL");

	@Override
	public boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		String returnUrl = request.getRequestURL().toString();
		String supermeTicket = request.getParameter("SupremeTicket");
		logger.info("nsim supermeTicket present :"+(supermeTicket != null));
		String queryString = request.getQueryString();
		// Set only if cleaning succeeds. If cleaning throws, it stays "", so the ticket path drops
		// the query while the login path keeps the partly cleaned one. For example,
		// "a=1&SupremeTicket=T" becomes "a=1" and then "?a=1".
		String preQueryString = "";
		if(queryString != null){
			try {
				queryString = ParameterUtil.cleanQueryString(queryString, "SupremeTicket");
				queryString = ParameterUtil.cleanQueryString(queryString, "ReturnUrl");
				queryString = ParameterUtil.cleanQueryString(queryString, "authType");
				if(StringUtils.isNotBlank(queryString)){
					preQueryString = "?" + queryString;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(StringUtils.isBlank(queryString)){
			queryString = "";
		}else{
			queryString = "?" + queryString;
		}
		//返回时SupremeTicket存在，并且不等于"null"的情况
		if (null!=supermeTicket && !"null".equalsIgnoreCase(supermeTicket)) {
			// cleared before validate or the login page sends its redirect, which commits the response
			TokenUtil.cleanTokenLocal(request, response);
			if(validate(request, response, supermeTicket, returnUrl+preQueryString)){
				AuthenticateType.setAuthenticateType(request, "LOCAL");
				return true;
			}else{
				//若验证失败，去登录
				redirectToLoginService(request, response, returnUrl+queryString,false);
				return false;
			}
		}else{
			redirectToLoginService(request, response, returnUrl+queryString,true);
			return true;
		}
	}
	
	private boolean validate(HttpServletRequest request,HttpServletResponse response,String supermeTicket,String returnUrl) throws IOException{
		return checkTicket(request, response, supermeTicket, returnUrl);
	}
	
	/**
	 * Returns true whenever a ticket is given, after sending the redirect; the return URL is
	 * GBK-encoded so that it travels as a single query value.
	 */
	private boolean checkTicket(HttpServletRequest request,HttpServletResponse response,String supermeTicket,String returnUrl) throws IOException {
		if (supermeTicket != null) {
			try {
				returnUrl = URLEncoder.encode(returnUrl,"gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Drops the "nsimValidating" mark that redirectToLoginService sets.
			request.getSession(true).removeAttribute(
					"validateState");
			response.sendRedirect(new StringBuilder()
					.append(ParameterUtil.getHttpHead(new StringBuffer(), request).toString())
					.append(serviceRegisterToken)
					.append("?type=").append("NSIM_SSO").append("&returnUrl=")
					.append(returnUrl).append("&ticket=")
					.append(supermeTicket).toString());
			return true;
		}
		return false;
	}

	private void redirectToLoginService(HttpServletRequest request,
			HttpServletResponse response, String returnUrl,boolean flag)
			throws IOException {
		String _RETURN_URL = WebUtil.getAbsoluteReturnUrl(request, returnUrl);
		_RETURN_URL = encoderURL(_RETURN_URL);

		StringBuffer sb = new StringBuffer("?LoginUrl=");
		// With flag set, LoginUrl is the return URL itself; otherwise it is the SSO login page,
		// head plus ssoServiceURL. Either way the result is
		// nsimValidateServiceURL?LoginUrl=...&ReturnUrl=<encoded absolute return URL>.
		if(flag){
			sb.append(_RETURN_URL);
			request.getSession(true).setAttribute("validateState", "nsimValidating");
			logger.info("跳转nsim验证...url: "+this.nsimValidateServiceUrl+sb.toString());
		}else{
			sb=ParameterUtil.getHttpHead(sb, request);
			sb.append(loginServiceUrl);
		}
		sb.append("&ReturnUrl=" + _RETURN_URL);
		response.sendRedirect(nsimValidateServiceUrl + sb.toString());
	}

}
