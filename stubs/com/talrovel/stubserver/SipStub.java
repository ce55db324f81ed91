/*
 * Stand-in for the SIP ground registration server (core/sip/JsonExchange): JSON exchanges under
 * <server>/sip. CHello issues TK_B, the SMS prefix and TK_A (the SMS it would send is kept in
 * `outbox` by subscriber); SMS receipt and rendezvous check both tokens; the SIP-URL names the
 * proxy. Setting "sip.refuse" (a reason) makes CHello answer FAILURE.
 */
package com.talrovel.stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SipStub {

    /** SMS texts the server sends to the device, by SubscriberIdentity. */
    public static final Map<String, String> outbox = new ConcurrentHashMap<>();

    private static final Map<String, String[]> tokens = new ConcurrentHashMap<>();

    public static void install(StubServer stub) {
        stub.http().createContext("/sip/", exchange -> answer(stub, exchange));
    }

    @SuppressWarnings("unchecked")
    private static void answer(StubServer stub, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String subscriber = query != null && query.startsWith("SubscriberIdentity=") ? query.substring(19) : null;
        JSONObject reply = new JSONObject();
        String name;
        try {
            if (path.endsWith("/profile")) {
                name = "SIPResponse";
                String[] issued = tokens.get(subscriber);
                if (issued == null || issued[2] == null) {
                    fail(reply, 403, "not registered");
                } else {
                    reply.put("Status", "SUCCESS");
                    reply.put("SIPProxyHost", "localhost");
                    reply.put("SIPProxyPort", 5060L);
                }
            } else {
                JSONObject request = (JSONObject) new JSONParser().parse(StubServer.body(exchange));
                if (path.endsWith("/chello")) {
                    name = "CHelloResponse";
                    JSONObject params = (JSONObject) request.get("CHelloRequest");
                    String refuse = stub.settings.get("sip.refuse");
                    if (refuse != null) {
                        fail(reply, 403, refuse);
                    } else if (params == null || !params.containsKey("IMSI")) {
                        fail(reply, 400, "bad request");
                    } else {
                        String tkA = UUID.randomUUID().toString().replace("-", "");
                        String tkB = UUID.randomUUID().toString().replace("-", "");
                        String prefix = "SIP code:";
                        tokens.put(subscriber, new String[] {tkA, tkB, null});
                        outbox.put(subscriber, "Your " + prefix + " " + tkA);
                        reply.put("Status", "SUCCESS");
                        reply.put("PrefixText", prefix);
                        reply.put("TK_B", tkB);
                        reply.put("PSN", "1");
                    }
                } else if (path.endsWith("/smsreceipt") || path.endsWith("/rendezvous")) {
                    boolean rendezvous = path.endsWith("/rendezvous");
                    name = rendezvous ? "RendezvousResponse" : "SmsReceiptResponse";
                    JSONObject params = (JSONObject) request.get(rendezvous ? "RendezvousRequest" : "SmsReceiptRequest");
                    String[] issued = tokens.get(subscriber);
                    if (params == null || issued == null || !issued[0].equals(params.get("TK_A"))
                            || !issued[1].equals(params.get("TK_B"))) {
                        fail(reply, 401, "token mismatch");
                    } else {
                        reply.put("Status", "SUCCESS");
                        if (rendezvous) {
                            issued[2] = "met";
                            String base = "http://localhost:" + StubServer.PORT + "/sip";
                            reply.put("CSR-URL", base + "/csr");
                            reply.put("SIP-URL", base + "/profile");
                        }
                    }
                } else {
                    StubServer.send(exchange, 404, "not found");
                    return;
                }
            }
        } catch (Exception e) {
            StubServer.send(exchange, 400, "bad json");
            return;
        }
        if (!reply.containsKey("StatusCode")) {
            reply.put("StatusCode", 200L);
        }
        JSONObject body = new JSONObject();
        body.put(name, reply);
        StubServer.send(exchange, 200, "application/json", body.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static void fail(JSONObject reply, long code, String reason) {
        reply.put("Status", "FAILURE");
        reply.put("StatusCode", code);
        reply.put("Reason", reason);
    }
}
