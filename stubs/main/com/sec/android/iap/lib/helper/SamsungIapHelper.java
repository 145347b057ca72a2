// Stand-in for the Samsung in-app purchase library (com.sec.android.iap.lib), which is not served.
// Only the members SamsungPurchaseManager calls. Billing stand-in: it answers "not purchased".
package com.sec.android.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.ItemVo;

import java.util.ArrayList;
import java.util.List;

/**
 * Gateway to the Samsung store. Every request is answered on the main thread. The item list is
 * {@link #ITEMS} (empty unless a test lists products); payments and the inbox answer with a
 * non-zero error code and no data, so nothing is ever bought.
 */
public class SamsungIapHelper {

    /** Error code reported for every request: the store service is not available. */
    public static final int IAP_ERROR_SERVICE_UNAVAILABLE = -1000;

    /** The products the store lists, the same for every group; a test may add some. */
    public static final List<ItemVo> ITEMS = new ArrayList<ItemVo>();

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private static SamsungIapHelper sInstance;

    private int mMode;

    private SamsungIapHelper(Context context, int mode) {
        this.mMode = mode;
    }

    /**
     * One helper per process; a later call updates the mode (0 production, 1 test).
     */
    public static synchronized SamsungIapHelper getInstance(Context context, int mode) {
        if (sInstance == null) {
            sInstance = new SamsungIapHelper(context, mode);
        } else {
            sInstance.mMode = mode;
        }
        return sInstance;
    }

    public void startPayment(String itemGroupId, String itemId, boolean showSuccessDialog,
            final OnPaymentListener listener) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPayment(unavailable(), null);
            }
        });
    }

    public void getItemList(String itemGroupId, int startNum, int endNum, String itemType, int mode,
            final OnGetItemListener listener) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetItem(new ErrorVo(0, ""), new ArrayList<ItemVo>(ITEMS));
            }
        });
    }

    public void getItemInboxList(String itemGroupId, int startNum, int endNum, String startDate,
            String endDate, final OnGetInboxListener listener) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetItemInbox(unavailable(), null);
            }
        });
    }

    private ErrorVo unavailable() {
        return new ErrorVo(IAP_ERROR_SERVICE_UNAVAILABLE, "Samsung IAP service is not available (mode " + mMode + ")");
    }
}
