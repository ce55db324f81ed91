/*
 * Pins the exact strings EncodedCredential builds from a lead text, a UUID, an IMSI and a further
 * identifier. They are checked in normal mode, in UDID mode, and after the key is replaced.
 */
package com.talrovel.accuroam.core.protocol;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The registration SMS text is the lead text, the UUID without dashes, a comma and the Base64
 * (no wrap) of SHA-1 over the IMSI, or over the dash-less UUID when the UDID replaces the IMSI.
 * Expected digests were worked out independently of the code under test:
 * SHA-1("214011234567890") = e14687f318d1ce58124e1883997c5b03553ddaa6 -> 4UaH8xjRzlgSThiDmXxbA1U92qY=
 * SHA-1("12a4595c2b7bd6bdb4c46210c1b96456") = 99c962e8c62296bdc9a17f5caf91ce9bb4c7e0e6 -> mcli6MYilr3JoX9cr5HOm7TH4OY=
 * SHA-1("abc") = a9993e364706816aba3e25717850c26c9cd0d89d (FIPS 180 test vector) -> qZk+NkcGgWq6PiVxeFDCbJzQ2J0=
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EncodedCredentialTest {

    private static final String UUID = "123e4567-e89b-12d3-a456-426614174000";

    @Test
    public void smsTextCarriesUuidAndHashOfImsi() {
        // The final false keeps normal mode, so the IMSI is the hashed value; the fourth argument
        // appears in none of the strings checked.
        EncodedCredential credential = new EncodedCredential("REG:", UUID, "214011234567890", "356938035643809", false);

        assertEquals("12a4595c2b7bd6bdb4c46210c1b96456", credential.getKey());
        // The combined text is the lead text followed by exactly the key-and-encoded text of the
        // next assertion.
        assertEquals("REG:12a4595c2b7bd6bdb4c46210c1b96456,4UaH8xjRzlgSThiDmXxbA1U92qY=", credential.getCombined());
        assertEquals("12a4595c2b7bd6bdb4c46210c1b96456,4UaH8xjRzlgSThiDmXxbA1U92qY=", credential.getKeyAndEncoded());
    }

    @Test
    public void udidModeHashesTheDashlessUuidInsteadOfTheImsi() {
        // With true, the same inputs hash the dash-less UUID instead, so only the part after the
        // comma changes.
        EncodedCredential credential = new EncodedCredential("REG:", UUID, "214011234567890", "356938035643809", true);

        assertEquals("REG:12a4595c2b7bd6bdb4c46210c1b96456,mcli6MYilr3JoX9cr5HOm7TH4OY=", credential.getCombined());
    }

    @Test
    public void newKeyIsReencodedInUdidMode() {
        EncodedCredential credential = new EncodedCredential("REG:", UUID, "214011234567890", "356938035643809", true);

        // The new key also loses its dashes, giving abc, and the encoded part is recomputed from
        // it rather than kept from the constructor.
        credential.setKey("a-b-c");

        assertEquals("abc,qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", credential.getKeyAndEncoded());
    }
}
