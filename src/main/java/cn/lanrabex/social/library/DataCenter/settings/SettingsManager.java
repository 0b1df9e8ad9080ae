/*
 * Keeps the user's notification and auto-play preferences in a private SharedPreferences file and
 * forwards settings requests to SettingsHttpImpl. getInstance creates a single instance lazily,
 * and it keeps the Context from that first call. The inner SettingsHttp, reached through the
 * public http field, reads the current user id and token from AccountManager on each call. Alert
 * switches are saved locally before the server request is sent, so the stored values change even
 * if that request fails. Every notification getter treats a missing key as enabled.
 */
package cn.lanrabex.social.library.DataCenter.settings;

import android.content.Context;
import android.content.SharedPreferences;

import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;

public class SettingsManager {

    /**
     * Created on the first getInstance call and then reused; Context arguments on later calls are
     * ignored.
     */
    private static SettingsManager instance = null;

    private Context context;
    private SharedPreferences preferences;

    public SettingsHttp http;

    private SettingsManager(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the preferences file to this app.
        preferences = context.getSharedPreferences(Constants.settingsPrefsName, Context.MODE_PRIVATE);
        // The qualified this.new form builds the inner SettingsHttp, which needs the enclosing
        // instance to read context and call the private setters.
        http = this.new SettingsHttp();
    }

    public static SettingsManager getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsManager(context);
        }
        return instance;
    }

    /**
     * The flag is stored as an int; any non-zero value counts as on, and the default of 1 means
     * notifications are on until a value is saved.
     */
    public boolean isNotifyEnabled() {
        return preferences.getInt(Constants.keyMessageAlert, 1) != 0;
    }

    /**
     * Private, so it changes only through SettingsHttp.updateAlertSettings; apply stores the value
     * without blocking the caller.
     */
    private void setNotifyEnabled(int notifyEnabled) {
        preferences.edit().putInt(Constants.keyMessageAlert, notifyEnabled).apply();
    }

    public boolean isSessionAlertEnabled() {
        return preferences.getInt(Constants.keySessionAlert, 1) != 0;
    }

    private void setSessionAlert(int sessionAlert) {
        preferences.edit().putInt(Constants.keySessionAlert, sessionAlert).apply();
    }

    public boolean isFollowAlertEnabled() {
        return preferences.getInt(Constants.keyFollowAlert, 1) != 0;
    }

    private void setFollowAlert(int followAlert) {
        preferences.edit().putInt(Constants.keyFollowAlert, followAlert).apply();
    }

    public boolean isLikeAlertEnabled() {
        return preferences.getInt(Constants.keyLikeAlert, 1) != 0;
    }

    private void setLikeAlert(int likeAlert) {
        preferences.edit().putInt(Constants.keyLikeAlert, likeAlert).apply();
    }

    /**
     * Saved with commit, which blocks until the value is written, whereas the alert setters use
     * apply.
     */
    public void setAutoPlayType(int autoPlayType) {
        SharedPreferences.Editor sp = preferences.edit();
        sp.putInt("autoPlayType", autoPlayType);
        sp.commit();
    }


    /**
     * Returns 0 when nothing was saved, and shouldAutoPlay treats 0 as the network-dependent mode.
     */
    public int getAutoPlayType() {
        return preferences.getInt("autoPlayType", 0);
    }

    /**
     * Any other stored value, such as 2, makes this return false whatever the network.
     */
    public boolean shouldAutoPlay() {
        int autoPlay = getAutoPlayType();
        // type 1 always plays, type 0 plays only when the network type is 1
        return autoPlay == 1 || (autoPlay == 0 && DeviceInfo.getNetworkType2(context) == 1);
    }

    /**
     * An inner class with a private constructor, so only SettingsManager creates it; each method
     * wraps the caller's callback in one that forwards onStart, onSuccess and onFailure unchanged.
     */
    public class SettingsHttp {
        private SettingsHttp() {
        }

        public void sendFeedback(String content, IAsyncHttpResultCallback callback) {
            // The user id and token are looked up at call time, so a change of signed-in user
            // between calls is picked up.
            SettingsHttpImpl.sendFeedback(AccountManager.getInstance(context).getHostUserId(),
                    AccountManager.getInstance(context).getUserToken(), content, new IAsyncHttpResultCallback() {
                        @Override
                        public void onStart() {
                            callback.onStart();
                        }

                        @Override
                        public void onSuccess(Object result) {
                            callback.onSuccess(result);
                        }

                        @Override
                        public void onFailure(String error, int stat) {
                            callback.onFailure(error, stat);
                        }
                    });
        }

        public void updateAlertSettings(int notifyEnabled, int sessionNotify, int followNotify, int likeNotify,
                                        IAsyncHttpResultCallback callback) {
            // All four values are saved locally before the request is sent, so a failed request
            // leaves them stored anyway.
            setFollowAlert(followNotify);
            setLikeAlert(likeNotify);
            setSessionAlert(sessionNotify);
            setNotifyEnabled(notifyEnabled);
            // notifyEnabled stays local; only the session, follow and like switches are sent to
            // the server.
            SettingsHttpImpl.updateAlertSettings(AccountManager.getInstance(context).getHostUserId(),
                    AccountManager.getInstance(context).getUserToken(), sessionNotify, followNotify, likeNotify,
                    new IAsyncHttpResultCallback() {
                        @Override
                        public void onStart() {
                            callback.onStart();
                        }

                        @Override
                        public void onSuccess(Object result) {
                            callback.onSuccess(result);
                        }

                        @Override
                        public void onFailure(String error, int stat) {
                            callback.onFailure(error, stat);
                        }
                    });
        }

        public void changePassword(String oldPassword, String newPassword, IAsyncHttpResultCallback
                callback) {
            SettingsHttpImpl.changePassword(AccountManager.getInstance(context).getHostUserId(), AccountManager.getInstance
                            (context).getUserToken(), oldPassword, newPassword,
                    new IAsyncHttpResultCallback() {
                        @Override
                        public void onStart() {
                            callback.onStart();
                        }

                        @Override
                        public void onSuccess(Object result) {
                            callback.onSuccess(result);
                        }

                        @Override
                        public void onFailure(String error, int stat) {
                            callback.onFailure(error, stat);
                        }
                    });
        }

        /**
         * On success the forwarded result is the AppUpdateBean that SettingsHttpImpl parsed from
         * the reply content.
         */
        public void checkAppUpdate(int appType, String appVersion, IAsyncHttpResultCallback callback) {
            SettingsHttpImpl.checkAppUpdate(AccountManager.getInstance(context).getHostUserId(),
                    AccountManager.getInstance(context).getUserToken(), appType, appVersion,
                    new IAsyncHttpResultCallback() {
                        @Override
                        public void onStart() {
                            callback.onStart();
                        }

                        @Override
                        public void onSuccess(Object result) {
                            callback.onSuccess(result);
                        }

                        @Override
                        public void onFailure(String error, int stat) {
                            callback.onFailure(error, stat);
                        }
                    });
        }
    }
}
