// Stand-in program (stubs/): starts the stand-ins of the servers that can't be had here.
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.rmi.registry.LocateRegistry;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in program: starts the plain stand-ins of the servers that can't be had here, on this
 * machine. Run it with mvn -f stubs/servers exec:java; with the arguments KEYSTORE PASSWORD
 * (-Dexec.args=...) the SSO server answers over HTTPS on port 443 as well.
 */
public class StandIns {

	public static final Properties DATA = new Properties();

	public static final SsoServer SSO = new SsoServer();

	private static boolean started;

	public static void main(String[] args) throws Exception {
		start();
		if (args.length == 2) {
			startHttps(args[0], args[1]);
		}
		System.out.println("stand-ins running: trace host on 127.0.0.1:23, HTTP services on localhost:8080,"
				+ " authorization service at rmi://localhost:9527/secure");
	}

	/**
	 * Starts every stand-in once in this JVM.
	 */
	public static synchronized void start() throws IOException {
		if (started) {
			return;
		}
		DATA.load(new InputStreamReader(StandIns.class.getResourceAsStream("data.properties"), "UTF-8"));
		new TraceHost(DATA.getProperty("trace.user"), DATA.getProperty("trace.password")).start();

		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 50);
		http.createContext("/WebServices/IpAddressSearchWebService.asmx", new IpLocationService());
		http.createContext("/SSO/", SSO);
		WebServices webServices = new WebServices();
		http.createContext("/UNMPWS/", webServices);
		http.createContext("/UIPService/", webServices);
		http.start();

		LocateRegistry.createRegistry(9527).rebind("secure", new AuthorizationService());
		started = true;
	}

	/**
	 * The SSO server over HTTPS on 127.0.0.1:443, with the key of the keystore.
	 */
	public static void startHttps(String keystore, String password) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(keystore);
		try {
			keys.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(managers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/SSO/", SSO);
		https.start();
	}
}
