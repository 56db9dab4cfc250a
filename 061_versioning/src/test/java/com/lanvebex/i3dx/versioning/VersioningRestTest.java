package com.lanvebex.i3dx.versioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.versioning.service.ApplicationConfig;

import matrix.db.Kernel;

/** The versioning Modeler served by Jersey on an embedded Jetty, called as a signed-in user. */
class VersioningRestTest {

    private static Server server;
    private static String base;
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        Kernel.get().putPerson("vera", "pw", false);
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder jersey = new ServletHolder(new ServletContainer());
        jersey.setInitParameter("jakarta.ws.rs.Application", ApplicationConfig.class.getName());
        context.addServlet(jersey, "/resources/pprimeVersioning/*");
        server.setHandler(context);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/resources/pprimeVersioning/";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("vera:pw".getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject json(HttpResponse<String> r) {
        assertEquals(200, r.statusCode(), r.body());
        return Json.createReader(new StringReader(r.body())).readObject();
    }

    /** Initialises a repository, checks one content in and commits it; gives repoId, branchId and the commit id. */
    private static String[] repoWithCommit(String pid, String cid) throws Exception {
        JsonObject repo = json(call("POST", "repos", "{\"name\":\"r\",\"contentType\":\"CAD\",\"mainBranchName\":\"main\"}"));
        String repoId = repo.getString("repoId"), branchId = repo.getString("mainBranchId");
        json(call("POST", "repos/" + repoId + "/branch/" + branchId + "/iteration/SYSTAG:STAGING/checkin",
                "{\"created\":[{\"physicalId\":\"" + pid + "\",\"contentId\":\"" + cid + "\"}]}"));
        JsonObject commit = json(call("POST", "repos/commit", "{\"comment\":\"first\",\"iterations\":[{\"repoId\":\"" + repoId
                + "\",\"branchId\":\"" + branchId + "\",\"iterationRef\":\"SYSTAG:STAGING\"}]}"));
        return new String[] { repoId, branchId, commit.getJsonArray("iterations").getJsonObject(0).getString("parentCommitId") };
    }

    @Test
    void contentCheckedInAndCommittedIsReadBackFromTheHead() throws Exception {
        String[] r = repoWithCommit("P1", "C1");

        JsonObject head = json(call("POST", "repos/" + r[0] + "/branch/" + r[1] + "/iteration/SYSTAG:HEAD/checkout", "{}"));

        assertEquals("P1", head.getJsonArray("content").getJsonObject(0).getString("physicalId"));
        assertEquals("C1", head.getJsonArray("content").getJsonObject(0).getString("contentId"));
    }

    @Test
    void branchMergeAndCompare() throws Exception {
        String[] r = repoWithCommit("P1", "C1");
        String branch = json(call("POST", "repos/" + r[0] + "/branch/" + r[1] + "/iteration/" + r[2] + "/branch",
                "{\"targetBranchName\":\"dev\",\"intent\":\"fix\"}")).getString("branchId");
        json(call("POST", "repos/" + r[0] + "/branch/" + branch + "/iteration/SYSTAG:STAGING/checkin",
                "{\"updated\":[{\"physicalId\":\"P2\",\"contentId\":\"C1\"}]}"));
        String devCommit = json(call("POST", "repos/commit", "{\"comment\":\"dev\",\"iterations\":[{\"repoId\":\"" + r[0]
                + "\",\"branchId\":\"" + branch + "\",\"iterationRef\":\"SYSTAG:STAGING\"}]}")).getJsonArray("iterations").getJsonObject(0)
                .getString("parentCommitId");

        JsonObject diff = json(call("POST", "repos/compare", "{\"sourceIteration\":{\"repoId\":\"" + r[0] + "\",\"branchId\":\"" + r[1]
                + "\",\"iterationRef\":\"" + r[2] + "\"},\"targetIteration\":{\"repoId\":\"" + r[0] + "\",\"branchId\":\"" + branch
                + "\",\"iterationRef\":\"" + devCommit + "\"}}")).getJsonArray("content").getJsonObject(0);
        assertEquals("P1", diff.getString("sourcePid"));
        assertEquals("P2", diff.getString("targetPid"));

        json(call("POST", "repos/" + r[0] + "/branch/" + branch + "/iteration/" + devCommit + "/merge",
                "{\"targetBranchId\":\"" + r[1] + "\",\"comment\":\"merge\"}"));
        JsonObject main = json(call("POST", "repos/" + r[0] + "/branch/" + r[1] + "/iteration/SYSTAG:HEAD/checkout", "{}"));
        assertEquals("P2", main.getJsonArray("content").getJsonObject(0).getString("physicalId"));
    }

    @Test
    void dependenciesAreListedWithTheHeadOfEachRepository() throws Exception {
        String[] a = repoWithCommit("PA", "CA");
        String[] b = repoWithCommit("PB", "CB");
        assertEquals(201, call("PUT", "repos/" + a[0] + "/dependency/" + b[0], null).statusCode());

        JsonObject deps = json(call("GET", "repos/" + a[0] + "/dependencies?level=-1&iterationCriteria=SYSTAG:HEAD", null));

        JsonObject first = deps.getJsonArray("result").getJsonObject(0);
        assertEquals(b[0], first.getJsonArray("to").getString(0));
        assertEquals(2, deps.getJsonArray("result").size());
        assertEquals(a[2], first.getJsonObject("commitRef").getString("iterationRef"));
    }

    @Test
    void sessionsKeepOneEntryPerRepository() throws Exception {
        String[] r = repoWithCommit("P1", "C1");
        String name = "s" + System.nanoTime();
        assertEquals(201, call("PUT", "sessions/" + name, null).statusCode());
        assertEquals(201, call("PUT", "sessions/" + name + "/repo/" + r[0] + "/branch/" + r[1] + "/iteration/" + r[2], null).statusCode());
        assertEquals(r[2], json(call("GET", "sessions/" + name, null)).getJsonArray("content").getJsonObject(0).getString("iterationRef"));

        assertEquals(200, call("DELETE", "sessions/" + name + "/repo/" + r[0] + "/branch/x/iteration/y", null).statusCode());
        assertEquals(0, json(call("GET", "sessions/" + name, null)).getJsonArray("content").size());
        assertEquals(400, call("PUT", "sessions/none" + name + "/repo/" + r[0] + "/branch/" + r[1] + "/iteration/" + r[2], null).statusCode());
    }

    @Test
    void snapshotsTakeTheHeadOfTheBranchAndARefusedOneKeepsNothing() throws Exception {
        String[] r = repoWithCommit("P1", "C1");
        String name = "snap" + System.nanoTime();
        String head = "{\"iterationCriteria\":\"%s\",\"branchCriteria\":\"main\",\"repoCriteria\":[\"" + r[0] + "\"]}";

        assertEquals(201, call("POST", "snapshots/" + name, "{\"iterations\":[" + head.formatted("SYSTAG:HEAD") + "]}").statusCode());
        assertEquals(r[2], json(call("GET", "snapshots/" + name, null)).getJsonArray("content").getJsonObject(0).getString("iterationRef"));

        assertEquals(400, call("POST", "snapshots/x" + name, "{\"iterations\":[" + head.formatted("SYSTAG:HEAD") + ","
                + head.formatted("SYSTAG:STAGING") + "]}").statusCode());
        assertEquals(500, call("GET", "snapshots/x" + name, null).statusCode());
    }

    @Test
    void refusedRequestsAnswerWithTheirStatus() throws Exception {
        assertEquals(400, call("POST", "repos/commit", "{\"comment\":\"c\",\"iterations\":[]}").statusCode());
        String[] r = repoWithCommit("P1", "C1");
        assertEquals(400, call("POST", "repos/" + r[0] + "/branch/" + r[1] + "/iteration/SYSTAG:STAGING/merge",
                "{\"targetBranchId\":\"" + r[1] + "\",\"comment\":\"m\"}").statusCode());
        assertEquals(400, call("POST", "repos/" + r[0] + "/branch/" + r[1] + "/iteration/NOPE/checkout", "{}").statusCode());
        HttpResponse<String> unknown = call("POST", "repos/" + "X" + "/branch/" + r[1] + "/iteration/SYSTAG:STAGING/checkin", "{}");
        assertEquals(500, unknown.statusCode());
        assertFalse(unknown.body().isEmpty());
    }
}
