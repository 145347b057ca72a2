/*
 * Seeds the Samsung IAP helper's static item list with one monthly subscription and restarts the
 * app with store SAMSUNG. It checks that the SamsungPurchaseManager picks up that item's price and
 * that the Subscriptions screen shows it. Restoring purchases must then fetch the catalog again
 * and report no active subscription. The item list is static, so it is cleared after the test
 * along with the store choice.
 */
package com.selsaria.viewerplus.core.purchase.store.samsung;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.vo.ItemVo;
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

/** With the manifest's store SAMSUNG, the Samsung manager starts, prices and restores over the IAP stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class SamsungPurchaseManagerTest {

    @After
    public void forgetStore() {
        // ITEMS is static and would otherwise keep this test's item for later tests in the same
        // process.
        SamsungIapHelper.ITEMS.clear();
        AccountTest.forgetStore();
    }

    @Test
    public void startsPricesAndRestores() {
        // the store lists the monthly subscription of group "harbour" (purchases.samsungGroupId)
        SamsungIapHelper.ITEMS.add(new ItemVo("sub.month", "02", "\u20ac4.49"));
        // Restarted only after seeding, so the item is listed from the manager's start-up on.
        Activity newsstand = AccountTest.restartWithStore("SAMSUNG");
        IPurchaseManager manager = VPApplication.getInstance().getPurchaseManager();
        assertTrue(manager instanceof SamsungPurchaseManager);
        // getAllPrices may be null until start-up finishes, hence the null check before the
        // lookup. Its key joins group and item id: "harbour" and "sub.month" give
        // "harbour.sub.month".
        assertTrue(AppHost.waitUntil(() -> manager.isStartUpComplete() && manager.getAllPrices() != null
                && "\u20ac4.49".equals(manager.getAllPrices().get("harbour.sub.month"))));

        Activity subscriptions = PurchaseTest.openTrayItem(newsstand, "Subscriptions");
        assertTrue(AppHost.texts(subscriptions).toString(), AppHost.waitForTexts(subscriptions, "Harbour Weekly monthly", "\u20ac4.49"));
        // Counted before the tap so that start-up fetches already in the log cannot satisfy the
        // wait below.
        int fetches = Collections.frequency(ContentServer.start().log, "GET /catalog/valnovex");
        AccountTest.clickPreference(subscriptions, AccountTest.string(R.string.pref_restore_purchases));
        assertTrue(AppHost.waitUntil(() -> Collections.frequency(ContentServer.start().log, "GET /catalog/valnovex") > fetches));
        assertTrue(AppHost.waitForTexts(subscriptions, "Harbour Weekly monthly", AccountTest.string(R.string.no_active_subscriptions)));
    }
}
