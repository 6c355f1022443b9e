/*
 * Limits access to the URLs that the security service lists as resources of one module. init loads
 * ParameterUtil's parameters, reads moduleName and builds urlMap from that module's resources.
 * doFilter checks only requests whose normalized path is a urlMap key, and paths that are not keys
 * always pass. A checked path passes when the session holds a "logon_user" whose "resourceList"
 * contains the path, or when checkeParamsUrl finds a matching parameterized entry. Any other
 * checked request is redirected to a no-permission page.
 */
package com.draririx.ipnet.security.web.filter;

import com.draririx.common.utils.StringUtils;
import com.draririx.ipnet.security.bo.LogonUser;
import com.draririx.ipnet.security.client.ParameterUtil;
import com.draririx.ipnet.security.web.validator.ValidatorFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PermissionFilter implements Filter {
	private static final Log logger = LogFactory.getLog(PermissionFilter.class);

	/**
	 * Keyed by the part of a resource URL before "?"; the value is null for plain URLs, or a list
	 * with one parameter set per parameterized URL.
	 */
	private Map<String, List<Set<String>>> urlMap = new HashMap<String, List<Set<String>>>();
	private String moduleName;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		try {
			ParameterUtil.initParam();
			// With a blank module name nothing is loaded, urlMap stays empty and every request
			// passes.
			moduleName = ParameterUtil.paramMap.get("moduleName");
			refreshModulePerURL();
		} catch (Exception e) {
			logger.error("加载当前系统资源异常：", e);
			e.printStackTrace();
			throw new ServletException(e);
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse rep = (HttpServletResponse) response;
		HttpSession session = req.getSession();
		LogonUser user = (LogonUser) session.getAttribute("logon_user");

		String path = req.getContextPath();
		// Strips the context path, then the next step collapses slashes: "/app//a/b.do" becomes
		// "//a/b.do" and then "/a/b.do".
		String url = req.getRequestURI().replaceFirst(path, "");
		url = removeDuplicatedSlashes(url);

		//如果集合urlMap里包含URL，才进行session检查
		if(urlMap.keySet().contains(url)){
			List<String> resList = (List<String>) session.getAttribute("resourceList");
			//如果用户为空，或者用户下没有资源列表，或者访问URL不在资源列表里
			if(null == user || resList == null || (!resList.contains(url)) && !checkeParamsUrl(resList, url, req.getQueryString())){
				String noPermissionPage = ParameterUtil.paramMap.get("noPermissionPage");
				if(StringUtils.isBlank(noPermissionPage)){
					String validateUrl = ParameterUtil.paramMap.get("ssoValidateServiceURL");
					// Without a configured page, one is built from the second segment of
					// ssoValidateServiceURL: "/sso/validate" splits into "", "sso" and "validate",
					// giving head + "/sso/jsp/error/noPermission.jsp".
					String[] param = validateUrl.split("/");
					noPermissionPage = ParameterUtil.getHttpHead(new StringBuffer(), req)+"/"+param[1]+"/jsp/error/noPermission.jsp";
				}
				// A page starting with "http" is used as is; any other page is taken as relative
				// to this application's context path.
				rep.sendRedirect(noPermissionPage.startsWith("http") ? noPermissionPage : path + noPermissionPage);
				return ;
			}
		}
		chain.doFilter(request, response);
	}

	/**
	 * The map is cleared and rebuilt on each call, and only entries with resourceType "0" are
	 * added. For example, "/a.do?x=1&y=2" adds the set {x=1, y=2} under the key "/a.do".
	 */
	private synchronized void refreshModulePerURL() throws Exception {
		logger.info("加载 "+moduleName+" 的URL资源......");
		if(StringUtils.isNotBlank(moduleName)){
			List<Map<String, Object>> resources = ValidatorFactory.securityClient.getResourceByModuleName(moduleName);
			urlMap.clear();
			for(Map<String, Object> map : resources){
				if("0".equals(map.get("resourceType"))){
					String url = (String)map.get("resourceString");
					int index = url.indexOf("?");
					if(index > -1){
						String uri = url.substring(0, index);
						String[] params = url.substring(index+1).split("&");
						List<Set<String>> list = urlMap.get(uri);
						if(list == null){
							list = new ArrayList<Set<String>>();
							urlMap.put(uri, list);
						}
						list.add(new HashSet<String>(Arrays.asList(params)));
					}else{
						urlMap.put(url, null);
					}
				}
			}
		}
	}
	
	/**
	 * Returns true when some resource-list entry has the same path before "?" and each of its
	 * name=value pairs appears verbatim in the request's query, in any order and alongside any
	 * extra request parameters. "/a.do?x=1" matches the query "y=2&x=1", but not "x=2" or a null
	 * query.
	 */
	public boolean checkeParamsUrl(List<String> resList, String url,
			String params) {
		boolean flag = false;
		if(resList == null || resList.isEmpty()){
			return flag;
		}
		// the request's parameters, split once for every resource compared below
		List<String> requestParams = params == null ? null : Arrays.asList(params.split("&"));
		for (String str : resList) {
			int index = str.indexOf("?");
			if (str.indexOf("?") > -1) {
				logger.info(str);
				if (url.equals(str.substring(0, index))) {
					List<String> list = Arrays.asList(str
							.substring(index + 1).split("&"));
					for (String param : list) {
						if (requestParams != null && requestParams.contains(param)) {
							flag = true;
						} else {
							flag = false;
							break;
						}
					}
					if (flag) {
						break;
					}
				}
			}
		}
		return flag;
	}

	private String removeDuplicatedSlashes(String originalUrl) {
		return originalUrl.replaceAll("/+", "/");
	}

	@Override
	public void destroy() {
	}

}
