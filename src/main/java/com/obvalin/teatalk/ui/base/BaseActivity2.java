/*
 * Provides a template for the app's activities. onCreate checks for an account, builds the content
 * from the subclass's layout and registers a broadcast receiver if asked. It then calls initViews,
 * initData and attachFragment in that order, unless restored is set. On resume and on stop, the
 * lifecycle callbacks write a point record (the stop record carries the time since creation), keep
 * the resumed flag and the app's current activity, and tell the AIDL manager when the app starts
 * or leaves the foreground. Before leaving the foreground, unread counts from the session and
 * social managers are saved into preferences.
 */
package com.obvalin.teatalk.ui.base;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.android.api.broadcast.DataBroadcast;
import com.android.api.d.Logger;
import com.android.api.util.app.AppStatusUtils;
import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.application.RCSAppContext;
import com.obvalin.teatalk.audiovideo.SessionManager;
import com.obvalin.teatalk.database.dao.PointRecordDao;
import com.obvalin.teatalk.conversation.Participant;
import com.obvalin.teatalk.preferences.UserPreferences;

/**
 * Base activity for Rcs
 *
 */
public abstract class BaseActivity2 extends FragmentActivity implements
        DataBroadcast.DataBroadcasterListener {
    /**
     * True from onResume until onPause or onStop.
     */
    public boolean resumed;

    /**
     * When true, onCreate skips initViews, initData and attachFragment; nothing in this class sets
     * it.
     */
    public boolean restored;

    /**
     * Set only in onCreate, not in onRestart, so the stay time written in onStop counts from
     * creation. Created at 1000 ms and stopped at 6000 ms gives 5000, and a later stop after a
     * restart still counts from 1000.
     */
    public long startTime;

    /**
     * 页面动作传递
     *
     */
    public static Intent pendingIntent = null;
    /**
     * These static fields are shared by every instance and subclass and outlive any single
     * activity.
     */
    public static Intent previousIntent = null;
    public static Uri pendingUri = null;
    public static String pendingAction = null;
    public static boolean pendingFlag = false;

    protected FrameLayout contentContainer;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Subclasses that can run without a signed-in account override isServiceRequired to return
        // false. Otherwise a null account finishes the activity before any layout or receiver is
        // set up.
        if (this.isServiceRequired()
                && RCSAppContext.getInstance().mAccount == null) {
            // we cant do anything here, finish
            Trace.T("error no service");
            finish();
            return;
        }

        if (this.isFullScreen()) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            contentContainer.setLayoutParams(lp);
        }

        int layoutResId = this.getLayoutId();
        if (layoutResId != 0) {
            // Inflated with a null parent, so layout parameters on the layout's root element are
            // not applied when the view is added to the container.
            View view = LayoutInflater.from(this).inflate(layoutResId, null);
            contentContainer.addView(view);
        }

        if (this.needsReceiver()) {
            // The receiver comes from the app-wide DataBroadcast and is registered there with the
            // filters the subclass adds. onDestroy unregisters it only if needsReceiver() returns
            // true again, so that answer must not change during the activity's life.
            this.receiver = this.getBroadcast2().getReceiver(this);

            IntentFilter filter = new IntentFilter();
            this.addReceiverFilters(filter);
            this.getBroadcast2().registerReceiver(receiver, filter);
        }

        if (!restored) {
            this.initViews();
        }

        RCSAppContext.getInstance().getSettingManager();

        if (!restored) {
            this.initData(savedInstanceState);
        }

        if (!restored) {
            // By default getInitialFragment returns null and attachFragment ignores it; subclasses
            // override both to show a starting fragment.
            this.attachFragment(getInitialFragment());
        }
    }

    protected boolean isServiceRequired() {
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    protected boolean isFullScreen() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resumed = true;
        System.currentTimeMillis();
        // Set on every resume, so the most recently resumed activity is the one recorded.
        RCSAppContext.getInstance().setCurrentActivity(this);
        Logger.error("RCSApplication",
                "RCSApplication >> BaseActivity() >  onRestart");

        // 写databse
        PointRecordDao.addPointRecord(getContentResolver(), null, 800L, 100L,
                1002L, 8001001002L, 0, 1L);

        RCSAppContext.getInstance().getSettingManager();

        // sendStart(true) on every resume pairs with sendStart(false) in onStop when the app is no
        // longer on top.
        if (RCSAppContext.getInstance().getAidlManager() != null) {
            RCSAppContext.getInstance().getAidlManager().sendStart(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.resumed = false;
        long staytime = System.currentTimeMillis() - startTime;
        // 写databse
        PointRecordDao.addPointRecord(getContentResolver(), null, 800L, 100L,
                1003L, 8001001003L, 0, staytime);
        if (RCSAppContext.getInstance().mAccount != null) {
            if (RCSAppContext.getInstance().getAidlManager() != null) {
                // Runs only when isAppOnTop reports that the app's package is not on top, so
                // counts are saved and sendStart(false) is sent only in that case.
                if (!AppStatusUtils.isAppOnTop(RCSAppContext.getInstance().getContext(),
                        "com.obvalin.teatalk")) {

                    if (RCSAppContext.getInstance().getSettingManager() != null) {
                        SessionManager cm = RCSAppContext.getInstance()
                                .getSessionManager();
                        if (cm != null) {
                            // The summary's role field is stored as the session unread count, and
                            // the social contact and content counts are stored whenever a summary
                            // exists. displayName, avatarUrl and phoneNumber are stored as unread
                            // types, peer ids and single only when role is above 0.
                            Participant summaryItem = cm.getUnreadSummary();
                            if (summaryItem != null) {
                                UserPreferences preferences = RCSAppContext
                                        .getInstance().getSettingManager()
                                        .getAltStore();
                                preferences
                                        .setSessionUnreadCount(summaryItem.role);
                                preferences.setSocialContactNotifyUnreadCount(RCSAppContext.getInstance().getSocialContactManager().getUnreadCount());
                                preferences.setSocialContentNotifyUnreadCount(RCSAppContext.getInstance().getSocialContentManager().getTopicCount());
                                if (summaryItem.role > 0) {
                                    preferences
                                            .setSessionUnreadTypes(summaryItem.displayName);
                                    preferences
                                            .setSessionUnreadPeerIds(summaryItem.avatarUrl);
                                    preferences
                                            .setSessionUnreadSingle(summaryItem.phoneNumber);
                                }
                            }
                        }

                    }

                    RCSAppContext.getInstance().getAidlManager().sendStart(false);
                }
            }
        }
    }

    protected void attachFragment(Fragment fragment) {
        // do nothing by default
    }

    protected Fragment getInitialFragment() {
        // do nothing by default
        return null;
    }

    private DataBroadcast getBroadcast2() {
        return RCSAppContext.getInstance().getBroadcast();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.resumed = false;
    }

    @Override
    protected void onDestroy() {
        if (contentContainer != null) {
            // Views are removed and the field nulled before super.onDestroy, so the container no
            // longer holds the inflated layout.
            contentContainer.removeAllViews();
            contentContainer = null;
        }

        if (this.needsReceiver()) {
            this.getBroadcast2().unregisterReceiver(receiver);
        }

        super.onDestroy();
    }

    /**
     * @return true if a receiver needs to be registed
     */
    protected abstract boolean needsReceiver();

    /**
     * get layout id of the activity
     *
     * @return the res id of a layout
     */
    protected abstract int getLayoutId();

    /**
     * get broadcast filters of the receiver
     *
     * @param filter
     *            an IntentFilter to be configured
     */
    protected abstract void addReceiverFilters(IntentFilter filter);

    /**
     * initialize views of the activity
     */
    protected abstract void initViews();

    /**
     * initialize data of the activity
     */
    protected abstract void initData(Bundle savedInstanceState);

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every other key falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            this.onMenuKeyPressed();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * called when the menu key is pressed; the key is always consumed
     */
    public void onMenuKeyPressed() {

    }
}
