/*
 * Drives SIP registration end to end against the local stub server. The first test runs
 * SipRegistrationService with the post_chello extra. It then takes the SMS the stub queued for the
 * subscriber identity the service stored and delivers it as an SMS_RECEIVED broadcast. Finally it
 * runs the service the receiver started with sms_received, after which the ground registration
 * flag and the proxy host are stored. The second test shows the receiver starting nothing when the
 * text lacks the configured prefix. FreshApp.reset runs before the stub starts, and the stub is
 * stopped after each test.
 */
package com.talrovel.accuroam.core.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.stubserver.SipStub;
import com.talrovel.stubserver.StubServer;

import com.talrovel.client.FreshApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SipRegistrationTest {

    private StubServer server;

    @Before
    public void start() throws Exception {
        FreshApp.reset();
        server = StubServer.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void chelloThenSmsRegistersWithTheSipServer() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager sim = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        sim.setSimOperator("72406");
        sim.setSimCountryIso("br");
        // Nothing in the app sets the base URL or sends post_chello; the test stands in for that caller.
        AccuRoamPreferences.setString(app, "SipBaseUrl", "http://localhost:" + StubServer.PORT + "/sip/");
        run(new Intent(app, SipRegistrationService.class).putExtra("post_chello", true));
        String subscriber = AccuRoamPreferences.getStringOrNull(app, "SipSubscriberIdentity");
        // The stub's outbox is keyed by subscriber, so if the service stored no identity, sms is
        // missing and the test fails here or on the next line.
        String sms = SipStub.outbox.get(subscriber);

        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
        received.putExtra("pdus", new Object[] {deliverPdu(sms.replace('_', '\u00A7'))});
        app.sendBroadcast(received);
        // Delivers the broadcast on the main looper, where the receiver starts the service;
        // Robolectric only records the started intent and does not run it.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(app).getNextStartedService();
        assertTrue(next.getBooleanExtra("sms_received", false));
        // The recorded intent is run by hand, the same way as the first service call.
        run(next);

        assertTrue(AccuRoamPreferences.getBoolean(app, "GroundRegistered"));
        assertEquals("localhost", AccuRoamPreferences.getStringOrNull(app, "SIPProxyHost"));
    }

    @Test
    public void smsWithoutTheServersPrefixIsIgnored() {
        Application app = RuntimeEnvironment.getApplication();
        AccuRoamPreferences.setString(app, "PrefixText", "SIP code:");
        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
        received.putExtra("pdus", new Object[] {deliverPdu("hello there")});
        app.sendBroadcast(received);
        ShadowLooper.idleMainLooper();
        // getNextStartedService returns null when no service has been started since the last
        // check.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    private static void run(Intent intent) {
        // onHandleIntent is called directly on the test thread, so the work is finished when run
        // returns, with no wait on the service's worker thread.
        Robolectric.buildIntentService(SipRegistrationService.class, intent).create().get().onHandleIntent(intent);
    }

    /** A GSM SMS-DELIVER PDU with a UCS-2 body, as the radio hands it over. */
    private static byte[] deliverPdu(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The last header byte is the body length in octets, and UTF-16BE uses two per character,
        // so hello there gives 22. write(int) keeps only the low eight bits, so bodies must stay
        // within 255 octets.
        int[] head = {0x00, 0x04, 0x04, 0x81, 0x21, 0x43, 0x00, 0x08, 0x52, 0x11, 0x51, 0x21, 0x00, 0x00, 0x00, body.length};
        for (int b : head) {
            pdu.write(b);
        }
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }
}
