/*
 * Runs MainApp from the command line with nothing listening on its command port. printed captures
 * the standard output of one run, and logged attaches a log4j appender that writes into a
 * StringWriter, so tests check the usage text and the logged connection errors.
 */
package com.draririx.ipnet.nhm.core;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/**
 * MainApp run with no daemon listening.
 */
public class CommandLineTest {

	static String printed(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			new MainApp().run(args);
		} finally {
			// Restoring System.out in finally keeps a failing run from leaving later output
			// captured.
			System.setOut(out);
		}
		return buffer.toString();
	}

	static StringWriter logged() {
		StringWriter log = new StringWriter();
		new MainApp();
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
		return log;
	}

	@Test
	public void noOrUnknownArgumentPrintsUsage() {
		assertTrue(printed().startsWith("Usage : java " + MainApp.class.getName()));
		assertTrue(printed("restart").contains("status\t\tquery NHMDA running status"));
		assertTrue(printed("start", "now").startsWith("Usage"));
	}

	@Test
	public void statusAndStopReportTheRefusedConnection() {
		StringWriter log = logged();
		assertTrue(printed("status").isEmpty());
		printed("stop");
		// (?s) lets .* span line breaks, so the log must hold two refused-connection errors, one
		// from status and one from stop.
		assertTrue(log.toString(), log.toString().matches("(?s)ERROR.*Connection refused.*ERROR.*Connection refused.*"));
	}
}
