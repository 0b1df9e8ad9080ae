/*
 * Reloads the manager's group list from the database, holding loading true until members are
 * filled, then sends a UI refresh if one was requested.
 */
package com.obvalin.teatalk.audiovideo;

import com.obvalin.teatalk.application.RCSAppContext;
import com.obvalin.teatalk.database.dao.GroupDao;

class GroupRefreshTask implements Runnable {

    GroupListManager m;

    GroupRefreshTask(GroupListManager m) {
        this.m = m;
    }

    @Override
    public void run() {
        m.loading = true;
        // Members are attached after this assignment, which is why loading is still set here.
        m.groups = GroupDao.queryAll(m.resolver);
        m.refreshMembers();
        m.loading = false;
        if (m.refreshPending) {
            m.refreshPending = false;
            RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_GROUP_LIST_REFRESH_UI", 1048577);
        }
    }

}
