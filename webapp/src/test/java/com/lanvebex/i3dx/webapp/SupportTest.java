package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.basic;
import static com.lanvebex.i3dx.webapp.RunningWebapp.mql;
import static com.lanvebex.i3dx.webapp.RunningWebapp.request;
import static com.lanvebex.i3dx.webapp.RunningWebapp.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 052/056: /resources/AppsMngtSupport, signed in through the CAS stand-in as a user named in SUPPORT_ACCESS. */
class SupportTest {

	@BeforeAll
	static void data() throws Exception {
		System.setProperty("MATRIXHOME", Path.of(SupportTest.class.getResource("/matrixhome/.cldusr").toURI()).getParent() + "/");
		mql("add person $1 password $2", "sup", "s1");
		mql("add bus $1 $2 - $3 $4", "Access Control", "SUPPORT_ACCESS", "Users", "sup,other");
	}

	static HttpResponse<String> get(String path) throws Exception {
		return send(request("/resources/AppsMngtSupport" + path).header("Authorization", basic("sup", "s1")));
	}

	@Test
	void pingAll() throws Exception {
		HttpResponse<String> r = get("/monitoring/v1/pingServices");
		System.out.println(r.statusCode() + " " + r.body());
		assertEquals(200, r.statusCode());
	}
}
