/*
 * Serves traceroute and IP-location requests over RMI. executeTask signs in to a telnet host,
 * sends a traceroute command and attaches a DataReceiveListener for the task id. getTraceResult
 * later reads lines for that id from the shared ResultCache task map. getIpLocation is separate:
 * it makes an Axis SOAP call to a web service and returns its location text. The telnet address,
 * user and password are static, so every instance shares whatever values the last constructor or
 * setter stored.
 */
package com.draririx.ipnet.nhm.trace.manager;

import com.draririx.ipnet.nhm.cache.ResultCache;
import com.draririx.ipnet.nhm.component.DataReceiveListener;
import com.draririx.ipnet.nhm.trace.rmi.ITraceServicRMI;

import ipnet.terminal.protocol.telnet.TelnetWrapper;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TraceServiceManager extends UnicastRemoteObject implements ITraceServicRMI{
	private static final long serialVersionUID = -3911090276449963885L;
	/**
	 * SOAP endpoint; soapaction below serves both as the XML namespace of the operation and
	 * parameter and as the prefix of the SOAPAction header.
	 */
	private static String url = "http://www.webxml.com.cn/WebServices/IpAddressSearchWebService.asmx"; 
	private static String soapaction = "http://WebXml.com.cn/";
    private static Log logger = LogFactory.getLog(TraceServiceManager.class);
	private static String traceServiceAddr;
	private static String traceServiceName;
	private static String traceServicePassword;


	public TraceServiceManager() throws RemoteException{
		super();
	}

	public TraceServiceManager(String traceServiceAddr,
			String traceServiceName, String traceServicePassword) throws RemoteException {
		super();
		setTraceServiceAddr(traceServiceAddr);
		setTraceServiceName(traceServiceName);
		setTraceServicePassword(traceServicePassword);
	}
	
	/**
	 * 启动traceroute执行
	 * @param taskid
	 * @param src_ip
	 * @param desc_ip
	 */
	public void executeTask(String taskid, String src_ip, String desc_ip) throws RemoteException {
		TelnetWrapper telnet = null;
		try {
			logger.debug("executeTask " + taskid + "|"+ getTraceServiceAddr()+"|" + desc_ip);
			// desc_ip is joined into the command sent to the remote shell, so it must pass
			// isHostAddress first; a rejected target returns normally with no task started.
			if (!isHostAddress(desc_ip)) {
				logger.debug("executeTask invalid desc_ip: " + desc_ip);
				return;
			}
			List<String> rlist = ResultCache.getTaskMap().get(taskid);
			// A new traceroute starts only when the cache holds no lines for this id, so repeating
			// the call while results exist does nothing.
			if(rlist==null || rlist.size() == 0){
	            telnet=new TelnetWrapper();
	            DataReceiveListener listener=new DataReceiveListener(telnet,taskid);
	            // Port 23 with a timeout of 30 in TelnetWrapper's units; login waits for the
	            // "login:" and "Password:" prompts.
	            telnet.connect(getTraceServiceAddr(), 23,30);
	            telnet.login(getTraceServiceName().trim(), getTraceServicePassword().trim(), "login:", "Password:", 30);
	            telnet.send("traceroute " + desc_ip);
	            // The listener is attached after the command is sent, and the connection is left
	            // open here for it.
	            telnet.addDataListener(listener);
			}
		} catch (Exception e) {
			// A connection that is open when sign-in or send fails is closed, and the caller gets
			// the error, as no results will come for this task.
			logger.error("executeTask " + taskid + " failed: " + e.getMessage());
			if (telnet != null) {
				try {
					telnet.disconnect();
				} catch (IOException ex) {
				}
			}
			throw new RemoteException("executeTask " + taskid + " failed", e);
		}  
	}
	
	/**
	 * 判断是否为IP地址或主机名
	 * @param host
	 * @return boolean
	 */
	private static boolean isHostAddress(String host) {
		// Null, empty or dash-leading values fail; the dash check keeps a value such as "-n" from
		// being read as a traceroute option.
		if (host == null || host.length() == 0 || host.charAt(0) == '-') {
			return false;
		}
		for (int i = 0; i < host.length(); i++) {
			char c = host.charAt(i);
			boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '.' || c == '-' || c == ':';
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 根据IP地址来获取对应的地域信息, 提供http webservice请求
	 * @param ipAddress IP地址
	 * @return String
	 */
	public String getIpLocation(String ipAddress){
		logger.debug("getIpLocation:" + ipAddress);
		Service service = new Service();
		String result = null;
		try {
			Call call = (Call) service.createCall();
			call.setTargetEndpointAddress(url);
			call.setOperationName(new QName(soapaction,"getCountryCityByIp"));
			call.addParameter(new QName(soapaction,"theIpAddress"),XMLType.XSD_STRING, ParameterMode.IN);
			call.setReturnType(new QName(soapaction,"getCountryCityByIp"),Vector.class);
			call.setUseSOAPAction(true); 
			call.setSOAPActionURI(soapaction + "getCountryCityByIp");
			Vector v =(Vector)call.invoke(new Object[]{ipAddress });
			
			// The reply is read as a Vector whose element 1 holds the location text; fewer than
			// two elements gives the not-found message.
			if(v!=null && v.size()>1){
				result = v.get(1).toString(); 
				// Text after the first "移动" is cut off: "X 移动Y" keeps "X 移动", as the cut is at its
				// index plus its two characters.
				if(result!=null && result.indexOf("移动")!=-1){
					result=result.substring(0,result.indexOf("移动")+2);
				}
			}else{
				result = "没有查到相关记录,请检查!";
			}
			return result;
		} catch (Exception ex) {
			// On any failure the trace is printed and the current result, normally null, is
			// returned.
			ex.printStackTrace();
			return result; 
		}
	}
	
	/**
	 * 获取某次traceroute的结果
	 * @param taskid
	 * @param tempNum
	 * @return List<String>
	 */
	public List<String> getTraceResult(String taskid, int tempNum){
		System.out.println("getTraceResult taskid:" + taskid);
		System.out.println("getTraceResult tempNum:" + tempNum);
		System.out.println("getTraceResult getTaskMap:" + ResultCache.getTaskMap());
		List<String> slist = ResultCache.getTaskMap().get(taskid);
		if(slist!=null){
			System.out.println("getTraceResult slist.size:" + slist.size());
			// tempNum is 1-based: 1 returns slist.get(0) in a one-item list; 0, values past the
			// size and negatives other than -1 fall through to null.
			if(tempNum>0 && tempNum<=slist.size()) {
				List<String> list = new ArrayList<String>();
				String result = slist.get(tempNum-1);
				list.add(result);
				// A line equal to "-1" ends the task: its cache entry is removed, so later calls
				// for this id return null and executeTask may start it again.
				if(result.equals("-1")) {
					ResultCache.getTaskMap().remove(taskid);
				}
				return list;
			}else if(tempNum==-1){
				// -1 returns the whole cached list at once.
				return slist;
			}
		}
		return null;
	}

	public static String getTraceServiceAddr() {
		return traceServiceAddr;
	}

	public static void setTraceServiceAddr(String traceServiceAddr) {
		TraceServiceManager.traceServiceAddr = traceServiceAddr;
	}

	public static String getTraceServiceName() {
		return traceServiceName;
	}

	public static void setTraceServiceName(String traceServiceName) {
		TraceServiceManager.traceServiceName = traceServiceName;
	}

	public static String getTraceServicePassword() {
		return traceServicePassword;
	}

	public static void setTraceServicePassword(String traceServicePassword) {
		TraceServiceManager.traceServicePassword = traceServicePassword;
	}
}
