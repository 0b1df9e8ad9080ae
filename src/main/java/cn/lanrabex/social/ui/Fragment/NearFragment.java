/*
 * Shows nearby users' video cards in a vertically snapping list, and plays the card at the center
 * slot in an effect layer through the shared VideoPlayer. NearUserInfoCache holds the users and
 * backs the adapter directly. loadNearUsers replaces the cache with a fresh first page, padded
 * with blank entries, and the scroll listener appends pages near the end. Handler messages drive
 * snapping after flings, auto-advance after playback completion, and tap-to-scroll. onCreateView
 * sets the geometry, the first global layout attaches the footer and adapter, onResume attaches
 * the player and share view on the home tab, and onPause detaches them and resets playback.
 */
package cn.lanrabex.social.ui.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.cache.NearUserInfoCache;
import cn.lanrabex.social.library.DataCenter.contact.ContactManager;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.settings.SettingsManager;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.CommonUtils;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.Utils.UIUtil;
import cn.lanrabex.social.library.bean.Location;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.library.bean.UserInfoList;
import cn.lanrabex.social.library.download.DownloadMgr;
import cn.lanrabex.social.ui.Activity.BaseActivity;
import cn.lanrabex.social.ui.Activity.HomepageActivity;
import cn.lanrabex.social.ui.Activity.UserZoneActivity;
import cn.lanrabex.social.ui.adapter.NearAdapter;
import cn.lanrabex.social.ui.listener.ShareStateChangeListener;
import cn.lanrabex.social.ui.listener.VideoPlayerStateChangedCallback;
import cn.lanrabex.social.ui.widget.GAlertDialog;
import cn.lanrabex.social.ui.widget.NearEffectLayerView;
import cn.lanrabex.social.ui.widget.NearItemView;
import cn.lanrabex.social.ui.widget.NearListView;
import cn.lanrabex.social.ui.widget.NearOffsetView;
import cn.lanrabex.social.ui.widget.PraiseShareView;
import cn.lanrabex.social.ui.widget.RefreshableView;
import cn.lanrabex.social.ui.widget.VideoPlayer;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetDialog;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetItem;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetStyle;
import cn.lanrabex.social.video.record.activity.VideoRecorderActivity;

import com.actionbarsherlock.app.SherlockFragment;
import com.devspark.appmsg.AppMsg;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as listener for the share view's visibility, the player's state changes and
 * pull-to-refresh, and wires itself to each of them in onResume and setupListeners.
 */
public class NearFragment extends SherlockFragment implements ShareStateChangeListener,
		VideoPlayerStateChangedCallback, RefreshableView.PullToRefreshListener {

	/**
	 * Message codes for handler: 100 snaps after a fling (obj is an optional Float velocity), 101
	 * advances one item, 102 shows obj as an alert, 103 scrolls by obj items; 104 is passed to
	 * BaseActivity by showError instead.
	 */
	private final static int HANDLE_MSG_SCORLL_VIDEO = 100;
	private final static int HANDLE_MSG_SCROLL_DOWN = 101;
	private final static int HANDLE_MSG_SW_NETWORK_ERROR = 102;
	private final static int HANDLE_MSG_SCROLL_DISTANCE = 103;
	private final static int HANDLE_MSG_HANDLE_ERROR = 104;

	private static final String TAG = "NearFragment";

	private Activity activity;
	RefreshableView refreshableView;
	NearEffectLayerView effectLayer;

	NearListView listView;
	NearAdapter adapter;
	View loadingFooter;
	ProgressBar loadingProgressBar;
	TextView loadHintText;
	View noVideoCardHint;
	VideoPlayer videoPlayer;

	/**
	 * Geometry set in onCreateView. centerPosition is the list slot aligned with the effect layer,
	 * e.g. width 720 and item 200 give 720/200-1 = 2.
	 */
	int screenWidth;
	int itemHeight;
	int centerPosition;
	int genderFilter;
	int page;

	/**
	 * Leftover height screenWidth % itemHeight (720 % 200 = 120 in the example), applied to the
	 * offset view so whole items line up under it.
	 */
	private int remainderHeight;

	/**
	 * Top of the first visible child, from 0 down to just above -itemHeight; nonzero means the
	 * list is between two aligned positions.
	 */
	int scrollOffset;

	/**
	 * Set when cached users already exist and autoplay is on; consumed by the first state-1 player
	 * callback.
	 */
	private boolean autoPlayOnLoad;
	/**
	 * changingPlace blocks a second location fetch while one runs; placeChangeRequested is read by
	 * loadNearUsers and cleared only when a fetch fails.
	 */
	boolean changingPlace;
	boolean placeChangeRequested;
	/**
	 * Time of the last accepted completion callback, used to ignore repeats within two seconds.
	 */
	long lastCompletionTime;

	/**
	 * Position whose video playCurrentVideo last started; -1 after a full reload forces fresh
	 * playback.
	 */
	private int lastSelectedPosition;

	/**
	 * Player state recorded when the share view opens: 3 playing, 2 paused, 0 otherwise; only 3
	 * restarts playback on close.
	 */
	int savedPlayerState;

	/**
	 * Guards the one-time first-layout setup; onScroll does nothing until it is set.
	 */
	boolean layoutDone;
	/**
	 * Adapter index shown in the effect layer, equal to centerPosition plus the first visible
	 * item.
	 */
	int currentPosition;
	/**
	 * Coordinates sent with every user request; replaced by a place change and restored from
	 * AccountManager by the close button.
	 */
	Location location;
	Handler handler;

	/**
	 * Fallback only; onCreateView replaces it with the platform short animation time.
	 */
	int animDuration = 400;
	/**
	 * Collapsed width of the change-place view, measured on first layout and used as the animation
	 * start or end.
	 */
	int changePlaceWidth;
	private int changePlaceMove;
	private RelativeLayout contentLayout;



	private View filterButton;
	View changePlaceView;
	TextView newPlaceText;
	View changePlaceIcon;
	View closeButton;
	/**
	 * True while a fetched place is in use; decides close-button visibility and icon rotation
	 * during the width animation.
	 */
	boolean placeChanged;

	PraiseShareView praiseShareView;

	/**
	 * Prevents a second page request while one is in flight.
	 */
	boolean loadingMore = false;

	/**
	 * Set after a full reload succeeds. A page request clears it in onStart, so it is true in that
	 * request's callbacks only if a reload finished meanwhile, and then the page result is
	 * dropped.
	 */
	boolean refreshPending = false;




	/**
	 * Keeps the missing-video-card dialog from stacking; cleared by either dialog button.
	 */
	boolean videoDialogShown = false;



	/**
	 * Keeps the location dialog from stacking; cleared by its button.
	 */
	boolean locationDialogShown = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		View view = inflater.inflate(R.layout.near_fragment, null);
		refreshableView = (RefreshableView) view.findViewById(R.id.content_container);

		contentLayout = (RelativeLayout) view.findViewById(R.id.nearContent);

		// Screen size is read once per process into DeviceInfo's static fields and reused
		// afterwards.
		if (DeviceInfo.generalFlagA == 0) {
			readScreenSize();
		}
		screenWidth = DeviceInfo.generalFlagA;
		itemHeight = activity.getResources().getDimensionPixelSize(R.dimen.near_item_height);

		remainderHeight = screenWidth % itemHeight;
		centerPosition = (screenWidth / itemHeight) - 1;
		currentPosition = centerPosition;
		animDuration = this.getResources().getInteger(android.R.integer.config_shortAnimTime);
		changePlaceMove = activity.getResources().getDimensionPixelSize(R.dimen.near_change_place_move);

		location = AccountManager.getInstance(activity.getApplicationContext()).getLocation();
		genderFilter = 0;
		page = 0;

		// Count above centerPosition means at least one real user sits past the blank padding
		// entries.
		if (NearUserInfoCache.getInstance(activity).getUserCount() > centerPosition
				&& SettingsManager.getInstance(activity).shouldAutoPlay()) {
			autoPlayOnLoad = true;
		}
		// handler must exist before initViews, which hands it to the list view.
		createHandler();
		initViews();
		setupListeners();
		return view;

	}

	private void readScreenSize() {
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		DeviceInfo.generalFlagA = wm.getDefaultDisplay().getWidth();
		DeviceInfo.generalFlagB = wm.getDefaultDisplay().getHeight();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void createHandler() {
		// Created in onCreateView on the main thread, so messages run on the UI looper and may
		// touch views.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg == null) {
					return;
				}

				switch (msg.what) {
					case HANDLE_MSG_SCORLL_VIDEO:
						LogUtil.logError(TAG, "HANDLE_MSG_SCROLL   ");
						// A missing velocity becomes 0, which takes the slow snap-to-nearest
						// branch.
						float velocity = (msg.obj == null ? 0 : (Float) (msg.obj));
						handleFlingVelocity(velocity);
						break;

					case HANDLE_MSG_SCROLL_DOWN:
						// Stops at the last adapter item so completion never scrolls into the
						// footer.
						if (currentPosition < adapter.getCount() - 1) {
							listView.smoothScrollBy(itemHeight, animDuration);
						}
						break;

					case HANDLE_MSG_SW_NETWORK_ERROR:
						if (msg.obj != null && ((String) msg.obj).length() > 0) {
							AppMsg.makeText(activity, (String) msg.obj, AppMsg.STYLE_ALERT).show();
						}
						break;

					case HANDLE_MSG_SCROLL_DISTANCE:
						// Scrolls n items plus the current (negative) offset to land aligned, 600
						// ms per item: n=2, item 200, offset -50 gives 350 px over 1200 ms.
						listView.smoothScrollBy(itemHeight * (Integer) msg.obj + scrollOffset, 600
								* (Integer) msg.obj);
						break;

				}

			}
		};
	}

	private void initViews() {
		// One player instance is shared; it is attached to the effect layer's top item in
		// onResume.
		videoPlayer = VideoPlayer.getInstance(activity.getApplicationContext());

		// 点赞,分享,评论帖子的view
		praiseShareView = new PraiseShareView(activity);
		refreshableView.setShareView(praiseShareView);

		effectLayer = (NearEffectLayerView) refreshableView.findViewById(R.id.nearEffectLayer);
		// Square of screen width plus one item, so the centered item and the next one both fit.
		effectLayer.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth + itemHeight));

		listView = (NearListView) refreshableView.findViewById(R.id.nearList);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listView.setScrollHandler(handler);
		listView.setPraiseShareView(praiseShareView);

		NearOffsetView offsetView = (NearOffsetView) refreshableView.findViewById(R.id.nearoffset);
		// The offset view takes the leftover height and follows the list.
		offsetView.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, remainderHeight));
		offsetView.setTarget(listView);

		filterButton = refreshableView.findViewById(R.id.near_filter);
		changePlaceView = refreshableView.findViewById(R.id.near_change_place);
		changePlaceIcon = refreshableView.findViewById(R.id.near_change_place_icon);
		newPlaceText = (TextView) refreshableView.findViewById(R.id.near_new_place);
		closeButton = refreshableView.findViewById(R.id.near_close);

		// Footer is inflated here but added on first layout, once the container height is known.
		loadingFooter = LayoutInflater.from(activity).inflate(R.layout.near_loading_footer, null);
		loadingProgressBar = (ProgressBar) loadingFooter.findViewById(R.id.progress_bar);
		loadHintText = (TextView) loadingFooter.findViewById(R.id.loadHint);
		loadingProgressBar.setVisibility(View.INVISIBLE);
		loadHintText.setVisibility(View.INVISIBLE);

		noVideoCardHint = loadingFooter.findViewById(R.id.no_video_card_hint);
		noVideoCardHint.setVisibility(View.GONE);
		// The adapter uses the cache's own list, so cache changes appear after
		// notifyDataSetChanged.
		adapter = new NearAdapter(activity, NearUserInfoCache.getInstance(activity).getUserInfoList().getUsers());
		adapter.setItemSize(screenWidth, itemHeight);
	}

	protected void setupListeners() {

		// Global layout fires many times; layoutDone limits this block to the first pass.
		listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (!layoutDone) {
					praiseShareView.resetPosition();
					effectLayer.setSizes(screenWidth, itemHeight);
					// Footer fills the space below the square so the last user can still scroll
					// into the center slot.
					loadingFooter.setLayoutParams(new AbsListView.LayoutParams(screenWidth, refreshableView.getBottom()
							- screenWidth));
					// Footer is added before setAdapter, the order older ListView versions
					// require.
					listView.addFooterView(loadingFooter);
					listView.setAdapter(adapter);
					changePlaceWidth = changePlaceView.getWidth();

					// An empty cache starts the pull-to-refresh animation, which leads to
					// onRefresh and a first load.
					if (NearUserInfoCache.getInstance(activity).getUserCount() == 0) {
						// load near users immediately if the cache is empty
						refreshableView.animateToRefresh();
					}
					layoutDone = true;
				}
			}

		});
		noVideoCardHint.findViewById(R.id.no_video_card_list_camera_iv)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(activity, VideoRecorderActivity.class);
						startActivity(intent);
					}
				});
		// Checks network and load preconditions both before showing the sheet and again on
		// selection, since state may change while it is open.
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (UIUtil.checkNetworkAvailable(activity)) {
					if (canLoadNearUsers()) {
						MobclickAgent.onEvent(activity, Constants.MaiDian.eventCode0701);
						ArrayList<ActionSheetItem> items = new ArrayList<ActionSheetItem>();
						ActionSheetItem item1 = new ActionSheetItem("全部", ActionSheetStyle.minor);
						ActionSheetItem item2 = new ActionSheetItem("只看男", ActionSheetStyle.minor);
						ActionSheetItem item3 = new ActionSheetItem("只看女", ActionSheetStyle.minor);
						items.add(item1);
						items.add(item2);
						items.add(item3);
						// The sheet index is the filter value, so positions 0, 1 and 2 map
						// straight to genderFilter.
						new ActionSheetDialog.Builder(activity).setSelectedIndex(genderFilter).setShowCancel(false)
								.setItems(items).setItemClickListener(new ActionSheetDialog.OnActionSheetItemClickListener() {

							@Override
							public void onItemClick(int position) {
								if (UIUtil.checkNetworkAvailable(activity)) {
									if (canLoadNearUsers()) {
										if (position == 1) {
											MobclickAgent.onEvent(activity, Constants.MaiDian.eventCode0702);
										} else if (position == 2) {
											MobclickAgent.onEvent(activity, Constants.MaiDian.eventCode0703);
										}
										// Choosing the current filter again does nothing; a new
										// one resets paging and reloads.
										if (genderFilter != position) {
											genderFilter = position;
											page = 0;
											loadNearUsers();
										}
									}
								}
							}
						}).show2();
					}
				}
			}
		});

		changePlaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UIUtil.checkNetworkAvailable(activity)) {
					if (canLoadNearUsers()) {
						startPlaceChange();
					}
				}
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UIUtil.checkNetworkAvailable(activity)) {
					// placeChanged is cleared before the animation so its start listener hides the
					// close button and resets the icon.
					placeChanged = false;
					location = AccountManager.getInstance(activity).getLocation();
					page = 0;
					loadNearUsers();
					animatePlaceChangeView(changePlaceView.getWidth(), changePlaceWidth);
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			int lastPosition;
			Drawable previousItemImage;
			Drawable nextItemImage;
			Drawable previousItemOverlay;
			Drawable nextItemOverlay;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When idle and aligned, autoplay may start; when idle between items, a snap with
				// no velocity runs, replacing any queued snap.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (scrollOffset == 0) {
						if (SettingsManager.getInstance(activity).shouldAutoPlay()) {
							playCurrentVideo();
						}
					} else {
						// scroll to center
						handler.removeMessages(HANDLE_MSG_SCORLL_VIDEO);
						handler.sendEmptyMessage(HANDLE_MSG_SCORLL_VIDEO);
					}
				} else {
					// Any movement hides the loading indicator, shows the play button and pauses
					// playback.
					if (effectLayer.getTopItem().getProgressBar().isShown()) {
						effectLayer.getTopItem().getPlayButton().setVisibility(View.VISIBLE);
						effectLayer.getTopItem().getProgressBar().setVisibility(View.GONE);
						effectLayer.getTopItem().getProgressNumText().setVisibility(View.GONE);
					}

					if (videoPlayer.isPlaying()) {
						videoPlayer.pausePlayback(true, false);
					}
				}
				listView.setSlideMode(scrollState);

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (layoutDone
						&& NearUserInfoCache.getInstance(activity).getUserCount() > centerPosition) {
					// Child 0 is the first visible item, so its top gives the partial scroll.
					scrollOffset = listView.getChildAt(0).getTop();
					currentPosition = centerPosition + firstVisibleItem;
					// An offset of exactly -itemHeight means the next item is aligned, so it
					// counts as one step further with zero offset.
					if (scrollOffset == -itemHeight) {
						++currentPosition;
						scrollOffset = 0;
					}

					effectLayer.setDragProgress(scrollOffset);
					// On a step, cover drawables move between the top and bottom item views so
					// covers show at once before bindUsers rebinds both.
					if (currentPosition != lastPosition) {
						if (currentPosition > lastPosition) {
							NearItemView bottomItem = effectLayer.getBottomItem();

							effectLayer.getTopItem().getCoverImage().setImageDrawable(bottomItem.getCoverImage().getDrawable());
							effectLayer.getTopItem().getCoverImage().setImageDrawable(bottomItem.getCoverImage().getDrawable());
							bottomItem.getCoverImage().setImageDrawable(nextItemImage);
							bottomItem.getCoverImage().setImageDrawable(nextItemOverlay);

						} else if (currentPosition < lastPosition) {
							effectLayer.getBottomItem().getCoverImage()
									.setImageDrawable(effectLayer.getTopItem().getCoverImage().getDrawable());
							effectLayer.getBottomItem().getCoverImage()
									.setImageDrawable(effectLayer.getTopItem().getCoverImage().getDrawable());
							NearItemView topItem = effectLayer.getTopItem();
							topItem.getCoverImage().setImageDrawable(previousItemImage);
							topItem.getCoverImage().setImageDrawable(previousItemOverlay);
						}

						effectLayer.bindUsers(adapter.getUser(currentPosition), adapter.getUser(currentPosition + 1));
					} else {
						// Child indexes are relative to the first visible item: centerPosition-1
						// is the user above the current one and centerPosition+2 is two below it,
						// the covers needed after one step up or down.
						View child = listView.getChildAt(centerPosition - 1);
						if (child != null && child instanceof NearItemView) {
							previousItemImage = ((NearItemView) child).getCoverImage().getDrawable();
							previousItemOverlay = ((NearItemView) child).getCoverImage().getDrawable();
						}
						else {
							previousItemImage = null;
							previousItemOverlay = null;
						}

						child = listView.getChildAt(centerPosition + 2);
						if (child != null && child instanceof NearItemView) {
							nextItemImage = ((NearItemView) child).getCoverImage().getDrawable();
							nextItemOverlay = ((NearItemView) child).getCoverImage().getDrawable();
						}
						else {
							nextItemImage = null;
							nextItemOverlay = null;
						}
					}
					lastPosition = currentPosition;

					// 滑动到底部自动加载更多
					if (!NearUserInfoCache.getInstance(activity).getUserInfoList().isFinish()) {
						if (DeviceInfo.isNoNetwork(activity)) {
							loadingProgressBar.setVisibility(View.INVISIBLE);
							noVideoCardHint.setVisibility(View.GONE);
							loadHintText.setVisibility(View.VISIBLE);
							loadHintText.setText("加载失败");
						} else {
							noVideoCardHint.setVisibility(View.GONE);
							loadingProgressBar.setVisibility(View.VISIBLE);
							loadHintText.setVisibility(View.GONE);
							// Loads more when within six items of the end, e.g. count 20, first
							// visible 10, visible 4: 10+4+6 >= 20 triggers.
							if (NearUserInfoCache.getInstance(activity).getUserInfoList().getUsers().size() > 0
									&& (firstVisibleItem + visibleItemCount)
									+ 6 >= NearUserInfoCache.getInstance(activity).getUserCount()
									&& !loadingMore) {
								loadingMore = true;

								final List<UserInfo> userList = NearUserInfoCache
										.getInstance(activity).getUserInfoList().getUsers();
								// Sends the distance detail of the last cached user and the joined
								// ids of every cached user along with the filter and location.
								ContactManager
										.getInstance(getActivity())
										.http
										.requestNearbyUsers(location.getLongitude(),
												location.getLatitude(),
												genderFilter,
												location.getLongitude(),
												location.getLatitude(),
												NearUserInfoCache.getInstance(activity).getUserInfoList().getUsers()
														.get(NearUserInfoCache.getInstance(activity).getUserCount() - 1)
														.getDistanceDetail(),
												CommonUtils.joinUserIds(userList),
												new IAsyncHttpResultCallback() {

											@Override
											public void onSuccess(Object result) {
												// A reload finished during this request, so the
												// appended page is discarded.
												if (refreshPending) {
													loadingMore = loadingMore = false;
													refreshPending = false;
												} else {
													handleUsersResult((UserInfoList) result, true);
													loadingMore = false;
												}
											}

											@Override
											public void onStart() {
												if (refreshPending) {
													refreshPending = false;
												}
											}

											@Override
											public void onFailure(String msg, int responseCode) {
												showError(msg, responseCode);

												if (refreshPending) {
													loadingMore = loadingMore = false;
													refreshPending = false;
												} else {
													loadingProgressBar.setVisibility(View.INVISIBLE);
													noVideoCardHint.setVisibility(View.GONE);
													loadHintText.setVisibility(View.VISIBLE);
													loadHintText.setText("加载失败");
													loadingMore = false;
												}
											}
										});
							}
						}
					} else {
						// List finished: a host user without a video card sees the record prompt,
						// otherwise an end-of-list text.
						loadingProgressBar.setVisibility(View.INVISIBLE);
						if (AccountManager.getInstance(activity).getHostUser() != null
								&& AccountManager.getInstance(activity).getHostUser()
								.getUserInfo() != null
								&& AccountManager.getInstance(activity).getHostUser()
								.getUserInfo().getVideoCard() == null) {

							noVideoCardHint.setVisibility(View.VISIBLE);
							loadHintText.setVisibility(View.INVISIBLE);
						} else {
							noVideoCardHint.setVisibility(View.GONE);
							loadHintText.setVisibility(View.VISIBLE);
							loadHintText.setText("没有更多内容了");
						}
					}
				}

			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or past getCount are the footer and are ignored.
				if (position < adapter.getCount()) {
					// Tapping above the center toggles the current video instead of moving.
					if (position < currentPosition) {
						playCurrentVideo();
					} else if (position == currentPosition) {
						MobclickAgent.onEvent(activity, Constants.MaiDian.eventCode0707);
						Intent intent = new Intent(activity, UserZoneActivity.class);
						intent.putExtra("userInfo", NearUserInfoCache.getInstance(activity)
								.getUserInfoAt(position));
						// Passes the playback position so the zone screen can continue from it.
						if (position == currentPosition && videoPlayer.isPlaying()) {
							intent.putExtra("userPlayerSeek", videoPlayer.getPosition());
						}
						startActivity(intent);
					} else {
						if (praiseShareView != null) {
							praiseShareView.hideShare();
						}

						// Tapping below the center scrolls down by the gap through message 103.
						Message msg = Message.obtain();
						msg.what = HANDLE_MSG_SCROLL_DISTANCE;
						msg.obj = position - currentPosition;
						handler.sendMessage(msg);
					}
				}
			}
		});

		refreshableView.setRefreshListener(this);
	}

	/**
	 * An empty cache always allows loading, so the first load never prompts. Otherwise a missing
	 * host video card, then a location with Double.MAX_VALUE in either coordinate, shows a dialog
	 * once and returns false; while that dialog is flagged shown, further calls also return false.
	 */
	final boolean canLoadNearUsers() {
		boolean result = true;
		if (NearUserInfoCache.getInstance(activity).getUserCount() != 0) {
			if (AccountManager.getInstance(activity).getHostUser().getUserInfo()
					.getVideoCard() == null) {
				if (videoDialogShown) {
					result = false;
				} else {
					new GAlertDialog.Builder(activity)
							.setMessage("您还没有拍摄自己的视频名片，您将不会出现在附近人列表里")
							.setNegativeButton("现在去拍", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									videoDialogShown = false;
									Intent intent = new Intent(activity, VideoRecorderActivity.class);
									startActivity(intent);
								}
							})
							.setPositiveButton("稍后再说", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									videoDialogShown = false;
								}
							}).show();
					videoDialogShown = true;
					result = false;
				}
			} else {
				if (AccountManager.getInstance(activity).getLocation().getLongitude() == Double.MAX_VALUE
						|| AccountManager.getInstance(activity).getLocation().getLatitude() == Double.MAX_VALUE) {
					if (locationDialogShown) {
						result = false;
					} else {
						new GAlertDialog.Builder(activity).setTitle("定位服务未开启").setMessage("请在开启定位服务以看到附近用户")
								.setNegativeButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										locationDialogShown = false;
									}

								}).show();
						locationDialogShown = true;
						result = false;
					}
				}
			}
		}
		return result;
	}

	@Override
	public void onResume() {
		LogUtil.logError(TAG, "Near    onResume  ==  ");
		super.onResume();
		MobclickAgent.onPageStart(TAG);

		// With no users the effect layer is hidden until a result with users makes it visible.
		if (NearUserInfoCache.getInstance(activity).getUserCount() > 0) {
			adapter.notifyDataSetChanged();
		}else
			effectLayer.setVisibility(View.INVISIBLE);

		// Player and share view attach only when tab 0 of HomepageActivity is selected; onPause
		// removes the share view again, which must happen before it can be added anew.
		if (isHomeTabSelected()) {
			praiseShareView.setStateListener(this);
			videoPlayer.attachToItem(effectLayer.getTopItem());
			videoPlayer.setStateCallback(this);
			contentLayout.addView(praiseShareView);
		}




		// Rebinds the effect layer after returning, when the center and next users exist.
		if (layoutDone) {
			adapter.notifyDataSetChanged();
			if (adapter.getCount() > centerPosition && currentPosition < adapter.getCount()) {
				effectLayer.bindUsers(adapter.getUser(currentPosition), adapter.getUser(currentPosition + 1));
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		LogUtil.logError(TAG, "Near     onPause  ==  ");

		super.onPause();
		MobclickAgent.onPageEnd(TAG);

		// Detaches listener and share view, cancels all DownloadMgr transfers and resets the
		// player so nothing plays in the background.
		if (praiseShareView != null) {
			praiseShareView.hideShare();
			praiseShareView.setStateListener((ShareStateChangeListener) null);
			contentLayout.removeView(praiseShareView);

		}
		DownloadMgr.getInstance(activity).cancelAll();
		if (videoPlayer != null) {
			videoPlayer.reset();
			videoPlayer.setStateCallback((VideoPlayerStateChangedCallback) null);
		}
	}

	@Override
	public void onStop() {
		LogUtil.logError(TAG, "onStop  ==  ");

		super.onStop();
	}

	@Override
	public void onDestroy() {
		LogUtil.logError(TAG, "onDestroy  ==  ");

		super.onDestroy();
	}

	/**
	 * append false replaces the cache, true adds a page. An empty first page leaves the cache
	 * untouched and only updates the footer when finished.
	 */
	private void handleUsersResult(UserInfoList usersList, boolean append) {
		if (!append) {
			if (usersList.getUsers() == null || usersList.getUsers().size() == 0) {
				if (usersList.isFinish()) {
					loadingProgressBar.setVisibility(View.INVISIBLE);
					if (AccountManager.getInstance(activity).getHostUser() != null
							&& AccountManager.getInstance(activity).getHostUser()
							.getUserInfo() != null
							&& AccountManager.getInstance(activity).getHostUser()
							.getUserInfo().getVideoCard() == null) {
						noVideoCardHint.setVisibility(View.VISIBLE);
						loadHintText.setVisibility(View.INVISIBLE);
					} else {
						noVideoCardHint.setVisibility(View.GONE);
						loadHintText.setVisibility(View.VISIBLE);
						loadHintText.setText("没有更多内容了");
					}
				}
				return;
			}


			// Prepends centerPosition blank users so the first real user starts at the center
			// slot: centerPosition 2 gives [blank, blank, u0, u1, ...]. This edits the passed
			// list.
			NearUserInfoCache.getInstance(activity).clearUserList();
			// placeholder items so the first real user lands on the center position
			for (int i = 0; i < centerPosition; ++i) {
				usersList.getUsers().add(0, new UserInfo());
			}
		}
		NearUserInfoCache.getInstance(activity).appendUserInfoList(usersList, !append);
		// Only proceeds when at least one real user is present past the padding.
		if (NearUserInfoCache.getInstance(activity).getUserCount() > centerPosition) {
			adapter.notifyDataSetChanged();
			if (!append) {
				loadingProgressBar.setVisibility(View.VISIBLE);
				currentPosition = centerPosition;
				lastSelectedPosition = -1;
				// Selection 0 puts the blanks at the top, placing the first real user in the
				// center.
				listView.setSelection(0);

				if (NearUserInfoCache.getInstance(activity).getUserCount() > centerPosition) {
					// A single real user leaves the bottom slot bound to null.
					if (NearUserInfoCache.getInstance(activity).getUserCount() == centerPosition + 1) {
						effectLayer.bindUsers(NearUserInfoCache.getInstance(activity).getUserInfoAt(
								centerPosition), null);
					} else {
						effectLayer.bindUsers(NearUserInfoCache.getInstance(activity).getUserInfoAt(
								centerPosition), NearUserInfoCache.getInstance(activity)
								.getUserInfoAt(centerPosition + 1));
					}

					if (SettingsManager.getInstance(activity).shouldAutoPlay()) {
						playCurrentVideo();
					}
				}

				if (!effectLayer.isShown()) {
					effectLayer.setVisibility(View.VISIBLE);
				}
			}

		}

		if (usersList.isFinish()) {
			loadingProgressBar.setVisibility(View.INVISIBLE);
			if (AccountManager.getInstance(activity).getHostUser() != null
					&& AccountManager.getInstance(activity).getHostUser()
					.getUserInfo() != null
					&& AccountManager.getInstance(activity).getHostUser()
					.getUserInfo().getVideoCard() == null) {
				noVideoCardHint.setVisibility(View.VISIBLE);
				loadHintText.setVisibility(View.INVISIBLE);
			} else {
				noVideoCardHint.setVisibility(View.GONE);
				loadHintText.setVisibility(View.VISIBLE);
				loadHintText.setText("没有更多内容了");
			}
		}
	}

	/**
	 * First-page request: distance 0.0 and no id list, unlike the paging request.
	 */
	private void requestNearUsers(IAsyncHttpResultCallback callback) {
		ContactManager.getInstance(getActivity()).http.requestNearbyUsers(
				location.getLongitude(),
				location.getLatitude(), genderFilter,
				location.getLongitude(),
				location.getLatitude(), 0.0, null, callback);
	}

	/**
	 * Snaps the list to a whole item after a fling, scrolling further the faster the fling was.
	 *
	 * @param velocity fling velocity reported by the list
	 */
	private void handleFlingVelocity(float velocity) {
		// Whole thousands of the fling speed, truncated, e.g. -7400 becomes 7.
		int velocityPer = (int) Math.abs(velocity / 1000);
		if (velocityPer < 2) {
			// Slow fling snaps to the nearer item at 150 ms per half item: item 200, offset -130
			// scrolls 70 px forward in 105 ms; offset -40 scrolls back 40 px in 60 ms; offset 0
			// does nothing.
			if (Math.abs(scrollOffset) > (itemHeight / 2)) {
				int duration = Math.abs(itemHeight + scrollOffset) * 150 / (itemHeight / 2);
				listView.smoothScrollBy((itemHeight + scrollOffset), duration);
			} else if (Math.abs(scrollOffset) > 0) {
				int duration = Math.abs(scrollOffset) * 150 / (itemHeight / 2);
				listView.smoothScrollBy(scrollOffset, duration);
			}
		} else {
			// Negative velocity moves to later items, skipping 0, 1 or 2 extra items for speeds
			// 2-5, 6-9 and 10+.
			if (velocity < 0) {
				// slide up
				int itemCount;
				switch (velocityPer) {
					case 2:
					case 3:
					case 4:
					case 5:
						itemCount = 0;
						break;
					case 6:
					case 7:
					case 8:
					case 9:
						itemCount = 1;
						break;
					default:
						itemCount = 2;
						break;
				}
				// E.g. v=-7000, item 200, offset -50: 200+150 = 350 px in 150*8 + 150*150/200 =
				// 1312 ms.
				int duration = (150 * (velocityPer + 1)) + (Math.abs(itemHeight + scrollOffset) * 150 / itemHeight);
				listView.smoothScrollBy(itemCount * itemHeight + Math.abs(itemHeight + scrollOffset), duration);
			} else if (velocity > 0) {
				// slide down
				int itemCount;
				// Positive velocity moves back to the aligned item above, skipping one more when
				// the speed is 6 or greater.
				switch (velocityPer) {
					case 2:
					case 3:
					case 4:
					case 5:
						itemCount = 0;
						break;
					default:
						itemCount = 1;
						break;
				}
				// E.g. v=3000, offset -50: -50 px in 450 + 37 = 487 ms.
				int duration = (150 * velocityPer) + (Math.abs(scrollOffset) * 150 / itemHeight);
				listView.smoothScrollBy(scrollOffset - itemCount * itemHeight, duration);
			}
		}
	}

	/**
	 * A new position resets the player and plays that user's video card; the same position toggles
	 * pause and start, or replays when neither playing nor paused.
	 */
	public void playCurrentVideo() {
		if (adapter.getUser(currentPosition) != null) {
			MobclickAgent.onEvent(activity, Constants.MaiDian.eventCode0705);
			if (currentPosition != lastSelectedPosition) {
				videoPlayer.reset();
				videoPlayer.playVideo(adapter.getUser(currentPosition).getVideoCard());
				lastSelectedPosition = currentPosition;
			} else {
				if (videoPlayer.isPlaying()) {
					videoPlayer.pause();
				} else if (videoPlayer.isPaused()) {
					videoPlayer.start();
				} else {
					videoPlayer.playVideo(adapter.getUser(currentPosition).getVideoCard());
				}
			}
		}
	}

	/**
	 * Casts the host to HomepageActivity and tests for tab 0.
	 */
	private boolean isHomeTabSelected() {
		HomepageActivity activity = (HomepageActivity) this.activity;
		return activity.getCurrentTab() == 0;
	}

	@Override
	public void videoPlayerStateChanged(int state) {
		// State 1 starts the pending autoplay or shows the play button; 3 hides the cover and
		// button so video shows; 2, 5 and others restore them; 5 also shows a network alert.
		switch (state) {
			case 1:
				if (autoPlayOnLoad) {
					autoPlayOnLoad = false;
					playCurrentVideo();
				} else {
					effectLayer.getTopItem().getPlayButton().setVisibility(View.VISIBLE);
				}
				break;

			case 2:
				if (effectLayer.getTopItem() != null) {
					effectLayer.getTopItem().getPlayButton().setVisibility(View.VISIBLE);
					effectLayer.getTopItem().getCoverImage().setVisibility(View.VISIBLE);
				}
				break;

			case 3:
				if (effectLayer.getTopItem() != null) {
					effectLayer.getTopItem().getCoverImage().setVisibility(View.INVISIBLE);
					effectLayer.getTopItem().getPlayButton().setVisibility(View.INVISIBLE);
				}
				break;

			case 4:
				LogUtil.logError(TAG, "VideoPlayer.COMPLETION    ===    ");

				long currentTime = System.currentTimeMillis();
				// Completions within two seconds of the last accepted one are ignored, so one end
				// advances the list once, after animDuration.
				if (currentTime - lastCompletionTime > 1999) {
					if (effectLayer.getTopItem() != null) {
						effectLayer.getTopItem().getCoverImage().setVisibility(View.VISIBLE);
						effectLayer.getTopItem().getPlayButton().setVisibility(View.VISIBLE);
					}
					lastCompletionTime = currentTime;
					handler.sendEmptyMessageDelayed(HANDLE_MSG_SCROLL_DOWN, animDuration);
				}
				break;

			case 5:
				if (effectLayer.getTopItem() != null) {
					effectLayer.getTopItem().getCoverImage().setVisibility(View.VISIBLE);
					effectLayer.getTopItem().getPlayButton().setVisibility(View.VISIBLE);
				}
				AppMsg.makeText(activity, "网络好像不太好", AppMsg.STYLE_ALERT).show();
				break;

			default:
				if (effectLayer.getTopItem() != null) {
					effectLayer.getTopItem().getCoverImage().setVisibility(View.VISIBLE);
					effectLayer.getTopItem().getPlayButton().setVisibility(View.VISIBLE);
					effectLayer.getTopItem().getProgressBar().setVisibility(View.GONE);
					effectLayer.getTopItem().getProgressNumText().setVisibility(View.GONE);
				}
				break;
		}
	}

	/**
	 * Full reload using the current filter and location; success replaces the list and ends the
	 * refresh animation.
	 */
	public void loadNearUsers() {
		requestNearUsers(new IAsyncHttpResultCallback() {

			@Override
			public void onSuccess(Object result) {
				UserInfoList usersList = (UserInfoList) result;
				handleUsersResult(usersList, false);
				// Set after the result is applied, so a page request still in flight drops its
				// older result.
				refreshPending = true;
				refreshableView.resetState();
				// After a place change with autoplay off, playback stops and the play button is
				// shown.
				if (placeChangeRequested && !SettingsManager.getInstance(activity).shouldAutoPlay()) {
					// 点击的换地方 ， 如果当前未设置自动播放 , 重置当前播放材料为无播放状态
					if (videoPlayer.isPlaying()) {
						videoPlayer.pause();
					}

					effectLayer.getTopItem().getPlayButton().setVisibility(View.VISIBLE);
					effectLayer.getTopItem().getProgressBar().setVisibility(View.GONE);
					effectLayer.getTopItem().getProgressNumText().setVisibility(View.GONE);
				}

			}

			@Override
			public void onStart() {


			}

			@Override
			public void onFailure(String msg, int responseCode) {
				refreshableView.resetState();
				showError(msg, responseCode);
			}
		});
	}


	@Override
	public void onRefresh() {
		// Loading is posted to the handler so it starts after this callback returns; failed checks
		// end the refresh animation at once.
		if (UIUtil.checkNetworkAvailable(activity) && canLoadNearUsers()) {
			// start to load immediately
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							loadNearUsers();
						}
					});
		} else
			refreshableView.resetState();
	}

	private void animatePlaceChangeView(int fromWidth, int toWidth) {
		final ViewGroup.LayoutParams params = changePlaceView.getLayoutParams();
		// Animates the change-place view's width over twice animDuration by rewriting its layout
		// params each frame.
		final ValueAnimator animator = ValueAnimator.ofInt(fromWidth, toWidth).setDuration(animDuration * 2);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator va) {
				params.width = (Integer) va.getAnimatedValue();
				changePlaceView.setLayoutParams(params);
			}
		});
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// placeChanged at the start picks the look: collapsed hides close and straightens
				// the icon, expanded shows the travelling text and tilts the icon.
				if (!placeChanged) {
					closeButton.setVisibility(View.GONE);
					ViewHelper.setRotation(changePlaceIcon, 0);
				} else {
					MobclickAgent.onEvent(activity, Constants.MaiDian.eventCode0704);
					newPlaceText.setText("穿越中...");
					ViewHelper.setRotation(changePlaceIcon, -45);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (placeChanged) {
					closeButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		animator.start();
	}

	@Override
	public void shareStateCallback(boolean showOrHidden) {
		// While the share view is open, place, close and filter controls stop taking clicks.
		changePlaceView.setClickable(!showOrHidden);
		closeButton.setClickable(!showOrHidden);
		filterButton.setClickable(!showOrHidden);
		if (showOrHidden) {
			// autoplay must be false when show praise/share view
			videoPlayer.setAutoPlay(false);
			// Binds the share view to the current user and records the player state, pausing if
			// playing; with no user, savedPlayerState keeps its earlier value.
			if (adapter.getUser(currentPosition) != null) {
				praiseShareView.setUserInfo(adapter.getUser(currentPosition));
				praiseShareView.setVideo(adapter.getUser(currentPosition).getVideoCard());
				if (videoPlayer.isPlaying()) {
					savedPlayerState = 3;
					videoPlayer.pause();
				} else if (videoPlayer.isPaused()) {
					savedPlayerState = 2;
				} else {
					savedPlayerState = 0;
				}
			}
		} else {
			// autoplay should resume when hide praise/share view
			videoPlayer.setAutoPlay(true);
			// Playback resumes on close only if it was playing when the share view opened.
			if (savedPlayerState == 3) {
				videoPlayer.start();
			}
		}
	}

	final void startPlaceChange() {
		// Marked before the in-progress check, so a second tap still flags the request.
		placeChangeRequested = true;
		if (changingPlace) {
			return;
		}
		changingPlace = true;
		newPlaceText.setText("穿越中...");
		// Expands the view only on the first change; later changes keep it wide.
		if (!placeChanged) {
			placeChanged = true;
			animatePlaceChangeView(changePlaceWidth, changePlaceWidth + changePlaceMove);
		}
		AccountManager
				.getInstance(activity)
				.actionHttp
				.fetchNearbyUsers(location.getLongitude(), location.getLatitude(),
						new IAsyncHttpResultCallback() {
					@Override
					public void onStart() {

					}

					@Override
					public void onSuccess(Object result) {
						// The result is the new location; the list reloads from page 0 there.
						location = (Location) result;
						page = 0;
						loadNearUsers();
						String city = location.getAreaName();
						if (city != null) {
							// Names longer than six characters are cut to six plus an ellipsis.
							if (city.length() > 6) {
								city = city.substring(0, 6) + "...";
							}
							newPlaceText.setText(city);
						}
						changingPlace = false;
					}

					@Override
					public void onFailure(String msg, int responseCode) {
						showError(msg, responseCode);
						// Flags are cleared only while the activity is still active; placeChanged
						// and the expanded view stay as they are.
						if (!activity.isFinishing()) {
							changingPlace = false;
							placeChangeRequested = false;
						}
					}
				});
	}

	/**
	 * Known response codes go to the activity's error handler; others are sent as a message with
	 * code 104.
	 */
	private void showError(String msg, int responseCode) {
		if (CommonUtils.isKnownResponseCode(responseCode)) {
			((BaseActivity) activity).handleErrorCode(msg, responseCode);
		} else {
			((BaseActivity) activity).sendMessage(msg, HANDLE_MSG_HANDLE_ERROR);
		}
	}

}
