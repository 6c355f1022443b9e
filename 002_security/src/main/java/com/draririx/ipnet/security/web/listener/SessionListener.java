/*
 * Calls a central logout service when a session ends, unless the session was logged off manually
 * or carries no token. requestInitialized stores each incoming request in a field that
 * sessionDestroyed later reads for the scheme and host of the logout URL, so a request must have
 * passed through this listener first. The call is a plain GET whose response is ignored, and any
 * failure is only printed.
 */
package com.draririx.ipnet.security.web.listener;

import com.draririx.common.utils.StringUtils;
import com.draririx.ipnet.security.client.ParameterUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * session监听器,session失效时进行统一注销
 */
public class SessionListener implements HttpSessionListener, ServletRequestListener{
	
	private static final Log logger = LogFactory.getLog(SessionListener.class);
	/**
	 * Overwritten on every request; sessionDestroyed uses whichever request was stored last.
	 */
	private HttpServletRequest request;
	
	public SessionListener() {
	}
	
	public void sessionCreated(HttpSessionEvent sev) {
	}
	
	public void requestInitialized(ServletRequestEvent sre) {
		this.request = (HttpServletRequest)sre.getServletRequest();
	}

	/**
	 * session失效或者注销时,调用IP认证统一注销接口,进行统一注销.
	 * 1、如果注销类型为manual（手动），则直接返回
	 * 2、调用IP认证统一注销接口
	 */
	@Override
	public void sessionDestroyed(HttpSessionEvent event) {
		HttpSession session = event.getSession();
		
		if("manual".equals(session.getAttribute("LogOffType"))){
			return;
		}
		String token = (String)session.getAttribute("token");
		if(StringUtils.isNotBlank(token)){
			logger.info("session destroyed....");
		}else{
			return;
		}
		
		String name = ParameterUtil.paramMap.get("projectName");
		try{
			// The context path is used when available; if that call throws, the servlet context's
			// display name is used instead.
			name = session.getServletContext().getContextPath();
		}catch(Exception e){
			name = session.getServletContext().getServletContextName();
			logger.info("projectName: " + name);
		}
		
		StringBuffer sb=new StringBuffer();
		sb=ParameterUtil.getHttpHead(sb,request,true);
		sb.append(ParameterUtil.paramMap.get("ssoLoginOffValidateServiceURL") + "?token=" + session.getAttribute("token") +"&name=" + name);
		URL u = null;
		try {
			u = new URL(sb.toString());
			URLConnection conn = u.openConnection();
			conn.setUseCaches(false);
			// Opening and then closing the input stream is what sends the GET; the response body
			// is never read.
			conn.getInputStream().close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void requestDestroyed(ServletRequestEvent sre) {
	}
	
}
