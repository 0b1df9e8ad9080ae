/*
 * Relays device, session and QR-code registration results from a SessionHandler2 to the main side.
 * Rather than inheriting, it holds the handler in a field, registers itself as its callback in the
 * constructor and forwards handleMessage to it. Each callback posts one notification, with a
 * bundle only when it has data.
 */
package com.obvalin.teatalk.sync;

import android.os.Bundle;

import com.dalnetix.broker.handler.SessionHandler2;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

public class DeviceWorker implements SessionHandler2.SessionCallback {

    /**
     * Created and initialised in the constructor, so handleMessage can be called as soon as the
     * object exists.
     */
    private SessionHandler2 session;

    public DeviceWorker() {
        session = new SessionHandler2();
        session.init(CoreContext.getInstance().listener, this);
    }

    public void handleMessage(CinMessage msg) {
        session.sendRequest((CinPacket) msg);
    }

    @Override
    public void onBytes(byte[] response) {
        Bundle bundle = new Bundle();
        bundle.putByteArray("content", response);
        CoreService.sendToMain("NOTIFY_TAKE_DEVICE_INFO", 1048579, bundle);
    }

    @Override
    public void onConnected() {
        CoreService.sendToMain("NOTIFY_TAKE_DEVICE_INFO", 1048580);
    }

    @Override
    public void onSession(String sid) {
        Bundle bundle = new Bundle();
        bundle.putString("token", sid);
        CoreService.sendToMain("NOTIFY_KICK_DEVICE", 1048579, bundle);
    }

    @Override
    public void onSessionData(String method, Transaction transaction) {
        // The notice is shown with code -1 first, then NOTIFY_KICK_DEVICE is posted without a
        // bundle.
        NotifyUtil.showNoticeWithCode(method, transaction, -1);
        CoreService.sendToMain("NOTIFY_KICK_DEVICE", 1048580);
    }

    @Override
    public void onPair(String tel, String operator) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY", tel);
        bundle.putString("index", operator);
        CoreService.sendToMain("NOTIFY_QRCODE_REG_CHECK", 1048579, bundle);
    }

    @Override
    public void onDisconnected() {
        // onDisconnected and onReset post the same name and code, so a receiver cannot tell them
        // apart; onRetry uses 1048578 instead.
        CoreService.sendToMain("NOTIFY_QRCODE_REG_CHECK", 1048580);
    }

    @Override
    public void onClosed() {
        CoreService.sendToMain("NOTIFY_QRCODE_REG_ALLOW", 1048579);
    }

    @Override
    public void onReset() {
        CoreService.sendToMain("NOTIFY_QRCODE_REG_CHECK", 1048580);
    }

    @Override
    public void onRetry() {
        CoreService.sendToMain("NOTIFY_QRCODE_REG_CHECK", 1048578);
    }
}
