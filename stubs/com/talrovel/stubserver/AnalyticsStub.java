/*
 * Stands in for the analytics server (default_analytics_config_url, read by AnalyticsApi) and for the
 * crash-report endpoint (crash_reports_url, posted to by ACRA from AccuROAMApp). The configuration
 * request is answered with this server's upload URLs and limits, the speed test URL serves a file of
 * setting "analytics.speedtest_bytes" bytes (default 64 KB), and every upload (gunzipped JSON) and crash
 * report (form) is kept in `uploads` / `crashReports` for a caller to read.
 */
package com.talrovel.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class AnalyticsStub {

    private static final String BASE = "http://localhost:" + StubServer.PORT + "/analytics/";

    /** Uploaded JSON by upload kind (measurements, connection-attempts, missing-hotspots, ratings, hotspot-feedback, feedback). */
    public static final Map<String, List<String>> uploads = new ConcurrentHashMap<String, List<String>>();

    /** Configuration requests received (JSON). */
    public static final List<String> configRequests = Collections.synchronizedList(new ArrayList<String>());

    /** Crash reports received (form-encoded). */
    public static final List<String> crashReports = Collections.synchronizedList(new ArrayList<String>());

    public static void install(final StubServer stub) {
        uploads.clear();
        configRequests.clear();
        crashReports.clear();
        stub.http().createContext("/analytics-config", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                configRequests.add(json(exchange));
                String config = "{\"getConfiguration\":{\"statusCode\":200,\"anonymous\":false,"
                        + "\"analyticsConfigurationRefreshTime\":86400,"
                        + "\"speedTestConfiguration\":{\"speedTestUrl\":\"" + BASE + "speedtest\","
                        + "\"speedTestPoorThresholdKBs\":100,\"speedTestFairThresholdKBs\":1000},"
                        + "\"missingHotspotConfiguration\":{\"missingHotspotUrl\":\"" + BASE + "missing-hotspots\","
                        + "\"missingHotspotMinUploadSize\":1,\"missingHotspotCacheSize\":100,\"missingHotspotMaxRange\":500,"
                        + "\"missingHotspotMinLocationAccuracy\":100,\"missingHotspotMaxLocationAge\":600},"
                        + "\"hotspotMeasurementConfiguration\":{\"hotspotMeasurementUrl\":\"" + BASE + "measurements\","
                        + "\"hotspotMeasurementMinUploadSize\":1,\"hotspotMeasurementCacheSize\":100,"
                        + "\"hotspotMeasurementType\":1,\"hotspotMeasurementMinRetestTime\":3600},"
                        + "\"connectionAttemptConfiguration\":{\"connectionAttemptUrl\":\"" + BASE + "connection-attempts\","
                        + "\"connectionAttemptMinUploadSize\":1,\"connectionAttemptCacheSize\":100},"
                        + "\"hotspotRatingConfiguration\":{\"hotspotRatingUrl\":\"" + BASE + "ratings\",\"hotspotRatingCacheSize\":1},"
                        + "\"hotspotFeedbackConfiguration\":{\"hotspotFeedbackUrl\":\"" + BASE + "hotspot-feedback\",\"hotspotFeedbackCacheSize\":1},"
                        + "\"feedbackConfiguration\":{\"feedbackUrl\":\"" + BASE + "feedback\"}}}";
                StubServer.send(exchange, 200, "application/json", config.getBytes(StandardCharsets.UTF_8));
            }
        });
        stub.http().createContext("/analytics/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String kind = exchange.getRequestURI().getPath().substring("/analytics/".length());
                if (kind.equals("speedtest")) {
                    String size = stub.settings.get("analytics.speedtest_bytes");
                    // The body is all zero bytes of the configured length, or 65,536 bytes when
                    // the setting is absent.
                    StubServer.send(exchange, 200, "application/octet-stream", new byte[size == null ? 65536 : Integer.parseInt(size)]);
                    return;
                }
                List<String> list = uploads.get(kind);
                if (list == null) {
                    list = Collections.synchronizedList(new ArrayList<String>());
                    uploads.put(kind, list);
                }
                list.add(json(exchange));
                // Every upload kind gets the same fixed success reply, whatever its content.
                StubServer.send(exchange, 200, "application/json", "{\"statusCode\":200}".getBytes(StandardCharsets.UTF_8));
            }
        });
        stub.http().createContext("/crash-reports", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                crashReports.add(StubServer.body(exchange));
                StubServer.send(exchange, 200, "ok");
            }
        });
    }

    /** The request body as text, gunzipped when the app sent it gzip'd. */
    private static String json(HttpExchange exchange) throws IOException {
        if (!"gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            return StubServer.body(exchange);
        }
        return StubServer.read(new GZIPInputStream(exchange.getRequestBody()));
    }
}
