package com.draririx.ipnet.security.remote.client;

import java.net.URI;
import java.rmi.Naming;
import java.util.List;
import java.util.Map;

/**
 * Client of the authorization service. The service is looked up when first called, so that the
 * client can be made while the service is down; a failed lookup is tried again on the next call.
 */
public class SecurityClient {

	private String rmiServiceURL;
	private ISecurityServiceRMI service;

	/**
	 * @param rmiServiceURL such as rmi://localhost:9527/secure
	 */
	public SecurityClient(String rmiServiceURL) {
		this.rmiServiceURL = rmiServiceURL;
	}

	/**
	 * Looks the service up on transHost instead of the URL's host.
	 */
	public SecurityClient(String rmiServiceURL, String transHost) {
		URI uri = URI.create(rmiServiceURL);
		this.rmiServiceURL = "rmi://" + transHost + (uri.getPort() < 0 ? "" : ":" + uri.getPort()) + uri.getPath();
	}

	private synchronized ISecurityServiceRMI getService() throws Exception {
		if (service == null) {
			service = (ISecurityServiceRMI) Naming.lookup(rmiServiceURL);
		}
		return service;
	}

	public List<Map<String, Object>> getAuthorizedResourceListByUsername(String username, String moduleName,
			String userType) throws Exception {
		return getService().getAuthorizedResourceListByUsername(username, moduleName, userType);
	}

	public List<Map<String, Object>> getAuthorizedBusinessListByUsername(String username, String userType)
			throws Exception {
		return getService().getAuthorizedBusinessListByUsername(username, userType);
	}

	public List<Map<String, Object>> getAuthorizedRegionListByUsername(String username, String userType)
			throws Exception {
		return getService().getAuthorizedRegionListByUsername(username, userType);
	}

	public List<Map<String, Object>> getResourceByModuleName(String moduleName) throws Exception {
		return getService().getResourceByModuleName(moduleName);
	}
}
