/*
 * Abstract base for the settings bean: it holds an application name used in shutdown logging and
 * the command port that isAppRun probes.
 */
package com.draririx.ipnet.nhm.common;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public  abstract class ApplicationConfig {

    private static Log logger = LogFactory.getLog(ApplicationConfig.class);
       
 
    private String appName = null;
    
    /**
     * Defaults to 8066 unless the bean definition sets it.
     */
    private  int cmdListenPort = 8066;
    

    public ApplicationConfig() {
    }


	public void setCmdListenPort(int cmdListenPort) {
		this.cmdListenPort = cmdListenPort;
	}
	public int getCmdListenPort() {
		return cmdListenPort;
	}


	public void setAppName(String appName) {
		this.appName = appName;
	}


	public String getAppName() {
		return appName;
	}
 
}
