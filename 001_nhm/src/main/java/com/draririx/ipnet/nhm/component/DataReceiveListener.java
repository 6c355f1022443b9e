/*
 * Collects traceroute output from a telnet session for one task. Incoming bytes are split into
 * lines on newline, and lines that look like hop results go into a list shared through
 * ResultCache. The second "$" prompt closes the result with "-1" and ends the session.
 */
package com.draririx.ipnet.nhm.component;

import com.draririx.ipnet.nhm.cache.ResultCache;

import ipnet.terminal.plugin.IDataReceive;
import ipnet.terminal.protocol.telnet.TelnetWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataReceiveListener implements IDataReceive{
	
	private static Log logger = LogFactory.getLog(DataReceiveListener.class);
	
	private StringBuffer message;
	private String taskid;
	private TelnetWrapper telnetWrapper;
	private int num;
    List<String> msglist;
	

	public DataReceiveListener(TelnetWrapper telnetWrapper, String taskid) {
		super();
		this.taskid = taskid;
		this.message = new StringBuffer();
		this.telnetWrapper = telnetWrapper;
		this.msglist=new ArrayList<String>();
		this.num=0;
	}


	public void onDataReceived(byte[] byteArray) {
		try {
			// Decodes with the platform default charset and handles one character at a time, so a
			// line may span several calls; message carries the partial line between them.
			String meg = new String(byteArray);
			char[] elementArray = meg.toCharArray();
			for (char element : elementArray) {
				String bytemeg = String.valueOf(element);

				if (bytemeg.equals("\n")) {
					if (message != null) {
										
						// Keeps a line only if "ms", "(" and ")" each appear after position 0, as
						// in "1 gw (x) 2 ms"; a line that starts with "(" is dropped.
						if (message.toString().indexOf("ms") > 0 && message.toString().indexOf("(") > 0
								&& message.toString().indexOf(")") > 0) {
							msglist.add(message.toString());
							// The same list object is stored each time, so readers of the map also
							// see later additions.
							ResultCache.getTaskMap().put(this.taskid, msglist);
						}
						if(!message.toString().trim().equals("")){
						logger.debug("[ID:"+this.taskid+"] " +message.toString());}
						message.delete(0, message.length());
					}
				} else if (bytemeg.equals("$")) {
					num++;
					// the second prompt marks the end of the traceroute output
				      if(num==2){
					    message.append(bytemeg);
						msglist.add("-1");
						ResultCache.getTaskMap().put(this.taskid, msglist);
						logger.debug("[ID:"+this.taskid+"] "+message.toString());
						logger.debug("[ID:"+this.taskid+"] "+"traceroute end  ");
						message.delete(0, message.length());						
					     this.telnetWrapper.stopReaderThread();
					     Thread.sleep(1000);
					     this.telnetWrapper.disconnect();
				      }else{
				       message.append(bytemeg);
					 }
				}else {
					 message.append(bytemeg);
				}

			}

		} catch (Exception e) {
			logger.debug(e.getMessage());
		}
	}


}
