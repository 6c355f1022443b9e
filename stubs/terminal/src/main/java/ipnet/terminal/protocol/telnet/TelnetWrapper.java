// Replacement (stubs/) for the outside terminal library ipnet.terminal, which can't be had here.
package ipnet.terminal.protocol.telnet;

import ipnet.terminal.plugin.IDataReceive;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.net.telnet.TelnetClient;

/**
 * Replacement for the outside terminal library, which can't be had here: a telnet session over
 * Apache Commons Net's TelnetClient, with the members that NHMDA calls. Nothing is read after
 * login until the first listener is added, so no data is lost before a listener is there.
 */
public class TelnetWrapper {

	private final TelnetClient client = new TelnetClient();
	private final List<IDataReceive> listeners = new CopyOnWriteArrayList<IDataReceive>();
	private volatile boolean reading;
	private Thread readerThread;

	public TelnetWrapper() {
		// reads happen in the caller's thread until the reader thread starts
		client.setReaderThread(false);
	}

	/**
	 * @param timeout seconds
	 */
	public void connect(String host, int port, int timeout) throws IOException {
		client.setConnectTimeout(timeout * 1000);
		client.connect(host, port);
	}

	/**
	 * Waits for each prompt and answers it; a prompt that doesn't come within timeout seconds
	 * throws.
	 */
	public void login(String name, String password, String loginPrompt, String passwordPrompt, int timeout)
			throws IOException {
		client.setSoTimeout(timeout * 1000);
		waitFor(loginPrompt);
		send(name);
		waitFor(passwordPrompt);
		send(password);
		client.setSoTimeout(0);
	}

	private void waitFor(String prompt) throws IOException {
		InputStream in = client.getInputStream();
		StringBuilder received = new StringBuilder();
		while (!received.toString().endsWith(prompt)) {
			int c = in.read();
			if (c < 0) {
				throw new EOFException("connection closed before \"" + prompt + "\"");
			}
			received.append((char) c);
		}
	}

	public void send(String line) throws IOException {
		OutputStream out = client.getOutputStream();
		out.write((line + "\r\n").getBytes());
		out.flush();
	}

	public synchronized void addDataListener(IDataReceive listener) {
		listeners.add(listener);
		if (readerThread == null) {
			reading = true;
			readerThread = new Thread(new Runnable() {
				public void run() {
					read();
				}
			}, "telnet-reader");
			readerThread.setDaemon(true);
			readerThread.start();
		}
	}

	private void read() {
		byte[] buffer = new byte[1024];
		try {
			InputStream in = client.getInputStream();
			int n;
			while (reading && (n = in.read(buffer)) >= 0) {
				byte[] chunk = Arrays.copyOf(buffer, n);
				for (IDataReceive listener : listeners) {
					listener.onDataReceived(chunk);
				}
			}
		} catch (IOException e) {
			// the connection was closed by disconnect or by the host
		}
	}

	public void stopReaderThread() {
		reading = false;
	}

	public void disconnect() throws IOException {
		reading = false;
		if (client.isConnected()) {
			client.disconnect();
		}
	}
}
