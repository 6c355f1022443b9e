/*
 * Validator for the OSSO single sign-on, working through browser redirects. The return URL is the
 * ReturnUrl parameter when it points at this host; otherwise it is the request URL without its
 * query. With a usable SupremeTicket, it clears the local token and redirects to the
 * token-register service with type OSSO, a client session id and the ticket. Without one, it
 * redirects to the superme validate service and marks the session "localValidated".
 */
package com.draririx.ipnet.security.web.validator;

import com.draririx.common.utils.StringUtils;
import com.draririx.ipnet.security.AuthenticateType;
import com.draririx.ipnet.security.client.ParameterUtil;
import com.draririx.ipnet.security.client.TokenUtil;
import com.draririx.ipnet.security.utils.WebUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OSsoValidator extends Validator {
	private static final Log logger = LogFactory.getLog(OSsoValidator.class);

	/**
	 * These values are read from ParameterUtil.paramMap at construction; the constructor only logs
	 * them.
	 */
	private String loginServiceUrl = ParameterUtil.paramMap.get("ssoServiceURL");
	private String serviceHost = ParameterUtil.paramMap.get("ssoServiceHost");
	private String servicePortHttp = ParameterUtil.paramMap.get("ssoServicePortHttp");
	private String servicePortHttps = ParameterUtil.paramMap.get("ssoServicePortHttps");
	private String serviceRegisterToken = ParameterUtil.paramMap.get("ssoRegisterTokenServiceURL");
	private String supermeValidateServiceUrl = ParameterUtil.paramMap.get("supermeValidateServiceURL");
	private String localValidateServiceUrl = ParameterUtil.paramMap.get("supermelocalValidateServiceURL");
	
	public OSsoValidator() {
		logger.debug("loginServiceUrl=[" + loginServiceUrl + "]");
		logger.debug("supermeValidateServiceUrl=[" + supermeValidateServiceUrl
				+ "]");
		logger.debug("localValidateServiceUrl=[" + localValidateServiceUrl
				+ "]");
		logger.debug("serviceHost=[" + serviceHost + "]");
		logger.debug("servicePortHttp=[" + servicePortHttp + "]");
		logger.debug("servicePortHttps=[" + servicePortHttps + "]");
	}

	@Override
	public boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		String returnUrl = request.getParameter("ReturnUrl");
		// An empty or off-host ReturnUrl is replaced by getRequestURL, which never includes the
		// query string.
		if(StringUtils.isEmpty(returnUrl) || !isSameHostUrl(request, returnUrl)){
			returnUrl = request.getRequestURL().toString();
			logger.info("returnUrl from request.getRequestURL: "+returnUrl);
		}else{
			logger.info("returnUrl from request.getParameter: "+returnUrl);
		}
		String supermeTicket = request.getParameter("SupremeTicket");
		logger.info("supermeTicket present: "+(supermeTicket != null));
		
		//返回时SupremeTicket存在，并且不等于"null"的情况
		if (null!=supermeTicket && !"null".equalsIgnoreCase(supermeTicket)) {
			// cleared before validate or the login page sends its redirect, which commits the response
			TokenUtil.cleanTokenLocal(request, response);
			// checkTicket returns true whenever the ticket is non-null, which it always is on this
			// branch.
			if(validate(request, response, supermeTicket, returnUrl)){
				AuthenticateType.setAuthenticateType(request, "LOCAL");
				return true;
			}else{
				//若验证失败，去登录
				redirectToLoginService(request, response, returnUrl, false);
				return false;
			}
		}else{
			logger.info("---can not find ticket info in local---.");
			redirectToLoginService(request, response, returnUrl,true);
			return true;
		}
	}
	
	private boolean isSameHostUrl(HttpServletRequest request, String url) {
		if (url.indexOf('\\') > -1) {
			return false;
		}
		if (url.startsWith("/")) {
			return !url.startsWith("//");
		}
		try {
			URL u = new URL(url);
			String protocol = u.getProtocol();
			return ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))
					&& u.getHost() != null
					&& u.getHost().equalsIgnoreCase(request.getServerName());
		} catch (MalformedURLException e) {
			return false;
		}
	}

	private boolean validate(HttpServletRequest request,HttpServletResponse response,String supermeTicket,String returnUrl) throws IOException{
		return checkTicket(request, response, supermeTicket, returnUrl);
	}
	
	private boolean checkTicket(HttpServletRequest request,HttpServletResponse response,String supermeTicket,String returnUrl) throws IOException {
		if (supermeTicket != null) {
			try {
				// GBK-encoded so the whole return URL travels as one parameter value, with its "&"
				// turned into "%26".
				returnUrl = URLEncoder.encode(returnUrl,"gbk");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			request.getSession(true).removeAttribute("validateState");
			// The ticket must stay the last parameter for the log line below to cut it off.
			String url = new StringBuilder()
					.append(ParameterUtil.getHttpHead(new StringBuffer(), request).toString())
					.append(serviceRegisterToken).append("?type=").append("OSSO")
					.append("&returnUrl=").append(returnUrl)
					.append("&cli=").append(generateClientSessionId(request)).append("&ticket=")
					.append(supermeTicket).toString();
			// the ticket is the last parameter and is left out of the log
			logger.info("checkTicket url: "+url.substring(0, url.lastIndexOf("&ticket=")));
			response.sendRedirect(url);
			return true;
		}
		return false;
	}

	private void redirectToLoginService(HttpServletRequest request,
			HttpServletResponse response, String returnUrl,boolean flag)
			throws IOException {
		String _RETURN_URL = WebUtil.getAbsoluteReturnUrl(request, returnUrl);
		// Uses URLEncoder with GBK here; an UnsupportedEncodingException is an IOException, so it
		// propagates to the caller.
		_RETURN_URL = URLEncoder.encode(_RETURN_URL,"gbk");

		StringBuffer sb = new StringBuffer("?LoginUrl=");
		// With flag set, LoginUrl is the return URL itself and the session is marked; otherwise
		// LoginUrl is the SSO login page, head plus ssoServiceURL.
		if(flag){
			sb.append(_RETURN_URL);
			request.getSession(true).setAttribute("validateState", "localValidated");
		}else{
			sb=ParameterUtil.getHttpHead(sb, request);
			sb.append(loginServiceUrl);
		}
		sb.append("&ReturnUrl=" + _RETURN_URL);
		logger.info("跳转superme验证...");
		// The final form is supermeValidateServiceURL?LoginUrl=...&ReturnUrl=<encoded absolute
		// return URL>.
		response.sendRedirect(supermeValidateServiceUrl + sb.toString());
	}

}
