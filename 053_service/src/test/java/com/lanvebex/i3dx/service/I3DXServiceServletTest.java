/*
 * Runs the service servlet on an embedded Jetty server and checks its HTTP answers with the
 * snooper engine behind it. Two mappings share the engine class. /service requires sign-in and
 * gets a session from a filter, while /open is set to the noContext type. Each test starts with
 * capture and the user filter off and the filter list empty. The tests then cover plain, JSON,
 * gzip, multipart keep-alive and SIDL chunked answers, request ids and cancel, and the capture
 * files kept per user.
 */
package com.lanvebex.i3dx.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.EnumSet;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanvebex.i3dx.engineadapter.resources.I3DXSnooperFilterUser;
import com.lanvebex.i3dx.engineadapter.resources.I3DXSnooperManager;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletRequest;

/** The snooper engine (054) run by the service servlet (053) through the request manager (029), on Jetty. */
class I3DXServiceServletTest {

    /**
     * Basic credentials for the user creator with an empty password.
     */
    static final String CREATOR = "Basic " + Base64.getEncoder().encodeToString("creator:".getBytes(StandardCharsets.UTF_8));
    static Server server;
    static String base;
    static final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void start(@TempDir Path webRoot) throws Exception {
        // Port 0 lets the system pick a free port. base is built from the port actually bound,
        // once the server has started.
        server = new Server(0);
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ctx.setContextPath("/app");
        ctx.setBaseResourceAsPath(webRoot);
        ServletHolder engine = ctx.addServlet(I3DXServiceServlet.class, "/service/*");
        engine.setInitParameter("engine.class", "com.lanvebex.i3dx.service.engine.I3DXServiceEngine");
        ServletHolder open = ctx.addServlet(I3DXServiceServlet.class, "/open/*");
        open.setInitParameter("engine.class", "com.lanvebex.i3dx.service.engine.I3DXServiceEngine");
        // This mapping runs without sign-in, so its engine has no signed-in user.
        open.setInitParameter("engine.class.type", "noContext");
        // a signed-in client has a session: the capture files are kept per session
        Filter session = (req, res, chain) -> {
            ((HttpServletRequest) req).getSession(true);
            chain.doFilter(req, res);
        };
        // The session filter covers only /service, so /open requests carry no session.
        ctx.addFilter(session, "/service/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(ctx);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/app";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @BeforeEach
    void reset() {
        // Capture, the user filter and its list are static state shared by all tests. They are
        // reset before each test so that test order does not matter.
        I3DXSnooperManager.getFilterManager().Deactivated();
        I3DXSnooperFilterUser.deactivated();
        I3DXSnooperFilterUser.removeall();
    }

    static HttpResponse<byte[]> get(String path, String... headers) throws IOException, InterruptedException {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).GET();
        // headers takes name and value pairs, as in get(path, "Accept", "application/json"). The
        // call is made only when some pairs are given.
        if (headers.length > 0) {
            b.headers(headers);
        }
        return client.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    static String text(HttpResponse<byte[]> r) {
        // Bodies are decoded as UTF-8 and trimmed, so tests compare the text free of surrounding
        // whitespace.
        return new String(r.body(), StandardCharsets.UTF_8).trim();
    }

    @Test
    void snooperInfoAnswersTheRootPathAsJson() throws Exception {
        HttpResponse<byte[]> r = get("/service?scope=snooper&snooperoperation=info",
                "Authorization", CREATOR, "Accept", "application/json");
        assertEquals(200, r.statusCode());
        assertEquals("application/json", r.headers().firstValue("Content-Type").orElse(""));
        // info reports the root path the filter manager holds, so the expected JSON is built from
        // that path rather than fixed.
        assertEquals("{\"name\":\"snooper\",\"operation\":\"check\",\"rootpath\":\""
                + I3DXSnooperManager.getFilterManager().getSnooperRootPath() + "\"}", text(r));
    }

    @Test
    void filterAddCheckGetcontentRemoveRemoveall() throws Exception {
        // The list content is kept as names between semicolons. After adding alice and bob it
        // reads ;alice;bob;, and after removeall getcontent reports null.
        assertEquals("SnooperFilter operation=add value=alice",
                text(get("/service?scope=snooper&snooperfilteroperation=add&snooperfiltervalue=alice", "Authorization", CREATOR)));
        get("/service?scope=snooper&snooperfilteroperation=add&snooperfiltervalue=bob", "Authorization", CREATOR);
        // activated turns the user filter on, and check then reports that state as true.
        assertEquals("SnooperFilter operation=activated status=true",
                text(get("/service?scope=snooper&snooperfilteroperation=activated", "Authorization", CREATOR)));
        assertEquals("SnooperFilter operation=check status=true",
                text(get("/service?scope=snooper&snooperfilteroperation=check", "Authorization", CREATOR)));
        assertEquals("SnooperFilter operation=getContent value=;alice;bob;",
                text(get("/service?scope=snooper&snooperfilteroperation=getcontent", "Authorization", CREATOR)));
        get("/service?scope=snooper&snooperfilteroperation=remove&snooperfiltervalue=alice", "Authorization", CREATOR);
        assertEquals("SnooperFilter operation=getContent value=;bob;",
                text(get("/service?scope=snooper&snooperfilteroperation=getcontent", "Authorization", CREATOR)));
        get("/service?scope=snooper&snooperfilteroperation=removeall", "Authorization", CREATOR);
        assertEquals("SnooperFilter operation=getContent value=null",
                text(get("/service?scope=snooper&snooperfilteroperation=getcontent", "Authorization", CREATOR)));
    }

    @Test
    void filterAddWithoutValueTakesTheSignedInUser() throws Exception {
        // Add without a value adds the signed-in user, here creator. The answer is JSON because
        // Accept asks for it.
        assertEquals("{\"name\":\"snooperfilter\",\"operation\":\"add\",\"status\":\"true\"}",
                text(get("/service?scope=snooper&snooperfilteroperation=add", "Authorization", CREATOR, "Accept", "application/json")));
        assertEquals(";creator;", I3DXSnooperFilterUser.getContent());
    }

    @Test
    void noContextServletRunsWithoutSignInAndWithoutAUser() throws Exception {
        HttpResponse<byte[]> r = get("/open?scope=snooper&snooperfilteroperation=add", "Accept", "application/json");
        assertEquals(200, r.statusCode());
        // On /open there is no user to add, so the same add reports status false.
        assertEquals("{\"name\":\"snooperfilter\",\"operation\":\"add\",\"status\":\"false\"}", text(r));
    }

    @Test
    void requestWithoutSignInIsUnauthorized() throws Exception {
        HttpResponse<byte[]> r = get("/service?scope=snooper&snooperoperation=check");
        assertEquals(401, r.statusCode());
        assertTrue(r.headers().firstValue("X-XMQL-error").orElse("").startsWith("Unauthorized request"));
    }

    @Test
    void unknownScopeOrOperationIsABadRequest() throws Exception {
        // An unknown scope and an unknown operation within a known scope give different 400 texts,
        // so the two cases can be told apart.
        HttpResponse<byte[]> scope = get("/service?scope=other", "Authorization", CREATOR);
        assertEquals(400, scope.statusCode());
        assertEquals("Invalid parameter", text(scope));
        HttpResponse<byte[]> op = get("/service?scope=snooper&snooperoperation=reboot", "Authorization", CREATOR);
        assertEquals(400, op.statusCode());
        assertEquals("SnooperError: invalid operation", text(op));
    }

    @Test
    void gzipIsAnsweredCompressedAndOtherRequestEncodingsRefused() throws Exception {
        HttpResponse<byte[]> r = get("/service?scope=snooper&snooperoperation=check",
                "Authorization", CREATOR, "Accept-Encoding", "gzip");
        assertEquals("gzip", r.headers().firstValue("Content-Encoding").orElse(""));
        // Reading the body back through GZIPInputStream shows it was really compressed, not just
        // labelled gzip.
        String body = new String(new GZIPInputStream(new ByteArrayInputStream(r.body())).readAllBytes(), StandardCharsets.UTF_8);
        assertEquals("Snooper operation=check status=false", body.trim());
        // This time the request itself declares a Content-Encoding other than gzip.
        HttpResponse<byte[]> refused = get("/service?scope=snooper&snooperoperation=check",
                "Authorization", CREATOR, "Content-Encoding", "deflate");
        assertEquals(415, refused.statusCode());
        assertTrue(refused.headers().firstValue("X-XMQL-error").orElse("").startsWith("Unsupported Content-Encoding [deflate]"));
    }

    @Test
    void pingAnswersWithTheAcceptedType() throws Exception {
        HttpResponse<byte[]> r = get("/service/ping", "Authorization", CREATOR, "Accept", "application/json");
        assertEquals(200, r.statusCode());
        assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
    }

    @Test
    void requestsGetAnIdThatCanBeCancelledOnlyWhileRunning() throws Exception {
        HttpResponse<byte[]> r = get("/service?scope=snooper&snooperoperation=check", "Authorization", CREATOR);
        // Every answer carries an X-I3DX-RequestID. Once the request has finished, its id is gone
        // from the request table, so cancelling it fails.
        String id = r.headers().firstValue("X-I3DX-RequestID").orElseThrow();
        assertEquals("ERROR:I3DXRequestCancelMgt: request identificator not found in the request table.",
                text(get("/service/cancel?cancel=" + id, "Authorization", CREATOR)));
        assertEquals("ERROR:I3DXRequestCancelMgt: request identificator not found on cancel request",
                text(get("/service/cancel", "Authorization", CREATOR)));
        // No request is still running, so the trace is an empty JSON array.
        assertEquals("[ ]", text(get("/service/cancel?operation=trace", "Authorization", CREATOR)));
    }

    @Test
    void keepAliveConnectionAnswersMultipart() throws Exception {
        // The keepalive header switches the answer to multipart/x-mixed-replace, with the boundary
        // given between double quotes in the Content-Type.
        HttpResponse<byte[]> r = get("/service?scope=snooper&snooperoperation=check", "Authorization", CREATOR,
                "X-3DX-Connection", "keepalive", "X-3DX-Connection-Info", "1");
        String type = r.headers().firstValue("Content-Type").orElse("");
        assertTrue(type.startsWith("multipart/x-mixed-replace;boundary="), type);
        // Takes the text between the first and second double quote, so boundary="xyz" gives xyz.
        String boundary = type.substring(type.indexOf('"') + 1, type.indexOf('"', type.indexOf('"') + 1));
        String body = text(r);
        assertTrue(body.startsWith("--" + boundary + "\r\n") && body.endsWith("--" + boundary + "--"), body);
        // Removes each inner boundary line together with the two header lines and the blank line
        // after it, leaving only part bodies to search.
        assertTrue(body.replaceAll("\r\n--" + boundary + "\r\n[^\r]*\r\n[^\r]*\r\n\r\n", "")
                .contains("Snooper operation=check status=false"), body);
    }

    @Test
    void sidlClientGetsTheAnswerInChunksEndedByAnEndChunk() throws Exception {
        // SIDL in Accept-Encoding asks for chunked framing, and the X-SIDL header confirms the
        // server used it.
        HttpResponse<byte[]> r = get("/service?scope=snooper&snooperoperation=check&SBE=True", "Authorization", CREATOR,
                "Accept-Encoding", "SIDL");
        assertEquals("true", r.headers().firstValue("X-SIDL").orElse(""));
        java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(r.body());
        StringBuilder data = new StringBuilder();
        char type = 0;
        // Each chunk is one type byte, then a four-byte big-endian length (ByteBuffer's default
        // order), then that many bytes. Five bytes is the smallest header, so the loop stops when
        // fewer remain. Only D chunks carry answer text.
        while (in.remaining() >= 5) {
            type = (char) in.get();
            byte[] chunk = new byte[in.getInt()];
            in.get(chunk);
            if (type == 'D') {
                data.append(new String(chunk, StandardCharsets.UTF_8));
            }
        }
        // The last chunk read must be the Z end chunk.
        assertEquals('Z', type);
        assertEquals("Snooper operation=check status=false", data.toString().trim());
    }

    @Test
    void activatedSnooperCapturesRequestAndResponseOfFilteredUsers() throws Exception {
        // Captures are written under the snooper root, in a folder named after the user.
        Path userDir = Path.of(I3DXSnooperManager.getFilterManager().getSnooperRootPath(), "creator");
        assertEquals("Snooper operation=activated status=true",
                text(get("/service?scope=snooper&snooperoperation=activated", "Authorization", CREATOR)));
        get("/service?scope=snooper&snooperoperation=check", "Authorization", CREATOR, "X-Test", "captured");
        String response;
        try (Stream<Path> files = Files.walk(userDir)) {
            // Other captures may sit in the folder, so the request file is picked by its query
            // string. Its response twin has the same name ending in .response.
            Path request = files.filter(p -> p.toString().endsWith(".request"))
                    .filter(p -> read(p).contains("scope=snooper&snooperoperation=check")).findFirst().orElseThrow();
            assertTrue(read(request).contains("x-test:captured"));
            response = read(Path.of(request.toString().replace(".request", ".response")));
        }
        // The response capture starts with the status code on its own line, followed by the body.
        assertTrue(response.startsWith("200\n") && response.contains("Snooper operation=check status=true"), response);
        // the user filter on and creator not in it: nothing more is captured for creator
        I3DXSnooperFilterUser.activated();
        I3DXSnooperFilterUser.add("alice");
        // Counting regular files before and after the request shows whether it left any new
        // capture.
        long before = count(userDir);
        get("/service?scope=snooper&snooperoperation=check", "Authorization", CREATOR);
        assertEquals(before, count(userDir));
        assertFalse(I3DXSnooperFilterUser.check("creator"));
    }

    static String read(Path p) {
        try {
            return Files.readString(p);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only regular files are counted, so the user folder and any subfolders are left out.
     */
    static long count(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(Files::isRegularFile).count();
        }
    }
}
