package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.rmi.registry.LocateRegistry;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in program: starts the plain stand-ins of the servers that can't be had here, on this
 * machine. Run it with mvn -f stubs/servers exec:java.
 */
public class StandIns {

	public static final Properties DATA = new Properties();

	public static final SsoServer SSO = new SsoServer();

	private static boolean started;

	public static void main(String[] args) throws Exception {
		start();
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
		http.createContext("/SSO/service/", SSO);
		http.start();

		LocateRegistry.createRegistry(9527).rebind("secure", new AuthorizationService());
		started = true;
	}
}
