package com.draririx.ipnet.security.client;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import standin.StandIns;

/**
 * UNMPWebservice at an address that doesn't end in /ws/sso.asmx; its own JVM, since the instance
 * keeps the address it was made with.
 */
public class UnmpServiceAsmxTest {

	@Test
	public void unmpAtServiceAsmxChecksTokenAndPassword() throws Exception {
		StandIns.start();
		ParameterUtil.initParam();
		ParameterUtil.paramMap.put("unmp.webservice", "http://localhost:8080/UNMPWS/Service.asmx");
		UNMPWebservice unmp = UNMPWebservice.getUNMPWebservice();
		assertArrayEquals(new String[] { "0", "未知错误", "1002", "bob", "李波" }, unmp.SSOCheckLogon("10.0.0.1", "unmp-ticket-bob"));
		assertArrayEquals(new String[] { "302", "单点登陆令牌非法", "", "", "" }, unmp.SSOCheckLogon("10.0.0.1", "forged"));
		assertArrayEquals(new String[] { "0", "未知错误", "1001", "alice", "王爱丽" }, unmp.loginCheck("alice", "alice123"));
		assertArrayEquals(new String[] { "-9", "帐号密码错误或AD验证失败", "", "", "" }, unmp.loginCheck("alice", "x"));
	}
}
