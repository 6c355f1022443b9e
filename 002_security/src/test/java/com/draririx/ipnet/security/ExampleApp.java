package com.draririx.ipnet.security;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.session.DefaultSessionIdManager;
import org.eclipse.jetty.server.session.HouseKeeper;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

import standin.StandIns;

/**
 * The stand-ins, and the example web application in Jetty on localhost:8081/example, once per JVM.
 * Sessions time out after 2 seconds instead of web.xml's minute.
 */
public class ExampleApp {

	public static final String URL = "http://localhost:8081/example";

	static WebAppContext webapp;

	public static synchronized void start() throws Exception {
		if (webapp != null) {
			return;
		}
		StandIns.start();
		Server server = new Server(8081);
		DefaultSessionIdManager ids = new DefaultSessionIdManager(server);
		HouseKeeper keeper = new HouseKeeper();
		keeper.setIntervalSec(1);
		ids.setSessionHouseKeeper(keeper);
		server.setSessionIdManager(ids);
		// JSP support, as jetty-maven-plugin gives it
		Configuration.ClassList.setServerDefault(server).addBefore(
				"org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
		webapp = new WebAppContext("example/src/main/webapp", "/example");
		webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");
		server.setHandler(webapp);
		server.start();
		webapp.getSessionHandler().setMaxInactiveInterval(2);
	}
}
