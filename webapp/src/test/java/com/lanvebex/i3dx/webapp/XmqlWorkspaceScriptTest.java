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

/** A stored script run by the xMQL engine (/xmql) checks a part into a workspace, commits it and loads it back through 063. */
class XmqlWorkspaceScriptTest {

	private static final String JS = String.join("\n",
			"proc.declareParameters(['ws', 'name']);",
			"var A = Java.type('com.lanvebex.i3dx.api.contenttracker.WSIAdminServices');",
			"var W = Java.type('com.lanvebex.i3dx.api.contenttracker.WSIWorkspace');",
			"var CT = 'com.lanvebex.i3dx.web.contenttracker.';",
			"var Q = mql.RETURN_RESULT | mql.SILENT;",
			"mql.execute('c', 'add bus VPMReference $1 A policy VPLM_SMB vault vplm', [name], Q);",
			"var pid = mql.execute('p', 'print bus VPMReference $1 A select physicalid dump', [name], Q).result;",
			"A.createWorkspace(mql.getContext(), ws);",
			"var repo = A.createRepo(mql.getContext(), 'repo-' + ws);",
			"var w = new W(mql.getContext(), ws);",
			"Java.type(CT + 'CheckIn').run(mql, proc.getResultBlockWriter('checkin'),",
			"    JSON.stringify([{kind: 'BO', physicalid: pid, repositoryid: repo, type: 'VPMReference'}]), null, null, w);",
			"var stamp = mql.execute('s', 'print bus $1 select $2 dump', [pid, 'cestamp'], Q).result;",
			"Java.type(CT + 'CommitWorkspace').run(mql, proc.getResultBlockWriter('commit'), w,",
			"    JSON.stringify([{contentid: pid, cestamp: stamp}]));",
			"Java.type(CT + 'Load').run(mql, proc.getResultBlockWriter('load'), new W(mql.getContext(), ws),",
			"    Java.to([pid], 'java.util.List'), Java.to([], 'java.util.List'), Java.to(['type'], 'java.util.List'), Java.to([], 'java.util.List'));");

	@Test
	void storedScriptChecksInCommitsAndLoadsAWorkspace() throws Exception {
		mql("add program $1 javascript code $2 property isjavascriptprogram value true", "ws.round", JS);
		String name = "xw" + System.nanoTime();
		HttpResponse<String> r = send(request("/xmql/").header("Authorization", basic("jdoe", "s3cret"))
				.header("Content-Type", "application/xml").header("Accept", "application/json")
				.POST(form("<execute xmlns=\"http://www.3ds.com/xmql/query\" function=\"ws\" version=\"round\"><params>"
						+ "<param name=\"ws\">ws-" + name + "</param><param name=\"name\">" + name + "</param></params></execute>")));
		assertEquals(200, r.statusCode(), r.body());
		String pid = mql("print bus VPMReference $1 A select physicalid dump", name);
		assertTrue(r.body().contains("{\"label\": \"checkin\", \"output\": {\"created\":[{\"contentid\":\"" + pid
				+ "\",\"physicalid\":\"" + pid + "\"}]}}, {\"label\": \"commit\", \"output\": {}}, {\"label\": \"load\", "
				+ "\"output\": [{\"kind\":\"BUS\",\"selectdata\":{\"type\":\"VPMReference\"}}]}"), r.body());
	}
}
