/*
 * Holds a UserInfo, stored as passed and returned as is by getUserInfo.
 */
package cn.lanrabex.social.library.DataCenter.eventbus;

import cn.lanrabex.social.library.bean.UserInfo;

public class EventBusMsgNewFollow {
    private UserInfo userInfo;

    public EventBusMsgNewFollow(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
