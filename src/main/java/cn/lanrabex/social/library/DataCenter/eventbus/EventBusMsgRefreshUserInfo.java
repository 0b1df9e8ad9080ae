/*
 * Holds a UserInfo, kept as passed without copying and returned unchanged by getUserInfo.
 */
package cn.lanrabex.social.library.DataCenter.eventbus;

import cn.lanrabex.social.library.bean.UserInfo;

public class EventBusMsgRefreshUserInfo {
    private UserInfo userInfo;

    public EventBusMsgRefreshUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
