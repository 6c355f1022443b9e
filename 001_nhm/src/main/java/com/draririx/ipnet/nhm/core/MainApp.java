/*
 * Starts the application: main builds a MainApp, whose constructor first calls
 * Log4jProvider.getInstance(), then hands the arguments to the inherited run. mainloop logs a
 * startup message, takes the localCmdSvr bean from the Spring context and blocks in its
 * awaitShutdown.
 */
package com.draririx.ipnet.nhm.core;

import com.draririx.ipnet.nhm.common.Application;
import com.draririx.ipnet.nhm.common.LocalCmdSvr;
import com.draririx.ipnet.nhm.common.Log4jProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MainApp extends Application {
	private static Log logger = LogFactory.getLog(MainApp.class);
	public static int THREAD_COUNT = 2;
	
	public MainApp() {
		Log4jProvider.getInstance();
	}

	public void printUsage() {
		System.out.println("Usage : java " + this.getClass().getName()
				+ " [ start | stop | status ]    ");
		System.out.println("\tstart\t\tstart NHMDA");
		System.out.println("\tstop\t\tstop NHMDA");
		System.out.println("\tstatus\t\tquery NHMDA running status");
	}

	public void mainloop() {
		logger.info("[I]" + getConfig().getAppName() + " start running success ");
		
        localCmd = (LocalCmdSvr)getSpringCtx().getBean("localCmdSvr");
        localCmd.awaitShutdown();
	}

	
	public static void main(String[] args) {
		Application probeApp = new MainApp();
		probeApp.run(args);

		// Reached only after run returns; the process then exits with status 1 whatever happened.
		System.exit(1);
		
	}

	protected boolean postInitialize() {
		return true;
	}
}
