/*
 * Names the per-user settings on top of BasePreferences, under the URI the caller supplies. Each
 * accessor pins one key and type. Versions, times and quotas are longs, counts and indexes are
 * ints, profile and unread data are strings, and switches are booleans. setNotifyFlags is the one
 * method that turns a single value into several settings, writing four boolean keys from bits of
 * one long. Stored key strings must stay exactly as written, including ENTERPRIZE and VISIABLE,
 * because existing values are found by exact key match.
 */
package com.obvalin.teatalk.preferences;

import android.content.Context;
import android.net.Uri;

public class UserPreferences extends BasePreferences {

    public UserPreferences(Context context, Uri uri) {
        super(context, uri);
    }

    public void setCredential(String credential) {
        putString("CREDENTIAL", credential);
    }

    /**
     * Both this method and getCloudContactVersionValue read the same key with the same default of
     * 0, so they always return the same value.
     */
    public long getCloudContactVersion() {
        return getLong("CLOUD_CONTACT_VERSION", 0);
    }
    
    public long getCloudContactVersionValue(){
      return getLong("CLOUD_CONTACT_VERSION", 0);
	}
    

    public void setCloudContactVersion(long value) {
        putLong("CLOUD_CONTACT_VERSION", value);
    }

    
    /**
     * SERVER_CONTACT_VERSION is a separate key from CLOUD_CONTACT_VERSION; updating one leaves the
     * other unchanged.
     */
    public long getServerContactVersion() {
        return getLong("SERVER_CONTACT_VERSION", 0);
    }
    public void setServerContactVersion(long value) {
        putLong("SERVER_CONTACT_VERSION", value);
    }

    /**
     * 设置黑名单版本号
     */
    public void setBlockListVersion(long value) {
        putLong("BLOCK_LIST_VERSION", value);
    }

    public void setSwitchValue(long switchValue) {
        putLong("SWITCH_VALUE", switchValue);
    }

    public void setSwitchVersion(long switchVersion) {
        putLong("SWITCH_VERSION", switchVersion);
    }

    /**
     * DND_START and DND_INTERVAL each default to 0 when unset.
     */
    public long getDndStart() {
        return getLong("DND_START", 0);
    }

    public void setDndStart(long value) {
        putLong("DND_START", value);
    }

    /**
     * 获取本地存储的消息字体尺寸settingIndex
     */
    public int getMessageFontSizeIndex() {
        return getInt("MESSAGE_FONT_SIZE_INDEX", 0);
    }

    public long getDndInterval() {
        return getLong("DND_INTERVAL", 0);
    }

    /**
     * 免打扰持续时长
     */
    public void setDndInterval(long value) {
        putLong("DND_INTERVAL", value);
    }

    public void setSelfCardName(String selfCardName) {
        putString("SELF_CARD_NAME", selfCardName);
    }

    public void setSelfCardMood(String selfCardMood) {
        putString("SELF_CARD_MOOD", selfCardMood);
    }

    public void setSelfCardGender(int SelfCardGender) {
        putInt("SELF_CARD_GENDER", SelfCardGender);
    }
    public void setSelfCardImpresa(int SelfCardImpresa) {
        putInt("SELF_CARD_IMPRESA", SelfCardImpresa);
    }
    public String getSelfCardName() {
        return getString("SELF_CARD_NAME", null);
    }

    public String getSelfCardMood() {
        return getString("SELF_CARD_MOOD", null);
    }
    public int getSelfCardImpresa() {
        return getInt("SELF_CARD_IMPRESA", 0);
    }
    public int getSelfCardGender() {
        // Unlike the other int getters here, the default is 2 rather than 0 when no gender is
        // stored.
        return getInt("SELF_CARD_GENDER", 2);
    }
    public long getSelfCardVersion(){
        return getLong("SELF_CARD_VERSION", 0);
    }

    public void setSelfCardVersion(long cardVersion) {
        putLong("SELF_CARD_VERSION", cardVersion);
    }

    public void setSelfCardAvatarId(String value) {
        putString("SELF_CARD_AVATAR_ID", value);
    }

    public String getSelfCardAvatarId() {
        return getString("SELF_CARD_AVATAR_ID", null);
    }

    public boolean isUseHandset() {
        return getBoolean("USE_HANDSET", false);
    }

    public void setMessageShowPreview(boolean value) {
        putBoolean("MESSAGE_SHOW_PREVIEW", value);
    }

    public boolean isMessageShowPreview() {
        // Message preview defaults to off when unset, while the three news alert flags below
        // default to on.
        return getBoolean("MESSAGE_SHOW_PREVIEW", false);
    }

    public boolean isNewsAlertSound() {
        // Default true: a user with no stored value gets sound, shake and notification alerts.
        return getBoolean("NEWS_ALERT_SOUND", true);
    }

    public boolean isNewsAlertShake() {
        return getBoolean("NEWS_ALERT_SHAKE", true);
    }

    public boolean isNewsAlertNotify() {
        return getBoolean("NEWS_ALERT_NOTIFY", true);
    }

    public void setSocialContactNotifyAlert(boolean value) {
        putBoolean("SOCIAL_CONTACT_NOTIFY_ALERT", value);
    }

    public void setSocialContentNotifyAlert(boolean value) {
        putBoolean("SOCIAL_CONTENT_NOTIFY_ALERT", value);
    }

    public void setSessionUnreadCount(int value) {
        putInt("SESSION_UNREAD_COUNT", value);
    }

    /**
     * The unread counters each default to 0, and each is stored under its own key.
     */
    public int getSessionUnreadCount() {
        return getInt("SESSION_UNREAD_COUNT", 0);
    }

    public void setSocialContactNotifyUnreadCount(int value) {
        putInt("SOCIAL_CONTACT_NOTIFY_UNREAD_COUNT", value);
    }

    public int getSocialContactNotifyUnreadCount() {
        return getInt("SOCIAL_CONTACT_NOTIFY_UNREAD_COUNT", 0);
    }

    public void setSocialContentNotifyUnreadCount(int value) {
        putInt("SOCIAL_CONTENT_NOTIFY_UNREAD_COUNT", value);
    }

    public int getSocialContentNotifyUnreadCount() {
        return getInt("SOCIAL_CONTENT_NOTIFY_UNREAD_COUNT", 0);
    }

    public void setSessionUnreadPeerIds(String value) {
        putString("SESSION_UNREAD_PEER_IDS", value);
    }

    /**
     * Stored and returned as one opaque string, or null when unset. This class does no parsing or
     * splitting of it.
     */
    public String getSessionUnreadPeerIds() {
        return getString("SESSION_UNREAD_PEER_IDS", null);
    }

    public void setSessionUnreadTypes(String value) {
        putString("SESSION_UNREAD_TYPES", value);
    }

    public String getSessionUnreadTypes() {
        return getString("SESSION_UNREAD_TYPES", null);
    }

    public void setSessionUnreadSingle(String value) {
        putString("SESSION_UNREAD_SINGLE", value);
    }

    public String getSessionUnreadSingle() {
        return getString("SESSION_UNREAD_SINGLE", null);
    }

    public void setSessionInfoSyncStatus(int value) {
        putInt("SESSION_INFO_SYNC_STATUS", value);
    }

    public boolean isSyncContactSetting() {
        return getBoolean("SYNC_CONTACT_SETTING", false);
    }

    public void setNeedFavoriteRemain(long value) {
        putLong("NEED_FAVORITE_REMAIN", value);
    }

    public int getContactSyncStatus() {
        return getInt("CONTACT_SYNC_STATUS", 0);
    }

    public void setContactSyncStatus(int value) {
        putInt("CONTACT_SYNC_STATUS", value);
    }
    
    public void setFavoriteContactVersion(long value) {
        putLong("FAVORITE_CONTACT_VERSION", value);
    }
    
    public void setSocialNewTopic(boolean value) {
        putBoolean("SOCIAL_NEW_TOPIC", value);
    } 
    
    public void setSocialNewNotify(boolean value) {
        putBoolean("SOCIAL_NEW_NOTIFY", value);
    }

    public void setLastSeenVisible(boolean value) {
        putBoolean("LAST_SEEN_VISIABLE", value);
    }

    public void setNotifyFlags(long notifyFlags) {
        // Only bits 8, 7, 6 and 5 are read, and each is written as a separate boolean setting. For
        // example, 416 (binary 1_1010_0000) gives preview true, last-seen true, contact alert
        // false and content alert true. All other bits are ignored.
        setMessageShowPreview(1 == ((notifyFlags >> 8) & 1));
        setLastSeenVisible(1 == ((notifyFlags >> 7) & 1));
        setSocialContactNotifyAlert(1 == ((notifyFlags >> 6) & 1));
        setSocialContentNotifyAlert(1 == ((notifyFlags >> 5) & 1));
    }
    
    public void setFreeSmsDayQuota(long smsDayQuota) {
        putLong("FREE_SMS_DAY_QUOTA", smsDayQuota);
    }

    public void setFreeSmsMonthQuota(long smsMonthQuota) {
        putLong("FREE_SMS_MONTH_QUOTA", smsMonthQuota);
    }

    
    public boolean isGetUserIdOk() {
        // Defaults to false until setGetUserIdOk(true) has been stored.
        return getBoolean("IS_GETUSERID_OK", false);
    }

    public void setGetUserIdOk(boolean value) {
        putBoolean("IS_GETUSERID_OK", value);
    }
    
    /**
     * 获取企业通讯录版本号
     */
    public long getEnterpriseAddrbookVersion() {
        // The key keeps the spelling ENTERPRIZE, so these accessors only find values stored under
        // that exact text.
        return getLong("ENTERPRIZE_ADDRBOOK_VERSION", 0);
    }

    /**
     * 设置企业通讯录版本号
     */
    public void setEnterpriseAddrbookVersion(long value) {
        putLong("ENTERPRIZE_ADDRBOOK_VERSION", value);
    }

    public long getEnterpriseId() {
        return getLong("ENTERPRIZE_ID", 0);
    }

    public void setEnterpriseId(long value) {
        putLong("ENTERPRIZE_ID", value);
    }

    public long getEnterpriseAdded() {
        // Stored as a long with a default of 0, not as a boolean.
        return getLong("ENTERPRIZE_ADDED", 0);
    }

    public void setEnterpriseAdded(long value) {
        putLong("ENTERPRIZE_ADDED", value);
    }
}
