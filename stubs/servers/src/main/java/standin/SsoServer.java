// Stand-in (stubs/) for the SSO server and the outside sign-in page, sign-in services.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.draririx.ipnet.security.bo.LogonUser;
import com.draririx.ipnet.security.bo.Ticket;
import com.draririx.ipnet.security.bo.ValidateResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Plain stand-in for the SSO server (a sign-in service), at /SSO/service/ on localhost:8080. It
 * signs in the users of data.properties, remembers a browser's sign-in in a cookie of its own and
 * issues tokens, which it validates and ends. /SSO/outside/Validate.aspx stands in for the outside
 * sign-in page of SUPERME_SSO, OSSO and NSIM_SSO, which hands a signed-in browser a SupremeTicket.
 */
public class SsoServer implements HttpHandler {

	private static final String SIGN_IN_COOKIE = "STANDIN_SSO";

	/** a browser's sign-in cookie to its user */
	private final Map<String, String> signIns = new ConcurrentHashMap<String, String>();
	/** live tokens */
	private final Map<String, Ticket> tokens = new ConcurrentHashMap<String, Ticket>();
	/** a cli to the token issued for it */
	private final Map<String, String> clients = new ConcurrentHashMap<String, String>();
	/** SupremeTickets of the outside page to their users, each for one use */
	private final Map<String, String> tickets = new ConcurrentHashMap<String, String>();

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> p = params(exchange);
		String signIn = cookie(exchange, SIGN_IN_COOKIE);
		String user = signIn == null ? null : signIns.get(signIn);
		String action = path.substring(path.lastIndexOf('/') + 1);
		if (action.equals("logon.form") && exchange.getRequestMethod().equals("POST")) {
			String name = p.get("username");
			String password = StandIns.DATA.getProperty("user." + name + ".password");
			if (password == null || !password.equals(p.get("password"))) {
				logonForm(exchange, p, "用户名或密码错误");
				return;
			}
			signIn = UUID.randomUUID().toString();
			signIns.put(signIn, name);
			exchange.getResponseHeaders().add("Set-Cookie", SIGN_IN_COOKIE + "=" + signIn + "; Path=/SSO");
			sendToService(exchange, p, name);
		} else if (action.equals("logon.form")) {
			logonForm(exchange, p, "");
		} else if (action.equals("gettoken.do")) {
			if (user != null) {
				sendToService(exchange, p, user);
			} else {
				toLogonForm(exchange, p);
			}
		} else if (action.equals("validate.do")) {
			String token = p.get("token");
			Ticket ticket = tokens.get(String.valueOf(token != null ? token : clients.get(String.valueOf(p.get("cli")))));
			sendObject(exchange, new ValidateResponse(ticket != null, ticket));
		} else if (action.equals("logoff.form")) {
			tokens.remove(String.valueOf(p.get("token")));
			if (signIn != null) {
				signIns.remove(signIn);
				exchange.getResponseHeaders().add("Set-Cookie", SIGN_IN_COOKIE + "=; Path=/SSO; Max-Age=0");
			}
			String next = notBlank(p.get("login")) ? p.get("login") : p.get("service");
			if (notBlank(next)) {
				redirect(exchange, next);
			} else {
				page(exchange, 200, "<p>已注销</p>");
			}
		} else if (action.equals("loginOffValidate.do")) {
			tokens.remove(String.valueOf(p.get("token")));
			page(exchange, 200, "ok");
		} else if (action.equals("Validate.aspx")) {
			if (user != null) {
				String ticket = UUID.randomUUID().toString().replace("-", "");
				tickets.put(ticket, user);
				String back = p.get("ReturnUrl");
				redirect(exchange, back + (back.contains("?") ? "&" : "?") + "SupremeTicket=" + ticket);
			} else {
				redirect(exchange, p.get("LoginUrl"));
			}
		} else if (action.equals("registerToken.do")) {
			String type = String.valueOf(p.get("type"));
			String ticket = String.valueOf(p.get("ticket"));
			user = type.equals("PORTAL_SSO") || type.equals("UNMP_SSO") ? StandIns.DATA.getProperty("ticket." + type + "."
					+ ticket) : tickets.remove(ticket);
			p.put("service", p.get("returnUrl"));
			if (user != null) {
				sendToService(exchange, p, user);
			} else {
				toLogonForm(exchange, p);
			}
		} else if (action.equals("getUserCount.do")) {
			sendObject(exchange, Integer.valueOf(tokens.size()));
		} else {
			page(exchange, 404, "not found");
		}
	}

	/**
	 * Issues a token to the user for the cli, and sends the browser back to service with it.
	 */
	private void sendToService(HttpExchange exchange, Map<String, String> p, String user) throws IOException {
		String token = issueToken(user);
		if (notBlank(p.get("cli"))) {
			clients.put(p.get("cli"), token);
		}
		String service = p.get("service");
		if (notBlank(service)) {
			redirect(exchange, service + (service.contains("?") ? "&" : "?") + "token=" + token);
		} else {
			page(exchange, 200, "<p>" + user + " 已登录</p>");
		}
	}

	private static void toLogonForm(HttpExchange exchange, Map<String, String> p) throws IOException {
		redirect(exchange, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/SSO/service/logon.form?service="
				+ encode(p.get("service")) + "&cli=" + encode(p.get("cli")));
	}

	private String issueToken(String user) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, new Ticket(token, new LogonUser(user, StandIns.DATA.getProperty("user." + user + ".type"))));
		return token;
	}

	private void logonForm(HttpExchange exchange, Map<String, String> p, String message) throws IOException {
		page(exchange, 200, "<form method=\"post\" action=\"/SSO/service/logon.form\"><p>" + message + "</p>"
				+ "<input type=\"hidden\" name=\"service\" value=\"" + html(p.get("service")) + "\">"
				+ "<input type=\"hidden\" name=\"cli\" value=\"" + html(p.get("cli")) + "\">"
				+ "用户名 <input name=\"username\"> 密码 <input type=\"password\" name=\"password\">"
				+ "<input type=\"submit\" value=\"登录\"></form>");
	}

	static boolean notBlank(String text) {
		return text != null && text.trim().length() > 0 && !text.equals("null");
	}

	static String html(String text) {
		return text == null ? "" : IpLocationService.xml(text).replace("\"", "&quot;");
	}

	static String encode(String text) throws IOException {
		return text == null ? "" : URLEncoder.encode(text, "UTF-8");
	}

	/**
	 * The query's parameters, and a form's when the request has one.
	 */
	static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		List<String> type = exchange.getRequestHeaders().get("Content-Type");
		if (type != null && type.get(0).startsWith("application/x-www-form-urlencoded")) {
			query = query + "&" + IpLocationService.read(exchange.getRequestBody());
		}
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	static String cookie(HttpExchange exchange, String name) {
		List<String> headers = exchange.getRequestHeaders().get("Cookie");
		if (headers != null) {
			for (String header : headers) {
				for (String pair : header.split(";\\s*")) {
					if (pair.startsWith(name + "=")) {
						return pair.substring(name.length() + 1);
					}
				}
			}
		}
		return null;
	}

	private static void sendObject(HttpExchange exchange, Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		IpLocationService.send(exchange, 200, "application/octet-stream", bytes.toByteArray());
	}

	static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	static void page(HttpExchange exchange, int status, String body) throws IOException {
		IpLocationService.send(exchange, status, "text/html; charset=utf-8",
				("<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>").getBytes("UTF-8"));
	}
}
