/*
 * Shows the videos of one topic, passed in the Intent as a TopicBean, and fetches them page by
 * page by cursor through ContactManager's HTTP client. One item at a time plays in the shared
 * VideoPlayer. onCreate builds the views and starts the first-page fetch. Each onResume puts the
 * user's own entries for this topic from VideoRepeater on top, and appendVideos then either
 * replaces the list or adds a further page. The scroll listener requests the next page at the end
 * of the list, detaches the player when its row scrolls away, and on idle plays the row crossing a
 * fixed vertical line. Player state changes come back through videoPlayerStateChanged and
 * handler8, which update the current item's cover and progress views.
 */
package cn.lanrabex.social.ui.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.cache.VideoRepeater;
import cn.lanrabex.social.library.DataCenter.contact.ContactManager;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.settings.SettingsManager;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.Utils.UIUtil;
import cn.lanrabex.social.library.bean.TopicBean;
import cn.lanrabex.social.library.bean.UserInfoAttention;
import cn.lanrabex.social.library.bean.Video;
import cn.lanrabex.social.library.bean.VideoAndUser;
import cn.lanrabex.social.library.bean.VideoAndUserList;
import cn.lanrabex.social.ui.adapter.NewsAdapter;
import cn.lanrabex.social.ui.listener.VideoPlayerStateChangedCallback;
import cn.lanrabex.social.ui.widget.NearItemView;
import cn.lanrabex.social.ui.widget.NewsListView;
import cn.lanrabex.social.ui.widget.NewsRefreshableView;
import cn.lanrabex.social.ui.widget.PraiseShareView;
import cn.lanrabex.social.ui.widget.VideoPlayer;
import cn.lanrabex.social.video.record.activity.VideoRecorderActivity;

import com.devspark.appmsg.AppMsg;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Lists the videos of one topic; the user's own pending entries for the topic are shown on top.
 */
public class VideoListActivity extends BaseActivity implements View.OnClickListener, VideoPlayerStateChangedCallback, NewsRefreshableView.PullToRefreshListener {
    private TextView titleView3;
    /**
     * Taken from the Intent's TopicBean. It is used in every fetch request, for matching the
     * pending entries in VideoRepeater, as the string extra for the recorder, and to clear those
     * entries in onDestroy.
     */
    private long topicId;
    private String topicDescription;
    private TopicBean topic = null;

    /**
     * Copied on every onScroll call so that playCenteredVideo can turn visible child index i into
     * the list position firstVisibleIndex + i.
     */
    int firstVisibleIndex;
    int visibleItemCount;

    /**
     * Holds the loaded items plus the paging state. Begin is the cursor for the next page, and
     * finish stops further load-more requests. Its inner list is the same object handed to
     * newsAdapter, so it is changed in place and never replaced.
     */
    VideoAndUserList videoList;
    Activity context4;
    AccountManager accountManager;
    private int imageWidth;
    private int imageHeight;
    /**
     * List position of the item the player is attached to, with header rows counted, or -1 when
     * there is none. It is reset to -1 on pause and when that row scrolls out of view.
     */
    protected int playingPosition = -1;
    /**
     * Set when loadTopicVideos inserts pending entries. The next first-page load then keeps those
     * entries instead of clearing the whole list, and resets this flag.
     */
    private boolean skipNextClear;
    protected VideoPlayer videoPlayer;
    PraiseShareView praiseShareView;
    /**
     * Lets the scroll listener have only one load-more request in flight. Both callbacks clear it.
     */
    boolean loadingMore = false;
    String logTag = "VideoListActivity";
    private View footerView;
    private View noVideoHintView;
    NearItemView currentItemView;
    protected int shortAnimTime;
    protected Handler handler8;
    protected ProgressBar loadingProgress;
    protected TextView loadHintText;
    NewsRefreshableView refreshableView;
    ImageView firstJoinImage;
    /**
     * Set by onRefresh while a load-more is in flight. That request's result is then dropped
     * instead of being appended after the refreshed first page.
     */
    boolean ignoreNextLoad = false;
    Dialog progressDialog;

    /**
     * Video ids of pending entries already put on top. They stop loadTopicVideos from inserting
     * the same entry again on a later onResume, and they tell appendVideos which entries to keep.
     */
    private ArrayList<Integer> addedVideoIds = new ArrayList<Integer>();

    NewsAdapter newsAdapter;
    NewsListView newsListView;
    /**
     * Given to the adapter in bindListeners. A share click opens the share panel on the clicked
     * item, and a more click does nothing here.
     */
    private OnTopicItemContentClickListener contentClickListener = new OnTopicItemContentClickListener() {

        @Override
        public void onItemShareClick(NearItemView v, Video video) {
            praiseShareView.showShare(v);
        }

        @Override
        public void onItemMoreClick(Video video) {
        }
    };
    private TextView takePartInButton;


    /**
     * The order below matters. initViews8 creates newsAdapter and the footer, the optional header
     * is added, and only then is the adapter set on the list. The list data and the first fetch
     * come last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        accountManager = AccountManager.getInstance(this);

        Intent intent = getIntent();
        // The "topic" extra is required, since getTopicId is called on it at once.
        topic = (TopicBean) intent.getSerializableExtra("topic");
        topicId = topic.getTopicId();
        topicDescription = topic.getDescribes();

        context4 = this;
        // Items are square: the width comes from DeviceInfo.generalFlagA and the height is set to
        // the same value.
        imageWidth = DeviceInfo.generalFlagA;
        imageHeight = imageWidth;
        shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        initHandler();
        initViews8();

        // A header is added only for a description that is not blank. It goes in before
        // setAdapter. When present, it shifts every adapter index by one, which handler8 subtracts
        // again through getHeaderViewsCount.
        if (topicDescription != null && topicDescription.trim().length() > 0) {
            View headView = LayoutInflater.from(context4).inflate(R.layout.topic_list_header, null);
            TextView description = (TextView) headView.findViewById(R.id.topic_list_header_des);
            description.setText(topicDescription);
            newsListView.addHeaderView(headView);
        }
        newsListView.setAdapter(newsAdapter);
        bindListeners();

        progressDialog = new Dialog(context4, R.style.Transparent_ProgressDialog);
        progressDialog.setContentView(R.layout.progress_loading_view);

        // The list starts empty and marked finished, so the scroll listener asks for no further
        // page before the first response arrives. appendVideos later copies begin and finish from
        // the server.
        videoList = new VideoAndUserList();
        videoList.setBegin(0);
        videoList.setFinish(true);
        videoList.setVideos(new ArrayList<VideoAndUser>());
        // The adapter gets this same list instance. Later adds, removes and clears show up after
        // notifyDataSetChanged.
        newsAdapter.setVideoList(videoList.getVideos());
        loadInitialVideos();
    }

    /**
     * Runs on every onResume. It returns without changes when the network check fails or
     * VideoRepeater has no list. Each bean whose topic ids contain this topicId as a string, and
     * whose video id is not yet in addedVideoIds, is wrapped with the host user's info and
     * inserted at index 0. With beans A then B both matching, the list becomes [B, A, ...].
     */
    private void loadTopicVideos() {

        if (!UIUtil.checkNetworkAvailable(context4)){
            return;
        }
        if (VideoRepeater.getInstance(context4).getActivityBeans() == null ){
            return;
        }
        if (VideoRepeater.getInstance(context4).getActivityBeans().size() > 0) {
            for (int i = 0; i < VideoRepeater.getInstance(context4).getActivityBeans().size(); i++) {
                if(VideoRepeater.getInstance(context4).getActivityBeans().get(i).getTopicIds().contains(String.valueOf(topicId))
                        && !addedVideoIds.contains(VideoRepeater.getInstance(context4).getActivityBeans().get(i).getVideo().getVideoId())){
                    VideoAndUser videoAndUser = new VideoAndUser();
                    videoAndUser.setVideo(VideoRepeater.getInstance(context4).getActivityBeans().get(i).getVideo());
                    videoAndUser.setUser(AccountManager.getInstance(context4).getHostUser().getUserInfo());
                    videoList.getVideos().add(0,videoAndUser);
                    LogUtil.logInfo(logTag,"参与videoId = " +VideoRepeater.getInstance(context4).getActivityBeans().get(i).getVideo().getVideoId());
                    addedVideoIds.add(VideoRepeater.getInstance(context4).getActivityBeans().get(i).getVideo().getVideoId());
                    // Protects these top entries from the clear that the next first-page
                    // appendVideos would otherwise do.
                    skipNextClear = true;
                    LogUtil.logDebug(logTag, "video pic url = " + VideoRepeater.getInstance(context4).getActivityBeans().get(i).getVideo().getVideoPicUrl());
                }
            }
            // Notifies once after the loop, even when nothing new matched.
            newsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Back logs an analytics event and finishes. Take part logs another event and opens the
     * recorder with this topic id as the string extra "topic_ids".
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                MobclickAgent.onEvent(context4, Constants.MaiDian.eventCode3101);
                finish();
                break;
            case R.id.take_part_in:
                MobclickAgent.onEvent(context4, Constants.MaiDian.eventCode3106);
                Intent intent = new Intent(context4, VideoRecorderActivity.class);
                intent.putExtra("topic_ids",String.valueOf(topicId));
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void initHandler() {
        // Message 401 comes from videoPlayerStateChanged on player state 1 and plays the video at
        // playingPosition. Message 402 shows msg.obj as an alert when it is a non-empty string.
        handler8 = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 401:
                        if (null == videoList) {
                            return;
                        }
                        if (videoList.getVideos() != null && videoList.getVideos().size() > 0) {

                            // Turns the list position into an adapter index by subtracting the
                            // header rows: with one header and playingPosition 3, adapter item 2
                            // is played. It plays only while that index is below the adapter
                            // count.
                            if (playingPosition - newsListView.getHeaderViewsCount() < newsAdapter.getCount()) {
                                videoPlayer.playVideo(
                                        newsAdapter.getVideoAndUser(playingPosition - newsListView.getHeaderViewsCount()).getVideo());
                            }

                        }
                        break;
                    case 402:
                        if (null != msg.obj && ((String) msg.obj).length() > 0) {
                            AppMsg.makeText(context4, (String) msg.obj, AppMsg.STYLE_ALERT).show();
                        }
                        break;
                }
            }
        };
    }

    private void initViews8() {
        titleView3 = (TextView) findViewById(R.id.title);

        //设置为居中显示
        final int statusBarHeight = ((WindowManager) context4.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth()/2 - 20;
        titleView3.setWidth(statusBarHeight);
        titleView3.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView3.setText(topic.getTopicName());


        takePartInButton = (TextView) findViewById(R.id.take_part_in);
        takePartInButton.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);

        refreshableView = (NewsRefreshableView) findViewById(R.id.content_container);
        refreshableView.setRefreshListener(this);

        videoPlayer = VideoPlayer.getInstance(context4);
        praiseShareView = new PraiseShareView(context4);
        refreshableView.setShareView(praiseShareView);
        newsListView = (NewsListView) findViewById(R.id.news_list);
        newsListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        newsListView.setShareView(praiseShareView);
        praiseShareView.setAnchorView(newsListView);
        // The footer holds the load progress, the hint text and the no-video hint. All three start
        // hidden, and footer dividers are turned off.
        footerView = LayoutInflater.from(context4).inflate(R.layout.near_loading_footer, null);
        loadingProgress = (ProgressBar) footerView.findViewById(R.id.progress_bar);
        loadHintText = (TextView) footerView.findViewById(R.id.loadHint);
        loadingProgress.setVisibility(View.INVISIBLE);
        loadHintText.setVisibility(View.INVISIBLE);

        noVideoHintView = footerView.findViewById(R.id.no_video_card_hint);
        noVideoHintView.setVisibility(View.GONE);
        newsListView.addFooterView(footerView);
        newsListView.setFooterDividersEnabled(false);

        // Created here but attached to the list only in onCreate, after the optional header.
        newsAdapter = new NewsAdapter(context4);
        newsAdapter.setItemSize(imageWidth, imageHeight);
        initFirstJoinHint();
    }

    /**
     * The hint image shows only while accountManager.isShakeEnabled() is true. Tapping it hides
     * the image and turns that flag off.
     */
    private void initFirstJoinHint() {
        firstJoinImage = (ImageView) findViewById(R.id.img_first_join);
        Bitmap bmImage = decodeRawBitmap(context4, R.drawable.icon_first_join);
        firstJoinImage.setImageBitmap(bmImage);
        if (accountManager.isShakeEnabled()) {
            firstJoinImage.setVisibility(View.VISIBLE);
            firstJoinImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    firstJoinImage.setVisibility(View.GONE);
                    accountManager.setShakeEnabled(false);
                }
            });
        } else {
            firstJoinImage.setVisibility(View.GONE);
        }
    }

    public Bitmap decodeRawBitmap(Context context, int resId) {
        // RGB_565 uses two bytes per pixel and has no alpha. The purgeable and input-shareable
        // options let the platform reclaim the pixel memory on versions that honour them.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        // 获取资源图片
        InputStream is = context.getResources().openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
        // A failed close is ignored, and the decoded bitmap is still returned.
        try {
            is.close();
        } catch (IOException e) {
        }
        return bitmap;
    }

    private void bindListeners() {
        newsAdapter.setTopicItemClickListener(contentClickListener);

        newsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Every scroll state change is passed on to newsListView.setTouchMode.
                newsListView.setTouchMode(scrollState);
                // Once scrolling stops, the row at the vertical line is chosen for playback.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    LogUtil.logError(logTag,"scrollState == SCROLL_STATE_IDLE");
                    playCenteredVideo();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                firstVisibleIndex = firstVisibleItem;
                VideoListActivity.this.visibleItemCount = visibleItemCount;
                if (videoList == null || videoList.getVideos() == null) {
                    return;
                }

                // The visible range is firstVisibleItem through firstVisibleItem +
                // visibleItemCount - 1. With first 4 and count 3, rows 4 to 6 are visible, so a
                // player at position 7 is detached and playingPosition becomes -1.
                if (playingPosition != -1 && (firstVisibleItem > playingPosition || playingPosition > (firstVisibleItem + visibleItemCount - 1))) {//页面不可见，退出播放
                    videoPlayer.detachFromItem();
                    playingPosition = -1;
                }
                // More pages are requested only while the server has not reported the end, and
                // only when DeviceInfo reports a network.
                if (!videoList.isFinish()) {
                    if (!DeviceInfo.isNoNetwork(context4)) {
                        loadingProgress.setVisibility(View.VISIBLE);
                        loadHintText.setVisibility(View.INVISIBLE);
                        // A load-more is triggered when first + count equals the number of loaded
                        // videos. For example, with 20 videos, first 17 and count 3, the next page
                        // is fetched from videoList.getBegin().
                        if (videoList.getVideos().size() > 0 && firstVisibleItem + visibleItemCount == videoList.getVideos().size()) {
                            if (!loadingMore) {
                                loadingMore = true;
                                fetchVideos(videoList.getBegin(), new IAsyncHttpResultCallback() {
                                            @Override
                                            public void onStart() {

                                            }

                                            @Override
                                            public void onSuccess(Object object) {
                                                // A refresh happened while this page was loading, so
                                                // the page is dropped and both flags are reset.
                                                if (ignoreNextLoad) {//被中断
                                                    loadingMore = false;
                                                    ignoreNextLoad = false;
                                                } else {
                                                    // Passing true appends to the list without clearing
                                                    // it and without auto-play.
                                                    appendVideos((VideoAndUserList) object, true);
                                                    loadingMore = false;
                                                }
                                            }

                                            @Override
                                            public void onFailure(String desc, int rspCode) {
                                                // The error goes to handleErrorCode, and loadingMore
                                                // is released so a later scroll can try again.
                                                handleErrorCode(desc, rspCode);
                                                loadingMore = false;
                                                if (ignoreNextLoad) {//被中断
                                                    loadingMore = false;
                                                    ignoreNextLoad = false;
                                                }
                                            }
                                        }
                                );
                            }
                        }
                    }
                }
            }
        });

        newsListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks on header rows return early, as do positions above the adapter count.
                if (position < newsListView.getHeaderViewsCount() || position > newsAdapter.getCount()) {
                    return;
                }
                NearItemView v = null;
                // Expects each row to be a LinearLayout whose second child is a RelativeLayout
                // holding the NearItemView. If there are several, the last one found is used.
                RelativeLayout layout = (RelativeLayout) ((LinearLayout) view)
                        .getChildAt(1);
                for (int i = 0; i < layout.getChildCount(); i++) {
                    if (layout.getChildAt(i) instanceof NearItemView) {
                        v = (NearItemView) layout.getChildAt(i);
                        videoPlayer.attachToItem(v);
                    }
                }
                // A click on another item moves playingPosition to it and attaches the player. A
                // click on the same item pauses or resumes it, or restarts the video through
                // playVideo when it is neither playing nor paused.
                if (position < newsAdapter.getCount() + newsListView.getHeaderViewsCount()) {
                    if (playingPosition != position) {
                        playingPosition = position;
                        videoPlayer.attachToItem(v);
                    } else if (videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                    } else if (videoPlayer.isPaused()) {
                        videoPlayer.start();
                    } else {
                        videoPlayer.playVideo(v.getVideo());
                    }
                    currentItemView = v;
                }
            }
        });
    }

    /**
     * 界面恢复正常状态时， 自动播放页面上最居中的视频
     */
    final void playCenteredVideo() {
        // Runs only with auto-play on. A visible child is at the line when its top is at or above
        // half of DeviceInfo.generalFlagB and its bottom is below it. For example, with
        // generalFlagB 1000 the line is at 500, so a child at index 1 spanning 420 to 780, with
        // firstVisibleIndex 5, becomes position 6. The player attaches to that child unless it is
        // already the playing one.
        if(SettingsManager.getInstance(context4).shouldAutoPlay()) {
            int i = 0;
            while (i < visibleItemCount) {
                if ((newsListView.getChildAt(i).getTop() <= DeviceInfo.generalFlagB / 2)
                        && (newsListView.getChildAt(i).getBottom() > DeviceInfo.generalFlagB / 2)) {
                    if (playingPosition != (firstVisibleIndex + i)) {
                        NearItemView v = null;
                        RelativeLayout layout = (RelativeLayout) ((LinearLayout) newsListView
                                .getChildAt(i)).getChildAt(1);
                        for (int j = 0; j < layout.getChildCount(); j++) {
                            if (layout.getChildAt(j) instanceof NearItemView) {
                                v = (NearItemView) layout.getChildAt(j);
                                videoPlayer.attachToItem(v);
                                currentItemView = v;
                                playingPosition = (firstVisibleIndex + i);
                                break;
                            }
                        }
                    }
                }
                i++;
            }
        }
    }

    @Override
    public void onResume() {
        LogUtil.logError(logTag,"onResume  ==  ");
        super.onResume();
        MobclickAgent.onPageStart("VideoListActivity");
        // Registers the callback again, since onPause removes it.
        videoPlayer.setStateCallback(this);
        // UserInfoAttention.userInfo is a static hand-off. When it is set, its relation type is
        // copied onto every loaded item by that user. It is then set to null so the change is
        // applied once.
        if (UserInfoAttention.userInfo != null) {
            if (videoList != null) {
                for (VideoAndUser videoAndUser : videoList.getVideos()) {
                    if (videoAndUser.getUser().getUserId() == UserInfoAttention.userInfo.getUserId()) {
                        videoAndUser.getUser().setUserRelationType(UserInfoAttention.userInfo.getUserRelationType());
                        newsAdapter.notifyDataSetChanged();
                    }
                }
            }
            UserInfoAttention.userInfo = null;
        }
        // Merges pending entries again on each resume, so items added while away appear on top.
        loadTopicVideos();
    }

    /**
     * Returns without feedback when the network check fails. The footer progress is shown only
     * when nothing is loaded yet. On success, appendVideos with false replaces the list. If
     * loadTopicVideos put entries on top before the response arrives, skipNextClear keeps them.
     */
    private void loadInitialVideos() {

        if (!UIUtil.checkNetworkAvailable(context4)) {
            return;
        }
        if (videoList == null || videoList.getVideos() == null || videoList.getVideos().size() == 0) {
            loadingProgress.setVisibility(View.VISIBLE);
            loadHintText.setVisibility(View.INVISIBLE);
            noVideoHintView.setVisibility(View.GONE);
        }
        fetchVideos(0,
                new IAsyncHttpResultCallback() {
                    @Override
                    public void onStart() {
                    }
                    @Override
                    public void onSuccess(Object object) {
                        appendVideos((VideoAndUserList) object, false);
                    }

                    @Override
                    public void onFailure(String desc, int rspCode) {
                        handleErrorCode(desc, rspCode);
                        // The failure text goes into the footer only when the list is empty, so
                        // loaded items are not covered by an error.
                        if (videoList == null || videoList.getVideos() == null || videoList.getVideos().size() == 0) {
                            loadingProgress.setVisibility(View.INVISIBLE);
                            loadHintText.setVisibility(View.VISIBLE);
                            loadHintText.setText(desc);
                        }
                    }
                }
        );
    }

    @Override
    public void onStart() {
        LogUtil.logError(logTag,"onStart  ==  ");
        super.onStart();
    }

    @Override
    public void onPause() {
        LogUtil.logError(logTag,"onPause  ");
        super.onPause();
        MobclickAgent.onPageEnd("VideoListActivity");
        NewsListView.endFling(newsListView);
        if (praiseShareView != null) {
            praiseShareView.detach();
        }
        if (videoPlayer != null) {
            videoPlayer.detachFromItem();
            videoPlayer.setStateCallback(null);
        }
        playingPosition = -1;
    }

    @Override
    public void onStop() {
        LogUtil.logError("", "onStop  ==  " );
        super.onStop();
    }

    @Override
    public void onDestroy() {
        LogUtil.logError("", "onDestroy  ==  " );
        // 清空已添加到话题顶部发布的内容
        VideoRepeater.getInstance(context4).clearTopic(topicId);
        super.onDestroy();
    }

    /**
     * Cursor 0 asks for the first page. Later pages pass the begin value stored from the previous
     * response. The request type is "topic" with this topicId.
     */
    private void fetchVideos(int cursor, IAsyncHttpResultCallback callback) {
        ContactManager.getInstance(context4).http.requestVideoAndUsers(cursor,"topic",topicId,callback);
    }

    /**
     * withScrollListener false means a first-page result, from the first load or a refresh, which
     * replaces the list. True means a load-more page, which is appended. A null response changes
     * nothing, not even the footer.
     */
    private void appendVideos(final VideoAndUserList videoAndUserList, final boolean withScrollListener) {
        if (videoAndUserList != null) {
            if (!withScrollListener) {
                // A first-page load replaces the list, except right after loadTopicVideos put the
                // user's pending entries on top. In that case only those entries are kept, once,
                // and the flag is reset.
                if (!skipNextClear) {
                    if (videoList.getVideos() != null) {
                        videoList.getVideos().clear();
                    }
                    addedVideoIds.clear();
                } else {
                    // Walks backwards so that a removal does not shift the indexes still to be
                    // checked. With [P, x, y] and P among addedVideoIds, y and then x are removed,
                    // leaving [P].
                    for (int i = videoList.getVideos().size() - 1; i >= 0; i--) {
                        if (!addedVideoIds.contains(videoList.getVideos().get(i).getVideo().getVideoId())) {
                            videoList.getVideos().remove(i);
                        }
                    }
                    skipNextClear = false;
                }
            }

            if (videoAndUserList.getVideos() != null) {
                videoList.getVideos().addAll(videoAndUserList.getVideos());
                // Begin and finish come from the response, so the next load-more continues at the
                // server's cursor.
                videoList.setBegin(videoAndUserList.getBegin());
                videoList.setFinish(videoAndUserList.isFinish());
                newsAdapter.notifyDataSetChanged();
                // The 300 ms delay lets the list lay out the new rows before child 0 is read. Only
                // first-page loads with auto-play on then attach the player. The instanceof checks
                // skip a top row that does not have the item layout.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!withScrollListener && SettingsManager.getInstance(context4).shouldAutoPlay()) {
                            if (newsListView.getChildAt(0) instanceof LinearLayout) {
                                LinearLayout root = (LinearLayout) newsListView
                                        .getChildAt(0);
                                if (root.getChildAt(1) instanceof RelativeLayout) {
                                    RelativeLayout layout = (RelativeLayout) root
                                            .getChildAt(1);
                                    for (int i = 0; i < layout.getChildCount(); i++) {
                                        if (layout.getChildAt(i) instanceof NearItemView) {
                                            NearItemView itemView = (NearItemView) layout.getChildAt(i);
                                            videoPlayer.attachToItem(itemView);
                                            currentItemView = itemView;
                                        }
                                    }
                                    // Set whenever the top row is a LinearLayout with a
                                    // RelativeLayout child, even if no NearItemView was found in
                                    // it.
                                    playingPosition = 0;
                                }
                            }
                        }
                    }
                }, 300);
            }

            // Once the server reports the end, the footer swaps its progress for the end text.
            if (videoList.isFinish()) {
                loadingProgress.setVisibility(View.INVISIBLE);
                loadHintText.setVisibility(View.VISIBLE);
                loadHintText.setText("没有更多内容了");
            }
        }
    }

    @Override
    public void videoPlayerStateChanged(int playerState) {
        switch (playerState) {
            case 1:
                handler8.sendEmptyMessage(401);
                break;
            case 2:
                if (currentItemView != null) {
                    currentItemView.getProgressBar().setVisibility(
                            View.VISIBLE);
                }
                break;
            case 3:
                if (currentItemView != null) {
                    currentItemView.getCoverImage().setVisibility(View.INVISIBLE);
                    currentItemView.getProgressBar().setVisibility(
                            View.INVISIBLE);
                }
                break;
            case 5:
                if (currentItemView != null) {
                    currentItemView.getCoverImage().setVisibility(View.VISIBLE);
                    currentItemView.getProgressBar().setVisibility(
                            View.VISIBLE);
                }
                AppMsg.makeText(context4, "网络好像不太好", AppMsg.STYLE_ALERT).show();
                break;
            default:
                if (currentItemView != null) {
                    currentItemView.getCoverImage().setVisibility(View.VISIBLE);
                    currentItemView.getProgressBar()
                            .setVisibility(View.VISIBLE);
                    currentItemView.getProgressNumText().setVisibility(View.GONE);
                    currentItemView.getVideoCardText().setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        if (!UIUtil.checkNetworkAvailable(context4)) {
            refreshableView.resetState();
        }else {
            ignoreNextLoad = loadingMore;
            handler8.post(new Runnable() {
                public void run() {
                    fetchVideos(0, new IAsyncHttpResultCallback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(Object object) {
                            appendVideos((VideoAndUserList) object, false);
                            refreshableView.resetState();
                        }

                        @Override
                        public void onFailure(String desc, int rspCode) {
                            handleErrorCode(desc, rspCode);
                            refreshableView.resetState();
                            if (videoList == null || videoList.getVideos() == null
                                    || videoList.getVideos().size() == 0) {
                                loadingProgress.setVisibility(View.INVISIBLE);
                                loadHintText.setVisibility(View.VISIBLE);
                                loadHintText.setText(desc);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * The adapter reports share and more clicks on a topic item through this interface.
     */
    public interface OnTopicItemContentClickListener {
        void onItemShareClick(NearItemView v, Video video);

        void onItemMoreClick(Video video);
    }


}
