/*
 * Names the app-wide configuration keys on top of BasePreferences, which stores them under
 * whatever URI the caller passes in. Each accessor fixes one key string and one value type, so a
 * setter and its getter must use the same key to see each other's data. Most values are strings.
 * Versions and times are longs, and a few flags are booleans, stored in the text forms that
 * BasePreferences uses.
 */
package com.obvalin.teatalk.preferences;

import android.content.Context;
import android.net.Uri;

import com.obvalin.teatalk.config.AppDefaults;

/**
 * Holds no state of its own; each call reads or writes through BasePreferences at the moment it is
 * made.
 */
public class ConfigPreferences extends BasePreferences {

    public ConfigPreferences(Context context, Uri uri) {
        super(context, uri);
    }

    /**
     * 获取本地存储的语言设置索引
     */
    public int getLanguageIndex() {
        // Returns 0 when no language index has been stored.
        return getInt("CURRENT_LANGUAGE_INDEX", 0);
    }

    public void setServerIpEndpoint(String value) {
        putString("SERVER_IPENDPOINT", value);
    }

    public String getServerIpEndpoint() {
        // When nothing is stored, returns the endpoint from AppDefaults instead of null.
        return getString("SERVER_IPENDPOINT", AppDefaults.DEFAULT_SERVER_IPENDPOINT);
    }

    public void setDownloadUrl(String value) {
        putString("DOWNLOAD_URL", value);
    }

    /**
     * Writes two keys, one after the other: the version, and then the wall-clock time of this call
     * in milliseconds since the epoch.
     */
    public void setEmoticonListVersion(long value) {
        putLong("EMOTICON_LIST_VERSION", value);
        putLong("LAST_EMOTICON_LIST_VERSION_TIME", System.currentTimeMillis());
    }

    public void setDomain(String value) {
        putString("DOMAIN", value);
    }

    public String getDomain() {
        // Returns null when no domain has been stored; callers must handle that.
        return getString("DOMAIN", null);
    }

    public void setBaseQrUrl(String value) {
        putString("BASE_QR_URL", value);
    }

    public void setAppCenterUrl(String value) {
        putString("APP_CENTER_URL", value);
    }

    public void setPwdPattern(String value) {
        putString("PWD_PATTERN", value);
    }

    public void setChannelUrl(String value) {
        putString("CHANNEL_URL", value);
    }

    public void setKickOffWarning(String value) {
        putString("KICK_OFF_WARNING", value);
    }

    public void setDownloadDetailUrl(String value) {
        putString("DOWNLOAD_DETAIL_URL", value);
    }

    public void setInviteUrl(String value) {
        putString("INVITE_URL", value);
    }

    public String getCountryCode() {
        return getString("COUNTRY_CODE", null);
    }

    public void setSmsServerNumber(String value) {
        putString("SMS_SERVER_NUMBER", value);
    }

    public void setFaqUrl(String value) {
        putString("FAQ_URL", value);
    }

    public void setAgreementUrl(String value) {
        putString("AGREEMENT_URL", value);
    }

    public void setCrashUrl(String value) {
        putString("CRASH_URL", value);
    }

    public String getCrashUrl() {
        return getString("CRASH_URL", null);
    }

    public void setLastLoginTime(long value) {
        putLong("LAST_LOGIN_TIME", value);
    }

    public long getLastLoginTime() {
        // A stored value of 0 means either no login time was ever stored or 0 was written; the two
        // cases cannot be told apart.
        return getLong("LAST_LOGIN_TIME", 0);
    }

    public void setPcUploadContact(boolean value) {
        // Stored as the text "true" or "false" under this key.
        putBoolean("PC_UPLOAD_CONTACT", value);
    }

    public void setShowLogOffErrorMsg(boolean value) {
        putBoolean("IS_SHOW_LOG_OFF_ERROR_MSG", value);
    }

    public void setLogOffErrorMsg(String value) {
        putString("LOG_OFF_ERROR_MSG", value);
    }

    public void setShowForceUpgradeErrorMsg(boolean value) {
        putBoolean("IS_SHOW_FORCE_UPGRADE_ERROR_MSG", value);
    }

    public void setForceUpgradeErrorMsg(String value) {
        putString("FORCE_UPGRADE_ERROR_MSG", value);
    }

    public void setForceUpgradeDownloadUrl(String value) {
        putString("FORCE_UPGRADE_DOWNLOAD_URL", value);
    }

    /**
     * CURRENT_REGION_VERSION is a long, separate from the string REGION_VERSION below. Writing one
     * does not change the other.
     */
    public void setCurrentRegionVersion(long value) {
        putLong("CURRENT_REGION_VERSION", value);
    }

    public long getCurrentRegionVersion() {
        return getLong("CURRENT_REGION_VERSION", 0);
    }

    public String getRegionVersion() {
        // Returns the raw string, or null when unset. Unlike getCurrentRegionVersion, it does not
        // parse the value as a number.
        return getString("REGION_VERSION", null);
    }

    public void setRegionVersion(String value) {
        putString("REGION_VERSION", value);
    }

    /**
     * Uses its own key; it is not updated by either region version setter.
     */
    public void setRegionModifyTime(long value) {
        putLong("REGION_MODIFY_TIME", value);
    }

    public void setCurrentVersion(String value) {
        putString("CURRENT_VERSION", value);
    }

    public String getCurrentVersion() {
        return getString("CURRENT_VERSION", null);
    }
}
