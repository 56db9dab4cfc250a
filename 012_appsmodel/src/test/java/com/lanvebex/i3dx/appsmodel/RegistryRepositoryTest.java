/*
 * Starts an HTTP server in the same process that answers a query for platform P1 with two
 * services. It points REGISTRY_URL at that server and expects getServiceURL to map each service
 * name, upper-cased, to its url.
 */
package com.lanvebex.i3dx.appsmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.appsmodel.repository.RegistryRepository;
import com.sun.net.httpserver.HttpServer;

import matrix.db.Context;

/** Service URLs of a platform come from the registry named by REGISTRY_URL (else MYAPPS_URL). */
class RegistryRepositoryTest {

    @Test
    void serviceUrlsAreKeyedByUpperCaseServiceId() throws Exception {
        // Port 0 lets the system pick a free port, and getAddress().getPort() reads it back for
        // the url.
        HttpServer registry = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        registry.createContext("/api/v1/platforms/P1", x -> {
            byte[] body = ("{\"platforms\":[{\"id\":\"P1\",\"services\":[{\"name\":\"3dspace\",\"url\":\"http://localhost/space\"},"
                    + "{\"name\":\"3dpassport\",\"url\":\"http://localhost/passport\"}]}]}").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        registry.start();
        // This is a JVM-wide system property, so it is cleared in finally; otherwise later tests
        // would reach a stopped server.
        System.setProperty("REGISTRY_URL", "http://localhost:" + registry.getAddress().getPort());
        try {
            Map<String, String> urls = new RegistryRepository(new Context("", "creator", ""), true).getServiceURL("P1");
            // The lower-case names 3dspace and 3dpassport in the body must come back as the keys
            // 3DSPACE and 3DPASSPORT.
            assertEquals(Map.of("3DSPACE", "http://localhost/space", "3DPASSPORT", "http://localhost/passport"), urls);
        } finally {
            System.clearProperty("REGISTRY_URL");
            registry.stop(0);
        }
    }
}
