package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.basic;
import static com.lanvebex.i3dx.webapp.RunningWebapp.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line mains, run as their README lines run them, against the running webapp. */
class CommandLineClientsTest {

	/**
	 * Starts main in a fresh JVM of the running Java with this test's class path, so every
	 * module's main is reachable. Stderr is merged into stdout, so one read gets all the output.
	 */
	static Process run(String main, String... args) throws Exception {
		// Four fixed slots (java, -cp, the class path, main) come first and the arguments follow.
		// Two arguments give an array of 6.
		String[] cmd = new String[args.length + 4];
		cmd[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = main;
		System.arraycopy(args, 0, cmd, 4, args.length);
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	/**
	 * Reads until the process closes its output, so callers read it before waitFor.
	 */
	static String output(Process p) throws Exception {
		return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** 042: the generic client sends a request with the given headers and dumps the answer. */
	@Test
	void requesterClientGetsTheDeploymentTree() throws Exception {
		Process p = run("com.lanvebex.i3dx.requester.client.Client", "-u", url("/resources/checker/service/deployment"), "-m", "get",
				"--headers", "{\"Authorization\":\"" + basic("creator", "") + "\"}", "--dump-statuscode", "--dump-body");
		String out = output(p);
		assertEquals(0, p.waitFor(), out);
		assertTrue(out.contains("200") && out.contains("\"WEB-INF\""), out);
	}

	/** 042: a request that cannot be sent ends the client with a failure code. */
	@Test
	void requesterClientFailsWhenNothingAnswers() throws Exception {
		int port;
		// Port 0 lets the system pick a free port. Closing the socket at once leaves nothing
		// listening there, so the client's request cannot be sent.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Process p = run("com.lanvebex.i3dx.requester.client.Client", "-u", "http://localhost:" + port + "/", "-m", "get");
		String out = output(p);
		assertEquals(1, p.waitFor(), out);
	}

	/** 032: the monitor client posts to MonitorServer2's /run, which writes monitorServer.log. */
	@Test
	void monitorServerClientWritesTheLog(@TempDir Path dir) throws Exception {
		Process p = run("com.lanvebex.i3dx.monitorserver.MonitorMain", "-url", url("/resources/MonitorServer2/run"), "-login", "jdoe",
				"-password", "s3cret", "-outputdir", dir.toString());
		String out = output(p);
		assertEquals(0, p.waitFor(), out);
		assertTrue(Files.readString(dir.resolve("monitorServer.log")).contains("MONITOR SERVER"), out);
	}
}
