/*
 * Runs the HTTP clients against a local JDK HttpServer or HttpsServer bound to an ephemeral port
 * on 127.0.0.1. The handler echoes method, body, content type and the X-Test header, sets a
 * cookie, and serves gzip, delayed and basic-auth paths, so each client feature maps to one
 * assertion. start installs the handler and returns the base address without a scheme, and the
 * @After method stops whichever server the test started. Other tests cover the identical-requests
 * semaphore under interruption, and the loading, generation and round-tripping of keystores and
 * trust stores from classpath files.
 */
package com.albedor.android.girders.core.network;

import static com.albedor.android.girders.TestGirdersApp.await;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.webkit.CookieManager;

import com.albedor.android.girders.core.encryption.AndroidKeystoreLoader;
import com.albedor.android.girders.core.encryption.keystore.KeyStoreManager;
import com.albedor.android.girders.core.io.file.ClasspathResourcesStorage;
import com.albedor.android.girders.core.network.http.ApacheClientHTTP;
import com.albedor.android.girders.core.network.http.ApacheClientHTTPS;
import com.albedor.android.girders.core.network.http.ApacheClientHttpWithCookieSync;
import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.core.network.http.HttpConfiguration;
import com.albedor.android.girders.core.network.http.decorator.IdenticalRequestsSemaphore;
import com.albedor.android.girders.core.network.http.exception.HttpTimeoutException;
import com.albedor.android.girders.core.network.http.exception.ServiceInitializationException;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    /**
     * Reads keystore and certificate files from classpath resources rather than assets.
     */
    private final AndroidKeystoreLoader loader = new AndroidKeystoreLoader(new ClasspathResourcesStorage());
    /**
     * Kept in a field so stop can shut down whichever server the test started.
     */
    private HttpServer server;

    /** Answers "METHOD body content-type X-Test"; /gzip compresses, /slow waits, /private asks for basic auth. */
    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/slow")) {
            try {
                // Two seconds is far past the 200 ms socket timeout used in
                // configurationRulesAndErrors.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // An interrupted sleep ends the exchange without any answer.
                return;
            }
        }
        // The only accepted credentials are user "user" with password "pw", Base64-encoded as HTTP
        // basic auth expects.
        String expected = "Basic " + Base64.getEncoder().encodeToString("user:pw".getBytes(UTF_8));
        if (path.equals("/private") && !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"girders\"");
            // A length of -1 tells the JDK server that the 401 carries no body, and the challenge
            // header lets the client retry with credentials.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        // A GET with no body and no content type echoes as "GET  null t": two spaces for the empty
        // body and "null" for the missing header.
        byte[] body = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8) + " "
                + exchange.getRequestHeaders().getFirst("Content-Type") + " " + exchange.getRequestHeaders().getFirst("X-Test")).getBytes(UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain");
        exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
        if (path.equals("/gzip")) {
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
        }
        // A length of 0 makes the JDK server send the body chunked, so the gzip size need not be
        // known in advance.
        exchange.sendResponseHeaders(200, 0);
        // Closing the gzip stream writes its trailer; without the try-with-resources the client
        // would get a truncated stream.
        try (OutputStream os = path.equals("/gzip") ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private String start(HttpServer httpServer) {
        server = httpServer;
        server.createContext("/", HttpTest::handle);
        // A pooled executor lets a /slow request block one thread without stalling the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "//127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Every request carries id "r1" and header X-Test "t", which the handler echoes back as the
     * last word.
     */
    private static Request request(String uri) {
        Request request = new Request();
        request.setId("r1");
        request.setUri(uri);
        request.setHeaders(Map.of("X-Test", "t"));
        return request;
    }

    private static String body(Response response) {
        return new String(response.getResponseData(), UTF_8);
    }

    @Test
    public void getAndPostReachTheServerAndCookiesTheWebView() throws Exception {
        String base = "http:" + start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        Http http = new ApacheClientHttpWithCookieSync();
        Response get = http.get(request(base + "/echo"));
        assertEquals(200, get.getStatusCode());
        assertEquals("GET  null t", body(get));
        assertEquals("r1", get.getRequestId());
        assertEquals("text/plain", get.getContentType());
        // The response headers must still include the Set-Cookie value the server sent.
        assertTrue(get.getHeaders().containsValue("sid=abc; Path=/"));
        // The cookie-sync client must also copy the cookie into the WebView CookieManager for the
        // host.
        assertTrue(CookieManager.getInstance().getCookie("http://127.0.0.1/").contains("sid=abc"));

        Request post = request(base + "/echo");
        post.setPostData("{\"a\":1}".getBytes(UTF_8));
        post.setContentType("application/json");
        // The client adds "; charset=UTF-8" to the given content type before sending.
        assertEquals("POST {\"a\":1} application/json; charset=UTF-8 t", body(http.post(post)));

        // The gzip path must come back decoded, with the same text as a plain GET.
        assertEquals("GET  null t", body(http.get(request(base + "/gzip"))));
    }

    @Test
    public void configurationRulesAndErrors() throws Exception {
        String base = "http:" + start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        Http plain = new ApacheClientHTTP();
        // Without authentication configured, a 401 comes back as a status code rather than an
        // exception.
        assertEquals(401, plain.get(request(base + "/private")).getStatusCode());
        Http authenticating = new ApacheClientHTTP(HttpConfiguration.from(ConfigFactory.parseString(
                "enableHttpAuthentication = true, authCredentials = [{url = ANY, port = ANY, username = user, password = pw}]")));
        assertEquals(200, authenticating.get(request(base + "/private")).getStatusCode());

        // socketTimeout is in milliseconds here: 200 ms against the 2000 ms sleep must end in
        // HttpTimeoutException.
        Http impatient = new ApacheClientHTTP(HttpConfiguration.from(ConfigFactory.parseString("socketTimeout = 200")));
        assertThrows(HttpTimeoutException.class, () -> impatient.get(request(base + "/slow")));
        // A request without a URI, or a null request, is rejected as
        // ServiceInitializationException before any connection.
        assertThrows(ServiceInitializationException.class, () -> plain.get(request(null)));
        assertThrows(ServiceInitializationException.class, () -> plain.post(null));
    }

    @Test
    public void identicalRequestKeepsWaitingForThePermitWhenInterrupted() throws Exception {
        IdenticalRequestsSemaphore semaphore = new IdenticalRequestsSemaphore();
        // The test thread holds the permit for "k", so the waiter's acquire has to block.
        semaphore.acquire("k");
        AtomicBoolean interruptKept = new AtomicBoolean();
        Thread waiter = new Thread(() -> {
            semaphore.acquire("k");
            // Thread.interrupted reads and clears the flag; true means acquire restored the
            // interrupt it swallowed while waiting.
            interruptKept.set(Thread.interrupted());
            semaphore.release("k");
        });
        waiter.start();
        // Waiting for a Semaphore frame on the waiter's stack ensures the interrupt lands while it
        // is blocked, not before acquire starts.
        await(() -> Arrays.stream(waiter.getStackTrace()).anyMatch(frame -> frame.getClassName().equals(Semaphore.class.getName())));
        waiter.interrupt();
        waiter.join(500);
        // Still alive after 500 ms, the waiter shows that acquire does not give up when
        // interrupted.
        assertTrue(waiter.isAlive());
        semaphore.release("k");
        waiter.join();
        assertTrue(interruptKept.get());
    }

    @Test
    public void httpsTrustsTheConfiguredCertificateAndLoadsTheClientKeystore() throws Exception {
        KeyStore keyStore = loader.loadKeystore("PKCS12", "girders/server.p12", "secret");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the defaults; the server only needs its own
        // key to present.
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        String base = "https:" + start(https);

        // The client trusts the PEM certificate and also presents the same PKCS12 key as its
        // client certificate.
        Http client = new ApacheClientHTTPS(HttpConfiguration.from(ConfigFactory.parseString(
                "enableServerTrust = true, serverCertificates = \"girders/server.pem\", enableClientCertificate = true, "
                        + "keystoreFilename = \"girders/server.p12\", keystorePassword = secret, keystoreType = PKCS12")),
                loader);
        assertEquals("GET  null t", body(client.get(request(base + "/echo"))));

        // the self-signed certificate is not trusted by default
        assertThrows(IOException.class, () -> new ApacheClientHTTPS(HttpConfiguration.from(null)).get(request(base + "/echo")));
    }

    @Test
    public void keystoresAreLoadedWrittenAndReadBack() throws Exception {
        KeyStore keystore = loader.loadKeystore("PKCS12", "girders/server.p12", "secret");
        Certificate certificate = keystore.getCertificate("server");
        // The trust store names certificates by their position in the array, so the single PEM is
        // stored as alias "0".
        assertEquals(certificate, loader.loadTrustStore(new String[] {"girders/server.pem"}).getCertificate("0"));

        KeyStoreManager manager = new KeyStoreManager("PKCS12");
        PrivateKey key = (PrivateKey) keystore.getKey("server", "secret".toCharArray());
        KeyStore generated = manager.generateKeystore("pw", "client", key, new Certificate[] {certificate});
        // Writing the generated keystore with "pw" and reading it back must give the same private
        // key under alias "client".
        assertEquals(key, manager.readKeystore(manager.writeKeystore(generated, "pw"), "pw").getKey("client", "pw".toCharArray()));

        // An empty filename yields null instead of an exception.
        assertNull(loader.loadKeystore("PKCS12", "", "secret"));
        // A wrong password fails as a RuntimeException whose cause is exactly KeyStoreException.
        assertEquals(KeyStoreException.class, assertThrows(RuntimeException.class,
                () -> loader.loadKeystore("PKCS12", "girders/server.p12", "wrong")).getCause().getClass());
        // the default loader reads assets
        assertNotNull(assertThrows(RuntimeException.class,
                () -> new AndroidKeystoreLoader().loadTrustStore(new String[] {"missing.pem"})).getCause());
    }
}
