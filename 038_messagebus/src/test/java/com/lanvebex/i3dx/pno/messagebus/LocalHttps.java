/*
 * Makes a key pair for localhost with the JDK keytool in a temporary PKCS12 store and loads it.
 * The same store provides both the key material and the trust anchors of one TLS context. That
 * context becomes the default for every HttpsURLConnection opened afterwards in the JVM and
 * configures the returned server, so clients accept its certificate. The server is returned
 * unstarted; the caller adds contexts and starts it.
 */
package com.lanvebex.i3dx.pno.messagebus;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** An HTTPS server on localhost with a key made for the test, trusted by this JVM's HTTPS connections. */
final class LocalHttps {

    static HttpsServer start(int port) throws Exception {
        Path dir = Files.createTempDirectory("ug-tls");
        Path store = dir.resolve("localhost.p12");
        // The SAN entry for localhost lets hostname checks pass, validity is two days, and
        // inheritIO shows keytool's output.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit")
                .inheritIO().start();
        // A non-zero exit means no store was written, so loading it would fail anyway.
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusting the same store means the server's own certificate is the trust anchor.
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // A JVM-wide side effect: every HttpsURLConnection created afterwards uses this context.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }
}
