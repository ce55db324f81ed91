/*
 * Stand-in for a hotspot's WISPr captive portal and for the internet check behind it
 * (core/wispr, core/support/HttpClient, HotspotAuthenticator). The internet check (/internet-check,
 * the app's config_internet_check_url) answers as the open internet does ("CONNECTED", the reply the
 * app expects from its own check URL) unless the setting portal.joined=1 says the device is on the
 * hotspot's Wi-Fi, behind its portal; whoever plays joining the hotspot (a test, or the command line)
 * sets it. Behind the portal and not logged in, the check answers a 302 whose page
 * carries the WISPr gateway XML (Redirect, MessageType 100 / ResponseCode 0, LoginURL). The login
 * POST (/wispr/login, form field UserName) succeeds (120/50 with LogoffURL) for a user name that
 * the registration stand-in issued (stub.issued; the name is taken without its routing prefix
 * "x/" and its realm "@x") and is rejected (120/100) for any other. Once logged in the check answers
 * "CONNECTED". /wispr/logoff ends the session.
 */
package com.talrovel.stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

public class PortalStub {

    public static void install(StubServer stub) {
        AtomicReference<String> session = new AtomicReference<>();
        stub.http().createContext("/internet-check", exchange -> {
            if (session.get() != null || !"1".equals(stub.settings.get("portal.joined"))) {
                StubServer.send(exchange, 200, "CONNECTED");
                return;
            }
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            exchange.getResponseHeaders().set("Location", base + "/wispr/login");
            page(exchange, 302, "<Redirect><AccessProcedure>1.0</AccessProcedure><AccessLocation>stub</AccessLocation>"
                    + "<LocationName>stub</LocationName><LoginURL>" + base + "/wispr/login</LoginURL>"
                    + "<AbortLoginURL>" + base + "/wispr/logoff</AbortLoginURL>"
                    + "<MessageType>100</MessageType><ResponseCode>0</ResponseCode></Redirect>");
        });
        stub.http().createContext("/wispr/login", exchange -> {
            String user = null;
            // Only the UserName field is read from the login form; a WISPr gateway also checks the
            // Password posted with it, but here any password, or none at all, is accepted for an
            // issued name.
            for (String field : StubServer.body(exchange).split("&")) {
                if (field.startsWith("UserName=")) {
                    user = URLDecoder.decode(field.substring(9), "UTF-8");
                }
            }
            String name = user == null ? "" : user.substring(user.lastIndexOf('/') + 1);
            name = name.indexOf('@') < 0 ? name : name.substring(0, name.indexOf('@'));
            if (stub.issued.contains(name)) {
                session.set(user);
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
                page(exchange, 200, "<AuthenticationReply><MessageType>120</MessageType><ResponseCode>50</ResponseCode>"
                        + "<LogoffURL>" + base + "/wispr/logoff</LogoffURL></AuthenticationReply>");
            } else {
                page(exchange, 200, "<AuthenticationReply><MessageType>120</MessageType><ResponseCode>100</ResponseCode>"
                        + "<ReplyMessage>Invalid user name or password</ReplyMessage></AuthenticationReply>");
            }
        });
        stub.http().createContext("/wispr/logoff", exchange -> {
            session.set(null);
            page(exchange, 200, "<LogoffReply><MessageType>130</MessageType><ResponseCode>150</ResponseCode></LogoffReply>");
        });
    }

    private static void page(HttpExchange exchange, int status, String wispr) throws IOException {
        String html = "<html><head><title>Hotspot</title></head><body>Hotspot login\n<!--\n"
                + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<WISPAccessGatewayParam>" + wispr
                + "</WISPAccessGatewayParam>\n--></body></html>";
        StubServer.send(exchange, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
