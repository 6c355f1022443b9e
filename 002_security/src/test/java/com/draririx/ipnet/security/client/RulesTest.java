/*
 * Unit tests, with Spring's mock servlet objects, of the helpers the sign-in redirects rest on:
 * removing one parameter from a query string, building the scheme, host and port in front of a
 * URL, choosing the authentication type, and PermissionFilter failing to start without the
 * authorization service.
 */
package com.draririx.ipnet.security.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.servlet.ServletException;

import org.junit.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;

import com.draririx.ipnet.security.AuthenticateType;
import com.draririx.ipnet.security.web.filter.CenterSecurityFilter;
import com.draririx.ipnet.security.web.filter.PermissionFilter;

/**
 * The rules that the sign-in redirects rest on.
 */
public class RulesTest {

	@Test
	public void cleanQueryStringRemovesOnlyTheWholeParameter() {
		assertEquals("b=1", ParameterUtil.cleanQueryString("token=a&b=1", "token"));
		assertEquals("", ParameterUtil.cleanQueryString("token=a", "token"));
		assertEquals("b=1&c=2", ParameterUtil.cleanQueryString("b=1&token=a&c=2", "token"));
		assertEquals("b=1", ParameterUtil.cleanQueryString("b=1&token=a", "token"));
		// The name must match the whole parameter up to '=', so xtoken stays.
		assertEquals("xtoken=a&b=1", ParameterUtil.cleanQueryString("xtoken=a&b=1", "token"));
		// A blank query string gives the empty string, not the blank.
		assertEquals("", ParameterUtil.cleanQueryString(" ", "token"));
	}

	@Test
	public void getHttpHeadTakesTheHttpOrHttpsHostAndPort() {
		ParameterUtil.initParam();
		MockHttpServletRequest request = new MockHttpServletRequest();
		ParameterUtil.paramMap.put("ssoServiceValidateHost", "validate.example");
		// The mock request's own port is 80, so 8080 here doesn't come from the request.
		assertEquals("http://localhost:8080", ParameterUtil.getHttpHead(new StringBuffer(), request).toString());
		// Passing true puts ssoServiceValidateHost in place of the request's host.
		assertEquals("http://validate.example:8080", ParameterUtil.getHttpHead(new StringBuffer(), request, true).toString());
		ParameterUtil.paramMap.put("ssoServiceIsHttps", "TRUE");
		ParameterUtil.paramMap.put("ssoServiceValidatePortHttps", "8443");
		// With ssoServiceIsHttps TRUE the plain head uses port 443 and the validate head
		// ssoServiceValidatePortHttps; substring(1) drops the "x" already in the buffer, since the
		// head is appended to it.
		assertEquals("https://localhost:443", ParameterUtil.getHttpHead(new StringBuffer("x"), request).substring(1));
		assertEquals("https://validate.example:8443", ParameterUtil.getHttpHead(new StringBuffer(), request, true).toString());
	}

	@Test
	public void authenticateTypeComesFromTheParameterElseTheSession() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		assertNull(AuthenticateType.getAuthenticateType(request));
		AuthenticateType.setAuthenticateType(request, "OSSO");
		assertEquals("OSSO", AuthenticateType.getAuthenticateType(request));
		// A supported authType parameter wins over the session: CASP gives LOCAL, an unknown value
		// gives null, and a blank one falls back to the session's OSSO.
		request.setParameter("authType", "CASP");
		assertEquals("LOCAL", AuthenticateType.getAuthenticateType(request));
		request.setParameter("authType", "UNKNOWN");
		assertNull(AuthenticateType.getAuthenticateType(request));
		request.setParameter("authType", " ");
		assertEquals("OSSO", AuthenticateType.getAuthenticateType(request));

		assertTrue(AuthenticateType.supportAuthType("CASP"));
		assertTrue(AuthenticateType.supportAuthType("NSIM_SSO"));
		// null is not supported, and neither is lowercase local.
		assertFalse(AuthenticateType.supportAuthType(null));
		assertFalse(AuthenticateType.supportAuthType("local"));
	}

	/**
	 * The authorization service is down (nothing listens at sso.properties' rmiServiceURL here).
	 */
	@Test(expected = ServletException.class)
	public void permissionFilterWontStartWithoutTheModulesUrls() throws Exception {
		new CenterSecurityFilter().init(new MockFilterConfig());
		new PermissionFilter().init(new MockFilterConfig());
	}
}
