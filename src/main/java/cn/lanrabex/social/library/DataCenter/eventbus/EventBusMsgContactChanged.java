/*
 * Holds the changed contact's UserInfo, stored as passed (null included) and returned by
 * getUserInfo.
 */
package cn.lanrabex.social.library.DataCenter.eventbus;

import cn.lanrabex.social.library.bean.UserInfo;

/**
 * 联系人更改
 */
public class EventBusMsgContactChanged {
    private UserInfo userInfo;
    public EventBusMsgContactChanged(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
