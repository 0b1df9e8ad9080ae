/*
 * Maps rows of the session table to Conversation objects and back through a ContentResolver. Both
 * readers go through query(), which runs a where clause with one argument and builds each
 * conversation with ConversationFactory. Writes map each field to one column.
 */
package com.obvalin.teatalk.database.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.obvalin.teatalk.conversation.Conversation;
import com.obvalin.teatalk.conversation.ConversationFactory;
import com.obvalin.teatalkavsdk.guagua.database.provider.user.DBUserProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversations in the session table, one per peer. A conversation's timestamp is its peer id,
 * and its deleted flag mirrors is_show.
 */
public class SessionDao {
    private static final Uri URI = DBUserProvider.getDataBaseUri("session");

    public static Conversation getSessionByPeerId(ContentResolver cr, long peerId) {
        List<Conversation> sessions = query(cr, "peerid=?", String.valueOf(peerId));
        // Only the first matching row is used; no match gives null.
        return sessions.isEmpty() ? null : sessions.get(0);
    }

    /** The conversations shown in the list. */
    public static List<Conversation> getShownSessions(ContentResolver cr) {
        return query(cr, "is_show=?", "1");
    }

    private static List<Conversation> query(ContentResolver cr, String where, String arg) {
        List<Conversation> sessions = new ArrayList<Conversation>();
        Cursor c = cr.query(URI, null, where, new String[]{arg}, null);
        // A null cursor gives an empty list, not null.
        if (c == null) {
            return sessions;
        }
        while (c.moveToNext()) {
            // Columns are found by name, so the query can ask for all columns with a null
            // projection.
            Conversation session = ConversationFactory.createNamedConversation(c.getLong(c.getColumnIndex("peerid")),
                    c.getString(c.getColumnIndex("name")), c.getInt(c.getColumnIndex("session_type")));
            session.setKey(c.getString(c.getColumnIndex("session_id")));
            session.setPinned(c.getInt(c.getColumnIndex("is_top")) == 1);
            // The deleted flag takes is_show as stored: 1 gives true, any other value false.
            session.setDeleted(c.getInt(c.getColumnIndex("is_show")) == 1);
            sessions.add(session);
        }
        c.close();
        return sessions;
    }

    public static void insertSession(ContentResolver cr, Conversation session) {
        ContentValues values = new ContentValues();
        values.put("session_id", session.getKey());
        // The peerid column gets getTimestamp(); the reader above passes peerid as the first
        // argument of createNamedConversation.
        values.put("peerid", session.getTimestamp());
        values.put("session_type", session.getType());
        values.put("name", session.getName());
        values.put("is_top", session.isPinned() ? 1 : 0);
        // Same mapping as the read, so deleted true stores is_show 1 and a row survives a read and
        // a write unchanged.
        values.put("is_show", session.isDeleted() ? 1 : 0);
        cr.insert(URI, values);
    }

    public static void deleteSessionByPeerId(ContentResolver cr, long peerId) {
        // Removes every row for this peer, not only the first one that getSessionByPeerId returns.
        cr.delete(URI, "peerid=?", new String[]{String.valueOf(peerId)});
    }

    /** Shows the conversation again; caller names who asked. */
    public static void showSession(ContentResolver cr, String sessionId, String caller) {
        ContentValues values = new ContentValues();
        values.put("is_show", 1);
        // Sets is_show to 1 on the rows with this session id; if no row matches, nothing changes.
        cr.update(URI, values, "session_id=?", new String[]{sessionId});
    }
}
