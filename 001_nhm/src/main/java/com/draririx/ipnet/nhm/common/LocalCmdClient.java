/*
 * Sends one command line over a loopback TCP connection and copies each line the other side
 * answers to standard output until that side closes the connection. setListenPort must be called
 * before sendCommand, since the port starts at 0; an I/O failure is logged, never rethrown.
 */
package com.draririx.ipnet.nhm.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends one command line to the LocalCmdSvr of a running application and prints what it answers.
 */
public class LocalCmdClient {

	private static Log logger = LogFactory.getLog(LocalCmdClient.class);

	private int listenPort;

	/**
	 * A failure, such as no server listening, is only logged.
	 */
	public void sendCommand(String command) {
		Socket sock = null;
		try {
			sock = new Socket(InetAddress.getLoopbackAddress(), listenPort);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
			writer.write(command);
			writer.newLine();
			writer.flush();

			BufferedReader reader = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			String line;
			// readLine returns null only when the server closes its output, so this loop ends only
			// when the server does.
			while ((line = reader.readLine()) != null) {
				System.out.println(line);
			}
		} catch (IOException e) {
			logger.error("[E]LocalCmdClient exception :" + e.getMessage());
		} finally {
			if (sock != null) {
				try {
					// Closing the socket also closes the writer and reader built on its streams; a
					// failure to close is ignored.
					sock.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public void setListenPort(int listenPort) {
		this.listenPort = listenPort;
	}

	public int getListenPort() {
		return listenPort;
	}
}
