/*
 * Binder stub on the core side that parses incoming byte payloads into CinMessage objects and
 * routes them by sequence id and op code to lazily created workers. It also forwards events back
 * to the main side through the MainListener it was given. Most getters create their worker on
 * first use and then set its client to the core context's current listener on every call. Screen
 * on/off callbacks and foreground switches update the static FinAlarmReceiver flags and can start
 * a delayed keep-alive check on a Timer.
 */
package com.obvalin.teatalkavsdk.service.guagua;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.dalnetix.broker.handler.BatchQueryRequest;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.android.api.d.Logger;
import com.android.api.util.ScreenMonitor;
import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.enterprise.sync.EnterprizeSyncWorker;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.audiovideo.LocaleManager;
import com.obvalin.teatalk.sync.AvSessionCallback;
import com.obvalin.teatalk.sync.BlacklistWorker;
import com.obvalin.teatalk.sync.CardWorker;
import com.obvalin.teatalk.sync.ConferenceWorker;
import com.obvalin.teatalk.sync.DeviceWorker;
import com.obvalin.teatalk.sync.EmoticonShopWorker;
import com.obvalin.teatalk.sync.FavoriteListener;
import com.obvalin.teatalk.sync.FeedbackCallback;
import com.obvalin.teatalk.sync.GroupListener;
import com.obvalin.teatalk.sync.LogonWorker;
import com.obvalin.teatalk.sync.PhoneBookSyncTask;
import com.obvalin.teatalk.sync.SettingsCallback;
import com.obvalin.teatalk.sync.UserAskNotifier;
import com.obvalin.teatalk.sync.UserLookupCallback;
import com.obvalin.teatalk.transfer.DownloadManager2;
import com.obvalin.teatalk.receiver.FinAlarmReceiver;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TransactionDispatcher extends CoreListener.Stub
{
    private static final String TAG = TransactionDispatcher.class.getSimpleName();
    /**
     * messageHandler and settingsHandler are two separate SettingsCallback instances: seq ids 2, 4
     * and 12 use the first, and sub-types from seq id 1 use the second.
     */
    private SettingsCallback messageHandler;
    private BlacklistWorker connectionHandler;
    private ConferenceWorker statusHandler;
    private CardWorker eventHandler;
    private DownloadManager2 sessionHandler;
    private GroupListener groupHandler;
    private AvSessionCallback presenceHandler;
    private UserAskNotifier listHandler;
    private UserLookupCallback mediaHandler;
    private FinAlarmReceiver finAlarmReceiver;
    private SettingsCallback settingsHandler;
    /**
     * Set by setMainListener; while it is null, forwardToMain only logs.
     */
    private MainListener mainBinder;

    /**
     * Creates and wires every cached handler except the status handler. Unless getStatusHandler is
     * called elsewhere, that one is created by the first seq id 80 or 81 message.
     */
    public void initHandlers()
    {
        getConnectionHandler();
        getMessageHandler();
        getEventHandler();
        getSessionHandler();
        getGroupHandler();
        getPresenceHandler();
        getFinAlarmReceiver();
        getListHandler();
        getMediaHandler();
        getSettingsHandler();
    }

    /**
     * 屏幕亮灭的获取
     */
    private ScreenMonitor screenMonitor = null;

    /**
     * Created once and reused; the seq id 11 state messages call this only to make sure the
     * monitor exists with its callback attached.
     */
    public ScreenMonitor getScreenMonitor()
    {
        if (screenMonitor == null)
        {
            // Uses the core context, so CoreContext must already hold a context when the first
            // such message arrives.
            screenMonitor = new ScreenMonitor(CoreContext.getInstance().getContext());
            screenMonitor.setCallback(new ScreenMonitor.ScreenCallback() {
                @Override
                public void onScreenOn()
                {
                    TransactionDispatcher.this.onScreenOn();
                }

                @Override
                public void onScreenOff()
                {
                    TransactionDispatcher.this.onScreenOff();
                }
            });
        }
        return screenMonitor;
    }

    final void onScreenOn()
    {
        Logger.debug(TAG, "Screen is on");
        FinAlarmReceiver.mIsLocked = false;
    }

    /**
     * Screen off is handled like a move to background: besides setting the flags, it schedules the
     * same 15-second keep-alive check.
     */
    final void onScreenOff()
    {
        Logger.debug(TAG, "Screen is off");
        FinAlarmReceiver.mIsLocked = true;
        FinAlarmReceiver.mIsForeground = 2;
        scheduleKeepAlive();
    }

    public void forwardToMain(String action, int type, Bundle extras)
    {
        // A RemoteException means the main side is gone and is only logged; any other exception
        // logs the action, type and bundle. Failures are never rethrown to the caller.
        if (mainBinder != null && isBinderAlive())
        {
            try
            {
                mainBinder.onMainEvent(action, type, extras);
            }
            catch (RemoteException e)
            {
                Logger.debug(TAG, TAG + "Main is Dead");
            }
            catch (Exception e)
            {
                Log.e(TAG, String.format("action:%s--type:%d--bundle:%s", action, type,
                        extras.toString()));
            }
        }
        else
        {
            Logger.debug(TAG, TAG + "Main is Dead");
        }
    }

    /**
     * Replaces any earlier listener; forwarding always uses the one set last.
     */
    @Override
    public void setMainListener(MainListener listener) throws RemoteException
    {
        mainBinder = listener;
    }

    @Override
    public void onCoreData(byte seqId, int opCode, byte[] data) throws RemoteException
    {
        // Any exception while parsing or handling, including a failed cast to CinPacket, is
        // printed and swallowed, so one bad payload never reaches the binder caller.
        try
        {

            // Each target gets either this parsed message as it is or the same object cast to
            // CinPacket.
            CinMessage cinMessage = CinMessageParser.parse(data);
            switch (seqId)
            {
                // Seq id 1 is split further by op code in dispatchSubType.
                case 1 :
                    dispatchSubType(seqId, opCode, cinMessage);
                    break;
                case 2 :
                    getMessageHandler().sendRequest((CinPacket) cinMessage);
                    break;
                // 4 and 12 share one path that sends the packet with a null attached object.
                case 4 :
                case 12 :
                    getMessageHandler().sendWithObject((CinPacket) cinMessage, null);
                    break;
                case 7 :
                    Trace.T("logon");
                    // Logon op codes other than these four are ignored.
                    switch (opCode)
                    {
                        case 0x02 :
                            LogonWorker.stopConnection();
                            CoreContext.getInstance().initActiveUser();
                            break;
                        case 0x05 :
                            CoreContext.getInstance().logout();
                            break;
                        case 0x08 :
                            new DeviceWorker().handleMessage(cinMessage);
                            break;
                        case 0x7f :
                            Context ctx = CoreContext.getInstance().getContext();
                            LocaleManager.getInstance().applyLocale(
                                    ctx.getResources(),
                                    CoreContext.getInstance()
                                            .getDataProvider().getStore().getLanguageIndex());
                            CoreContext.getInstance().messageManager.reconnect();
                            break;
                    }
                    break;
                case 11 :
                    // Without a raw body, seq id 11 is a state message whose 0x0a packet holds a
                    // kind. Only kind 1 is handled, a switch whose direction is the 0x13 boolean.
                    // With a raw body the packet goes to the list handler instead.
                    if (cinMessage.rawBody == null)
                    {
                        int type = (int)cinMessage.getPacket((byte)0x0a)
                                .getLong();
                        if (type == 1)
                        {
                            boolean foreground = cinMessage
                                    .getBool((byte)0x13);
                            if (CoreContext.getInstance().contactManager != null)
                            {
                                // The same flag goes to setMuted here and to setDisabled below, so
                                // both are true exactly when foreground is true.
                                CoreContext.getInstance().contactManager
                                        .setMuted(foreground);
                            }
                            getScreenMonitor(); // 初始化监控器
                            // Foreground runs both the static and the instance refresh; background
                            // runs the static one and schedules the keep-alive check 15 seconds
                            // later.
                            if (foreground)
                            {
                                FinAlarmReceiver.foregroundRefresh(CoreContext
                                        .getInstance().getContext());
                                getFinAlarmReceiver().foregroundRefresh();
                            }
                            else
                            {
                                FinAlarmReceiver.backgroundRefresh(CoreContext
                                        .getInstance().getContext());
                                scheduleKeepAlive();
                            }
                            if (CoreContext.getInstance().chatManager != null)
                            {
                                CoreContext.getInstance().chatManager
                                        .setDisabled(foreground);
                            }
                        }
                    }
                    else
                    {
                        getListHandler().sendRequest((CinPacket)cinMessage);
                    }

                    break;
                case 15 :
                    switch (opCode)
                    {
                        // Both avatar cases queue work on the single DownloadManager2 instance.
                        // For 0x7e the session id is a string from packet 0x16; for 0x7f it is the
                        // header's long, and 0x16 holds the reference instead.
                        case 0x7e :
                            String sessionId = cinMessage.getPacket((byte)0x16).getString();
                            String ref = cinMessage.getPacket((byte)0x07).getString();
                            String result = cinMessage.getPacket((byte)0x08).getString();
                            getSessionHandler().enqueueAvatar(sessionId, ref,
                                    result);
                            break;
                        case 0x7f :
                            long sessionId2 = cinMessage.header.getLong();
                            String ref2 = cinMessage.getPacket((byte)0x16).getString();
                            getSessionHandler().enqueueAvatarHd(sessionId2, ref2);
                            break;
                        case 0x02 :
                            new DeviceWorker().handleMessage(cinMessage);
                            break;
                        case 0x01 :
                            getEventHandler().handleCardMessage(cinMessage);
                            break;
                    }
                    break;
                case 16 :
                    getGroupHandler().sendRequest((CinPacket) cinMessage);
                    break;
                // Feedback, emoticon, enterprise sync, favourite and device messages get a new
                // worker instance per message instead of a cached one.
                case 25 :
                    new FeedbackCallback().sendRequest(cinMessage);
                    break;
                case 26 :
                    handleStatusMessage(cinMessage);
                    break;
                case 27 :
                    new EmoticonShopWorker().handleMessage(cinMessage);
                    break;
                case 28 :
                    getPresenceHandler().handleMessage(cinMessage);
                    break;
                case 64 :
                    new EnterprizeSyncWorker().dispatchMessage(cinMessage);
                    break;
                case 80 :
                    getStatusHandler().handleMessage(cinMessage);
                    break;
                case 81 :
                    getStatusHandler().handleMessage(cinMessage);
                    break;
                case 82 :
                    // id 与number批量查询校验，获取userId
                    handleNumberToId(cinMessage);
                    break;
                case 125 :
                    CoreContext.settings.scheduleNotify();
                    break;
                // Unknown seq ids are parsed and then ignored.
                default :
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Phone book messages: a raw body goes to the sync task, otherwise the command byte decides
    private void handleStatusMessage(CinMessage cinMessage)
    {
        if (cinMessage.rawBody != null)
        {
            new PhoneBookSyncTask().sendRequest((CinPacket)cinMessage);
        }
        else
        {
            // The command is the first byte of packet 0x0a; an empty byte array there throws, and
            // onCoreData swallows the exception.
            int cmd = cinMessage.getPacket((byte)0x0a).getBytes()[0];
            switch (cmd)
            {
                case 0x02 :
                    long revision = cinMessage.getPacket((byte)0x15)
                            .getLong();
                    CoreContext.getInstance().dataManager.scheduleBatch(false, revision);
                    break;
                case 0x01 :
                    CoreContext.getInstance().dataManager.scheduleBatch(true, -1);
                    break;
                case 0x03 :
                    CoreContext
                            .getInstance()
                            .dataManager
                            .scheduleSync(CoreContext.getInstance().getDataProvider()
                                    .getAltStore().getServerContactVersion());
                    break;
                case 0x04 :
                    String phoneNumber = cinMessage.getPacket(
                            (byte)0x07)
                            .getString();
                    String oirUserId = cinMessage.getPacket(
                            (byte)0x0b)
                            .getString();
                    long isFavor = cinMessage.getPacket((byte)0x13)
                            .getLong();
                    // A favour value of exactly 1 becomes true; any other value, including 0,
                    // becomes false.
                    CoreContext.getInstance().dataManager.updateRawContact(
                            (isFavor == 1 ? true : false), phoneNumber, oirUserId);
                    break;
                case 0x09 :
                    // This reuses the revision variable declared in case 0x02, since all cases of
                    // a switch share one scope; the assignment here makes it valid even when 0x02
                    // did not run.
                    revision = cinMessage.getPacket((byte)0x01).getLong();
                    CoreContext.getInstance().dataManager.removeContact(revision);
                    break;
                default :
                    break;
            }
        }
    }

    /**
     * Like most getters below, this resets the client to the current listener on every call, not
     * only on creation, so a listener replaced in CoreContext is picked up by the next message.
     */
    public BlacklistWorker getConnectionHandler()
    {
        if (connectionHandler == null)
        {
            connectionHandler = new BlacklistWorker();
        }
        connectionHandler.setClient(CoreContext.getInstance().listener);
        return connectionHandler;
    }

    public SettingsCallback getMessageHandler()
    {
        if (messageHandler == null)
        {
            messageHandler = new SettingsCallback();
        }
        messageHandler.setClient(CoreContext.getInstance().listener);
        return messageHandler;
    }

    public ConferenceWorker getStatusHandler()
    {
        if (statusHandler == null)
        {
            statusHandler = new ConferenceWorker();
        }
        statusHandler.setClient(CoreContext.getInstance().listener);
        return statusHandler;
    }

    public CardWorker getEventHandler()
    {
        if (eventHandler == null)
        {
            eventHandler = new CardWorker();
        }
        eventHandler.setClient(CoreContext.getInstance().listener);
        return eventHandler;
    }

    /**
     * Unlike most other workers, the session handler is given no client.
     */
    public DownloadManager2 getSessionHandler()
    {
        if (sessionHandler == null)
        {
            sessionHandler = new DownloadManager2();
        }
        return sessionHandler;
    }

    public GroupListener getGroupHandler()
    {
        if (groupHandler == null)
        {
            groupHandler = new GroupListener();
        }
        groupHandler.setClient(CoreContext.getInstance().listener);
        return groupHandler;
    }

    public AvSessionCallback getPresenceHandler()
    {
        if (presenceHandler == null)
        {
            presenceHandler = new AvSessionCallback();
        }
        presenceHandler.setClient(CoreContext.getInstance().listener);
        return presenceHandler;
    }

    /**
     * No client here either; the same instance serves the foreground refresh and the keep-alive
     * check.
     */
    public FinAlarmReceiver getFinAlarmReceiver()
    {
        if (finAlarmReceiver == null)
        {
            finAlarmReceiver = new FinAlarmReceiver();
        }
        return finAlarmReceiver;
    }

    public UserAskNotifier getListHandler()
    {
        if (listHandler == null)
        {
            listHandler = new UserAskNotifier();
        }
        listHandler.setClient(CoreContext.getInstance().listener);
        return listHandler;
    }

    private UserLookupCallback getMediaHandler()
    {
        if (mediaHandler == null)
        {
            mediaHandler = new UserLookupCallback();
        }
        mediaHandler.setClient(CoreContext.getInstance().listener);
        return mediaHandler;
    }

    private SettingsCallback getSettingsHandler()
    {
        if (settingsHandler == null)
        {
            settingsHandler = new SettingsCallback();
        }
        settingsHandler.setClient(CoreContext.getInstance().listener);
        return settingsHandler;
    }

    /**
     * Builds a new BatchQueryRequest per message. Its callback reports to the main side as
     * NOTIFY_NUMBER_TO_ID: type 1048579 with the id and number arrays on success, and 1048580 with
     * the shared empty bundle on failure.
     */
    private void handleNumberToId(CinMessage cinMessage)
    {
        BatchQueryRequest verifier = new BatchQueryRequest();

        verifier.init(CoreContext.getInstance().listener, null);
        verifier.start((CinPacket)cinMessage,
                new BatchQueryRequest.BatchCallback() {

                    @Override
                    public void onQueryResult(String[] mobilePhones, long[] ids)
                    {
                        Trace.T("size: " + mobilePhones.length);
                        // ids[i] is read for each index of mobilePhones, so ids must be at least
                        // as long as mobilePhones.
                        for (int i = 0; i < mobilePhones.length; i++)
                        {
                            Trace.T(mobilePhones[i] + " --> " + ids[i]);
                        }

                        Bundle bundle = new Bundle();
                        // 赋值
                        bundle.putLongArray("user_id", ids);
                        bundle.putStringArray("MOBILE_PHONE", mobilePhones);
                        CoreService.sendToMain("NOTIFY_NUMBER_TO_ID",
                                1048579, bundle);
                    }

                    @Override
                    public void onQueryFailed(List<String> errorNumbers, String error)
                    {
                        Trace.T(error);
                        CoreService.sendToMain("NOTIFY_NUMBER_TO_ID",
                                1048580);
                    }
                });
    }

    public void dispatchSubType(byte parentType, int subType, CinMessage message)
    {
        // Sub-types not listed here are ignored.
        switch (subType)
        {
            case 0x05 :
            case 0x06 :
                getConnectionHandler().handleMessage(message);
                break;
            case 0x11 :
            case 0x0a :
            case 0x08 :
                getEventHandler().handleCardMessage(message);
                break;
            case 0x03 :
            case 0x04 :
            case 0x21 :
            case 0x25 :
            case 0x26 :
            case 0x27 :
                getSettingsHandler().sendRequest((CinPacket)message);
                break;
            case 0x07 :
                getMediaHandler().sendRequest((CinPacket)message);
                break;
            // Favourite and device sub-types use a new worker per message.
            case 0x61 :
            case 0x62 :
            case 0x63 :
            case 0x65 :
            case 0x64 :
                new FavoriteListener().sendMessage(message);
                break;
            case 0x0d :
            case 0x0c :
                new DeviceWorker().handleMessage(message);
                break;
            case 0x40 :
                // Both stored versions are set to -2 before the settings handler receives the
                // packet.
                CoreContext.getInstance().getDataProvider().getAltStore().setSwitchVersion(-2);
                CoreContext.getInstance().getDataProvider().getStore().setEmoticonListVersion(-2);
                getSettingsHandler().sendRequest((CinPacket)message);
                break;
        }
    }

    /**
     * Created by the first scheduleKeepAlive call and reused for every later check.
     */
    private Timer keepAliveTimer = null;

    private void scheduleKeepAlive()
    {
        if (keepAliveTimer == null)
        {
            keepAliveTimer = new Timer();
        }
        // Each call adds another one-shot check 15 seconds (15 * 1000 ms) later. Earlier pending
        // checks stay scheduled, so several screen-off or background events give several checks.
        keepAliveTimer.schedule(new KeepAliveTask(), 15 * 1000L);
    }

    /**
     * A new task is made for each schedule, because a java.util.TimerTask cannot be scheduled
     * twice.
     */
    private class KeepAliveTask extends TimerTask
    {

        @Override
        public void run()
        {
            // Runs on the Timer's own thread and reads the static flags when it fires, not when it
            // was scheduled, so changes made within the 15 seconds are what needKeeplive sees.
            if (getFinAlarmReceiver().needKeeplive(FinAlarmReceiver.mIsForeground,
                    FinAlarmReceiver.mIsLocked))
            {
                getFinAlarmReceiver().backgroundRefresh();
            }
        }
    }

}
