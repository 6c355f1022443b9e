/*
 * Makes HTTP requests for the web tests like a small browser. Cookies from Set-Cookie headers are
 * kept by name and sent back on each request, redirects are followed only by follow, and the
 * status, Location and body of the last answer stay in public fields. visited records every URL
 * requested, in order.
 */
package com.draririx.ipnet.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.draririx.ipnet.security.bo.ValidateResponse;

/**
 * A browser for the tests: it keeps cookies by name and doesn't follow redirects.
 */
public class Browser {

	public final Map<String, String> cookies = new HashMap<String, String>();
	public final List<String> visited = new ArrayList<String>();
	public int status;
	public String location;
	public String body;

	public Browser get(String url) throws IOException {
		return request(url, null);
	}

	public Browser post(String url, String... form) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			// form holds names and values in turn, so its length must be even; only the values are
			// URL-encoded.
			sb.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		return request(url, sb.toString());
	}

	/**
	 * Goes on to location while the answer is a redirect that doesn't start with stop.
	 */
	public Browser follow(String url, String stop) throws IOException {
		get(url);
		// The loop ends at the first answer that isn't a 302 or at a redirect to a URL starting
		// with stop, and that URL is left unvisited.
		while (status == 302 && !location.startsWith(stop)) {
			get(location);
		}
		return this;
	}

	/**
	 * Signs in at the stand-in SSO from the first request of a page, and ends on the page.
	 */
	public Browser signIn(String page, String user, String password) throws IOException {
		// The first follow stops at the redirect to the logon form, the post sends the credentials
		// there, and the last follow uses "-", which no absolute URL starts with, so it ends at
		// the first answer that isn't a redirect.
		follow(page, "http://localhost:8080/SSO/service/logon.form");
		post(location, "username", user, "password", password);
		return follow(location, "-");
	}

	private Browser request(String url, String form) throws IOException {
		visited.add(url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setInstanceFollowRedirects(false);
		StringBuilder cookie = new StringBuilder();
		for (Map.Entry<String, String> entry : cookies.entrySet()) {
			cookie.append(entry.getKey()).append('=').append(entry.getValue()).append("; ");
		}
		// All kept cookies go in one header, each followed by "; "; with none kept, the header is
		// empty.
		conn.setRequestProperty("Cookie", cookie.toString());
		if (form != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		status = conn.getResponseCode();
		location = conn.getHeaderField("Location");
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
				continue;
			}
			// HttpURLConnection lists them last first
			for (int i = header.getValue().size() - 1; i >= 0; i--) {
				String setCookie = header.getValue().get(i);
				// Only the name=value part before the first ";" is kept; other attributes are
				// ignored, and Max-Age=0 removes the cookie instead.
				String pair = setCookie.split(";")[0];
				String name = pair.substring(0, pair.indexOf('='));
				if (setCookie.contains("Max-Age=0")) {
					cookies.remove(name);
				} else {
					cookies.put(name, pair.substring(pair.indexOf('=') + 1));
				}
			}
		}
		// getErrorStream may give null when an error answer has no body, and body is then empty.
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			in.close();
		}
		body = bytes.toString("UTF-8");
		return this;
	}

	/**
	 * Whether the stand-in SSO's validate.do still takes the token.
	 */
	public static boolean isLive(String token) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:8080/SSO/service/validate.do?token=" + token)
				.openConnection();
		conn.setRequestMethod("POST");
		// The validate service answers with a ValidateResponse in Java serialization, not text.
		ObjectInputStream in = new ObjectInputStream(conn.getInputStream());
		try {
			return ((ValidateResponse) in.readObject()).isSuccess();
		} finally {
			in.close();
		}
	}
}
