/*
 * Each test fills a Gateway with canned GET and POST replies, keyed by exact URL, and wraps it in
 * a Client subclass of WisprAuthenticator. It then calls login or isTestUrlDirect and checks three
 * things: the order of the requests the gateway recorded, the returned array and any statuses
 * reported through onAuthenticationStatus. A URL with no canned reply gets null, so a request the
 * test did not expect shows up as a missing page rather than a network call.
 */
package com.talrovel.accuroam.core.wispr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.talrovel.accuroam.core.protocol.SsidMatcher;
import com.talrovel.accuroam.core.text.WisprResult;
import com.talrovel.accuroam.core.wispr.exception.AuthenticationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the WISPr login of WisprAuthenticator (the way HotspotAuthenticator calls it) against
 * canned gateway pages: the probe is answered with a portal page that carries the gateway's
 * Redirect XML in an HTML comment, the credential POST to its LoginURL with an AuthenticationReply.
 */
@RunWith(RobolectricTestRunner.class)
public class WisprReplyParsingTest {

    /**
     * URLs must equal the strings the XML pages name, because Gateway looks them up by exact
     * match.
     */
    private static final String PROBE_URL = "http://localhost:8080/generate_204";
    /**
     * The page's LoginURL has a bare &, which the extractor escapes and the XML parse turns back
     * into &, so the credential POST goes to exactly this string.
     */
    private static final String LOGIN_URL = "http://localhost:8080/login?uamip=localhost&uamport=3990";
    private static final String RESULTS_URL = "http://localhost:8080/results?id=7";
    private static final String LOGOFF_URL = "http://localhost:8080/logoff?id=7";

    /**
     * A Redirect message (type 100, response code 0) inside an HTML comment, behind an XML
     * declaration with schema attributes, as a captive portal answers the probe.
     */
    private static final String REDIRECT_PAGE = "<html><head><title>Hotspot</title></head><body>\n"
            + "<!--<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<WISPAccessGatewayParam xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xsi:noNamespaceSchemaLocation=\"http://localhost:8080/WISPAccessGatewayParam.xsd\">\n"
            + "<Redirect>\n"
            + "<AccessProcedure>1.0</AccessProcedure>\n"
            + "<AccessLocation>Lobby</AccessLocation>\n"
            + "<LocationName>Test Hotel</LocationName>\n"
            + "<LoginURL>http://localhost:8080/login?uamip=localhost&uamport=3990</LoginURL>\n"
            + "<AbortLoginURL>http://localhost:8080/abort</AbortLoginURL>\n"
            + "<MessageType>100</MessageType>\n"
            + "<ResponseCode>0</ResponseCode>\n"
            + "</Redirect>\n"
            + "</WISPAccessGatewayParam>\n"
            + "--></body></html>\n";

    /**
     * Builds an AuthenticationReply (message type 120) with the given ResponseCode and extra
     * elements, wrapped in an HTML comment, as served after the credential POST.
     */
    private static String authenticationReply(String code, String extra) {
        return "<html><body><!--<WISPAccessGatewayParam>\n<AuthenticationReply>\n"
                + "<MessageType>120</MessageType>\n<ResponseCode>" + code + "</ResponseCode>\n"
                + extra + "</AuthenticationReply>\n</WISPAccessGatewayParam>--></body></html>\n";
    }

    /**
     * Builds a bare AuthenticationPollReply (message type 140) with no HTML around it, as served
     * at a LoginResultsURL.
     */
    private static String pollReply(String code, String extra) {
        return "<WISPAccessGatewayParam><AuthenticationPollReply>"
                + "<MessageType>140</MessageType><ResponseCode>" + code + "</ResponseCode>"
                + extra + "</AuthenticationPollReply></WISPAccessGatewayParam>\n";
    }

    /** Serves canned pages by URL and records what the WISPr code sent. */
    private static class Gateway implements WisprCallback {
        /**
         * pages answers GET and posts answers POST, both by exact URL and null when missing;
         * requests records every call in order as "GET url" or "POST url".
         */
        final Map<String, String> pages = new HashMap<>();
        final Map<String, String> posts = new HashMap<>();
        final List<String> requests = new ArrayList<>();
        /**
         * Holds only the encoded query of the last form posted.
         */
        String postedForm;

        @Override public void log(String message) { }
        /**
         * Returns a fixed value, which the first test expects back as the second element of
         * login's result.
         */
        @Override public String getLogoffUrl() { return "TestSsid"; }
        @Override public void setLogoffUrl(String logoffUrl) { }
        @Override public void setIgnoreWisprRedirect(boolean ignoreWisprRedirect) { }
        @Override public void setSuccessful(boolean successful) { }
        /**
         * Never cancelled, so login runs through every step it reaches.
         */
        @Override public boolean isCancelled() { return false; }

        @Override
        public String postForm(String url, Uri.Builder queryBuilder, String referrer) {
            requests.add("POST " + url);
            postedForm = queryBuilder.build().getEncodedQuery();
            return posts.get(url);
        }

        @Override
        public String getPage(String url, String referrer) {
            requests.add("GET " + url);
            return pages.get(url);
        }
    }

    /**
     * Collects every status WisprAuthenticator reports and ignores errors, so a test sees failures
     * only as thrown exceptions and entries in results.
     */
    private static class Client extends WisprAuthenticator {
        final List<WisprResult> results = new ArrayList<>();

        Client(Gateway gateway) {
            setListener(gateway);
        }

        @Override
        protected void onError(Exception exception) { }

        @Override
        protected void onAuthenticationStatus(WisprResult result) {
            results.add(result);
        }
    }

    /**
     * Every test's first GET goes to PROBE_URL, which comes from this matcher.
     */
    private static SsidMatcher probe() {
        return new SsidMatcher(PROBE_URL, "", true);
    }

    @Test
    public void redirectGivesTheLoginUrlAndLoginReplyGivesTheLogoffUrl() throws Exception {
        Gateway gateway = new Gateway();
        gateway.pages.put(PROBE_URL, REDIRECT_PAGE);
        gateway.posts.put(LOGIN_URL, authenticationReply("201",
                "<LoginResultsURL>" + RESULTS_URL + "</LoginResultsURL>\n<Delay>0</Delay>\n"));
        gateway.pages.put(RESULTS_URL, pollReply("50",
                "<ReplyMessage>Welcome</ReplyMessage><LogoffURL>" + LOGOFF_URL + "</LogoffURL>"));
        Client client = new Client(gateway);

        // The Redirect gives LOGIN_URL. The 201 reply to the POST points at RESULTS_URL with no
        // delay, and the poll's code 50 ends the login with LOGOFF_URL.
        String[] result = client.login(probe(), "user@realm", "secret", false, null, "agent", false);

        assertEquals(LOGOFF_URL, result[0]);
        assertEquals("TestSsid", result[1]);
        // probe, credentials to the LoginURL of the Redirect, then a poll of the LoginResultsURL
        assertEquals(3, gateway.requests.size());
        assertEquals("GET " + PROBE_URL, gateway.requests.get(0));
        assertEquals("POST " + LOGIN_URL, gateway.requests.get(1));
        assertEquals("GET " + RESULTS_URL, gateway.requests.get(2));
        // The form fields come in this order: the user name percent-encoded (@ as %40), the
        // password, a fixed FNAME of 0 and the encoded probe URL as OriginatingServer.
        assertEquals("button=Login&UserName=user%40realm&Password=secret&FNAME=0&OriginatingServer="
                + Uri.encode(PROBE_URL), gateway.postedForm);
        // A successful login reports no status through onAuthenticationStatus.
        assertTrue(client.results.isEmpty());
    }

    @Test
    public void loginReplyWithCode50EndsTheLoginAtOnce() throws Exception {
        Gateway gateway = new Gateway();
        gateway.pages.put(PROBE_URL, REDIRECT_PAGE);
        gateway.posts.put(LOGIN_URL, authenticationReply("50",
                "<LogoffURL>" + LOGOFF_URL + "</LogoffURL>\n"));

        // Code 50 directly in the AuthenticationReply completes the login, so no poll follows.
        String[] result = new Client(gateway).login(probe(), "user", "secret", false, null, "agent", false);

        assertEquals(LOGOFF_URL, result[0]);
        // Only the probe GET and the credential POST were made.
        assertEquals(2, gateway.requests.size());
    }

    @Test
    public void loginReplyWithCode100IsARejectedLogin() throws Exception {
        Gateway gateway = new Gateway();
        gateway.pages.put(PROBE_URL, REDIRECT_PAGE);
        gateway.posts.put(LOGIN_URL, authenticationReply("100",
                "<ReplyMessage>Invalid password</ReplyMessage>\n"));
        Client client = new Client(gateway);

        try {
            // Code 100 makes login throw AuthenticationException; fail() is reached only if it
            // returns normally.
            client.login(probe(), "user", "wrong", false, null, "agent", false);
            fail("a rejected login must throw");
        } catch (AuthenticationException expected) {
            // rejected
        }
        // Before throwing, the failure was reported exactly once, as AUTHENTICATION_LOGIN_FAILED.
        assertEquals(1, client.results.size());
        assertEquals(WisprResult.AUTHENTICATION_LOGIN_FAILED, client.results.get(0));
    }

    @Test
    public void proxyReplyIsFollowedToTheNextUrl() throws Exception {
        Gateway gateway = new Gateway();
        String next = "http://localhost:8080/next";
        // A Proxy message (type 110, code 200) with no delay. The Redirect page exists only at
        // NextURL, so the login can reach LOGIN_URL only by following it.
        gateway.pages.put(PROBE_URL, "<WISPAccessGatewayParam><Proxy><MessageType>110</MessageType>"
                + "<ResponseCode>200</ResponseCode><NextURL>" + next + "</NextURL><Delay>0</Delay>"
                + "</Proxy></WISPAccessGatewayParam>");
        gateway.pages.put(next, REDIRECT_PAGE);
        gateway.posts.put(LOGIN_URL, authenticationReply("50",
                "<LogoffURL>" + LOGOFF_URL + "</LogoffURL>\n"));

        String[] result = new Client(gateway).login(probe(), "user", "secret", false, null, "agent", false);

        assertEquals(LOGOFF_URL, result[0]);
        // The second request fetches NextURL and the third posts the credentials, so the proxy hop
        // happens before the login.
        assertEquals("GET " + next, gateway.requests.get(1));
        assertEquals("POST " + LOGIN_URL, gateway.requests.get(2));
    }

    @Test
    public void emptyProbeReplyMeansAlreadyOnlineAndAPortalPageWithoutXmlDoesNot() {
        Gateway gateway = new Gateway();
        gateway.pages.put(PROBE_URL, "");
        // An empty probe body counts as direct internet access.
        assertTrue(new Client(gateway).isTestUrlDirect(probe(), false, null, "agent", false));

        // The same gateway with its probe page replaced: HTML with no WISPr XML is not direct
        // access.
        gateway.pages.put(PROBE_URL, "<html><body>Please log in</body></html>\n");
        assertEquals(false, new Client(gateway).isTestUrlDirect(probe(), false, null, "agent", false));
    }
}
