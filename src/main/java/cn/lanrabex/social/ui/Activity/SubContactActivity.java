/*
 * Lists one relation group of the user's contacts, chosen by the contactType extra that
 * ContactActivity.openSubContact passes together with a title: 1 for follows, 2 for fans, 3 for
 * friends. loadData fetches the FriendList through ContactManager, picks the matching list,
 * reverses it and binds a ContactAdapter, or shows the empty view when the list is missing or
 * empty. Contact-change events then add or remove users in that list and switch between the empty
 * and list states. The activity listens for network changes from onCreate until onDestroy.
 */
package cn.lanrabex.social.ui.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.Broadcast.XmppBroadcastReceiver;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.contact.ContactManager;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgContactChanged;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.UIUtil;
import cn.lanrabex.social.library.bean.FriendList;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.ui.adapter.ContactAdapter;
import cn.lanrabex.social.ui.widget.swipelistView.BaseSwipeListViewListener;

import java.util.Collections;
import java.util.List;

/**
 * 粉丝或关注的联系人列表
 */
public class SubContactActivity extends BaseActivity implements XmppBroadcastReceiver.INetChangeListener {

    /**
     * Defaults to 0 when the extra is missing. No case in onSuccess matches 0, so contacts stays
     * null and the empty view is shown.
     */
    int contactType;
    List<UserInfo> contacts;
    ContactAdapter adapter;

    /**
     * 创建
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_contact);
        context = this;
        Intent intent = getIntent();
        contactType = intent.getIntExtra("contactType", 0);
        String actionbarTitle = intent.getStringExtra("actionbarTitle");
        initTitle(actionbarTitle);
        initViews();
        setListeners();
        // Runs after contactType is read, because setEmptyIcon chooses the empty-state image from
        // it.
        initProgressManager();
        loadData();
        XmppBroadcastReceiver.mListeners.add(this);
        if ((contacts != null) && (contacts.size() > 0)) {
            for (int i = 0; i < contacts.size(); i++) {
                UIUtil.cancelNotification(context, contacts.get(i).getUserId(), Constants.NotificationType.typeSystem);
            }
        }
    }

    /**
     * 初始化控件
     */
    @Override
    protected void initViews() {
        super.initViews();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, UserZoneActivity.class);
                intent.putExtra("userInfo", contacts.get(position));
                startActivity(intent);
            }
        });
        listView.setSwipeMode(0);
        // 设置滑动
        listView.setOffsetLeft(DeviceInfo.generalFlagA - getResources().getDimension(R.dimen.swipelistview_OffsetLeft));
        listView.setSwipeListViewListener(swipeListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        XmppBroadcastReceiver.mListeners.remove(this);
    }

    @Override
    protected void loadData() {
        ContactManager.getInstance(context).loadContacts(new IAsyncHttpResultCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(Object successObj) {
                FriendList friendList = (FriendList) successObj;
                // 构造对应的数据
                switch (contactType) {
                    case 1:
                        contacts = friendList.getFollows();
                        break;
                    case 2:
                        contacts = friendList.getFans();
                        break;
                    case 3:
                        contacts = friendList.getFriends();
                        break;
                }
                // 构造联系人页面
                if (contacts != null && !contacts.isEmpty()) {
                    // Reverses the chosen list in place so the first entry shown is the last one
                    // received.
                    Collections.reverse(contacts);
                    for (int i = 0; i < contacts.size(); i++) {
                        UIUtil.cancelNotification(context, contacts.get(i).getUserId(), Constants.NotificationType.typeSystem);
                    }
                    adapter = new ContactAdapter(context, contacts, listView);
                    adapter.setContactType(contactType);
                    listView.setAdapter(adapter);
                    progressManager.showError();
                } else {
                    // 空页面
                    progressManager.showEmpty();
                }
            }

            @Override
            public void onFailure(String strMsg, int errorCode) {
                handleErrorCode(strMsg, errorCode);
            }
        });
    }

    @Override
    public void onNetChange() {
        // Type 0 sends message 106 to the handler. Otherwise a missing or empty list shows the
        // empty view, and a loaded list shows showError.
        if (DeviceInfo.getNetworkType2(context) == 0) {
            handler.sendEmptyMessage(106);
        } else {
            if (contacts == null || contacts.isEmpty()) {
                //  空页面
                progressManager.showEmpty();
            } else {
                progressManager.showError();
            }
        }
    }

    /**
     * Saves the changed user, then prepends it if its relation type equals this screen's
     * contactType, or removes it otherwise. For example, on the fan screen (2) an event with type
     * 1 removes that user, and if it was the only fan the empty view appears. A null list also
     * counts as empty.
     */
    public void onEventMainThread(EventBusMsgContactChanged e) {
        UserInfo userInfo = e.getUserInfo();
        AccountManager.getInstance(context).saveUserInfo(userInfo, 1);
        boolean isEmpty = false;
        if (contacts != null) {
            if (contactType == userInfo.getUserRelationType()) {
                // userInfo在这个activity之中展示
                contacts.add(0, userInfo);
            } else {
                contacts.remove(userInfo);
                if (contacts.isEmpty()) {
                   isEmpty = true;
                }
            }
        } else {
            isEmpty = true;
        }
        if (isEmpty) {
            //  空页面
            progressManager.showEmpty();
        } else {
            progressManager.showError();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void initProgressManager() {
        findContainers();
        progressManager.setErrorView(R.layout.error_view);
        // The empty view is inflated here rather than by id so its icon can be changed before the
        // manager takes it.
        View emptyview = getLayoutInflater().inflate(R.layout.empty_view, null);
        setEmptyIcon(emptyview);
        progressManager.setEmptyView(emptyview);
        progressManager.setProgressView(R.layout.progress_loading_view, "信息刷新中");
        setErrorClickListener();
    }

    /**
     * Type 2 gets the fans icon and type 1 the follows icon; friends and any other type keep the
     * layout's default image.
     */
    private void setEmptyIcon(View emptyview) {
        ImageView emptyIcon = (ImageView) emptyview.findViewById(R.id.empty_iv);
        if (contactType == 2) {
            emptyIcon.setImageResource(R.drawable.icon_funs_empty);
        } else if (contactType == 1) {
            emptyIcon.setImageResource(R.drawable.icon_follows_empty);
        }
    }

    /**
     * Same swipe behaviour as ContactActivity: a closed row is deleted when the adapter flags it,
     * and opening one row closes any other.
     */
    BaseSwipeListViewListener swipeListener = new BaseSwipeListViewListener() {
        @Override
        public void onClosed(int position, boolean fromRight) {
            if (adapter.shouldRemove(position)) {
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
