package com.draririx.ipnet.security.remote.client;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * The authorization service, which SecurityClient looks up over RMI. Each resource map holds
 * resourceType ("0" for a menu), resourceString, resourceName and resourceCnName; each region and
 * business map holds name and OWNER_ROLE.
 */
public interface ISecurityServiceRMI extends Remote {

	public List<Map<String, Object>> getAuthorizedResourceListByUsername(String username, String moduleName,
			String userType) throws RemoteException;

	public List<Map<String, Object>> getAuthorizedBusinessListByUsername(String username, String userType)
			throws RemoteException;

	public List<Map<String, Object>> getAuthorizedRegionListByUsername(String username, String userType)
			throws RemoteException;

	public List<Map<String, Object>> getResourceByModuleName(String moduleName) throws RemoteException;
}
