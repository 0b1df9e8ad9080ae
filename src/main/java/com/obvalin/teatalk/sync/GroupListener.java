/*
 * Keeps the local group rows, group members, contact placeholders and group conversations in step
 * with group events from a MessageRouter, and reports each result to the main side through
 * CoreService.sendToMain. The class is the router itself and registers itself as its listener, so
 * requests sent with sendMessage come back as calls to the overridden methods. onListReceived
 * reconciles the whole group list and sends a per-group request whose answers arrive through
 * callbacks such as onRoomUpdated, while the remaining callbacks apply one change or only relay an
 * outcome. When a group goes away, its group row, member rows, session row and the session's
 * message table are removed together.
 */
package com.obvalin.teatalk.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;

import com.dalnetix.broker.handler.AccountHandler;
import com.dalnetix.broker.handler.MessageRouter;
import com.dalnetix.broker.handler.MessageRouter.RouterListener;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.config.Const;
import com.obvalin.teatalk.database.dao.GroupDao;
import com.obvalin.teatalk.database.dao.GroupMemberDao;
import com.obvalin.teatalk.database.dao.SessionDao;
import com.obvalin.teatalk.contact.db.RcsContactDao;
import com.obvalin.teatalk.model.ChatSession;
import com.obvalin.teatalk.conversation.Conversation;
import com.obvalin.teatalkavsdk.guagua.database.provider.SqliteUtils;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupListener extends MessageRouter implements RouterListener {

    /**
     * Hooks this router to the shared CoreContext listener with itself as the receiver of its
     * callbacks.
     */
    public GroupListener() {
        init(CoreContext.getInstance().listener, this);
    }

    public void sendMessage(CinMessage message) {
        // The cast requires a CinPacket; any other CinMessage fails with ClassCastException.
        sendRequest((CinPacket) message);
    }

    @Override
    public void onRoomCreated(long groupId, int roomType, String name, long lastActivity,
            List<Long> members) {
        ContentResolver cr = CoreContext.getInstance().getContext().getContentResolver();
        // The new group row gets the given id, type, name and last activity plus sortOrder 1, and
        // the member list is stored against the active user's id before the main side is told.
        ChatSession info = new ChatSession();
        info.id = groupId;
        info.type = roomType;
        info.lastTime = lastActivity;
        info.name = name;
        long userId = info.unreadCount = CoreContext.getInstance().activeUser.userId;
        info.sortOrder = 1;
        GroupDao.insertGroup(cr, info);
        GroupMemberDao.addMembers(cr, groupId, userId, members);
        Bundle bundle = new Bundle();
        bundle.putLong("group_id", groupId);
        CoreService.sendToMain("NOTIFY_GROUP_CREATED", 0x100003, bundle);
    }

    @Override
    public void onLookupFailed(String result, Transaction packet) {
        // Like onJoinFailed, onLeaveFailed and onRemoveFailed, this shows the result text through
        // NotifyUtil before broadcasting; here the broadcast carries false instead of a bundle.
        NotifyUtil.showNotice(result, packet);
        CoreService.sendToMain("NOTIFY_GROUP_CREATED", false);
    }

    @Override
    public void onNameChanged(long groupId, String name, long syncVersion) {
        //modify db
        ContentResolver resolver = CoreContext.getInstance().getContext().getContentResolver();
        // Name and sync version are written together, and the version is also passed on as
        // "index".
        GroupDao.updateNameAndVersion(resolver, groupId, name, syncVersion);
        Bundle bundle = new Bundle();
        bundle.putLong("group_id", groupId);
        bundle.putLong("index", syncVersion);
        CoreService.sendToMain("NOTIFY_GROUP_UPDATE", 0x100003, bundle);
    }

    @Override
    public void onJoinFailed(long groupId, String result, Transaction packet) {
        NotifyUtil.showNotice(result, packet);
        Bundle res = new Bundle();
        res.putLong("group_id", groupId);
        CoreService.sendToMain("NOTIFY_GROUP_UPDATE", 0x100004, res);
    }

    @Override
    public void onIdsReceived(List<Long> members, long groupId) {
        ContentResolver resolver = CoreContext.getInstance().getContext().getContentResolver();
        long userId = CoreContext.getInstance().activeUser.userId;
        // Members are added to the stored list, unlike onRoomUpdated, which replaces it.
        GroupMemberDao.addMembers(resolver, groupId, userId, members);
        Bundle bundle = new Bundle();
        bundle.putLong("group_id", groupId);
        CoreService.sendToMain("NOTIFY_GROUP_MEMBER_INVITE", 0x100003, bundle);
    }

    @Override
    public void onLeaveFailed(long groupId, String result, Transaction packet) {
        NotifyUtil.showNotice(result, packet);
        Bundle res = new Bundle();
        res.putLong("group_id", groupId);
        CoreService.sendToMain("NOTIFY_GROUP_MEMBER_INVITE", 0x100004, res);
    }

    @Override
    public void onAck(long groupId) {
        ContentResolver resolver = CoreContext.getInstance().getContext().getContentResolver();
        // Every local trace of the group is removed; the session is looked up before it is deleted
        // because its key names the message table that has to be dropped.
        GroupDao.deleteByGroupId(resolver, groupId);
        GroupMemberDao.deleteByGroupId(resolver, groupId);
        Conversation info = SessionDao.getSessionByPeerId(resolver, groupId);
        if (info != null) {
            SessionDao.deleteSessionByPeerId(resolver, groupId);
            SqliteUtils.dropTable(resolver, "message" + info.getKey());
        }
        Bundle bundle = new Bundle();
        bundle.putLong("group_id", groupId);
        CoreService.sendToMain("NOTIFY_GROUP_QUIT", 0x100003, bundle);
    }

    @Override
    public void onRemoveFailed(long groupId, String result, Transaction packet) {
        NotifyUtil.showNotice(result, packet);
        Bundle res = new Bundle();
        res.putLong("group_id", groupId);
        CoreService.sendToMain("NOTIFY_GROUP_QUIT", 0x100004, res);
    }

    @Override
    public void onDataReceived(Transaction packet, long groupId, long userId) {
        ContentResolver resolver = CoreContext.getInstance().getContext().getContentResolver();
        // Only the one member row is removed; the group row stays.
        GroupMemberDao.deleteMember(resolver, groupId, userId);
        Bundle bundle = new Bundle();
        bundle.putLong("group_id", groupId);
        bundle.putLong("user_id", userId);
        CoreService.sendToMain("NOTIFY_GROUP_KICK_USER", 0x100003, bundle);
    }

    @Override
    public void onFileFailed(Transaction packet, long groupId, long userId) {
        Bundle bundle = new Bundle();
        bundle.putLong("group_id", groupId);
        bundle.putLong("user_id", userId);
        CoreService.sendToMain("NOTIFY_GROUP_KICK_USER", 0x100004, bundle);
    }

    @Override
    public void onRoomUpdated(long groupId, String roomName, int roomType, long myFlag,
            int sortOrder, long lastActivity, List<Long> members) {
        ChatSession info = new ChatSession();
        info.id = groupId;
        info.name = roomName;
        info.type = roomType;
        info.unreadCount = myFlag;
        info.sortOrder = sortOrder;
        info.lastTime = lastActivity;

        ContentResolver resolver = CoreContext.getInstance().getContext().getContentResolver();
        GroupDao.updateGroup(resolver, info);
        Bundle bundle = new Bundle();
        bundle.putLong("group_id", groupId);
        // The update broadcast goes out before the members are rewritten, and the same bundle is
        // sent again as NOTIFY_GROUP_MEMBER_CHANGED once they are.
        CoreService.sendToMain("NOTIFY_GROUP_UPDATE", 0x100001, bundle);
        // Deleting all members before adding the received list replaces the membership, so members
        // absent from the list are dropped.
        GroupMemberDao.deleteByGroupId(resolver, groupId);
        long userId = CoreContext.getInstance().activeUser.userId;
        GroupMemberDao.addMembers(resolver, groupId, userId, members);
        for (long contactId : members) {
            // Members with no contact row get a row holding only user_id, a broadcast and an
            // account query for their id; known contacts are left untouched.
            if (!RcsContactDao.existsByUserId(resolver, contactId)) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("user_id", contactId);
                RcsContactDao.saveByUserId(resolver, contentValues, contactId);
                Bundle nameBundle = new Bundle();
                nameBundle.putLong("user_id", contactId);
                CoreService.sendToMain("NOTIFY_ADD_USER_TO_DB", 0x100000, nameBundle);
                CoreContext.getInstance().manager
                        .getEventHandler()
                        .sendRequest(AccountHandler.buildQuery(contactId, 0L));
            }
        }
        CoreService.sendToMain("NOTIFY_GROUP_MEMBER_CHANGED", 0x100005, bundle);
    }

    @Override
    public void onUpdateFailed(long seq, String result, Transaction packet) {
        CoreService.sendToMain("NOTIFY_GROUP_UPDATE", 0x100004);
    }

    @Override
    public void onListReceived(List<Long> roomIds) {
        ContentResolver resolver = CoreContext.getInstance().getContext().getContentResolver();
        // Keyed by group id; entries matched by a server id are removed, so afterwards the map
        // holds only groups the server no longer lists. For server ids [1, 2] and local groups {2,
        // 3}: 1 is inserted and requested from 0, 2 is requested from its lastTime, and 3 is
        // deleted and reported.
        HashMap<Long, ChatSession> grpMap = GroupDao.queryAllAsMap(resolver);

        for (Long gid : roomIds) {
            if (grpMap.containsKey(gid)) {
                ChatSession grp = grpMap.remove(gid);
                // A known group is requested with its stored lastTime, while a new one below gets
                // a placeholder row holding only the id and is requested from 0.
                sendMessage((CinMessage) MessageRouter.buildRequest(gid, grp.lastTime));
                grpMap.remove(gid);
            } else {
                ChatSession grp = new ChatSession();
                grp.id = gid;
                GroupDao.insertGroup(resolver, grp);
                sendMessage((CinMessage) MessageRouter.buildRequest(gid, 0L));
            }
        }

        // 服务器已不存在的群，删除本地数据
        ArrayList<Long> deleteIdList = new ArrayList<Long>();
        for (Long gid : grpMap.keySet()) {
            GroupDao.deleteByGroupId(resolver, gid);
            GroupMemberDao.deleteByGroupId(resolver, gid);
            //delete conversation
            Conversation info = SessionDao.getSessionByPeerId(resolver, gid);
            if (info != null) {
                SessionDao.deleteSessionByPeerId(resolver, gid);
                SqliteUtils.dropTable(resolver, "message" + info.getKey());
            }
            deleteIdList.add(gid);
        }
        // The session-delete broadcast is sent only when at least one group was removed; the
        // refresh broadcast below is always sent.
        if (deleteIdList.size() > 0) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("KEY", deleteIdList);
            CoreService.sendToMain("NOTIFY_SESSION_DELETE", 0x0100002, bundle);
        }
        CoreService.sendToMain("NOTIFY_GROUP_LIST_REFRESH", true);
    }

    @Override
    public void onErrorReply(Transaction packet) {
        CoreService.sendToMain("NOTIFY_GROUP_LIST_REFRESH", false);
    }

    @Override
    public void onSizeChanged(long groupId, int resultCode) {
        //modify db
        ContentResolver resolver = CoreContext.getInstance().getContext().getContentResolver();
        // resultCode is stored through updateMessageType and also relayed as "status".
        GroupDao.updateMessageType(resolver, groupId, resultCode);
        Bundle bundle = new Bundle();
        bundle.putLong("group_id", groupId);
        bundle.putInt("status", resultCode);
        CoreService.sendToMain("NOTIFY_GROUP_UPDATE_SET", 0x100003, bundle);
    }

    @Override
    public void onSizeFailed(long groupId) {
        Bundle bundle = new Bundle();
        bundle.putLong("group_id", groupId);
        CoreService.sendToMain("NOTIFY_GROUP_UPDATE_SET", 0x100004, bundle);
    }

    @Override
    public void onBytesReceived(Transaction packet, long groupId, byte[] data) {
        // Non-null data is relayed as "content". Without data, the code is 0x100002 when a
        // response exists and carries header 0x84, and 0x100004 otherwise, including when there is
        // no response at all.
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putLong("group_id", groupId);
            bundle.putByteArray("content", data);
            CoreService.sendToMain("NOTIFY_GROUP_INFO_GET", 0x100003, bundle);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putLong("group_id", groupId);
        CoreService.sendToMain("NOTIFY_GROUP_INFO_GET",
                (packet.getResponse() != null && packet.getResponse().hasHeader((byte) 0x84)) ? 0x100002 : 0x100004, bundle);

    }

    @Override
    public void onSignalReceived(boolean created, long groupId, String result, Transaction packet) {
        // Only a created group gets a placeholder row and a request for its details from 0; both
        // broadcasts go out in either case, the second with a code Const.NOTIFY_TYPE derives from
        // created.
        if (created) {
            ChatSession info = new ChatSession();
            info.id = groupId;
            ContentResolver resolver = CoreContext.getInstance().getContext().getContentResolver();
            GroupDao.insertGroup(resolver, info);
            sendMessage((CinMessage) MessageRouter.buildRequest(groupId, 0L));
        }
        Bundle bundle = new Bundle();
        bundle.putLong("group_id", groupId);
        CoreService.sendToMain("NOTIFY_GROUP_CREATED", 0x100000, bundle);
        CoreService.sendToMain("NOTIFY_GROUP_ENTER",
                Const.NOTIFY_TYPE.getResultType(created), bundle);
    }

}
