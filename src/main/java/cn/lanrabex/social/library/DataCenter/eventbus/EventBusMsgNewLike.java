/*
 * Holds a UserInfo that getUserInfo returns exactly as the constructor received it.
 */
package cn.lanrabex.social.library.DataCenter.eventbus;

import cn.lanrabex.social.library.bean.UserInfo;

public class EventBusMsgNewLike {
    private UserInfo userInfo;

    public EventBusMsgNewLike(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
