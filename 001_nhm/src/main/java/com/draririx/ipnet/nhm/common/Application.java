/*
 * Drives a command-line service through three verbs: start builds a Spring context from two
 * classpath XML files and runs the subclass's mainloop, while stop and status build one from the
 * base file only and send a text command through the localCmdClient bean. The context is kept in a
 * static field, so getSpringCtx serves every caller in the process, and the MainConfigBean bean
 * becomes config.
 */
package com.draririx.ipnet.nhm.common;

import java.io.IOException;
import java.net.ServerSocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public abstract class Application {

	private static Log logger = LogFactory.getLog(Application.class);

	/**
	 * Static and set only by initContext; it stays null until run has picked a verb.
	 */
	private static ApplicationContext SpringCtx = null;

	protected ApplicationConfig config = null;
	private String[] springConfigFiles;
	protected LocalCmdSvr localCmd = null;

	protected abstract boolean postInitialize();

	protected abstract void printUsage();

	/**
	 * Any failure to build the context or to fetch MainConfigBean ends the process with status 1,
	 * so code after this call runs with a loaded context.
	 */
	private void initContext(){
		try {
			SpringCtx = new FileSystemXmlApplicationContext(springConfigFiles);
			this.setConfig((ApplicationConfig)SpringCtx.getBean("MainConfigBean"));	
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);
			logger.error("[E] Application config load error,exit ...");
			System.exit(1);
		}			
	}
	
	protected abstract void mainloop();

	public void run( String[] args){
		if (args.length == 1){
			if (args[0].equalsIgnoreCase("start")){
				
				springConfigFiles = new String[2];
				springConfigFiles[0] = "classpath:base_config.xml";
				springConfigFiles[1] = "classpath:service_config.xml";
				
				initContext();

				// mainloop blocks for the service's lifetime; the shutdown hook and the shutdown
				// log line only run after it returns.
				mainloop();
				
				if (SpringCtx != null){
					((AbstractApplicationContext) SpringCtx).registerShutdownHook();
				}
				logger.info(config.getAppName()+" shutdown...  ");
			}
			else if (args[0].equalsIgnoreCase("stop")){
				
				springConfigFiles = new String[1];
				springConfigFiles[0] = "classpath:base_config.xml";
				initContext();
				
				stop();
			}	
			else if (args[0].equalsIgnoreCase("status")){
				
				springConfigFiles = new String[1];
				springConfigFiles[0] = "classpath:base_config.xml";
				initContext();
				
				status(args);
			}
			else{
				printUsage();
			}
		}
		else {
			printUsage();
		}
	}

	public  void stop(){
		LocalCmdClient cmdClient =(LocalCmdClient) SpringCtx.getBean("localCmdClient");
		cmdClient.sendCommand("stop");
	}
	
	public  void status(String args[]){
		LocalCmdClient cmdClient =(LocalCmdClient) SpringCtx.getBean("localCmdClient");
		StringBuffer sb=new StringBuffer();
		// Every argument gets a trailing space, so a lone "status" goes out as "status ", which
		// the server matches after trimming.
		for(String s:args){
			sb.append(s).append(" ");
		}
		cmdClient.sendCommand(sb.toString());
	}

	public void daemonize(){
		Thread thisThread = Thread.currentThread();
		thisThread.setDaemon(true);
	}

	/**
	 * Returns true when the command port can be bound with backlog 1, and frees it again, false on
	 * any IOException.
	 */
	public boolean isAppRun() {
		try {
			new ServerSocket(this.getConfig().getCmdListenPort() , 1).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	

	protected void displayStatus() {
	}

	public void setConfig(ApplicationConfig config) {
		this.config = config;
	}

	public ApplicationConfig getConfig() {
		return config;
	}
	
	public static ApplicationContext getSpringCtx(){
		return SpringCtx;
	}
}
