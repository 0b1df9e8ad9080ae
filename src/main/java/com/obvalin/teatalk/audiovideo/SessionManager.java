package com.obvalin.teatalk.audiovideo;

import android.content.ContentResolver;

import com.dalnetix.message.Payload;
import com.obvalin.teatalk.application.RCSAppContext;
import com.obvalin.teatalk.conversation.Conversation;
import com.obvalin.teatalk.conversation.Participant;
import com.obvalin.teatalk.database.dao.MessageDao2;
import com.obvalin.teatalk.database.dao.SessionDao;
import com.obvalin.teatalk.model.ChatSession;

import java.util.List;

/**
 * The main process's conversation list: the shown sessions with their latest message and unread
 * count. The current session is the one a chat page has open.
 */
public class SessionManager {
    private final ContentResolver resolver;
    private List<Conversation> sessions;
    private Conversation currentSession;

    public SessionManager(ContentResolver resolver) {
        this.resolver = resolver;
        sessions = SessionDao.getShownSessions(resolver);
    }

    public Conversation getCurrentSession() {
        return currentSession;
    }

    public Conversation findSessionById(String sessionId) {
        for (Conversation session : sessions) {
            if (session.getKey().equals(sessionId)) {
                return session;
            }
        }
        return null;
    }

    /** A new session was stored for this message: reload the list and set the message. */
    public void insertSessionById(Payload message, String sessionId) {
        sessions = SessionDao.getShownSessions(resolver);
        updateSessionMessage(message, sessionId);
    }

    public void updateSessionMessage(Payload message, String sessionId) {
        Conversation session = findSessionById(sessionId);
        if (session != null) {
            session.setLatestMessage(message);
        }
    }

    public void updateSessionMessageStatus(String sessionId, String messageId, int status) {
        Conversation session = findSessionById(sessionId);
        if (session != null && session.getLatestMessage() != null
                && session.getLatestMessage().getLabel().equals(messageId)) {
            session.getLatestMessage().setStatus(status);
        }
    }

    /** Start and end sequence of a message the server accepted: the session's latest. */
    public long[] getSequenceRange(String sessionId) {
        long sequence = MessageDao2.getMaxLocalSequence(resolver, sessionId);
        return new long[]{sequence, sequence};
    }

    public void incrementUnreadById(String sessionId) {
        Conversation session = findSessionById(sessionId);
        if (session != null) {
            session.setUnreadCount(session.getUnreadCount() + 1);
        }
    }

    public void notifyUnreadChanged(boolean increased) {
        RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_SESSION_UNREAD_CHANGED", increased ? 1 : 0);
    }

    /**
     * Total unread count (role), and per unread session its type (displayName), key (avatarUrl)
     * and count (phoneNumber), each list joined by ";".
     */
    public Participant getUnreadSummary() {
        Participant summary = new Participant();
        StringBuilder types = new StringBuilder(), keys = new StringBuilder(), counts = new StringBuilder();
        for (Conversation session : sessions) {
            if (session.getUnreadCount() > 0) {
                summary.role += session.getUnreadCount();
                types.append(session.getType()).append(';');
                keys.append(session.getKey()).append(';');
                counts.append(session.getUnreadCount()).append(';');
            }
        }
        summary.displayName = types.toString();
        summary.avatarUrl = keys.toString();
        summary.phoneNumber = counts.toString();
        return summary;
    }

    public void removeSessionAndRefresh(long peerId) {
        SessionDao.deleteSessionByPeerId(resolver, peerId);
        sessions = SessionDao.getShownSessions(resolver);
        RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_CHAT_MESSAGE_LIST_REFRESH", 1048581);
    }

    public void updateGroupInfo(ChatSession group) {
        for (Conversation session : sessions) {
            if (session.getTimestamp() == group.id) {
                session.setPeer(group);
                session.setName(group.name);
            }
        }
    }
}
