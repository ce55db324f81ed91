/*
 * Drives voucher redemption end to end against a stub server. The test opens the map, redeems a
 * code the server knows, completes the sign-up screen that redeem starts for a result, and hands
 * that result back. It then opens the balance screen and checks that the voucher's pack is listed
 * as current. The choreographer is paused, so waitFor polls while moving the main looper's clock.
 * Without that, frames and posted work would not run.
 */
package com.talrovel.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.br.vivo.travelwifi.R;
import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.stubserver.StubServer;

import com.talrovel.client.FreshApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VoucherTest {

    private StubServer stub;

    @Before
    public void startServer() throws Exception {
        FreshApp.reset(); // the app's start task runs first, as on a device
        stub = StubServer.start();
        // The entry is a pipe-separated record, and its first field, "Europe 1GB", is the pack
        // name the balance screen must show at the end.
        stub.settings.put("voucher.V123", "Europe 1GB|1000000000|7");
    }

    @After
    public void stopServer() {
        stub.stop();
    }

    /** Frames run only as the clock moves (MapTest), so the clock moves as the test waits. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 200 rounds of 25 ms, about 5 s of real time and 5 s of looper time. The assert
        // after the loop fails if the condition never became true.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            // Moving the looper clock runs delayed tasks and the frames a paused choreographer
            // would otherwise never draw.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue(done.call());
    }

    @Test
    public void voucherRedeemedFromTheMenuSignsUpAndShowsItsBalance() throws Exception {
        // the map's menu offers the voucher
        ShadowChoreographer.setPaused(true);
        // From here on, frames run only when waitFor or a controller step moves the clock.
        MapTest.markRegistered(RuntimeEnvironment.getApplication());
        NetworksMapActivity map = MapTest.openMap(RuntimeEnvironment.getApplication());
        // The cast fails if the menu entry with this title opens any screen other than
        // RedeemVoucherActivity.
        final RedeemVoucherActivity redeem = (RedeemVoucherActivity) MapTest.openFromMenu(map, map.getString(R.string.redeem_voucher_title));
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.text_input_value)).setText("V123");
        input.findViewById(R.id.text_input_ok_button).performClick();
        // Peeking leaves the started intent queued, so the next line can take it and hand the same
        // intent to the sign-up screen.
        waitFor(() -> shadowOf(redeem).peekNextStartedActivityForResult().intent.getComponent().getClassName()
                .equals(UsernameSignupActivity.class.getName()));
        Intent signupIntent = shadowOf(redeem).getNextStartedActivityForResult().intent;

        // setup() creates, starts and resumes the screen with redeem's intent, so it sees whatever
        // extras redeem put there.
        ActivityController<UsernameSignupActivity> signupScreen = Robolectric.buildActivity(UsernameSignupActivity.class, signupIntent).setup();
        final UsernameSignupActivity signup = signupScreen.get();
        ((EditText) signup.findViewById(R.id.phone_number)).setText("11987654321");
        signup.findViewById(R.id.check_msisdn_button).performClick();
        // The number check finishes asynchronously, and the details section only becomes visible
        // once it has.
        waitFor(() -> signup.findViewById(R.id.post_msisdn_details).getVisibility() == View.VISIBLE);
        // the user leaves the app and comes back to the checked number's details
        signupScreen.pause().stop().restart().start().resume();
        // After the pause, stop, restart and resume cycle, the checked number's details must still
        // be shown.
        assertEquals(View.VISIBLE, signup.findViewById(R.id.post_msisdn_details).getVisibility());
        ((EditText) signup.findViewById(R.id.username)).setText("ana");
        ((EditText) signup.findViewById(R.id.password)).setText("secret1");
        ((EditText) signup.findViewById(R.id.password_confirm)).setText("secret1");
        ((EditText) signup.findViewById(R.id.email_address)).setText("ana@example.com");
        signup.findViewById(R.id.save_button).performClick();
        // Saving goes through the server, and success shows a DialogFragment tagged "dialog".
        waitFor(() -> signup.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment done = (DialogFragment) signup.getSupportFragmentManager().findFragmentByTag("dialog");
        done.getDialog().findViewById(R.id.message_view_close_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
        // The stored username carries the stub's domain instead of the e-mail address typed above.
        assertEquals("ana@stub.localhost", AccuRoamPreferences.getServiceUsername(signup));
        // The two screens were built separately, so the result is passed back by hand, and redeem
        // must then finish with RESULT_OK.
        shadowOf(redeem).receiveResult(signupIntent, shadowOf(signup).getResultCode(), null);
        assertTrue(redeem.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(redeem).getResultCode());

        // the balance arrives after the screen's first layout, as over a real network
        final CountDownLatch laidOut = new CountDownLatch(1);
        // This blocks AsyncTask's serial executor until the latch opens. Any AsyncTask the balance
        // screen starts during setup therefore waits until after its first layout.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                laidOut.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        });
        final CheckBalanceActivity balance = Robolectric.buildActivity(CheckBalanceActivity.class).setup().get();
        // Releases the executor, so the queued balance request can now run.
        laidOut.countDown();
        // The progress bar goes to GONE once the balance has been loaded and shown.
        waitFor(() -> balance.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        TextView pack = (TextView) balance.currentTab.getView().findViewById(R.id.voucher_pack_name);
        assertNotNull(pack);
        assertEquals("Europe 1GB", pack.getText().toString());
        // The expired tab's list must be empty because the only voucher was just redeemed.
        assertEquals(0, ((android.view.ViewGroup) balance.expiredTab.getView().findViewById(R.id.balance_list)).getChildCount());
    }
}
