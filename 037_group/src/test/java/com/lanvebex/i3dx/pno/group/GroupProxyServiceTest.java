/*
 * Starts a local HTTP server on port 18371 with two roles. One is a platform lookup for tenant T1
 * that points its usersgroup service at /ug. The other is a group-data endpoint that answers with
 * the definition stored in `definitions` under the request body, or 404 with "{}". Tests make
 * GroupProxyService create or find Group Proxy objects and read them back with temp query. Persons
 * alice and bob are added once. The PodDefinitionName property switches to the service context and
 * is cleared after each test.
 */
package com.lanvebex.i3dx.pno.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.StringList;

/** Group proxies made in the kernel from the group definitions a users-group service started here serves. */
class GroupProxyServiceTest {

    /**
     * Group URIs used as keys into definitions; the request body the service receives must equal
     * one of them exactly.
     */
    static final String G1 = "<uuid:6f1c2b9e-3d4a-4b5c-9d8e-7f6a5b4c3d2e>";
    static final String G2 = "<uuid:0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d>";

    static HttpServer server;
    /** Group definitions the service gives, by group URI. */
    static final Map<String, String> definitions = new ConcurrentHashMap<>();
    static Context ctx;

    @BeforeAll
    static void start() throws Exception {
        // The port is fixed because both the platform answer and setUGServiceUrl name it; all
        // three must agree.
        server = HttpServer.create(new InetSocketAddress("localhost", 18371), 0);
        server.createContext("/api/v1/platforms/T1", ex -> answer(ex, 200,
                "{\"platforms\":[{\"id\":\"T1\",\"services\":[{\"name\":\"usersgroup\",\"url\":\"http://localhost:18371/ug\"}]}]}"));
        server.createContext("/ug/3drdfindex/resources/group/getAllGroupData", ex -> {
            // The whole request body is taken as the group URI and looked up as is.
            String d = definitions.get(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(ex, d == null ? 404 : 200, d == null ? "{}" : d);
        });
        server.start();
        ctx = new Context("", "creator", "");
        ctx.connect();
        // Tenant T1 matches the platform path served above; aContextWithoutTenantIsRefused shows
        // that a context without a tenant fails.
        ctx.setTenant("T1");
        mql("add bus Person alice - policy Person vault $1", "eService Production");
        // Bob gets PersonUniqueID bob-uid so a member given as <uuid:bob-uid> can resolve to him.
        mql("add bus Person bob - policy Person vault $1 PersonUniqueID bob-uid", "eService Production");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @AfterEach
    void noPod() {
        // Clearing the property after each test keeps the service context from leaking into tests
        // that expect the on-premise path.
        System.clearProperty("PodDefinitionName");
    }

    static String mql(String command, String... args) throws Exception {
        return MQLCommand.exec(ctx, command, args);
    }

    static void answer(HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    static String proxy(String uri, String select) throws Exception {
        // The query matches the proxy by its Group URI attribute inside single quotes, and dumps
        // with | so the line is type, name, revision, then the select values.
        return mql("temp query bus $1 * - where $2 select $3 dump $4", "Group Proxy", "attribute[Group URI] == '" + uri + "'", select, "|");
    }

    /** The value of one select on the proxy of that URI (several values joined by |). */
    static String value(String uri, String select) throws Exception {
        // A limit of 4 keeps all select values in the last piece; for "Group Proxy|n|r|alice|bob"
        // index 3 is "alice|bob".
        return proxy(uri, select).split("\\|", 4)[3];
    }

    @Test
    void createsTheGroupProxyWithOwnerAndMembersFromTheDefinition() throws Exception {
        definitions.put(G1, "{\"title\":\"Designers\",\"owner\":\"<http://iam.3ds.com/alice>\",\"cestamp\":\"s9\","
                + "\"members\":[\"alice\",\"<uuid:bob-uid>\",\"nobody\"]}");
        GroupProxyService service = new GroupProxyService();
        service.setUGServiceUrl("http://localhost:18371/ug");
        // Only G1 is asked for, with null as the third argument.
        service.createGroupProxies(ctx, new String[] {G1}, null);

        // Field 1 of the dump is the proxy name, which is the URI's inner part without the <uuid:
        // and > wrapping.
        assertEquals("6f1c2b9e-3d4a-4b5c-9d8e-7f6a5b4c3d2e", proxy(G1, "name").split("\\|")[1]);
        assertEquals("Designers", value(G1, "attribute[Title].value"));
        // The cestamp s9 from the definition is stored wrapped in angle brackets.
        assertEquals("<s9>", value(G1, "attribute[Group CEStamp].value"));
        // The owner is given as an IRI ending in /alice, yet the proxy's owner is the plain name
        // alice.
        assertEquals("alice", value(G1, "owner"));
        // Members resolve by name (alice) or by PersonUniqueID (bob-uid to bob), and "nobody"
        // matches no Person and is left out; comparing sets ignores order.
        assertEquals(Set.of("alice", "bob"), Set.of(value(G1, "from[Group Member].to.name").split("\\|")));
    }

    @Test
    void inAServiceContextAMissingProxyIsCreatedThroughTheRegistryOnFirstRead() throws Exception {
        definitions.put(G2, "{\"title\":\"Reviewers\",\"owner\":\"bob\"}");
        // With a pod name set, the lookup runs in the service context, which the next call relies
        // on to create the missing proxy.
        System.setProperty("PodDefinitionName", "pod1");
        // No proxy exists for G2 yet, so the read creates one from the served definition and
        // returns the requested select.
        BusinessObjectWithSelect group = GroupProxyService.getGroupByURI(ctx, G2, new StringList("attribute[Title].value"));
        assertEquals("Reviewers", group.getSelectData("attribute[Title].value"));
        assertEquals("Invalid Group URI", assertThrows(Exception.class, () -> GroupProxyService.getGroupByURI(ctx,
                "<uuid:6f1c2b9e-3d4a-1b5c-9d8e-7f6a5b4c3d2e>", new StringList("name"))).getMessage()); // not a version 4 uuid
    }

    @Test
    void aGroupUriOutOfFormIsRefusedAndAnUnknownOneGivesNothingOnPremise() throws Exception {
        // A URI with a stray quote is refused with "Invalid Group URI" before any lookup.
        assertEquals("Invalid Group URI",
                assertThrows(Exception.class, () -> GroupProxyService.getGroupByURI(ctx, "<uuid:x'>", new StringList("name"))).getMessage());
        // A well-formed but unknown URI gives null without a pod name set, instead of an error or
        // a new proxy.
        assertNull(GroupProxyService.getGroupByURI(ctx, "<uuid:unknown>", new StringList("name")));
    }

    @Test
    void aContextWithoutTenantIsRefused() throws Exception {
        // This context is connected but never given a tenant.
        Context plain = new Context("", "creator", "");
        plain.connect();
        Exception e = assertThrows(Exception.class, () -> new GroupProxyService().createGroupProxies(plain, new String[] {G1}, null));
        // The exact message text is compared, so changing its wording breaks this assertion.
        assertEquals("Error:: GroupProxyService: Failed to retrive Tenant ID", e.getMessage());
    }
}
