/*
 * Checks each outside sign-in type, chosen by the authType parameter, and the REST path of a
 * failed sign-in. It does this by following redirect chains through the example application and
 * the SSO server of StandIns. signedIn gives a browser that holds the SSO's own cookie, which
 * Validate.aspx needs before it hands out a SupremeTicket. assertSignsIn checks that a chain
 * visits the expected URLs in order and lands on the page signed in as alice. One test changes the
 * shared validators parameter and restores it in finally.
 */
package com.draririx.ipnet.security.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.draririx.ipnet.security.Browser;
import com.draririx.ipnet.security.ExampleApp;
import com.draririx.ipnet.security.client.ParameterUtil;

/**
 * The other sign-in types and REST requests, in the example web application with all six
 * validators, against the stand-in SSO server and its outside sign-in page.
 */
public class OutsideSignInTest {

	static final String SSO = LocalSignInTest.SSO;
	static final String PAGE = LocalSignInTest.PAGE;
	static final String OUTSIDE = "http://localhost:8080/SSO/outside/Validate.aspx?LoginUrl=";

	@BeforeClass
	public static void start() throws Exception {
		ExampleApp.start();
	}

	/**
	 * A browser signed in at the stand-in SSO, not yet at the example.
	 */
	static Browser signedIn() throws Exception {
		// With no service given, SsoServer answers this post with a 200 page instead of a
		// redirect; what the tests use is the sign-in cookie it sets.
		return new Browser().post(SSO + "logon.form", "username", "alice", "password", "alice123");
	}

	/**
	 * Follows url to its end, and checks that it passed each step in order and ended on the page
	 * signed in.
	 */
	static void assertSignsIn(Browser browser, String url, String... steps) throws Exception {
		List<String> visited = browser.follow(url, "-").visited;
		// Each step is matched as a prefix, and the search for it starts at the position of the
		// previous match. A missing or out-of-order step therefore fails, with the visited list in
		// the message.
		int at = 0;
		for (String step : steps) {
			while (at < visited.size() && !visited.get(at).startsWith(step)) {
				at++;
			}
			assertTrue(step + " in " + visited, at < visited.size());
		}
		assertEquals(200, browser.status);
		assertTrue(browser.body.contains("user: alice"));
	}

	static void assertEndsAtLogin(Browser browser, String url) throws Exception {
		assertTrue(browser.follow(url, SSO + "logon.form").location, browser.location.startsWith(SSO + "logon.form"));
	}

	@Test
	public void supermeGoesOutAndComesBackWithATicket() throws Exception {
		// Without a ReturnUrl, the URL sent out is the page itself, encoded. The SupremeTicket
		// comes back on the page and is exchanged at registerToken.do for a token.
		assertSignsIn(signedIn(), PAGE + "?authType=SUPERME_SSO", OUTSIDE + "http%3A%2F%2Flocalhost%3A8081%2Fexample%2Findex.jsp&ReturnUrl=",
				PAGE + "?SupremeTicket=", SSO + "registerToken.do?type=SUPERME_SSO&returnUrl=", PAGE + "?token=");
		// A browser with no SSO cookie is sent by Validate.aspx back to LoginUrl, and the chain
		// ends at logon.form.
		assertEndsAtLogin(new Browser(), PAGE + "?authType=SUPERME_SSO");
	}

	@Test
	public void ossoTakesASameHostReturnUrlOnly() throws Exception {
		String back = "http%3A%2F%2Flocalhost%3A8081%2Fexample%2Findex.jsp%3FauthType%3DOSSO";
		assertSignsIn(signedIn(), PAGE + "?authType=OSSO&ReturnUrl=" + back, OUTSIDE + back + "&ReturnUrl=" + back,
				PAGE + "?authType=OSSO&SupremeTicket=", SSO + "registerToken.do?type=OSSO&returnUrl=http%3A%2F%2Flocalhost%3A8081%2Fexample%2Findex.jsp&cli=",
				PAGE + "?token=");
		// A ReturnUrl on another host is replaced by the page's own URL in the outside redirect.
		Browser browser = new Browser().get(PAGE + "?authType=OSSO&ReturnUrl=http%3A%2F%2Fother.example%2Fx");
		assertTrue(browser.location.endsWith("&ReturnUrl=http%3A%2F%2Flocalhost%3A8081%2Fexample%2Findex.jsp"));
	}

	@Test
	public void nsimGoesOutAndComesBackWithATicket() throws Exception {
		assertSignsIn(signedIn(), PAGE + "?authType=NSIM_SSO", OUTSIDE, PAGE + "?SupremeTicket=",
				SSO + "registerToken.do?type=NSIM_SSO&returnUrl=", PAGE + "?token=");
		assertEndsAtLogin(new Browser(), PAGE + "?authType=NSIM_SSO");
	}

	@Test
	public void portalTakesItsCookieElseNsim() throws Exception {
		Browser browser = new Browser();
		browser.cookies.put("iPlanetDirectoryPro", "portal-ticket-alice");
		// With the portal cookie, registerToken.do finds ticket.PORTAL_SSO.portal-ticket-alice in
		// data.properties, so no earlier SSO sign-in is needed.
		assertSignsIn(browser, PAGE + "?authType=PORTAL_SSO", SSO + "registerToken.do?type=PORTAL_SSO&returnUrl=", PAGE + "?token=");
		assertEquals(PAGE + "?authType=NSIM_SSO", new Browser().get(PAGE + "?authType=PORTAL_SSO").location);
		String validators = ParameterUtil.paramMap.get("validators");
		// Without the cookie, PORTAL_SSO falls back to NSIM_SSO. Once the validators list leaves
		// out the NSIM one, the browser goes to logon.form instead.
		ParameterUtil.paramMap.put("validators", "securitySsoValidator,portalSsoValidator");
		try {
			assertTrue(new Browser().get(PAGE + "?authType=PORTAL_SSO").location.startsWith(SSO + "logon.form?service="));
		} finally {
			ParameterUtil.paramMap.put("validators", validators);
		}
	}

	@Test
	public void unmpTakesItsCookieElseTheLoginPage() throws Exception {
		Browser browser = new Browser();
		browser.cookies.put("__DGADLogin-Passport__", "unmp-ticket-bob");
		browser.follow(PAGE + "?authType=UNMP_SSO", "-");
		// Index 1 is the first redirect after the page, so the UNMP cookie is exchanged at once,
		// without the outside page.
		assertTrue(browser.visited.get(1).startsWith(SSO + "registerToken.do?type=UNMP_SSO&returnUrl="));
		assertTrue(browser.body.contains("user: bob"));
		assertEquals(SSO + "logon.form?service=http%3A%2F%2Flocalhost%3A8081%2Fexample%2Findex.jsp",
				new Browser().get(PAGE + "?authType=UNMP_SSO").location);
	}

	@Test
	public void restRequestOfAFailedSignInGoesToAuthFail() throws Exception {
		Browser browser = new Browser();
		browser.get(PAGE);
		// Two requests without a sign-in bring the browser to the point where the next page
		// request goes straight to logon.form. At that point a REST URL is sent to auth/fail
		// instead.
		browser.get(PAGE);
		assertEquals(ExampleApp.URL + "/rest/rest/auth/fail", browser.get(ExampleApp.URL + "/rest/users").location);
		assertTrue(browser.get(PAGE).location.startsWith(SSO + "logon.form?cli="));
	}
}
