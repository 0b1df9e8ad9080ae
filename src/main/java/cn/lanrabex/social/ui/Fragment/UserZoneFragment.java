/*
 * Shows a user's zone: a profile header, like counts and a scrolling list of that user's videos.
 * It serves either the signed-in host (userType 0) or another user passed in the launching intent
 * (userType 1). onCreateView builds the views and registers on the event bus. onActivityCreated
 * seeds the list from the local video database, then replaces it from the server page by page
 * through loadVideoPage and appendVideos. Scroll, tap and the shared VideoPlayer's state callbacks
 * move playback between rows, tracked by playingPosition and playingItem. VariableRepeater holds
 * locally added videos that are merged onto the top of the host's list.
 */
package cn.lanrabex.social.ui.Fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.cache.CommonCache;
import cn.lanrabex.social.library.DataCenter.database.DraftDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.database.FaceMainDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.database.VideoDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgRefreshUserInfo;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgUploadVideoCallback;
import cn.lanrabex.social.library.DataCenter.eventbus.core.EventBus;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.settings.SettingsManager;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.CommonUtils;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.Utils.UIUtil;
import cn.lanrabex.social.library.Utils.VideoUpdateTimeComparator;
import cn.lanrabex.social.library.bean.MyDraft;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.library.bean.UserInfoAttention;
import cn.lanrabex.social.library.bean.UserVideoList;
import cn.lanrabex.social.library.bean.Video;
import cn.lanrabex.social.ui.Activity.BaseActivity;
import cn.lanrabex.social.ui.Activity.ChatMainActivity;
import cn.lanrabex.social.ui.Activity.DraftBoxActivity;
import cn.lanrabex.social.ui.Activity.HomepageActivity;
import cn.lanrabex.social.ui.Activity.SettingMainActivity;
import cn.lanrabex.social.ui.Activity.UserProfileActivity;
import cn.lanrabex.social.ui.Activity.UserZoneActivity;
import cn.lanrabex.social.ui.adapter.UserZoneAdapter;
import cn.lanrabex.social.ui.listener.VideoPlayerStateChangedCallback;
import cn.lanrabex.social.ui.widget.GAlertDialog;
import cn.lanrabex.social.ui.widget.NearItemView;
import cn.lanrabex.social.ui.widget.PraiseShareView;
import cn.lanrabex.social.ui.widget.RefreshableView;
import cn.lanrabex.social.ui.widget.UserZoneListView;
import cn.lanrabex.social.ui.widget.VideoPlayer;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetDialog;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetItem;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetStyle;
import cn.lanrabex.social.video.record.activity.VideoRecorderActivity;

import com.devspark.appmsg.AppMsg;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("ValidFragment")
public class UserZoneFragment extends Fragment implements OnClickListener, VideoPlayerStateChangedCallback {

    private View rootView;
    RefreshableView refreshableView;
    PraiseShareView praiseShareView;
    protected UserZoneListView listView;
    protected UserZoneAdapter adapter;
    protected VideoPlayer videoPlayer;
    /**
     * Width in pixels of each list card; itemHeight is set equal to it in onCreateView, so cards
     * are square.
     */
    protected int itemWidth;
    protected int itemHeight;
    /**
     * List position of the row the player is attached to, counted with header rows included; -1
     * means no row. It is reset to -1 when the row scrolls away, on pause and after a delete.
     */
    protected int playingPosition = -1;
    protected NearItemView playingItem;
    protected Handler handler;
    private View noVideoView;
    private TextView noVideoTitleText;

    protected ProgressBar loadProgress;
    protected TextView loadHintText;
    protected TextView backButton;
    protected TextView settingButton;
    protected TextView draftBoxButton;
    protected ImageView draftBoxIcon;
    protected ImageView likeButton;
    protected ImageView followButton;
    private View topInfoView;
    private ImageView photoView;
    private ImageView editIcon;
    private TextView nameText, ageText, constellationText, descriptionText;
    private ImageView sexIcon;
    private View sexBackground;
    private TextView selfLikeLabel;
    TextView otherLikeCountText, selfLikeCountText;
    /**
     * Last values reported by onScroll; playVisibleItem uses them to map child index i to list
     * position firstVisibleItem + i.
     */
    int firstVisibleItem, visibleItemCount;
    private NearItemView headerNearItem;
    /**
     * True while a load-more request is in flight, so onScroll does not start a second request for
     * the same offset.
     */
    boolean loadingMore = false;
    /**
     * Set by a pull-to-refresh that finishes while a load-more is still running; the load-more
     * callback then drops its page, because refresh has already replaced the list.
     */
    boolean refreshing = false;
    private View loadingFooter;

    UserInfo userInfo;
    UserVideoList videoList;
    Dialog progressDialog;
    /**
     * One-shot flag set in onActivityCreated for another user's zone with auto-play on; onResume
     * consumes it to start the header card.
     */
    private boolean autoPlayCard;
    /**
     * Playback offset handed over in the intent extra "userPlayerSeek"; it is applied only when
     * the header card (position 0) starts through handler message 401.
     */
    int playerSeekPosition;
    Activity activity;

    private Video videoCard;
    private DisplayImageOptions imageOptions;
    private LinearLayout selfLikeLayout;
    private RelativeLayout otherLikeLayout;
    /**
     * 0 selects the host's own zone and 1 another user's zone; most branches below test only these
     * two values.
     */
    protected int userType = 0;

    /**
     * The no-argument form keeps userType at 0, giving the host's own zone.
     */
    public UserZoneFragment() {
        super();
    }

    @SuppressLint("UserZoneFragment")
    public UserZoneFragment(int type) {
        super();
        userType = type;
    }

    public ImageView getPhotoView() {
        return photoView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.myzoom_fragment, null);
        activity = getActivity();
        // The host zone reads the account manager's host user; another user's zone reads the
        // serialized UserInfo and seek offset from the activity intent, so that intent must carry
        // the "userInfo" extra.
        if (userType == 0) {
            userInfo = AccountManager.getInstance(activity).getHostUser().getUserInfo();
        } else {
            userInfo = (UserInfo) activity.getIntent().getSerializableExtra("userInfo");
            playerSeekPosition = activity.getIntent().getIntExtra("userPlayerSeek", 0);
        }
        refreshableView = (RefreshableView) rootView.findViewById(R.id.content_container);


        // Cards are square: the height copies the width taken from DeviceInfo.generalFlagA.
        itemWidth = DeviceInfo.generalFlagA;
        itemHeight = itemWidth;
        // Order matters: initListViews creates the views and adapter that bindListeners attaches
        // listeners to, and the handler must exist before any player callback posts message 401.
        initHandler();
        initListViews();
        bindListeners();
        // The draft marker appears only in the host's own zone, and only when hasUnuploadedDraft
        // finds a matching draft; onResume repeats this check.
        if (hasUnuploadedDraft() && userType == 0) {
            draftBoxIcon.setVisibility(View.VISIBLE);
        } else {
            draftBoxIcon.setVisibility(View.GONE);
        }
        // Registration is paired with the unregister in onDestroy; the two onEventMainThread
        // methods receive the bus messages.
        EventBus.getDefault().register(this);
        // One shared loading dialog; setVideoCard and deleteVideo show it in onStart and dismiss
        // it on success or failure.
        progressDialog = new Dialog(activity, R.style.Transparent_ProgressDialog);
        progressDialog.setContentView(R.layout.progress_loading_view);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list starts as finished at offset 0, so onScroll's load-more branch stays off until
        // appendVideos copies the server's finish flag.
        videoList = new UserVideoList();
        videoList.setBegin(0);
        videoList.setFinish(true);
        // Cached videos for this user come from the local database and are ordered by update time,
        // so the list shows something before the network answers. A null result becomes an empty
        // list, so later code can call getVideos() without a null check.
        List<Video> videos = VideoDatabaseHelper.getHelper(activity).queryVideos(userInfo.getUserId());
        if (videos != null) {
            if (videos.size() > 0) {
                //按时间排序
                Collections.sort(videos, new VideoUpdateTimeComparator());
            }
            videoList.setVideos(videos);
        } else {
            videoList.setVideos(new ArrayList<Video>());
        }
        adapter.setVideos(videoList.getVideos());
        // The network load runs after the adapter has the cached list; a successful first page
        // replaces that list through appendVideos(result, false).
        loadVideos();
        // Auto-play of the header card is armed only when viewing another user and the auto-play
        // setting is on; the flag is cleared when onResume starts the card.
        if (userType == 1
                && SettingsManager.getInstance(activity).shouldAutoPlay()
                ) {
            autoPlayCard = true;
        }
    }

    private void initHandler() {
        // The handler is created on the thread that runs onCreateView, so player callbacks routed
        // through it act on views from that thread.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Message 401 is sent from videoPlayerStateChanged when the player reports
                    // state 1; it starts the video that belongs to playingPosition.
                    case 401: {
                        if (userType == 1) {
                            // In another user's zone, position 0 is the header card. The card
                            // comes from userInfo, not the adapter, and the intent's seek offset
                            // is applied first if it is non-zero.
                            if (playingPosition == 0) {
                                if (playerSeekPosition != 0) {
                                    videoPlayer.setSeekPosition(playerSeekPosition);
                                }
                                videoPlayer.playVideo(userInfo.getVideoCard());
                            } else if (playingPosition > 0) {
                                if ((videoList != null && videoList.getVideos() != null)
                                        && videoList.getVideos().size() > 0 && (playingPosition - listView.getHeaderViewsCount()) < adapter.getCount()) {
                                    videoPlayer.playVideo(adapter.getVideo(playingPosition - listView.getHeaderViewsCount()));
                                }
                            }
                        } else {
                            // The host zone never adds a header, so the list position is used
                            // directly as the adapter index.
                            if (videoList != null && videoList.getVideos() != null && videoList.getVideos().size() > 0 && playingPosition < adapter.getCount()) {
                                videoPlayer.playVideo(adapter.getVideo(playingPosition));
                            }
                        }

                        break;
                    }
                    // Message 402 shows its String payload as an alert; a null or empty payload is
                    // ignored.
                    case 402: {
                        if (msg.obj != null && ((String) msg.obj).length() > 0) {
                            AppMsg.makeText(activity, (String) msg.obj, AppMsg.STYLE_ALERT).show();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }

        };
    }

    /**
     * Like controls are looked up in rootView and profile views in topInfoView, so topInfoView
     * must be assigned before this runs, as initListViews does.
     */
    public void initUserSpaceViews() {
        selfLikeLayout = (LinearLayout) rootView.findViewById(R.id.user_space_like_self);
        otherLikeLayout = (RelativeLayout) rootView.findViewById(R.id.user_space_like_oth);
        otherLikeCountText = (TextView) rootView.findViewById(R.id.user_space_top_likenum_oth);
        selfLikeCountText = (TextView) rootView.findViewById(R.id.user_space_top_likenum_self);
        likeButton = (ImageView) rootView.findViewById(R.id.user_space_top_likebtn_oth);
        selfLikeLabel = (TextView) rootView.findViewById(R.id.user_space_top_liketext_self);

        photoView = (ImageView) topInfoView.findViewById(R.id.user_space_photo);
        editIcon = (ImageView) topInfoView.findViewById(R.id.user_space_icon_edit);
        nameText = (TextView) topInfoView.findViewById(R.id.user_space_name);
        sexIcon = (ImageView) topInfoView.findViewById(R.id.user_space_sex);
        ageText = (TextView) topInfoView.findViewById(R.id.user_space_age);
        sexBackground = topInfoView.findViewById(R.id.user_space_sex_bg);
        constellationText = (TextView) topInfoView.findViewById(R.id.user_space_constellation);
        descriptionText = (TextView) topInfoView.findViewById(R.id.user_space_userDescript);

        // The rounding radius is half the photo dimension, so a square avatar shows as a circle.
        // The stub image covers loading and failure, and the empty image covers a missing URL.
        int photoSize = activity.getResources().getDimensionPixelSize(R.dimen.userinfo_photo_size);
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub).showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(
                R.drawable.ic_stub).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(
                new RoundedBitmapDisplayer(photoSize / 2))
                .build();
    }

    private void initListViews() {
        // topInfoView is assigned before initUserSpaceViews, which looks up the profile views
        // inside it.
        topInfoView = rootView.findViewById(R.id.user_space_top_info);
        initTopBarViews();
        initUserSpaceViews();
        videoPlayer = VideoPlayer.getInstance(activity);
        praiseShareView = new PraiseShareView(activity);
        listView = (UserZoneListView) rootView.findViewById(R.id.userSpaceList);
        // The praise/share popup is anchored to the list and shared with both the refreshable
        // container and the list view.
        praiseShareView.setAnchorView(listView);
        refreshableView.setShareView(praiseShareView);
        listView.setVisibility(View.VISIBLE);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setPraiseShareView(praiseShareView);
        // In another user's zone the follow button belongs to the hosting activity, so the
        // activity must be a UserZoneActivity whenever userType is 1.
        if (userType == 1) {
            followButton = ((UserZoneActivity) activity).getAddButton();
        }
        if (userType == 1) {
            initHeaderNearItem();
            // The header card is added only when the user has a video card. Otherwise the header
            // count is 0, which the playback code and the onResume auto-play check rely on.
            if (userInfo.getVideoCard() != null) {
                listView.addHeaderView(headerNearItem);
            }
        }
        loadingFooter = LayoutInflater.from(activity).inflate(R.layout.near_loading_footer, null);
        // Progress and hint views live in the footer layout; both start invisible until a load
        // shows them.
        loadProgress = (ProgressBar) loadingFooter.findViewById(R.id.progress_bar);
        loadHintText = (TextView) loadingFooter.findViewById(R.id.loadHint);
        loadHintText.setVisibility(View.INVISIBLE);
        loadProgress.setVisibility(View.INVISIBLE);
        noVideoView = rootView.findViewById(R.id.no_video_card_list_item_self);
        // The empty view stays hidden until bindUserInfo or appendVideos decides whether there is
        // anything to show.
        noVideoView.setVisibility(View.GONE);
        noVideoTitleText = (TextView) noVideoView.findViewById(R.id.no_video_card_list_title_other);
        listView.setFooterDividersEnabled(false);
        adapter = new UserZoneAdapter(activity);
        // The adapter uses item mode 1 for another user's videos and mode 0 for the host's.
        if (userType == 1) {
            adapter.setItemMode(1);
        } else {
            adapter.setItemMode(0);
        }
        adapter.setItemSize(itemWidth, itemHeight);
        listView.setAdapter(adapter);
    }

    private void initTopBarViews() {
        backButton = (TextView) rootView.findViewById(R.id.user_space_top_back);
        settingButton = (TextView) rootView.findViewById(R.id.user_space_top_set);
        draftBoxButton = (TextView) rootView.findViewById(R.id.user_space_top_dbox);
        draftBoxIcon = (ImageView) rootView.findViewById(R.id.user_space_top_dbox_icon);
    }

    public void initHeaderNearItem() {
        // Builds the header card at the same square size as list rows, with a grey cover and a
        // visible play button until the player state changes them.
        headerNearItem = new NearItemView(activity);
        headerNearItem.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
        headerNearItem.inflateUserInfo();
        headerNearItem.showBottomInfo(userType);
        headerNearItem.getCoverImage().setImageResource(R.color.color_a6a7a7);
        headerNearItem.getPlayButton().setVisibility(View.VISIBLE);
    }

    /**
     * Rebinds like counts, profile and control visibility from the current userInfo. It is called
     * on resume and after each fresh user detail arrives, so it must handle either zone type.
     */
    final void refreshUserViews() {
        otherLikeCountText.setText(CommonUtils.formatCount(userInfo.getLikeTotalNum()));
        selfLikeCountText.setText(CommonUtils.formatCount(userInfo.getLikeTotalNum()));
        bindUserInfo(userInfo, userType);
        // The like icon follows the server's hasLike flag; likeUser sets that flag locally after a
        // successful like.
        if (userInfo.isHasLike()) {
            likeButton.setImageResource(R.drawable.icon_liked);
        } else {
            likeButton.setImageResource(R.drawable.icon_like);
        }


        // Another user's zone shows back, like and follow and hides the settings and draft-box
        // controls. The host zone does the reverse.
        if (userType == 1) {
            draftBoxButton.setVisibility(View.GONE);
            draftBoxButton.setEnabled(false);

            backButton.setVisibility(View.VISIBLE);
            settingButton.setVisibility(View.GONE);

            otherLikeLayout.setVisibility(View.VISIBLE);
            otherLikeCountText.setVisibility(View.VISIBLE);
            selfLikeCountText.setVisibility(View.GONE);
            selfLikeLayout.setVisibility(View.GONE);

            likeButton.setVisibility(View.VISIBLE);
            likeButton.setEnabled(true);
            followButton.setEnabled(true);
            // Relation types 1 and 3 show the unfollow icon and any other value shows follow;
            // onClick and followUser use the same two values.
            if (userInfo.getUserRelationType() == 1
                    || userInfo.getUserRelationType() == 3) {
                followButton.setImageResource(R.drawable.icon_unfollow);
            } else {
                followButton.setImageResource(R.drawable.icon_follow);
            }
        } else {
            selfLikeCountText.setVisibility(View.VISIBLE);
            selfLikeLabel.setVisibility(View.VISIBLE);
            otherLikeCountText.setVisibility(View.GONE);
            selfLikeCountText.setVisibility(View.VISIBLE);

            likeButton.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
            settingButton.setVisibility(View.VISIBLE);
            draftBoxButton.setVisibility(View.VISIBLE);
            draftBoxButton.setEnabled(true);
        }
        // headerNearItem is created only for userType 1, so the header is rebound only in that
        // case.
        if (userType == 1) {
            headerNearItem.bindUserInfoWithMode(userInfo, userType);
        }
    }

    /**
     * Replaces the stored userInfo with data and refreshes the header views; a null argument
     * changes nothing. It is called after every page load and server action, so it also decides
     * between the list and the empty view.
     */
    public void bindUserInfo(UserInfo data, int userType) {
        LogUtil.logError("UserZoneFragment", "updateUserInfo=======");
        if (data != null) {
            this.userInfo = data;
            // Header fields are written only once topInfoView has been found; list and empty-view
            // visibility are still updated without it.
            if (topInfoView != null) {
                nameText.setText(data.getNickName());
                // Ages under 10 get a leading space so one- and two-digit ages line up: 7 shows "
                // 7" and 23 shows "23".
                if (data.getAge() < 10) {
                    ageText.setText(" " + data.getAge());
                } else {
                    ageText.setText(String.valueOf(data.getAge()));
                }
                // Sex value 1 selects the male icon and background, and any other value selects
                // the female ones.
                if (data.getSex() == 1) {
                    sexIcon.setImageResource(R.drawable.male_icon);
                    sexBackground.setBackgroundResource(R.drawable.sex_bg_male);
                } else {
                    sexIcon.setImageResource(R.drawable.female_icon);
                    sexBackground.setBackgroundResource(R.drawable.sex_bg_female);
                }
                ImageLoader.getInstance().displayImage(data.getHeadUrl(), photoView, imageOptions);
                constellationText.setVisibility(View.VISIBLE);
                descriptionText.setVisibility(View.VISIBLE);
                constellationText.setText(data.getConstellation());
                descriptionText.setText(data.getUserDescript());
                if (userType == 1) {
                    otherLikeCountText.setVisibility(View.VISIBLE);
                    otherLikeCountText.setText(CommonUtils.formatCount(data.getLikeTotalNum()));
                    selfLikeLayout.setVisibility(View.GONE);
                    editIcon.setVisibility(View.GONE);
                } else if (userType == 0) {
                    selfLikeLayout.setVisibility(View.VISIBLE);
                    selfLikeCountText.setVisibility(View.VISIBLE);
                    selfLikeCountText.setText(CommonUtils.formatCount(data.getLikeTotalNum()));
                    editIcon.setVisibility(View.VISIBLE);
                }
                // Restores full opacity of name, age and sex icon in case setContentAlpha faded
                // them.
                setContentAlpha(1.0f);
            }
            // For another user, whether the list or the empty view shows depends only on the video
            // card. Without a card, a black empty view is shown with only the other-user title,
            // and the camera icon, hint and own title are hidden.
            if (userType == 1) {
                if (userInfo.getVideoCard() == null) {
                    listView.setVisibility(View.GONE);
                    noVideoView.setVisibility(View.VISIBLE);
                    noVideoView.setBackgroundColor(Color.BLACK);
                    noVideoView.findViewById(R.id.no_video_card_list_camera_iv).setVisibility(View.GONE);
                    noVideoView.findViewById(R.id.no_video_card_list_hint).setVisibility(View.GONE);
                    noVideoView.findViewById(R.id.no_video_card_list_title).setVisibility(View.GONE);
                    loadHintText.setVisibility(View.GONE);
                    noVideoTitleText.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    noVideoView.setVisibility(View.GONE);
                }


            } else {
                if (videoList == null || videoList.getVideos() == null || videoList.getVideos().size() == 0) {
                    LogUtil.logError("UserZoneFragment", "data.getVideoCard() == null=======");
                    listView.setVisibility(View.GONE);
                    noVideoView.setVisibility(View.VISIBLE);
                } else {
                    LogUtil.logError("UserZoneFragment", "data.getVideoCard() != null=======");
                    listView.setVisibility(View.VISIBLE);
                    noVideoView.setVisibility(View.GONE);
                }
            }
            videoCard = data.getVideoCard();

        }

    }

    /**
     * Fades the name, age and sex icon together; alpha is 0 for transparent and 1 for opaque.
     * bindUserInfo resets it to 1.
     */
    public void setContentAlpha(float alpha) {
        ViewHelper.setAlpha(nameText, alpha);
        ViewHelper.setAlpha(ageText, alpha);
        ViewHelper.setAlpha(sexIcon, alpha);
    }

    private void bindListeners() {

        // Settings, like and draft-box clicks all go to this fragment's onClick, which switches on
        // the view id.
        settingButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        draftBoxButton.setOnClickListener(this);
        // The back button is wired only for another user's zone. In the host zone the avatar opens
        // the profile screen, with "from" set to 2 and an analytics event recorded.
        if (userType == 1) {
            backButton.setOnClickListener(this);
        } else {
            getPhotoView().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    MobclickAgent.onEvent(activity, Constants.MaiDian.OPEN_PROFILE);
                    Intent i = new Intent(activity, UserProfileActivity.class);
                    i.putExtra("from", 2);
                    activity.startActivity(i);
                }

            });
        }
        // The camera icon inside the empty view opens the recorder.
        noVideoView.findViewById(R.id.no_video_card_list_camera_iv).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(activity, VideoRecorderActivity.class);
                startActivity(i);
            }
        });
        adapter.setItemContentClickListener(itemClickListener);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The list is told every scroll state; once scrolling settles, auto-play picks the
                // centred row.
                listView.setSlideMode(scrollState);
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    LogUtil.logError("UserZoneFragment", "UserZoneFragment   scrollState == SCROLL_STATE_IDLE");
                    playVisibleItem();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Stored for playVisibleItem, which runs later when the scroll state becomes idle.
                UserZoneFragment.this.firstVisibleItem = firstVisibleItem;
                UserZoneFragment.this.visibleItemCount = visibleItemCount;
                if (videoList != null && videoList.getVideos() != null) {
                    // Detaches the player once its row leaves the visible range. For example, with
                    // rows 4 to 6 visible (first 4, count 3), a playing position of 7 or 3
                    // detaches and resets to -1.
                    if (playingPosition != -1 && (firstVisibleItem > playingPosition || playingPosition > (firstVisibleItem + visibleItemCount - 1))) {
                        videoPlayer.detachFromItem();
                        playingPosition = -1;
                    }
                    // Load-more runs only while the server reports more pages and a network is
                    // present; the progress indicator is shown while it runs.
                    if (!videoList.isFinish() && !DeviceInfo.isNoNetwork(activity)) {
                        loadProgress.setVisibility(View.VISIBLE);
                        loadHintText.setVisibility(View.INVISIBLE);
                        // Triggers when the last loaded video becomes visible. For example, with
                        // 20 videos, first 17 and 3 visible gives 17 + 3 = 20, so the next page is
                        // requested from offset 20. loadingMore blocks repeats until the callback
                        // clears it.
                        if (videoList.getVideos().size() > 0 && firstVisibleItem + visibleItemCount == videoList.getVideos().size()
                                && !loadingMore) {
                            loadingMore = true;
                            loadVideoPage(videoList.getVideos().size(), new IAsyncHttpResultCallback() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onSuccess(Object result) {
                                    // If a refresh finished meanwhile, this page was fetched
                                    // against the old list. It is dropped, and both flags are
                                    // cleared.
                                    if (refreshing) {
                                        loadingMore = false;
                                        refreshing = false;
                                    } else {
                                        appendVideos((UserVideoList) result, true);
                                        loadingMore = false;
                                    }
                                }

                                @Override
                                public void onFailure(String info, int resultCode) {
                                    showResultMessage(info, resultCode);
                                    loadingMore = false;
                                    if (refreshing) {
                                        loadingMore = false;
                                        refreshing = false;
                                    }
                                }
                            });
                        }
                    }
                }
            }

        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or beyond adapter count plus header count (footer rows) are
                // ignored.
                if (position < adapter.getCount() + listView.getHeaderViewsCount()) {
                    // Tapping a new row moves the player there. Tapping the current row pauses it
                    // when playing and resumes it when paused; otherwise the row's video URL is
                    // prepared again.
                    if (playingPosition != position) {
                        playingPosition = position;
                        videoPlayer.attachToItem((NearItemView) view);
                    } else if (videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                    } else if (videoPlayer.isPaused()) {
                        videoPlayer.start();
                    } else {
                        videoPlayer.preparePlay(((NearItemView) view).getVideo().getVideoUrl());
                    }
                    playingItem = (NearItemView) view;
                }
            }

        });
        refreshableView.setRefreshListener(new RefreshableView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                // Runs on the handler so the request starts from the handler's thread. Refresh
                // reloads page 0 and replaces the list.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadVideoPage(0, new IAsyncHttpResultCallback() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(Object result) {
                                appendVideos((UserVideoList) result, false);
                                // If a load-more is still running, refreshing becomes true so that
                                // its callback discards its stale page instead of appending it.
                                refreshing = loadingMore;
                                refreshableView.resetState();
                            }

                            @Override
                            public void onFailure(String info, int resultCode) {
                                refreshableView.resetState();
                                showResultMessage(info, resultCode);
                            }
                        });
                        // The user detail is refetched alongside the list so the like count and
                        // relation stay current; a failure here is ignored silently.
                        AccountManager.getInstance(activity).actionHttp.fetchUserDetail(userInfo.getUserId(), new IAsyncHttpResultCallback() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(Object result) {
                                userInfo = (UserInfo) result;
                                refreshUserViews();
                            }

                            @Override
                            public void onFailure(String info, int resultCode) {
                            }
                        });
                    }
                });
            }

        });
    }

    final void playVisibleItem() {
        // Auto-play applies only to another user's zone and only when the setting is on.
        if (SettingsManager.getInstance(activity).shouldAutoPlay() && userType != 0) {
            // Auto-play the visible item that crosses the vertical middle of the screen
            for (int i = 0; i < visibleItemCount; i++) {
                // Child i is list position firstVisibleItem + i. The row whose top is at or above
                // the midpoint and whose bottom is below it gets the player, unless it is already
                // playing. For example, with first 5, child 1 at top 300 and bottom 900, and a
                // midpoint of 640, position 6 is attached.
                if (listView.getChildAt(i).getTop() <= DeviceInfo.generalFlagB / 2 && listView.getChildAt(i).getBottom() > DeviceInfo.generalFlagB / 2
                        && playingPosition != firstVisibleItem + i) {
                    videoPlayer.attachToItem((NearItemView) listView.getChildAt(i));
                    playingItem = (NearItemView) listView.getChildAt(i);
                    playingPosition = firstVisibleItem + i;
                }
            }
        }
    }

    /**
     * Reports whether any host draft has isNew equal to 1 and uploadStatus equal to 1. The loop
     * does not stop at the first match, but the result is the same.
     */
    public boolean hasUnuploadedDraft() {
        boolean hasDraft = false;
        List<MyDraft> drafts = DraftDatabaseHelper.getHelper(activity).queryMyDrafts(AccountManager.getInstance(activity).getHostUserId());
        for (MyDraft draft : drafts) {
            if (draft.getIsNew() == 1 && draft.getUploadStatus() == 1) {
                hasDraft = true;
            }
        }
        return hasDraft;
    }

    @Override
    public void onResume() {
        LogUtil.logError("UserZoneFragment", "UserZoneFragment  onResume  ==  ");
        super.onResume();
        // The draft marker is re-checked on each resume, so drafts saved in other screens show up
        // on return.
        if (hasUnuploadedDraft() && userType == 0) {
            draftBoxIcon.setVisibility(View.VISIBLE);
        } else {
            draftBoxIcon.setVisibility(View.GONE);
        }
        MobclickAgent.onPageStart("UserZoneFragment");
        if (userType == 0) {
            // With no host account the method returns here, skipping the rebind and the player
            // wiring below.
            if (AccountManager.getInstance(activity).getHostUser() == null) return;
            // The host's info is reloaded from the local database, so edits made in other screens
            // appear.
            userInfo = FaceMainDatabaseHelper.getHelper(activity).queryHostUser().getUserInfo();
            LogUtil.logDebug("UserZoneFragment", "like number is " + userInfo.getLikeTotalNum());


            // Locally added videos missing from the list, matched by id, are inserted at index 0
            // one by one. For example, pending [A, B] with neither present turns [X] into [B, A,
            // X].
            if (VariableRepeater.getVideos() != null && VariableRepeater.getVideos().size() > 0) {
                if (videoList != null) {
                    boolean contain = false;
                    for (int i = 0; i < VariableRepeater.getVideos().size(); i++) {
                        contain = false;
                        for (int j = 0; j < videoList.getVideos().size(); j++) {
                            if (VariableRepeater.getVideos().get(i).getVideoId() == videoList.getVideos().get(j).getVideoId()) {
                                contain = true;
                                break;
                            }
                        }
                        if (!contain) {
                            videoList.getVideos().add(0, VariableRepeater.getVideos().get(i));
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            // The scroll-to-top request is one-shot: it is cleared as soon as it has been applied.
            if (VariableRepeater.needScrollToTop) {
                listView.setSelection(0);
                VariableRepeater.setNeedScrollToTop(false);
            }
        }

        refreshUserViews();
        // The player's callback and share view are bound only while this zone is the visible tab;
        // onPause clears the callback again.
        if (isPlayableTab()) {
            praiseShareView.setUserInfo(userInfo);
            videoPlayer.setStateCallback(this);

            // The header card auto-plays only once, and only when it was actually added and the
            // user still has a card; position 0 is the header row.
            if (autoPlayCard && listView.getHeaderViewsCount() > 0 && userInfo.getVideoCard() != null) {
                autoPlayCard = false;
                videoPlayer.attachToItem(headerNearItem);
                playingItem = headerNearItem;
                playingPosition = 0;
            }
        }
    }

    private void loadVideos() {
        // Nothing is requested without a network. The progress indicator appears only when there
        // is no cached video to show.
        if (UIUtil.checkNetworkAvailable(activity)) {
            if (videoList == null || videoList.getVideos() == null || videoList.getVideos().size() == 0) {
                loadProgress.setVisibility(View.VISIBLE);
                loadHintText.setVisibility(View.INVISIBLE);
                noVideoView.setVisibility(View.GONE);
            }
            // The first page replaces the cached list. On failure, the progress indicator is
            // cleared only when there is still nothing to show.
            loadVideoPage(0, new IAsyncHttpResultCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(Object result) {
                    appendVideos((UserVideoList) result, false);
                }

                @Override
                public void onFailure(String info, int resultCode) {
                    if (videoList == null || videoList.getVideos() == null || videoList.getVideos().size() == 0) {
                        loadProgress.setVisibility(View.INVISIBLE);
                        loadHintText.setVisibility(View.INVISIBLE);
                        loadHintText.setText(info);
                    }
                }
            });
            // Another user's detail is fetched as well, so the header reflects the server rather
            // than the intent's copy.
            if (userType == 1) {
                AccountManager.getInstance(activity).actionHttp.fetchUserDetail(userInfo.getUserId(), new IAsyncHttpResultCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(Object result) {
                        userInfo = (UserInfo) result;
                        refreshUserViews();
                    }

                    @Override
                    public void onFailure(String info, int resultCode) {
                        showResultMessage(info, resultCode);
                    }
                });
            }
        }
    }

    @Override
    public void onStart() {
        LogUtil.logError("UserZoneFragment", "UserZoneFragment  onStart  ==  ");
        super.onStart();
    }

    @Override
    public void onPause() {
        LogUtil.logError("UserZoneFragment", "UserZoneFragment  onPause  ");
        super.onPause();
        MobclickAgent.onPageEnd("UserZoneFragment");
        // Flinging is stopped and the player detached on pause, so playback never continues behind
        // another screen. playingPosition is reset so the next tap attaches fresh.
        UserZoneListView.stopFling(listView);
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
        LogUtil.logError("", "onStop  ==  ");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        LogUtil.logError("", "onDestroy  ==  ");
        // Matches the register in onCreateView.
        EventBus.getDefault().unregister(this);
        super.onDestroy();

    }

    /**
     * begin is the offset into the user's video list: 0 for a first or refreshed load, or the
     * current count for the next page.
     */
    private void loadVideoPage(int begin, IAsyncHttpResultCallback callback) {
        AccountManager.getInstance(activity).actionHttp.fetchVideoList(userInfo.getUserId(), begin, callback);
    }

    /**
     * append false clears the list first (first page or refresh), and true adds after the existing
     * rows. Offset and finish flag are copied only when the page carries a video list, so a page
     * without one leaves load-more state unchanged.
     */
    private void appendVideos(UserVideoList newData, boolean append) {
        if (newData != null) {
            if (!append && videoList.getVideos() != null) {
                videoList.getVideos().clear();
            }
            if (newData.getVideos() != null) {
                videoList.getVideos().addAll(newData.getVideos());
                videoList.setBegin(newData.getBegin());
                videoList.setFinish(newData.isFinish());
            }

            // In the host zone, pending local videos are merged back in after the server page,
            // using the same prepend-if-missing rule as onResume, so a replaced list still shows
            // uploads in progress.
            if (userType == 0) {
                if (VariableRepeater.getVideos() != null && VariableRepeater.getVideos().size() > 0) {
                    if (videoList != null) {
                        boolean contain = false;
                        for (int i = 0; i < VariableRepeater.getVideos().size(); i++) {
                            contain = false;
                            for (int j = 0; j < videoList.getVideos().size(); j++) {
                                if (VariableRepeater.getVideos().get(i).getVideoId() == videoList.getVideos().get(j).getVideoId()) {
                                    contain = true;
                                    break;
                                }
                            }
                            if (!contain) {
                                videoList.getVideos().add(0, VariableRepeater.getVideos().get(i));
                            }
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
            // Rebinding decides again between the list and the empty view now that the row count
            // has changed.
            bindUserInfo(userInfo, userType);
            // When the server reports no more pages, the progress indicator is hidden; the
            // end-of-list hint is shown only if the user has a video card.
            if (videoList.isFinish()) {
                loadProgress.setVisibility(View.INVISIBLE);
                if (userInfo.getVideoCard() != null) {
                    loadHintText.setVisibility(View.VISIBLE);
                    loadHintText.setText("没有更多内容了");
                }
            }
        }
    }

    public boolean isPlayableTab() {
        // && binds tighter than ||, so another user's zone is always playable, and the host zone
        // is playable only inside HomepageActivity while its current tab is 3.
        return userType == 1
                || activity instanceof HomepageActivity
                && ((HomepageActivity) activity).getCurrentTab() == 3;
    }

    @Override
    public void videoPlayerStateChanged(int state) {
        switch (state) {
            case 2:
                if (playingItem != null) {
                    playingItem.getPlayButton().setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                if (playingItem != null) {
                    playingItem.getCoverImage().setVisibility(View.INVISIBLE);
                    playingItem.getPlayButton().setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                handler.sendEmptyMessage(401);
                break;
            case 5:

                if (playingItem != null) {
                    playingItem.getCoverImage().setVisibility(View.VISIBLE);
                    playingItem.getPlayButton().setVisibility(View.VISIBLE);
                }
                AppMsg.makeText(activity, "网络好像不太好", AppMsg.STYLE_ALERT).show();
                break;
            default:
                if (playingItem != null) {
                    playingItem.getCoverImage().setVisibility(View.VISIBLE);
                    playingItem.getPlayButton().setVisibility(View.VISIBLE);
                    playingItem.getPlayButton().setVisibility(View.GONE);
                    playingItem.getProgressBar().setVisibility(View.GONE);
                }
                break;
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Relation types 1 and 3 need a confirmation before unfollowing. The negative button
            // runs followUser(0), and the positive button only closes the dialog. Any other
            // relation follows at once with followUser(1).
            case R.id.user_space_bottombar_add_btn: {
                if (userInfo.getUserRelationType() == 1
                        || userInfo.getUserRelationType() == 3) {
                    new GAlertDialog.Builder(activity).setMessage("是否确定取消关注？").setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            followUser(0);
                        }
                    }).setPositiveButton("取消", null).show();

                } else {
                    followUser(1);
                }
                break;
            }
            case R.id.user_space_bottombar_message_btn: {
                MobclickAgent.onEvent(activity, Constants.MaiDian.SEND_MESSAGE);
                Intent intent = new Intent(activity, ChatMainActivity.class);
                intent.putExtra("userInfo", userInfo);
                startActivity(intent);
                break;
            }
            // Relation type 4 offers only unblocking. Otherwise index 0 opens the report sheet and
            // index 1 the block confirmation.
            case R.id.user_space_bottombar_more_btn: {
                if (userInfo.getUserRelationType() == 4) {
                    ArrayList<ActionSheetItem> item = new ArrayList<ActionSheetItem>();
                    item.add(new ActionSheetItem("取消拉黑", ActionSheetStyle.minor));
                    new ActionSheetDialog.Builder(activity).setTitleStyle(ActionSheetStyle.blocker).setItems(item).setItemClickListener(
                            new ActionSheetDialog.OnActionSheetItemClickListener() {
                                @Override
                                public void onItemClick(int which) {
                                    if (which == 0) {
                                        unblockUser();
                                    }
                                }
                            }).show2();
                } else {
                    ArrayList<ActionSheetItem> item = new ArrayList<ActionSheetItem>();
                    ActionSheetItem report = new ActionSheetItem("举报拉黑", ActionSheetStyle.minor);
                    ActionSheetItem block = new ActionSheetItem("拉黑", ActionSheetStyle.minor);
                    item.add(report);
                    item.add(block);
                    new ActionSheetDialog.Builder(activity).setTitleStyle(ActionSheetStyle.blocker).setItems(item).setItemClickListener(
                            new ActionSheetDialog.OnActionSheetItemClickListener() {
                                @Override
                                public void onItemClick(int which) {
                                    if (which == 0) {
                                        showReportDialog();
                                    } else if (which == 1) {
                                        showBlockDialog();
                                    }

                                }
                            }).show2();
                }
                break;
            }
            case R.id.user_space_top_likebtn_oth: {
                likeUser();
                break;
            }
            case R.id.user_space_top_set: {
                MobclickAgent.onEvent(activity, Constants.MaiDian.OPEN_SETTINGS);
                Intent intent = new Intent(activity, SettingMainActivity.class);
                startActivity(intent);
                break;
            }
            // Back simply finishes the hosting activity.
            case R.id.user_space_top_back: {
                activity.finish();
                break;
            }
            case R.id.user_space_top_dbox: {
                MobclickAgent.onEvent(activity, Constants.MaiDian.OPEN_DRAFT_BOX);
                Intent toDraftBoxActivity = new Intent(activity, DraftBoxActivity.class);
                startActivity(toDraftBoxActivity);
                break;
            }
            default: {
                break;
            }
        }

    }

    private void likeUser() {
        // A user already liked is not sent again and only gets an info message. Otherwise the
        // button is disabled until the request answers, which blocks double likes.
        if (userInfo.isHasLike()) {
            showInfoMessage("每天只能对ta赞一次哦", 104);
        } else {
            likeButton.setEnabled(false);
            AccountManager.getInstance(activity).actionHttp.likeUser(userInfo.getUserId(), new IAsyncHttpResultCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(Object result) {
                    MobclickAgent.onEvent(activity, Constants.MaiDian.LIKE_SUCCESS);
                    // The success result is the new like total as an Integer; both counters, the
                    // stored total and the hasLike flag are updated from it.
                    otherLikeCountText.setText(CommonUtils.formatCount(((Integer) result).intValue()));
                    selfLikeCountText.setText(CommonUtils.formatCount(((Integer) result).intValue()));
                    userInfo.setLikeTotalNum(((Integer) result).intValue());
                    userInfo.setHasLike(true);
                    likeButton.setEnabled(true);
                    likeButton.setImageResource(R.drawable.icon_liked);
                }

                @Override
                public void onFailure(String info, int resultCode) {
                    likeButton.setEnabled(true);
                    showResultMessage(info, resultCode);
                }
            });
        }
    }

    final void showReportDialog() {
        // Builds the four report reasons. The chosen index plus one (1 to 4) is sent as the reason
        // with relation value 1.
        ArrayList<ActionSheetItem> item = new ArrayList<ActionSheetItem>();
        ActionSheetItem hurt = new ActionSheetItem("骚扰消息", ActionSheetStyle.minor);
        ActionSheetItem sex = new ActionSheetItem("色情相关", ActionSheetStyle.minor);
        ActionSheetItem profile = new ActionSheetItem("资料不符", ActionSheetStyle.minor);
        ActionSheetItem advertisement = new ActionSheetItem("垃圾广告", ActionSheetStyle.minor);
        item.add(hurt);
        item.add(sex);
        item.add(profile);
        item.add(advertisement);
        new ActionSheetDialog.Builder(activity).setTitleStyle(ActionSheetStyle.blocker).setItems(item).setItemClickListener(
                new ActionSheetDialog.OnActionSheetItemClickListener() {
                    @Override
                    public void onItemClick(int which) {
                        AccountManager.getInstance(activity).actionHttp.updateFriendRelation(userInfo.getUserId(), 1, which + 1,
                                new IAsyncHttpResultCallback() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onSuccess(Object result) {
                                        // Only a true result counts as a report. Three seconds
                                        // after the message, the cache's hasMore flag is set and
                                        // the activity is closed.
                                        if (((Boolean) result)) {
                                            MobclickAgent.onEvent(activity, Constants.MaiDian.REPORT_SUCCESS);
                                            showInfoMessage("成功举报该用户，我们会尽快处理", 107);
                                            new Handler().postDelayed(new Runnable() {
                                                public void run() {
                                                    CommonCache.getInstance(activity).setHasMore(true);
                                                    activity.finish();
                                                }
                                            }, 3000);
                                        }
                                    }

                                    @Override
                                    public void onFailure(String info, int resultCode) {
                                        showResultMessage(info, resultCode);
                                    }
                                });
                    }
                }).show2();
    }

    final void showBlockDialog() {
        // A single confirm item; picking it sends friend type 6 for this user.
        ArrayList<ActionSheetItem> item = new ArrayList<ActionSheetItem>();
        item.add(new ActionSheetItem("确定拉黑", ActionSheetStyle.minor));
        new ActionSheetDialog.Builder(activity).setTitleStyle(ActionSheetStyle.blocker).setItems(item).setItemClickListener(
                new ActionSheetDialog.OnActionSheetItemClickListener() {
                    @Override
                    public void onItemClick(int which) {
                        if (which == 0) {
                            AccountManager.getInstance(activity).actionHttp.updateFriendType(userInfo.getUserId(), 6,
                                    new IAsyncHttpResultCallback() {
                                        @Override
                                        public void onStart() {

                                        }

                                        @Override
                                        public void onSuccess(Object result) {
                                            if (((Boolean) result)) {
                                                MobclickAgent.onEvent(activity, Constants.MaiDian.BLOCK_SUCCESS);
                                                showInfoMessage("拉黑成功", 107);
                                                // The relation is set to 4 locally, so the more
                                                // button now offers unblocking. The delayed finish
                                                // after 3000 ms checks that value again, so an
                                                // unblock in between (which resets it to 0) keeps
                                                // the screen open.
                                                userInfo.setUserRelationType(4);
                                                new Handler().postDelayed(new Runnable() {
                                                    public void run() {
                                                        if (userInfo.getUserRelationType() == 4) {
                                                            CommonCache.getInstance(activity).setHasMore(true);
                                                            Log.e("finish", "isDefriendUserChange:" + CommonCache.getInstance(activity).isHasMore());
                                                            activity.finish();
                                                        }
                                                    }

                                                }, 3000);
                                            }
                                        }

                                        @Override
                                        public void onFailure(String info, int resultCode) {
                                            showResultMessage(info, resultCode);
                                        }
                                    });
                        }
                    }
                }).show2();

    }

    final void unblockUser() {
        // Sends friend type 2. On a true result the local relation becomes 0, and entries with
        // this user's id are removed from the cached user list.
        AccountManager.getInstance(activity).actionHttp.updateFriendType(userInfo.getUserId(), 2, new IAsyncHttpResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Object result) {
                if (((Boolean) result)) {
                    userInfo.setUserRelationType(0);
                    List<UserInfo> userInfos = CommonCache.getInstance(activity).getUserInfoList();
                    for (int i = 0; i < userInfos.size(); i++) {
                        if (userInfos.get(i).getUserId() == userInfo.getUserId()) {
                            userInfos.remove(i);
                        }
                    }
                }

            }

            @Override
            public void onFailure(String info, int resultCode) {
                showResultMessage(info, resultCode);
            }
        });
    }

    private void followUser(final int state) {
        // state 1 follows and 0 unfollows. The button stays disabled until the request answers.
        followButton.setEnabled(false);
        AccountManager.getInstance(activity).actionHttp.addFriend(userInfo.getUserId(), state, new IAsyncHttpResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Object result) {
                followButton.setEnabled(true);
                // The server returns the updated user, whose relation type decides the icon. It is
                // also published through UserInfoAttention.userInfo for other screens to read.
                userInfo = (UserInfo) result;
                if (userInfo.getUserRelationType() == 1
                        || userInfo.getUserRelationType() == 3) {
                    followButton.setImageResource(R.drawable.icon_unfollow);
                } else {
                    followButton.setImageResource(R.drawable.icon_follow);
                }
                if (state == 1) {
                    MobclickAgent.onEvent(activity, Constants.MaiDian.FOLLOW_SUCCESS);
                    showInfoMessage("关注成功", 107);
                } else {
                    showInfoMessage("取消关注成功", 107);
                }
                UserInfoAttention.userInfo = userInfo;
            }

            @Override
            public void onFailure(String info, int resultCode) {
                showResultMessage(info, resultCode);
                followButton.setEnabled(true);
            }
        });
    }

    /**
     * Passed to the adapter in bindListeners, which calls it from each row's share and more
     * controls.
     */
    private final OnItemContentClickListener itemClickListener = new OnItemContentClickListener() {
        @Override
        public void onItemShareClick(NearItemView item, Video video) {
            praiseShareView.showShare(item);
        }

        @Override
        public void onItemMoreClick(final Video video) {
            ActionSheetItem setVideoCard = null;
            // The "set as video card" entry is offered only for a video whose card flag is 0, so
            // the sheet has either two items or just delete.
            if (video.getVideoIsCard() == 0) {
                setVideoCard = new ActionSheetItem("设为视频名片", ActionSheetStyle.minor);
            }
            ActionSheetItem delete = new ActionSheetItem("删除", ActionSheetStyle.minor);
            ArrayList<ActionSheetItem> items = new ArrayList<ActionSheetItem>();
            if (setVideoCard != null) {
                items.add(setVideoCard);
            }
            items.add(delete);
            MobclickAgent.onEvent(activity, Constants.MaiDian.VIDEO_MORE);
            new ActionSheetDialog.Builder(activity).setTitleStyle(ActionSheetStyle.minor).setItems(items).setItemClickListener(
                    new ActionSheetDialog.OnActionSheetItemClickListener() {
                        public void onItemClick(int which) {
                            // Index 0 means setting the card when that entry exists, and delete
                            // otherwise. For example, for the current card the sheet holds only
                            // delete, so index 0 deletes. Index 1 exists only in the two-item
                            // sheet and always deletes.
                            if (which == 0) {
                                MobclickAgent.onEvent(activity, Constants.MaiDian.VIDEO_MORE_FIRST_OPTION);
                                if (video.getVideoIsCard() == 0) {
                                    setVideoCard(video);
                                } else {
                                    deleteVideo(video);
                                }
                            } else if (which == 1) {
                                MobclickAgent.onEvent(activity, Constants.MaiDian.VIDEO_MORE_DELETE);
                                deleteVideo(video);
                            }
                        }
                    }).show2();
        }
    };

    /**
     * Makes the given video the user's card on the server, then updates the card flags in the list
     * and the header. The dialog is shown in onStart and dismissed on either outcome.
     */
    private void setVideoCard(final Video video) {
        AccountManager.getInstance(activity).zoneHttp.setVideoCard(video.getVideoId(), new IAsyncHttpResultCallback() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onSuccess(Object result) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The previous card is found through the old userInfo, so its flag must be cleared
                // before userInfo is replaced by the result; afterwards getVideoCard() would
                // return the new card.
                video.setVideoIsCard(1);
                for (Video vid : videoList.getVideos()) {
                    if (userInfo.getVideoCard() != null && vid.getVideoId() == userInfo.getVideoCard().getVideoId()) {
                        vid.setVideoIsCard(0);
                    }
                }
                userInfo = (UserInfo) result;
                bindUserInfo(userInfo, userType);
                adapter.notifyDataSetChanged();
                // If the header card (position 0) is playing or paused, it is stopped and
                // restarted with the new card.
                if (playingPosition == 0 && (videoPlayer.isPlaying() || videoPlayer.isPaused())) {
                    MobclickAgent.onEvent(activity, Constants.MaiDian.VIDEO_CARD_REPLAY);
                    videoPlayer.stop();
                    videoPlayer.playVideo(video);
                }
                showInfoMessage("已设置成功", 107);
            }

            @Override
            public void onFailure(String info, int resultCode) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                showResultMessage(info, resultCode);
            }
        });
    }

    final void deleteVideo(final Video video) {
        // Deletes the video on the server, removes it from the pending local list and from the
        // shown list, and rebinds with the user returned by the server.
        AccountManager.getInstance(activity).zoneHttp.deleteVideo(video.getVideoId(), new IAsyncHttpResultCallback() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onSuccess(Object result) {
                VariableRepeater.removeVideo(video.getVideoId());
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                showInfoMessage("已被删除", 104);
                // The player is detached because list positions shift once a row is removed.
                videoPlayer.detachFromItem();
                playingPosition = -1;

                userInfo = (UserInfo) result;
                videoList.getVideos().remove(video);
                // When the deleted video was the card, the row whose id matches the server's new
                // card is replaced in place by the server's card object, keeping its position.
                if (video.getVideoIsCard() == 1) {
                    for (int i = 0; i < videoList.getVideos().size(); i++) {
                        Video temp = videoList.getVideos().get(i);
                        if (temp != null && userInfo.getVideoCard() != null) {
                            if (temp.getVideoId() == userInfo.getVideoCard().getVideoId()) {
                                videoList.getVideos().remove(i);
                                videoList.getVideos().add(i, userInfo.getVideoCard());
                            }
                        }
                    }
                }
                bindUserInfo(userInfo, userType);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String info, int resultCode) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                showResultMessage(info, resultCode);
            }
        });
    }

    /**
     * Known response codes go to the activity's own error handling. Anything else is shown as
     * message 104 with the raw text. activity must be a BaseActivity.
     */
    private void showResultMessage(String info, int resultCode) {
        if (CommonUtils.isKnownResponseCode(resultCode)) {
            BaseActivity act = (BaseActivity) activity;
            act.handleErrorCode(info, resultCode);
        } else {
            ((BaseActivity) activity).sendMessage(info, 104);
        }
    }

    /**
     * Forwards text and a message code to the hosting BaseActivity; this file uses 104 and 107.
     */
    final void showInfoMessage(String info, int msgWhat) {
        ((BaseActivity) activity).sendMessage(info, msgWhat);
    }

    /**
     * Row callbacks from the adapter: share opens the praise/share popup for that row, and more
     * opens the set-card/delete sheet.
     */
    public interface OnItemContentClickListener {
        void onItemShareClick(NearItemView item, Video video);

        void onItemMoreClick(Video video);
    }

    /**
     * Static holder for videos added while their upload is pending, shared across fragment instances.
     */
    public static class VariableRepeater {
        public static boolean isNeedScrollToTop() {
            return needScrollToTop;
        }

        public static void setNeedScrollToTop(boolean needScrollToTop) {
            VariableRepeater.needScrollToTop = needScrollToTop;
        }

        /**
         * Read and cleared in onResume, which then scrolls the list to its first row.
         */
        private static boolean needScrollToTop;


        /**
         * Stays null until the first addVideo, so every reader checks for null before using it.
         */
        private static ArrayList<Video> cachedVideos;

        public static ArrayList<Video> getVideos() {
            return cachedVideos;
        }

        /**
         * Appends a video to the pending list, creating the list on first use.
         */
        public static void addVideo(Video video) {
            if (cachedVideos == null) {
                cachedVideos = new ArrayList<Video>();
            }
            LogUtil.logDebug("UserZoneFragment", "--addVideo--");
            cachedVideos.add(video);
        }

        /**
         * Removes pending entries whose id equals oldId; an empty or never-created list returns at
         * once.
         */
        public static void removeVideo(int oldId) {
            if (cachedVideos == null || cachedVideos.size() <= 0) {
                return;
            }
            for (int i = 0; i < cachedVideos.size(); i++) {
                if (oldId == cachedVideos.get(i).getVideoId()) {
                    cachedVideos.remove(i);
                }
            }
        }
    }

    /**
     * Receives user-info change messages. Only the like counts are updated: the host's counter
     * and, when present, the header card's like number.
     */
    public void onEventMainThread(EventBusMsgRefreshUserInfo msg) {
        LogUtil.logInfo("UserZoneFragment", "--用户信息发生变化通知刷新--");
        UserInfo user = msg.getUserInfo();
        selfLikeCountText.setText(CommonUtils.formatCount(user.getLikeTotalNum()));
        if (headerNearItem != null) {
            headerNearItem.getLikeNumText().setText(CommonUtils.formatCount(user.getLikeTotalNum()));
        }
    }

    /**
     * Receives upload results. The message's result code is matched against video ids, and the
     * outcome depends on whether the message carries a video.
     */
    public void onEventMainThread(EventBusMsgUploadVideoCallback msg) {
        // Without a video, the draft marker is shown, the row whose id equals the result code is
        // removed, and an emptied host list switches to the empty view.
        if (msg.getVideo() == null) {
            LogUtil.logError("UserZoneFragment", "------上传视频失败----- getOldId ==" + msg.getResultCode());
            this.draftBoxIcon.setVisibility(View.VISIBLE);
            for (int i = 0; i < videoList.getVideos().size(); i++) {
                Video video = videoList.getVideos().get(i);
                if (msg.getResultCode() == video.getVideoId()) {
                    videoList.getVideos().remove(i);
                    break;
                }
            }
            if (videoList == null || videoList.getVideos() == null || videoList.getVideos().size() == 0) {
                LogUtil.logError("", "上传失败后，如果没有视频，则显示无视频提示");
                if (userType == 0) {
                    listView.setVisibility(View.GONE);
                    noVideoView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            LogUtil.logError("UserZoneFragment", "------上传视频成功----- getOldId == " + msg.getResultCode());
            boolean contain = false;
            // On success, the pending entry is dropped and the matching row is updated in place
            // with the server's ids, URLs, card flag, upload time and play count. If no row
            // matches, the uploaded video is added at the top.
            VariableRepeater.removeVideo(msg.getResultCode());
            for (int i = 0; i < videoList.getVideos().size(); i++) {
                Video video = videoList.getVideos().get(i);
                if (msg.getResultCode() == video.getVideoId()) {
                    LogUtil.logError("", "替换信息   ===   " + msg.getResultCode());
                    video.setUserId(msg.getVideo().getUserId());
                    video.setVideoId(msg.getVideo().getVideoId());
                    video.setVideoIsCard(msg.getVideo().getVideoIsCard());
                    video.setVideoPicUrl(msg.getVideo().getVideoPicUrl());
                    video.setVideoUrl(msg.getVideo().getVideoUrl());
                    video.setUploadTime(msg.getVideo().getUploadTime());
                    video.setVideoPlayNum(msg.getVideo().getVideoPlayNum());

                    contain = true;
                    break;
                }
            }
            if (!contain) {
                videoList.getVideos().add(0, msg.getVideo());
            }
            // A successful upload always leaves at least one row, so the host zone shows the list
            // again.
            if (userType == 0) {
                listView.setVisibility(View.VISIBLE);
                noVideoView.setVisibility(View.GONE);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
