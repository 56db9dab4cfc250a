package com.lanvebex.i3dx.webapp;

import java.io.File;
import java.net.URISyntaxException;

import org.eclipse.jetty.ee10.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.ee10.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Runs the web application on Jetty on localhost. The port comes from the system property
 * {@code port} or the environment variable {@code PORT} (default 8080; 0 takes a free port).
 * It serves the exploded war that the build leaves in webapp/target/i3dx (system property
 * {@code war} names another one).
 */
public class WebappServer {

	private final Server server;
	private final WebAppContext webapp;

	public WebappServer(int port) throws URISyntaxException {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// Bound to localhost only, so other hosts cannot reach it.
		connector.setHost("localhost");
		// Port 0 asks for any free port; getPort() gives the one actually taken.
		connector.setPort(port);
		server.addConnector(connector);

		webapp = new WebAppContext();
		webapp.setContextPath("/");
		// The system property war wins over the directory derived from the class location.
		webapp.setWar(System.getProperty("war", webappDirectory().getAbsolutePath()));
		// EnvConfiguration reads WEB-INF/jetty-env.xml, and PlusConfiguration binds its JNDI
		// entries (such as the JMS connection factories) for the web application.
		webapp.addConfiguration(new EnvConfiguration(), new PlusConfiguration());
		server.setHandler(webapp);
	}

	/** The exploded war: target/i3dx beside this module's target/classes. */
	static File webappDirectory() throws URISyntaxException {
		// When run from the build, the code source is the target/classes directory, so its parent
		// is target. From a jar, the parent is the jar's folder instead.
		File classes = new File(WebappServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		return new File(classes.getParentFile(), "i3dx");
	}

	public void start() throws Exception {
		server.start();
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** The class loader of the running web application (its own copy of the kernel stand-in). */
	ClassLoader getWebappClassLoader() {
		return webapp.getClassLoader();
	}

	public int getPort() {
		// Connector 0 is the only one added in the constructor. Its local port is only meaningful
		// once start() has opened it.
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		// The system property port wins over the environment variable PORT, which wins over 8080.
		// A value that is not a number throws NumberFormatException.
		String port = System.getProperty("port", System.getenv().getOrDefault("PORT", "8080"));
		WebappServer webapp = new WebappServer(Integer.parseInt(port));
		webapp.start();
		System.out.println("i3dx web application on http://localhost:" + webapp.getPort() + "/");
		// Blocks main until the server stops.
		webapp.server.join();
	}
}
