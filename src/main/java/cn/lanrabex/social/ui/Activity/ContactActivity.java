/*
 * Shows the signed-in user's friend list with follow and fan counts, a new-fan badge, and entry
 * points to search, the follow and fan sub-lists, and a manual refresh. onCreate builds the views,
 * the refresh dialog and the listeners, then loadData asks ContactManager for a FriendList, and
 * its success callback fills the shared friendList, contacts and adapter fields and sets the
 * counts. Tapping the contact icon requests the list again over HTTP behind a progress dialog and
 * replaces those same fields. Contact-change events and network-change callbacks later edit the
 * same list, counts and badge. The activity is registered as a network listener from onCreate
 * until onDestroy.
 */
package cn.lanrabex.social.ui.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.Broadcast.XmppBroadcastReceiver;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.cache.MessageCountCache;
import cn.lanrabex.social.library.DataCenter.contact.ContactManager;
import cn.lanrabex.social.library.DataCenter.database.ContactDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgContactChanged;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.CommonUtils;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.Utils.UIUtil;
import cn.lanrabex.social.library.bean.FriendList;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.ui.adapter.ContactAdapter;
import cn.lanrabex.social.ui.widget.ShowProgressErrorEmptyManager;
import cn.lanrabex.social.ui.widget.swipelistView.BaseSwipeListViewListener;

import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class ContactActivity extends BaseActivity implements XmppBroadcastReceiver.INetChangeListener {

    private TextView followNameText;
    private TextView fansNameText;
    private View followView;
    private View funView;
    private View searchView;
    private TextView unreadMessageText;
    private ImageView contactView;

    // 关注、粉丝的计数
    private int followCount;
    private int fansCount;

    // 获取更新联系人列表的progressDialog
    private Dialog progressDialog;
    View updateProgressView;// 获取更新联系人列表的loading view, 与progressDialog 绑定

    // 所有的联系人数据，包括分组类别
    FriendList friendList;
    /**
     * Friends shown in the list. This is the list handed to each new ContactAdapter, and
     * onEventMainThread adds to it and removes from it in place before notifying the adapter.
     */
    List<UserInfo> contacts;
    ContactAdapter adapter;

    /**
     * Id of the signed-in user, read once in onCreate and used as the owner key in every
     * ContactDatabaseHelper query here.
     */
    private long currentUserId;

    /**
     * 创建
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_main);
        context = this;
        currentUserId = AccountManager.getInstance(context).getHostUserId();
        initTitle("联系人");
        initViews();
        // Must run before setListeners, because the refresh callbacks in openContactManagement use
        // updateProgressView and expect it to exist.
        initUpdateDialog();
        setListeners();
        initProgressManager();
        loadData();
        // Adds this activity to the receiver's static listener list so onNetChange fires;
        // onDestroy removes it again so the list does not keep a destroyed activity.
        XmppBroadcastReceiver.mListeners.add(this);
        // contacts is assigned only inside the load callbacks, so this loop does anything only if
        // loadData's success callback has already run by this point.
        if ((contacts != null) && (contacts.size() > 0)) {
            for (int i = 0; i < contacts.size(); i++) {
                UIUtil.cancelNotification(context, contacts.get(i).getUserId(), Constants.NotificationType.typeSystem);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the new-fan badge every time the screen comes back to the front, for example
        // after returning from the fan list.
        updateUnreadBadge();
    }

    /**
     * 初始化控件
     */

    @Override
    protected void initViews() {
        super.initViews();
        followNameText = (TextView) findViewById(R.id.follow_name);
        fansNameText = (TextView) findViewById(R.id.fun_name_text);
        followView = findViewById(R.id.follow_view);
        funView = findViewById(R.id.fun_view);
        searchView = findViewById(R.id.search_view);
        unreadMessageText = (TextView) findViewById(R.id.unread_message);
        contactView = (ImageView) findViewById(R.id.contact);
        // The left offset is DeviceInfo.generalFlagA minus the swipelistview_OffsetLeft dimension,
        // which getDimension returns in pixels.
        listView.setSwipeMode(0);
        // 设置滑动
        listView.setOffsetLeft(DeviceInfo.generalFlagA - getResources().getDimension(R.dimen.swipelistview_OffsetLeft));
        // swipeListener is a field initialised when the object is constructed, so it already
        // exists by the time this runs.
        listView.setSwipeListViewListener(swipeListener);
    }

    @Override
    protected void initProgressManager() {
        // The manager switches between these four containers, showing the list, the empty view,
        // the loading view or the error view.
        listContainer = (ViewGroup) findViewById(R.id.messageList);
        emptyContainer = (ViewGroup) findViewById(R.id.empty_container);
        progressContainer = (ViewGroup) findViewById(R.id.progress_container);
        errorContainer = (ViewGroup) findViewById(R.id.error_container);
        progressManager = new ShowProgressErrorEmptyManager(context, listContainer, emptyContainer,
                progressContainer, errorContainer);
        progressManager.setErrorView(R.layout.error_view);
        progressManager.setEmptyView(R.layout.empty_view);
        progressManager.setProgressView(R.layout.progress_loading_view, "信息刷新中");
        errorClickListener = new ShowProgressErrorEmptyManager.ErrorViewOnClickListener() {
            @Override
            public void onErrorViewClick() {
                // Tapping the error view puts the loading view back in its place.
                progressManager.showProgress(false, false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 1000);
            }
        };
        progressManager.setErrorViewOnClickListener(errorClickListener);

    }

    /**
     * 初始化监听器
     */
    @Override
    protected void setListeners() {
        funView.setOnClickListener(this);
        followView.setOnClickListener(this);
        searchView.setOnClickListener(this);
        contactView.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, UserZoneActivity.class);
                // position indexes contacts directly, so row order must match the list order. The
                // cast is needed to pick the Serializable overload of putExtra.
                intent.putExtra("userInfo", (Serializable) contacts.get(position));
                startActivity(intent);
            }
        });
    }

    /**
     * Counts come from the sizes of the in-memory FriendList, so friendList must already be
     * loaded. For example, 12 fans gives the label "粉丝（12）".
     */
    final void updateCounts() {
        followCount = friendList.getFollows().size();
        fansCount = friendList.getFans().size();
        fansNameText.setText("粉丝（" + fansCount + "）");
        followNameText.setText("关注（" + followCount + "）");
    }

    /**
     * type uses the codes SubContactActivity reads from "contactType": 1 for follows and 2 for
     * fans, as passed from onClick.
     */
    private void openSubContact(String actionbarTitle, int type) {
        Intent i = new Intent(context, SubContactActivity.class);
        i.putExtra("actionbarTitle", actionbarTitle);
        i.putExtra("contactType", type);
        startActivity(i);
    }

    /**数据库中获取新粉丝条数
     * 并显示、隐藏badge
     */
    final void updateUnreadBadge() {
        List<UserInfo> unreadMessages =
                ContactDatabaseHelper.getHelper(context).queryNewFans(currentUserId);
        // The badge shows how many rows queryNewFans returns for the current user; no rows hides
        // it.
        if (unreadMessageText != null && unreadMessages.size() > 0) {
            setBadgeCount(unreadMessageText, unreadMessages.size());
        } else {
            unreadMessageText.setVisibility(View.GONE);
        }
    }

    /**
     * Counts from 1 to 99 show as the number, above 99 as "99+" (150 shows "99+"), and 0 or
     * negative hides the badge.
     */
    public void setBadgeCount(TextView tv, int count) {
        if (count > 0 && count <= 99) {
            tv.setText(String.valueOf(count));
            tv.setVisibility(View.VISIBLE);
        } else if (count > 99) {
            tv.setText("99+");
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        XmppBroadcastReceiver.mListeners.remove(this);
    }

    @Override
    public void onClick(View v) {
        // The search case records an analytics event before it opens SearchActivity.
        switch (v.getId()) {
            case R.id.contact:
                openContactManagement();
                break;

            case R.id.search_view:
                MobclickAgent.onEvent(context, Constants.MaiDian.CONTACT_SEARCH);
                startActivity(new Intent(this, SearchActivity.class));
                break;

            case R.id.fun_view:
                openSubContact("粉丝", 2);
                break;

            case R.id.follow_view:
                openSubContact("关注", 1);
                break;

        }
    }

    private void openContactManagement() {
        // Refreshes over HTTP, not through loadContacts. Unlike loadData, it keeps the friends in
        // the order received, and on success it also recomputes the badge.
        ContactManager.getInstance(context).http.requestContacts(new IAsyncHttpResultCallback() {

            @Override
            public void onStart() {
                // updateProgressView is the content view of progressDialog, so it is made visible
                // before showUpdateProgress attaches it.
                updateProgressView.setVisibility(View.VISIBLE);
                showUpdateProgress();
            }

            @Override
            public void onSuccess(Object successObj) {
                updateProgressView.setVisibility(View.GONE);
                hideUpdateProgress();
                friendList = (FriendList) successObj;
                contacts = friendList.getFriends();
                adapter = new ContactAdapter(context, contacts, listView);
                // 3 is the friends type, matching SubContactActivity's contactType code for
                // friends.
                adapter.setContactType(3);
                updateCounts();
                updateUnreadBadge();
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String strMsg, int errorCode) {
                updateProgressView.setVisibility(View.GONE);
                hideUpdateProgress();
                // Response codes that CommonUtils recognises go to the shared handler; any other
                // code sends message 104 with a generic failure text.
                if (CommonUtils.isKnownResponseCode(errorCode)) {
                    handleErrorCode(strMsg, errorCode);
                } else {
                    sendMessage("更新联系人列表失败", 104);
                }
            }
        });
    }

    @Override
    protected void loadData() {
        // onStart does nothing here, so the initial load shows no dialog. On failure only
        // handleErrorCode runs, plus a debug log of any list already loaded.
        ContactManager.getInstance(context).loadContacts(new IAsyncHttpResultCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(Object successObj) {
                hideUpdateProgress();
                friendList = (FriendList) successObj;
                contacts = friendList.getFriends();
                // Reverses the list returned by getFriends in place, so [A, B, C] is shown as [C,
                // B, A].
                Collections.reverse(contacts);
                for (int i = 0; i < contacts.size(); i++) {
                    UIUtil.cancelNotification(context, contacts.get(i).getUserId(), Constants.NotificationType.typeSystem);
                }
                adapter = new ContactAdapter(context, contacts, listView);
                adapter.setContactType(3);
                updateCounts();
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String strMsg, int errorCode) {
                handleErrorCode(strMsg, errorCode);
                if (contacts != null) {
                    LogUtil.logDebug("ContactActivity", "获取联系人失败： " + contacts.size());
                }
            }
        });
    }

    /**
     * Reloads both counts from the database instead of adjusting them, and does nothing when
     * userInfo is null, which is the case when the changed user is not a stored friend. Each long
     * count is cast to int.
     */
    private void refreshCounts(UserInfo userInfo) {
        if (userInfo != null) {
            followCount = (int) ContactDatabaseHelper.getHelper(context)
                            .queryFollowsCount(currentUserId);
            followNameText.setText("关注（" + followCount + "）");
            fansCount = (int) ContactDatabaseHelper.getHelper(context).queryFansCount(currentUserId);
            fansNameText.setText("粉丝（" + fansCount + "）");
        }
    }

    @Override
    public void onNetChange() {
        // Network type 0 sends message 106 to the shared handler. Otherwise the error view is
        // shown unless contacts is loaded and empty; a null contacts also leads to showError.
        if (DeviceInfo.getNetworkType2(context) == 0) {
            handler.sendEmptyMessage(106);
        } else {
            if (contacts != null && contacts.isEmpty()) {
                //  空页面
            } else {
                progressManager.showError();
            }
        }
    }

    /**
     * EventBus delivers this on the main thread. Relation types follow SubContactActivity's
     * contactType: 1 follow, 2 fan, 3 friend. Cases 1–3 and the final notify touch contacts and
     * adapter only after a successful load.
     */
    public void onEventMainThread(EventBusMsgContactChanged e) {
        UserInfo fromDb = ContactDatabaseHelper.getHelper(context).
                queryFriendByUserId(currentUserId, e.getUserInfo().getUserId());
        UserInfo fromHttp = AccountManager.getInstance(context).saveUserInfo(e.getUserInfo(), 1);
        // Branches on the relation type of the user that saveUserInfo returns. Cases 0 and 3
        // recount from the database, while cases 1 and 2 add one to the cached count, so 5 fans
        // become 6.
        switch (fromHttp.getUserRelationType()) {
            case 0:
                refreshCounts(fromDb);
                break;
            case 1:
                if (contacts != null) {
                    // List.remove matches by UserInfo.equals, so the user leaves the friend list
                    // after becoming only a follow.
                    contacts.remove(fromHttp);
                }
                followCount ++;
                followNameText.setText("关注（" + followCount + "）");
                break;
            case 2:
                if (contacts != null) {
                    contacts.remove(fromHttp);
                }
                fansCount ++;
                fansNameText.setText("粉丝（" + fansCount + "）");
                updateUnreadBadge();
                // Resets the cached new-fan count to zero after the badge has been recomputed from
                // the database.
                MessageCountCache.getInstance(context).setNewFanCount(0);
                break;
            case 3:
                // 将新的好友加入到好友列表之中
                if (contacts != null) {
                    // Index 0 puts the new friend at the top, the same end the reversed initial
                    // list shows first.
                    contacts.add(0, fromHttp);
                }
                refreshCounts(fromDb);
                break;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 初始化更新progress dialog
     */
    private void initUpdateDialog() {
        // Creates the dialog only once. The view is inflated without a parent, starts hidden, and
        // is attached to the dialog only when it is shown.
        if (this.progressDialog == null) {
            progressDialog = new Dialog(this, R.style.Transparent_ProgressDialog);
            updateProgressView = LayoutInflater.from(context).inflate(R.layout.progress_contact_update_view, null);
            updateProgressView.setVisibility(View.GONE);
            TextView t = (TextView) updateProgressView.findViewById(R.id.progress_text);
            t.setText("更新中");
        }
    }

    /**
     * 显示更新progress dialog
     */
    final void showUpdateProgress() {
        if (this.progressDialog != null) {
            updateProgressView.setVisibility(View.VISIBLE);
            // The content view is set again on every show.
            progressDialog.setContentView(updateProgressView);
            progressDialog.show();
        }
    }

    /**
     * 隐藏更新progress dialog
     */
    final void hideUpdateProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.cancel();
        }
    }

    /**
     * Swipe handling shared by every row. A closed row is deleted when the adapter flags it for
     * removal, and a negative position is ignored. Starting to open a row closes any other open
     * row, so only one stays open at a time.
     */
    BaseSwipeListViewListener swipeListener = new BaseSwipeListViewListener() {
        @Override
        public void onClosed(int position, boolean fromRight) {
            if (position < 0) {
                return;
            }
            if (adapter.shouldRemove(position)) {
                LogUtil.logDebug("ContactActivity", "Deleting the position..." + position);
                adapter.removeItem(position);
            }
        }

        @Override
        public void onStartOpen(int position, int action, boolean right) {
            listView.closeOpenedItems();
        }

        @Override
        public void onClickFrontView(int position) {
            // Does Nothing
        }

        @Override
        public void onClickBackView(int position) {
            // Does Nothing
        }

        @Override
        public void onDismiss(int[] reverseSortedPositions) {
            adapter.notifyDataSetChanged();
        }
    };

}
