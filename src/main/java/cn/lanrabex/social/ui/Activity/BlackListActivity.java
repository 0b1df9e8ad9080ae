/*
 * Shows the users returned by ContactManager's requestRecommendedUsers call, stored in CommonCache
 * and shown in a SwipeListView through a BlackListAdapter. Closing a swiped row that the adapter
 * marks selected sends updateFriendType for that user and removes the row on success. Tapping a
 * row opens UserZoneActivity. Row positions index CommonCache's list, so the adapter must keep the
 * cache's order. Network changes arrive through XmppBroadcastReceiver's static listener list,
 * which this activity joins in onCreate and leaves in onDestroy.
 */
package cn.lanrabex.social.ui.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.Broadcast.XmppBroadcastReceiver;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.cache.CommonCache;
import cn.lanrabex.social.library.DataCenter.contact.ContactManager;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.library.bean.UserInfoList;
import cn.lanrabex.social.ui.adapter.BlackListAdapter;
import cn.lanrabex.social.ui.widget.swipelistView.BaseSwipeListViewListener;

import java.io.Serializable;
import java.util.Collections;

public class BlackListActivity extends BaseActivity implements XmppBroadcastReceiver.INetChangeListener {

    BlackListAdapter adapter;
    private RelativeLayout blankView;
    /* mark:是否需要使用adapter刷新 */
    boolean needRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_contact);
        context = this;
        // Views are looked up only after setContentView. loadData comes after initProgressManager
        // because its callback uses progressManager.
        initTitle("黑名单");
        initListView();
        initProgressManager();
        loadData();
        // The static listener list would otherwise keep this activity reachable, so onDestroy
        // removes it.
        XmppBroadcastReceiver.mListeners.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        XmppBroadcastReceiver.mListeners.remove(this);
    }

    @Override
    protected void initListView() {
        super.initListView();
        // Needs R.id.black_blank_view in activity_sub_contact. Tapping it re-attaches the adapter,
        // but only when the adapter holds rows.
        blankView = (RelativeLayout) findViewById(R.id.black_blank_view);
        blankView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyAdapter();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("onResume", "onResume");
        // Redraws the existing rows from the adapter's current data.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (CommonCache.getInstance(context).isHasMore()) {
            Log.e("onResume", "onResume1111111");
            // The flag is cleared before reloading, so each time it is set causes one reload.
            CommonCache.getInstance(context).setHasMore(false);
            loadData();
        }
    }

    final void applyAdapter() {
        // Nothing is attached while there is no adapter or it has no rows, so the list keeps
        // whatever adapter it already had.
        if ((adapter == null) || (adapter.getCount() == 0)) {
            return;
        }
        listView.setAdapter(adapter);
    }

    @Override
    protected void loadData() {
        // Every success replaces the cached list and builds a new adapter. Failures go to
        // handleErrorCode, which may log the user out.
        ContactManager.getInstance(context).http.requestRecommendedUsers(new IAsyncHttpResultCallback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Object response) {
                Log.e("BlackListActivity", "bbbbbbbbbbbbbbbbbbbbbbbbbbbb");
                UserInfoList userInfoList = (UserInfoList) response;
                if (null != userInfoList) {
                    Log.e("BlackListActivity", userInfoList.getUsers().size() + "");
                    // The response's users become CommonCache's list, which the swipe callbacks
                    // later index by row position.
                    CommonCache.getInstance(context).setUserInfoList(userInfoList.getUsers());
                    Log.e("BlackListActivity", "getDefriendUsers().size()" + CommonCache.getInstance(context).getUserInfoList().size());
                    adapter = new BlackListAdapter(context, listView);
                    if (CommonCache.getInstance(context).getUserInfoList() == null || CommonCache.getInstance(context).getUserInfoList().size() == 0) {
                        progressManager.showEmpty();
                    } else {
                        // Reversed before the adapter is filled from the same cached list, so
                        // adapter rows and cache entries share one order and a row position also
                        // indexes the cache.
                        Collections.reverse(CommonCache.getInstance(context).getUserInfoList());
                        /* 刷新adapter，注意mark(注意角标是否对应) */
                        if (needRefresh) {
                            // Refreshes in place: the adapter's own list is emptied and refilled
                            // from the cache rather than swapped.
                            adapter.getUsers().clear();
                            adapter.getUsers().addAll(CommonCache.getInstance(context).getUserInfoList());
                            adapter.notifyDataSetChanged();
                            needRefresh = false;
                        } else {
                            // Otherwise the cached list is handed to the adapter, and the adapter
                            // is attached to the list view.
                            adapter.setUsers(CommonCache.getInstance(context).getUserInfoList());
                            listView.setAdapter(adapter);
                        }

                        // The swipe offset is DeviceInfo.generalFlagA minus the
                        // swipelistview_OffsetLeft dimension in pixels.
                        listView.setOffsetLeft(DeviceInfo.generalFlagA - getResources().getDimension(R.dimen.swipelistview_OffsetLeft));
                        listView.setSwipeListViewListener(swipeListener);
                        progressManager.showError();
                        Log.e("BlackListActivity", "cccccccccccccccccccccccccc");

                    }
                }
            }

            @Override
            public void onFailure(String error, int errorCode) {
                // For known codes this shows an alert and schedules logout; other failures are
                // ignored.
                handleErrorCode(error, errorCode);
            }

        });
    }

    @Override
    public void onNetChange() {
        // Network type 0 sends 104 with no text. Any other type re-evaluates the screen state from
        // the cache.
        if (DeviceInfo.getNetworkType2(context) == 0) {
            handler.sendEmptyMessage(104);
        } else {
            updateEmptyState();
        }
    }

    /**
     * 更新空页面
     */
    final void updateEmptyState() {
        // Decides from CommonCache's list, not from the adapter: a null or empty list posts 105
        // (empty view), otherwise 103 is posted.
        if (CommonCache.getInstance(context).getUserInfoList() == null || CommonCache.getInstance(context).getUserInfoList().size() == 0) {
            handler.sendEmptyMessage(105);
        } else {
            handler.sendEmptyMessage(103);
        }
    }

    @Override
    protected void initProgressManager() {
        findContainers();
        progressManager.setErrorView(R.layout.error_view);
        // Inflated here rather than passed by layout id, so that setEmptyIcon can swap its image
        // before the manager takes the view.
        View emptyView = getLayoutInflater().inflate(R.layout.empty_view, null);
        setEmptyIcon(emptyView);
        progressManager.setEmptyView(emptyView);
        progressManager.setProgressView(R.layout.progress_loading_view, "信息刷新中");
        setErrorClickListener();
    }

    BaseSwipeListViewListener swipeListener = new BaseSwipeListViewListener() {

        @Override
        public void onClosed(final int position, boolean fromRight) {
            // Negative positions are ignored, and only rows the adapter reports as selected
            // trigger a server call.
            if (position < 0) return;
            if (adapter.isSelected(position)) {
                // The id and relation type come from the cached list at the row position, which
                // relies on the cache and the adapter being in the same order.
                final long userId = ((UserInfo) CommonCache.getInstance(context).getUserInfoList().get(position)).getUserId();
                final int userChatBean = ((UserInfo) CommonCache.getInstance(context).getUserInfoList().get(position)).getUserRelationType();
                AccountManager.getInstance(context).actionHttp.updateFriendType(userId, userChatBean, new IAsyncHttpResultCallback() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(Object response) {
                        // On success the confirm banner is shown, the row is removed from the
                        // adapter, and the empty or error view is chosen from the cache.
                        sendMessage("解除成功", 107);
                        adapter.removeItem(position);
                        updateEmptyState();
                    }

                    @Override
                    public void onFailure(String error, int errorCode) {
                        LogUtil.logError("BlackListActivity", error);
                        // Shows the error at once as an alert. handleErrorCode then, for known
                        // codes only, shows it again and schedules logout.
                        sendMessage(error, 104);
                        handleErrorCode(error, errorCode);
                    }
                });
            }
        }

        @Override
        public void onDismiss(int[] reverseSortedPositions) {
            // Refreshes the rows after the list view reports dismissed positions.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onStartOpen(int position, int action, boolean right) {
            // Closes any rows already open whenever another row starts opening.
            listView.closeOpenedItems();
        }

        @Override
        public void onClickFrontView(int position) {
            Log.e("onClickFrontView",CommonCache.getInstance(context).getUserInfoList().size()+"");
            Intent intent = new Intent(context, UserZoneActivity.class);
            // Passes the cached UserInfo at that position under "userInfo". The cast needs
            // UserInfo to be Serializable at run time.
            intent.putExtra("userInfo", (Serializable) CommonCache.getInstance(context).getUserInfoList().get(position));
            startActivity(intent);
        }

        @Override
        public void onClickBackView(int position) {

        }

    };

    private void setEmptyIcon(View emptyView) {
        // Needs an ImageView with id R.id.empty_iv in the empty_view layout.
        ImageView iv = (ImageView) emptyView.findViewById(R.id.empty_iv);
        iv.setImageResource(R.drawable.icon_black_list_empty);
    }
}
