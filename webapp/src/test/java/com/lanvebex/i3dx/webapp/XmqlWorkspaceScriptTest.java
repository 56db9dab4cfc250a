/*
 * Stores JavaScript programs in the database through the mql helper, runs them over HTTP through
 * the xMQL endpoint, and checks the JSON reply for labelled result blocks. Each test saves its
 * script as program "ws.<version>" and derives part and workspace names from System.nanoTime(). It
 * then calls execute, which posts the parameters as XML and requires status 200. Each script names
 * its result blocks ('checkin', 'commit', 'load'), and the assertions match those labels in the
 * order the script writes them.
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

/** Stored scripts run by the xMQL engine (/xmql) check parts into workspaces, commit, refresh and load them (063); the pom runs them again on the kernel flat tables. */
class XmqlWorkspaceScriptTest {

	/**
	 * Creates a part and reads its physicalid, then creates a workspace and a repository and
	 * checks the part in as a BO entry through the CheckIn class. The part's cestamp is read only
	 * after check-in and passed to CommitWorkspace. Load then runs on a fresh workspace handle,
	 * with the part id in its first list and 'type' in its third, which matches the selectdata in
	 * the expected output.
	 */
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
		// The program name must be "ws." plus the version that execute sends, because the request
		// names function ws and version round.
		mql("add program $1 javascript code $2 property isjavascriptprogram value true", "ws.round", JS);
		// The nanoTime suffix gives each run its own part and workspace names, so earlier runs do
		// not collide with this one.
		String name = "xw" + System.nanoTime();
		// Parameters go in name/value pairs: ws becomes "ws-xw…" and name is the bare part name
		// the script creates.
		HttpResponse<String> r = execute("round", "ws", "ws-" + name, "name", name);
		// Reads the physicalid again outside the script, because the expected checkin block
		// repeats it as both contentid and physicalid.
		String pid = mql("print bus VPMReference $1 A select physicalid dump", name);
		// The three blocks must appear in order, and the commit output must be empty; a part
		// loaded with only the type select yields kind BUS and type VPMReference.
		assertTrue(r.body().contains("{\"label\": \"checkin\", \"output\": {\"created\":[{\"contentid\":\"" + pid
				+ "\",\"physicalid\":\"" + pid + "\"}]}}, {\"label\": \"commit\", \"output\": {}}, {\"label\": \"load\", "
				+ "\"output\": [{\"kind\":\"BUS\",\"selectdata\":{\"type\":\"VPMReference\"}}]}"), r.body());
	}

	/**
	 * Checks a part into workspace src, commits it, and attaches it to ws from src. It then checks
	 * in a delete of everything loadWorkspace returns for src and commits again. Finally it
	 * refreshes ws from src through ws's workspace tag and loads the part in ws, so the load shows
	 * whether the deletion carried over.
	 */
	private static final String REFRESH_JS = String.join("\n",
			"proc.declareParameters(['src', 'ws', 'name']);",
			"var A = Java.type('com.lanvebex.i3dx.api.contenttracker.WSIAdminServices');",
			"var W = Java.type('com.lanvebex.i3dx.api.contenttracker.WSIWorkspace');",
			"var ctx = mql.getContext();",
			"mql.execute('c', 'add bus VPMReference $1 A policy VPLM_SMB vault vplm', [name], mql.RETURN_RESULT | mql.SILENT);",
			"var pid = mql.execute('p', 'print bus VPMReference $1 A select physicalid dump', [name], mql.RETURN_RESULT | mql.SILENT).result;",
			"A.createWorkspace(ctx, src);",
			"A.createWorkspace(ctx, ws);",
			"var s = new W(ctx, src);",
			"s.checkInBusCreation(ctx, pid, 'VPMReference', A.createRepo(ctx, 'repo-' + src), null);",
			"s.commitAll(ctx);",
			"new W(ctx, ws).attachObjects(ctx, Java.to([pid], 'java.util.List'), src);",
			"s.checkInDelete(ctx, Java.type('com.lanvebex.i3dx.api.contenttracker.WSILoadServices').loadWorkspace(ctx, s));",
			"s.commitAll(ctx);",
			"var tag = Java.type('com.lanvebex.i3dx.core.workspace.engine.I3DXWorkspaceEngine').loadWorkspaceTag(ctx, ws).get();",
			"new (Java.type('com.lanvebex.i3dx.core.workspace.engine.I3DXWorkspaceRefreshOp'))(tag, src).execute(ctx);",
			"Java.type('com.lanvebex.i3dx.web.contenttracker.Load').run(mql, proc.getResultBlockWriter('load'), new W(ctx, ws),",
			"    Java.to([pid], 'java.util.List'), Java.to([], 'java.util.List'), Java.to(['type'], 'java.util.List'), Java.to([], 'java.util.List'));");

	@Test
	void aDeletionCommittedInOneWorkspaceRefreshesAnother() throws Exception {
		mql("add program $1 javascript code $2 property isjavascriptprogram value true", "ws.refresh", REFRESH_JS);
		String name = "xr" + System.nanoTime();
		// Workspace names differ by prefix, "src-" and "ws-", so both share one suffix but never
		// clash.
		HttpResponse<String> r = execute("refresh", "src", "src-" + name, "ws", "ws-" + name, "name", name);
		// the refresh takes the deletion: the part is no longer in the other workspace
		assertTrue(r.body().contains("\"result\": [{\"label\": \"load\", \"output\": []}]}, \"footer\": {\"elapsed_ms\""), r.body());
	}

	/**
	 * Checks in two BOs and a REL between them in one batch, with the REL's fromcontentid and
	 * tocontentid pointing at the two BO ids. Load gets an empty first list and the relationship
	 * id in its second list.
	 */
	private static final String REL_JS = String.join("\n",
			"proc.declareParameters(['ws', 'a', 'r', 'b']);",
			"var A = Java.type('com.lanvebex.i3dx.api.contenttracker.WSIAdminServices');",
			"var CT = 'com.lanvebex.i3dx.web.contenttracker.';",
			"A.createWorkspace(mql.getContext(), ws);",
			"var repo = A.createRepo(mql.getContext(), 'repo-' + ws);",
			"var w = new (Java.type('com.lanvebex.i3dx.api.contenttracker.WSIWorkspace'))(mql.getContext(), ws);",
			"Java.type(CT + 'CheckIn').run(mql, proc.getResultBlockWriter('checkin'), JSON.stringify([",
			"    {kind: 'BO', physicalid: a, repositoryid: repo, type: 'VPMReference'}, {kind: 'BO', physicalid: b, repositoryid: repo, type: 'VPMReference'},",
			"    {kind: 'REL', physicalid: r, repositoryid: repo, type: 'VPMInstance', fromcontentid: a, fromtype: 'VPMReference', tocontentid: b, totype: 'VPMReference'}]), null, null, w);",
			"Java.type(CT + 'Load').run(mql, proc.getResultBlockWriter('load'), w, Java.to([], 'java.util.List'), Java.to([r], 'java.util.List'),",
			"    Java.to([], 'java.util.List'), Java.to(['type'], 'java.util.List'));");

	/** With PPRIME_FORCE_FLATTABLE_IMPL set (the pom's flat-tables run), a workspace created before the first check-in. */
	@Test
	void aRelationshipCheckedInAfterTheWorkspaceIsCreatedLoads() throws Exception {
		mql("add program $1 javascript code $2 property isjavascriptprogram value true", "ws.rel", REL_JS);
		String name = "xl" + System.nanoTime();
		mql("add bus VPMReference $1 A policy VPLM_SMB vault vplm", name + "a");
		mql("add bus VPMReference $1 A policy VPLM_SMB vault vplm", name + "b");
		mql("connect bus VPMReference $1 A relationship VPMInstance to VPMReference $2 A", name + "a", name + "b");
		// With the single connection made above, the dump reads "aId,relId,bId"; for example
		// "1.2,3.4,5.6" gives a=1.2, r=3.4, b=5.6. A second connection from a would add fields and
		// shift this mapping.
		String[] id = mql("print bus VPMReference $1 A select id from.id from.to.id dump", name + "a").split(",");
		HttpResponse<String> r = execute("rel", "ws", "ws-" + name, "a", id[0], "r", id[1], "b", id[2]);
		// Only the relationship is loaded, so the load block holds a single REL entry typed
		// VPMInstance.
		assertTrue(r.body().contains("{\"label\": \"load\", \"output\": [{\"kind\":\"REL\",\"selectdata\":{\"type\":\"VPMInstance\"}}]}"), r.body());
	}

	/** Runs the stored program ws.<version> through /xmql with the given parameter names and values. */
	private static HttpResponse<String> execute(String version, String... params) throws Exception {
		StringBuilder p = new StringBuilder();
		// Reads params two at a time; an odd count throws ArrayIndexOutOfBoundsException on
		// params[i + 1].
		for (int i = 0; i < params.length; i += 2) {
			// Names and values are inserted into the XML unescaped, so they must not contain
			// markup characters.
			p.append("<param name=\"").append(params[i]).append("\">").append(params[i + 1]).append("</param>");
		}
		// Sends the body as XML and asks for JSON, which is the format the callers' contains
		// checks match against.
		HttpResponse<String> r = send(request("/xmql/").header("Authorization", basic("jdoe", "s3cret"))
				.header("Content-Type", "application/xml").header("Accept", "application/json")
				.POST(form("<execute xmlns=\"http://www.3ds.com/xmql/query\" function=\"ws\" version=\"" + version + "\"><params>"
						+ p + "</params></execute>")));
		// Puts the response body in the failure message, so a server error shows its text before
		// any content assertion runs.
		assertEquals(200, r.statusCode(), r.body());
		return r;
	}
}
