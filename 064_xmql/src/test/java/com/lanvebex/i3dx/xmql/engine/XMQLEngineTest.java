/*
 * Runs the xMQL engine behind the service servlet on an embedded Jetty server, started once for
 * all tests on a free port. Stored JavaScript programs are added with MQL, and a request names one
 * with function and version: function "xq" with version "hello" runs the program "xq.hello". Each
 * test posts an XML execute request with Basic authentication through the post helper and checks
 * status, content type or body. The cancel test skips HTTP and drives XMQLRequestRunner directly
 * on a context with an open transaction.
 */
package com.lanvebex.i3dx.xmql.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanvebex.i3dx.service.I3DXServiceServlet;

import matrix.db.Context;
import matrix.db.Kernel;
import matrix.db.MQLCommand;

/** The xMQL engine run by 053's service servlet (engine.class) on Jetty, on programs stored in the kernel stand-in. */
class XMQLEngineTest {

    /**
     * This namespace attribute goes on the root element of every request.
     */
    static final String NS = "xmlns=\"http://www.3ds.com/xmql/query\"";
    /**
     * The Basic header is for the user that start() registers with password "pw".
     */
    static final String USER = "Basic " + Base64.getEncoder().encodeToString("xmqluser:pw".getBytes(StandardCharsets.UTF_8));
    static Server server;
    static String url;
    static final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void start(@TempDir Path webRoot) throws Exception {
        Kernel.get().putPerson("xmqluser", "pw", false);
        MQLCommand m = new MQLCommand();
        // The program declares one parameter, "who", and writes "hello " plus that value under the
        // name "greeting".
        String js = "proc.declareParameters(['who']);\nproc.write('greeting', 'hello ' + who, null);";
        assertTrue(m.executeCommand(new Context("", "creator", ""),
                "add program $1 javascript code $2 property isjavascriptprogram value true", "xq.hello", js), m.getError());
        // Port 0 lets Jetty pick a free port. The real port is read back from the first connector
        // once the server has started.
        server = new Server(0);
        ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ctx.setContextPath("/app");
        ctx.setBaseResourceAsPath(webRoot);
        // The servlet loads the engine class named by the "engine.class" init parameter.
        ServletHolder xmql = ctx.addServlet(I3DXServiceServlet.class, "/xmql/*");
        xmql.setInitParameter("engine.class", XMQLEngine.class.getName());
        server.setHandler(ctx);
        server.start();
        url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/app/xmql";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Header arguments come in name and value pairs. The Authorization header is always added
     * first.
     */
    static HttpResponse<String> post(String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body))
                .header("Authorization", USER);
        if (headers.length > 0) {
            b.headers(headers);
        }
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String hello(String who) {
        // The "who" value goes into the XML unescaped, so a newline in it reaches the program as
        // part of the text.
        return "<execute " + NS + " function=\"xq\" version=\"hello\"><params><param name=\"who\">" + who + "</param></params></execute>";
    }

    @Test
    void storedJavaScriptAnswersAsTextTclOrJsonByAccept() throws Exception {
        HttpResponse<String> text = post(hello("world"), "Content-Type", "application/xml", "Accept", "text/plain");
        assertEquals(200, text.statusCode());
        assertTrue(text.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
        assertTrue(text.body().contains("hello world"), text.body());
        HttpResponse<String> tcl = post(hello("tcl"), "Content-Type", "application/xml", "Accept", "application/x-tcl");
        assertTrue(tcl.headers().firstValue("Content-Type").orElse("").startsWith("application/x-tcl"));
        assertTrue(tcl.body().contains("hello tcl"), tcl.body());
        // text/plain has q=0.5 while application/json has the default q of 1, so JSON is chosen.
        HttpResponse<String> json = post(hello("json"), "Content-Type", "application/xml",
                "Accept", "text/plain;q=0.5, application/json");
        assertTrue(json.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        assertTrue(json.body().startsWith("{\"xmql_response\"") && json.body().contains("hello json"), json.body());
    }

    @Test
    void aScriptErrorWithABraceIsEscapedInTheTclGlobalError() throws Exception {
        MQLCommand m = new MQLCommand();
        assertTrue(m.executeCommand(new Context("", "creator", ""), "add program $1 javascript code $2 property isjavascriptprogram value true",
                "xq.brace", "throw 'unbalanced {';"), m.getError());
        String body = post("<execute " + NS + " function=\"xq\" version=\"brace\"/>", "Content-Type", "application/xml",
                "Accept", "application/x-tcl").body();
        // The thrown message keeps its brace escaped as "\{" inside the Tcl error text, and the
        // answer ends with a run of closing braces.
        assertTrue(body.contains("unbalanced \\{") && body.endsWith("}}}}}"), body);
    }

    @Test
    void aSequenceRunsItsExecutesInOrder() throws Exception {
        // The namespace is stripped from the inner executes so that only the executeSequence root
        // carries it.
        String seq = "<executeSequence " + NS + ">" + hello("one").replace(" " + NS, "") + hello("two").replace(" " + NS, "")
                + "</executeSequence>";
        String body = post(seq, "Content-Type", "application/xml").body();
        assertTrue(body.indexOf("hello one") >= 0 && body.indexOf("hello one") < body.indexOf("hello two"), body);
    }

    @Test
    void aShortAnswerOnAKeepAliveConnectionIsOnePart() throws Exception {
        MQLCommand m = new MQLCommand();
        assertTrue(m.executeCommand(new Context("", "creator", ""), "add program $1 javascript code $2 property isjavascriptprogram value true",
                "xq.short", "proc.write('n', 'one', null);"), m.getError());
        String body = post("<execute " + NS + " function=\"xq\" version=\"short\"/>", "Content-Type", "application/xml",
                "X-3DX-Connection", "keepalive", "X-3DX-Connection-Info", "1").body();
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of matches. For example, "a n: one b" splits into 2 parts, which means 1 match.
        assertEquals(1, body.split("n: one", -1).length - 1, body);
    }

    @Test
    void aKeepAliveAnswerKeepsTheLineBreaksOfTheOutput() throws Exception {
        String body = post(hello("a\nb"), "Content-Type", "application/xml",
                "X-3DX-Connection", "keepalive", "X-3DX-Connection-Info", "1").body();
        // On a keep-alive connection the output keeps its raw "\n" and is followed by "\r\n--".
        assertTrue(body.contains("greeting: hello a\nb\r\n--"), body);
    }

    @Test
    void otherContentTypesAre415AndUnproducibleAcceptIs406() throws Exception {
        // A text/plain body gives 415, while an Accept of image/png, which no output format can
        // meet, gives 406.
        assertEquals(415, post(hello("x"), "Content-Type", "text/plain").statusCode());
        assertEquals(406, post(hello("x"), "Content-Type", "application/xml", "Accept", "image/png").statusCode());
    }

    @Test
    void inlineScriptIsRefusedOutsideDevelopmentMode() throws Exception {
        // A request with inline content instead of a stored program is refused with 400.
        HttpResponse<String> r = post("<execute " + NS + "><content>proc.write('a','b',null);</content></execute>",
                "Content-Type", "application/xml");
        assertEquals(400, r.statusCode());
        assertTrue(r.body().contains("Development mode not allowed"), r.body());
    }

    @Test
    void missingProgramIsAServerErrorNamingIt() throws Exception {
        HttpResponse<String> r = post("<execute " + NS + " function=\"xq\" version=\"none\"/>", "Content-Type", "application/xml");
        assertEquals(500, r.statusCode());
        // The 500 body names the missing program as function and version joined by a dot.
        assertTrue(r.body().contains("xq.none"), r.body());
    }

    @Test
    void cancelKillsTheTransactionOfTheRequestsSession() throws Exception {
        Context ctx = new Context("", "creator", "");
        MQLCommand m = new MQLCommand();
        // A transaction is opened so that the Part below exists only inside it.
        ctx.start(true);
        m.executeCommand(ctx, "add bus Part XQCANCEL A");
        assertTrue(m.executeCommand(ctx, "print bus Part XQCANCEL A select $1 dump", "name"), m.getError());
        jakarta.servlet.ServletOutputStream sink = new jakarta.servlet.ServletOutputStream() {
            public void write(int b) {
            }
            public boolean isReady() {
                return true;
            }
            public void setWriteListener(jakarta.servlet.WriteListener l) {
            }
        };
        // Only getOutputStream returns something real, the sink. Every other response method
        // returns null.
        jakarta.servlet.http.HttpServletResponse response = (jakarta.servlet.http.HttpServletResponse) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { jakarta.servlet.http.HttpServletResponse.class },
                (p, method, args) -> method.getName().equals("getOutputStream") ? sink : null);
        // The runner is built only so that cancel() can be called on it; nothing is executed
        // first.
        new XMQLRequestRunner(new com.lanvebex.i3dx.engineadapter.base.I3DXContext(null, ctx), null,
                new com.lanvebex.i3dx.engineadapter.base.I3DXResponse(response,
                        com.lanvebex.i3dx.engineadapter.util.I3DXHttpHeadderContent.I3DXCompressionType.catianozip,
                        com.lanvebex.i3dx.engineadapter.util.I3DXHttpHeadderContent.I3DXResponseContentType.none,
                        new com.lanvebex.i3dx.engineadapter.base.I3DXResponseHeader(), null)).cancel();
        assertTrue(!ctx.isTransactionActive());
        m.executeCommand(ctx, "print bus Part XQCANCEL A select $1 dump", "name");
        // After cancel the transaction is no longer active, and the Part added inside it can no
        // longer be printed.
        assertTrue(!m.getError().isEmpty(), m.getResult());
    }
}
