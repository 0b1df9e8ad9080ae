/*
 * Shows the host user's list of users who liked them, loaded from LikeDatabaseHelper and shown in
 * reverse query order in a swipe list. Tapping a row opens that user's UserZoneActivity, and a row
 * that closes while pending delete is removed from both the database and the list. The activity
 * keeps one likeUsers list: it refills that list on later resumes and inserts new likes at index
 * 0, then tells the adapter. Leaving by the back button or back key marks each listed like with
 * database state 1 and cancels its notification before finishing. The activity registers for
 * network changes in onCreate and unregisters in onDestroy.
 */
package cn.lanrabex.social.ui.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.Broadcast.XmppBroadcastReceiver;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.database.LikeDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgNewLike;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.Utils.UIUtil;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.ui.adapter.MessageGreetingAdapter;
import cn.lanrabex.social.ui.widget.swipelistView.BaseSwipeListViewListener;
import cn.lanrabex.social.ui.widget.swipelistView.SwipeListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageGreetingActivity extends BaseActivity implements XmppBroadcastReceiver.INetChangeListener {

    SwipeListView messageListView;
    MessageGreetingAdapter messageAdapter;
    LikeDatabaseHelper likeDatabaseHelper;
    List<UserInfo> likeUsers;
    private RelativeLayout blackBlankView;
    /**
     * onCreate already loads the list, so the first onResume skips the reload; later resumes
     * re-query to pick up changes made while the activity was in the background.
     */
    private boolean isFirstResume = true;
    // 列表项滑动回弹，删除，关闭等功能监听
    BaseSwipeListViewListener swipeListener = new BaseSwipeListViewListener() {

        /**
         * 关闭回调：如果 adapter 正在删除该项，则从数据库和列表中删除对应数据项
         */
        @Override
        public void onClosed(int position, boolean fromRight) {

            if (messageAdapter.isPendingDelete(position)) {
                // position indexes likeUsers in display order; the database row is found by host
                // id plus the liked user's _id, and if none is found the list item is still
                // removed.
                UserInfo user = likeDatabaseHelper.queryLikeByUser_id(AccountManager.getInstance(context).getHostUserId(), likeUsers.get(position).get_id());
                if (user != null) {
                    likeDatabaseHelper.deleteLike(user);
                }
                messageAdapter.removeItem(position);
                // Runs after the removal so that deleting the last row switches the page to the
                // empty view.
                updateEmptyState();
                LogUtil.logDebug("MessageGreetingActivity", "删除该赞用户");
            }
        }

        /**
         * *打开回调，以实现其中一个打开，其他的都关闭
         */
        @Override
        public void onStartOpen(int position, int action, boolean fromRight) {
            messageListView.closeOpenedItems();
        }

        /**
         * 点击事件回调
         */
        @Override
        public void onClickFrontView(int position) {
            Intent intent = new Intent(context, UserZoneActivity.class);
            intent.putExtra("userInfo", (Serializable) likeUsers.get(position));
            startActivity(intent);
        }

        /**
         * 背景视图点击回调
         */
        @Override
        public void onClickBackView(int position) {
        }

        /**
         * 用户滑动完删除项之后，该回调是用来处理删除操作结束后的事件
         */
        @Override
        public void onDismiss(int[] reverseSortedPositions) {
            messageAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sub_contact);
        // Must be set before the helper, AccountManager and adapter calls below, which all take
        // context.
        context = this;
        likeDatabaseHelper = LikeDatabaseHelper.getHelper(context);
        likeUsers = likeDatabaseHelper.queryLikeUsers(AccountManager.getInstance(context).getHostUserId());
        // A null query result becomes an empty list so reverse, add(0, …) and the loops elsewhere
        // need no null checks.
        if (likeUsers == null) {
            likeUsers = new ArrayList<>();
        }
        initTitle("赞");
        // initListView must run before initAdapter, which sets the adapter and listener on
        // messageListView; initProgressManager must also run first, because updateEmptyState uses
        // progressManager.
        initListView();
        initProgressManager();
        initAdapter();
        // The listener list is static, so this entry is removed again in onDestroy.
        XmppBroadcastReceiver.mListeners.add(this);
        if (likeUsers != null && likeUsers.size() > 0) {
            for (UserInfo userInfo : likeUsers) {
                // Opening the page clears the typeFollow notification of every liked user already
                // in the list.
                UIUtil.cancelNotification(context, userInfo.getUserId(), Constants.NotificationType.typeFollow);
            }
        }
    }

    @Override
    protected void initListView() {
        messageListView = (SwipeListView) findViewById(R.id.messageList);
        blackBlankView = (RelativeLayout) findViewById(R.id.black_blank_view);
        blackBlankView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the blank area re-attaches the adapter; the null check in bindAdapter
                // never triggers here, since onCreate replaces a null list.
                bindAdapter();
            }
        });
    }

    @Override
    protected void initTitle(String titleString) {
        TextView title_tv = (TextView) findViewById(R.id.title);
        title_tv.setText(titleString);
        ImageView backImageView = (ImageView) findViewById(R.id.btn_back);
        backImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                markAllReadAndFinish();
            }
        });
    }

    /**
     * Rows not found in the database are skipped. Found rows get state 1 and are saved, and finish
     * runs only after every listed user is processed.
     */
    final void markAllReadAndFinish() {
        for (UserInfo userInfo : likeUsers) {
            UIUtil.cancelNotification(context, userInfo.getUserId(), Constants.NotificationType.typeFollow);
            UserInfo user = LikeDatabaseHelper.getHelper(context).queryLikeByUser_id(AccountManager.getInstance(context).getHostUser().getUserInfo().getUserId(), userInfo.get_id());
            if (user != null) {
                user.setDatabaseState(1);
                LikeDatabaseHelper.getHelper(context).updateLike(user);
            }
        }
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.logInfo("MessageGreetingActivity", "onResume");
        if (!isFirstResume) {
            likeUsers.clear();
            likeUsers.addAll(likeDatabaseHelper.queryLikeUsers(AccountManager.getInstance(context).getHostUserId()));
            // Matches the reverse in initAdapter so the order stays the same across resumes: a
            // query returning [A, B, C] is shown as C, B, A.
            Collections.reverse(likeUsers);
            messageAdapter.notifyDataSetChanged();
        }
        // Set after the check so only the very first resume skips the reload.
        isFirstResume = false;
    }

    public void bindAdapter() {
        if (likeUsers == null) {
            return;
        } else {
            messageListView.setAdapter(messageAdapter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        XmppBroadcastReceiver.mListeners.remove(this);
    }

    private void initAdapter() {
        messageAdapter = new MessageGreetingAdapter(context, likeUsers, messageListView);
        // Reverses in place after the adapter is built with the same list, then passes it again
        // through setData, e.g. [A, B, C] becomes [C, B, A].
        Collections.reverse(likeUsers);
        messageAdapter.setData(likeUsers);
        messageListView.setAdapter(messageAdapter);
        messageListView.setOffsetLeft(DeviceInfo.generalFlagA - getResources().getDimension(R.dimen.swipelistview_OffsetLeft));

        messageListView.setSwipeListViewListener(swipeListener);

        if (likeUsers.isEmpty()) {
            handler.sendEmptyMessage(105);
        }
    }

    /**
     * 收到新赞，放置在列表最前面
     */
    public void onEventMainThread(EventBusMsgNewLike newLike) {
        UserInfo userInfo = newLike.getUserInfo();
        // Index 0 is the top of the displayed list, so the newest like appears first.
        likeUsers.add(0, userInfo);
        if (messageAdapter != null) {
            messageAdapter.setData(likeUsers);
        } else {
            initAdapter();
        }
    }

    @Override
    public void onNetChange() {
        // A network type of 0 sends handler message 106; any other value refreshes the empty or
        // error view from the list size.
        if (DeviceInfo.getNetworkType2(context) == 0) {
            handler.sendEmptyMessage(106);
        } else {
            updateEmptyState();
        }
    }

    final void updateEmptyState() {
        // A null or 0-size list shows the empty view; 1 or more items show the error view.
        if (likeUsers == null || likeUsers.size() <= 0) {
            progressManager.showEmpty();
        } else {
            progressManager.showError();
        }
    }

    @Override
    protected void initProgressManager() {
        // findContainers runs first because progressManager is used right after it.
        findContainers();
        progressManager.setErrorView(R.layout.error_view);

        // Inflated without a parent so its image can be set before the view is handed to
        // progressManager.
        View emptyContainer = getLayoutInflater().inflate(R.layout.empty_view, null);

        setEmptyImage(emptyContainer);
        progressManager.setEmptyView(emptyContainer);

        progressManager.setProgressView(R.layout.progress_loading_view, "信息刷新中");

        setErrorClickListener();
    }

    private void setEmptyImage(View emptyContainer) {
        ImageView signImage = (ImageView) emptyContainer.findViewById(R.id.empty_iv);

        signImage.setImageResource(R.drawable.icon_liked_users_empty);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the first event of a held back key; returning true consumes it, and
        // markAllReadAndFinish does the finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            markAllReadAndFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
