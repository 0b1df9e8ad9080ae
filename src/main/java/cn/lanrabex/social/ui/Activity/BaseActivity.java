/*
 * Shared base for the app's screens. On creation it hides the action bar, registers the activity
 * with ActivityManager and the EventBus, and warns when there is no network; onDestroy undoes both
 * registrations. Subclasses build their views with initListView, initTitle and initProgressManager
 * after setContentView. They then report state by posting numeric codes to handler, which switches
 * progressManager among progress, error and empty views and shows AppMsg banners. Known server
 * errors and system-kick events both end in logoutDelayed. After three seconds it clears caches,
 * signs out of the ShareSDK platforms and the account, asks ActivityManager to finish its
 * activities, and opens the login screen.
 */
package cn.lanrabex.social.ui.Activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.ActivityManager;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.cache.CommonCache;
import cn.lanrabex.social.library.DataCenter.cache.MessageCountCache;
import cn.lanrabex.social.library.DataCenter.cache.NearUserInfoCache;
import cn.lanrabex.social.library.DataCenter.database.NearDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgSystemKick;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgToast;
import cn.lanrabex.social.library.DataCenter.eventbus.core.EventBus;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.CommonUtils;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.Utils.UIUtil;
import cn.lanrabex.social.ui.widget.ShowProgressErrorEmptyManager;
import cn.lanrabex.social.ui.widget.swipelistView.SwipeListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.devspark.appmsg.AppMsg;
import com.umeng.analytics.MobclickAgent;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

public class BaseActivity extends SherlockFragmentActivity implements View.OnClickListener {

    /**
     * Created by findContainers. It stays null in subclasses that never call it, which is why
     * handler checks it before every view switch.
     */
    protected ShowProgressErrorEmptyManager progressManager;
    protected Context context;
    protected TextView titleView;
    protected SwipeListView listView;
    private Bitmap bitmap;
    protected ViewGroup emptyContainer, progressContainer, errorContainer, listContainer;

    protected ShowProgressErrorEmptyManager.ErrorViewOnClickListener errorClickListener;

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // Set before checkNetwork runs, because checkNetwork passes it to DeviceInfo.
        context = this;
        getSupportActionBar().hide();
        /*set up activityManager*/
        ActivityManager.getInstance(this).addActivity(this);
        /*check network*/
        checkNetwork();
		/*EventBus*/
        EventBus.getDefault().register(this);
    }

    public void onResume() {
        super.onResume();
        // The Umeng page opened here is closed by onPageEnd with the same name in onPause.
        // Subclasses that call super all report under this one page name.
        MobclickAgent.onPageStart("SplashScreen"); //统计页面
        MobclickAgent.onResume(this); //统计时长
        // Reads the last update-check time, defaulting to 0 so that a first run always passes the
        // check below.
        long time = getSharedPreferences(Constants.settingsPrefsName, Context.MODE_PRIVATE).getLong(Constants.keyUpdateTime, 0);
        // 12 * 3600 * 1000 = 43,200,000 ms, which is twelve hours and fits in an int before the
        // long comparison. For example, a stored time 13 hours old gives 46,800,000 > 43,200,000
        // and starts a silent update check.
        if (System.currentTimeMillis() - time > 12 * 3600 * 1000) {
            UIUtil.checkForUpdateSilently(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the two registrations made in onCreate, so this finished activity is no longer
        // tracked or registered for events.
        ActivityManager.getInstance(this).removeActivity(this);
        EventBus.getDefault().unregister(this);
    }

    /*display views*/
    protected void initListView() {
        // Needs a SwipeListView with id R.id.messageList in the current layout, so call it only
        // after setContentView.
        listView = (SwipeListView) findViewById(R.id.messageList);
    }

    protected void initViews() {
        initListView();
    }

    protected void setListeners() {
    }

    protected void initProgressManager() {
        // Must run first, because findContainers creates progressManager, which the next calls and
        // setErrorClickListener dereference.
        findContainers();
        progressManager.setErrorView(R.layout.error_view);
        progressManager.setEmptyView(R.layout.empty_view);
        progressManager.setProgressView(R.layout.progress_loading_view, "信息刷新中");
        setErrorClickListener();
    }

    /**
     * 初始化各个容器view
     */
    public void findContainers() {
        // The list itself is passed as the content view, alongside the empty, progress and error
        // containers.
        listContainer = (ViewGroup) findViewById(R.id.messageList);
        emptyContainer = (ViewGroup) findViewById(R.id.empty_container);
        progressContainer = (ViewGroup) findViewById(R.id.progress_container);
        errorContainer = (ViewGroup) findViewById(R.id.error_container);
        // Replaces any earlier manager, so calling findContainers again discards the views and
        // listener set on the previous one.
        progressManager = new ShowProgressErrorEmptyManager(context, listContainer,
                emptyContainer, progressContainer, errorContainer);
    }

    /**
     * 设置错误页面的reload监听
     */
    public void setErrorClickListener() {
        errorClickListener = new ShowProgressErrorEmptyManager.ErrorViewOnClickListener() {
            @Override
            public void onErrorViewClick() {
                // Tapping the error view switches the screen back to the progress view.
                progressManager.showProgress(false, false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 1000);
            }
        };
        // Needs progressManager, so call this only after findContainers.
        progressManager.setErrorViewOnClickListener(errorClickListener);
    }

    @Override
    public void onClick(View view) {
    }

    protected void initTitle(String title) {
        // Needs R.id.title and R.id.btn_back in the current layout. If either is missing,
        // findViewById gives null and the next call throws a NullPointerException.
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);
        ImageView backView = (ImageView) findViewById(R.id.btn_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected void loadData() {
    }

    protected float getDimen(int res) {
        // Returns the dimension converted to pixels for this display.
        return getResources().getDimension(res);
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard is hidden whichever view holds
        // focus. HIDE_NOT_ALWAYS leaves it up if the user opened it explicitly.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    protected void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = getCurrentFocus();
        // With no focused view there is nothing to show input for, so the call is skipped.
        if (focused != null) {
            imm.showSoftInput(focused, 0);
        }
    }

    protected void checkNetwork() {
        // A network type of 0 posts code 106, whose handler case shows the fixed weak-network
        // banner. Any other value does nothing.
        if (DeviceInfo.getNetworkType2(context) == 0) {
            handler.sendEmptyMessage(106);
        }
    }

    public void logoutDelayed(final AccountManager accountManager) {
        // Runs after 3000 ms, so a banner posted just before, such as the 104 alert from
        // handleErrorCode, is on screen while the logout waits.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The notify flag guards the whole logout and is cleared first. When several calls
                // are scheduled close together, the first run does the work and later runs find
                // the flag off and return, provided the cache reports the cleared value.
                if (CommonCache.getInstance(context).isNotifyEnabled()) {
                    CommonCache.getInstance(context).setNotifyEnabled(false);
                    /*ShareSDk*/
                    ShareSDK.getPlatform(SinaWeibo.NAME).removeAccount();
                    ShareSDK.getPlatform(QQ.NAME).removeAccount();
                    ShareSDK.removeCookieOnAuthorize(true);
                    /*clear NearByUserInfo cache*/
                    NearUserInfoCache.getInstance(context).clearCachedUserList();
                    /*clear database*/
                    NearDatabaseHelper.getHelper(context).cleanUserList();
                    // Resets the message-count cache after the nearby-user cache and the database
                    // user list have been cleared.
                    MessageCountCache.getInstance(context).clearInstance();
                    // clear notifications
                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Cancels every notification this app has posted, so none remain after
                    // sign-out.
                    manager.cancelAll();
                    // Server-side logout through the account's HTTP helper. The lines after it
                    // only log whether a user object is still held.
                    accountManager.loginHttp.logout2();
                    if (accountManager.getObvalinUser() != null) {
                        LogUtil.logDebug("BaseActivity", "--accountManager--" + accountManager.getObvalinUser().getObvalinNumber());
                    } else {
                        LogUtil.logDebug("BaseActivity", "--新媒为空--");
                    }
                    // Asks ActivityManager to finish its registered activities, then starts the
                    // login screen from this activity's context.
                    ActivityManager.getInstance(context).finishAll(); // 关闭所有acitivity
                    Intent intent = new Intent(context, LoginVideoPlayingActivity.class);
                    startActivity(intent);
                }
            }
        }, 3000);
    }

    public void handleErrorCode(String error, int errorCode) {
        // Only codes accepted by CommonUtils.isKnownResponseCode act here: the error text is shown
        // as an alert (code 104) and logout is scheduled. All other codes are ignored by this
        // method.
        if (CommonUtils.isKnownResponseCode(errorCode)) {
            sendMessage(error, 104);
            logoutDelayed(AccountManager.getInstance(context));
        }
    }

    public void sendMessage(String text, int flag) {
        // Message.obtain takes a message from the system pool. The code rides in what and the text
        // in obj, which handler's cases 104, 107 and 108 read back as a String.
        Message message = Message.obtain();
        message.what = flag;
        message.obj = text;
        handler.sendMessage(message);
    }

    /**
     * Created while the activity is constructed on the main thread, so it binds to the main
     * looper. Every case therefore runs on the UI thread, whichever thread sent the message.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                // 102 shows progress, 103 the error view, 104 the error view plus an alert banner,
                // 105 the empty view, 106 a fixed network banner, 107 the error view plus a
                // confirm banner, and 108 an info banner. Other codes are dropped.
                case 102:
                    if (progressManager != null) {
                        progressManager.showProgress(true, false);
                    }
                    break;
                case 103:
                    if (progressManager != null) {
                        progressManager.showError();
                    }
                    break;
                case 104:
                    if (progressManager != null) {
                        progressManager.showError();
                    }
                    // obj is null when the code was posted with sendEmptyMessage, and that value
                    // is handed to AppMsg unchanged.
                    if (message != null) {
                        AppMsg.makeText(BaseActivity.this, (String) message.obj, AppMsg.STYLE_ALERT).show();
                    }
                    break;
                case 105:
                    if (progressManager != null) {
                        progressManager.showEmpty();
                    }
                    break;
                case 106:
                    AppMsg.makeText(BaseActivity.this, "网络好像不太好", AppMsg.STYLE_ALERT).show();
                    break;
                case 107:
                    if (progressManager != null) {
                        progressManager.showError();
                    }
                    if (message != null) {
                        AppMsg.makeText(BaseActivity.this, (String) message.obj, AppMsg.STYLE_CONFIRM).show();
                    }
                    break;
                case 108:
                    if (message != null) {
                        AppMsg.makeText(BaseActivity.this, (String) message.obj, AppMsg.STYLE_INFO, 12.0F).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Closes the Umeng page and session opened in onResume under the same page name.
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    public Bitmap getBitmap2() {
        return bitmap;
    }

    public void setBitmap(Bitmap mbitmap) {
        this.bitmap = mbitmap;
    }

    public void onEventMainThread(EventBusMsgSystemKick paramEventBusMsgSystemKick) {
        // A system kick shows its reason as an alert, then runs the same delayed logout as a known
        // server error.
        sendMessage(paramEventBusMsgSystemKick.getContent().getReason(), 104);
        logoutDelayed(AccountManager.getInstance(context));
    }

    public void onEventMainThread(EventBusMsgToast paramEventBusMsgToast) {
        // Lets any sender choose the banner or view change by supplying one of handler's codes as
        // the flag.
        sendMessage(paramEventBusMsgToast.getText(), paramEventBusMsgToast.getFlag());
    }
}
