/*
 * Buys the paid April issue from the main issue view twice: first with PlayBillingClient refusing
 * test purchases, then with them allowed. The number of "POST /sendReceipts" entries in the
 * content server's log is recorded before the first tap, so the test can show that the refused
 * attempt sends no receipt and the allowed one sends exactly one. The @After method sets the
 * allowance back to false, so later tests start with purchases refused.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.android.vending.billing.PlayBillingClient;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.user.AccountTest;
import com.selsaria.viewerplus.core.VPApplication;
import com.valnovex.host.AppHost;
import com.valnovex.host.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

/** Buying an issue from the newsstand's main issue view, unpaid and then paid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class IssuePurchaseTest {

    private Activity newsstand;

    @Before
    public void start() {
        newsstand = AppHost.startToNewsstand();
    }

    @After
    public void unpaid() {
        // Runs even when the test fails, so a test that follows never inherits allowed purchases.
        PlayBillingClient.setTestPurchasesAllowed(false);
    }

    @Test
    public void anUnpaidIssueStaysLockedAndAPaidOneUnlocks() {
        View main = newsstand.findViewById(R.id.main_newsstand_item);
        // The buy button's text is the purchase string, two spaces and the list price. The texts
        // are compared as whole strings, so that exact joining must match.
        String buy = AccountTest.string(R.string.purchase_button) + "  " + PlayBillingClient.LIST_PRICE;
        assertTrue(AppHost.texts(main).toString(), AppHost.waitUntil(() -> AppHost.texts(main).containsAll(Arrays.asList("Harbour Weekly April", buy))));

        // The count is taken as a baseline because earlier tests in the run may already have sent
        // receipts.
        final int sent = Collections.frequency(ContentServer.start().log, "POST /sendReceipts");
        AccountTest.find(main, buy).performClick();
        // A refused payment shows a dialog with this message. Its positive button closes it, and
        // the issue must still offer the buy button.
        assertTrue(AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        assertEquals("The payment was not completed.", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(AppHost.texts(main).contains(buy));
        assertEquals(sent, Collections.frequency(ContentServer.start().log, "POST /sendReceipts"));

        PlayBillingClient.setTestPurchasesAllowed(true);
        AccountTest.find(main, buy).performClick();
        String download = AccountTest.string(R.string.download_button);
        // Once the purchase goes through, the main view swaps the buy button for Download.
        assertTrue(AppHost.texts(main).toString(), AppHost.waitUntil(() -> AppHost.texts(main).contains(download) && !AppHost.texts(main).contains(buy)));
        assertEquals(sent + 1, Collections.frequency(ContentServer.start().log, "POST /sendReceipts"));
        // The catalog now counts the product "harbour.0401" as purchased. No receipt data is left
        // stored, so nothing is waiting to be sent again.
        assertTrue(VPApplication.getInstance().getCatalogManager().isPurchased("harbour.0401"));
        assertFalse(VPApplication.getInstance().getReceiptManager().haveStoredSendReceiptData());
    }
}
