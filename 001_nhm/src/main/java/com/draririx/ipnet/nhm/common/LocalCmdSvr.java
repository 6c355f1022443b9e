/*
 * Serves one-line text commands on a loopback-only socket, one connection at a time: "stop" ends
 * the accept loop and wakes any thread in awaitShutdown, "status" writes back the lines from the
 * RuntimeContext, and anything else is read and dropped. stopFlag is the state shared by run,
 * terminate and awaitShutdown; it is guarded by lock for the wait and volatile for the loop test.
 */
package com.draririx.ipnet.nhm.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalCmdSvr extends Thread {

	private static Log logger = LogFactory.getLog(LocalCmdSvr.class);

	private Object lock = new Object();
	private ServerSocket server = null;

	private int listenPort;

	/**
	 * Must be set through setContext before a status command arrives, since run calls it directly.
	 */
	private RuntimeContext context;

	private volatile boolean stopFlag = false;
	private BufferedReader reader;
	private BufferedWriter writer;
	private Socket sock;

	public LocalCmdSvr(int listenPort) throws AppStartupException {
		try {
			// Binding to the loopback address with a backlog of 5 keeps the port unreachable from
			// other hosts; a port already in use ends the process with status 1.
			server = new ServerSocket(listenPort, 5, InetAddress.getLoopbackAddress());
			this.listenPort = listenPort;
		}

		catch (BindException e) {
			logger.error(e.getMessage());
			System.exit(1);
		} catch (IOException e) {
			logger.error(e.getMessage());

		}
	}

	public void run() {

		logger.info("[D] LocalCmdSvr start success ");

		while (!stopFlag) {
			try {
				sock = server.accept();

				if (null == sock)
					continue;
				
				reader = new BufferedReader(new InputStreamReader(sock.getInputStream()));
				
				if(null==reader)continue;
				
				// Only the first line of each connection is read; anything after it is ignored.
				String command = reader.readLine();

				logger.info("[D]LocalCmdSvr Socket receive command : " +command);
				
				// peer closed the connection without sending a command
				if (command == null) {
					reader.close();
				}
				else if (command.trim().startsWith("stop")) {
					synchronized (lock) {
						stopFlag = true;
						lock.notifyAll();
					}
					reader.close();
				}
				else if (command.trim().startsWith("status")) {
					ArrayList<String> result =context.displayStatus(command);
					writer = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
					for (String line : result) {
						writer.write(line);
						writer.newLine();
						writer.flush();
					}
					reader.close();
					writer.close();
				}				
				else {
					reader.close();
				}
				
			} catch (IOException e) {
				logger.error("[E]LocalCmdSvr exception :" + e.getMessage());
			} finally {
				// The socket is closed on every path, including after an IOException, so each
				// client connection carries exactly one command.
				if (sock != null) {
					try {
						sock.close();
					} catch (IOException e) {
					}
				}
			}
		}

		logger.info("[D]LocalCmdSvr stop success ");

	}

	/**
	 * Wakes awaitShutdown as a "stop" command does, and closes the server socket so that a blocked
	 * accept returns and run ends.
	 */
	public void terminate() {
		synchronized (lock) {
			stopFlag = true;
			lock.notifyAll();
		}
		try {
			server.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Blocks until a "stop" command or terminate has set stopFlag, even one that came before this
	 * call; an interrupt also returns, after printing the trace.
	 */
	public void awaitShutdown() {
		synchronized (lock) {
			try {
				while (!stopFlag)
					lock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void setListenPort(int listenPort) {
		this.listenPort = listenPort;
	}

	public int getListenPort() {
		return listenPort;
	}

	public void setContext(RuntimeContext context) {
		this.context = context;
	}

	public RuntimeContext getContext() {
		return context;
	}

}
