/*
 * Checks the subscriptions screen reached from the tray. It must list the product with the billing
 * client's list price and no active subscription, and a purchase attempt must end in the unpaid
 * dialog. Restoring purchases must then fetch the catalogue again and still show no active
 * subscription. openTrayItem is public, so other tests can use it to open any tray entry by its
 * label.
 */
package com.selsaria.viewerplus.application.settings.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.android.vending.billing.PlayBillingClient;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.ui.tray.item.AbstractTrayItemView;
import com.valnovex.host.AppHost;
import com.valnovex.host.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

/** The subscriptions screen over the Play billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class PurchaseTest {

    private Activity newsstand;

    @Before
    public void start() {
        newsstand = AppHost.startToNewsstand();
        // Waits for a newsstand title so the catalogue has loaded before the tray is used.
        AppHost.waitForTexts(newsstand, "Garden Notes Spring");
    }

    @Test
    public void subscriptionsShowPricesBuyUnpaidAndRestore() {
        Activity subscriptions = openTrayItem(newsstand, "Subscriptions");
        assertTrue(AppHost.texts(subscriptions).toString(),
                AppHost.waitForTexts(subscriptions, "Harbour Weekly monthly", PlayBillingClient.LIST_PRICE, AccountTest.string(R.string.no_active_subscriptions)));

        AccountTest.clickPreference(subscriptions, "Harbour Weekly monthly");
        // The payment dialog may appear only after the click returns, so the test polls until the
        // latest alert dialog exists and is showing.
        assertTrue(AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        assertEquals("The payment was not completed.", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Dismisses the dialog so that the restore preference below can be clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Baseline count of catalogue fetches; restoring must push it higher, which shows that the
        // restore reaches the server.
        int fetches = Collections.frequency(ContentServer.start().log, "GET /catalog/valnovex");
        AccountTest.clickPreference(subscriptions, AccountTest.string(R.string.pref_restore_purchases));
        assertTrue(AppHost.waitUntil(() -> Collections.frequency(ContentServer.start().log, "GET /catalog/valnovex") > fetches));
        assertTrue(AppHost.waitForTexts(subscriptions, "Harbour Weekly monthly", AccountTest.string(R.string.no_active_subscriptions)));
    }

    /** Opens the tray and taps the item with the label; returns the activity it starts. */
    public static Activity openTrayItem(Activity newsstand, String label) {
        AccountTest.tray(newsstand);
        View view = AccountTest.find(newsstand.findViewById(R.id.tray), label);
        // find may return a view inside the row, so the loop climbs the parents until it reaches
        // the tray item itself and the click goes to the whole row; the loop assumes the label
        // sits inside such a view.
        while (!(view instanceof AbstractTrayItemView)) {
            view = (View) view.getParent();
        }
        view.performClick();
        // follow returns the activity that the click started.
        return AppHost.follow();
    }
}
