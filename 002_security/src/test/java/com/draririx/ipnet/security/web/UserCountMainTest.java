package com.draririx.ipnet.security.web;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;

import com.draririx.ipnet.security.Browser;
import com.draririx.ipnet.security.web.validator.SecuritySsoValidator;

import standin.StandIns;

/**
 * SecuritySsoValidator.main, run as the README runs it, against the stand-in SSO over HTTPS.
 */
public class UserCountMainTest {

	@Test
	public void mainPrintsTheUserCountOverHttps() throws Exception {
		File keystore = new File("target/sso.p12");
		// The keystore is deleted first because keytool -genkeypair fails when the alias already
		// exists in it.
		keystore.delete();
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-alias", "sso", "-keyalg", "RSA", "-dname", "CN=sso.example",
				"-ext", "SAN=dns:sso.example", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit")
				.inheritIO().start().waitFor());
		File hosts = new File("target/hosts");
		FileWriter writer = new FileWriter(hosts);
		writer.write("127.0.0.1 sso.example\n");
		writer.close();
		StandIns.start();
		StandIns.startHttps(keystore.getPath(), "changeit");
		// Signing bob in issues a token, so at least one token is live when main counts them.
		new Browser().post(LocalSignInTest.SSO + "logon.form", "username", "bob", "password", "bob123");

		Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djdk.net.hosts.file=" + hosts.getPath(),
				"-Djavax.net.ssl.trustStore=" + keystore.getPath(), "-Djavax.net.ssl.trustStorePassword=changeit", "-cp",
				System.getProperty("java.class.path"), SecuritySsoValidator.class.getName()).redirectErrorStream(true).start();
		Scanner printed = new Scanner(main.getInputStream(), "UTF-8").useDelimiter("\\A");
		String output = printed.hasNext() ? printed.next() : "";
		assertEquals(output, 0, main.waitFor());

		ObjectInputStream count = new ObjectInputStream(new URL(LocalSignInTest.SSO + "getUserCount.do").openStream());
		// getUserCount.do returns a serialized Integer, the size of SsoServer's token map. The
		// regex drops everything up to the last newline of the trimmed output, which leaves its
		// last line.
		assertEquals(output, count.readObject().toString(), output.trim().replaceAll("(?s).*\\n", ""));
	}
}
