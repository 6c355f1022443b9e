/*
 * Starts the helper services and a daemon, then drives the daemon's trace service over RMI.
 * executeTask starts a trace for a task id, and getTraceResult reads the cached lines, where the
 * end marker "-1" shows the trace is done. The tests cover the hop lines for an IP and a host
 * name, descIp values that start no task, reading single lines by index, and the location lookup.
 */
package com.draririx.ipnet.nhm.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.rmi.Naming;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.draririx.ipnet.nhm.core.DaemonTest;
import com.draririx.ipnet.nhm.trace.rmi.ITraceServicRMI;

import standin.StandIns;

/**
 * The trace service of a started daemon, called over RMI, against the stand-in trace host and
 * IP-location service (reached through the http.proxyHost setting of the pom).
 */
public class TraceServiceTest {

	static ITraceServicRMI service;

	@BeforeClass
	public static void start() throws Exception {
		StandIns.start();
		DaemonTest.startDaemon();
		service = (ITraceServicRMI) Naming.lookup("rmi://127.0.0.1:1099/traceServic");
	}

	/**
	 * Polls getTraceResult with -1, which gives the whole list, up to 100 times 100 ms apart, and
	 * returns once "-1" is among the lines.
	 */
	static List<String> traceOf(String taskid, String host) throws Exception {
		service.executeTask(taskid, "10.0.0.1", host);
		for (int i = 0; i < 100; i++) {
			List<String> lines = service.getTraceResult(taskid, -1);
			if (lines != null && lines.contains("-1")) {
				return lines;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no end marker for " + taskid);
	}

	@Test
	public void executeTaskCachesTheHopLinesThenTheEndMarker() throws Exception {
		for (String host : new String[] { "127.0.0.1", "localhost" }) {
			List<String> lines = traceOf(host, host);
			assertEquals(2, lines.size());
			assertTrue(lines.get(0), lines.get(0).matches(" 1  localhost \\(127\\.0\\.0\\.1\\)  \\d+\\.\\d{3} ms\r"));
			assertEquals("-1", lines.get(1));
		}
	}

	@Test
	public void refusedDescIpStartsNothing() throws Exception {
		service.executeTask("option", "10.0.0.1", "-n");
		service.executeTask("two commands", "10.0.0.1", "a;b");
		// Waiting for a later trace to finish gives the two refused calls time to have cached
		// something, had they started a task.
		traceOf("after them", "127.0.0.1");
		assertNull(service.getTraceResult("option", -1));
		assertNull(service.getTraceResult("two commands", -1));
	}

	@Test
	public void getTraceResultReadsOneLineAndTheEndMarkerRemovesTheTask() throws Exception {
		String hop = traceOf("nth", "127.0.0.1").get(0);
		// Index 1 is the hop line and 2 the end marker; 0 and 3 are out of range and give null, as
		// does an unknown task.
		assertEquals(Arrays.asList(hop), service.getTraceResult("nth", 1));
		assertNull(service.getTraceResult("nth", 0));
		assertNull(service.getTraceResult("nth", 3));
		assertNull(service.getTraceResult("unknown", -1));
		assertEquals(Arrays.asList("-1"), service.getTraceResult("nth", 2));
		// Reading the end marker removed the task, so the whole-list read now gives null.
		assertNull(service.getTraceResult("nth", -1));
	}

	@Test
	public void getIpLocationGivesThePlaceCutAfterMobile() throws Exception {
		assertEquals("本机地址", service.getIpLocation("127.0.0.1"));
		assertEquals("广东省广州市 移动", service.getIpLocation("120.195.1.1"));
	}
}
