/*
 * Checks a request against an SSO validate service and, when the service accepts it, stores the
 * returned ticket locally and lets the filter chain continue. validateRequest reads the token from
 * the request. validate builds a validate URL, posts to it through
 * retrieveResponseFromValidateService, and on success puts the ticket's user into the session. On
 * failure the browser is redirected to the token service with a URL that carries the current
 * request URL, the cleaned query string, a login URL and a client session id. The service
 * addresses are read from ParameterUtil.paramMap when an instance is created, so that map must be
 * filled before construction.
 */
package com.draririx.ipnet.security.web.validator;

import com.draririx.common.utils.StringUtils;
import com.draririx.ipnet.security.AuthenticateType;
import com.draririx.ipnet.security.bo.LogonUser;
import com.draririx.ipnet.security.bo.Ticket;
import com.draririx.ipnet.security.bo.ValidateResponse;
import com.draririx.ipnet.security.client.HttpsUtil;
import com.draririx.ipnet.security.client.ParameterUtil;
import com.draririx.ipnet.security.client.TokenUtil;
import com.draririx.ipnet.security.client.UserPermission;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecuritySsoValidator extends Validator {

	private static final Log logger = LogFactory.getLog(SecuritySsoValidator.class);
	private String loginServiceUrl = ParameterUtil.paramMap.get("ssoServiceURL");
	private String validateServiceUrl = ParameterUtil.paramMap.get("ssoValidateServiceURL");
	private String tokenServiceUrl = ParameterUtil.paramMap.get("ssoTokenServiceURL");
	private String serviceHost = ParameterUtil.paramMap.get("ssoServiceHost");
	private String servicePortHttp = ParameterUtil.paramMap.get("ssoServicePortHttp");
	private String servicePortHttps = ParameterUtil.paramMap.get("ssoServicePortHttps");

	/**
	 * Shared by every instance and set on each HTTPS connection opened in
	 * retrieveResponseFromValidateService.
	 */
	static HostnameVerifier hv = HttpsUtil.getLocalHostnameVerifier();

	public SecuritySsoValidator() {
		logger.debug("loginServiceUrl=[" + loginServiceUrl + "]");
		logger.debug("validateServiceUrl=[" + validateServiceUrl + "]");
		logger.debug("tokenServiceUrl=[" + tokenServiceUrl + "]");
		logger.debug("serviceHost=[" + serviceHost + "]");
		logger.debug("servicePortHttp=[" + servicePortHttp + "]");
		logger.debug("servicePortHttps=[" + servicePortHttps + "]");
	}

	@Override
	public boolean validateRequest(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		boolean valid = false;

		String token = TokenUtil.getTokenFromRequest(request);

		ValidateResponse vr = validate(token, request, response);
		valid = (vr != null && vr.isSuccess());

		if (valid) {
			// The token is replaced with the one rebuilt from the returned ticket, so the cookie
			// and the session hold the service's value rather than whatever the client sent.
			token = vr.getTicket().toTokenStr();

			TokenUtil.addTokenLocal(request, response, token);

			request.getSession().setAttribute("token", token);

			// buildLoginServiceUrl reads this authenticate type to choose which form of login URL
			// to build.
			AuthenticateType.setAuthenticateType(request, "LOCAL");

			chain.doFilter(request, response);
		} else {
			// With no token at all, the redirect starts registration and true is returned even
			// though the chain was not called; with a rejected token, false is returned.
			if (StringUtils.isBlank(token)) {
				logger.info("本地cookie中尚未存有token，且当前会话未在SSO中注册，尝试让客户端重定向到SSO以注册当前会话...");

				redirectToTokenService(request, response);

				valid = true;
			} else {
				// The stale token is cleared before the redirect so the next request does not send
				// it again.
				TokenUtil.cleanTokenLocal(request, response);

				redirectToTokenService(request, response);
			}
		}
		return valid;
	}

	/**
	 * Returns the service's response unchanged. The session user is replaced only when none is
	 * stored or the username differs, so permissions are reloaded on a user switch but not on
	 * every request.
	 */
	private ValidateResponse validate(String token, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug(request.getRequestURI());
		}

		String validateUrl = buildValidateServiceUrl(request, token);

		ValidateResponse validateResponse = retrieveResponseFromValidateService(request, response, validateUrl, false);

		if (validateResponse.isSuccess()) {
			// getSession(true) creates a session when none exists, so the user can always be
			// stored.
			HttpSession session = request.getSession(true);

			LogonUser user = (LogonUser) session.getAttribute("logon_user");

			Ticket ticket = validateResponse.getTicket();

			if ((user == null) || (!ticket.getUser().getUsername().equals(user.getUsername()))) {
				user = ticket.getUser();

				session.setAttribute("logon_user", user);

				UserPermission.refreshUserPermission(session, user);
			}
		}

		return validateResponse;
	}

	public void redirectToLoginService(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String serviceUrl = buildLoginServiceUrl(request);
		response.sendRedirect(serviceUrl);
	}

	private void redirectToTokenService(HttpServletRequest request, HttpServletResponse response) throws IOException {
		StringBuilder sb = new StringBuilder(buildServiceUrl(request, this.tokenServiceUrl));
		// The URL from buildServiceUrl already has a query part, hence the "&".
		sb.append("&cli=").append(generateClientSessionId(request));

		response.sendRedirect(sb.toString());
	}

	private String buildServiceUrl(HttpServletRequest request, String serviceURL) {
		StringBuffer sb = new StringBuffer();
		sb = ParameterUtil.getHttpHead(sb, request);

		String service = request.getRequestURL().toString();

		sb.append(serviceURL);

		sb.append("?service=" + service);

		String queryString = getQueryString(request);
		if (StringUtils.isNotBlank(queryString)) {
			sb.append(queryString);
		}

		sb.append("&login=");

		sb.append(buildLoginServiceUrl(request));

		String ret = sb.toString();
		if (logger.isDebugEnabled()) {
			logger.debug("the builded loginServiceUrl:[" + ret + "]");
		}
		return ret;
	}

	/**
	 * Builds one of three forms. With no authenticate type set, it returns the current request URL
	 * plus the cleaned query. With a loginServiceUrl not starting with "http", it returns the
	 * getHttpHead prefix + that path + service and cli parameters. Otherwise it returns
	 * loginServiceUrl as it is. loginServiceUrl must be non-null whenever an authenticate type is
	 * set, because startsWith is called on it.
	 */
	private String buildLoginServiceUrl(HttpServletRequest request) {
		StringBuffer sb = new StringBuffer();

		String service = request.getRequestURL().toString();

		String authType = AuthenticateType.getAuthenticateType(request);

		if (StringUtils.isBlank(authType)) {
			sb.append(service);
			String queryString = getQueryString(request);
			if (StringUtils.isNotBlank(queryString)) {
				sb.append(queryString);
			}

		} else if (!this.loginServiceUrl.startsWith("http")) {
			sb = ParameterUtil.getHttpHead(sb, request);

			sb.append(this.loginServiceUrl);

			sb.append("?service=").append(service);
			sb.append("&cli=").append(generateClientSessionId(request));
		} else {
			sb.append(this.loginServiceUrl);
		}

		String ret = sb.toString();
		logger.debug("the builded loginServiceUrl:[" + ret + "]");
		return ret;
	}

	/**
	 * A non-blank token takes priority; without one, the client session id is sent as cli.
	 * Example: token "abc" gives prefix + validateServiceUrl + "?token=abc&service=" + request URL
	 * + encoded query.
	 */
	private String buildValidateServiceUrl(HttpServletRequest request, String token) {
		StringBuffer sb = new StringBuffer();

		sb = ParameterUtil.getHttpHead(sb, request, true);

		sb.append(this.validateServiceUrl);
		if (StringUtils.isNotBlank(token))
			sb.append("?token=").append(token);
		else {
			sb.append("?cli=").append(generateClientSessionId(request));
		}
		sb.append("&service=");
		String service = request.getRequestURL().toString();
		sb.append(service);

		String queryString = getQueryString(request);
		if (StringUtils.isNotBlank(queryString)) {
			sb.append(queryString);
		}
		logger.debug("the builded validateServiceUrl:[" + sb.toString() + "]");

		return sb.toString();
	}

	/**
	 * Removes the token, ReturnUrl and SupremeTicket parameters, then URL-encodes the rest with a
	 * leading "?" so it can follow a service URL value directly. If every parameter is removed,
	 * the blank result stays unencoded and callers skip it. If cleaning throws, the error is
	 * logged and the query is returned as far as it had got, possibly unencoded.
	 */
	private String getQueryString(HttpServletRequest request) {
		String queryString = request.getQueryString();
		if (StringUtils.isNotBlank(queryString)) {
			try {
				queryString = ParameterUtil.cleanQueryString(queryString, "token");
				queryString = ParameterUtil.cleanQueryString(queryString, "ReturnUrl");
				queryString = ParameterUtil.cleanQueryString(queryString, "SupremeTicket");
				if (StringUtils.isNotBlank(queryString)) {
					queryString = URLEncoder.encode("?" + queryString, "utf-8");
				}
			} catch (Exception e) {
				logger.error("截取QueryString出错", e);
			}
		}

		return queryString;
	}

	/**
	 * HTTPS is used when the argument asks for it or the ssoServiceIsHttps setting is "true"; the
	 * cast then requires an https URL. The request is a POST with no body and redirects are not
	 * followed. The reply body must be a single Java-serialized ValidateResponse.
	 */
	public static ValidateResponse retrieveResponseFromValidateService(HttpServletRequest request,
			HttpServletResponse response, String url, boolean isHttps) throws IOException {
		URL u = new URL(url);
		HttpURLConnection conn = null;
		logger.debug("isHttps: " + ParameterUtil.paramMap.get("ssoServiceIsHttps"));
		if ((isHttps) || (Boolean.valueOf(ParameterUtil.paramMap.get("ssoServiceIsHttps")).booleanValue())) {
			conn = (HttpURLConnection) u.openConnection();
			((HttpsURLConnection) conn).setHostnameVerifier(hv);
		} else {
			conn = (HttpURLConnection) u.openConnection();
		}

		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setInstanceFollowRedirects(false);
		conn.setRequestProperty("content-type", "text/html");
		conn.connect();
		InputStream in = null;

		ObjectInputStream objStream = null;
		ValidateResponse validate = null;
		try {
			in = conn.getInputStream();
			// Only the classes of a ValidateResponse are read from the reply.
			objStream = new ObjectInputStream(in) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// A class descriptor naming any other class makes readObject throw
					// InvalidClassException. That is an IOException, so it reaches the caller.
					if (!Arrays.asList(ValidateResponse.class.getName(), Ticket.class.getName(), LogonUser.class.getName())
							.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "not part of a ValidateResponse");
					}
					return super.resolveClass(desc);
				}
			};
			validate = (ValidateResponse) objStream.readObject();
		} catch (ClassNotFoundException e) {
			// Wrapped as unchecked because the method declares only IOException.
			throw new RuntimeException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (in != null) {
				in.close();
			}
			if (objStream != null) {
				objStream.close();
			}
		}

		return validate;
	}

	public static void main(String[] args) throws Exception {
		URL u = new URL("https://sso.example:443/SSO/service/getUserCount.do");

		HttpURLConnection conn = (HttpURLConnection) u.openConnection();

		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setInstanceFollowRedirects(false);
		conn.setRequestProperty("content-type", "text/html");
		conn.connect();
		InputStream in = conn.getInputStream();
		System.out.println(in);

		ObjectInputStream objStream = new ObjectInputStream(in);
		System.out.println(objStream.readObject());
	}
}
