/*
 * Drives the running webapp's monitor and checker endpoints and asserts their answers. The monitor
 * run is reached three ways: through the client library's PostRequester, through raw form posts
 * built with RunningWebapp's request, form and send helpers, and by calling the server class
 * reflectively with a proxied servlet request whose caller address the test chooses. The checker
 * tests read the deployment listing as a system administrator. They also probe the write filter
 * with posts that lack, or carry, the required header and origin. The test that adds a person to
 * the shared kernel deletes it again in a finally block.
 */
package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.basic;
import static com.lanvebex.i3dx.webapp.RunningWebapp.form;
import static com.lanvebex.i3dx.webapp.RunningWebapp.mql;
import static com.lanvebex.i3dx.webapp.RunningWebapp.request;
import static com.lanvebex.i3dx.webapp.RunningWebapp.send;
import static com.lanvebex.i3dx.webapp.RunningWebapp.url;
import static com.lanvebex.i3dx.webapp.RunningWebapp.webappClass;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanvebex.i3dx.rest.monitorclient.PostRequester;

class MonitorAndCheckerTest {

	/** 043: MonitorMain's PostRequester posts to /run, which writes the kernel's monitor output and a thread dump. */
	@Test
	void monitorServerRunWritesTheMonitorLog(@TempDir Path dir) throws Exception {
		// The run endpoint takes the form fields userid, password, outputdir and doMonitorContext.
		// outputdir is the JUnit temporary directory, so the log can be read back below.
		ArrayList<BasicNameValuePair> body = new ArrayList<>();
		body.add(new BasicNameValuePair("userid", "creator"));
		body.add(new BasicNameValuePair("password", ""));
		body.add(new BasicNameValuePair("outputdir", dir.toString()));
		body.add(new BasicNameValuePair("doMonitorContext", "true"));
		PostRequester post = new PostRequester(false, "com.lanvebex.i3dx.authentication.casclient.CASClient");
		// http_post returns the response body as a String, which is compared whole against the
		// success JSON.
		String response = post.http_post(url("/resources/MonitorServer2/run"), "creator", "",
				new Header[] { new BasicHeader("Accept", "application/json") }, body);

		assertEquals("{\"code\":0,\"message\":\"Execution successfull\"}", response);
		// monitorServer.log is written into outputdir, and readString throws if the run did not
		// create it, which fails the test.
		String log = Files.readString(dir.resolve("monitorServer.log"));
		assertTrue(log.contains("MONITOR SERVER") && log.contains("server uptime"));
		assertTrue(log.contains("Full threads dump"));
		// These sections are expected only because doMonitorContext was true.
		assertTrue(log.contains("MONITOR CONTEXT") && log.contains("context user UserAgent"));
	}

	@Test
	void monitorServerRunReportsAFailedSignIn(@TempDir Path dir) throws Exception {
		// A failed sign-in is not an HTTP error: the endpoint still answers 200 and reports code 1
		// with the exception text in the JSON body.
		HttpResponse<String> r = send(request("/resources/MonitorServer2/run")
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(form("userid=nobody&password=x&outputdir=" + dir + "&doMonitorContext=false")));
		assertEquals(200, r.statusCode());
		assertTrue(r.body().startsWith("{\"code\":1,\"message\":\"EXCEPTION: "));
	}

	/** 043: ENOVIA_CLOUD without password signs in with MATRIXHOME's .cldusr from the server's machine only. */
	@Test
	void monitorServerRunTakesTheStoredCloudPasswordOnlyFromTheServersMachine(@TempDir Path dir) throws Exception {
		// MATRIXHOME must end with a slash and name the resource folder that holds .cldusr, from
		// which the stored cloud password is taken.
		System.setProperty("MATRIXHOME", Path.of(getClass().getResource("/matrixhome/.cldusr").toURI()).getParent() + "/");
		// The person is created with a password and type system; the finally block deletes it so
		// later tests see the kernel as before.
		mql("add person $1 password cloudsecret type system", "ENOVIA_CLOUD");
		try {
			// Sent from the local machine with an empty password, the run signs in with the stored
			// password and succeeds.
			HttpResponse<String> r = send(request("/resources/MonitorServer2/run")
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(form("userid=ENOVIA_CLOUD&password=&outputdir=" + dir + "&doMonitorContext=false")));
			assertEquals("{\"code\":0,\"message\":\"Execution successfull\"}", r.body());

			// The interface is loaded through the webapp's class loader, because the proxy must
			// implement the class that Run's signature names.
			Class<?> servletRequest = webappClass("jakarta.servlet.http.HttpServletRequest");
			// The proxy returns a remote address of another machine for getRemoteAddr and null for
			// every other method.
			Object fromAnotherMachine = java.lang.reflect.Proxy.newProxyInstance(servletRequest.getClassLoader(), new Class<?>[] { servletRequest },
					(proxy, method, args) -> method.getName().equals("getRemoteAddr") ? "192.0.2.1" : null);
			Class<?> job = webappClass("com.lanvebex.i3dx.rest.monitorservices.MonitorServer");
			// Run gets the same arguments as the form post. Its result lives in the webapp's class
			// loader, so getEntity is also called reflectively.
			Object answer = job.getMethod("Run", servletRequest, String.class, String.class, String.class, String.class)
					.invoke(job.getConstructor().newInstance(), fromAnotherMachine, "ENOVIA_CLOUD", "", dir.toString(), "false");
			assertTrue(((String) answer.getClass().getMethod("getEntity").invoke(answer)).startsWith("{\"code\":1,\"message\":\"EXCEPTION: "));
		} finally {
			mql("delete person $1", "ENOVIA_CLOUD");
		}
	}

	/** 043: the deployment tree with size and MD5, for system administrators only; 030 tags the answer with a request id. */
	@Test
	void deploymentListsTheWarForASystemAdmin() throws Exception {
		// basic builds the Authorization header value for creator.
		HttpResponse<String> r = send(request("/resources/checker/service/deployment").header("Authorization", basic("creator", "")));
		assertEquals(200, r.statusCode());
		// With (?s) the dots also match newlines. web.xml must map to an array of a size in digits
		// and a 32-character upper-case hex digest.
		assertTrue(r.body().matches("(?s)\\{.*\"WEB-INF\":\\{.*\"web.xml\":\\[\\d+,\"[0-9A-F]{32}\"\\].*"));
		assertNotNull(r.headers().firstValue("x-request-id").orElse(null));

		// The same path without credentials answers 401.
		assertEquals(401, send(request("/resources/checker/service/deployment")).statusCode());
	}

	/** 028: a write on a protected path needs the X-Requested-With header and an allowed origin. */
	@Test
	void csrfFilterDeniesWritesWithoutTheHeaderOrFromAnotherOrigin() throws Exception {
		String path = "/resources/checker/service/deployment";
		// No X-Requested-With header: the filter refuses with 403.
		assertEquals(403, send(request(path).POST(form(""))).statusCode());
		// The header is present but the Origin is not allowed, so the answer is still 403.
		assertEquals(403, send(request(path).header("X-Requested-With", "x").header("Origin", "http://evil.example").POST(form(""))).statusCode());
		// With both the header and an allowed origin the filter lets the request through, and the
		// 405 comes from the endpoint, which does not take POST.
		assertEquals(405, send(request(path).header("X-Requested-With", "x").header("Origin", "http://localhost").POST(form(""))).statusCode());
	}
}
