package com.talrovel.client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.br.vivo.travelwifi.R;
import com.talrovel.accuroam.core.dao.PackageDao;
import com.talrovel.accuroam.core.dao.entity.PackageEntity;
import com.talrovel.stripeimplementation.AccuStripeImplementation;
import com.talrovel.stubserver.StubServer;

import com.talrovel.client.FreshApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Before
    public void fresh() throws Exception {
        FreshApp.reset();
    }

    @After
    public void unpaid() {
        AccuStripeImplementation.paid = false;
    }

    @Test
    public void purchaseAnsweredUnpaidLeavesNoPackageBought() {
        Context app = RuntimeEnvironment.getApplication();
        PackageEntity pkg = new PackageEntity();
        pkg.setPackageId(26);
        pkg.setName("Week pass");
        pkg.setDescription("7 days");
        pkg.setDescriptionSubtext("");
        pkg.setCurrencyCode("BRL");
        pkg.setDisplayedCurrency("R$");
        pkg.setAmount("29.90");
        new PackageDao(app).insertAll(Collections.singletonList(pkg));
        final AtomicInteger purchases = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                purchases.incrementAndGet();
            }
        }, new IntentFilter(app.getPackageName() + ".receivers.ACTION_PURCHASE"));

        PurchasePackageActivity screen = Robolectric.buildActivity(PurchasePackageActivity.class).setup().get();
        ViewGroup list = screen.findViewById(R.id.list_view);
        assertEquals(1, list.getChildCount());
        assertEquals("Week pass", ((TextView) list.getChildAt(0).findViewById(R.id.package_name)).getText().toString());

        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.ipay88_purchase_fail_title), title());
        assertEquals(0, purchases.get());
        assertFalse(screen.isFinishing());

        // Set by the test only: the same tap then buys the package and opens the purchase window.
        AccuStripeImplementation.paid = true;
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.ipay88_purchase_success_title), title());
        assertEquals(1, purchases.get());
    }

    @Test
    public void appStartSchedulesTheSyncThatBringsThePlans() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true); // as in MapTest: the map's frames run only as the clock moves
        FreshApp.registered(app);
        StubServer stub = StubServer.start();
        try {
            NetworksMapActivity map = MapTest.openMap(app); // from the launcher
            FreshApp.runCallHomeJob(app); // the call home that the start scheduled

            Activity screen = MapTest.openFromMenu(map, app.getString(R.string.menu_purchase_title));
            ViewGroup list = screen.findViewById(R.id.list_view);
            assertEquals(1, list.getChildCount());
            assertEquals("Day pass", ((TextView) list.getChildAt(0).findViewById(R.id.package_name)).getText().toString());
            assertFalse(screen.findViewById(R.id.loading_text).isShown());
        } finally {
            stub.stop();
        }
    }

    private static String title() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_view_title)).getText().toString();
    }
}
