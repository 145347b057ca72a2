// Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing), which is not served.
// Only the members AmazonPurchaseManager calls. Billing stand-in: it lists prices but answers "not purchased".
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Entry point of the store. Each request is answered once, on the main thread, through the
 * observer given to {@link #registerObserver(BasePurchasingObserver)}.
 * <p>
 * The SDK reports itself available (not sandbox) for a fixed anonymous user who owns nothing. Item
 * data lists every asked sku at {@link #LIST_PRICE}; purchases are not paid (they fail), and the
 * purchase updates are a single empty page.
 */
public final class PurchasingManager {

    /** The user id reported for the anonymous store user. */
    public static final String STAND_IN_USER_ID = "standin-user";

    /** The price listed for every item. */
    public static final String LIST_PRICE = "€3.99";

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private static BasePurchasingObserver sObserver;

    private PurchasingManager() {
    }

    public static void registerObserver(final BasePurchasingObserver observer) {
        sObserver = observer;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                observer.onSdkAvailable(false);
            }
        });
    }

    public static void initiateGetUserIdRequest() {
        final BasePurchasingObserver observer = sObserver;
        if (observer == null) return;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                observer.onGetUserIdResponse(new GetUserIdResponse(
                        GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, STAND_IN_USER_ID));
            }
        });
    }

    public static void initiateItemDataRequest(final Set<String> skus) {
        final BasePurchasingObserver observer = sObserver;
        if (observer == null) return;
        final Map<String, Item> items = new HashMap<String, Item>();
        for (String sku : skus) {
            items.put(sku, new Item(sku, Item.ItemType.ENTITLED, LIST_PRICE, sku, ""));
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                observer.onItemDataResponse(new ItemDataResponse(
                        ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL, Collections.<String>emptySet(), items));
            }
        });
    }

    public static void initiatePurchaseRequest(String sku) {
        final BasePurchasingObserver observer = sObserver;
        if (observer == null) return;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                observer.onPurchaseResponse(new PurchaseResponse(STAND_IN_USER_ID,
                        PurchaseResponse.PurchaseRequestStatus.FAILED, null));
            }
        });
    }

    public static void initiatePurchaseUpdatesRequest(final Offset offset) {
        final BasePurchasingObserver observer = sObserver;
        if (observer == null) return;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(STAND_IN_USER_ID,
                        PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                        Collections.<Receipt>emptySet(), Collections.<String>emptySet(), offset, false));
            }
        });
    }
}
