// Stand-in (stubs/) for the telnet trace host, a device.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Plain stand-in for the telnet host that NHMDA runs traceroute on (a device): it listens on
 * 127.0.0.1 port 23, signs in one account and answers "traceroute HOST" in traceroute's form, with
 * the hop computed from HOST on this machine. It prints "$" only as its prompt.
 */
public class TraceHost extends Thread {

	private final String user;
	private final String password;
	private final ServerSocket server;

	public TraceHost(String user, String password) throws IOException {
		super("stand-in trace host");
		this.user = user;
		this.password = password;
		server = new ServerSocket(23, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	public void run() {
		while (true) {
			try {
				final Socket sock = server.accept();
				new Thread(new Runnable() {
					public void run() {
						serve(sock);
					}
				}).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket sock) {
		try {
			InputStream in = sock.getInputStream();
			OutputStream out = sock.getOutputStream();
			boolean signedIn = false;
			for (int i = 0; i < 3 && !signedIn; i++) {
				write(out, "login: ");
				String name = readLine(in);
				write(out, "Password: ");
				String pass = readLine(in);
				signedIn = user.equals(name) && password.equals(pass);
				if (!signedIn) {
					write(out, "\r\nLogin incorrect\r\n");
				}
			}
			if (!signedIn) {
				return;
			}
			write(out, "\r\n$ ");
			String line;
			while ((line = readLine(in)) != null && !line.equals("exit")) {
				String[] words = line.trim().split("\\s+");
				if (words[0].equals("traceroute") && words.length == 2) {
					write(out, traceroute(words[1]));
				} else if (words[0].length() > 0) {
					write(out, words[0] + ": command not found\r\n");
				}
				write(out, "$ ");
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				sock.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * One hop, to the host itself, timed by a reachability check from this machine.
	 */
	static String traceroute(String host) {
		InetAddress address;
		try {
			address = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			return host + ": Name or service not known\r\n";
		}
		String ip = address.getHostAddress();
		StringBuilder sb = new StringBuilder("traceroute to " + host + " (" + ip + "), 30 hops max\r\n");
		long begin = System.nanoTime();
		boolean reached;
		try {
			reached = address.isReachable(2000);
		} catch (IOException e) {
			reached = false;
		}
		long nanos = System.nanoTime() - begin;
		if (reached) {
			sb.append(String.format(" 1  %s (%s)  %.3f ms\r\n", address.getHostName(), ip, nanos / 1e6));
		} else {
			sb.append(" 1  * * *\r\n");
		}
		return sb.toString();
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
		out.flush();
	}

	/**
	 * Reads a line, leaving out carriage returns, NULs and telnet commands (IAC sequences); null at
	 * the end of the stream.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0) {
			if (c == 255) {
				int command = in.read();
				if (command == 250) {
					// a subnegotiation lasts until IAC SE
					int previous = 0;
					while ((c = in.read()) >= 0 && !(previous == 255 && c == 240)) {
						previous = c;
					}
				} else if (command >= 251 && command <= 254) {
					in.read();
				}
			} else if (c == '\n') {
				return sb.toString();
			} else if (c != '\r' && c != 0) {
				sb.append((char) c);
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}
}
