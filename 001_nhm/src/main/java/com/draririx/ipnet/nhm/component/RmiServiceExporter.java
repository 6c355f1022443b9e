/*
 * Runs on its own thread to publish the trace service over RMI: it starts a registry on
 * rmiServicePort, binds the service under the name traceServic, then parks on waitObject until
 * shutdown notifies it, which keeps the thread alive.
 */
package com.draririx.ipnet.nhm.component;

import com.draririx.ipnet.nhm.trace.rmi.ITraceServicRMI;

import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RmiServiceExporter extends Thread {
	private static Log logger = LogFactory.getLog(RmiServiceExporter.class);
	private String rmiServiceAddr;
	private int rmiServicePort;
	private ITraceServicRMI traceService;
	private Object waitObject = new Object();

	public void run() {

		try {
			// createRegistry fails if a registry already runs on this port, and any failure in
			// this block ends the process through System.exit(-1).
			LocateRegistry.createRegistry(rmiServicePort);
			// rebind replaces any earlier binding under the same URL instead of failing.
			Naming.rebind("rmi://" + rmiServiceAddr + ":" + rmiServicePort + "/traceServic", getTraceService());													
			logger.debug("Server bind in registry: URL=" + rmiServiceAddr + ",Port=" + rmiServicePort + ",Service='traceServic'......");
			logger.debug("RMI远程服务启动完毕......");

			synchronized (waitObject) {
				waitObject.wait();
			}

		} catch (Exception ex) {
			logger.error(ex.getLocalizedMessage());
			ex.printStackTrace();
			System.exit(-1);
		}
	}

	public void shutdown() {
		synchronized (waitObject) {
			waitObject.notify();
		}
	}

	public void setRmiServiceAddr(String rmiServiceAddr) {
		this.rmiServiceAddr = rmiServiceAddr;
	}

	public String getRmiServiceAddr() {
		return rmiServiceAddr;
	}

	public void setRmiServicePort(int rmiServicePort) {
		this.rmiServicePort = rmiServicePort;
	}

	public int getRmiServicePort() {
		return rmiServicePort;
	}

	public ITraceServicRMI getTraceService() {
		return traceService;
	}

	public void setTraceService(ITraceServicRMI traceService) {
		this.traceService = traceService;
	}

}
