/*
 * Exercises the versioning resource as a person created in @BeforeAll: repositories, branches,
 * check-in and commit, compare, merge, dependencies, sessions and snapshots. call sends JSON with
 * Basic credentials, and json asserts 200 and parses the answer. repoWithCommit creates a
 * repository, checks one content into the staging iteration of its main branch and commits it,
 * returning repoId, branchId and commit id for the tests to build on. Each test makes its own
 * repositories, and session and snapshot names carry System.nanoTime.
 */
package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.basic;
import static com.lanvebex.i3dx.webapp.RunningWebapp.mql;
import static com.lanvebex.i3dx.webapp.RunningWebapp.request;
import static com.lanvebex.i3dx.webapp.RunningWebapp.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.StringReader;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jakarta.json.Json;
import jakarta.json.JsonObject;

/** 061: /resources/pprimeVersioning (repositories, sessions, snapshots), as the person vera (password pw). */
class VersioningTest {

	@BeforeAll
	static void person() throws Exception {
		mql("add person vera password pw");
	}

	private static HttpResponse<String> call(String method, String path, String body) throws Exception {
		// path is relative to the resource root; a null body sends none.
		return send(request("/resources/pprimeVersioning/" + path).header("Authorization", basic("vera", "pw"))
				.header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)));
	}

	/**
	 * Fails the test with the body as message unless the status is 200.
	 */
	private static JsonObject json(HttpResponse<String> r) {
		assertEquals(200, r.statusCode(), r.body());
		return Json.createReader(new StringReader(r.body())).readObject();
	}

	/**
	 * An iteration reference: repository, branch, and either a commit id or a system tag such as
	 * SYSTAG:STAGING.
	 */
	private static String iteration(String repoId, String branchId, String ref) {
		return "{\"repoId\":\"" + repoId + "\",\"branchId\":\"" + branchId + "\",\"iterationRef\":\"" + ref + "\"}";
	}

	/** Checks the content in on the branch and commits it; gives the commit id. */
	private static String commit(String repoId, String branchId, String change) throws Exception {
		// Check-in writes to the staging iteration, and the commit turns it into a commit whose id
		// the answer gives as parentCommitId of its first iteration.
		json(call("POST", "repos/" + repoId + "/branch/" + branchId + "/iteration/SYSTAG:STAGING/checkin", change));
		return json(call("POST", "repos/commit", "{\"comment\":\"c\",\"iterations\":[" + iteration(repoId, branchId, "SYSTAG:STAGING")
				+ "]}")).getJsonArray("iterations").getJsonObject(0).getString("parentCommitId");
	}

	/** A new repository with one content committed on its main branch: repoId, branchId and the commit id. */
	private static String[] repoWithCommit(String pid, String cid) throws Exception {
		// The creation answer holds repoId and mainBranchId.
		JsonObject repo = json(call("POST", "repos", "{\"name\":\"r\",\"contentType\":\"CAD\",\"mainBranchName\":\"main\"}"));
		String repoId = repo.getString("repoId"), branchId = repo.getString("mainBranchId");
		return new String[] { repoId, branchId,
				commit(repoId, branchId, "{\"created\":[{\"physicalId\":\"" + pid + "\",\"contentId\":\"" + cid + "\"}]}") };
	}

	private static JsonObject headContent(String repoId, String branchId) throws Exception {
		// Checks out the head of the branch and returns its first content entry.
		return json(call("POST", "repos/" + repoId + "/branch/" + branchId + "/iteration/SYSTAG:HEAD/checkout", "{}"))
				.getJsonArray("content").getJsonObject(0);
	}

	@Test
	void contentCheckedInAndCommittedIsReadBackFromTheHead() throws Exception {
		String[] r = repoWithCommit("P1", "C1");
		assertEquals("P1", headContent(r[0], r[1]).getString("physicalId"));
		assertEquals("C1", headContent(r[0], r[1]).getString("contentId"));
	}

	@Test
	void aBranchIsComparedAndMergedBack() throws Exception {
		String[] r = repoWithCommit("P1", "C1");
		// Branching from the first commit r[2] creates the dev branch.
		String dev = json(call("POST", "repos/" + r[0] + "/branch/" + r[1] + "/iteration/" + r[2] + "/branch",
				"{\"targetBranchName\":\"dev\",\"intent\":\"fix\"}")).getString("branchId");
		// The same contentId gets the new physicalId P2 on dev.
		String devCommit = commit(r[0], dev, "{\"updated\":[{\"physicalId\":\"P2\",\"contentId\":\"C1\"}]}");

		// Compares main's commit with dev's commit; the first row gives the physical id on each
		// side.
		JsonObject diff = json(call("POST", "repos/compare", "{\"sourceIteration\":" + iteration(r[0], r[1], r[2])
				+ ",\"targetIteration\":" + iteration(r[0], dev, devCommit) + "}")).getJsonArray("content").getJsonObject(0);
		assertEquals("P1", diff.getString("sourcePid"));
		assertEquals("P2", diff.getString("targetPid"));

		// Merging dev's commit into main moves main's head to P2.
		json(call("POST", "repos/" + r[0] + "/branch/" + dev + "/iteration/" + devCommit + "/merge",
				"{\"targetBranchId\":\"" + r[1] + "\",\"comment\":\"merge\"}"));
		assertEquals("P2", headContent(r[0], r[1]).getString("physicalId"));
	}

	@Test
	void dependenciesAreListedWithTheHeadOfEachRepository() throws Exception {
		String[] a = repoWithCommit("PA", "CA");
		String[] b = repoWithCommit("PB", "CB");
		// Records that repository a depends on b.
		assertEquals(201, call("PUT", "repos/" + a[0] + "/dependency/" + b[0], null).statusCode());

		// With level -1 and SYSTAG:HEAD the answer has two entries; the first points from a to b
		// and carries a's head commit.
		JsonObject deps = json(call("GET", "repos/" + a[0] + "/dependencies?level=-1&iterationCriteria=SYSTAG:HEAD", null));
		assertEquals(2, deps.getJsonArray("result").size());
		JsonObject first = deps.getJsonArray("result").getJsonObject(0);
		assertEquals(b[0], first.getJsonArray("to").getString(0));
		assertEquals(a[2], first.getJsonObject("commitRef").getString("iterationRef"));
	}

	@Test
	void aSessionKeepsOneEntryPerRepository() throws Exception {
		String[] r = repoWithCommit("P1", "C1");
		String name = "s" + System.nanoTime();
		assertEquals(201, call("PUT", "sessions/" + name, null).statusCode());
		assertEquals(201, call("PUT", "sessions/" + name + "/repo/" + r[0] + "/branch/" + r[1] + "/iteration/" + r[2], null).statusCode());
		assertEquals(r[2], json(call("GET", "sessions/" + name, null)).getJsonArray("content").getJsonObject(0).getString("iterationRef"));
		// The entry is removed by repository, whatever branch and iteration follow in the path,
		// leaving the session empty.
		assertEquals(200, call("DELETE", "sessions/" + name + "/repo/" + r[0] + "/branch/x/iteration/y", null).statusCode());
		assertEquals(0, json(call("GET", "sessions/" + name, null)).getJsonArray("content").size());
	}

	@Test
	void aSnapshotTakesTheHeadOfTheBranch() throws Exception {
		String[] r = repoWithCommit("P1", "C1");
		String name = "snap" + System.nanoTime();
		// The snapshot takes SYSTAG:HEAD of branch main of the repository, so it reads back with
		// the commit id r[2].
		assertEquals(201, call("POST", "snapshots/" + name, "{\"iterations\":[{\"iterationCriteria\":\"SYSTAG:HEAD\","
				+ "\"branchCriteria\":\"main\",\"repoCriteria\":[\"" + r[0] + "\"]}]}").statusCode());
		assertEquals(r[2], json(call("GET", "snapshots/" + name, null)).getJsonArray("content").getJsonObject(0).getString("iterationRef"));
	}

	@Test
	void refusedRequestsAnswerWithTheirStatusAndKeepNothing() throws Exception {
		// No credentials give 401, and an empty iterations list gives 400.
		assertEquals(401, send(request("/resources/pprimeVersioning/repos/commit").POST(HttpRequest.BodyPublishers.ofString("{}")))
				.statusCode());
		assertEquals(400, call("POST", "repos/commit", "{\"comment\":\"c\",\"iterations\":[]}").statusCode());
		String[] r = repoWithCommit("P1", "C1");
		// Merging from the staging tag and checking out an unknown iteration are refused with 400;
		// an unknown repository answers 500 with a body.
		assertEquals(400, call("POST", "repos/" + r[0] + "/branch/" + r[1] + "/iteration/SYSTAG:STAGING/merge",
				"{\"targetBranchId\":\"" + r[1] + "\",\"comment\":\"m\"}").statusCode());
		assertEquals(400, call("POST", "repos/" + r[0] + "/branch/" + r[1] + "/iteration/NOPE/checkout", "{}").statusCode());
		HttpResponse<String> unknown = call("POST", "repos/X/branch/" + r[1] + "/iteration/SYSTAG:STAGING/checkin", "{}");
		assertEquals(500, unknown.statusCode());
		assertFalse(unknown.body().isEmpty());
		// Adding an entry to a session that was never created is refused with 400.
		assertEquals(400, call("PUT", "sessions/none/repo/" + r[0] + "/branch/" + r[1] + "/iteration/" + r[2], null).statusCode());
		// only SYSTAG:HEAD is taken: a snapshot with another iteration is refused and nothing of it kept
		String head = "{\"iterationCriteria\":\"%s\",\"branchCriteria\":\"main\",\"repoCriteria\":[\"" + r[0] + "\"]}";
		assertEquals(400, call("POST", "snapshots/refused", "{\"iterations\":[" + head.formatted("SYSTAG:HEAD") + ","
				+ head.formatted("SYSTAG:STAGING") + "]}").statusCode());
		// Reading the refused snapshot fails with 500, as nothing of it was stored.
		assertEquals(500, call("GET", "snapshots/refused", null).statusCode());
	}
}
