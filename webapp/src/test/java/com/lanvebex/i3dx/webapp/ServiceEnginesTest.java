/*
 * Sends xMQL execute requests and snooper-engine queries to the running webapp and reads the two
 * monitoring logs whose paths RunningWebapp set as system properties. The xMQL tests share one
 * execute body that calls function xq, version hello, with who=web. The monitoring checks poll
 * their log for up to about five seconds, since entries may appear after the response returns.
 */
package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.basic;
import static com.lanvebex.i3dx.webapp.RunningWebapp.form;
import static com.lanvebex.i3dx.webapp.RunningWebapp.request;
import static com.lanvebex.i3dx.webapp.RunningWebapp.send;
import static com.lanvebex.i3dx.webapp.RunningWebapp.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** 053's servlet with 064's xMQL engine (/xmql) and 054's snooper engine (/i3dxservice), and 031's daemon. */
class ServiceEnginesTest {

	/**
	 * Function, version and the who parameter select the stored program and feed it; the reply is
	 * expected to carry "hello web".
	 */
	private static final String EXECUTE = "<execute xmlns=\"http://www.3ds.com/xmql/query\" function=\"xq\" version=\"hello\">"
			+ "<params><param name=\"who\">web</param></params></execute>";

	@Test
	void xmqlRunsTheStoredJavaScriptProgram() throws Exception {
		HttpResponse<String> r = send(request("/xmql/").header("Authorization", basic("jdoe", "s3cret"))
				.header("Content-Type", "application/xml").header("Accept", "application/json").POST(form(EXECUTE)));
		assertEquals(200, r.statusCode());
		assertTrue(r.body().startsWith("{\"xmql_response\"") && r.body().contains("hello web"), r.body());
		// The same body with Content-Type text/plain is refused with 415.
		assertEquals(415, send(request("/xmql/").header("Authorization", basic("jdoe", "s3cret"))
				.header("Content-Type", "text/plain").POST(form(EXECUTE))).statusCode());
	}

	@Test
	void monitoringAppenderWritesTheLastRecordOfEachServletRequest() throws Exception {
		assertEquals(200, send(request("/xmql/").header("Authorization", basic("jdoe", "s3cret"))
				.header("X-3DX-Request-Information", "classname=pkg_Hello,requestid=r42,classnameId=mon")
				.header("Content-Type", "application/xml").POST(form(EXECUTE))).statusCode());
		Path log = Path.of(System.getProperty("i3dx.monitoring.server.log"));
		// Polls up to 50 times at 100 ms, so at most about five seconds.
		for (int i = 0; i < 50 && !Files.readString(log).contains("mon:r42"); i++) {
			Thread.sleep(100);
		}
		List<String> lines = Files.readAllLines(log).stream().filter(l -> l.contains("\"requestId\":\"mon:r42\"")).toList();
		// Exactly one line must carry this requestId, with an endTime.
		assertEquals(1, lines.size(), Files.readString(log));
		assertTrue(lines.get(0).contains("\"serviceName\":\"Hello\"") && lines.get(0).contains("\"endTime\""), lines.get(0));
	}

	@Test
	void snooperEngineAddsAndChecksAFilter() throws Exception {
		String base = "/i3dxservice/service?scope=snooper&";
		HttpResponse<String> info = send(request(base + "snooperoperation=info").header("Authorization", basic("jdoe", "s3cret"))
				.header("Accept", "application/json"));
		assertEquals(200, info.statusCode());
		assertTrue(info.body().startsWith("{\"name\":\"snooper\""), info.body());
		send(request(base + "snooperfilteroperation=add&snooperfiltervalue=alice").header("Authorization", basic("jdoe", "s3cret")));
		assertTrue(send(request(base + "snooperfilteroperation=getcontent").header("Authorization", basic("jdoe", "s3cret")))
				.body().contains("alice"));
		// Without credentials the snooper engine answers 401.
		assertEquals(401, send(request(base + "snooperoperation=info")).statusCode());
	}

	@Test
	void snooperFilterAddsAUserWhoseNameIsPartOfAListedOne() throws Exception {
		String base = "/i3dxservice/service?scope=snooper&snooperfilteroperation=";
		// bobby is added first, so bob must still be added even though it is part of a listed
		// name; each entry shows between semicolons.
		send(request(base + "add&snooperfiltervalue=bobby").header("Authorization", basic("jdoe", "s3cret")));
		send(request(base + "add&snooperfiltervalue=bob").header("Authorization", basic("jdoe", "s3cret")));
		String content = send(request(base + "getcontent").header("Authorization", basic("jdoe", "s3cret"))).body();
		assertTrue(content.contains(";bobby;") && content.contains(";bob;"), content);
	}

	@Test
	void monitoringDaemonLogsTheParsedMonitorServerResult() throws Exception {
		// url("/") starts the webapp if no earlier test did, so the daemon runs and writes to the
		// kernel monitoring log polled below.
		url("/");
		Path log = Path.of(System.getProperty("i3dx.monitoring.log"));
		for (int i = 0; i < 50 && Files.readString(log).isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(Files.readString(log).contains("\"threads\""), Files.readString(log));
	}
}
