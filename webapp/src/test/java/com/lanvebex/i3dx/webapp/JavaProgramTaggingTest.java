/*
 * Registers a Java program and a JavaScript program in the running webapp's kernel, then posts an
 * xMQL execute request that runs the script. The script calls the Java program twice through
 * JPO.invoke: first to add a tag inside a committed transaction, then to read it back. It writes
 * each result under a label, and the test looks for both labels in the JSON reply. The program
 * names registered here must match the names that the script and the request use.
 */
package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.basic;
import static com.lanvebex.i3dx.webapp.RunningWebapp.form;
import static com.lanvebex.i3dx.webapp.RunningWebapp.mql;
import static com.lanvebex.i3dx.webapp.RunningWebapp.request;
import static com.lanvebex.i3dx.webapp.RunningWebapp.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** A script run by the xMQL engine calls 045's Taggingservices as the kernel calls a Java program (JPO, 059's JavaIntegrationWrapper). */
class JavaProgramTaggingTest {

	/**
	 * The script calls the Java program's invoke method with a method name and two parallel string
	 * arrays of field names and values, keeping element 0 of the returned array. The PUT sits
	 * between startTransaction(true) and commitTransaction, and the GET runs only after the
	 * commit.
	 */
	private static final String JS = String.join("\n",
			"proc.declareParameters(['subject']);",
			"var JPO = Java.type('matrix.db.JPO');",
			"function call(method, names, values) {",
			"  return JPO.invoke(mql.getContext(), 'I3DXTaggingservices', null, 'invoke', Java.to([method,",
			"      Java.to(names, 'java.lang.String[]'), Java.to(values, 'java.lang.String[]')], 'java.lang.Object[]'), null)[0];",
			"}",
			"mql.startTransaction(true);",
			"proc.write('put', call('PUT', ['subject', 'predicate', 'literalValue'], [subject, 'ds6w:what', 'Red']), null);",
			"mql.commitTransaction();",
			"proc.write('get', call('GET', ['subject'], [subject]), null);");

	@Test
	void aScriptCreatesAndFindsATagThroughTheJavaProgram() throws Exception {
		// This program name is the one the script hands to JPO.invoke, and its code is the class
		// name of the tagging service.
		mql("add program $1 java code $2", "I3DXTaggingservices", "com.lanvebex.i3dx.rest.service.integration.Taggingservices");
		// The name tag.jpo matches the function and version attributes of the execute request
		// below, and the isjavascriptprogram property marks its code as script.
		mql("add program $1 javascript code $2 property isjavascriptprogram value true", "tag.jpo", JS);
		// nanoTime makes the subject unique for each run, so a tag left by an earlier run on the
		// same kernel cannot satisfy the GET check.
		String subject = "pid:jpo" + System.nanoTime();
		HttpResponse<String> r = send(request("/xmql/").header("Authorization", basic("jdoe", "s3cret"))
				.header("Content-Type", "application/xml").header("Accept", "application/json")
				.POST(form("<execute xmlns=\"http://www.3ds.com/xmql/query\" function=\"tag\" version=\"jpo\"><params>"
						+ "<param name=\"subject\">" + subject + "</param></params></execute>")));
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().contains("\"label\": \"put\"") && r.body().contains("Red"), r.body());
		// (?s) lets .* cross line breaks, so the get output may span several lines, but it must
		// name the subject and then the literal, in that order.
		assertTrue(r.body().matches("(?s).*\"label\": \"get\", \"output\": .*" + subject + ".*Red.*"), r.body());
	}
}
