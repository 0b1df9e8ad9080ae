/*
 * Tracks four counters for the host user (new fans, unread messages, new likes, friends), which
 * refresh fills from the contact, like and message database helpers. The counters are combined
 * into totals and yes/no checks, and setters let callers overwrite a count without a query.
 * getInstance builds one instance bound to the first Context and reads the host user id once at
 * construction. clearInstance drops that instance so the next getInstance builds a new one and
 * reads the id again.
 */
package cn.lanrabex.social.library.DataCenter.cache;

import android.content.Context;

import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.database.ContactDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.database.FaceMessageDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.database.LikeDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.im.message.FaceIMConversation;
import cn.lanrabex.social.library.bean.UserInfo;

import java.util.List;

/**
 * 用来统计消息缓存的信息
 * 
 */
public class MessageCountCache {

    private static MessageCountCache instance;
    private Context context;

    public static MessageCountCache getInstance(Context context) {
        if (instance == null) {
            instance = new MessageCountCache(context);
        }
        return instance;
    }

    // 新的粉丝
    private int newFanCount = 0;
    // 未读消息
    private int newMsgCount = 0;
    // 新的赞
    private int newLikeCount = 0;
    // 好友数
    private long friendsCount = 0;
    // 当前用户的id
    private long currentUserId;

    /**
     * The user id is read only here, so a different host user is not picked up until clearInstance
     * and getInstance run again.
     */
    private MessageCountCache(Context context) {
        this.context = context;
        currentUserId = AccountManager.getInstance(this.context).getHostUserId();
    }

    /**
     * Runs four database queries in sequence and overwrites each counter; nothing is kept from
     * earlier calls.
     */
    public void refresh() {
        this.newFanCount = queryNewFanCount2();
        this.newLikeCount = queryNewLikeCount();
        this.newMsgCount = queryNewMsgCount();
        this.friendsCount = queryFriendsCount2();
    }

    public int getTotalCount() {
        // friendsCount is narrowed to int before the sum; for example 2 fans, 3 messages, 1 like
        // and 4 friends give 10.
        return newFanCount + newMsgCount + newLikeCount + (int) friendsCount;
    }

    public boolean hasNewLikeOrMessage() {
        return (newLikeCount + newMsgCount) > 0;
    }

    public boolean hasNewFansOrFriends() {
        return (newFanCount + (int) friendsCount) > 0;
    }

    public void setNewFanCount(int newFanCount) {
        this.newFanCount = newFanCount;
    }

    public void setFriendsCount(long friendsCount) {
        this.friendsCount = friendsCount;
    }

    public void setNewMsgCount(int newMsgCount) {
        this.newMsgCount = newMsgCount;
    }

    public void setNewLikeCount(int newLikeCount) {
        this.newLikeCount = newLikeCount;
    }

    /**
     * Only the static reference is cleared; an object already held elsewhere keeps its old user id
     * and counts.
     */
    public void clearInstance() {
        instance = null;
    }

    /**
     * 新的赞数
     */
    public int queryNewLikeCount() {
        List<UserInfo> likeUsers = LikeDatabaseHelper.getHelper(context).queryNewLikeUsers(currentUserId);
        // A null result from the helper counts as zero likes.
        return likeUsers == null ? 0 : likeUsers.size();
    }

    /**
     * 新的消息数
     */
    public int queryNewMsgCount() {
        List<FaceIMConversation> imConversations = FaceMessageDatabaseHelper.getHelper(context).queryAllConversation(
                currentUserId);
        if (imConversations != null) {
            // Adds only positive per-conversation counts; for example counts 3, 0, -1 and 2 give
            // 5. A null conversation list gives 0.
            int count = 0;
            for (FaceIMConversation imCon : imConversations) {
                int t = imCon.getNewMsgCount();
                if (t > 0) {
                    count += t;
                }
            }
            return count;
        }
        return 0;
    }

    /**
     * 判断粉丝或好友中是否有数据库状态为0的新关系
     */
    public boolean hasUnconfirmedContact() {
        List<UserInfo> fanUserLinkedList = ContactDatabaseHelper.getHelper(context).queryFans(currentUserId);
        for (UserInfo fanUserInfo : fanUserLinkedList) {
            // A fan matches only with database state 0 and relation type 2, while a friend below
            // needs relation type 3. The method returns on the first match, so the friend query
            // runs only when no fan matches.
            if (fanUserInfo.getDatabaseState() == 0 && fanUserInfo.getUserRelationType() == 2) {
                return true;
            }
        }
        fanUserLinkedList = ContactDatabaseHelper.getHelper(context).queryFriends(currentUserId);
        for (UserInfo friendUserInfo : fanUserLinkedList) {
            if (friendUserInfo.getDatabaseState() == 0 && friendUserInfo.getUserRelationType() == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * 统计新加人数
     */
    public int queryNewFanCount2() {
        // The helper's long count is narrowed to int.
        return (int) ContactDatabaseHelper.getHelper(context).queryNewFanCount(currentUserId);
    }

    public long queryFriendsCount2() {
        return ContactDatabaseHelper.getHelper(context).queryFriendsCount(currentUserId);
    }

}
