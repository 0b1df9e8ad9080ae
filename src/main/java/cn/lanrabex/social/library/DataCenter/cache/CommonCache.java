/*
 * Keeps one shared in-memory holder for a user list plus paging and notification flags, reached
 * through getInstance, which creates the instance on its first call and returns that same object
 * afterwards; the Context argument is not used. Callers read and replace the list and flags
 * through plain getters and setters, so a change made by one caller is seen by every other caller
 * of getInstance.
 */
package cn.lanrabex.social.library.DataCenter.cache;

import android.content.Context;

import cn.lanrabex.social.library.bean.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 公共缓存
 * 
 */
public class CommonCache {

    /**
     * Public and mutable, so code can read or replace the shared instance without going through
     * getInstance.
     */
    public static CommonCache instance;

    /**
     * Starts as an empty list, so getUserInfoList returns a non-null list until a caller sets
     * null.
     */
    private List<UserInfo> userInfoList = new ArrayList<UserInfo>();
    private boolean refreshing = false;
    private boolean hasMore = false;

    private String lastTag;
    private long timestamp;
    private List<UserInfo> userList;
    /**
     * Starts true and stays true until setNotifyEnabled(false) is called.
     */
    private boolean notifyEnabled = true;

    public static CommonCache getInstance(Context context) {
        if (instance == null) {
            instance = new CommonCache();
        }
        return instance;
    }

    public void setUserList(List<UserInfo> userList) {
        this.userList = userList;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLastTag(String lastTag) {
        this.lastTag = lastTag;
    }

    public List<UserInfo> getUserInfoList() {
        return userInfoList;
    }

    public void setUserInfoList(List<UserInfo> userInfoList) {
        // Stores the caller's reference, so later changes the caller makes to that list show
        // through the cache.
        this.userInfoList = userInfoList;
    }

    public boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }
}
