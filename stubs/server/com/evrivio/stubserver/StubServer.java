/*
 * Stand-in for the analytics servers, which can't be had here: the bootstrap server and the
 * collector, on one local HTTPS port with a self-signed certificate.
 *
 * - GET /bootstrap/<name>.json answers the bootstrap data of <name>: its name, the server time and
 *   "collectorUrl", this server's /collect; the "ssaci" header carries what the server sees of the
 *   client (ip, time) as a query string.
 * - POST /collect accepts an upload of analytics records and prints it.
 *
 * Run: java -cp target/test-classes com.evrivio.stubserver.StubServer [PORT [KEYSTORE [PASSWORD]]]
 * (defaults 8443, target/stub-keystore.p12, changeit). Binds 127.0.0.1 only.
 */
package com.evrivio.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    private static final Pattern BOOTSTRAP_PATH = Pattern.compile("/bootstrap/([A-Za-z0-9_.-]+)\\.json");

    private final HttpsServer m_server;
    private final List<String> m_uploads = new ArrayList<>();
    private volatile boolean m_acceptUploads = true;

    public StubServer(int port, String keystorePath, String password) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        m_server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        m_server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        m_server.createContext("/bootstrap/", this::bootstrap);
        m_server.createContext("/collect", this::collect);
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
                args.length > 1 ? args[1] : "target/stub-keystore.p12", args.length > 2 ? args[2] : "changeit");
        server.start();
        System.out.println("stub server on " + server.address());
    }

    public void start() {
        m_server.start();
    }

    public void stop() {
        m_server.stop(0);
    }

    /** host:port, as the SD_BOOTSTRAP_SERVER setting names it. */
    public String address() {
        return "127.0.0.1:" + m_server.getAddress().getPort();
    }

    public synchronized List<String> uploads() {
        return new ArrayList<>(m_uploads);
    }

    /** While false, the collector answers 503 and keeps nothing. */
    public void setAcceptUploads(boolean accept) {
        m_acceptUploads = accept;
    }

    private void bootstrap(HttpExchange exchange) throws IOException {
        Matcher match = BOOTSTRAP_PATH.matcher(exchange.getRequestURI().getPath());
        if (!exchange.getRequestMethod().equals("GET") || !match.matches()) {
            answer(exchange, 404, "");
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        exchange.getResponseHeaders().add("ssaci", "ip=" + exchange.getRemoteAddress().getAddress().getHostAddress() + "&time=" + now);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        answer(exchange, 200, "{\"name\":\"" + match.group(1) + "\",\"serverTime\":" + now
                + ",\"collectorUrl\":\"https://" + address() + "/collect\"}");
    }

    private void collect(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        if (!exchange.getRequestMethod().equals("POST") || !m_acceptUploads) {
            answer(exchange, 503, "");
            return;
        }
        String upload = body.toString(StandardCharsets.UTF_8);
        synchronized (this) {
            m_uploads.add(upload);
        }
        System.out.println("collected: " + upload);
        answer(exchange, 200, "");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
