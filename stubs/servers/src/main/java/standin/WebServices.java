// Stand-in (stubs/) for the UNMP and Portal web services, sign-in services.
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Plain stand-ins for the UNMP web service (SOAP 1.2: SSOCheckLogon and LoginCheck, at /UNMPWS/ws/sso.asmx
 * and at /UNMPWS/Service.asmx, which differ in their elements) and the Portal web service (SOAP 1.1:
 * CommonLogin and ValidateToken, at /UIPService/), sign-in services that answer from the users,
 * tickets and system account of data.properties.
 */
public class WebServices implements HttpHandler {

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Document request;
		try {
			request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
					new ByteArrayInputStream(IpLocationService.read(exchange.getRequestBody()).getBytes("UTF-8")));
		} catch (Exception e) {
			IpLocationService.send(exchange, 400, "text/plain", e.toString().getBytes("UTF-8"));
			return;
		}
		String reply;
		if (path.startsWith("/UIPService/")) {
			reply = portal(request);
		} else {
			reply = unmp(request, path.endsWith("/ws/sso.asmx"));
		}
		IpLocationService.send(exchange, 200, path.startsWith("/UIPService/") ? "text/xml; charset=utf-8"
				: "application/soap+xml; charset=utf-8", reply.getBytes("UTF-8"));
	}

	private static String unmp(Document request, boolean sso) {
		String operation = text(request, "SSOCheckLogon") != null ? "SSOCheckLogon" : "LoginCheck";
		boolean system = data("unmp.systemid").equals(text(request, "systemID", "systemid"))
				&& data("unmp.sysAccount").equals(text(request, "sysAccount"))
				&& data("unmp.sysPassword").equals(text(request, "sysPassword"))
				&& (operation.equals("SSOCheckLogon") || data("unmp.gmccSystemID").equals(text(request, "gmccSystemid", "gmccSystemID")));
		String user;
		String code;
		if (operation.equals("SSOCheckLogon")) {
			user = StandIns.DATA.getProperty("ticket.UNMP_SSO." + text(request, sso ? "token" : "tokenEx"));
			code = user == null ? "302" : "0";
		} else {
			user = text(request, "loginid", "loginID");
			String password = StandIns.DATA.getProperty("user." + user + ".password");
			code = password == null ? "-1" : password.equals(text(request, "password", "passWord")) ? "0" : "-9";
		}
		if (!system) {
			code = "102";
		}
		if (!code.equals("0")) {
			user = null;
		}
		String fields = element("userID", user == null ? "" : data("user." + user + ".id"))
				+ element("loginID", user == null ? "" : user)
				+ element("fullName", user == null ? "" : data("user." + user + ".fullName"));
		String result;
		if (sso && operation.equals("LoginCheck")) {
			result = element("appAuth", system ? "0" : "102") + element("returnValue", code);
		} else if (sso) {
			result = fields;
		} else {
			result = element("ReturnCode", code) + element("ReturnMessage", code) + fields;
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
				+ "<soap12:Body><" + operation + "Response xmlns=\"http://sso.example/" + (sso ? "WS/" : "UNMPWS/") + "\"><"
				+ operation + "Result>" + result + "</" + operation + "Result></" + operation + "Response></soap12:Body></soap12:Envelope>";
	}

	private static String portal(Document request) {
		boolean login = request.getElementsByTagName("m:CommonLogin").getLength() > 0;
		String user = text(request, "String_1");
		String result;
		String message;
		if (!data("portal.systemId").equals(text(request, login ? "String_3" : "String_2"))) {
			result = "2";
			message = "系统标识错误";
			user = "";
		} else if (login) {
			boolean right = text(request, "String_2").equals(StandIns.DATA.getProperty("user." + user + ".password"));
			result = right ? "0" : "1";
			message = right ? "认证成功" : "用户名或密码错误";
		} else {
			user = StandIns.DATA.getProperty("ticket.PORTAL_SSO." + user, "");
			result = user.length() > 0 ? "0" : "1";
			message = user.length() > 0 ? "认证成功" : "令牌无效";
		}
		String operation = login ? "CommonLogin" : "ValidateToken";
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<env:Body><ns0:" + operation + "Response xmlns:ns0=\"http://uip.example/wsdl/UIPService\"><result>"
				+ element("authResult", result) + element("authMsg", message) + element("account", user)
				+ "</result></ns0:" + operation + "Response></env:Body></env:Envelope>";
	}

	private static String data(String key) {
		return StandIns.DATA.getProperty(key, "");
	}

	/**
	 * The text of the first element of one of the names, null when there is none.
	 */
	private static String text(Document document, String... names) {
		for (String name : names) {
			NodeList nodes = document.getElementsByTagName(name);
			if (nodes.getLength() > 0) {
				return nodes.item(0).getTextContent();
			}
		}
		return null;
	}

	private static String element(String name, String text) {
		return "<" + name + ">" + IpLocationService.xml(text) + "</" + name + ">";
	}
}
