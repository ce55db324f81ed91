/*
 * Stand-in server of this project: one small HTTP server on localhost (the port that the app's URL
 * resources name) that answers for the servers the app talks to and that cannot be had here
 * (registration, captive portal, data, call home, analytics, crash reports, hotspot details, map
 * tiles, vouchers and balance, SIP, the web pages it opens). Each area registers its paths through
 * its own class.
 */
package com.talrovel.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {

    public static final int PORT = 8089;

    private final HttpServer server;

    /** Settings a caller (a test, or the command line as key=value) gives the stand-ins. */
    public final Map<String, String> settings = new ConcurrentHashMap<>();

    /** WISPr user names that the registration stand-in issued; the captive portal accepts these. */
    public final Set<String> issued = ConcurrentHashMap.newKeySet();

    public StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    }

    public static StubServer start() throws IOException {
        StubServer stub = new StubServer(PORT);
        // each stand-in area registers its paths here
        DataStub.install(stub); CallHomeStub.install(stub); AnalyticsStub.install(stub);
        PortalStub.install(stub);
        SipStub.install(stub);
        RegistrationStub.install(stub);
        AccountStub.install(stub);
        DetailsStub.install(stub);
        PagesStub.install(stub);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public HttpServer http() {
        return server;
    }

    public static String body(HttpExchange exchange) throws IOException {
        return read(exchange.getRequestBody());
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, data == null ? -1 : data.length);
        if (data != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        }
        exchange.close();
    }

    public static void send(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = start();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                stub.settings.put(arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
        System.out.println("Stand-in server on http://localhost:" + PORT + "/");
    }
}
