/*
 * Handles replies to settings requests. Most success callbacks write the new value to the
 * alternate preference store and then notify the main side, either with a boolean or with
 * Const.NOTIFY_TYPE.getResultType(isMain) and a Bundle. Stored flags change only when isMain is
 * true. The free-SMS quota handler also writes -1 on failure. The constructor registers this
 * object as its own listener.
 */
package com.obvalin.teatalk.sync;

import android.os.Bundle;

import com.dalnetix.broker.handler.MessageDispatcher;
import com.dalnetix.cintransaction.Transaction;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.config.Const;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

public class SettingsCallback extends MessageDispatcher implements MessageDispatcher.Listener {

    public SettingsCallback() {
        init(CoreContext.getInstance().listener, this);
    }

    @Override
    public void onRange(long beginTime, long endTime) {
        // beginTime is stored as the DND start, and endTime is passed to setDndInterval unchanged.
        CoreContext.getInstance().getDataProvider().getAltStore()
                .setDndStart(beginTime);
        CoreContext.getInstance().getDataProvider().getAltStore()
                .setDndInterval(endTime);
        CoreService.sendToMain("NOTIFY_SET_DND_RESULT", true);
    }

    @Override
    public void onLabel(String label, Transaction t) {
        // A label reply is treated as failure: nothing is stored and false is sent.
        CoreService.sendToMain("NOTIFY_SET_DND_RESULT", false);
    }

    @Override
    public void onFlag(boolean isMain, boolean isLastSeenVisible,
            Transaction record) {
        // The flag is stored only on success, but the notification carries isMain either way; the
        // toggle handlers below follow the same rule.
        if (isMain) {
            CoreContext.getInstance().getDataProvider().getAltStore()
                    .setLastSeenVisible(isLastSeenVisible);
        }
        CoreService.sendToMain("NOTIFY_SET_LAST_SEEN_VISIABLE",
                isMain);
    }

    @Override
    public void onEnabled(boolean isMain, boolean messagePreview,
            Transaction record) {
        if (isMain) {
            CoreContext.getInstance().getDataProvider().getAltStore()
                    .setMessageShowPreview(messagePreview);
        }
        CoreService.sendToMain("NOTIFY_SET_MESSAGE_PREVIEW", isMain);
    }

    @Override
    public void onToggle(boolean isMain, boolean socialContentNotifyAlert,
            Transaction record) {
        if (isMain) {
            CoreContext.getInstance().getDataProvider().getAltStore()
                    .setSocialContentNotifyAlert(socialContentNotifyAlert);
        }
        CoreService.sendToMain("NOTIFY_SET_SOCIAL_CONTENT_NOTIFY",
                isMain);
    }

    @Override
    public void onAltToggle(boolean isMain, boolean socialContactNotifyAlert,
            Transaction record) {
        if (isMain) {
            CoreContext.getInstance().getDataProvider().getAltStore()
                    .setSocialContactNotifyAlert(socialContactNotifyAlert);
        }
        CoreService.sendToMain("NOTIFY_SET_SOCIAL_CONTACT_NOTIFY",
                isMain);
    }

    @Override
    public void onText(boolean isMain, String cookie, Transaction record) {

        Bundle bundle = new Bundle();
        // The cookie is returned under "KEY"; the result type comes from isMain.
        bundle.putString("KEY", cookie);

        CoreService.sendToMain("NOTIFY_INVITE_BY_SMS",
                Const.NOTIFY_TYPE.getResultType(isMain), bundle);
    }

    @Override
    public void onName(boolean isMain, String cookie, Transaction record) {

        Bundle bundle = new Bundle();
        bundle.putString("KEY", cookie);

        CoreService.sendToMain("NOTIFY_INVITE_BY_EMAIL",
                Const.NOTIFY_TYPE.getResultType(isMain), bundle);
    }

    @Override
    public void onIdPair(boolean isMain, long remainDayQuota,
            long remainMonthQuota, Transaction record) {
        Bundle bundle = new Bundle();
        // Success stores both quotas and returns the day quota under "KEY" and the month quota
        // under "index".
        if (isMain) {
            CoreContext.getInstance().getDataProvider().getAltStore()
                    .setFreeSmsDayQuota(remainDayQuota);
            CoreContext.getInstance().getDataProvider().getAltStore()
                    .setFreeSmsMonthQuota(remainMonthQuota);

            bundle.putLong("KEY", remainDayQuota);
            bundle.putLong("index", remainMonthQuota);
        } else {
            // Failure stores -1 for both quotas and sends an empty bundle.
            CoreContext.getInstance().getDataProvider().getAltStore()
                    .setFreeSmsDayQuota(-1);
            CoreContext.getInstance().getDataProvider().getAltStore()
                    .setFreeSmsMonthQuota(-1);
        }

        CoreService.sendToMain("NOTIFY_FREE_SMS_QUOTA",
                Const.NOTIFY_TYPE.getResultType(isMain), bundle);
    }
}
