/*
 * Drives the access service over HTTP as two persons made once for the class, checking
 * collections, the sharing of collections and objects, and the lookup of persons. The class setup
 * makes both persons through mql. Each test then makes its own collection through ada and its own
 * parts through mql, so the tests share only the two persons and benPid. Every request goes
 * through call, which adds the JSON content type and basic credentials. json requires a 200 before
 * it parses, so a wrong status fails with the body shown. Refusals are checked first by status and
 * then by reading back that nothing changed.
 */
package com.lanvebex.i3dx.webapp;

import static com.lanvebex.i3dx.webapp.RunningWebapp.basic;
import static com.lanvebex.i3dx.webapp.RunningWebapp.mql;
import static com.lanvebex.i3dx.webapp.RunningWebapp.request;
import static com.lanvebex.i3dx.webapp.RunningWebapp.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jakarta.json.Json;
import jakarta.json.JsonObject;

/** 039: /resources/modeler/access, collections and sharing, as the persons ada and ben (password pw). */
class AccessCollectionsTest {

	/**
	 * Id of ben's Person object. The setup loop writes it on every pass and ben's row comes
	 * second, so ada's id is overwritten and the field ends holding ben's.
	 */
	private static String benPid;

	@BeforeAll
	static void persons() throws Exception {
		// Each row is login, first name, last name, and the rows are in that order so that benPid
		// ends as ben's.
		for (String[] p : new String[][] { { "ada", "Ada", "Byron" }, { "ben", "Benjamin", "Jones" } }) {
			// Every person gets the password pw, which call sends for whatever user it is given.
			mql("add person $1 password pw", p[0]);
			// The whole row is passed as the varargs array, so its three values fill $1 to $3. The
			// text returned for select id dump is kept as the object's id.
			benPid = mql("add bus Person $1 - policy Person vault vplm 'First Name' $2 'Last Name' $3 select id dump", p);
		}
	}

	/**
	 * A null user sends no Authorization header, which is how the 401 case in
	 * refusedRequestsChangeNothing is made. A null body sends no body at all.
	 */
	private static HttpResponse<String> call(String user, String method, String path, String body) throws Exception {
		HttpRequest.Builder b = request("/resources/modeler/access" + path).header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		return send(user == null ? b : b.header("Authorization", basic(user, "pw")));
	}

	private static JsonObject json(HttpResponse<String> r) {
		// Any status but 200 fails here with the body as the message, before any parsing is tried
		// on an error page.
		assertEquals(200, r.statusCode(), r.body());
		return Json.createReader(new StringReader(r.body())).readObject();
	}

	private static String newCollection(String title) throws Exception {
		// The title is put into the JSON unescaped, so it must hold no quote or backslash. The new
		// collection's pid is read from the answer.
		return json(call("ada", "POST", "/collection", "{\"title\":\"" + title + "\"}")).getString("pid");
	}

	private static String newPart(String name) throws Exception {
		// The part is made straight in the database, revision A, owned by ada, who then adds it to
		// collections and shares it through the service.
		return mql("add bus Part $1 A policy Part vault vplm owner ada select id dump", name);
	}

	@Test
	void collectionIsCreatedChangedAndDeleted() throws Exception {
		String pid = newCollection("Old");
		// contains compares whole JSON objects, so with select=title an entry must hold exactly
		// pid and title to match.
		assertTrue(json(call("ada", "GET", "/collection?select=title", null)).getJsonArray("collections")
				.contains(Json.createObjectBuilder().add("pid", pid).add("title", "Old").build()));
		// ben lists without select, and his list must not hold the bare pid entry of ada's
		// collection.
		assertFalse(json(call("ben", "GET", "/collection", null)).getJsonArray("collections")
				.contains(Json.createObjectBuilder().add("pid", pid).build()));
		String p1 = newPart("c1");
		String p2 = newPart("c2");
		// A single PATCH both renames the collection and edits its content, with p2 named in a
		// remove and in an add.
		assertEquals(200, call("ada", "PATCH", "/collection/pid:" + pid, "{\"title\":\"New\",\"content\":["
				+ "{\"operation\":\"remove\",\"objects\":[{\"pid\":\"" + p2 + "\"}]},"
				+ "{\"operation\":\"add\",\"objects\":[{\"pid\":\"" + p1 + "\"},{\"pid\":\"" + p2 + "\"}]}]}").statusCode());
		// Hands the collection to ben by his Person pid. ada still reads it on the next line, and
		// json would fail on anything but 200.
		assertEquals(200, call("ada", "PATCH", "/collection/pid:" + pid, "{\"owner\":{\"pid\":\"" + benPid + "\"}}").statusCode());
		// select is repeated to ask for several fields at once, and object comes back under the
		// key objects.
		JsonObject one = json(call("ada", "GET", "/collection/pid:" + pid + "?select=title&select=owner&select=object", null));
		assertEquals("New", one.getString("title"));
		// The owner is given as a nested object whose name is ben's login.
		assertEquals("ben", one.getJsonObject("owner").getString("name"));
		// adds run before removes, so c2, listed in both, ends up out
		assertEquals(Json.createArrayBuilder().add(Json.createObjectBuilder().add("pid", p1)).build(), one.getJsonArray("objects"));

		// ben, the owner now, deletes it
		assertEquals(200, call("ben", "DELETE", "/collection/pid:" + pid, null).statusCode());
		// Once the collection is deleted, both a read and a second delete of it answer 404.
		assertEquals(404, call("ben", "GET", "/collection/pid:" + pid, null).statusCode());
		assertEquals(404, call("ben", "DELETE", "/collection/pid:" + pid, null).statusCode());
	}

	@Test
	void shareACollectionAndAnObject() throws Exception {
		String pid = newCollection("Shared");
		// Here ben is named by login, and further on by Person pid; both forms reach the same
		// person. access and accesscontent are given separately, read and edit.
		assertEquals(200, call("ada", "PATCH", "/sharing/collection/pid:" + pid,
				"{\"persons\":[{\"name\":\"ben\",\"access\":\"read\",\"accesscontent\":\"edit\"}]}").statusCode());
		// Only ben is expected among the persons, so entry 0 is taken as his. select=firstname
		// adds his first name to the entry.
		JsonObject who = json(call("ada", "GET", "/sharing/collection/pid:" + pid + "?select=access&select=firstname", null))
				.getJsonArray("persons").getJsonObject(0);
		assertEquals("ben", who.getString("name"));
		assertEquals("Benjamin", who.getString("firstname"));
		assertEquals("read", who.getString("access"));
		// From ben's side the shared collection appears with its title and with both levels he was
		// given.
		assertTrue(json(call("ben", "GET", "/sharing/collection?select=title&select=access&select=accesscontent", null))
				.getJsonArray("collections").contains(Json.createObjectBuilder().add("pid", pid).add("title", "Shared")
						.add("access", "read").add("accesscontent", "edit").build()));
		// Setting both levels to none removes ben, which leaves the persons list on the next line
		// empty.
		assertEquals(200, call("ada", "PATCH", "/sharing/collection/pid:" + pid,
				"{\"persons\":[{\"pid\":\"" + benPid + "\",\"access\":\"none\",\"accesscontent\":\"none\"}]}").statusCode());
		assertTrue(json(call("ada", "GET", "/sharing/collection/pid:" + pid, null)).getJsonArray("persons").isEmpty());

		String part = newPart("s1");
		// An object share takes a single access level, with no accesscontent.
		assertEquals(200, call("ada", "PATCH", "/sharing/object/pid:" + part,
				"{\"persons\":[{\"pid\":\"" + benPid + "\",\"access\":\"edit\"}]}").statusCode());
		// select=access adds the level to each entry in ben's list of shared objects.
		assertTrue(json(call("ben", "GET", "/sharing/object?select=access", null)).getJsonArray("objects")
				.contains(Json.createObjectBuilder().add("pid", part).add("access", "edit").build()));
		// ben holds edit only, so he may not share further
		assertEquals(500, call("ben", "PATCH", "/sharing/object/pid:" + part,
				"{\"persons\":[{\"name\":\"ada\",\"access\":\"read\"}]}").statusCode());
	}

	@Test
	void aShareThatFailsHalfWayGrantsNothing() throws Exception {
		String pid = newCollection("Half");
		String part = newPart("h1");
		// the second "person" is a part, so the share fails after ben's grant was written
		assertEquals(500, call("ada", "PATCH", "/sharing/collection/pid:" + pid, "{\"persons\":[{\"pid\":\"" + benPid
				+ "\",\"access\":\"read\"},{\"pid\":\"" + part + "\",\"access\":\"read\"}]}").statusCode());
		// Read back as ada, the list is empty, so ben's grant written before the failure is gone
		// too.
		assertTrue(json(call("ada", "GET", "/sharing/collection/pid:" + pid, null)).getJsonArray("persons").isEmpty());
		// The same two-entry body, with the part itself as the second person, fails the same way
		// on the part's own sharing.
		assertEquals(500, call("ada", "PATCH", "/sharing/object/pid:" + part, "{\"persons\":[{\"pid\":\"" + benPid
				+ "\",\"access\":\"read\"},{\"pid\":\"" + part + "\",\"access\":\"read\"}]}").statusCode());
		assertTrue(json(call("ada", "GET", "/sharing/object/pid:" + part, null)).getJsonArray("persons").isEmpty());
	}

	@Test
	void findPersonsByPatternFirstNameNameOrPid() throws Exception {
		// A wildcard pattern finds ben by his login, and he must be the first hit.
		assertEquals("ben", json(call("ada", "GET", "/sharing/person?pattern=be*", null)).getJsonArray("persons")
				.getJsonObject(0).getString("name"));
		// His first name alone also finds him, and select=lastname adds the last name to the
		// entry.
		assertEquals("Jones", json(call("ada", "GET", "/sharing/person?pattern=Benjamin&select=lastname", null))
				.getJsonArray("persons").getJsonObject(0).getString("lastname"));
		// A bare path segment is read as a login and a pid: prefix as a Person id, and each answer
		// gives the other key.
		assertEquals(benPid, json(call("ada", "GET", "/sharing/person/ben", null)).getString("pid"));
		assertEquals("ben", json(call("ada", "GET", "/sharing/person/pid:" + benPid, null)).getString("name"));
	}

	@Test
	void refusedRequestsChangeNothing() throws Exception {
		String pid = newCollection("Kept");
		// No credentials at all.
		assertEquals(401, call(null, "GET", "/collection", null).statusCode());
		// An unknown select field is refused. So is title on shared objects, although collections
		// accept it.
		assertEquals(400, call("ada", "GET", "/collection?select=colour", null).statusCode());
		assertEquals(400, call("ada", "GET", "/sharing/object?select=title", null).statusCode());
		// A valid title comes with the unknown operation move. The title still reading Kept below
		// shows the whole PATCH is checked before anything is written.
		assertEquals(400, call("ada", "PATCH", "/collection/pid:" + pid,
				"{\"title\":\"Lost\",\"content\":[{\"operation\":\"move\"}]}").statusCode());
		// An owner object that names no one is refused in the same way, and the title stays
		// unchanged.
		assertEquals(400, call("ada", "PATCH", "/collection/pid:" + pid, "{\"title\":\"Lost\",\"owner\":{}}").statusCode());
		assertEquals("Kept", json(call("ada", "GET", "/collection/pid:" + pid + "?select=title", null)).getString("title"));
		// owner cannot be granted as access, nor as accesscontent on the next request.
		assertEquals(400, call("ada", "PATCH", "/sharing/collection/pid:" + pid,
				"{\"persons\":[{\"name\":\"ben\",\"access\":\"owner\"}]}").statusCode());
		assertEquals(400, call("ada", "PATCH", "/sharing/collection/pid:" + pid,
				"{\"persons\":[{\"name\":\"ben\",\"access\":\"read\",\"accesscontent\":\"owner\"}]}").statusCode());
		// A person entry with neither name nor pid is refused.
		assertEquals(400, call("ada", "PATCH", "/sharing/object/pid:" + pid, "{\"persons\":[{\"access\":\"read\"}]}").statusCode());
		assertTrue(json(call("ada", "GET", "/sharing/collection/pid:" + pid, null)).getJsonArray("persons").isEmpty());
		String part = newPart("k1");
		// A valid grant for ben is followed by a bad level. Unlike the 500 in
		// aShareThatFailsHalfWayGrantsNothing, this is refused with 400, and the read back shows
		// nothing was granted.
		assertEquals(400, call("ada", "PATCH", "/sharing/object/pid:" + part, "{\"persons\":[{\"pid\":\"" + benPid
				+ "\",\"access\":\"read\"},{\"name\":\"ada\",\"access\":\"owner\"}]}").statusCode());
		assertTrue(json(call("ada", "GET", "/sharing/object/pid:" + part, null)).getJsonArray("persons").isEmpty());
		// Both the pattern *? and the unknown login nobody are answered 404.
		assertEquals(404, call("ada", "GET", "/sharing/person?pattern=*?", null).statusCode());
		assertEquals(404, call("ada", "GET", "/sharing/person/nobody", null).statusCode());
	}
}
