package com.lanvebex.i3dx.webapp;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The web application started once for all tests, on a free localhost port, its kernel installed from kernel-init.mql. */
final class RunningWebapp {

	/**
	 * Created on the first url() call and never replaced.
	 */
	private static WebappServer server;
	/** What the web application printed (its log) since it started. */
	private static final java.io.ByteArrayOutputStream OUTPUT = new java.io.ByteArrayOutputStream();

	private RunningWebapp() {
	}

	/**
	 * Every helper goes through here. The first call sets the system properties, redirects
	 * System.out and starts the server, all under the class lock.
	 */
	static synchronized String url(String path) throws Exception {
		if (server == null) {
			// A free port is found by binding port 0 and then closing the socket; the JMS URL uses
			// that port.
			try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
				System.setProperty("i3dx.jms.url", "tcp://localhost:" + free.getLocalPort());
			}
			// Temporary files for the monitoring logs, which ServiceEnginesTest reads back.
			System.setProperty("i3dx.monitoring.log", java.nio.file.Files.createTempFile("kernel-monitoring", ".log").toString());
			System.setProperty("i3dx.monitoring.server.log", java.nio.file.Files.createTempFile("server-monitoring", ".log").toString());
			// Path.of on the resource URI requires kernel-init.mql to be a plain file on the test
			// classpath.
			System.setProperty("kernel.init", java.nio.file.Path.of(RunningWebapp.class.getResource("/kernel-init.mql").toURI()).toString());
			java.io.PrintStream console = System.out;
			// Copies everything printed into OUTPUT while still writing it to the console; both
			// write methods are overridden so bulk writes are copied in one piece.
			System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
				@Override
				public void write(int b) {
					console.write(b);
					synchronized (OUTPUT) {
						OUTPUT.write(b);
					}
				}

				@Override
				public void write(byte[] b, int off, int len) {
					console.write(b, off, len);
					synchronized (OUTPUT) {
						OUTPUT.write(b, off, len);
					}
				}
			}, true));
			// Uses i3dx.test.port when set; otherwise 0, which picks a free port.
			server = new WebappServer(Integer.getInteger("i3dx.test.port", 0)); // the port REGISTRY_URL names (pom)
			server.start();
			// Set only after start(), because the port is known only then.
			System.setProperty("PASSPORT_URL", "http://localhost:" + server.getPort() + "/3dpassport");
		}
		return "http://localhost:" + server.getPort() + path;
	}

	static String output() {
		synchronized (OUTPUT) {
			return OUTPUT.toString(StandardCharsets.UTF_8);
		}
	}

	static HttpRequest.Builder request(String path) throws Exception {
		return HttpRequest.newBuilder(URI.create(url(path)));
	}

	static String basic(String user, String password) {
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		// A new client for each call. The default client does not follow redirects, so tests see
		// 3xx answers as they are.
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** A GET of the path, signed in with the user's HTTP Basic pair. */
	static HttpResponse<String> get(String user, String password, String path) throws Exception {
		return send(request(path).header("Authorization", basic(user, password)));
	}

	/**
	 * Sends the string unchanged; callers set the Content-Type, including for JSON bodies.
	 */
	static HttpRequest.BodyPublisher form(String body) {
		return HttpRequest.BodyPublishers.ofString(body);
	}

	/** A request of the user in an HTTP session that carries the session's CSRF token (from AppsMngt's /security/csrf). */
	static HttpRequest.Builder withCsrf(String user, String password, String path) throws Exception {
		HttpResponse<String> csrf = send(request("/resources/AppsMngt/security/csrf").header("Authorization", basic(user, password)));
		// Keeps only the cookie's name=value from the first Set-Cookie; if a header is missing, an
		// empty value is sent.
		return request(path).header("Authorization", basic(user, password))
				.header("Cookie", csrf.headers().firstValue("Set-Cookie").orElse("").split(";")[0])
				.header("X-DS-CSRFTOKEN", csrf.headers().firstValue("X-DS-CSRFTOKEN").orElse(""));
	}

	/** A class as the war loads it. */
	static Class<?> webappClass(String name) throws Exception {
		// Makes sure the server is running before its class loader is used.
		url("/");
		return server.getWebappClassLoader().loadClass(name);
	}

	/** Runs one MQL command on the web application's kernel (the stand-in loaded by the war). */
	static String mql(String command, String... args) throws Exception {
		// Reflection through the war's class loader reaches the same Kernel the web application
		// uses. The context is null, and args fill $1, $2 and so on in order.
		Class<?> kernel = webappClass("matrix.db.Kernel");
		Object k = kernel.getMethod("get").invoke(null);
		return (String) kernel.getMethod("execute", webappClass("matrix.db.Context"), String.class, String[].class)
				.invoke(k, null, command, args);
	}
}
