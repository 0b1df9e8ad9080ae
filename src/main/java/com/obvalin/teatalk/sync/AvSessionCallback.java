/*
 * Sends presence packets and turns each reply callback into a CoreService.sendToMain notification
 * on the main side. The event name says which operation answered, the int code separates outcomes,
 * and a Bundle carries the details, mostly under "KEY". The constructor binds the shared listener
 * to this object, so replies to packets sent through handleMessage come back to these same
 * methods. Callbacks with empty bodies send no notification.
 */
package com.obvalin.teatalk.sync;

import android.os.Bundle;

import com.dalnetix.broker.handler.PresenceRequest;
import com.dalnetix.message.ChatMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.android.api.d.Logger;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

import java.util.ArrayList;
import java.util.List;

public class AvSessionCallback extends PresenceRequest implements
        PresenceRequest.PresenceCallback {
    public static final String TAG = AvSessionCallback.class.getSimpleName();

    /**
     * Registers this object as its own callback, so the callbacks below fire for replies to
     * packets sent through it.
     */
    public AvSessionCallback() {
        init(CoreContext.getInstance().listener, this);
    }

    /**
     * Precondition: t must be a CinPacket; the cast throws ClassCastException for any other
     * CinMessage.
     */
    public void handleMessage(CinMessage t) {
        sendRequest((CinPacket) t);
    }

    @Override
    public void onCodeRequestSucceeded(String acceptContactNumber, String key) {

        // acceptContactNumber goes under "KEY" and key under "address"; receivers read these
        // bundle names, not the parameter names.
        Bundle bundle = new Bundle();
        bundle.putString("KEY", acceptContactNumber);
        bundle.putString("address", key);

        CoreService.sendToMain(
                "NOTIFY_AV_CREATE_SESSION",
                1048579, bundle);

    }

    @Override
    public void onCodeRequestFailed() {
        CoreService.sendToMain(
                "NOTIFY_AV_CREATE_SESSION",
                1048580, null);
    }

    @Override
    public void onIdListSucceeded(String key, ArrayList<Long> invitd_ids) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY", key);
        bundle.putSerializable("INVITED_IDS", invitd_ids);

        CoreService.sendToMain(
                "NOTIFY_AV_INVITE_USER",
                1048579, bundle);

    }

    @Override
    public void onStringRequestSucceeded(String key, List<ChatMessage> l, String version) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY", key);
        bundle.putString("address", version);
        // putSerializable needs a Serializable value, so the List is copied into an ArrayList; the
        // messages travel under "INVITED_IDS" and version under "address".
        bundle.putSerializable("INVITED_IDS", new ArrayList<ChatMessage>(l));

        CoreService.sendToMain(
                "NOTIFY_AV_GET_SESSION_INFO",
                1048577, bundle);

    }

    @Override
    public void onStringRequestFailed(String acceptContactNumber) {

        Bundle bundle = new Bundle();
        bundle.putString("KEY", acceptContactNumber);

        CoreService.sendToMain(
                "NOTIFY_AV_GET_SESSION_INFO",
                1048580, bundle);

    }

    @Override
    public void onIdListFailed(String id, boolean isMain) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY", id);
        // isMain is passed on under "is_blackcontact".
        bundle.putBoolean("is_blackcontact", isMain);

        CoreService.sendToMain(
                "NOTIFY_AV_INVITE_USER",
                1048580, bundle);

    }

    /**
     * This and the other empty callbacks below send nothing, so the main side gets no notification
     * for those replies.
     */
    @Override
    public void onCheckResult(boolean id, String callback) {

    }

    @Override
    public void onLookupResult(boolean id, String callback) {
        Logger.error(TAG, "RTM -> " + TAG + " >> onEnterSessionResult > key = "
                + callback + " result = " + id);
        Bundle bundle = new Bundle();
        bundle.putString("KEY", callback);

        // A true id picks 1048579 and false picks 1048580, the same pair the code-request
        // callbacks use for their success and failure paths.
        CoreService.sendToMain(
                "NOTIFY_SDK_ENTER_SESSION_RESULT",
                id == true ? 1048579
                        : 1048580, bundle);
    }

    @Override
    public void onModeResult(boolean id, String key, boolean result) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY", key);
        bundle.putBoolean("IS_KEEP_SESSION", result);

        // Always sends 1048577 whatever id is; only result is passed on, under "IS_KEEP_SESSION".
        CoreService.sendToMain(
                "NOTIFY_AV_KEEP_RESTORE_SESSION",
                1048577, bundle);
    }

    @Override
    public void onFlagResult(boolean id, String key) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY", key);

        if (id) {
            CoreService.sendToMain(
                    "NOTIFY_AV_SEND_PACKAGE_COUNT_RESULT",
                    1048579, bundle);
        } else {
            CoreService.sendToMain(
                    "NOTIFY_AV_SEND_PACKAGE_COUNT_RESULT",
                    1048580, bundle);
        }

    }

    @Override
    public void onOptionResult(boolean id, String key, boolean result) {

    }

    @Override
    public void onGeneralResult(boolean id) {

    }

    @Override
    public void onToggleResult(boolean id, String key, boolean result) {
    }

    @Override
    public void onSelectResult(boolean id, String key, boolean result) {

    }

    @Override
    public void onSettingResult(boolean id, String key, boolean result) {

    }
}
