package com.lanvebex.i3dx.rest.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.rest.security.HashUtil;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Kernel;

/** The /resources/6w Modeler on an embedded Jetty, called over HTTP with a Basic Authorization header. */
class TagsRestTest {

	private static Server server;
	private static String base;
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	private static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("alice:pw".getBytes(StandardCharsets.UTF_8));

	@BeforeAll
	static void start() throws Exception {
		Kernel.get().putPerson("alice", "pw", false);
		server = new Server(0);
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.setContextPath("/");
		ctx.addServlet(new ServletHolder(new ServletContainer(ResourceConfig.forApplication(new ApplicationConfig()))),
				"/resources/6w/*");
		server.setHandler(ctx);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/resources/6w";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/** A business object of the kernel, named by a subject URI that the local (MQL) access check reads. */
	private static String newSubject() throws Exception {
		Context c = new Context("", "creator", "");
		BusinessObject bo = new BusinessObject("Part", "p" + System.nanoTime(), "A", "vplm");
		bo.create(c, "Part");
		return "pid:" + bo.getObjectId();
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", AUTH)
				.header("Content-Type", "application/json").header("Accept", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		for (int i = 0; i < headers.length; i += 2) {
			b.setHeader(headers[i], headers[i + 1]);
		}
		return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String tagBody(String subject, String literal) {
		return "{\"tag\":[{\"subject\":[{\"uri\":\"" + subject + "\",\"dataSource\":\"3DSpace\"}],\"predicate\":\"ds6w:what\","
				+ "\"ownership\":{\"user\":\"alice\",\"organization\":\"Company\",\"project\":\"Standard\"},\"object\":{\"literal\":\"" + literal + "\"}}]}";
	}

	private static String create(String subject, String literal) throws Exception {
		HttpResponse<String> r = send("PUT", "/tags", tagBody(subject, literal));
		assertEquals(201, r.statusCode(), r.body());
		return jakarta.json.Json.createReader(new java.io.StringReader(r.body())).readObject().getJsonArray("data")
				.getJsonObject(0).getJsonArray("tag").getJsonObject(0).getString("id");
	}

	@Test
	void createThenSearchReadAndDeleteByFilter() throws Exception {
		String subject = newSubject();
		String id = create(subject, "Red");

		HttpResponse<String> found = send("GET", "/tags?subject=" + enc(subject), null);
		assertEquals(200, found.statusCode());
		assertTrue(found.body().contains(id) && found.body().contains("Red"), found.body());

		HttpResponse<String> one = send("GET", "/tags/" + id, null);
		assertEquals(200, one.statusCode());
		assertTrue(one.body().contains(subject), one.body());

		HttpResponse<String> del = send("POST", "/tags/delete",
				"{\"tag\":[{\"subject\":[{\"uri\":\"" + subject + "\"}],\"predicate\":\"ds6w:what\",\"object\":{\"literal\":\"Red\"}}]}");
		assertEquals(204, del.statusCode(), del.body());
		assertTrue(!send("GET", "/tags?subject=" + enc(subject), null).body().contains(id));
	}

	@Test
	void searchByPostAndAsXml() throws Exception {
		String subject = newSubject();
		String id = create(subject, "Blue");
		HttpResponse<String> post = send("POST", "/tags", "{\"tag\":[{\"subject\":[{\"uri\":\"" + subject + "\"}]}]}");
		assertEquals(200, post.statusCode());
		assertTrue(post.body().contains(id), post.body());

		HttpResponse<String> xml = send("GET", "/tags?subject=" + enc(subject), null, "Accept", "application/xml");
		assertEquals(200, xml.statusCode(), xml.body());
		assertTrue(xml.body().startsWith("<?xml") && xml.body().contains("Blue"), xml.body());
	}

	@Test
	void deleteByQueryNeedsAWholeTriple() throws Exception {
		String subject = newSubject();
		String id = create(subject, "Green");
		assertEquals(400, send("DELETE", "/tags?subject=" + enc(subject), null).statusCode());
		assertEquals(204, send("DELETE", "/tags?subject=" + enc(subject) + "&predicate=ds6w:what&literalValue=Green", null)
				.statusCode());
		assertEquals(404, send("GET", "/tags/" + id, null).statusCode());
	}

	@Test
	void serverToServerDeleteTakesPartialFiltersWhenSigned() throws Exception {
		String subject = newSubject();
		create(subject, "Black");
		String query = "subject=" + subject;
		assertEquals(401, send("DELETE", "/tags/server2server?" + "subject=" + enc(subject), null,
				"6WTagsSecuritySignature", "wrong").statusCode());
		assertEquals(204, send("DELETE", "/tags/server2server?" + "subject=" + enc(subject), null,
				"6WTagsSecuritySignature", HashUtil.synchroSecurity(query)).statusCode());
		assertTrue(send("GET", "/tags?subject=" + enc(subject), null).body().contains("\"results\":0"));
	}

	@Test
	void requestRules() throws Exception {
		assertEquals(400, send("GET", "/tags", null).statusCode());
		assertEquals(400, send("GET", "/tags?literalValue=a&object=b", null).statusCode());
		HttpResponse<String> anonymous = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/tags?predicate=x")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(401, anonymous.statusCode());
		HttpResponse<String> noAccess = send("PUT", "/tags", tagBody("pid:NOSUCHOBJECT", "Red"));
		assertEquals(400, noAccess.statusCode());
		assertTrue(noAccess.body().contains("Subject not found"), noAccess.body());
	}

	@Test
	void monitoringPingSignsInWithTheEncryptedPassword() throws Exception {
		Key k = new SecretKeySpec("REPLACE_ME_KEY16".getBytes(StandardCharsets.UTF_8), "AES");
		Cipher c = Cipher.getInstance("AES");
		c.init(Cipher.ENCRYPT_MODE, k);
		String pwd = Base64.getEncoder().encodeToString(c.doFinal("pw".getBytes(StandardCharsets.UTF_8)));
		HttpResponse<String> ok = send("GET", "/monitoring/ping?userid=alice&pwd=" + enc(pwd), null);
		assertTrue(ok.body().contains("\"OK\""), ok.body());
		HttpResponse<String> ko = send("GET", "/monitoring/ping?userid=nobody&pwd=" + enc(pwd), null);
		assertTrue(ko.body().contains("\"KO\""), ko.body());
	}
}
