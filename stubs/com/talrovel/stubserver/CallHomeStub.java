/*
 * Stands in for the call-home server (config_call_home_server_url, read by CallHome): keeps every usage
 * report posted to it and commands the device in the form CallHomeResponse parses - comma separated
 * key=value items. The reply is result=0, the data server's base_url and its current master list etag,
 * the devices page this server serves (manage_devices_url, /manage-devices), plus one item per setting
 * "callhome.<key>" that a caller gives (e.g. callhome.update_terms_and_conditions, callhome.account_disabled,
 * callhome.log_level, callhome.result); the terms and the crash-report URL, which the app URL-decodes, are
 * sent URL-encoded.
 */
package com.talrovel.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CallHomeStub {

    private static final String PREFIX = "callhome.";

    /** Form-encoded usage reports received, in order. */
    public static final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

    public static void install(final StubServer stub) {
        reports.clear();
        stub.http().createContext("/callhome", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reports.add(StubServer.body(exchange));
                // A TreeMap keeps the items sorted by key, so the reply lists them alphabetically.
                // A callhome.result, callhome.base_url or similar setting overwrites the default
                // put above it.
                Map<String, String> items = new TreeMap<String, String>();
                items.put("result", "0");
                items.put("base_url", "http://localhost:" + StubServer.PORT + "/");
                items.put("master_list_etag", DataStub.masterEtag());
                items.put("manage_devices_url", "http://localhost:" + StubServer.PORT + "/manage-devices");
                for (Map.Entry<String, String> setting : stub.settings.entrySet()) {
                    if (setting.getKey().startsWith(PREFIX)) {
                        String key = setting.getKey().substring(PREFIX.length());
                        boolean encoded = key.equals("update_terms_and_conditions") || key.equals("crash_reports_url");
                        items.put(key, encoded ? URLEncoder.encode(setting.getValue(), "UTF-8") : setting.getValue());
                    }
                }
                StringBuilder reply = new StringBuilder();
                for (Map.Entry<String, String> item : items.entrySet()) {
                    reply.append(reply.length() == 0 ? "" : ",").append(item.getKey()).append('=').append(item.getValue());
                }
                StubServer.send(exchange, 200, reply.toString());
            }
        });
    }
}
