package com.draririx.ipnet.nhm.trace.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * 提供对外访问的接口
 *
 */
public interface ITraceServicRMI extends Remote {
	/**
	 * 启动traceroute执行
	 * @param taskid
	 * @param src_ip
	 * @param desc_ip
	 */
	public void executeTask(String taskid, String src_ip, String desc_ip) throws RemoteException;
	
	/**
	 * 获取某次traceroute的结果
	 * @param taskid
	 * @param tempNum 如果为-1的话就是所有结果
	 * @return List<String>
	 * @throws RemoteException
	 */
	public List<String> getTraceResult(String taskid, int tempNum) throws RemoteException;
	
	/**
	 * 根据IP地址来获取对应的地域信息, 提供http webservice请求
	 * @param ipAddress IP地址
	 * @return String
	 */
	public String getIpLocation(String ipAddress)throws RemoteException;
}
