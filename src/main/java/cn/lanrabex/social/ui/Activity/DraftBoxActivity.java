/*
 * Shows the host user's saved drafts in a swipeable list, read from the draft database, with
 * drafts whose upload status is non-zero placed first and each group ordered newest save time
 * first. When a swipe closes on an item the adapter marks for pending delete, the draft's database
 * row and cover file are removed, and so is its video file unless another draft uses the same
 * path. Leaving by the back button or the back key clears each draft's isNew flag and saves it.
 * The activity adds itself to XmppBroadcastReceiver's listener list in onCreate and removes itself
 * in onDestroy; network changes post handler messages.
 */
package cn.lanrabex.social.ui.Activity;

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
import cn.lanrabex.social.library.DataCenter.database.DraftDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgUploadVideoCallback;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.bean.MyDraft;
import cn.lanrabex.social.ui.adapter.DraftBoxListAdapter;
import cn.lanrabex.social.ui.widget.swipelistView.BaseSwipeListViewListener;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 草稿箱界面
 */
public class DraftBoxActivity extends BaseActivity implements XmppBroadcastReceiver.INetChangeListener {

    DraftBoxListAdapter adapter;
    List<MyDraft> drafts;
    /**
     * Drives the list's swipe behaviour; deletion happens in onClosed, not onDismiss.
     */
    BaseSwipeListViewListener swipeListener = new BaseSwipeListViewListener() {
        @Override
        public void onStartOpen(int position, int action, boolean right) {
            // Closes any row left open before this one starts opening.
            listView.closeOpenedItems();
        }

        @Override
        public void onDismiss(int[] reverseSortedPositions) {
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onClickFrontView(int position) {

        }

        @Override
        public void onClickBackView(int position) {

        }

        @Override
        public void onClosed(int position, boolean fromRight) {
            // Only a valid position the adapter has flagged for pending delete is deleted; any
            // other close is an ordinary swipe back.
            if (position < 0 || !adapter.isPendingDelete(position))
                return;
            //关闭滑动事件触发删除

            MyDraft mLocalVideo = drafts.get(position);
            adapter.removeItem(position);
            if (adapter.getCount() == 0) {
                progressManager.showEmpty();
            }
            // This query runs before deleteMyDraft, so its result still includes this draft. If
            // two drafts share one video path the size is 2, so only the cover file is deleted; a
            // size of 1 also deletes the video.
            List<MyDraft> mylist = DraftDatabaseHelper.getHelper(context).queryMyDraft(mLocalVideo.getVideoPath(), AccountManager.getInstance(context).getHostUser().getUserId());

            File file_cover = new File(mLocalVideo.getCoverPath());
            File file_vedio = new File(mLocalVideo.getVideoPath());

            // 删除数据库、本地文件
            DraftDatabaseHelper.getHelper(context).deleteMyDraft(mLocalVideo);
            if (file_cover.exists()) {
                file_cover.delete();
            }
            if (mylist.size() < 2) {// 仍有其他草稿引用该视频时，不删除本地视频文件。
                if (file_vedio.exists()) {
                    file_vedio.delete();
                }
            }
        }
    };
    private RelativeLayout blankView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_contact);
        // context is set before the setup calls, since they and the database helper use it.
        context = this;
        initTitle("草稿箱");
        initViews();
        initStateViews();
        // Runs after initViews and initStateViews because it needs blankView and progressManager.
        loadData();
        //注册网络监听器
        XmppBroadcastReceiver.mListeners.add(this);
    }

    @Override
    protected void initTitle(String title) {
        super.initTitle(title);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);
        ImageView backView = (ImageView) findViewById(R.id.btn_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears isNew the same way onKeyDown does, then finishes.
                if (drafts != null && drafts.size() > 0) {
                    for (MyDraft i : drafts) {
                        if (i.getIsNew() == 1) {
                            i.setIsNew(0);
                            DraftDatabaseHelper.getHelper(context).updateMyDraft(i);
                        }
                    }
                }

                MobclickAgent.onEvent(context, Constants.MaiDian.eventCode3501);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener list is static, so without this removal the destroyed activity would still
        // get network callbacks.
        XmppBroadcastReceiver.mListeners.remove(this);
    }

    @Override
    protected void initViews() {
        super.initViews();
        blankView = (RelativeLayout) findViewById(R.id.black_blank_view);
        blankView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the same adapter again makes the list rebuild its rows.
                DraftBoxActivity.this.refreshAdapter();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreate's loadData always creates an adapter, so this reload also runs on the first
        // resume. The list and adapter are dropped before querying the database again.
        if(adapter !=null){
            drafts = null;
            adapter = null;
            loadData();
        }
    }

    final void refreshAdapter() {
        if (adapter != null) {
            listView.setAdapter(adapter);
        }
    }

    /**
     * 加载数据
     */
    @Override
    protected void loadData() {
        drafts = queryDrafts();
        // An adapter is made even with no drafts, so later code that reads adapter finds one.
        adapter = new DraftBoxListAdapter(context, listView, blankView);
        if (drafts == null || drafts.isEmpty()) {
            progressManager.showEmpty();
        } else {
            adapter.setData(drafts);
            listView.setAdapter(adapter);
            // The left offset is DeviceInfo.generalFlagA less the swipelistview_OffsetLeft
            // dimension.
            listView.setOffsetLeft(DeviceInfo.generalFlagA - getResources().getDimension(R.dimen.swipelistview_OffsetLeft));
            listView.setSwipeListViewListener(swipeListener);
            progressManager.showError();
        }
    }

    public List<MyDraft> queryDrafts() {
        List<MyDraft> draftsList = new ArrayList<>();
        List<MyDraft> list = DraftDatabaseHelper.getHelper(context).queryMyDrafts(AccountManager.getInstance(context).getHostUserId());
        // Returns null rather than an empty list; loadData and sendListStateMessage check for
        // null.
        if (list.size() == 0)
            return null;
        // Drafts are split by upload status so each group can be sorted on its own.
        List<MyDraft> statusOrzero = new ArrayList<>();// 上传状态为0
        List<MyDraft> statusOrn = new ArrayList<>();// 上传状态不为0
        for (MyDraft mytv : list) {
            if (mytv.getUploadStatus() == 0) {
                statusOrzero.add(mytv);
            } else {
                statusOrn.add(mytv);
            }
        }
        // 列表排序
        Collections.sort(statusOrn, new FileComparator());
        // Non-zero statuses go first. For example, A(status 0, time 5), B(status 2, time 3) and
        // C(status 1, time 9) give C, B, A.
        draftsList.addAll(statusOrn);

        Collections.sort(statusOrzero, new FileComparator());
        draftsList.addAll(statusOrzero);

        return draftsList;
    }

    @Override
    public void onNetChange() {
        // A network type of 0 posts message 104; any other type posts a message chosen by whether
        // drafts exist.
        if (DeviceInfo.getNetworkType2(context) == 0) {
            handler.sendEmptyMessage(104);
        } else {
            sendListStateMessage();
        }
    }

    private void sendListStateMessage() {
        // Message 105 is sent when there are no drafts and 103 when there are some.
        if (drafts == null || drafts.size() <= 0) {
            handler.sendEmptyMessage(105);
        } else {
            handler.sendEmptyMessage(103);
        }
    }


    protected void initStateViews() {
        initProgressManager();
        progressManager.setErrorView(R.layout.error_view);
        // Inflated with no parent so the progress manager can attach it.
        View empty_view = this.getLayoutInflater().inflate(R.layout.empty_view, null);
        setEmptyImage(empty_view);
        progressManager.setEmptyView(empty_view);
        progressManager.setProgressView(R.layout.progress_loading_view, "信息刷新中");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 means a held key does not write the flags again; the event still
        // reaches super so the normal back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (drafts != null && drafts.size() > 0) {
                for (MyDraft i : drafts) {
                    if (i.getIsNew() == 1) {
                        i.setIsNew(0);
                        DraftDatabaseHelper.getHelper(context).updateMyDraft(i);
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setEmptyImage(View empty_view) {
        ImageView imageView = (ImageView) empty_view.findViewById(R.id.empty_iv);
        imageView.setImageResource(R.drawable.icon_draftbox_empty);
    }

    // 根据时间进行降序排序

    public class FileComparator implements Comparator {
        @Override
        public int compare(Object arg0, Object arg1) {
            return compareSaveTime((MyDraft) arg0, (MyDraft) arg1);
        }

        public int compareSaveTime(MyDraft user1, MyDraft user2) {
            // Explicit comparisons instead of subtraction keep the sign right for large time
            // values; a later save time sorts first.
            if (user1.getSaveTime() > user2.getSaveTime()) {
                return -1;
            } else if (user1.getSaveTime() < user2.getSaveTime()) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    public void onEventMainThread(EventBusMsgUploadVideoCallback eventBusMsg) {
        // An upload callback with no video reloads everything; otherwise the empty view shows only
        // if the adapter has no rows.
        if (eventBusMsg.getVideo() == null) {
            loadData();
        } else {
            if (adapter.getCount() == 0) {
                progressManager.showEmpty();
            }
        }

    }
}
