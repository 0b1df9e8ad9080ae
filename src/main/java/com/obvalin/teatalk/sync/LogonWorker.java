/*
 * Creates the shared client, connects it to the stored server endpoint and, once connected, sends
 * a logon challenge built from the active user's credentials and device details. init must run
 * first: it sets the client's static fields, attaches four listeners, stores the client in
 * CoreContext and then calls connect, which makes this object the receiver of connection
 * callbacks. On disconnect or abort the network state is reset. Then either a retry alarm is
 * scheduled or, when settings report a deliberate disconnect, the retry count is reset and the
 * state is set to -1. stopConnection and reconnect act on whatever client CoreContext currently
 * holds.
 */
package com.obvalin.teatalk.sync;

import android.content.Intent;

import com.dalnetix.client.AllStarClient;
import com.dalnetix.broker.handler.LogonHandler;
import com.dalnetix.message.Record;
import com.dalnetix.socket.ConnectionListener;
import com.android.api.d.Logger;
import com.android.api.util.device.DeviceInfo;
import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.audiovideo.LocaleManager;
import com.obvalin.teatalk.config.AppConfig;
import com.obvalin.teatalk.notify.AvSessionEventHandler;
import com.obvalin.teatalk.notify.ClientEventNotifier;
import com.obvalin.teatalk.notify.MessageEventHandler;
import com.obvalin.teatalk.notify.SocialNotifyReceiver;
import com.obvalin.teatalk.model.ActiveUser;
import com.obvalin.teatalk.receiver.FinAlarmReceiver;

import java.util.Locale;

public class LogonWorker implements ConnectionListener
{
    /**
     * One Record is reused for every connection; onConnected overwrites each of its fields before
     * sending the challenge.
     */
    private Record logonInfo = new Record();

    public static void stopConnection()
    {
        if (CoreContext.getInstance().listener != null)
        {
            CoreContext.getInstance().listener.stopTask(false);
        }
    }

    public void init()
    {
        Trace.T();
        AllStarClient client = AllStarClient.create();
        // Keeps the text after the last dot, so "1.0.5.0609" gives "0609" as the SDK version.
        String version = "1.0.5.0609".substring("1.0.5.0609".lastIndexOf(".") + 1);
        AllStarClient.crashDir = AppConfig.appDir + ".crash";
        AllStarClient.appKey = "1.0.0";
        AllStarClient.sdkVersion = version;

        client.setSessionListener(new ClientEventNotifier());
        client.setMessageListener(new MessageEventHandler());
        client.setNotifyListener(new SocialNotifyReceiver());
        client.setRelationListener(new AvSessionEventHandler());
        CoreContext.getInstance().setListener(client);
        connect(client);
    }

    /**
     * 获取active ip和port进行连接
     */
    public void connect(AllStarClient listener)
    {
        Trace.T();
        // The endpoint is expected as host:port. A value without a colon leaves a single element,
        // and reading the port then throws.
        String[] connParams = CoreContext.getInstance().getDataProvider().getStore().getServerIpEndpoint().split(":");
        listener.startTaskDefault(connParams[0], Integer.valueOf(connParams[1]), this);
    }

    @Override
    public void onConnected()
    {
        Trace.T();
        ActiveUser u = CoreContext.getInstance().activeUser;
        logonInfo.setOffset(u.userId);
        logonInfo.setUrl(u.password);
        logonInfo.setPath(u.token);
        final int langIndex = CoreContext.getInstance().getDataProvider().getStore().getLanguageIndex();
        // The width flag is 1 when the stored language index maps to the same language code as
        // Locale.CHINA, and 0 otherwise.
        if (LocaleManager.getInstance().getLanguage2(langIndex).equals(java.util.Locale.CHINA.getLanguage()))
        {
            logonInfo.setWidth(1);
        }
        else
        {
            logonInfo.setWidth(0);
        }
        logonInfo.setMimeType(DeviceInfo.getDeviceModel());
        logonInfo.setHeight(2);
        logonInfo.setEtag("1.0.0");
        logonInfo.setLastModified(100001L);
        logonInfo.setToken(DeviceInfo.getDeviceId(CoreContext.getInstance().getContext()));
        // A new LogonHandler is created per connection with no callback, and its credentials must
        // be set before sendChallenge.
        LogonHandler handler = new LogonHandler();
        handler.init(CoreContext.getInstance().listener, null);
        handler.setCredentials(logonInfo);
        Logger.debugDefault("zt11logonworker--challenge--0x01--1");
        Trace.T("challenge");
        handler.sendChallenge();

    }

    @Override
    public void onDisconnected()
    {
        CoreContext.settings.setNetworkState((byte)0);
        FinAlarmReceiver.cancelAlarm(CoreContext.getInstance().getContext());
        Logger.debug("Network", "Network state: SocketCallback >> disconnected ");
        // isDisconnected being true stops the retry cycle; otherwise the next alarm is scheduled
        // using the current retry expiry.
        if (!CoreContext.settings.isDisconnected())
        {
            FinAlarmReceiver.setNextFinAlarm(CoreContext.getInstance().getContext(), FinAlarmReceiver
                    .getRetryExpire());
        }
        else
        {
            FinAlarmReceiver.resetRetryCount();
            CoreContext.settings.setNetworkState((byte)-1);
        }
    }

    @Override
    public void onAbort()
    {

        // Broadcasts a notification of type 3 before applying the same retry logic as
        // onDisconnected.
        Intent intent = new Intent("com.obvalin.teatalk.audiovideo.request.notification.receiver");
        intent.putExtra("notification_type", 3);

        CoreContext.getInstance().getContext().sendBroadcast(intent);

        CoreContext.settings.setNetworkState((byte)0);
        Logger.debug("Network", "Network state: state == NETWORK_STATE_UNCONNECT >> connectFailed");
        if (!CoreContext.settings.isDisconnected())
        {
            FinAlarmReceiver.setNextFinAlarm(CoreContext.getInstance().getContext(), FinAlarmReceiver
                    .getRetryExpire());
        }
        else
        {
            FinAlarmReceiver.resetRetryCount();
            CoreContext.settings.setNetworkState((byte)-1);
        }

    }

    @Override
    public void onBytesWritten(int in)
    {

    }

    public void reconnect()
    {
        // Does nothing when no client exists. The endpoint is read again after stopTask, so a
        // changed endpoint takes effect on reconnect.
        AllStarClient l = CoreContext.getInstance().listener;
        if (l != null)
        {
            CoreContext.settings.setNetworkState((byte)0);
            l.stopTask(false);
            String[] connParams = CoreContext.getInstance().getDataProvider().getStore().getServerIpEndpoint().split(":");
            l.startTaskDefault(connParams[0], Integer.valueOf(connParams[1]), this);
        }

    }

}
