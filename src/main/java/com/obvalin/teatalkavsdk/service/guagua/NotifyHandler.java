/*
 * Receives events forwarded from the core process. Transaction results go to the AIDL stub's
 * dispatch, and every other event passes through handleNotify, which updates app state and decides
 * whether to rebroadcast the event at once. Contact events are handed to scheduleRefresh instead,
 * which stores the latest event in fields and posts this object on the work handler. run then
 * reloads one contact or all of them and broadcasts the stored event. Only the last scheduled
 * event is kept, so a burst of events collapses into one refresh.
 */
package com.obvalin.teatalkavsdk.service.guagua;

import android.os.Bundle;

import com.dalnetix.broker.handler.SessionRequest;
import com.android.api.d.Logger;
import com.obvalin.teatalk.application.RCSAppContext;
import com.obvalin.teatalk.audiovideo.ContactCache;
import com.obvalin.teatalk.contact.db.ContactDao;

public class NotifyHandler extends MainListener.Stub implements Runnable
{
    public static final String TAG = NotifyHandler.class.getSimpleName();

    /**
     * Pending refresh kind: 3 loads from the stored bundle, any other value reloads all contacts,
     * and -1 means nothing is pending.
     */
    private int mCurrentHandleType = -1;
    private int mDelayTime = 10;
    private long mUserId;
    private String mAction;
    private int mType;
    private Bundle mExtras;

    @Override
    public void onMainEvent(String action, int type, Bundle extras)
    {
        if (action.equals("NOTFIY_AIDL_TRANSACTION"))
        {
            // For transaction results the id travels under the user_id key and the message under
            // path.
            long transactionId = extras.getLong("user_id");
            String resultMsg = extras.getString("path");
            RCSAppContext.getInstance().getAidlManager().getStub().dispatch(transactionId, resultMsg);
        }
        else
        {
            // The broadcast happens here only when handleNotify returns true; deferred events are
            // broadcast later by refreshContacts.
            if (handleNotify(action, type, extras))
            {
                RCSAppContext.getInstance().getBroadcast().sendBroadcast(action, type, extras);
            }
        }
    }

    /**
     * true: 表示通知界面处理 false:表示不通知
     */
    private boolean handleNotify(String action, int type, Bundle bundle)
    {
        // Starts as true, so unrecognised actions and the plain state updates below are broadcast
        // at once unless a branch sets it false.
        boolean result = true;
        if (action.equals("NOTIFY_UPDATE_SELF_CARD"))
        {
            if (type == 1048579)
            {
                // 刷新头像，名字等
                RCSAppContext.getInstance().refreshActiveUser();
            }
        }
        else if (action.equals("NOTIFY_GET_CARD"))
        {
            if (type == 1048579)
            {
                long userId = bundle.getLong("user_id");
                if (userId > 0)
                {
                    if (RCSAppContext.getInstance().getSelfContact() != null &&
                            userId == RCSAppContext.getInstance().getSelfContact()
                                    .getUserId())
                    {
                        RCSAppContext.getInstance().refreshActiveUser();
                    }
                    if (null != RCSAppContext.getInstance().getContactManager())
                    {
                        // Whether the card event is broadcast now follows the bundle's token flag.
                        // The scheduled refresh broadcasts it later as well, unless a newer event
                        // replaces it first.
                        result = bundle.getBoolean("token", false);
                        scheduleRefresh(3, userId, action, type,
                                bundle);
                    }
                }
            }
        }
        else if ("NOTIFY_HANDLE_BLACK_LIST".equals(action))
        {
            if (type == 1048579 && null != RCSAppContext.getInstance().getContactManager())
            {
                RCSAppContext.getInstance().getContactManager().reloadFromBundle(bundle);
            }
        }
        else if ("NOTIFY_UPDATE_SELF_AVATAR".equals(action))
        {
            if (type == 1048579)
            {
                RCSAppContext.getInstance().refreshActiveUser();
            }
        }
        else if ("NOTIFY_NEW_USER_ACTIVATE".equals(action))
        {
            if (type == 1048579)
            {
                scheduleRefresh(3, 0, action, type, bundle);
            }
        }
        else if ("NOTIFY_GET_USER_AVATAR_THUMB".equals(action))
        {
            if (type == 1048579)
            {
                long userId = bundle.getLong("user_id");
                if (userId > 0)
                {
                    if (RCSAppContext.getInstance().getSelfContact() != null &&
                            userId == RCSAppContext.getInstance().getSelfContact().getUserId())
                    {
                        RCSAppContext.getInstance().refreshActiveUser();
                    }
                    scheduleRefresh(3, userId, action, type,
                            bundle);

                    // The broadcast is left to the scheduled refresh.
                    result = false;
                }
            }
        }
        else if ("NOTIFY_GET_HISTORY_COUNT".equals(action))
        {
            RCSAppContext.getInstance().setMsgHistoryCount(
                    SessionRequest.parseEntries(bundle.getByteArray("content")));
        }
        else if ("NOTIFY_USER_ID_REFRESH".equals(action))
        {
            scheduleRefresh(3, 0, action, type, bundle);
        }
        else if ("NOTIFY_SYS_CONTACT_CHANGE".equals(action))
        {
            // A system contact change resets the DAO and schedules a full reload (kind 1) rather
            // than a single-contact load.
            ContactDao.reset();
            scheduleRefresh(1, 0, action, type, bundle);
            result = false;
        }
        else if ("NOTIFY_ADD_USER_TO_DB".equals(action))
        {
            if (bundle != null)
            {
                long userId = bundle.getLong("user_id");
                if (userId > 0)
                {
                    scheduleRefresh(3, userId, action, type,
                            bundle);
                    result = false;
                }
            }
        }
        else if ("NOTIFY_CONTACT_FAVOR_CHANGE".equals(action))
        {
            if (type == 1048579 && bundle != null)
            {
                String oirUserId = bundle.getString("KEY");
                String mobilePhone = bundle.getString("phone_number");
                // A type value of exactly 1 marks the number as favourite; any other value clears
                // it.
                int isFavor = bundle.getInt("type");
                // 更新电话号码的关注类型
                RCSAppContext
                        .getInstance()
                        .getContactManager()
                        .updateFlagsByQuery((isFavor == 1 ? true : false), oirUserId,
                                mobilePhone);
            }
        }
        else if ("NOTIFY_SINGLE_GET_USER_ID".equals(action))
        {
            if (type == 1048579)
            {
                long userId = bundle.getLong("user_id", 0);
                if (userId > 0)
                {
                    result = false;
                    // The later broadcast carries NOTIFY_USER_ID_REFRESH rather than the original
                    // action, because the refresh is stored under that action.
                    scheduleRefresh(3, 0,
                            "NOTIFY_USER_ID_REFRESH", type, bundle);
                }
            }
        }
        else if ("NOTIFY_CINCLIENT_LOGON".equals(action))
        {
            // 暂时不用
        }
        return result;
    }

    private synchronized void scheduleRefresh(int handleType, long userId, String action, int type, Bundle bundle)
    {
        // A pending full reload (kind 1) is not lost when a single-contact refresh replaces it: it
        // is cancelled and run now, so its broadcast still goes out before the new event is
        // stored. For example, a system contact change followed by an avatar event runs the full
        // reload immediately, then posts the avatar refresh.
        if (mCurrentHandleType == 1 && handleType != 1)
        {
            // Run the pending full refresh before it is replaced
            RCSAppContext.getInstance().workHandler.removeCallbacks(this);
            refreshContacts();
        }
        mCurrentHandleType = handleType;
        mUserId = userId;
        mAction = action;
        mType = type;
        mExtras = bundle;

        // Refresh AFTER a event
        RCSAppContext.getInstance().workHandler.removeCallbacks(this);
        RCSAppContext.getInstance().workHandler.postDelayed(this, mDelayTime);
    }

    /**
     * Synchronized with scheduleRefresh on the same object, so the stored fields cannot be
     * replaced while a refresh reads them; the kind goes back to -1 after the broadcast.
     */
    private synchronized void refreshContacts()
    {
        final ContactCache contactCache = RCSAppContext.getInstance().getContactManager();
        if (mCurrentHandleType == 3)
        {
            Logger.debug("--ii--", "CoreAidlReceiver -------refreshContacts REFRESH_SINGLE");
            contactCache.loadFromBundle(mExtras);
        }
        else
        {
            Logger.debug("--ii--",
                    "CoreAidlReceiver -----REFRESH_ALLLLLL-----mCurrentHandleType : " + mCurrentHandleType + "---mAction : " + mAction);
            contactCache.refreshContacts();
        }
        RCSAppContext.getInstance().getBroadcast().sendBroadcast(mAction, mType, mExtras);
        mCurrentHandleType = -1;
    }

    @Override
    public void run()
    {
        refreshContacts();
    }
}
