/*
 * Shows a long toast for a transaction outcome: a non-empty reason is shown as text; otherwise the
 * resource defaultTip is shown, but only if the transaction has a response and defaultTip is
 * non-negative.
 */
package com.obvalin.teatalk.sync;

import android.text.TextUtils;

import com.dalnetix.cintransaction.Transaction;
import com.android.api.d.a.ToastUtil;
import com.obvalin.teatalk.application.CoreContext;

public class NotifyUtil {

    public static void showNoticeWithCode(String reason, Transaction t,
            int defaultTip) {
        if (TextUtils.isEmpty(reason)) {
            // t is dereferenced only when reason is empty, so a null t works only when a reason is
            // given.
            if (t.getResponse() != null && defaultTip >= 0) {
                ToastUtil.showLongResource(CoreContext.getInstance().getContext(),
                        defaultTip);
            }
        } else {
            ToastUtil.showLong(CoreContext.getInstance().getContext(), reason);
        }
    }

    public static void showNotice(String reason, Transaction record) {
        // Passing -1 fails the defaultTip >= 0 check, so only a non-empty reason produces a toast.
        showNoticeWithCode(reason, record, -1);
    }
}
