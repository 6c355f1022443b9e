/*
 * Tracks readiness as a bit set and supplies the status lines that the command server sends back.
 */
package com.draririx.ipnet.nhm.common;

import java.util.ArrayList;

public class RuntimeContext {
	public static final int READY_KPI_FILE_LOAD = 0x01;
	public static final int READY_KPI_DB_LOAD = 0x02;

	public final int allReady = 0x1;

	private int readyProcessFlag = 0x0;
	


	public void setReadyFlag(int flag) {
		readyProcessFlag |= flag;
	}

	/**
	 * True only when the bits equal exactly 0x1: READY_KPI_FILE_LOAD alone gives true, and adding
	 * READY_KPI_DB_LOAD makes 0x3 and false.
	 */
	public boolean isReadyProcess() {
		return (allReady == readyProcessFlag);

	}

	public ArrayList<String> displayStatus(String command) {

		ArrayList<String> response = new ArrayList<String>();

		response.add("NHMDA  running  status info :");
			
		return response;

	}

}
