/*
 * Validator for portal single sign-on, driven by the "iPlanetDirectoryPro" cookie. With a usable
 * cookie value, it redirects to the token-register service with type PORTAL_SSO, the encoded
 * return URL and that value, and returns false. Without one, it clears the local token and
 * redirects to the SSO login page, then returns true. When the "validators" parameter names
 * nsimSsoValidator, that redirect instead goes back to the same URL with authType=NSIM_SSO added.
 */
package com.draririx.ipnet.security.web.validator;

import com.draririx.common.utils.StringUtils;
import com.draririx.ipnet.security.client.ParameterUtil;
import com.draririx.ipnet.security.client.TokenUtil;
import com.draririx.ipnet.security.utils.WebUtil;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PortalSsoValidator extends Validator {
	private static final Log logger = LogFactory.getLog(PortalSsoValidator.class);

	private String loginServiceUrl = ParameterUtil.paramMap.get("ssoServiceURL");
	private String serviceRegisterToken = ParameterUtil.paramMap.get("ssoRegisterTokenServiceURL");

	@Override
	public boolean validateRequest(HttpServletRequest request,
			HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		String returnUrl = request.getRequestURL().toString();
		String ticket = WebUtil.getValueFromCookie(request,"iPlanetDirectoryPro");
		logger.info("iPlanetDirectoryPro key present: "+(ticket != null));
		
		String queryString = request.getQueryString();
		if(queryString != null){
			try {
				// Removing authType here keeps the later redirect from adding a second copy:
				// "a=1&authType=NSIM_SSO" becomes "a=1".
				queryString = ParameterUtil.cleanQueryString(queryString, "authType");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(StringUtils.isBlank(queryString)){
			queryString = "";
		}else{
			queryString = "?" + queryString;
		}
		//cookie中ticket存在，并且不等于"null"的情况
		if (null!=ticket && !"null".equalsIgnoreCase(ticket)) {
			response.sendRedirect(new StringBuilder()
					.append(ParameterUtil.getHttpHead(new StringBuffer(), request).toString())
					.append(serviceRegisterToken)
					.append("?type=").append("PORTAL_SSO").append("&returnUrl=")
					.append(encoderURL(returnUrl+queryString)).append("&ticket=")
					.append(ticket).toString());
			return false;
		}else{
			logger.debug("---can not find ticket ---.");
			TokenUtil.cleanTokenLocal(request, response);
			redirectToLoginService(request, response, returnUrl+queryString);
			return true;
		}
	}
	
	private void redirectToLoginService(HttpServletRequest request,
			HttpServletResponse response, String returnUrl)
			throws IOException {
		String _RETURN_URL = WebUtil.getAbsoluteReturnUrl(request, returnUrl);

		StringBuffer sb = new StringBuffer();
		// Requires the "validators" parameter to be set; its value is searched as plain text.
		if(ParameterUtil.paramMap.get("validators").indexOf("nsimSsoValidator")<0){
			sb=ParameterUtil.getHttpHead(sb, request);
			sb.append(loginServiceUrl);
			// Passes the return URL as given rather than in absolute form, encoded as the service
			// parameter.
			sb.append("?service="+encoderURL(returnUrl));
		}else{
			sb.append(_RETURN_URL);
			if(_RETURN_URL.indexOf("?")<0){
				sb.append("?");
			}else{
				sb.append("&");
			}
			sb.append("authType=NSIM_SSO");
		}
		response.sendRedirect(sb.toString());
	}

}
