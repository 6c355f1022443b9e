/*
 * Calls the two SOAP clients against the HTTP services that StandIns serves on localhost:8080. For
 * each check it passes one good and one bad credential and compares the whole string array that
 * comes back.
 */
package com.draririx.ipnet.security.client;

import static org.junit.Assert.assertArrayEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandIns;

/**
 * The two SOAP clients against the stand-in services, UNMPWebservice at the example's address
 * that ends in /ws/sso.asmx.
 */
public class WebservicesTest {

	@BeforeClass
	public static void start() throws Exception {
		// StandIns.start returns at once after its first run in the JVM, so it does no harm when
		// another test class has already started the services.
		StandIns.start();
		ParameterUtil.initParam();
	}

	@Test
	public void unmpAtWsSsoAsmxChecksTokenAndPassword() {
		UNMPWebservice unmp = UNMPWebservice.getUNMPWebservice();
		assertArrayEquals(new String[] { "0", "", "1002", "bob", "李波" }, unmp.SSOCheckLogon("10.0.0.1", "unmp-ticket-bob"));
		assertArrayEquals(new String[] { "-1", "验证失败", "", "", "" }, unmp.SSOCheckLogon("10.0.0.1", "forged"));
		assertArrayEquals(new String[] { "0", "未知错误", "alice", "alice", "alice" }, unmp.loginCheck("alice", "alice123"));
		assertArrayEquals(new String[] { "-9", "帐号密码错误或AD验证失败", "alice", "alice", "alice" }, unmp.loginCheck("alice", "x"));
	}

	@Test
	public void portalChecksPasswordAndToken() {
		assertArrayEquals(new String[] { "0", "认证成功", "alice" }, PortalWebservice.commonLogin("alice", "alice123", 1));
		// The password x]]> holds the sequence that closes an XML CDATA section, and it must still
		// get the ordinary wrong-password answer.
		assertArrayEquals(new String[] { "1", "用户名或密码错误", "alice" }, PortalWebservice.commonLogin("alice", "x]]>", 1));
		assertArrayEquals(new String[] { "0", "认证成功", "alice" }, PortalWebservice.validateToken("portal-ticket-alice"));
		assertArrayEquals(new String[] { "1", "令牌无效", "" }, PortalWebservice.validateToken("forged"));
	}
}
