/*
 * Builds one shared set of request validators from the comma-separated "validators" parameter and
 * routes servlet requests to them. createInstance must run first: it copies
 * ParameterUtil.securityClient and, on its first call only, maps each configured name through
 * validatorMapping to an authentication type and stores a new validator under that type.
 * validateRequest and validateRestReq then pick a validator either from the type AuthenticateType
 * reads off the request or from a per-session state string advanced by getState. With no
 * validators configured, both pass the request straight down the filter chain.
 */
package com.draririx.ipnet.security.web.validator;

import com.draririx.common.utils.StringUtils;
import com.draririx.ipnet.security.AuthenticateType;
import com.draririx.ipnet.security.client.ParameterUtil;
import com.draririx.ipnet.security.remote.client.SecurityClient;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValidatorFactory {

	private static final Log logger = LogFactory
			.getLog(ValidatorFactory.class);

	public static final String SECURITY_SSO_VALIDATOR = "securitySsoValidator";
	public static final String IPNET_PASSPORT_VALIDATOR = "ipnetPassportValidator";
	public static final String SUPERME_SSO_VALIDATOR = "supermeSsoValidator";
	public static final String O_SSO_VALIDATOR = "oSsoValidator";
	public static final String PORTAL_SSO_VALIDATOR = "portalSsoValidator";
	public static final String UNMP_SSO_VALIDATOR = "unmpSsoValidator";
	public static final String NSIM_SSO_VALIDATOR = "nsimSsoValidator";
	public static SecurityClient securityClient = null;

	private String validateState = "validateState";

	private static ValidatorFactory factory = null;

	/**
	 * Keys are the names accepted in the validators parameter; values are the authentication types
	 * used as keys of validators, e.g. "oSsoValidator" maps to "OSSO".
	 */
	private final static Map<String, String> validatorMapping = new HashMap<String, String>() {
		{
			put(ValidatorFactory.SECURITY_SSO_VALIDATOR, "LOCAL");
			put(ValidatorFactory.IPNET_PASSPORT_VALIDATOR, "IPNET_PASSPORT");
			put(ValidatorFactory.SUPERME_SSO_VALIDATOR, "SUPERME_SSO");
			put(ValidatorFactory.O_SSO_VALIDATOR, "OSSO");
			put(ValidatorFactory.PORTAL_SSO_VALIDATOR, "PORTAL_SSO");
			put(ValidatorFactory.UNMP_SSO_VALIDATOR, "UNMP_SSO");
			put(ValidatorFactory.NSIM_SSO_VALIDATOR, "NSIM_SSO");
		}

	};

	/**
	 * Returns null for a name not in the mapping, which createInstance then skips through its
	 * blank check.
	 */
	public static String getAuthenticateType(String validator) {
		return validatorMapping.get(validator);
	}

	private Map<String, Validator> validators = new HashMap<String, Validator>();

	/**
	 * Each call puts a new SecuritySsoValidator under LOCAL, replacing any configured one, before
	 * returning the live map.
	 */
	public Map<String, Validator> getValidators() {
		validators.put("LOCAL", new SecuritySsoValidator());
		return validators;
	}

	/**
	 * 创建验证工厂
	 * @return 验证工厂实例
	 */
	public static ValidatorFactory createInstance() {
		// Runs on every call, so securityClient is refreshed even when the cached factory is
		// returned.
		securityClient = ParameterUtil.securityClient;
		// Only the first call reads the parameters; later calls return the same instance, so
		// changes to validators made afterwards are not picked up.
		if (factory == null) {
			factory = new ValidatorFactory();
			logger.info("initial the config of CenterSecurityFilter.");
			String tmpValidators = ParameterUtil.paramMap.get("validators");
			logger.info("validators=[" + tmpValidators + "]");

			if (null != tmpValidators && 0 != tmpValidators.length()) {
				// Entries are not trimmed, so "a, b" yields " b", which matches no mapping key and
				// is skipped.
				String[] tmpArr = tmpValidators.split(",");
				for (int i = 0; i < tmpArr.length; i++) {

					String authenticateType = getAuthenticateType(tmpArr[i]);
					if (StringUtils.isNotBlank(authenticateType)) {
						Validator validator = null;
						try {
							if (authenticateType.equals("LOCAL")) {
								validator = new SecuritySsoValidator();

							} else if (authenticateType.equals("SUPERME_SSO")) {
								validator = new SupermeSsoValidator();
							} else if (authenticateType.equals("OSSO")) {
								validator = new OSsoValidator();
							} else if (authenticateType.equals("PORTAL_SSO")) {
								validator = new PortalSsoValidator();
							} else if (authenticateType.equals("UNMP_SSO")) {
								validator = new UNMPSsoValidator();
							} else if (authenticateType.equals("NSIM_SSO")) {
								validator = new NsimSsoValidator();
							} else {
								// A mapped type with no branch above ends here; the exception is
								// logged below and only that entry is skipped, so the loop
								// continues.
								throw new Exception("unknownValidator '"
										+ authenticateType + "'");
							}
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
						}
						if (validator != null) {
							// A name listed twice just replaces the earlier validator of the same
							// type.
							factory.validators.put(authenticateType, validator);
						}
					}
				}
			}
		}
		return factory;
	}

	private ValidatorFactory() {
	}

	/**
	 * 验证访问的rest请求的合法性
	 */
	public void validateRestReq(HttpServletRequest request,
			HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		if (!validators.isEmpty()) {
			String authType = AuthenticateType.getAuthenticateType(request);
			if (authType != null
					&& AuthenticateType.supportAuthType(authType)) {
				Validator validator = validators.get(authType);
				logger.info("authType: " + authType + " validator: "
						+ validator);
				validator.validateRequest(request, response, chain);
			} else {
				// Without a usable authType, the session state decides: blank becomes getState(1);
				// "inited" runs LOCAL and moves to "localValidating"; "localValidating" runs LOCAL
				// again and moves to getState(3); any other state fails.
				Validator validator = null;
				HttpSession session = request.getSession(true);
				String state = (String) session.getAttribute(validateState);
				if (StringUtils.isBlank(state)) {
					// Example: with only SUPERME_SSO configured, getState(1) falls through to
					// "localValidated", which matches neither branch below, so the browser is sent
					// to rest/auth/fail.
					state = getState(1);
				}
				if ("inited".equals(state)) {
					validator = validators.get("LOCAL");
					state = "localValidating";
					logger.info("进入本地验证...");

				} else {
					if ("localValidating".equals(state)) {
						validator = validators.get("LOCAL");
						state = getState(3);
					} else {
						response.sendRedirect("rest/auth/fail");
						return;
					}
				}
				validator.validateRequest(request, response, chain);
				// State is saved only after the validator returns; if it throws, the session keeps
				// its previous state.
				session.setAttribute(validateState, state);
			}
		} else {
			chain.doFilter(request, response);
		}
	}

	/**
	 * 验证拦截的请求和返回的ticket的有效性
	 */
	public void validateRequest(HttpServletRequest request,
			HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		if (!validators.isEmpty()) {
			String authType = AuthenticateType.getAuthenticateType(request);
			if (authType != null
					&& AuthenticateType.supportAuthType(authType)) {
				Validator validator = validators.get(authType);
				logger.info("authType: " + authType + " validator: "
						+ validator);
				validator.validateRequest(request, response, chain);
			} else {
				Validator validator = null;
				HttpSession session = request.getSession(true);
				String state = (String) session.getAttribute(validateState);
				if (StringUtils.isBlank(state)) {
					state = getState(1);
				}
				if ("inited".equals(state)) {
					validator = validators.get("LOCAL");
					state = "localValidating";
					logger.info("进入本地验证...");

				} else if ("nsimValidating".equals(state)) {
					// NsimSsoValidator set this state before it sent the browser out, which comes back
					// with its SupremeTicket and no authType
					validator = validators.get("NSIM_SSO");
					state = getState(3);
				} else {
					if ("localValidating".equals(state)) {
						validator = validators.get("LOCAL");
						state = getState(3);
					} else {

						// Any state not handled above sends the browser to the SSO login page
						// built here.
						StringBuffer sb = new StringBuffer();
						String loginPage = ParameterUtil.paramMap.get("ssoServiceURL");
						// An absolute login URL is used as is, without the cli and service
						// parameters; a relative one is prefixed with what
						// ParameterUtil.getHttpHead returns.
						if(!loginPage.startsWith("http")){
							sb = ParameterUtil.getHttpHead(sb,request);
							sb.append(ParameterUtil.paramMap.get("ssoServiceURL"));
							sb.append("?cli=")
							.append(Validator.generateClientSessionId(request));
							sb.append("&service="+request.getRequestURL().toString());
	
							String queryString = request
									.getQueryString();
							if (null != queryString) {
								try {
									// Re-reads the raw ISO-8859-1 bytes as GBK, then strips token,
									// ReturnUrl and SupremeTicket so those parameters are not
									// carried into the service URL.
									queryString = new String(queryString.getBytes("8859_1"),"gbk");
									queryString = ParameterUtil
									.cleanQueryString(queryString, "token");
									queryString = ParameterUtil
											.cleanQueryString(queryString,
													"ReturnUrl");
									queryString = ParameterUtil
											.cleanQueryString(queryString,
													"SupremeTicket");
									if (StringUtils.isNotBlank(queryString)) {
										queryString = "?" + queryString;
										// The "?" is encoded too, so the remaining query becomes
										// part of the service value (e.g. "?a=1" turns into
										// "%3Fa%3D1") instead of new parameters of the login URL.
										queryString = URLEncoder.encode(queryString,"gbk");
										sb.append(queryString);
									}
								} catch (Exception e) {
									// On failure the redirect still goes out, only without the
									// query string.
									logger.error("处理请求的参数异常",e);
								}
							}
						} else {
							sb.append(loginPage);
						}
						// Clearing the state makes the next request start again from getState(1).
						request.getSession().removeAttribute(validateState);
						String ret = sb.toString();
						logger.debug("the builded loginServiceUrl:[" + ret+"]");
						response.sendRedirect(ret);
						return;
					}
				}

				validator.validateRequest(request, response, chain);
				// As in validateRestReq, the new state is stored only once the validator has
				// returned normally.
				request.getSession().setAttribute(validateState, state);
			}
		} else {
			chain.doFilter(request, response);
		}
	}

	// 各分支未命中时依次落入下一种验证方式的检查
	private String getState(int type) {
		// Cases fall through: each checks its key and otherwise drops to the next, e.g.
		// getState(1) with only IPNET_PASSPORT configured returns "supermeValidated"; with none of
		// the three keys it returns "end".
		switch (type) {
		case 1:
			if (validators.containsKey("LOCAL")) {
				return "inited";
			}
		case 2:
			if (validators.containsKey("SUPERME_SSO")) {
				return "localValidated";
			}
		case 3:
			if (validators.containsKey("IPNET_PASSPORT")) {
				return "supermeValidated";
			}
		}
		return "end";
	}
}
