/*
 * Forwards audio/video session events from a RelationListener to CoreService.sendToMain, one
 * Bundle per event, tagged with an action string and a numeric code. Each callback copies its
 * arguments into the Bundle under fixed keys, and receivers read them back by those keys. The
 * invite callback alone has a fallback: when the service binder is not alive it broadcasts the
 * same extras to this app's own package. Two state callbacks are ignored, and the class keeps no
 * fields besides its log tag.
 */
package com.obvalin.teatalk.notify;

import android.content.Intent;
import android.os.Bundle;

import com.dalnetix.client.RelationListener;
import com.android.api.d.Logger;
import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

import java.util.ArrayList;
import java.util.List;

public class AvSessionEventHandler implements RelationListener {

    /**
     * Log tag used by onUserEntered, both as the tag and inside the message text.
     */
    public static final String TAG = AvSessionEventHandler.class.getSimpleName();

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAvInvited(String avSessionKey, long peerId, String mobilePhone,
                            String inviteInfo, long token, long presenceType,
                            boolean isAnonymous, long extra, String address, int callType) {
        // Receivers read the invite by these key names, which do not match the parameter names:
        // isAnonymous goes under IS_MULTIPLAYER, presenceType under IS_AUDIO, extra under VERSION
        // and inviteInfo under USER_NAME. Renaming a key on one side breaks the other.
        Bundle extras = new Bundle();
        extras.putLong("user_id", peerId);
        extras.putString("address", address);
        extras.putString("KEY", avSessionKey);
        extras.putBoolean("IS_MULTIPLAYER", isAnonymous);
        extras.putLong("IS_AUDIO", presenceType);
        extras.putLong("VERSION", extra);
        extras.putString("MOBILE_PHONE", mobilePhone);
        extras.putString("USER_NAME", inviteInfo);
        extras.putInt("call_av_type", callType);
        // With a live binder the invite goes straight through sendToMain; otherwise it is
        // broadcast, so an incoming call is still announced.
        if (CoreService.isBinderAlive()) {
            CoreService.sendToMain("NOTIFY_AV_SESSION_INVITED", 1048576, extras);
        } else {
            Trace.T("broast ACTION_SDK_INVOKE_FOREGROUND_FOR_AVINVITE");
            Intent intent = new Intent();
            intent.setAction("com.obvalin.teatalk.invoke_foreground.avinvite");
            // setPackage limits the broadcast to receivers in this app's own package.
            intent.setPackage(CoreContext.getInstance().getContext().getPackageName());
            intent.putExtras(extras);
            CoreContext.getInstance().getContext().sendBroadcast(intent);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAllInvitedUsers(String avSessionKey, long invitedVersion, List<Long> invitees) {
        Bundle extras = new Bundle();
        extras.putString("KEY", avSessionKey);
        extras.putLong("user_id", invitedVersion);
        // The List is copied into an ArrayList because putSerializable needs a Serializable type
        // and the List interface is not one. A null invitees list makes the ArrayList constructor
        // throw NullPointerException.
        extras.putSerializable("INVITED_IDS", new ArrayList<>(invitees));
        CoreService.sendToMain("NOTIFY_AV_All_INVITE_USER", 1048576, extras);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMemberKicked(String key, long keep, long extras) {
        Logger.info("CinClientRtmEventImpl", "onKickMenber");
        // keep is sent as the user id and extras as content, under the user-quit action.
        Bundle bundle = new Bundle();
        bundle.putString("KEY", key);
        bundle.putLong("user_id", keep);
        bundle.putLong("content", extras);
        CoreService.sendToMain("NOTIFY_AV_USER_QUIT", 1048578, bundle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAudioVideoSwitch(String key, long value, boolean keep) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY", key);
        bundle.putLong("user_id", value);
        // The boolean parameter keep carries the audio-switch direction.
        bundle.putBoolean("IS_SWITCH_TO_AUDIO", keep);
        CoreService.sendToMain("NOTIFY_AV_AUDIO_VIDEO_SWITCH", 1048579, bundle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAudioVideoSwitchResult(String avSessionKey, long peerId, boolean isSuccess, boolean isAudio) {
        Bundle extras = new Bundle();
        extras.putString("KEY", avSessionKey);
        extras.putLong("user_id", peerId);
        // isSuccess is published as IS_AGREE, the peer's answer to the switch request.
        extras.putBoolean("IS_AGREE", isSuccess);
        extras.putBoolean("IS_SWITCH_TO_AUDIO", isAudio);
        CoreService.sendToMain("NOTIFY_AV_AUDIO_VIDEO_SWITCH_RESULT", 1048583, extras);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUserEntered(String key, long userId, long flags) {
        Logger.debug(TAG, "RTM -> " + TAG + " >> onUserEnter > key = " + key + " userId = " + userId);
        Bundle bundle = new Bundle();
        bundle.putString("KEY", key);
        // flags travel under VERSION, the same key onAvInvited uses for its extra value.
        bundle.putLong("VERSION", flags);
        bundle.putLong("user_id", userId);
        CoreService.sendToMain("NOTIFY_AV_USER_ENTER", 1048579, bundle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAudioStateChanged(String avSessionKey, long peerId, boolean isSucceeded) {
        // Ignored.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onKeepRestoreSession(String avSessionKey, long peerId, boolean isSucceeded) {
        Bundle extras = new Bundle();
        extras.putString("KEY", avSessionKey);
        extras.putLong("user_id", peerId);
        // The outcome flag is sent as IS_KEEP_SESSION.
        extras.putBoolean("IS_KEEP_SESSION", isSucceeded);
        CoreService.sendToMain("NOTIFY_AV_KEEP_RESTORE_SESSION", 1048579, extras);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onVideoStateChanged(String avSessionKey, long peerId, boolean isSucceeded) {
        // Ignored.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSessionDeleted(String key, long v) {
        // Only the session key is logged; the Bundle also carries v as the user id.
        Logger.info("CinClientRtmEventImpl", "onDeleteSession--" + key);
        Bundle bundle = new Bundle();
        bundle.putString("KEY", key);
        bundle.putLong("user_id", v);
        CoreService.sendToMain("NOTIFY_AV_DELETE_SESSION", 1048579, bundle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPackageCountSent(String key, long v, long packages) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY", key);
        bundle.putLong("user_id", v);
        // The package count is sent under the generic "index" key.
        bundle.putLong("index", packages);
        CoreService.sendToMain("NOTIFY_AV_SENT_PACKAGE_COUNT", 1048579, bundle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onInviteeBusy(String avSessionKey, long peerId, int errorCode) {
        Bundle bundle = new Bundle();
        bundle.putString("KEY", avSessionKey);
        bundle.putLong("user_id", peerId);
        // The error code is stored as an int under "status".
        bundle.putInt("status", errorCode);
        CoreService.sendToMain("NOTIFY_AV_INVITEE_BUSY", 1048579, bundle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onWaitedSession(String key, long from, String v1, String v2, long timeStart, String timeBegin, long timeEnd, long timeChina, long timetheStandardTimePuttingEnd) {
        // Most values are stored under generic keys that do not match their parameter names:
        // timeStart under "to", the string timeBegin under "token", timeEnd under "index",
        // timeChina under "type" and the last long under "status". Receivers must read them by
        // these keys.
        Bundle extras = new Bundle();
        extras.putString("KEY", key);
        extras.putLong("from", from);
        extras.putString("name", v1);
        extras.putString("MOBILE_PHONE", v2);
        extras.putLong("to", timeStart);
        extras.putString("token", timeBegin);
        extras.putLong("index", timeEnd);
        extras.putLong("type", timeChina);
        extras.putLong("status", timetheStandardTimePuttingEnd);
        CoreService.sendToMain("NOTIFY_WAITED_SESSION", 1048579, extras);
    }
}
