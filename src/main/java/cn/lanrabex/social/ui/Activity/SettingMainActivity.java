/*
 * Runs the settings screen. onCreate finds every row view and shows or hides the account rows by
 * the host user's login type. It then registers this activity as the one click listener, shows the
 * app version and starts a background read of the cache size. onResume fetches the SettingsManager
 * again and redraws the auto-play label, so a choice made in the video settings screen opened from
 * here shows on return. onClick routes taps by view id to other activities, analytics events,
 * cache clearing or the logout sheet, and the cache tasks write their results back to
 * cacheSizeText on the UI thread.
 */
package cn.lanrabex.social.ui.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.cache.CommonCache;
import cn.lanrabex.social.library.DataCenter.file.FileManager;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.settings.SettingsManager;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.CommonUtils;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.Utils.UIUtil;
import cn.lanrabex.social.library.bean.HostUser;
import cn.lanrabex.social.library.download.DownloadMgr;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetDialog;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetItem;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetStyle;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class SettingMainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds this activity once onCreate runs; callbacks use it as the Context, and clearCache
     * casts it back to BaseActivity to post its message.
     */
    Context context3;
    private View messageItem;
    private View videoItem;
    private View clearBufferItem;
    private View loginByMobileItem;
    private View loginPasswordItem;
    private View loginByThirdPartnerItem;
    private View blackContactItem;
    private View feedbackItem;
    private View commentItem;
    private View checkVersionItem;


    private TextView versionText;
    private TextView logoutButton;
    private ImageView backButton;
    private TextView videoPlayText;
    TextView cacheSizeText;
    private TextView accountMobileText;
    private TextView thirdPartAccountText;

    private String versionName;
    /**
     * Created lazily on the first clearCache and reused by later clears, so its style and layout
     * are set up only once.
     */
    Dialog progressDialog;

    /**
     * Assigned only in onResume, which runs after onCreate, so refreshAutoPlayText is only called
     * once this field holds a value.
     */
    private SettingsManager settingsManager;
    private View userProfileItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_main);
        // Must be set before the calls below, because bindLoginType and getVersionName read
        // context3.
        context3 = this;
        // Must run first: bindLoginType, initViews and the version label all use the view fields
        // that initListView fills, with no null checks.
        initListView();
        bindLoginType();
        initViews();
        versionName = getVersionName(context3);
        versionText.setText(versionName);
        loadCacheSize();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on each resume and followed by a label refresh, so a change made in the video
        // settings screen is shown when the user comes back.
        settingsManager = SettingsManager.getInstance(context3);
        refreshAutoPlayText();
    }

    /**
     * Looks up the rows and labels of activity_setting_main and stores them in fields; the other
     * methods of this activity then use these fields directly.
     */
    @Override
    protected void initListView() {
        messageItem = findViewById(R.id.setting_message);
        videoItem = findViewById(R.id.setting_video);
        clearBufferItem = findViewById(R.id.setting_clear_buffer);
        loginByMobileItem = findViewById(R.id.setting_login_by_mobile);
        loginPasswordItem = findViewById(R.id.setting_login_password);
        loginByThirdPartnerItem = findViewById(R.id.setting_login_by_third_partner);
        blackContactItem = findViewById(R.id.setting_black_contact);
        feedbackItem = findViewById(R.id.setting_feedback);
        commentItem = findViewById(R.id.setting_comment);
        checkVersionItem = findViewById(R.id.setting_check_version);
        versionText = (TextView) findViewById(R.id.version_id);
        logoutButton = (TextView) findViewById(R.id.logout);
        backButton = (ImageView) findViewById(R.id.btn_back);
        videoPlayText = (TextView) findViewById(R.id.setting_video_text);
        cacheSizeText = (TextView) findViewById(R.id.setting_cache_size);
        accountMobileText = (TextView) findViewById(R.id.account_mobile);
        thirdPartAccountText = (TextView) findViewById(R.id.third_part_account);
        userProfileItem = findViewById(R.id.user_profile);
    }

    /**
     * Picks which account rows are visible from the host user's login type. Type 1 shows the
     * mobile and password rows with the masked phone number. Types 2, 3 and 4 hide those rows and
     * show the third-party row, labelled with the platform name for that type. With no host user,
     * or any other type, the rows keep their layout visibility and text.
     */
    private void bindLoginType() {
        HostUser hostUser = AccountManager.getInstance(context3).getHostUser();
        if(hostUser!=null){
            switch (hostUser.getLoginType()){
                case 1:
                    loginByMobileItem.setVisibility(View.VISIBLE);
                    loginPasswordItem.setVisibility(View.VISIBLE);
                    loginByThirdPartnerItem.setVisibility(View.GONE);
                    String mobile = hostUser.getMobile();
                    accountMobileText.setText(CommonUtils.maskPhone(mobile));
                    break;
                case 2:
                    loginByMobileItem.setVisibility(View.GONE);
                    loginPasswordItem.setVisibility(View.GONE);
                    loginByThirdPartnerItem.setVisibility(View.VISIBLE);
                    thirdPartAccountText.setText("微博");
                    break;
                case 3:
                    loginByMobileItem.setVisibility(View.GONE);
                    loginPasswordItem.setVisibility(View.GONE);
                    loginByThirdPartnerItem.setVisibility(View.VISIBLE);
                    thirdPartAccountText.setText("QQ");
                    break;
                case 4:
                    loginByMobileItem.setVisibility(View.GONE);
                    loginPasswordItem.setVisibility(View.GONE);
                    loginByThirdPartnerItem.setVisibility(View.VISIBLE);
                    thirdPartAccountText.setText("微信");
                    break;
            }
        }
    }

    /**
     * Maps the stored auto-play type to its label: 0 gives the Wi-Fi-only text, 1 gives always, 2
     * gives off. Any other value keeps the Wi-Fi-only text set before the switch.
     */
    private void refreshAutoPlayText(){
        String text = "仅Wi-Fi环境";
        switch (settingsManager.getAutoPlayType()){
            case 0:
                text = "仅Wi-Fi环境";
                break;
            case 1:
                text = "总是自动播放";
                break;
            case 2:
                text = "关闭自动播放";
                break;
        }
        videoPlayText.setText(text);
    }

    /**
     * This activity is the single listener for all thirteen clickable views, and onClick tells
     * them apart by view id.
     */
    @Override
    protected void initViews() {
        messageItem.setOnClickListener(this);
        videoItem.setOnClickListener(this);
        clearBufferItem.setOnClickListener(this);
        loginByMobileItem.setOnClickListener(this);
        loginPasswordItem.setOnClickListener(this);
        loginByThirdPartnerItem.setOnClickListener(this);
        blackContactItem.setOnClickListener(this);
        feedbackItem.setOnClickListener(this);
        commentItem.setOnClickListener(this);
        checkVersionItem.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        userProfileItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Most branches record an analytics event before acting. The password row opens its screen
        // without an event, and the mobile-login and third-party rows fall through to default.
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.setting_message:
                MobclickAgent.onEvent(context3, Constants.MaiDian.eventCode2201);
                startActivity(new Intent(this, ReminderActivity.class));
                break;
            case R.id.setting_video:
                MobclickAgent.onEvent(context3, Constants.MaiDian.eventCode2202);
                startActivity(new Intent(this, VideoPlaySettingActivity.class));
                break;
            case R.id.user_profile:
                MobclickAgent.onEvent(context3, Constants.MaiDian.eventCode2205);
                Intent intent = new Intent(this, UserProfileActivity.class);
                // Passes the int extra "from" with value 2 for the profile screen to read.
                intent.putExtra("from", 2);
                startActivity(intent);
                break;
            case R.id.setting_clear_buffer:
                MobclickAgent.onEvent(context3, Constants.MaiDian.eventCode2206);
                clearCache();
                break;
            case R.id.setting_login_password:
                startActivity(new Intent(this, PasswordSettingActivity.class));
                break;
            case R.id.setting_black_contact:
                MobclickAgent.onEvent(context3, Constants.MaiDian.eventCode2203);
                startActivity(new Intent(this, BlackListActivity.class));
                break;
            case R.id.setting_feedback:
                MobclickAgent.onEvent(context3, Constants.MaiDian.eventCode2207);
                startActivity(new Intent(this, FeedbackActivity.class));
                break;
            case R.id.setting_comment:
                Toast.makeText(this, "去评分界面", Toast.LENGTH_SHORT).show();
                break;
            case R.id.setting_check_version:
                MobclickAgent.onEvent(context3, Constants.MaiDian.eventCode2208);
                UIUtil.checkForUpdate(this);
                break;
            case R.id.logout:
                showLogoutDialog();
                break;
            default:
                break;
        }

    }

    /**
     * Computes the total cache size off the UI thread and shows it to one decimal place in
     * onPostExecute, e.g. 12.345 becomes "12.3 MB".
     */
    private void loadCacheSize(){
        new AsyncTask<Void, Void, Double>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Double doInBackground(Void... params) {
                return FileManager.getInstance().getTotalCacheSizeMb();
            }

            @Override
            protected void onPostExecute(Double result) {
                cacheSizeText.setText(String.format("%.1f MB", result));
                super.onPostExecute(result);
            }
        }.execute();
    }

    private void clearCache(){
        // Builds a non-cancelable dialog in the transparent progress style once; later clears
        // reuse the same instance.
        if(progressDialog == null){
            progressDialog = new Dialog(SettingMainActivity.this, R.style.Transparent_ProgressDialog);
            progressDialog.setContentView(R.layout.progress_loading_view);
            progressDialog.setCancelable(false);
        }
        // Deletes the file caches on a background thread. Then, on the UI thread, it clears the
        // download manager, posts the confirmation text with code 107 through BaseActivity, resets
        // the label to "0 MB" and closes the dialog.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                // Shown before the background work starts. Because it is non-cancelable, it stays
                // up until onPostExecute dismisses it.
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                FileManager.getInstance().clearAllCaches();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                DownloadMgr.getInstance(SettingMainActivity.this).clearAll();
                ((BaseActivity)context3).sendMessage("缓存已清空", 107);
                cacheSizeText.setText("0 MB");
                if(progressDialog!=null)
                 progressDialog.dismiss();
            }
        }.execute();
    }

    /**
     * Shows an action sheet with one logout item. Any item tap logs out, and the index is ignored.
     * The local steps run first: notifications are set to enabled again, logoutDelayed runs and
     * the success message is posted. Only then is the remote logout sent, so the screen does not
     * wait for the server. A server failure is ignored, and only a success records the analytics
     * event.
     */
    private void showLogoutDialog() {
        ArrayList<ActionSheetItem> items = new ArrayList<ActionSheetItem>();
        items.add(new ActionSheetItem("退出登录", ActionSheetStyle.blocker));

        new ActionSheetDialog.Builder(this).setTitleStyle(ActionSheetStyle.normal)
                .setTitle("退出后您将无法收到别人的信息，别人也无法找到您，是否继续？").setItems(items)
                .setCancelStyle(ActionSheetStyle.critical)
                .setItemClickListener(new ActionSheetDialog.OnActionSheetItemClickListener() {
                    @Override
                    public void onItemClick(int index) {
                        CommonCache.getInstance(context3).setNotifyEnabled(true);
                        final AccountManager accountManager = AccountManager.getInstance(context3);
                        logoutDelayed(accountManager);
                        notifyLogoutSuccess();
                        accountManager.loginHttp.logoutRemote(DeviceInfo.getDeviceUniqueId(context3), new IAsyncHttpResultCallback() {

                            @Override
                            public void onFailure(String errmsg, int errno) { }
                            @Override
                            public void onStart() { }
                            @Override
                            public void onSuccess(Object o) {
                                MobclickAgent.onEvent(context3, Constants.MaiDian.eventCode2204);
                                LogUtil.logDebug("退出登录", "退出登录成功");
                            }
                        });
                    }
                })
                .showWithLayout(R.layout.action_sheet_layout_custom);
    }

    /**
     * Posts a message with what = 107 and the logout-success text to the activity's handler. It is
     * sent without waiting for the remote logout result.
     */
    final void  notifyLogoutSuccess(){
        Message message = new Message();
        message.what = 107;
        message.obj = "退出登录成功";
        handler.sendMessage(message);
    }

    /**
     * 获取当前应用版本号
     */
    private String getVersionName(Context ctx) {
        // Returns the package versionName. It returns "" when versionName is null or empty, or
        // when the lookup throws; the exception is logged and not rethrown.
        String strRet = "";
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            if (pi != null) {
                strRet = pi.versionName;
                if (strRet == null || strRet.length() <= 0) {
                    return "";
                }
            }
        } catch (Exception ex) {
            LogUtil.logErrorWithThrowable("VersionInfo", "Exception", ex);
        }
        return strRet;
    }

}
