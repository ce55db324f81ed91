/*
 * Stand-in for the registration server (core/service/RegistrationService, PinRequestActivity):
 * the receiving side of the registration shortcode (an SMS handed over by the SMS gateway, or the
 * app's own SMS over HTTP) and of POSTID, the PIN request, and the device registration of every
 * build kind. Replies use the `key=value,...` format of core/b/protocol. The server key pair is
 * made here, and the device key sent by the app must be a real RSA public key. A device is known
 * once its credential `<uuid>,<Base64 SHA-1 of IMSI>` arrived by SMS or POSTID (or by its
 * op_sub_id, install token or PIN). The setting "registration.refuse" (not_subscribed,
 * maintenance, install_token, too_many_devices, unavailable) makes it refuse. Each user name it
 * issues goes into `issued` as build code + working_username (X SMS, T PIN, E email, P DTS).
 */
package com.talrovel.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RegistrationStub {

    private final StubServer stub;
    private final KeyPair serverKeys;
    private final Random random = new Random();

    /** Credentials received by SMS or POSTID, with the MSISDN they came from ("" if unknown). */
    private final Map<String, String> credentials = new ConcurrentHashMap<>();

    /** PINs sent for PIN registration, by the uuid of the PIN request. */
    private final Map<String, String> pins = new ConcurrentHashMap<>();

    private RegistrationStub(StubServer stub) throws Exception {
        this.stub = stub;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        serverKeys = generator.generateKeyPair();
    }

    public static void install(StubServer stub) {
        RegistrationStub registration;
        try {
            registration = new RegistrationStub(stub);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        stub.http().createContext("/sms", registration::sms);
        stub.http().createContext("/postid", registration::postId);
        stub.http().createContext("/pin-request", registration::pinRequest);
        stub.http().createContext("/register", registration::register);
        stub.http().createContext("/pin-registration-certificate", registration::register);
    }

    /** An SMS to the shortcode: `<lead text>:<uuid>,<hash>` from `source`. */
    private void sms(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(StubServer.body(exchange));
        String text = form.getOrDefault("text", "");
        credentials.put(text.substring(text.lastIndexOf(':') + 1), form.getOrDefault("source", ""));
        StubServer.send(exchange, 200, "OK");
    }

    /** POSTID over the mobile network: the operator's proxy would add the MSISDN header. */
    private void postId(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(StubServer.body(exchange));
        String msisdn = exchange.getRequestHeaders().getFirst("X-MSISDN");
        credentials.put(form.getOrDefault("id", ""), msisdn == null ? "" : msisdn);
        StubServer.send(exchange, 200, "OK");
    }

    private void pinRequest(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(StubServer.body(exchange));
        String reply;
        if (form.get("msisdn") == null || form.get("uuid") == null) {
            reply = "result=102,error_text=" + URLEncoder.encode("Missing phone number", "UTF-8");
        } else {
            String pin = String.format("%04d", random.nextInt(10000));
            pins.put(form.get("uuid"), pin);
            // the PIN goes to the user by SMS; here it is printed
            System.out.println("Registration PIN for " + form.get("msisdn") + ": " + pin);
            reply = "result=0,pin_code_time_to_live=300";
        }
        StubServer.send(exchange, 200, reply);
    }

    private void register(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(StubServer.body(exchange));
        StubServer.send(exchange, 200, answer(form, exchange.getRequestURI().getPath().startsWith("/pin")));
    }

    private String answer(Map<String, String> form, boolean pinRegistration) throws UnsupportedEncodingException {
        String refuse = stub.settings.get("registration.refuse");
        if ("not_subscribed".equals(refuse)) {
            return "result=201,error_text=" + URLEncoder.encode("No valid plan", "UTF-8");
        } else if ("maintenance".equals(refuse)) {
            return "result=103,error_text=" + URLEncoder.encode("Service under maintenance", "UTF-8");
        } else if ("install_token".equals(refuse)) {
            return "result=207";
        } else if ("too_many_devices".equals(refuse)) {
            return "result=209,manage_devices_url=http://localhost:" + StubServer.PORT + "/manage-devices";
        } else if ("unavailable".equals(refuse)) {
            return "result=101";
        }
        try {
            KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getUrlDecoder().decode(form.get("key"))));
        } catch (Exception e) {
            return "result=102,error_text=" + URLEncoder.encode("Bad device key", "UTF-8");
        }

        String build;
        String msisdn = "";
        String extra = "";
        if (pinRegistration) {
            String pin = pins.get(form.getOrDefault("uuid", ""));
            if (pin == null || !pin.equals(form.get("pin"))) {
                return "result=104,error_text=" + URLEncoder.encode("Wrong PIN", "UTF-8");
            }
            pins.remove(form.get("uuid"));
            build = "T";
            extra = ",registration_id=" + Math.abs(random.nextInt());
        } else if (form.containsKey("dts_id")) {
            build = "P";
            extra = ",dts_id=" + Math.abs(random.nextInt());
        } else if (form.containsKey("install_token") || form.containsKey("ets_id")) {
            if (form.getOrDefault("install_token", "").isEmpty()) {
                return "result=207";
            }
            build = "E";
        } else if (form.containsKey("op_sub_id")) {
            build = "X";
        } else {
            String hashed = form.containsKey("udid") ? form.get("udid") : form.getOrDefault("imsi", "");
            msisdn = credentials.remove(form.getOrDefault("uuid", "") + "," + sha1(hashed));
            if (msisdn == null) {
                return "result=104,error_text=" + URLEncoder.encode("Registration SMS not received", "UTF-8");
            }
            build = "X";
        }

        String username = msisdn.isEmpty() ? String.valueOf(100000000 + random.nextInt(900000000)) : msisdn;
        stub.issued.add(build + username);
        String groupId = form.getOrDefault("group_id", "1");
        return "result=0,working_uuid=" + UUID.randomUUID().toString().replace("-", "")
                + ",working_username=" + username
                + ",password_hash_size=8"
                + ",server_key=" + Base64.getEncoder().encodeToString(serverKeys.getPublic().getEncoded())
                + ",server_key_rev=1"
                + ",group_id=" + (groupId.isEmpty() ? "1" : groupId)
                + extra;
    }

    private static String sha1(String value) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String body) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
