/*
 * Starts MainApp with the start argument in a background thread, then checks that the daemon
 * logged its start, listens on port 8066 and exports the trace service over RMI, that status
 * prints one line and that stop ends the thread. The methods run in name order so that
 * stopEndsTheDaemon, which ends the shared daemon, runs last; the daemon and its log are static
 * and shared by all three tests.
 */
package com.draririx.ipnet.nhm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.Naming;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.draririx.ipnet.nhm.trace.rmi.ITraceServicRMI;

/**
 * MainApp start, then status and stop from the command line, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DaemonTest {

	static Thread daemon;
	static StringWriter log;

	/**
	 * Starts the daemon as MainApp start does and waits until it has logged its start and bound
	 * the trace service.
	 */
	public static void startDaemon() throws Exception {
		log = CommandLineTest.logged();
		daemon = new Thread(new Runnable() {
			public void run() {
				new MainApp().run(new String[] { "start" });
			}
		});
		daemon.start();
		// Polls up to 100 times, 100 ms apart, about ten seconds in all: lookup throws until the
		// service is bound, and the success line must also be in the log. If neither appears in
		// time the method just returns, and the tests then fail on their own asserts.
		for (int i = 0; i < 100; i++) {
			try {
				Naming.lookup("rmi://127.0.0.1:1099/traceServic");
				if (log.toString().contains("start running success")) {
					return;
				}
			} catch (Exception e) {
			}
			Thread.sleep(100);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		startDaemon();
	}

	@Test
	public void startLogsAndExportsTheTraceService() throws Exception {
		assertTrue(log.toString().contains("NHMDA start running success"));
		new Socket(InetAddress.getLoopbackAddress(), 8066).close();
		assertTrue(Naming.lookup("rmi://127.0.0.1:1099/traceServic") instanceof ITraceServicRMI);
		assertTrue(daemon.isAlive());
	}

	@Test
	public void statusPrintsTheDaemonsLines() {
		// With the daemon up, status prints only this header line.
		assertEquals("NHMDA  running  status info :" + System.lineSeparator(), CommandLineTest.printed("status"));
	}

	@Test
	public void stopEndsTheDaemon() throws Exception {
		CommandLineTest.printed("stop");
		daemon.join(5000);
		assertFalse(daemon.isAlive());
		assertTrue(log.toString().contains("NHMDA shutdown"));
	}
}
