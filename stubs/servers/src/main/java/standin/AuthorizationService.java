// Stand-in (stubs/) for the authorization service, a sign-in service.
package standin;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.draririx.ipnet.security.remote.client.ISecurityServiceRMI;

/**
 * Plain stand-in for the authorization service (a sign-in service), bound as "secure" in an RMI
 * registry on port 9527: the users' menus, regions and businesses and the modules' resources of
 * data.properties.
 */
public class AuthorizationService extends UnicastRemoteObject implements ISecurityServiceRMI {

	private static final long serialVersionUID = 1L;

	public AuthorizationService() throws RemoteException {
		super();
	}

	public List<Map<String, Object>> getAuthorizedResourceListByUsername(String username, String moduleName,
			String userType) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String name : StandIns.DATA.getProperty("user." + username + ".resources", "").split(",")) {
			String resource = StandIns.DATA.getProperty("resource." + moduleName + "." + name);
			if (resource != null) {
				list.add(resource(name, resource));
			}
		}
		return list;
	}

	public List<Map<String, Object>> getAuthorizedBusinessListByUsername(String username, String userType) {
		return roles(StandIns.DATA.getProperty("user." + username + ".businesses", ""));
	}

	public List<Map<String, Object>> getAuthorizedRegionListByUsername(String username, String userType) {
		return roles(StandIns.DATA.getProperty("user." + username + ".regions", ""));
	}

	public List<Map<String, Object>> getResourceByModuleName(String moduleName) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		String prefix = "resource." + moduleName + ".";
		for (String key : StandIns.DATA.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				list.add(resource(key.substring(prefix.length()), StandIns.DATA.getProperty(key)));
			}
		}
		return list;
	}

	/**
	 * @param resource resourceType|resourceString|resourceCnName
	 */
	private static Map<String, Object> resource(String name, String resource) {
		String[] parts = resource.split("\\|", 3);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("resourceType", parts[0]);
		map.put("resourceString", parts[1]);
		map.put("resourceName", name);
		map.put("resourceCnName", parts[2]);
		return map;
	}

	/**
	 * @param roles name:role, ...
	 */
	private static List<Map<String, Object>> roles(String roles) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String pair : roles.split(",")) {
			if (pair.contains(":")) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", pair.substring(0, pair.indexOf(':')));
				map.put("OWNER_ROLE", pair.substring(pair.indexOf(':') + 1));
				list.add(map);
			}
		}
		return list;
	}
}
