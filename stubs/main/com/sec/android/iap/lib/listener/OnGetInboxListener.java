// Stand-in for the Samsung in-app purchase library (com.sec.android.iap.lib), which is not served.
// Only the members SamsungPurchaseManager calls.
package com.sec.android.iap.lib.listener;

import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;

import java.util.ArrayList;

/**
 * One page of the user's past purchases; the list is null on error.
 */
public interface OnGetInboxListener {
    void onGetItemInbox(ErrorVo errorVo, ArrayList<InboxVo> inboxList);
}
