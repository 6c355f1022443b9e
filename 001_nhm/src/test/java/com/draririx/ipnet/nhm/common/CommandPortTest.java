/*
 * Tests the command port alone: MainApp.isAppRun on a port nobody listens on returns true and
 * leaves the port bindable, and LocalCmdSvr.terminate releases a thread blocked in awaitShutdown
 * and ends the server thread.
 */
package com.draririx.ipnet.nhm.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

import com.draririx.ipnet.nhm.core.MainApp;
import com.draririx.ipnet.nhm.core.MainConfig;

/**
 * The command port on its own: the free-port probe and stopping the command server from code.
 */
public class CommandPortTest {

	/**
	 * Binding port 0 lets the system choose an unused port, and getLocalPort still gives that
	 * number after close.
	 */
	static int freePort() throws Exception {
		ServerSocket probe = new ServerSocket(0);
		probe.close();
		return probe.getLocalPort();
	}

	@Test
	public void isAppRunLeavesTheFreePortFree() throws Exception {
		MainConfig config = new MainConfig();
		config.setCmdListenPort(freePort());
		MainApp app = new MainApp();
		app.setConfig(config);
		assertTrue(app.isAppRun());
		assertTrue(app.isAppRun());
		// This bind succeeds only if isAppRun left nothing listening on the port.
		new ServerSocket(config.getCmdListenPort()).close();
	}

	@Test
	public void terminateWakesAwaitShutdownAndEndsTheServer() throws Exception {
		final LocalCmdSvr server = new LocalCmdSvr(freePort());
		server.start();
		Thread waiter = new Thread(new Runnable() {
			public void run() {
				server.awaitShutdown();
			}
		});
		waiter.start();
		// Gives the waiter time to enter awaitShutdown before terminate is called.
		Thread.sleep(200);
		server.terminate();
		waiter.join(2000);
		server.join(2000);
		assertFalse(waiter.isAlive());
		assertFalse(server.isAlive());
	}
}
