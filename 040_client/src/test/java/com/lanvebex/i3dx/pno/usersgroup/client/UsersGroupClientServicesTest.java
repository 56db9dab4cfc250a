/*
 * A local HTTP server on a free port sends every call under /3drdfindex/resources/group/ to
 * handle. handle looks up the reply in `answers` by API name and request body joined with ":", and
 * falls back to 404. Tests fill answers, then call the static UsersGroupClientServices methods
 * with the base URL and tenant T1, checking results, cache fallback and error mapping. infoCalls
 * counts getGroupInformation requests so caching can be checked, and one test drives
 * UsersGroupCircuitBreaker alone.
 */
package com.lanvebex.i3dx.pno.usersgroup.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Runs the client against a users-group service started on this machine. */
class UsersGroupClientServicesTest {

    static HttpServer server;
    static String base;
    /** What the service answers for a path: status and body. */
    static final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    static final AtomicInteger infoCalls = new AtomicInteger();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/3drdfindex/resources/group/", UsersGroupClientServicesTest::handle);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        // The API name is what follows the context path, such as getUserGroups.
        String api = ex.getRequestURI().getPath().substring("/3drdfindex/resources/group/".length());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (api.equals("getGroupInformation")) {
            infoCalls.incrementAndGet();
        }
        // Keys must match the body exactly as the client sends it, for example
        // "getUserGroups:bob".
        Object[] a = answers.getOrDefault(api + ":" + body, new Object[] {404, "{\"code\":404,\"msg\":\"unknown\"}"});
        byte[] b = ((String) a[1]).getBytes(StandardCharsets.UTF_8);
        // The status comes from the answer, so non-200 replies such as 500 or 410 can be staged.
        ex.sendResponseHeaders((Integer) a[0], b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    @Test
    void userGroupsComeFromTheServiceAndFromTheCacheWhenItFails() throws Exception {
        answers.put("getUserGroups:bob", new Object[] {200, "{\"code\":0,\"groups\":[\"<uuid:g1>\",\"<uuid:g2>\"]}"});
        Set<String> groups = new HashSet<>(Arrays.asList(UsersGroupClientServices.getUserGroups(base, "T1", "bob")));
        assertEquals(Set.of("<uuid:g1>", "<uuid:g2>"), groups);

        answers.put("getUserGroups:bob", new Object[] {500, "{}"});
        // The 500 reply makes the client return bob's groups cached from the previous call.
        assertEquals(groups, new HashSet<>(Arrays.asList(UsersGroupClientServices.getUserGroups(base, "T1", "bob"))));
        // a user never seen has no cache to fall back on
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> UsersGroupClientServices.getUserGroups(base, "T1", "carol"));
        assertTrue(e.getCause() instanceof UsersGroupUnavailableException);
    }

    @Test
    void groupMembersAndServiceErrors() throws Exception {
        answers.put("getGroupMembers:<uuid:g1>", new Object[] {200, "{\"code\":0,\"members\":[\"alice\",\"bob\"]}"});
        assertArrayEquals(new String[] {"alice", "bob"}, UsersGroupClientServices.getGroupMembers(base, "T1", "<uuid:g1>"));

        // HTTP 200 with a non-zero code still fails, and the message joins code and msg as "3/no
        // access".
        answers.put("getGroupMembers:<uuid:g2>", new Object[] {200, "{\"code\":3,\"msg\":\"no access\"}"});
        Exception e = assertThrows(Exception.class, () -> UsersGroupClientServices.getGroupMembers(base, "T1", "<uuid:g2>"));
        assertEquals("Unable to retrieve information from User Group Service: 3/no access", e.getMessage());

        // Status 410 maps to GroupDoesNotExistException.
        answers.put("getGroupMembers:<uuid:gone>", new Object[] {410, "{\"code\":12,\"msg\":\"deleted\"}"});
        assertThrows(GroupDoesNotExistException.class, () -> UsersGroupClientServices.getGroupMembers(base, "T1", "<uuid:gone>"));
    }

    @Test
    void groupInformationIsReadOnceThenCached() throws Exception {
        answers.put("getGroupInformation:<uuid:g9>", new Object[] {200,
                "{\"code\":0,\"title\":\"Designers\",\"description\":\"d\",\"members\":\"2\",\"maturity\":\"public\"}"});
        Map<String, String> info = UsersGroupClientServices.getGroupInformation(base, "T1", "<uuid:g9>");
        // The service's maturity field comes back under the key visibility, and members stays the
        // string "2".
        assertEquals(Map.of("title", "Designers", "description", "d", "members", "2", "visibility", "public"), info);
        assertEquals(info, UsersGroupClientServices.getGroupInformation(base, "T1", "<uuid:g9>"));
        // Only one request reached the service, so the second read came from the cache.
        assertEquals(1, infoCalls.get());
    }

    @Test
    void usersGroupsAndGroupsMembersInBulk() throws Exception {
        // For the list alice, bob the client sends the body bob|alice, so the key is staged in
        // that order.
        answers.put("getUsersGroups:bob|alice", new Object[] {200,
                "{\"code\":0,\"users\":[{\"user\":\"alice\",\"groups\":[\"<uuid:g1>\"]},{\"user\":\"bob\",\"groups\":[]}]}"});
        // Each user maps to their group list, and bob's empty array becomes an empty list.
        assertEquals(Map.of("alice", java.util.List.of("<uuid:g1>"), "bob", java.util.List.of()),
                UsersGroupClientServices.getUsersGroups(base, "T1", java.util.List.of("alice", "bob")));
    }

    @Test
    void groupsMembersOfTwoGroupsInOneCall() throws Exception {
        // For the list g1, g2 the body is <uuid:g2>|<uuid:g1>, so the key uses that order.
        answers.put("getGroupsMembers:<uuid:g2>|<uuid:g1>", new Object[] {200,
                "{\"code\":0,\"groups\":[{\"group\":\"<uuid:g1>\",\"members\":[\"alice\"]},{\"group\":\"<uuid:g2>\",\"members\":[]}]}"});
        assertEquals(Map.of("<uuid:g1>", java.util.List.of("alice"), "<uuid:g2>", java.util.List.of()),
                UsersGroupClientServices.getGroupsMembers(base, "T1", java.util.List.of("<uuid:g1>", "<uuid:g2>")));
    }

    @Test
    void theBreakerOpensAfterTheSetNumberOfFailures() {
        Properties p = new Properties();
        // With the threshold at 2, the first failure leaves the breaker closed and the second
        // opens it.
        p.setProperty("UGBreaker.failuresBeforeOpen", "2");
        UsersGroupCircuitBreaker breaker = new UsersGroupCircuitBreaker(p, LoggerFactory.getLogger("test"));
        breaker.failure();
        assertFalse(breaker.isOpen());
        breaker.failure();
        assertTrue(breaker.isOpen());
    }
}
