/*
 * Keeps an in-memory list of group chat sessions in step with group broadcasts. The constructor
 * registers it for five group actions, and onReceive then reloads, adds, merges, re-reads members
 * of or removes cached groups, passes changes to the session manager when one exists, and
 * broadcasts a UI refresh. The list starts null and is filled by GroupRefreshTask on a background
 * thread, which sets loading while it swaps the list in; while the list is null or loading,
 * getGroup reads the database instead. Member lists built here hold at most four contacts, the
 * current user among them.
 */
package com.obvalin.teatalk.audiovideo;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.api.broadcast.DataBroadcast;
import com.obvalin.teatalk.application.RCSAppContext;
import com.obvalin.teatalk.database.dao.GroupDao;
import com.obvalin.teatalk.database.dao.GroupMemberDao;
import com.obvalin.teatalk.model.ChatSession;
import com.obvalin.teatalk.contact.Contact;
import com.obvalin.teatalk.contact.RcsUser;

import java.util.ArrayList;
import java.util.List;

public class GroupListManager implements DataBroadcast.DataBroadcasterListener {

    private BroadcastReceiver receiver;
    ContentResolver resolver;
    /**
     * Null until the first load; add, remove and update then change this list in place.
     */
    List<ChatSession> groups;
    /**
     * True while GroupRefreshTask replaces groups, so getGroup skips the half-built cache.
     */
    boolean loading;
    /**
     * Read and cleared by GroupRefreshTask, which sends a UI refresh when it was set.
     */
    boolean refreshPending;
    /**
     * One Runnable reused by every reload thread.
     */
    private Runnable loadTask = new GroupRefreshTask(this);

    public GroupListManager(ContentResolver resolver) {
        registerReceiver7();
        this.resolver = resolver;
    }

    @Override
    public void onReceive(String intent, int resultCode, Bundle extras) {
        if ("NOTIFY_GROUP_LIST_REFRESH".equals(intent)) {
            // A reload happens only for result code 1048579 and only once a list exists; it runs
            // on a new thread because it queries the database.
            if (1048579 == resultCode && groups != null) {
                new Thread(loadTask).start();
            }
        } else if ("NOTIFY_GROUP_CREATED".equals(intent)) {
            if (resultCode == 1048579) {
                long groupId = extras.getLong("group_id");
                addGroup(groupId);
            }
            // The UI refresh is sent for any result code, even when no group was added.
            RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_GROUP_LIST_REFRESH_UI", 1048581);
        } else if ("NOTIFY_GROUP_UPDATE".equals(intent)) {
            if (1048579 == resultCode) {
                long groupId = extras.getLong("group_id");
                ChatSession grp = GroupDao.queryByGroupId(resolver, groupId);
                // updateGroup broadcasts its own refresh on a cached match, so that case sends two
                // refreshes with different codes.
                updateGroup(grp);
                if (RCSAppContext.getInstance().getSessionManager() != null) {
                    RCSAppContext.getInstance().getSessionManager().updateGroupInfo(grp);
                }
                RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_GROUP_LIST_REFRESH_UI", 1048577);
            }
        } else if ("NOTIFY_GROUP_MEMBER_CHANGED".equals(intent)) {
            // Unlike the other actions, no result code is checked here.
            long groupId = extras.getLong("group_id");
            if (groups != null) {
                ChatSession grp = getGroup(groupId);
                if (grp != null) {
                    // Members are rebuilt on the cached object, so the session manager receives
                    // that same object.
                    grp.setMembers(getGroupMembers(grp.id));
                    if (RCSAppContext.getInstance().getSessionManager() != null) {
                        RCSAppContext.getInstance().getSessionManager().updateGroupInfo(grp);
                    }
                    RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_GROUP_LIST_REFRESH_UI", 1048581);
                }
            }
        } else if ("NOTIFY_GROUP_QUIT".equals(intent)) {
            // Handled for every result code except 1048580.
            if (resultCode != 1048580) {
                long groupId = extras.getLong("group_id");
                removeGroup(groupId);
                if (RCSAppContext.getInstance().getSessionManager() != null) {
                    // The session is removed even when the group was not in the cached list.
                    RCSAppContext.getInstance().getSessionManager().removeSessionAndRefresh(groupId);
                }
            }
        }
    }

    public ChatSession getGroup(long groupId) {
        // A cached lookup that finds no match returns null without falling back to the database.
        if (groups != null && !loading) {
            for (ChatSession grp : groups) {
                if (grp.id == groupId) {
                    return grp;
                }
            }
        } else {
            // no cached list available (or it is being reloaded): read from the database
            ChatSession grp = GroupDao.queryByGroupId(resolver, groupId);
            if (grp != null) {
                grp.setMembers(getGroupMembers(groupId));
            }
            return grp;
        }

        return null;
    }

    /**
     * Reads the member ids, appends the current user's id, sorts ascending and keeps the first
     * four as contacts; for members [9, 3] and user 5 the order is 3, 5, 9, giving contact 3, the
     * user, then contact 9.
     */
    public List<Contact> getGroupMembers(long groupId) {
        List<Contact> users = new ArrayList<Contact>();
        List<Long> memberIdList = GroupMemberDao.queryUserIds(resolver, groupId);
        if (memberIdList.size() >= 0) {
            memberIdList.add(RCSAppContext.getInstance().getSelfContact().getUserId());
            Long[] userIdArray = new Long[memberIdList.size()];
            memberIdList.toArray(userIdArray);
            // Swap sort in ascending order; the Long elements are unboxed to compare.
            for (int i = 0; i < userIdArray.length - 1; i++) {
                for (int j = i + 1; j < userIdArray.length; j++) {
                    if (userIdArray[i] > userIdArray[j]) {
                        long tmp = userIdArray[i];
                        userIdArray[i] = userIdArray[j];
                        userIdArray[j] = tmp;
                    }
                }
            }
            int showCount = userIdArray.length < 4 ? userIdArray.length : 4;
            Contact myUser = RCSAppContext.getInstance().getSelfContact();

            for (int i = 0; i < showCount; i++) {
                RcsUser imMyInfo;
                // Long compared with long unboxes, so this compares values; the user's own contact
                // is added directly, not looked up.
                if (userIdArray[i] == myUser.getUserId()) {
                    imMyInfo = new RcsUser();
                    imMyInfo.setUserId(myUser.getUserId());
                    imMyInfo.setAvatarId(RCSAppContext.getInstance().getSelfContact().getAvatarId());
                    users.add(myUser);
                } else {
                    Contact user = RCSAppContext.getInstance().getContactManager()
                            .findPrimaryContact(userIdArray[i]);
                    // Ids with no primary contact are dropped, so the result can be shorter than
                    // showCount.
                    if (user != null) {
                        users.add(user);
                    }
                }
            }
        }
        return users;
    }

    /**
     * Called by GroupRefreshTask right after groups is replaced; groups must be non-null.
     */
    final void refreshMembers() {
        for (int i = 0; i < groups.size(); i++) {
            ChatSession g = groups.get(i);
            g.setMembers(getGroupMembers(g.id));
        }
    }

    private void updateGroup(ChatSession group) {
        if (groups == null || group == null) {
            return;
        }
        // Stops at the first match; merging into the cached object keeps references held elsewhere
        // current.
        for (int i = groups.size() - 1; i >= 0; i--) {
            ChatSession g = groups.get(i);
            if (g.id == group.id) {
                g.mergeFrom(group);
                RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_GROUP_LIST_REFRESH_UI", 1048581);
                break;
            }
        }
    }

    private void addGroup(long groupId) {
        // Ignored until a list is loaded, and ids of zero or below are rejected.
        if (groups == null || groupId <= 0) {
            return;
        }

        // The group is added only if the database has it; the caller sends the UI refresh.
        ChatSession group = GroupDao.queryByGroupId(resolver, groupId);
        if (group != null) {
            group.setMembers(getGroupMembers(group.id));
            groups.add(group);
        }
    }

    private void removeGroup(long groupId) {
        if (groups == null || groupId <= 0) {
            return;
        }
        // A refresh is broadcast only when a group was actually removed.
        for (int i = groups.size() - 1; i >= 0; i--) {
            if (groups.get(i).id == groupId) {
                groups.remove(i);
                RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_GROUP_LIST_REFRESH_UI", 1048581);
                break;
            }
        }
    }

    /**
     * The five actions match the branches of onReceive.
     */
    private void registerReceiver7() {
        receiver = RCSAppContext.getInstance().getBroadcast().getReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("NOTIFY_GROUP_LIST_REFRESH");
        filter.addAction("NOTIFY_GROUP_CREATED");
        filter.addAction("NOTIFY_GROUP_UPDATE");
        filter.addAction("NOTIFY_GROUP_MEMBER_CHANGED");
        filter.addAction("NOTIFY_GROUP_QUIT");
        RCSAppContext.getInstance().getBroadcast().registerReceiver(receiver, filter);
    }
}
