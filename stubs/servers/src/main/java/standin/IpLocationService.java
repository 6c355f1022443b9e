// Stand-in (stubs/) for the IP-location web service on the internet.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Plain stand-in for the IP-location web service (getCountryCityByIp, SOAP 1.1): it answers the
 * address and its place, looked up in the ranges ip.N of data.properties. NHMDA reaches it through
 * the JVM settings http.proxyHost and http.proxyPort.
 */
public class IpLocationService implements HttpHandler {

	private static final Pattern IP_PARAMETER = Pattern.compile("<(?:\\w+:)?theIpAddress[^>]*>([^<]*)<");

	public void handle(HttpExchange exchange) throws IOException {
		String body = read(exchange.getRequestBody());
		Matcher m = IP_PARAMETER.matcher(body);
		String ip = m.find() ? m.group(1).trim() : "";
		String reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<getCountryCityByIpResponse xmlns=\"http://WebXml.com.cn/\"><getCountryCityByIpResult>"
				+ "<string>" + xml(ip) + "</string><string>" + xml(place(ip)) + "</string>"
				+ "</getCountryCityByIpResult></getCountryCityByIpResponse></soap:Body></soap:Envelope>";
		send(exchange, 200, "text/xml; charset=utf-8", reply.getBytes("UTF-8"));
	}

	static String place(String ip) {
		long address = toNumber(ip);
		for (Map.Entry<Object, Object> entry : StandIns.DATA.entrySet()) {
			String key = (String) entry.getKey();
			if (key.matches("ip\\.\\d+") && address >= 0) {
				String[] range = ((String) entry.getValue()).split("[-=]", 3);
				if (address >= toNumber(range[0]) && address <= toNumber(range[1])) {
					return range[2];
				}
			}
		}
		return StandIns.DATA.getProperty("ip.unknown");
	}

	/**
	 * The number of an IPv4 address, or -1 for any other text.
	 */
	private static long toNumber(String ip) {
		if (!ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
			return -1;
		}
		long n = 0;
		for (String part : ip.split("\\.")) {
			n = n * 256 + Integer.parseInt(part);
		}
		return n;
	}

	static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}

	static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
