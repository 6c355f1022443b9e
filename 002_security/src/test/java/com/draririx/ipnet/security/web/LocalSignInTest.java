/*
 * Drives the example application over HTTP with a Browser and signs in at the SSO server that
 * StandIns runs on localhost:8080. Each test checks redirect locations, cookies and the rendered
 * page. The chain is this: the application sends an unknown browser to gettoken.do, and the SSO
 * sends it on to logon.form. A right password brings it back with a token in the query, and the
 * application then keeps that token in the secure.token.key cookie.
 */
package com.draririx.ipnet.security.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.draririx.ipnet.security.Browser;
import com.draririx.ipnet.security.ExampleApp;

/**
 * The example web application under Jetty, its filters and listener joined by its web.xml, with
 * LOCAL sign-in at the stand-in SSO server.
 */
public class LocalSignInTest {

	/**
	 * This is the path of SsoServer's context, and most checks compare a redirect location with it
	 * by prefix.
	 */
	static final String SSO = "http://localhost:8080/SSO/service/";
	static final String PAGE = ExampleApp.URL + "/index.jsp";

	@BeforeClass
	public static void start() throws Exception {
		ExampleApp.start();
	}

	@Test
	public void ignoredPagesAndPatternsNeedNoSignIn() throws Exception {
		Browser browser = new Browser();
		assertTrue(browser.get(ExampleApp.URL + "/public.html").body.contains("public page"));
		assertTrue(browser.get(ExampleApp.URL + "/static/about.html").body.contains("static page"));
		// noPermission.html still answers 302, so it is not among the pages that are exempt from
		// sign-in.
		assertEquals(302, browser.get(ExampleApp.URL + "/noPermission.html").status);
	}

	@Test
	public void localSignInServesThePageWithTheUsersPermissions() throws Exception {
		Browser browser = new Browser();
		assertTrue(browser.get(PAGE).location.startsWith(SSO + "gettoken.do?service=" + PAGE));
		// The browser holds no SSO cookie yet, so gettoken.do redirects to logon.form and carries
		// the service and cli parameters along.
		assertTrue(browser.get(browser.location).location.startsWith(SSO + "logon.form?service="));
		String form = browser.location;
		// A wrong password gets the form again with its error message, and no SSO cookie is set.
		assertTrue(browser.post(form, "username", "alice", "password", "wrong").body.contains("用户名或密码错误"));

		// The right password sets the SSO's own cookie, issues a token and redirects to service
		// with token= appended; it uses '?' here because PAGE has no query.
		browser.post(form, "username", "alice", "password", "alice123");
		assertTrue(browser.location.startsWith(PAGE + "?token="));
		browser.get(browser.location);
		assertEquals(200, browser.status);
		assertTrue(Browser.isLive(browser.cookies.get("secure.token.key")));
		assertTrue(browser.body.contains("user: alice (type 1)"));
		assertTrue(browser.body.contains("resourceList: [/module/a.html, moduleA, /module/c.html?mode=view, moduleC, export]"));
		assertTrue(browser.body.contains("regionList2: [区域管理员:广州, 区域管理员:深圳]"));
		assertTrue(browser.body.contains("bussinessList2: [业务管理员:传输网]"));
		// A later request that carries the token cookie is served with 200 and needs no trip to
		// the SSO.
		assertEquals(200, browser.get(PAGE).status);
	}

	@Test
	public void forgedTokenIsClearedThenTheLoginPageFollows() throws Exception {
		Browser browser = new Browser();
		browser.cookies.put("secure.token.key", "forged");
		// An unknown token in the cookie sends the browser to gettoken.do, and the application
		// drops the cookie.
		assertTrue(browser.get(PAGE).location.startsWith(SSO + "gettoken.do"));
		assertFalse(browser.cookies.containsKey("secure.token.key"));
		assertTrue(browser.get(PAGE).location.startsWith(SSO + "gettoken.do"));
		// After two trips to gettoken.do without a token, the third request goes straight to
		// logon.form with a cli.
		assertTrue(browser.get(PAGE).location.startsWith(SSO + "logon.form?cli="));
	}

	@Test
	public void permissionFilterPassesGrantedModuleUrlsOnly() throws Exception {
		Browser browser = new Browser().signIn(PAGE, "alice", "alice123");
		String denied = ExampleApp.URL + "/noPermission.html";
		assertTrue(browser.get(ExampleApp.URL + "/module/a.html").body.contains("module a"));
		assertTrue(browser.get(ExampleApp.URL + "/module/c.html?mode=view").body.contains("module c"));
		// A granted URL that has a query matches only with that exact query. The same page with no
		// query, or with mode=viewer, is refused, and so is b.html, which alice is not granted.
		assertEquals(denied, browser.get(ExampleApp.URL + "/module/c.html").location);
		assertEquals(denied, browser.get(ExampleApp.URL + "/module/c.html?mode=viewer").location);
		assertEquals(denied, browser.get(ExampleApp.URL + "/module/b.html").location);
	}

	@Test
	public void logoffEndsTheSessionAndThenTheToken() throws Exception {
		Browser browser = new Browser().signIn(PAGE, "alice", "alice123");
		String token = browser.cookies.get("secure.token.key");
		browser.get(ExampleApp.URL + "/logoff.jsp?service=" + PAGE);
		// The login parameter is empty, so SsoServer's logoff.form falls back to service when it
		// chooses the next redirect.
		assertEquals(SSO + "logoff.form?token=" + token + "&service=http%3A%2F%2Flocalhost%3A8081%2Fexample%2Findex.jsp&login=",
				browser.location);
		assertFalse(browser.cookies.containsKey("secure.token.key"));
		Thread.sleep(1500);
		// a manual logoff doesn't sign out at loginOffValidate.do
		assertTrue(Browser.isLive(token));
		// Following the logoff.form redirect removes the token at the SSO and returns the browser
		// to PAGE.
		assertEquals(PAGE, browser.get(browser.location).location);
		assertFalse(Browser.isLive(token));
		assertTrue(browser.get(PAGE).location.startsWith(SSO + "gettoken.do"));
	}

	@Test
	public void timedOutSessionSignsOutAtTheSso() throws Exception {
		String token = new Browser().signIn(PAGE, "bob", "bob123").cookies.get("secure.token.key");
		assertTrue(Browser.isLive(token));
		// Polls up to 100 times at 100 ms, about ten seconds, waiting for the application's
		// session timeout to end the token at the SSO.
		for (int i = 0; i < 100 && Browser.isLive(token); i++) {
			Thread.sleep(100);
		}
		assertFalse(Browser.isLive(token));
	}
}
