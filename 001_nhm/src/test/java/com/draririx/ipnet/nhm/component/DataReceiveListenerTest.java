/*
 * Feeds a traceroute transcript to DataReceiveListener in three chunks and checks what ResultCache
 * holds under the task id "filter".
 */
package com.draririx.ipnet.nhm.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import com.draririx.ipnet.nhm.cache.ResultCache;

import ipnet.terminal.protocol.telnet.TelnetWrapper;

public class DataReceiveListenerTest {

	@Test
	public void keepsHopLinesAcrossChunksAndEndsAtTheSecondPrompt() {
		DataReceiveListener listener = new DataReceiveListener(new TelnetWrapper(), "filter");
		listener.onDataReceived("\r\n$ traceroute to gw (10.0.0.1), 30 hops max\r\n 1  gw (10".getBytes());
		assertNull(ResultCache.getTaskMap().get("filter"));
		// The hop line split across the first two chunks is stored whole once its line break
		// arrives; the other lines of this chunk are not stored.
		listener.onDataReceived(".0.0.1)  0.5 ms\r\n 2  * * *\r\nms (x)\r\n 3  a (b)\r\n".getBytes());
		assertEquals(Arrays.asList(" 1  gw (10.0.0.1)  0.5 ms\r"), ResultCache.getTaskMap().get("filter"));
		// This "$ " prompt is the second one, after the one before the traceroute line, and makes
		// the listener append the end marker "-1".
		listener.onDataReceived("$ ".getBytes());
		assertEquals(Arrays.asList(" 1  gw (10.0.0.1)  0.5 ms\r", "-1"), ResultCache.getTaskMap().get("filter"));
	}
}
