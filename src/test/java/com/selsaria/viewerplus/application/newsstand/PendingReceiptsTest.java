/*
 * Checks that a purchase whose receipt couldn't reach the content server is kept and offered again
 * at the next start. The test waits for the buy button with its list price, marks the receipts
 * endpoint down through a system property, allows test purchases and buys, while a failure
 * receiver records the SKU. After bringing the endpoint back and restarting, tapping the start
 * prompt's positive button must send the stored receipt and turn the buy button into a download
 * button.
 */
package com.selsaria.viewerplus.application.newsstand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.android.vending.billing.PlayBillingClient;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.user.AccountTest;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.SinglePurchaseFailedReceiver;
import com.valnovex.host.AppHost;
import com.valnovex.host.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** A receipt the purchases server did not take is offered again at the next start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class PendingReceiptsTest {

    /**
     * The system property and the billing flag are process-wide, so both are reset after every
     * test, even a failing one.
     */
    @After
    public void serverUpAndUnpaid() {
        System.clearProperty(ContentServer.RECEIPTS_DOWN);
        PlayBillingClient.setTestPurchasesAllowed(false);
    }

    @Test
    public void anUnsentReceiptIsRestoredFromTheStartPrompt() {
        Activity newsstand = AppHost.startToNewsstand();
        // Button text as the app builds it: the purchase label, two spaces, then the list price.
        String buy = AccountTest.string(R.string.purchase_button) + "  " + PlayBillingClient.LIST_PRICE;
        assertTrue(AppHost.waitUntil(() -> AccountTest.find(newsstand.findViewById(R.id.main_newsstand_item), buy) != null));
        System.setProperty(ContentServer.RECEIPTS_DOWN, "true");
        PlayBillingClient.setTestPurchasesAllowed(true);
        final List<String> failed = new ArrayList<String>();
        // The receiver adds every SKU whose purchase failed; it is registered before the buy click
        // so the failure can't be missed.
        new SinglePurchaseFailedReceiver() {
            @Override
            public void onSinglePurchaseFailed(String sku) {
                failed.add(sku);
            }
        }.registerReceiver(newsstand);
        AccountTest.find(newsstand.findViewById(R.id.main_newsstand_item), buy).performClick();
        assertTrue(AppHost.waitUntil(() -> failed.contains("harbour.0401")));
        // The receipt must have been kept for a later send, and the item must still offer the buy
        // button.
        assertTrue(VPApplication.getInstance().getReceiptManager().haveStoredSendReceiptData());
        assertTrue(AppHost.texts(newsstand.findViewById(R.id.main_newsstand_item)).toString(), AppHost.texts(newsstand.findViewById(R.id.main_newsstand_item)).contains(buy));

        // The endpoint is back up before the restart, so the prompted retry can succeed.
        System.clearProperty(ContentServer.RECEIPTS_DOWN);
        Activity next = AccountTest.restart();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // The latest dialog is the start prompt, and its message must be the not-active-purchases
        // text.
        assertEquals(AccountTest.string(R.string.alert_not_active_purchases), String.valueOf(shadowOf(prompt).getMessage()));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View main = next.findViewById(R.id.main_newsstand_item);
        // Done once no stored receipt is left and the main item offers Download instead of the
        // price.
        assertTrue(AppHost.texts(main).toString(), AppHost.waitUntil(() -> !VPApplication.getInstance().getReceiptManager().haveStoredSendReceiptData()
                && AppHost.texts(main).contains(AccountTest.string(R.string.download_button))));
    }
}
