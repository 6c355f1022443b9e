/*
 * Defines the names of the accepted login types and works out which one applies to a request,
 * reading the authType parameter first and the value saved in the session otherwise.
 * setAuthenticateType saves a value under KEY for later requests, and supportAuthType checks a
 * name against the accepted set. When resolving, CASP is mapped onto the local type rather than
 * returned as itself.
 */
package com.draririx.ipnet.security;

import com.draririx.common.utils.StringUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * 认证类型
 */
public class AuthenticateType {
	/**
	 * Session attribute name under which setAuthenticateType saves the type and from which
	 * getAuthenticateType reads it back.
	 */
	public static final String KEY = "IPNET_AUTHENTICATE_TYPE";

	/**
	 * The constant name differs from its value: every check compares against the text "LOCAL", and
	 * that text is what the resolver returns for local login.
	 */
	public static final String SECURITY_SSO = "LOCAL";

	//CASP
	public static final String CASPA_SSO = "CASP";

	public static final String IPNET_PASSPORT = "IPNET_PASSPORT";

	// 超级管理系统 单点登录
	public static final String SUPERME_SSO = "SUPERME_SSO";

	// OSSO 单点登录
	public static final String O_SSO = "OSSO";
	
	// 门户单点登录
	public static final String PORTAL_SSO = "PORTAL_SSO";
	
	public static final String UNMP_SSO = "UNMP_SSO";

	// NSIM 单点登录
	public static final String NSIM_SSO = "NSIM_SSO";

	/**
	 * 获取认证类型，CASP 按本地认证处理
	 * @param request
	 * @return
	 */
	public static String getAuthenticateType(HttpServletRequest request) {
		String authType = request.getParameter("authType");
		if (StringUtils.isBlank(authType)) {
			// Reached when the parameter is absent or blank; getSession creates a session if none
			// exists, and with no saved value authType stays null, which matches no branch below
			// and ends in the final null.
			authType = (String) request.getSession().getAttribute(AuthenticateType.KEY);
		}
		if (AuthenticateType.SECURITY_SSO.equals(authType)) {
			return AuthenticateType.SECURITY_SSO;
		}else if (AuthenticateType.SUPERME_SSO.equals(authType)) {
			return AuthenticateType.SUPERME_SSO;
		} else if (AuthenticateType.O_SSO.equals(authType)) {
			return AuthenticateType.O_SSO;
		}else if(AuthenticateType.CASPA_SSO.equals(authType)){
			return AuthenticateType.SECURITY_SSO;
		} else if(IPNET_PASSPORT.equals(authType)) {
			return IPNET_PASSPORT;
		} else if(PORTAL_SSO.equals(authType)) {
			return PORTAL_SSO;
		} else if(UNMP_SSO.equals(authType)) {
			return UNMP_SSO;
		} else if(NSIM_SSO.equals(authType)) {
			return NSIM_SSO;
		}else {
			return null;
		}
	}

	/**
	 * 设置认证类型
	 * 
	 * @param request
	 * @param authenticateType
	 */
	public static void setAuthenticateType(HttpServletRequest request, String authenticateType) {
		// The value is stored as given, without a check against supportAuthType, so
		// getAuthenticateType returns null later for a name it does not know.
		request.getSession().setAttribute(AuthenticateType.KEY, authenticateType);
	}

	/**
	 * 是否支持该认证类型
	 * @param authType
	 * @return
	 */
	public static boolean supportAuthType(String authType) {
		// Accepts exactly the eight type constants, CASP included, but does not map CASP to LOCAL
		// as getAuthenticateType does.
		return SECURITY_SSO.equals(authType) || SUPERME_SSO.equals(authType) || O_SSO.equals(authType) || CASPA_SSO.equals(authType)
				|| AuthenticateType.PORTAL_SSO.equals(authType) || AuthenticateType.UNMP_SSO.equals(authType) || AuthenticateType.NSIM_SSO.equals(authType)
				|| AuthenticateType.IPNET_PASSPORT.equals(authType);
	}
}
