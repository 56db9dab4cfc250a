/*
 * Tests GroupProxyClient against one localhost HTTP server. It serves a registry entry for T1
 * naming a usersgroup URL under /ug, the group data endpoint there, and a /down path that answers
 * 503. The data handler records query, body and X-USERGROUP header in seen for the first test to
 * check. Other tests give a URL directly as the service, swap in a connection pool through
 * reflection to see it shut down after a refused connection, and check that initialize refuses a
 * missing tenant.
 */
package com.lanvebex.i3dx.common.pno.clientService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

class GroupProxyClientTest {

    /** One localhost server: the registry (port from the surefire setting) and the users-group service. */
    static HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread; each request overwrites
     * the earlier values.
     */
    static final Map<String, String> seen = new ConcurrentHashMap<>();

    @BeforeAll
    static void start() throws Exception {
        // A fixed port, not 0, because it must match that setting and the usersgroup URL in the
        // registry reply below.
        server = HttpServer.create(new InetSocketAddress("localhost", 18421), 0);
        server.createContext("/api/v1/platforms/T1", ex -> answer(ex, 200,
                "{\"platforms\":[{\"id\":\"T1\",\"services\":[{\"name\":\"usersgroup\",\"url\":\"http://localhost:18421/ug\"}]}]}"));
        server.createContext("/ug/3drdfindex/resources/group/getAllGroupData", ex -> {
            seen.put("query", ex.getRequestURI().getQuery());
            seen.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            seen.put("hash", ex.getRequestHeaders().getFirst("X-USERGROUP"));
            answer(ex, 200, "{\"title\":\"Designers\",\"owner\":\"alice\"}");
        });
        server.createContext("/down/3drdfindex/resources/group/getAllGroupData", ex -> answer(ex, 503, "down"));
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    static void answer(HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        // Closing the body stream also ends the exchange.
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    /**
     * Builds the map initialize takes: SERVICE always, TENANT_ID only when not null, so null
     * leaves the key out.
     */
    static HashMap<String, String> config(String service, String tenant) {
        HashMap<String, String> c = new HashMap<>();
        c.put("SERVICE", service);
        if (tenant != null) {
            c.put("TENANT_ID", tenant);
        }
        return c;
    }

    @Test
    void fetchesTheGroupDefinitionFromTheServiceTheRegistryNames() throws Exception {
        GroupProxyClient client = new GroupProxyClient();
        // A service name rather than a URL is resolved through the registry for tenant T1; one id
        // is given with angle brackets and one without.
        client.initialize(null, List.of("uuid:1234", "<uuid:5678>"), true, config("USERSGROUP_URL", "T1"), false);
        List<JsonReader> answers = client.execute();

        JsonObject group = answers.get(0).readObject();
        assertEquals("Designers", group.getString("title"));
        assertEquals("tenant=T1", seen.get("query"));
        // Both ids come out in angle brackets, joined with nothing between them.
        assertEquals("<uuid:1234><uuid:5678>", seen.get("body"));
        // Only the form of the header is checked, 40 lower-case hex digits, not its input.
        assertTrue(seen.get("hash").matches("[0-9a-f]{40}"));
    }

    @Test
    void aServiceGivenAsUrlIsCalledDirectlyAndAFailingStatusIsAnError() throws Exception {
        GroupProxyClient client = new GroupProxyClient();
        // A SERVICE that is a URL is called directly, without the registry.
        client.initialize(null, List.of("uuid:1"), false, config("http://localhost:18421/down", "T1"), false);
        Exception e = assertThrows(Exception.class, client::execute);
        assertEquals("Unexpected response status : 503", e.getMessage());
    }

    @Test
    void aRefusedConnectionStillClosesTheClient() throws Exception {
        GroupProxyClient client = new GroupProxyClient();
        client.initialize(null, List.of("uuid:1"), false, config("http://localhost:1", "T1"), false);
        boolean[] shut = {false};
        // Notes that shutdown was called, then shuts down as usual.
        org.apache.http.impl.conn.PoolingHttpClientConnectionManager pool = new org.apache.http.impl.conn.PoolingHttpClientConnectionManager() {
            @Override
            public void shutdown() {
                shut[0] = true;
                super.shutdown();
            }
        };
        // The private _clientManager and its _clientFactory are reached by reflection so that the
        // client builds its HTTP client on this pool; renaming either field breaks this test.
        java.lang.reflect.Field manager = GroupProxyClient.class.getDeclaredField("_clientManager");
        manager.setAccessible(true);
        Object clientManager = manager.get(client);
        java.lang.reflect.Field factory = clientManager.getClass().getDeclaredField("_clientFactory");
        factory.setAccessible(true);
        factory.set(clientManager, new com.lanvebex.i3dx.common.pno.client.HttpClientFactory() {
            @Override
            public org.apache.http.impl.client.CloseableHttpClient createCloseableHttpClient() {
                return org.apache.http.impl.client.HttpClients.custom().setConnectionManager(pool).build();
            }
        });
        assertThrows(Exception.class, client::execute);
        // The pool was shut down even though execute failed.
        assertTrue(shut[0]);
    }

    @Test
    void aMissingTenantIsRefused() {
        // The tenant is checked in initialize, before any request is made.
        Exception e = assertThrows(Exception.class,
                () -> new GroupProxyClient().initialize(null, List.of("uuid:1"), false, config("http://localhost:1", null), false));
        assertEquals("##GroupProxyClient:: Error: No tenant param provided", e.getMessage());
    }
}
