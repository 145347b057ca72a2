/*
 * Restarts the app with its store set to AMAZON and checks that VPApplication hands out an
 * AmazonPurchaseManager. It then checks that the price reaches the newsstand item and the
 * Subscriptions screen. Restoring purchases must fetch the catalog again and leave no active
 * subscription. The store choice is undone after the test.
 */
package com.selsaria.viewerplus.core.purchase.store.amazon;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.user.AccountTest;
import com.selsaria.viewerplus.application.settings.user.PurchaseTest;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.valnovex.host.AppHost;
import com.valnovex.host.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** With the manifest's store AMAZON, the Amazon manager starts, prices and restores over the SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class AmazonPurchaseManagerTest {

    @After
    public void forgetStore() {
        // Runs after the test even when it fails.
        AccountTest.forgetStore();
    }

    @Test
    public void startsPricesAndRestores() {
        Activity newsstand = AccountTest.restartWithStore("AMAZON");
        IPurchaseManager manager = VPApplication.getInstance().getPurchaseManager();
        assertTrue(manager instanceof AmazonPurchaseManager);
        // The newsstand item's button text is the purchase label, two spaces, then the SDK's list
        // price.
        String buy = AccountTest.string(R.string.purchase_button) + "  " + PurchasingManager.LIST_PRICE;
        // The message records start-up state, prices and the item's texts, so a timeout shows how
        // far start-up got.
        assertTrue(manager.isStartUpComplete() + " " + manager.getAllPrices() + " " + AppHost.texts(newsstand.findViewById(R.id.main_newsstand_item)),
                AppHost.waitUntil(() -> manager.isStartUpComplete() && AppHost.texts(newsstand.findViewById(R.id.main_newsstand_item)).contains(buy)));

        Activity subscriptions = PurchaseTest.openTrayItem(newsstand, "Subscriptions");
        assertTrue(AppHost.texts(subscriptions).toString(), AppHost.waitForTexts(subscriptions, "Harbour Weekly monthly", PurchasingManager.LIST_PRICE));
        // Counted before the tap because the log already holds the start-up fetches; only a higher
        // count proves that restore fetched again.
        int fetches = Collections.frequency(ContentServer.start().log, "GET /catalog/valnovex");
        AccountTest.clickPreference(subscriptions, AccountTest.string(R.string.pref_restore_purchases));
        assertTrue(AppHost.waitUntil(() -> Collections.frequency(ContentServer.start().log, "GET /catalog/valnovex") > fetches));
        assertTrue(AppHost.waitForTexts(subscriptions, "Harbour Weekly monthly", AccountTest.string(R.string.no_active_subscriptions)));
    }
}
