package com.lanvebex.i3dx.pno.rest.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import matrix.db.Kernel;

/** The Modeler /resources/modeler/access served by Jersey on an embedded Jetty, over the kernel stand-in. */
class AccessModelerTest {

    private static Server server;
    private static String base;
    private static String bobPid;
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        Kernel k = Kernel.get();
        for (String[] p : new String[][] { { "alice", "Alice", "Smith" }, { "bob", "Robert", "Jones" } }) {
            k.putPerson(p[0], "pw", false);
            Kernel.Bus b = k.createObject(null, "Person", p[0], "-", "Person", "vplm");
            k.set(null, b, "attribute[First Name]", p[1]);
            k.set(null, b, "attribute[Last Name]", p[2]);
            bobPid = b.id;
        }
        server = new Server(0);
        ServletContextHandler handler = new ServletContextHandler("/");
        handler.addServlet(new ServletHolder(new ServletContainer(ResourceConfig.forApplicationClass(Modeler.class))),
                "/resources/modeler/access/*");
        server.setHandler(handler);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
                + "/resources/modeler/access";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static HttpResponse<String> call(String user, String method, String path, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (user != null) {
            b.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8)));
        }
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject json(HttpResponse<String> r) {
        assertEquals(200, r.statusCode(), r.body());
        return Json.createReader(new StringReader(r.body())).readObject();
    }

    private static String newCollection(String title) throws Exception {
        return json(call("alice", "POST", "/collection", "{\"title\":\"" + title + "\"}")).getString("pid");
    }

    private static String newPart(String name) throws Exception {
        return Kernel.get().createObject(new matrix.db.Context("", "alice", "pw"), "Part", name, "A", "Part", "vplm").id;
    }

    @Test
    void createListAndReadACollection() throws Exception {
        String pid = newCollection("Mine");
        assertTrue(json(call("alice", "GET", "/collection?select=title", null)).getJsonArray("collections")
                .contains(Json.createObjectBuilder().add("pid", pid).add("title", "Mine").build()));
        JsonObject one = json(call("alice", "GET", "/collection/pid:" + pid + "?select=title&select=owner&select=object", null));
        assertEquals("Mine", one.getString("title"));
        assertEquals("alice", one.getJsonObject("owner").getString("name"));
        assertEquals(0, one.getJsonArray("objects").size());
        assertFalse(json(call("bob", "GET", "/collection", null)).getJsonArray("collections")
                .contains(Json.createObjectBuilder().add("pid", pid).build()));
    }

    @Test
    void patchChangesTitleContentAndOwner() throws Exception {
        String pid = newCollection("Old");
        String p1 = newPart("p1");
        String p2 = newPart("p2");
        assertEquals(200, call("alice", "PATCH", "/collection/pid:" + pid, "{\"title\":\"New\",\"content\":["
                + "{\"operation\":\"remove\",\"objects\":[{\"pid\":\"" + p2 + "\"}]},"
                + "{\"operation\":\"add\",\"objects\":[{\"pid\":\"" + p1 + "\"},{\"pid\":\"" + p2 + "\"}]}]}").statusCode());
        assertEquals(200, call("alice", "PATCH", "/collection/pid:" + pid, "{\"owner\":{\"pid\":\"" + bobPid + "\"}}").statusCode());
        JsonObject one = json(call("alice", "GET", "/collection/pid:" + pid + "?select=title&select=owner&select=object", null));
        assertEquals("New", one.getString("title"));
        assertEquals("bob", one.getJsonObject("owner").getString("name"));
        // adds run before removes, so p2 listed in both ends up out
        assertEquals(Json.createArrayBuilder().add(Json.createObjectBuilder().add("pid", p1)).build(),
                one.getJsonArray("objects"));
    }

    @Test
    void patchWithUnknownOperationChangesNothing() throws Exception {
        String pid = newCollection("Kept");
        assertEquals(400, call("alice", "PATCH", "/collection/pid:" + pid,
                "{\"title\":\"Lost\",\"content\":[{\"operation\":\"move\"}]}").statusCode());
        assertEquals(400, call("alice", "PATCH", "/collection/pid:" + pid, "{\"title\":\"Lost\",\"owner\":{}}").statusCode());
        assertEquals("Kept", json(call("alice", "GET", "/collection/pid:" + pid + "?select=title", null)).getString("title"));
    }

    @Test
    void deleteRemovesTheCollection() throws Exception {
        String pid = newCollection("Gone");
        assertEquals(200, call("alice", "DELETE", "/collection/pid:" + pid, null).statusCode());
        assertEquals(404, call("alice", "GET", "/collection/pid:" + pid, null).statusCode());
        assertEquals(404, call("alice", "DELETE", "/collection/pid:" + pid, null).statusCode());
    }

    @Test
    void requestsNeedCredentialsAndKnownSelects() throws Exception {
        assertEquals(401, call(null, "GET", "/collection", null).statusCode());
        assertEquals(400, call("alice", "GET", "/collection?select=colour", null).statusCode());
        assertEquals(400, call("alice", "GET", "/sharing/object?select=title", null).statusCode());
    }

    @Test
    void shareACollectionAndItsContent() throws Exception {
        String pid = newCollection("Shared");
        assertEquals(200, call("alice", "PATCH", "/sharing/collection/pid:" + pid,
                "{\"persons\":[{\"name\":\"bob\",\"access\":\"read\",\"accesscontent\":\"edit\"}]}").statusCode());
        JsonObject who = json(call("alice", "GET",
                "/sharing/collection/pid:" + pid + "?select=access&select=accesscontent&select=firstname", null))
                .getJsonArray("persons").getJsonObject(0);
        assertEquals("bob", who.getString("name"));
        assertEquals("Robert", who.getString("firstname"));
        assertEquals("read", who.getString("access"));
        assertEquals("edit", who.getString("accesscontent"));
        assertTrue(json(call("bob", "GET", "/sharing/collection?select=title&select=access&select=accesscontent", null))
                .getJsonArray("collections").contains(Json.createObjectBuilder().add("pid", pid).add("title", "Shared")
                        .add("access", "read").add("accesscontent", "edit").build()));

        assertEquals(200, call("alice", "PATCH", "/sharing/collection/pid:" + pid,
                "{\"persons\":[{\"pid\":\"" + bobPid + "\",\"access\":\"none\",\"accesscontent\":\"none\"}]}").statusCode());
        assertTrue(json(call("alice", "GET", "/sharing/collection/pid:" + pid, null)).getJsonArray("persons").isEmpty());
    }

    @Test
    void anUnknownAccessIsRefusedBeforeAnyWrite() throws Exception {
        String pid = newCollection("Closed");
        assertEquals(400, call("alice", "PATCH", "/sharing/collection/pid:" + pid,
                "{\"persons\":[{\"name\":\"bob\",\"access\":\"owner\"}]}").statusCode());
        assertEquals(400, call("alice", "PATCH", "/sharing/object/pid:" + pid, "{\"persons\":[{\"access\":\"read\"}]}").statusCode());
        assertTrue(json(call("alice", "GET", "/sharing/collection/pid:" + pid, null)).getJsonArray("persons").isEmpty());
    }

    @Test
    void shareAnObject() throws Exception {
        String part = newPart("shared-part");
        assertEquals(200, call("alice", "PATCH", "/sharing/object/pid:" + part,
                "{\"persons\":[{\"pid\":\"" + bobPid + "\",\"access\":\"edit\"}]}").statusCode());
        assertEquals("edit", json(call("alice", "GET", "/sharing/object/pid:" + part + "?select=access", null))
                .getJsonArray("persons").getJsonObject(0).getString("access"));
        assertTrue(json(call("bob", "GET", "/sharing/object?select=access", null)).getJsonArray("objects")
                .contains(Json.createObjectBuilder().add("pid", part).add("access", "edit").build()));
        // bob holds edit only, so he may not share further
        assertEquals(500, call("bob", "PATCH", "/sharing/object/pid:" + part,
                "{\"persons\":[{\"name\":\"alice\",\"access\":\"read\"}]}").statusCode());
    }

    @Test
    void searchPersonsByNamePatternOrFirstName() throws Exception {
        assertEquals("bob", json(call("alice", "GET", "/sharing/person?pattern=bo*", null)).getJsonArray("persons")
                .getJsonObject(0).getString("name"));
        JsonObject byFirstName = json(call("alice", "GET", "/sharing/person?pattern=Robert&select=lastname", null))
                .getJsonArray("persons").getJsonObject(0);
        assertEquals("Jones", byFirstName.getString("lastname"));
        assertEquals(404, call("alice", "GET", "/sharing/person?pattern=*?", null).statusCode());
        assertTrue(json(call("alice", "GET", "/sharing/person?pattern=nobody", null)).getJsonArray("persons").isEmpty());
    }

    @Test
    void getOnePersonByNameOrPid() throws Exception {
        assertEquals(bobPid, json(call("alice", "GET", "/sharing/person/bob", null)).getString("pid"));
        assertEquals("bob", json(call("alice", "GET", "/sharing/person/pid:" + bobPid, null)).getString("name"));
        assertEquals(404, call("alice", "GET", "/sharing/person/nobody", null).statusCode());
    }
}
