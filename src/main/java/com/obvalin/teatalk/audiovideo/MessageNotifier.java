package com.obvalin.teatalk.audiovideo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.text.TextUtils;

import com.dalnetix.message.Payload;
import com.android.api.util.app.AppUtils;
import com.android.api.io.DateUtils2;
import com.obvalin.enterprise.addin.database.EnterpriseDao;
import com.obvalin.enterprise.addin.notification.NotificationKey;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.database.dao.GroupDao;
import com.obvalin.teatalk.database.dao.MessageDao2;
import com.obvalin.teatalk.database.dao.SessionDao;
import com.obvalin.teatalk.contact.db.RcsContactDao;
import com.obvalin.teatalk.messaging.MessageConverter;
import com.obvalin.teatalk.model.ChatSession;
import com.obvalin.teatalk.contact.Contact;
import com.obvalin.teatalk.contact.RcsUser;
import com.obvalin.teatalk.conversation.Conversation;
import com.obvalin.teatalk.preferences.UserPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Gathers incoming messages into one status-bar notification and keeps per-peer unread counts. The
 * debounced posting runs on a dedicated HandlerThread.
 */
public class MessageNotifier {

    /**
     * Maps a peer id string to its message type. buildIntent opens one session directly only when
     * this map holds exactly one entry.
     */
    private HashMap<String, Integer> sessionTypes = new HashMap<String, Integer>();
    /**
     * Maps a peer id string to that peer's unread count. unreadCount holds the total.
     */
    private HashMap<String, Integer> unreadCounts = new HashMap<String, Integer>();

    private Notification.Builder builder;

    private boolean muted;
    boolean enabled;

    private Notification notification;

    private boolean soundEnabled;

    private NotificationManager notificationManager;

    private Handler handler;
    private HandlerThread thread;

    private ArrayList<Payload> pendingMessages = new ArrayList<Payload>();

    private int unreadCount;
    private Payload currentMessage;

    private Runnable notifyTask = new NotifyTask(this);
    private int messageType;

    AlertPlayer alert;
    private ChatSession currentSession;

    /**
     * Starts muted when the app is in the foreground. In that case enabled and unreadCount stay
     * false and 0 until setMuted(false).
     */
    public MessageNotifier() {
        thread = new HandlerThread("messageNotify");
        thread.start();
        handler = new Handler(thread.getLooper());
        Context context = CoreContext.getInstance().getContext();
        UserPreferences settings = CoreContext.getInstance().getDataProvider().getAltStore();
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        muted = AppUtils.isForeground(context, "com.obvalin.teatalk");
        alert = createAlert(context, settings);
        notification = new Notification();
        if (!muted) {
            enabled = settings.isNewsAlertNotify();
            unreadCount = settings.getSessionUnreadCount();
        }
    }

    public static AlertPlayer createAlert(Context context, UserPreferences settings) {
        return new AlertPlayer(context, settings);
    }

    /**
     * Going from unmuted to muted cancels the notification. Unmuting reloads preferences, rebuilds
     * state from storage and reposts it.
     */
    public void setMuted(boolean muted) {
        if (!this.muted) {
            if (muted) {
                cancelNotification();
            }
        }
        this.muted = muted;
        if (!this.muted) {
            enabled = CoreContext.getInstance().getDataProvider().getAltStore()
                    .isNewsAlertNotify();
            unreadCount = CoreContext.getInstance().getDataProvider().getAltStore()
                    .getSessionUnreadCount();
            alert.loadSettings();
            if (unreadCount > 0) {
                loadPending();
                // Peer id 0 skips the per-peer removal and just reposts or cancels based on the
                // total.
                clearUnread(0);
            } else {
                cancelNotification();
            }
        }
    }

    /**
     * Only messages whose getCount() is 1 are counted. Type 2 takes its peer id from getSize() as
     * a group id, while types 0 and 4 use getTimestamp(). Other types add to the total but are not
     * tracked per peer.
     */
    public synchronized void onMessage(Payload message, int messageType) {
        if (muted) {
            return;
        }
        if (message.getCount() == 1) {
            long peerId = 0;
            this.messageType = messageType;
            this.currentMessage = message;
            pendingMessages.add(message);
            unreadCount++;
            if (messageType == 2) {
                peerId = message.getSize();
                currentSession = GroupDao.queryByGroupId(CoreContext.getInstance().getContext()
                        .getContentResolver(), peerId);
                // Sound is off for a group whose sortOrder is 2.
                if (currentSession.sortOrder == 2) {
                    soundEnabled = false;
                } else {
                    soundEnabled = true;
                }
            } else if (messageType == 0) {
                peerId = message.getTimestamp();
                soundEnabled = true;
            } else if (messageType == 4) {
                peerId = message.getTimestamp();
                soundEnabled = true;
            }
            alert.setEnabled(soundEnabled);
            if (peerId > 0) {
                String key = String.valueOf(peerId);
                // The first type seen for a peer is kept.
                if (!sessionTypes.containsKey(key)) {
                    sessionTypes.put(key, messageType);
                }
                if (unreadCounts.containsKey(key)) {
                    int count = unreadCounts.get(key);
                    count++;
                    unreadCounts.put(key, count);
                } else {
                    unreadCounts.put(key, 1);
                }

            }
            // collect bursts of messages into a single notification
            handler.removeCallbacks(notifyTask);
            // Each message restarts the 600 ms wait. Messages at 0, 400 and 900 ms produce one
            // post at 1500 ms.
            handler.postDelayed(notifyTask, 600);
        }
    }

    /**
     * Acts only when enabled. A positive peerId subtracts that peer's count and drops its pending
     * messages matched by getTimestamp(). For example, a total of 5 with 3 from peer 42 leaves 2,
     * reposted without lights.
     */
    public void clearUnread(long peerId) {
        if (enabled) {
            if (unreadCount > 0) {
                if (!muted) {
                    if (peerId > 0) {
                        Integer peerCount = unreadCounts.get(String.valueOf(peerId));
                        if (peerCount != null) {
                            unreadCount = unreadCount - peerCount.intValue();
                        }
                        unreadCounts.remove(String.valueOf(peerId));
                        for (int i = pendingMessages.size() - 1; i >= 0; i--) {
                            if (pendingMessages.get(i).getTimestamp() == peerId) {
                                pendingMessages.remove(i);
                            }
                        }
                    }

                    if (unreadCount > 0) {
                        postNotification(buildPendingIntent(peerId), false);
                    } else {
                        cancelNotification();
                    }
                }
            } else {
                cancelNotification();
            }
        }
    }

    /**
     * Also clears sessionTypes, so the next intent opens the session list. Any exception is
     * swallowed.
     */
    public void cancelNotification() {
        try {
            notificationManager.cancel(11255809);
            this.sessionTypes.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshAlert() {
        alert.loadSettings();
    }

    /**
     * Called from NotifyTask. -1 records the current message's session in sessionTypes before the
     * intent is built.
     */
    final void showAll() {
        postNotification(buildPendingIntent(-1), true);
    }

    /**
     * Shows the newest pending messages, newest first, using min(pending, unreadCount) lines. With
     * unreadCount 5 and 4 pending, that gives three lines plus "...". With one line, it also
     * becomes the content text.
     */
    private void postNotification(PendingIntent pi, boolean sound) {
        String tickerText = "R.string.push_news" + String.valueOf(unreadCount);
        builder = new Notification.Builder(CoreContext.getInstance().getContext());
        Notification.InboxStyle inboxStyle = new Notification.InboxStyle();

        if (unreadCount > 1 && pendingMessages.size() > 0) {
            int lCount = pendingMessages.size() > unreadCount ? unreadCount : pendingMessages.size();
            if (lCount == 2) {
                inboxStyle.addLine(describeMessage(pendingMessages.get(pendingMessages.size() - 1)));
                inboxStyle.addLine(describeMessage(pendingMessages.get(pendingMessages.size() - 2)));
            } else if (lCount == 3) {
                inboxStyle.addLine(describeMessage(pendingMessages.get(pendingMessages.size() - 1)));
                inboxStyle.addLine(describeMessage(pendingMessages.get(pendingMessages.size() - 2)));
                inboxStyle.addLine(describeMessage(pendingMessages.get(pendingMessages.size() - 3)));
            } else if (lCount > 3) {
                inboxStyle.addLine(describeMessage(pendingMessages.get(pendingMessages.size() - 1)));
                inboxStyle.addLine(describeMessage(pendingMessages.get(pendingMessages.size() - 2)));
                inboxStyle.addLine(describeMessage(pendingMessages.get(pendingMessages.size() - 3)));
                inboxStyle.addLine("...");
            } else {
                String text = describeMessage(pendingMessages.get(pendingMessages.size() - 1));
                builder.setContentText(text);
                inboxStyle.addLine(text);
            }
        } else if (unreadCount == 1 && pendingMessages.size() > 0) {
            String text = describeMessage(pendingMessages.get(pendingMessages.size() - 1));
            builder.setContentText(text);
            inboxStyle.addLine(text);
        }

        builder.setStyle(inboxStyle);
        builder.setContentIntent(pi);

        Notification notification = builder.build();
        // With preview on, the ticker is the newest message; otherwise it is the count text.
        if (CoreContext.getInstance().getDataProvider().getAltStore().isMessageShowPreview()
                && pendingMessages.size() > 0) {
            notification.tickerText = describeMessage(pendingMessages
                    .get(pendingMessages.size() - 1));
        } else {
            notification.tickerText = tickerText;
        }
        // sound only adds FLAG_SHOW_LIGHTS; audio and vibration come from AlertPlayer.
        if (sound) {
            notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        } else {
            notification.flags = Notification.FLAG_AUTO_CANCEL;
        }
        notification.when = System.currentTimeMillis();
        // The fixed id makes each post replace the previous notification.
        notificationManager.notify(11255809, notification);
    }

    /**
     * A positive id removes that session from sessionTypes; a negative id adds the current
     * message's session. With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused
     * and its extras are replaced.
     */
    private PendingIntent buildPendingIntent(long sessionId) {
        String key = String.valueOf(sessionId);
        if (sessionId > 0) {
            if (sessionTypes.containsKey(key)) {
                sessionTypes.remove(key);
            }
        } else if (sessionId < 0) {
            key = "";
            if (messageType == 2) {
                key = String.valueOf(currentMessage.getSize());
            } else if (messageType == 0) {
                key = String.valueOf(currentMessage.getTimestamp());
            }
            if (!sessionTypes.containsKey(key)) {
                sessionTypes.put(key, messageType);
            }
        }

        Intent it = buildIntent();
        Context context = CoreContext.getInstance().getContext();
        return PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds "title:body". Statuses 50 and 51 get no sender name. Otherwise the title is the
     * display name, then the formatted mobile number, then the numeric id. Group sessions (session
     * type 2) use the group name or id instead. This also overwrites currentMessage and
     * messageType, which buildPendingIntent reads.
     */
    private String describeMessage(Payload message) {
        StringBuilder title = new StringBuilder();
        long peerId = message.getTimestamp();
        if (message.getStatus() != 50
                && message.getStatus() != 51) {
            RcsUser contact = RcsContactDao.queryRcsDataByUserId(CoreContext.getInstance()
                    .getContext().getContentResolver(), peerId);
            Contact c = null;
            if (contact.getNickname() != null) {
                c = new Contact();
                c.setRcsUser(contact);
            } else {
                c = EnterpriseDao.getContactById(CoreContext.getInstance().getContext()
                        .getContentResolver(), peerId);
            }
            if (c == null) {
                c = new Contact();
            }
            if (!TextUtils.isEmpty(c.getDisplayName())) {
                title.append(c.getDisplayName());
            } else if (!TextUtils.isEmpty(c.getFormattedMobileNum())) {
                title.append(c.getFormattedMobileNum());
            } else {
                title.append(peerId);
            }
        }

        Conversation session = SessionDao.getSessionByPeerId(CoreContext.getInstance().getContext()
                .getContentResolver(), message.getSize());
        ChatSession group = GroupDao.queryByGroupId(CoreContext.getInstance().getContext().getContentResolver(), message.getSize());
        this.currentMessage = message;
        if (session != null) {
            if (session.getType() == 2) {
                // group sessions are titled with the group name instead of the sender
                title = new StringBuilder();
                messageType = 2;
                long groupId = message.getSize();
                if (group == null) {
                    title.append(groupId);
                } else {
                    title.append(group.name);
                }
            } else {
                messageType = 0;
            }
        }

        title.append(":");
        // Other statuses produce only "title:".
        switch (message.getStatus()) {
            case 0:
            case 50:
                title.append(message.getKey());
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
                title.append("[")
                        .append(MessageConverter.getMessageTypeText(CoreContext.getInstance()
                                .getContext(), message.getStatus())).append("]");
                break;
            case 51:
                title.append(new NotificationKey(message.getKey()).getTips(CoreContext
                        .getInstance().getContext()));
                break;
        }
        if (notification.tickerText != null
                && title.toString().equals(notification.tickerText.toString())) {
            title.append(" ");
        }

        return title.toString();
    }

    /**
     * Rebuilds state from three semicolon-separated preferences aligned by index. Peer ids
     * "11;22", types "0;2" and counts "3;1" give sessionTypes {11:0, 22:2} and unreadCounts {11:3,
     * 22:1}. Empty peer ids or types leave everything cleared. A bad type or count entry is
     * skipped on its own.
     */
    private void loadPending() {
        sessionTypes.clear();
        unreadCounts.clear();
        pendingMessages.clear();
        if (enabled) {
            String sessionTypeBuffer = CoreContext.getInstance().getDataProvider()
                    .getAltStore().getSessionUnreadTypes();
            String sessionBuffer = CoreContext.getInstance().getDataProvider().getAltStore()
                    .getSessionUnreadPeerIds();
            String psctBuffer = CoreContext.getInstance().getDataProvider().getAltStore()
                    .getSessionUnreadSingle();
            if (TextUtils.isEmpty(sessionBuffer) || TextUtils.isEmpty(sessionTypeBuffer))
                return;
            String[] types = sessionTypeBuffer.split(";");
            String[] sessions = sessionBuffer.split(";");
            String[] counts = psctBuffer.split(";");
            String[] keys = new String[sessions.length];
            Conversation session;
            for (int i = 0; i < sessions.length; i++) {
                if (i < types.length) {
                    try {
                        sessionTypes.put(sessions[i], Integer.parseInt(types[i]));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (i < counts.length) {
                    try {
                        unreadCounts.put(sessions[i], Integer.parseInt(counts[i]));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                session = SessionDao.getSessionByPeerId(CoreContext.getInstance().getContext()
                        .getContentResolver(), Long.parseLong(sessions[i]));
                keys[i] = session.getKey();
            }
            if (keys.length > 0) {
                List<Payload> temp = null;
                for (int i = 0; i < keys.length; i++) {
                    temp = new ArrayList<Payload>();
                    List<Payload> list = MessageDao2.loadAllMessages(CoreContext.getInstance()
                            .getContext().getContentResolver(), keys[i]);
                    for (int j = 0; j < list.size(); j++) {
                        // Locked and hidden messages never appear in the notification.
                        if (!list.get(j).isLocked() && !list.get(j).isHidden()) {
                            temp.add(list.get(j));
                        }
                    }
                    pendingMessages.ensureCapacity(pendingMessages.size() + temp.size());
                    pendingMessages.addAll(temp);
                }
                Payload[] pendingMessagesArray = new Payload[pendingMessages.size()];
                pendingMessages.toArray(pendingMessagesArray);
                // Sorts ascending by getOffset(), so postNotification, reading from the end, shows
                // the largest offsets.
                for (int i = 0; i < pendingMessagesArray.length - 1; i++) {
                    for (int j = i + 1; j < pendingMessagesArray.length; j++) {
                        if (pendingMessagesArray[i].getOffset() > pendingMessagesArray[j]
                                .getOffset()) {
                            Payload tmp = pendingMessagesArray[i];
                            pendingMessagesArray[i] = pendingMessagesArray[j];
                            pendingMessagesArray[j] = tmp;
                        }

                    }
                }
                pendingMessages.clear();
                pendingMessages.ensureCapacity(pendingMessagesArray.length);
                for (Payload msg : pendingMessagesArray) {
                    pendingMessages.add(msg);
                }
            }
        }
    }

    /**
     * One tracked session opens that session, using the group action for type 2 and the single
     * action otherwise, with its id as "user_id". Zero or several sessions open the session list.
     */
    private Intent buildIntent() {
        Intent it = new Intent();
        String action = "";
        if (sessionTypes.size() == 1) {// session
            Map.Entry<String, Integer> entry = sessionTypes.entrySet().iterator().next();
            if (entry.getValue() == 2) {
                action = "com.obvalin.teatalk.session_group";
            } else {
                action = "com.obvalin.teatalk.session_single";
            }
            // The key must parse as a long.
            it.putExtra("user_id",
                    Long.valueOf(entry.getKey()).longValue());
        } else {// sessionlist
            action = "com.obvalin.teatalk.session_list";
        }
        it.setAction(action);

        return it;
    }

    /**
     * Plays vibration and the notification ringtone, subject to ringer mode, per-feature settings,
     * quiet hours and the per-message enabled flag.
     */
    public static class AlertPlayer {
        private Ringtone ringtone;
        private Vibrator vibrator;
        private UserPreferences settings;

        private boolean ringtoneEnabled;
        private boolean vibrateEnabled;

        AudioManager audioManager;
        private long quietStart;
        private long quietDuration;

        /**
         * Waits 1 ms, then vibrates for 500 ms, once, since repeat is -1.
         */
        private long[] vibratePattern = new long[]{1, 500};

        boolean enabled = true;

        protected AlertPlayer(Context context, UserPreferences settings) {
            this.audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            this.settings = settings;

            this.quietStart = settings.getDndStart();
            this.quietDuration = settings.getDndInterval();
            this.ringtoneEnabled = settings.isNewsAlertSound();
            this.vibrateEnabled = settings.isNewsAlertShake();
        }

        /**
         * Re-reads preferences so changes apply without recreating the player.
         */
        public void loadSettings() {
            this.quietStart = settings.getDndStart();
            this.quietDuration = settings.getDndInterval();
            this.ringtoneEnabled = settings.isNewsAlertSound();
            this.vibrateEnabled = settings.isNewsAlertShake();
        }

        public void setRingtoneEnabled(boolean ringtoneEnabled) {
            this.ringtoneEnabled = ringtoneEnabled;
        }

        public void setVibrateEnabled(boolean vibrateEnabled) {
            this.vibrateEnabled = vibrateEnabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Each call uses a new single-thread executor. The silent-mode and enabled checks run on
         * that thread, and failures are only logged.
         */
        public void playAsync() {
            Executors.newSingleThreadExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
                                || !enabled) {
                            return;
                        }
                        vibrate();
                        playRingtone();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });

        }

        final void vibrate() {
            if (vibrateEnabled) {
                if (inQuietHours()) {
                    return;
                }
                vibrator.vibrate(vibratePattern, -1);
            }
        }

        final void playRingtone() {
            if (ringtoneEnabled) {
                if (inQuietHours()) {
                    return;
                }
                // The ringtone plays only in normal ringer mode; vibrate mode gets vibration
                // alone. Stopping first restarts a ringtone that is still sounding.
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    ringtone.setStreamType(AudioManager.STREAM_MUSIC);
                    ringtone.stop();
                    ringtone.play();
                }
            }
        }

        // quiet hours may run past midnight, so the current hour is also checked shifted by a day
        private boolean inQuietHours() {
            // A duration of 0 turns quiet hours off. With start 22 and duration 8, the end is 30:
            // at hour 2, the shifted 26 falls in [22, 30) and is quiet, while hour 21 is not.
            if (quietDuration > 0) {
                int hour = DateUtils2.getCurrentHour();
                int quietEnd = (int) (quietStart + quietDuration);
                if (hour < quietEnd && hour >= quietStart) {
                    return true;
                } else if (quietEnd > 24) {
                    hour += 24;
                    return hour < quietEnd && hour >= quietStart;
                }
            }
            return false;
        }
    }

}
