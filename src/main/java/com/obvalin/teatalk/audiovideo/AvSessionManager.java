/*
 * Coordinates a device's audio/video calls by reacting to named broadcasts: session created,
 * invite results, incoming invitations, members entering or quitting, deletes, hold and restore,
 * media switches, network changes and logout. AvSession objects are kept in a list whose head is
 * normally currentSession, since addSession inserts at index 0 and removeSession promotes index 0.
 * The flags inCall, connecting, ringing and playStopped, together with callType, decide whether a
 * new invitation is declined, parked beside an active call, or accepted. Requests go out through
 * the AIDL manager as PresenceRequest packets, and UI updates go out as further broadcasts. Ending
 * a session goes through releaseSession, which writes a call log entry through insertCallLog and
 * removes the session; once the list is empty, releaseResources unregisters receivers and clears
 * the flags.
 */
package com.obvalin.teatalk.audiovideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.dalnetix.broker.handler.PresenceRequest;
import com.dalnetix.message.ChatMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.android.api.broadcast.DataBroadcast;
import com.android.api.d.Logger;
import com.android.api.text.TextCleaner;
import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.application.RCSAppContext;
import com.obvalin.teatalk.database.dao.CallLogDao;
import com.obvalin.teatalk.contact.db.RcsContactDao;
import com.obvalin.teatalk.contact.Contact;
import com.obvalin.teatalk.contact.RcsUser;
import com.obvalin.teatalk.e.share.ShareContent;
import com.obvalin.teatalk.receiver.ConnectionStateReceiver;
import com.obvalin.teatalk.receiver.PhoneStateReceiver;
import com.obvalin.teatalk.util.AudioRouter;
import com.obvalin.teatalk.util.NumberUtils;
import com.obvalin.webrtc.AvSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Receives call events through onReceive as a DataBroadcast listener; destroy turns the inherited
 * ToggleState off with setEnabled(false) and unregisters the broadcast receiver.
 */
public class AvSessionManager extends ToggleState implements DataBroadcast.DataBroadcasterListener {

    /**
     * UI callbacks: onSwitchRequested gets switch type 5 for a request to go to audio or 4 for
     * video, plus the requesting user id; getVideoViews supplies the views handed to a session
     * when it is restored from hold.
     */
    public interface CallViewListener {

        public void onSwitchRequested(int type, long id);

        public void onSwitchRejected();

        public List<LinearLayout> getVideoViews();
    }

    public static final String TAG = AvSessionManager.class.getSimpleName();
    
    /**
     * Attached to every session that addSession creates, so each session reports through the same
     * callback.
     */
    private AvSession.SessionListener sessionCallback;

    /**
     * Ring and vibration player: stopped on connect, on hold and on release, and played when the
     * remote side asks for a media switch that needs the user's answer.
     */
    private Ringer audioPlayer;

    /**
     * Media kind of the active call; the switch handling moves 0 to 1 for audio to video, and
     * updateMultiState turns 0 into 2 and 1 into 3 once a session has more than one member.
     */
    private int callType;

    /**
     * Used to build new AvSession objects and to reach the content resolver for contact lookups in
     * insertCallLog.
     */
    private Context context;

    /**
     * Cleared by releaseResources when the last session goes away.
     */
    private boolean active;

    /**
     * Store that receives the ShareContent record built by insertCallLog.
     */
    private CallLogDao callLogStore;

    /**
     * Live sessions with the newest at index 0; removeSession and the logout path depend on that
     * order and on keys being found by findSession.
     */
    private ArrayList<AvSession> sessions;

    /**
     * Unregistered from the app broadcast hub in destroy.
     */
    private BroadcastReceiver broadcastReceiver;

    /**
     * Passed to PhoneStateReceiver.register when a call is accepted.
     */
    private PhoneStateReceiver.PhoneCallListener notificationListener;

    /**
     * Non-null only while registered; registerNotificationReceiver checks it so the phone-state
     * receiver is registered at most once per call.
     */
    private PhoneStateReceiver notificationReceiver;

    /**
     * Unregistered and set to null in releaseResources.
     */
    private ConnectionStateReceiver networkReceiver;

    /**
     * True while a call is being set up; while set, isCallActive reports true. It is cleared when
     * a remote user enters the current session, on a failed create, in endCall and in
     * releaseResources.
     */
    private boolean connecting;

    /**
     * Set once an incoming invitation is accepted or parked; together with connecting and a phone
     * call, it makes isBusy true and makes NOTIFY_WAITED_SESSION decline.
     */
    private boolean inCall;

    /**
     * Set by stopPlay2, and reset when a one-to-one peer quits while the call is still connecting.
     */
    private boolean playStopped;

    /**
     * Cleared by stopPlay2; an invitee-busy event stops playback only when it is set.
     */
    private boolean ringing;

    /**
     * May be null; every use checks it first.
     */
    private CallViewListener uiListener;

    private AvSession currentSession;

    public AvSession getCurrentSession() {
        return currentSession;
    }

    /**
     * A null list counts as zero; the count also decides in the invitation paths whether a third
     * call is refused.
     */
    public int getSessionCount() {
        if (sessions == null) {
            Trace.T("0");
            return 0;
        } else {
            Trace.T(Long.toString(sessions.size()));
            return sessions.size();
        }
    }

    /**
     * Drops the session whose key matches. When the list held more than one session, the new head
     * becomes current and the UI is told to hide the multi-call view, with a flag saying whether
     * the current session changed. Example: list [B, A] with current B; removing B makes A
     * current, the keys differ, so call_av_swap_session is true.
     */
    public void removeSession(String sessionId) {
        Trace.T(sessionId);
        boolean isSwapSession = false;
        AvSession removed = null;
        // There is no break, so with duplicate keys the last match is the one removed.
        for (AvSession s : sessions) {
            if (s.getSessionKey().equals(sessionId)) {
                removed = s;
            }
        }
        // Read before the removal so that the multi-call case counts the session being removed.
        final boolean oldIsMulti = sessions.size() > 1;
        sessions.remove(removed);
        if (oldIsMulti) {

            // The old key is taken before currentSession is replaced, because the swap flag
            // compares it with the new head; removing a non-current session leaves the head and
            // the flag false.
            String oldSessionId = currentSession.getSessionKey();
            currentSession = sessions.get(0);
            String newSessionId = currentSession.getSessionKey();
            // Both keys must be non-empty and different for the broadcast to report a swap.
            if (!TextUtils.isEmpty(oldSessionId) && !TextUtils.isEmpty(newSessionId)
                    && !oldSessionId.equals(newSessionId)) {
                isSwapSession = true;
            }
            Bundle bd = new Bundle();
            bd.putBoolean("call_av_swap_session", isSwapSession);
            RCSAppContext.getInstance().getBroadcast()
                    .sendBroadcast("NOTIFY_AV_HIDE_MULTI_CALLS", 1048577, bd);
        }
    }

    /**
     * Linear scan that returns the first session whose key equals sessionId, or null. Callers
     * treat null as an unknown or already released session and mostly skip their work.
     */
    public AvSession findSession(String sessionId) {
        AvSession s = null;
        Iterator<AvSession> iterator = sessions.iterator();
        while (iterator.hasNext()) {
            s = iterator.next();
            if (s.getSessionKey().equals(sessionId)) {
                Trace.T(s);
                return s;
            }
        }
        Trace.T(sessionId + " null");
        return null;
    }

    @Override
    public void onReceive(String broadcast, int type, Bundle parameters) {
        // The parameters bundle is dereferenced here for tracing, so every broadcast routed here
        // must carry a non-null bundle.
        Trace.T(broadcast + " type:" + Integer.toHexString(type) + " " + parameters.toString() + " this: " + toString());
        // Reply to the server's create-session request: type 1048579, which the log labels as
        // success, finishes setting up the current session; 1048580 tears it down.
        if ("NOTIFY_AV_CREATE_SESSION".equals(broadcast)) {
            if (type == 1048579) {
                String actualSessionId = parameters.getString("KEY");
                String actualToken = parameters.getString("address");
                // The pending timer is cancelled first so it cannot fire while the session is
                // being started with its real key.
                if (currentSession != null) {
                    currentSession.cancelTimer();
                }
                Logger.error(TAG, "RtmManager >> onReceive > NOTIFY_AV_CREATE_SESSION"
                        + " : TYPE_OPERATION_SUCCEED -> sessionKey = " + actualSessionId);
                // The local session may have been closed while the create request was in flight;
                // in that case the new server session is ended instead of being used.
                if (currentSession != null && !currentSession.isClosed()) {
                    // The server-assigned key and address replace the provisional ones before
                    // start, so later lookups by key find this session.
                    currentSession.sessionKey = actualSessionId;
                    currentSession.address = actualToken;
                    currentSession.start();
                    currentSession.startConnectingCheck();
                    // A session without a group name sends a named request carrying the whole
                    // inviting list; a group session sends a tagged request with the group name
                    // and only the first invitee.
                    final CinPacket cinFrame = currentSession.groupName == null ? PresenceRequest.buildNamedRequest(
                            actualSessionId, RCSAppContext.getInstance().mAccount.userId,
                            RCSAppContext.getInstance().mAccount.userName, RCSAppContext.getInstance().mAccount.clientId,
                            currentSession.invitingIds) : PresenceRequest.buildTaggedRequest(actualSessionId,
                            RCSAppContext.getInstance().mAccount.userId, RCSAppContext.getInstance().mAccount.userName,
                            RCSAppContext.getInstance().mAccount.clientId, currentSession.groupName,
                            currentSession.invitingIds.get(0));
                    RCSAppContext.getInstance().getAidlManager().send(cinFrame);
                    // The same bundle, key and address included, is forwarded to the UI.
                    RCSAppContext.getInstance().getBroadcast()
                            .sendBroadcast("NOTIFY_AV_UI_SESSION_CREATED", 1048577, parameters);
                } else {
                    endCall(actualSessionId, false);
                }
            } else if (type == 1048580) {
                // A null key makes releaseSession act on the current session, which is the one
                // whose creation failed.
                connecting = false;
                releaseSession(null);
                RCSAppContext.getInstance().getBroadcast()
                        .sendBroadcast("NOTIFY_AV_UI_SESSION_CREATE_FAILED", 1048577);
                Logger.error(TAG, "RtmManager >> onReceive > NOTIFY_AV_CREATE_SESSION"
                        + " : TYPE_OPERATION_FAILED -> sessionKey = null");

            }
        } else if ("NOTIFY_AV_INVITE_USER".equals(broadcast)) {
            // Result of inviting users into session KEY; with type 1048579 the listed ids are no
            // longer pending.
            String sKey = parameters.getString("KEY");
            AvSession session = findSession(sKey);
            if (type == 1048579) {
                if (session != null) {
                    @SuppressWarnings("unchecked")
                    ArrayList<Long> actualSessionIds = (ArrayList<Long>)parameters
                            .getSerializable("INVITED_IDS");
                    if (actualSessionIds != null) {
                        StringBuilder names = new StringBuilder();
                        for (Long id : actualSessionIds) {
                            if (names.length() > 0) {
                                names.append(',');
                            }
                            // Each reported id leaves invitingIds, so the size checks below count
                            // only users still pending.
                            session.invitingIds.remove(id);
                            Contact c = RCSAppContext.getInstance().getContactManager().getContact(id.longValue());
                            if (c == null || TextUtils.isEmpty(c.getName())) {
                                names.append("unknown");
                            } else {
                                names.append(c.getName());
                            }
                        }
                        // The invite timer stops once nobody is left pending.
                        if (session.invitingIds.size() == 0) {
                            session.cancelTimer();
                        }
                        // With nobody pending and nobody joined, the whole call ends; the UI
                        // hang-up goes out only when this is the foreground session.
                        if (session.invitingIds.size() == 0 && session.joinedIds.size() == 0) {
                            // cancel inviting all
                            if (session == currentSession) {
                                RCSAppContext
                                        .getInstance()
                                        .getBroadcast()
                                        .sendBroadcast("NOTIFY_AV_UI_HANG_UP", 1048577);
                            }
                            hangUpAndRelease(sKey);
                        } else {
                            // Users still pending are promoted to members before the list is
                            // cleared, so updateMultiState sees the full member count.
                            if (session.invitingIds.size() != 0) {
                                session.memberIds.addAll(session.invitingIds);
                            }
                            session.invitingIds.clear();
                            updateMultiState(session);
                        }
                    } else {
                        // Without an id list, every pending invitee becomes a member, and the UI
                        // is asked to refresh the session info.
                        session.memberIds.addAll(session.invitingIds);
                        session.invitingIds.clear();
                        updateMultiState(session);

                        RCSAppContext
                                .getInstance()
                                .getBroadcast()
                                .sendBroadcast("NOTIFY_AV_UI_GET_SESSION_INFO", 1048577);

                    }
                }
            } else if (type == 1048580) {
                // On a failed invite the session is released, unless someone has already joined.
                boolean isToExit = true;
                if (session != null) {
                    session.cancelTimer();
                    // With joined members the call goes on; only the pending invitations are
                    // dropped.
                    if (session.joinedIds.size() > 0) {
                        isToExit = false;
                        StringBuilder names = new StringBuilder();
                        for (long id : session.invitingIds) {
                            if (names.length() > 0) {
                                names.append(',');
                            }
                            Contact c = RCSAppContext.getInstance().getContactManager().getContact(id);
                            if (c == null || TextUtils.isEmpty(c.getName())) {
                                names.append("unknown");
                            } else {
                                names.append(c.getName());
                            }
                        }
                        session.invitingIds.clear();
                    } else if (session.getSessionType() == 1) {
                        if (session.invitingIds != null && session.invitingIds.size() > 0) {
                            Logger.debug(TAG, "----------------notonlineTYPE_OPERATION_FAILED");
                            Contact c = RCSAppContext.getInstance().getContactManager()
                                    .getContact(session.invitingIds.get(0).longValue());
                            if (c != null) c.isActivated();
                        }
                    } else {
                        if(session != null){
                            session.getSessionType();
                        }
                    }
                }
                // releaseSession also writes the call log entry for the failed attempt.
                if (isToExit) {
                    if (session == currentSession) {
                        RCSAppContext.getInstance().getBroadcast()
                                .sendBroadcast("NOTIFY_AV_UI_HANG_UP", 1048577);
                    }
                    releaseSession(sKey);
                }
            }
        } else if ("NOTIFY_AV_SESSION_INVITED".equals(broadcast)) {
            // Incoming invitation; IS_AUDIO values 1 and 3 are treated as audio, and 3 also
            // carries a VERSION that is read later.
            int isAudio = (int)parameters.getLong("IS_AUDIO");
            boolean isMultiPlayer = parameters.getBoolean("IS_MULTIPLAYER");
            String sKey = parameters.getString("KEY");
            String address = parameters.getString("address");
            long id = parameters.getLong("user_id");

            // Example: IS_AUDIO 2 with IS_MULTIPLAYER true gives 3, and IS_AUDIO 1 without
            // multiplayer gives 0; the result becomes callType or the log type.
            int multi = 0;
            if (isAudio == 1 || isAudio == 3) {
                if (isMultiPlayer) {
                    multi = 2;
                } else {
                    multi = 0;
                }
            } else {
                if (isMultiPlayer) {
                    multi = 3;
                } else {
                    multi = 1;
                }
            }

            // Declining branch: an id request with last argument 0 is sent, then the session is
            // ended through endCall during a phone call or through a flag request otherwise. The
            // call is logged with duration 0, and since no session exists for this key,
            // insertCallLog takes its type from multi.
            if (NumberUtils.isRtmReady(RCSAppContext.getInstance().getContext())) {
                Trace.T("cancel av request for busying");
                RCSAppContext.getInstance().getAidlManager().send(PresenceRequest.buildIdRequest(sKey, RCSAppContext.getInstance().mAccount.userId, id, 0));
                if (RCSAppContext.getInstance().isInPhoneCall()) {
                    endCall(sKey,false);
                } else {
                    RCSAppContext.getInstance().getAidlManager().send(PresenceRequest.buildFlagRequest(sKey,true));
                }
                ArrayList<Long> _ids = new ArrayList<Long>();
                _ids.add(id);
                insertCallLog(_ids, 0, sKey, multi, 0);
            } else if (RCSAppContext.getInstance().getRtmManagerEUT() != null
                    && RCSAppContext.getInstance().getRtmManagerEUT().isConnected()) {
                Trace.T("cancel av request for meeting on");
                ArrayList<Long> _ids = new ArrayList<Long>();
                _ids.add(id);
                parameters.putSerializable("id_list", _ids);
                parameters.putBoolean("is_caller", false);
                parameters.putInt("call_av_type", multi);
                parameters.putString("KEY", sKey);
                parameters.putString("call_av_remote_address", address);
                RCSAppContext.getInstance().getAidlManager().send(PresenceRequest.buildIdRequest(sKey, RCSAppContext.getInstance().mAccount.userId, id, 1));
                inCall = true;
            }else if (isCallActive()) {
                if (getSessionCount() >= 2) {
                    endCall(sKey,true);
                } else {
                    ArrayList<Long> _ids = new ArrayList<Long>();
                    _ids.add(id);
                    parameters.putSerializable("id_list", _ids);
                    parameters.putBoolean("is_caller", false);
                    parameters.putInt("call_av_type", multi);
                    parameters.putString("KEY", sKey);
                    parameters.putString("call_av_remote_address", address);
                    RCSAppContext.getInstance().getAidlManager().send(PresenceRequest.buildIdRequest(sKey, RCSAppContext.getInstance().mAccount.userId, id, 1));
                    inCall = true;
                }
            } else {
                RCSAppContext.getInstance().getAidlManager().send(PresenceRequest.buildIdRequest(sKey, RCSAppContext.getInstance().mAccount.userId, id, 2));
                callType = multi;
                inCall = true;
                // Multiplayer invitations make a session of type 2 and others type 1; false leaves
                // isCaller unset.
                addSession(address, sKey, isAudio, isMultiPlayer ? 2 : 1, false);
                if (isAudio == 3) {
                    long version = parameters.getLong("VERSION");
                    currentSession.version = version;
                }
                // Kept so releaseSession can log the call against this caller.
                currentSession.callerId = id;
                stopRingtone(false);
                currentSession.startConnectingCheck();
                // Phone-state events are watched only while a call exists, and releaseResources
                // unregisters them.
                registerNotificationReceiver();
            }
        } else if ("NOTIFY_AV_USER_ENTER".equals(broadcast)) {
            // A member entered session KEY.
            String sKey = parameters.getString(("KEY"));
            AvSession session = findSession(sKey);
            if (session != null) {
                session.waiting = false;
                long userId = parameters.getLong("user_id");
                // This account's own entry is handled as the end of the local session.
                if (userId == RCSAppContext.getInstance().mAccount.userId) {// the entering user is this account
                    if (session == currentSession) {
                        RCSAppContext.getInstance().getBroadcast()
                                .sendBroadcast("NOTIFY_AV_UI_HANG_UP", 1048577);
                    }
                    releaseSession(session.getSessionKey());
                } else {
                    long version = parameters.getLong("VERSION");
                    // Only the foreground session drives connection state, ringing and the UI.
                    if (session == currentSession) {
                        connecting = false;
                        // State 3 is what setConnectedState sets and what isConnected reports, so
                        // only the first entry goes through the connecting then connected steps.
                        if (session.state.get() != 3) {
                            setConnectingState(session.getSessionKey());
                        }
                        session.getSessionType();

                        // While on hold, entrants are only recorded; restoreSession later adds
                        // every joined id as a media member.
                        if (session.onHold) {
                            if (!session.joinedIds.contains(userId)) {
                                session.joinedIds.add(userId);
                            }
                        } else {
                            // Before the connection, the member is added with false, the group
                            // version is taken from this event and the member views are refreshed;
                            // after it, the member is added with true.
                            if (currentSession.state.get() != 3) {
                                session.addMember(userId, false);
                                if (currentSession.groupName != null) {
                                    currentSession.version = version;
                                }

                                currentSession.refreshMembers();
                            } else {
                                session.addMember(userId, true);
                            }
                            // Only callType 1 stops the ringtone here; the connected-state step
                            // below stops the player anyway.
                            switch (callType) {
                                case 1:
                                    stopRingtone(session.getMember(userId).connected);
                                    break;
                            }
                        }
                        if (currentSession.state.get() != 3) {
                            setConnectedState(session.getSessionKey());
                        }
                        RCSAppContext.getInstance().getBroadcast()
                                .sendBroadcast("NOTIFY_AV_UI_USER_ENTER", 1048577);
                    } else {
                        if (!session.joinedIds.contains(userId)) {
                            session.joinedIds.add(userId);
                        }
                    }

                    if (session.joinedIds.containsAll(session.memberIds)) {
                        // everyone invited has joined
                        session.cancelTimer();
                    }
                }
            }
        } else if ("NOTIFY_AV_USER_QUIT".equals(broadcast)) {
            // A member left session KEY; the session is marked not alive before any branch runs.
            Logger.info("CinClientRtmEventImpl", "NOTIFY_AV_USER_QUIT");
            String sKey = parameters.getString(("KEY"));
            parameters.getLong("content");
            long userId = parameters.getLong("user_id");
            AvSession session = findSession(sKey);
            if (session != null) {
                session.setAlive(false);
                if (userId == RCSAppContext.getInstance().mAccount.userId) {// this account quit
                    // The UI hang-up is sent even when this is not the foreground session.
                    RCSAppContext.getInstance().getBroadcast()
                            .sendBroadcast("NOTIFY_AV_UI_HANG_UP", 1048577);
                    releaseSession(sKey);
                } else if (session.getSessionType() == 1) {
                    if (connecting) {
                        if (playStopped) {
                            playStopped = false;
                        }
                        session.cancelTimer();
                    } else {
                        if (session == currentSession) {
                            RCSAppContext
                                    .getInstance()
                                    .getBroadcast()
                                    .sendBroadcast ("NOTIFY_AV_UI_HANG_UP",
                                            1048577, parameters);
                        }
                        releaseSession(sKey);
                    }
                } else {
                    Logger.debug(TAG,
                            "--------userId------------my--------" + RCSAppContext.getInstance().mAccount.userId);
                    Logger.debug(TAG, "--------userId------------userId--------" + userId);
                    // Multi-party session: the leaver is dropped, and the call ends only when no
                    // members and no joined users remain.
                    session.removeMember(userId);
                    Trace.T(session);
                    if (session.memberIds.size() == 0 && session.joinedIds.size() == 0) {
                        if (session == currentSession) {
                            RCSAppContext.getInstance().getBroadcast()
                                    .sendBroadcast ("NOTIFY_AV_UI_HANG_UP",
                                            1048577);
                        }
                        hangUpAndRelease(sKey);
                    } else {
                        RCSAppContext
                                .getInstance()
                                .getBroadcast()
                                .sendBroadcast ("NOTIFY_AV_UI_GET_SESSION_INFO",
                                        1048577);
                        // Once every remaining member has joined, the invite timer is no longer
                        // needed.
                        if (session.joinedIds.containsAll(session.memberIds)) {
                            // everyone invited has joined
                            session.cancelTimer();
                        }
                    }
                }
            }
        } else if ("NOTIFY_AV_DELETE_SESSION".equals(broadcast)) {
            // The server deleted session KEY.
            Logger.info("CinClientRtmEventImpl", "NOTIFY_AV_DELETE_SESSION");
            String sKey = parameters.getString("KEY");
            final AvSession session = findSession(sKey);
            // An unknown key still clears the UI and the inCall flag, so a call that is already
            // gone cannot keep the device busy.
            if (session == null) {
                RCSAppContext.getInstance().getBroadcast()
                        .sendBroadcast("NOTIFY_AV_UI_HANG_UP", 1048577, parameters);
                inCall = false;
            } else if (session == currentSession && !session.isCaller) {
                Logger.info("CinClientRtmEventImpl", "session == mCurrentAvSession---true");
                // The Handler binds to the calling thread's Looper, so this path needs a thread
                // that has one.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        RCSAppContext
                                .getInstance()
                                .getBroadcast()
                                .sendBroadcast("NOTIFY_AV_UI_HANG_UP", 1048578,
                                        parameters);
                    }
                };
                // The UI hang-up with type 1048578 is posted 600 ms later, while the session is
                // hung up and released at once.
                handler.postDelayed(runnable, 600);
                hangUpAndRelease(sKey);
            }
        } else if ("NOTIFY_AV_AUDIO_VIDEO_SWITCH".equals(broadcast)) {
            // The remote side asks to switch media; IS_SWITCH_TO_AUDIO chooses the direction.
            String sKey = parameters.getString("KEY");
            final AvSession session = findSession(sKey);
            if (session != null) {
                boolean audio = parameters.getBoolean("IS_SWITCH_TO_AUDIO");
                // A held session answers at once with a mode request whose stop flag is false,
                // without asking the user.
                if (session.onHold) {
                    RCSAppContext.getInstance().getAidlManager().send(PresenceRequest.buildModeRequest(sKey, false, audio));
                } else {
                    long id = parameters.getLong("user_id");
                    // Example: callType 0 with a request for audio gives 5 and matches, so
                    // switchMedia runs directly; callType 0 with a request for video gives 4, so
                    // the phone rings and the UI is asked.
                    int switchType = audio ? 5 : 4;
                    if (switchType == 5 && callType == 0) {
                        switchMedia(true, switchType);
                    } else if (switchType == 4 && callType == 1) {
                        switchMedia(true, switchType);
                    } else {
                        audioPlayer.playRingtoneOrVibrate();
                        if (uiListener != null) {
                            uiListener.onSwitchRequested(switchType, id);
                        }
                    }
                }
            }
        } else if ("NOTIFY_AV_AUDIO_VIDEO_SWITCH_RESULT".equals(broadcast)) {
            // switch invitation has answered
            final AvSession session = findSession(parameters.getString("KEY"));
            // The answer to a switch this side requested.
            if (parameters.getBoolean("IS_AGREE")) {
                // the other side agreed to the switch
                if (session != null) {
                    // A suspended session returns early, so the switch dialog is not hidden
                    // either.
                    if (session.suspended) return;
                    boolean isAudio = parameters.getBoolean("IS_SWITCH_TO_AUDIO");
                    if (!isAudio && callType == 0) {
                        // from audio to video
                        callType = 1;
                        RCSAppContext
                                .getInstance()
                                .getBroadcast()
                                .sendBroadcast("NOTIFY_AV_UI_SWITCH_TO_VIDEO",
                                        1048577);
                        sendCallTypeNotification(callType);
                    } else if (isAudio && callType == 1) { // from video to audio
                        // Video is stopped before callType changes to audio.
                        stopCurrentMedia();
                        callType = 0;
                        RCSAppContext
                                .getInstance()
                                .getBroadcast()
                                .sendBroadcast("NOTIFY_AV_UI_SWITCH_TO_AUDIO",
                                        1048577);
                        sendCallTypeNotification(callType);
                    }
                }
                // The dialog is hidden even when the session key is unknown.
                RCSAppContext
                        .getInstance()
                        .getBroadcast()
                        .sendBroadcast("NOTIFY_AV_UI_HIDE_SWITCH_DIALOG",
                                1048577, parameters);
            } else {// others reject
                // A rejection is shown only for the foreground session.
                if (session != null && session == currentSession && uiListener != null) {
                    uiListener.onSwitchRejected();
                }
            }
        } else if ("NOTIFY_AV_GET_SESSION_INFO".equals(broadcast)) {
            // Full member list of session KEY: each entry is added to memberIds, and online users
            // who have not joined yet and are not this account become media members, or only
            // joined ids when the session is on hold.
            String sKey = parameters.getString("KEY");
            @SuppressWarnings("unchecked")
            final ArrayList<ChatMessage> inivitedIds = (ArrayList<ChatMessage>)parameters
                    .getSerializable("INVITED_IDS");
            final AvSession session = findSession(sKey);
            if (session != null) {
                long id = RCSAppContext.getInstance().mAccount.userId;
                if (inivitedIds != null) {
                    for (ChatMessage msg : inivitedIds) {
                        if (!session.memberIds.contains(msg.userId)) {
                            session.memberIds.add(msg.userId);
                        }
                        if (session.joinedIds.contains(msg.userId) || !msg.online || msg.userId == id) {
                            continue;
                        }
                        if (!session.onHold) {
                            session.addMember(msg.userId, true);
                        } else {
                            session.joinedIds.add(msg.userId);
                        }

                    }
                }
                // This account is removed by value from both lists, so member counts include only
                // other users.
                session.memberIds.remove(Long.valueOf(id));
                session.joinedIds.remove(Long.valueOf(id));
            }
            // The UI refresh is sent even when the key matches no session.
            RCSAppContext
                    .getInstance()
                    .getBroadcast()
                    .sendBroadcast("NOTIFY_AV_UI_GET_SESSION_INFO",
                            1048577);
        } else if ("NOTIFY_AV_All_INVITE_USER".equals(broadcast)) {
            // Adds the invited ids to memberIds without duplicates; the list must not be null when
            // the session exists.
            String sKey = parameters.getString("KEY");
            @SuppressWarnings("unchecked")
            final ArrayList<Long> list = (ArrayList<Long>)parameters.getSerializable("INVITED_IDS");
            final AvSession session = findSession(sKey);
            if (session != null) {
                for (long id : list) {
                    if (!session.memberIds.contains(id)) {
                        session.memberIds.add(id);
                    }
                }
            }

            // Only the foreground session can change the call into a multi-party one here.
            if (session != null && session == currentSession) {
                updateMultiState(session);
            }
        } else if ("NOTIFY_AV_KEEP_RESTORE_SESSION".equals(broadcast)) {
            // Hold or restore of session KEY; a user_id of 0 or this account's id means the change
            // was made by this device.
            String sKey = parameters.getString("KEY");
            long id = parameters.getLong("user_id");
            boolean isKeep = parameters.getBoolean("IS_KEEP_SESSION");
            boolean isSelf = false;
            if (id == 0 || id == RCSAppContext.getInstance().mAccount.userId) {
                isSelf = true;
            }
            // IS_BY_SELF is written into the bundle so the UI broadcasts below carry it.
            parameters.putBoolean("IS_BY_SELF", isSelf);
            if (isKeep) {
                holdSession(sKey, id, isSelf);
            } else {
                AvSession session = findSession(sKey);
                // Suspended sessions are not restored.
                if (session != null && !session.suspended) {
                    Logger.debug(TAG, "-----------------------holdOn restore");
                    restoreSession(sKey, id, isSelf);

                    RCSAppContext
                            .getInstance()
                            .getBroadcast()
                            .sendBroadcast("NOTIFY_AV_UI_RESTORE_FROM_HOLD",
                                    1048579, parameters);
                }
            }
            // Sent for both hold and restore.
            RCSAppContext.getInstance().getBroadcast()
                    .sendBroadcast("NOTIFY_AV_UI_CALL_HOLD", 1048579, parameters);
        } else if ("NOTIFY_AV_SESSION_STATUS_CHANGED".equals(broadcast)) {
            Logger.debug(TAG, "RTM -> " + TAG + " Session Status Changed");
        } else if ("NOTIFY_AV_SESSION_MEMBER_CHANGED".equals(broadcast)) {
            Logger.debug(TAG, "RTM -> " + TAG + " Member Changed");
        } else if ("NOTIFY_AV_SESSION_INVITED_RESPONSE".equals(broadcast)) {
            Logger.debug(TAG, "RTM -> " + TAG + " Invited Response");
        } else if ("NOTIFY_NETWORK_CHANGED".equals(broadcast)) {
            // Network state -1 postpones each session's connecting check by 15000 ms; any other
            // state resumes it.
            byte state = parameters.getByte("network_state");
            switch (state) {
                case -1:
                    for (AvSession session : sessions) {
                        if (session != null) {
                            session.delayConnectingCheck(15000);
                        }
                    }
                    break;
                default:
                    for (AvSession session : sessions) {
                        if (session != null) {
                            session.resumeConnectingCheck();
                        }
                    }
                    break;
            }
        } else if("NOTIFY_PRE_LOG_OUT".equals(broadcast)|| "NOTIFY_LOG_OUT".equals(broadcast)){
            RCSAppContext.getInstance().getBroadcast().sendBroadcast ("NOTIFY_AV_UI_HANG_UP",
                            1048578);
            // iterate over a copy: releasing a session removes it from the list
            for (AvSession session : new ArrayList<AvSession>(sessions)) {
                hangUpAndRelease(session.getSessionKey());
            }
            // Runs after every session has been released, so the broadcast receiver is removed
            // last.
            destroy();
        } else if ("NOTIFY_WAITED_SESSION".equals(broadcast)) {
            // Invitation delivered later; type 1 maps to audio and status 2 to multi. Example:
            // type 2 with status 2 gives 3, and type 1 with status 1 gives 0.
            long sessionType = parameters.getLong("type");
            long status = parameters.getLong("status");
            String sKey = parameters.getString("KEY");
            String token = parameters.getString("token");
            long id = parameters.getLong("from");

            int multi = 0;
            if (sessionType == 1) {
                if (status == 2) {
                    multi = 2;
                } else {
                    multi = 0;
                }
            } else {
                if (status == 2) {
                    multi = 3;
                } else {
                    multi = 1;
                }
            }

            // Handled only when there is no call, no setup in progress and no phone call;
            // otherwise it is declined and logged in the else branch.
            if (!inCall && !connecting && !RCSAppContext.getInstance().isInPhoneCall()) {
                // Since connecting is false here, this is true only when the current session is in
                // state 3 or 4.
                if (isCallActive()) {
                    if (getSessionCount() >= 2) {
                        endCall(sKey,true);
                    } else {
                        ArrayList<Long> _ids = new ArrayList<Long>();
                        _ids.add(id);
                        parameters.putSerializable("id_list", _ids);
                        parameters.putBoolean("is_caller", false);
                        parameters.putInt("call_av_type", multi);
                        parameters.putString("KEY", sKey);
                        parameters.putString("call_av_remote_address", token);
                        RCSAppContext.getInstance().getAidlManager().send(PresenceRequest.buildIdRequest(sKey, RCSAppContext.getInstance().mAccount.userId, id, 1));
                        inCall = true;
                    }
                } else {
                    RCSAppContext.getInstance().getAidlManager().send(PresenceRequest.buildIdRequest(sKey, RCSAppContext.getInstance().mAccount.userId, id, 2));
                    callType = multi;
                    inCall = true;
                    // addSession receives 1 for an audio type and 2 otherwise, and 2 for a multi
                    // status.
                    if (sessionType == 1) {
                        addSession(token, sKey, 1, status == 2 ? 2 : 1, false);
                    } else {
                        addSession(token, sKey, 2, status == 2 ? 2 : 1, false);
                    }
                    currentSession.callerId = id;
                    stopRingtone(false);
                    currentSession.startConnectingCheck();
                    registerNotificationReceiver();
                }
            } else {
                // Declined with argument 0 and logged with duration 0 under the mapped type, the
                // same as the busy branch of a live invitation.
                RCSAppContext.getInstance().getAidlManager().send(PresenceRequest.buildIdRequest(sKey, RCSAppContext.getInstance().mAccount.userId, id, 0));
                if (RCSAppContext.getInstance().isInPhoneCall()) {
                    endCall(sKey,false);
                } else {
                    RCSAppContext.getInstance().getAidlManager().send(PresenceRequest.buildFlagRequest(sKey,true));
                }
                ArrayList<Long> _ids = new ArrayList<Long>();
                _ids.add(id);
                insertCallLog(_ids, 0, sKey, multi, 0);
            }
        } else if ("NOTIFY_AV_INVITEE_BUSY".equals(broadcast)) {
            // An invitee got the invitation or is busy; status 2 triggers the first stop rule
            // below.
            String sKey = parameters.getString("KEY");
            // This local variable shadows the callType field for the rest of the branch, so it
            // holds the status value, not the call's media kind.
            int callType = parameters.getInt("status");

            AvSession session = findSession(sKey);
            // Only the foreground session that is still connecting reacts.
            if (session != null && session == currentSession && connecting) {
                RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_AV_UI_INVITEE_RECEIVED_INVITE",
                                1048577, parameters);
                if (ringing) {
                    stopPlay2();
                    Logger.debug(TAG, "NOTIFY_AV_INVITEE_BUSY--------NOTIFY_AV_INVITEE_BUSY---------");
                }
                // The ringtone stops only for type 1048579 and only when the player is not already
                // playing.
                if (callType == 2) {
                    if (type == 1048579 && !audioPlayer.isPlaying()) {
                        stopRingtone(true);
                    }
                } else if (session.getSessionType() != 1 && type == 1048579 && !audioPlayer.isPlaying()) {
                    stopRingtone(true);
                }
            }

        }

    }

    /**
     * Holding by this device marks the whole session held with state 4 and holds its media. A
     * remote hold holds only that member, but a one-to-one session also enters state 4 and stops
     * the player.
     */
    public void holdSession(String sessionId, long userId, boolean isSelf) {
        Trace.T(sessionId + " " + userId + " " + isSelf);
        AvSession session = findSession(sessionId);
        if (session != null) {
            if (isSelf) {
                session.onHold = true;
                session.state.set(4);
                session.hold();
            } else {
                session.holdMember(userId); // members put to hold state
                if (session.getSessionType() == 1) {
                    session.state.set(4);
                    audioPlayer.stop();
                }
            }
        }
    }

    /**
     * Restore by this device holds every other active session, reattaches the UI's video views,
     * starts the session, re-adds each joined user except this account and sets state 3. A remote
     * restore restores only that member, and a one-to-one session goes back to state 3.
     */
    public void restoreSession(String sessionId, long userId, boolean isSelf) {
        Trace.T(sessionId + " " + userId + " " + isSelf);
        AvSession session = findSession(sessionId);
        if (session != null) {
            audioPlayer.stopVibration();
            session.onHold = false;
            if (isSelf) {
                // Only one session may run media, so every other active session is held first.
                for (AvSession s : sessions) {
                    if (s != session && s.isActive()) {
                        s.onHold = true;
                        s.state.set(4);
                        s.hold();
                    }
                }
                // The joined ids are copied before start, and the copy drives the re-add loop.
                ArrayList<Long> ids = new ArrayList<Long>();
                for (long id : session.joinedIds) {
                    ids.add(id);
                }

                if (uiListener != null) {
                    session.setVideoViews(uiListener.getVideoViews());
                } else {
                    session.setVideoViews(null);
                }
                session.start();
                for (long id : ids) {
                    if (id != RCSAppContext.getInstance().mAccount.userId) {
                        session.addMember(id, false);
                    }
                }
                // Applies the current route again: the speaker stays on if it was on, otherwise
                // the earpiece is used.
                if (AudioRouter.isSpeakerOn()) {
                    AudioRouter.enableSpeaker();
                } else {
                    AudioRouter.enableEarpiece();
                }
                session.refreshMembers();
                session.state.set(3);
            } else {
                session.restoreMember(userId); // restore members
                audioPlayer.stopPlayback();
                if (session.getSessionType() == 1) {
                    session.state.set(3);
                }
            }
        }
    }

    /**
     * The current session must be non-null; it is used when a call moves from video to audio.
     */
    public void stopCurrentMedia() {
        Trace.T();
        getCurrentSession().stopVideo();
    }

    /**
     * Type 5 asks to switch to audio and type 4 to video; either way a mode request is sent. With
     * stop true the local side also switches: audio stops the video and sets callType 0, video
     * sets callType 1. Other types do nothing.
     */
    public void switchMedia(boolean stop, final int type) {
        Trace.T(" " + stop + " " + type);
        // Needs a current session.
        String sessionId = currentSession.getSessionKey();
        if (type == 5) {
            RCSAppContext.getInstance().getAidlManager().send(PresenceRequest.buildModeRequest(sessionId, stop, true));
            if (stop) {
                stopCurrentMedia();
                callType = 0;
            }
        } else if (type == 4) {
            RCSAppContext.getInstance().getAidlManager().send(PresenceRequest.buildModeRequest(sessionId, stop, false));
            if (stop) {
                callType = 1;
            }
        }
    }

    private void resetCallType(final int type) {
    }

    /**
     * Holds every existing session, then creates the new one, puts it at index 0 and makes it
     * current. The isOnHolding argument becomes the session's isCaller flag, and the invitation
     * paths pass false. A second live session makes the UI show the multi-call view.
     */
    public void addSession(String address, String sessionId, int isAudio, int multi, boolean isOnHolding) {
        Trace.T(address + " " + sessionId + " " + isAudio + " " + multi + " " + isOnHolding);
        for (AvSession session : sessions) {
            session.hold();
        }
        currentSession = new AvSession(context, sessionId, isAudio, multi,
                RCSAppContext.getInstance().mAccount.userId, address, false);
        currentSession.isCaller = isOnHolding;
        currentSession.setListener(sessionCallback);
        sessions.add(0, currentSession);
        if (sessions.size() > 1) {
            RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_AV_SHOW_MULTI_CALLS",
                            1048577);
        }
    }

    /**
     * endCall runs first, to send the server request and clear the flags, and releaseSession then
     * logs the call and frees the session.
     */
    public void hangUpAndRelease(String sessionId) {
        Trace.T();
        Logger.debug(TAG, "RtmManager >> hangUpAndRelease > sessionKey = " + sessionId);
        endCall(sessionId,false);
        releaseSession(sessionId);
    }

    /**
     * Clears inCall and connecting for any key; a null key skips the server request.
     */
    public void endCall(String sessionKey, boolean isAutoDelete) {
        Trace.T(sessionKey + " " + isAutoDelete);
        inCall = false;
        connecting = false;
        if (sessionKey != null) {
            RCSAppContext.getInstance().getAidlManager().send(PresenceRequest.buildFlagRequest(sessionKey, isAutoDelete));
        }

    }

    /**
     * Stops ring and vibration before the UI shows connecting.
     */
    private void setConnectingState(String sessionKey) {
        Trace.T(sessionKey);
        stopPlay2();
        Logger.debug(TAG, "setConnectingState--------setConnectingState---------");
        RCSAppContext.getInstance().getBroadcast()
                .sendBroadcast("NOTIFY_AV_UI_CONNECTING", 1048577);
    }

    /**
     * Stops the player first; an unknown key changes no state and sends no broadcast.
     */
    private void setConnectedState(String sessionKey) {
        Trace.T(sessionKey);
        audioPlayer.stop();
        AvSession session = findSession(sessionKey);
        if (session != null) {
            session.state.set(3);
            RCSAppContext.getInstance().getBroadcast()
                    .sendBroadcast("NOTIFY_AV_UI_CONNECTED", 1048577);
            session.onConnected();
        }
    }

    public void stopRingtone(boolean stop) {
        Trace.T("" + stop);
        audioPlayer.stop();
    }

    /**
     * System broadcast intent with notification type 1 on the request action.
     */
    private void sendRequestNotification() {
        Trace.T();
        Intent intent = new Intent("com.obvalin.teatalk.audiovideo.request.notification.receiver");
        intent.putExtra("notification_type", 1);
        RCSAppContext.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * Same as the request notification but on the chatting action; both are sent when resources
     * are released.
     */
    private void sendChattingNotification() {
        Trace.T();
        Intent intent = new Intent("com.obvalin.teatalk.audiovideo.chatting.notification.receiver");
        intent.putExtra("notification_type", 1);
        RCSAppContext.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * Notification type 4 carries the new call type, which updateMultiState and the switch results
     * send.
     */
    private void sendCallTypeNotification(int type) {
        Trace.T("" + type);
        Intent intent = new Intent("com.obvalin.teatalk.audiovideo.chatting.notification.receiver");
        intent.putExtra("notification_type", 4);
        intent.putExtra("call_type", type);
        RCSAppContext.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * Marks playback as stopped and not ringing; it is null-safe because the player may be
     * missing.
     */
    public void stopPlay2() {
        Trace.T();
        Logger.debug(TAG, "----------stopPlay F--");
        playStopped = true;
        ringing = false;
        if (audioPlayer != null) {
            audioPlayer.stopVibration();
            audioPlayer.stopPlayback();
        }
    }

    /**
     * Returns -1 when there is no current session, otherwise the state value, where 3 means
     * connected and 4 means held.
     */
    public int getCurrentState() {
        if (currentSession == null) {
            Trace.T(-1L);
            return -1;
        } else {
            Trace.T(currentSession.state.get());
            return currentSession.state.get();
        }
    }

    public boolean isConnected() {
        boolean result = 3 == getCurrentState();
        Trace.T(Boolean.toString(result));
        return result;
    }

    /**
     * A phone call also counts as busy, even when no session exists.
     */
    public boolean isBusy() {
        boolean result = inCall || connecting || RCSAppContext.getInstance().isInPhoneCall();
        Trace.T(Boolean.toString(result));
        return result;
    }

    /**
     * Builds and stores one call log record. The session is found by key; a null key means the
     * current session, and an ongoing phone call means no session. Callers get outgoing statuses,
     * answered callees get answered ones and missed callees get missed ones, and with no session
     * the transformType argument picks status 13 or 23. The session's transformType wins over
     * callType unless it is -1. Example: a caller session with transformType -1, callType 3 and
     * chatType 2 gives status 41 and subType 5.
     */
    public void insertCallLog(List<Long> id, int duration, String skey, int transformType, int isGroup) {
        Trace.T(id.size() + " " + duration + " " + skey + " " + transformType);
        Logger.debug(TAG, "------insertCallLog");
        ShareContent callLog = new ShareContent();
        AvSession session = findSession(skey);
        if (session == null && skey == null) {
            Logger.debug(TAG, "------skey  null");
            session = currentSession;
        }
        if (RCSAppContext.getInstance().isInPhoneCall()) {
            Logger.debug(TAG, "------RCSAppContext.getInstance--null-");
            session = null;
        }
        // isSingle changes only for a caller session whose chatType is not 1, so callee and
        // no-session records use the single-user name path.
        int isSingle = 1;
        int subType = 1;
        if (session != null && session.isCaller) {
            callLog.status = 12;
            if (session != null) {
                if (session.chatType == 1) {
                    isSingle = 1;
                } else {
                    isSingle = 0;
                }
            }
            Logger.debug(TAG, "---session.transformType----:" + session.getMediaType());
            if (session.transformType != -1) {
                switch (session.transformType) {
                    case 0:
                        callLog.status = 12;
                        subType = 1;
                        break;
                    case 1:
                        callLog.status = 22;
                        subType = 2;
                        break;
                    case 2:
                        // A single-user caller with type 2 keeps status 12 from above; only the
                        // subType is set.
                        if (isSingle != 0) {
                            subType = 1;
                        } else {
                            callLog.status = 42;
                            subType = 4;
                        }
                        break;
                    case 3:
                        if (isSingle != 0) {
                            callLog.status = 22;
                            subType = 2;
                        } else {
                            callLog.status = 41;
                            subType = 5;
                        }
                        break;
                    default:
                        callLog.status = 12;
                        subType = 1;
                        break;
                }
            } else {
                switch (callType) {
                    case 0:
                        callLog.status = 12;
                        subType = 1;
                        break;
                    case 1:
                        callLog.status = 22;
                        subType = 2;
                        break;
                    case 2:
                        if (isSingle != 0) {
                            subType = 1;
                        } else {
                            callLog.status = 42;
                            subType = 4;
                        }
                        break;
                    case 3:
                        if (isSingle != 0) {
                            callLog.status = 22;
                            subType = 2;
                        } else {
                            callLog.status = 41;
                            subType = 5;
                        }
                        break;
                    default:
                        callLog.status = 12;
                        subType = 1;
                        break;
                }
            }
        } else if (session != null && !session.isMissed()) {
            if (session.transformType != -1) {
                switch (session.transformType) {
                    case 0:
                        callLog.status = 11;
                        subType = 1;
                        break;
                    case 1:
                        callLog.status = 21;
                        subType = 2;
                        break;
                    case 2:
                        callLog.status = 42;
                        subType = 4;
                        break;
                    case 3:
                        callLog.status = 41;
                        subType = 5;
                        break;
                    default:
                        callLog.status = 11;
                        subType = 1;
                        break;
                }
            } else {
                switch (callType) {
                    case 0:
                        callLog.status = 11;
                        subType = 1;
                        break;
                    case 1:
                        callLog.status = 21;
                        subType = 2;
                        break;
                    case 2:
                        callLog.status = 42;
                        subType = 4;
                        break;
                    case 3:
                        callLog.status = 41;
                        subType = 5;
                        break;
                    default:
                        callLog.status = 11;
                        subType = 1;
                        break;
                }
            }

            if (session != null && session.isMissed()) {
                if (subType == 1) {
                    callLog.status = 13;
                } else {
                    callLog.status = 23;
                }
            }
        } else if (session != null && session.isMissed()) {
            switch (callType) {
                case 0:
                    callLog.status = 13;
                    subType = 1;
                    break;
                case 1:
                    callLog.status = 23;
                    subType = 2;
                    break;
                case 2:
                    callLog.status = 13;
                    subType = 4;
                    break;
                case 3:
                    callLog.status = 23;
                    subType = 5;
                    break;
                default:
                    callLog.status = 13;
                    subType = 1;
                    break;
            }
        }
        // Example: with no session and transformType 1, the record gets status 23 and subType 2.
        if (session == null) {
            Logger.debug(TAG, "no session");
            switch (transformType) {
                case 0:
                    callLog.status = 13;
                    subType = 1;
                    break;
                case 1:
                    callLog.status = 23;
                    subType = 2;
                    break;
                case 2:
                    callLog.status = 13;
                    subType = 4;
                    break;
                case 3:
                    callLog.status = 23;
                    subType = 5;
                    break;
                default:
                    callLog.status = 13;
                    subType = 1;
                    break;
            }
        }
        // Group record: ids, user names and nicknames are each joined with '_' and the trailing
        // separator is cut. Example: ids 5 and 7 give "5_7". A user with no record adds nothing to
        // the names but leaves an empty slot in the nicknames.
        if (isSingle == 0) {
            StringBuilder userIds = new StringBuilder();
            StringBuilder userNames = new StringBuilder();
            StringBuilder userNicknames = new StringBuilder();
            for (long i : id) {
                userIds.append(String.valueOf(i)).append('_');
                RcsUser account = RcsContactDao.queryUser(context.getContentResolver(),
                        i);
                if (account != null) {
                    userNames.append(TextCleaner.clean(account.getUserName()));
                    userNames.append('_');
                }
                String nicknames = null;
                if (account != null)
                    nicknames = account.getNickName();
                if (!TextUtils.isEmpty(nicknames)) {
                    userNicknames.append(nicknames);
                } else {
                    userNicknames.append(account != null ? TextCleaner.clean(account.getUserName()) : "");
                }
                userNicknames.append('_');
            }
            if (userNames.length() > 0) {
                callLog.userName = userNames.substring(0, userNames.length() - 1);
            }
            if (userNicknames.length() > 0) {
                callLog.nickName = userNicknames.substring(0, userNicknames.length() - 1);
            }
            if (userIds.length() > 0) {
                callLog.userIds = userIds.substring(0, userIds.length() - 1);
            }
        } else {
            // Single record: only the first id is used, so the list must not be empty; without a
            // user record the session's group name fills both name fields.
            RcsUser user = RcsContactDao.queryUser(context.getContentResolver(), id.get(0).longValue());
            if (user != null) {
                callLog.userName = TextCleaner.clean(user.getUserName());
                callLog.nickName = user.getNickName();
                callLog.userIds = String.valueOf(user.getUserId());
            } else if (session != null) {
                callLog.userName = session.groupName;
                callLog.nickName = session.groupName;
            }
        }

        Logger.debug(TAG, "---------callLog.type--------------------" + callLog.status);
        // The record is stamped with the current time, the given duration and a fixed source.
        callLog.time = System.currentTimeMillis();
        callLog.duration = duration;
        callLog.subType = subType;
        callLog.source = "TeaTalk";
        callLog.isGroup = isGroup;
        callLogStore.insert(callLog);
    }

    /**
     * Ends one session: a null key means the current session, and an unknown key does nothing. It
     * logs the call, stops the timer, releases the media, closes the session, sets state -1 and
     * removes it from the list, which may promote another session to current. When the last
     * session is gone it also releases the shared resources.
     */
    public void releaseSession(String sessionKey) {
        Trace.T(sessionKey);
        AvSession session = null;
        if (sessionKey != null) {
            session = findSession(sessionKey);
        }
        if (session == null) {
            if (sessionKey == null && currentSession != null) {
                session = currentSession;
                sessionKey = currentSession.getSessionKey();
            } else {
                return;
            }
        }
        if (session != null) {
            int duration = (int)session.getDuration();
            // A caller logs against its callees, if any; a callee logs against the caller id
            // stored when the invitation was accepted.
            if (session.isCaller) {
                if (session.calleeIds != null && session.calleeIds.size() > 0) {
                    insertCallLog(session.calleeIds, duration, sessionKey, callType, 0);
                }
            } else {
                ArrayList<Long> _ids = new ArrayList<Long>();
                _ids.add(session.callerId);
                insertCallLog(_ids, duration, sessionKey, callType, 0);
            }
            session.cancelTimer();
            session.releaseMedia();
            session.close();
            session.state.set(-1);
            removeSession(sessionKey);
            stopPlay2();
            Logger.debug("CinClientRtmEventImpl", "stopPlay()");
            if (sessions == null || sessions.size() < 1) {
                Logger.info("CinClientRtmEventImpl", "releasResource()");
                releaseResources();
            }
        }
    }

    /**
     * Unregisters the receivers, restores the audio state, sends both notifications and clears the
     * call flags; releaseSession calls it once no sessions remain.
     */
    public void releaseResources() {
        Trace.T();
        unregisterNotificationReceiver();
        unregisterNetworkReceiver();
        AudioRouter.restoreAudioState();
        sendChattingNotification();
        sendRequestNotification();
        notificationReceiver = null;
        inCall = false;
        connecting = false;
        active = false;
    }

    /**
     * Registers only when not already registered, so repeated accepts do not stack receivers.
     */
    public void registerNotificationReceiver() {
        Trace.T();
        if (notificationReceiver == null) {
            notificationReceiver = PhoneStateReceiver.register(RCSAppContext.getInstance().getContext(),
                    notificationListener);
        }
    }

    public void unregisterNotificationReceiver() {
        Trace.T();
        PhoneStateReceiver.unregister(RCSAppContext.getInstance().getContext(), notificationReceiver);
        notificationReceiver = null;
    }

    public void unregisterNetworkReceiver() {
        Trace.T();
        ConnectionStateReceiver.unregister(RCSAppContext.getInstance().getContext(), networkReceiver);
        networkReceiver = null;
    }

    /**
     * True while connecting, or while the current session is connected (3) or held (4).
     */
    public boolean isCallActive() {
        if (connecting) {
            Trace.T("true");
            return true;
        } else if (currentSession == null || (currentSession.state.get() != 3 && currentSession.state.get() != 4)) {
            Trace.T("false");
            return false;
        } else {
            Trace.T("true");
            return true;
        }
    }

    /**
     * Turns a session into a multi-party call when it has more than one member. A background
     * session of type 1 becomes type 2, and the notification gets 3 unless its media type is 1, in
     * which case it gets 2. For the current session, callType 0 becomes 2 and 1 becomes 3, and the
     * UI switches; any other callType only refreshes the session info.
     */
    private void updateMultiState(final AvSession session) {
        Trace.T(session);
        if (session != currentSession) {
            if (session.memberIds.size() > 1) {
                if (session.getSessionType() == 1) {
                    session.setSessionType(2);
                    sendCallTypeNotification(session.getMediaType() != 1 ? 3 : 2);
                }
            }
        } else {
            switch (callType) {
                case 0:
                    if (session.memberIds.size() > 1) {
                        callType = 2;
                        session.setSessionType(2);
                        RCSAppContext
                                .getInstance()
                                .getBroadcast()
                                .sendBroadcast("NOTIFY_AV_UI_SWITCH_TO_MULTI",
                                        1048577);
                        sendCallTypeNotification(callType);
                    }
                    break;
                case 1:
                    if (session.memberIds.size() > 1) {
                        callType = 3;
                        session.setSessionType(2);
                        RCSAppContext
                                .getInstance()
                                .getBroadcast()
                                .sendBroadcast("NOTIFY_AV_UI_SWITCH_TO_MULTI",
                                        1048577);
                        sendCallTypeNotification(callType);
                    }
                    break;
                default:
                    RCSAppContext.getInstance().getBroadcast()
                            .sendBroadcast("NOTIFY_AV_UI_GET_SESSION_INFO",
                                    1048577);
                    break;
            }
        }
    }

    /**
     * Disables this manager and stops receiving app broadcasts; it runs after logout has released
     * every session.
     */
    public void destroy() {
        Trace.T();
        setEnabled(false);
        RCSAppContext.getInstance().getBroadcast().unregisterReceiver(broadcastReceiver);
    }
}
