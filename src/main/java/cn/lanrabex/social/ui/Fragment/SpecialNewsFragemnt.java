/*
 * Shows a scrolling feed of videos with their uploaders and plays them inline in the list rows. On
 * creation it fills the list from the local database cache, then fetches the first page from the
 * server with offset 0 and replaces the list. Scrolling to the last row appends the next page, and
 * pull-to-refresh reloads from offset 0. One shared VideoPlayer is attached to the NearItemView
 * inside a row, and playingPosition records which list position it belongs to. The loadingMore and
 * ignoreNextResult flags keep an append from landing on a list a refresh has just replaced.
 * onCreateView must run before onActivityCreated, which uses the adapter it builds.
 */
package cn.lanrabex.social.ui.Fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.contact.ContactManager;
import cn.lanrabex.social.library.DataCenter.database.NewestDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.settings.SettingsManager;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.CommonUtils;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.Utils.UIUtil;
import cn.lanrabex.social.library.bean.UserInfoAttention;
import cn.lanrabex.social.library.bean.Video;
import cn.lanrabex.social.library.bean.VideoAndUser;
import cn.lanrabex.social.library.bean.VideoAndUserList;
import cn.lanrabex.social.ui.Activity.BaseActivity;
import cn.lanrabex.social.ui.Activity.HomepageActivity;
import cn.lanrabex.social.ui.adapter.NewsAdapter;
import cn.lanrabex.social.ui.listener.VideoPlayerStateChangedCallback;
import cn.lanrabex.social.ui.widget.NearItemView;
import cn.lanrabex.social.ui.widget.NewsListView;
import cn.lanrabex.social.ui.widget.NewsRefreshableView;
import cn.lanrabex.social.ui.widget.PraiseShareView;
import cn.lanrabex.social.ui.widget.VideoPlayer;

import com.devspark.appmsg.AppMsg;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class SpecialNewsFragemnt extends Fragment implements View.OnClickListener, VideoPlayerStateChangedCallback,
		NewsRefreshableView.PullToRefreshListener{
	protected NewsListView newsListView;
	protected NewsAdapter adapter;
	protected VideoPlayer videoPlayer;
	protected int shortAnimTime;
	protected int screenWidth;
	protected int screenWidthCopy;
	protected NearItemView currentItemView;
	protected Handler handler;
	protected ProgressBar loadingProgress;
	protected TextView loadHintView;
	/**
	 * List position the player is attached to, or -1 for none; it is reset to -1 when that row
	 * scrolls out of view and in onPause.
	 */
	protected int playingPosition = -1;
	/**
	 * Cached by onScroll so that playCenterItem can turn a child index i into the list position
	 * firstVisibleItem + i.
	 */
	int firstVisibleItem;
	int visibleItemCount;
	/**
	 * Static, so it is shared by every instance; it is set to 1 after the first successful
	 * first-page load, and only then does onResume start a refresh.
	 */
	public static int hasLoadedOnce = 0;
	Dialog loadingDialog;

	Activity activity;
	private View rootView;
	PraiseShareView praiseShareView;
	private View footerView;
	private View noVideoHintView;
	VideoAndUserList videoList;
	NewsRefreshableView refreshableView;

	/**
	 * True while a load-more request is in flight; onScroll fires repeatedly, and this stops it
	 * from sending duplicate requests for the same offset.
	 */
	boolean loadingMore = false;
	/**
	 * Set by onRefresh when a load-more is in flight, so that the result of that load-more is
	 * dropped and not appended after the refresh replaced the list.
	 */
	boolean ignoreNextResult = false;

	/**
	 * Receives share and "more" clicks from inside adapter rows; the adapter gets the fragment's
	 * itemContentClickListener.
	 */
	public interface OnNewItemContentClickListener {
		public void onItemShareClick(NearItemView itemView, Video latestVideo);

		void onItemMoreClick(Video latestVideo);
	}

	public SpecialNewsFragemnt() {
		LogUtil.logInfo("SpecialNewsFragemnt", "--SpecialNewsFragemnt--");
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.logInfo("SpecialNewsFragemnt", "--onCreateView--");
		rootView = inflater.inflate(R.layout.fragment_special_news, null);
		activity = getActivity();
		screenWidth = DeviceInfo.generalFlagA;
		screenWidthCopy = screenWidth;
		shortAnimTime = getResources().getInteger(
				android.R.integer.config_shortAnimTime);
		// Order matters: initViews creates the adapter and list that initListeners then wires up.
		initHandler();
		initViews();
		initListeners();
		loadingDialog = new Dialog(activity, R.style.Transparent_ProgressDialog);
		loadingDialog.setContentView(R.layout.progress_loading_view);
		return rootView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		LogUtil.logInfo("SpecialNewsFragemnt", "--onActivityCreated--");
		// Finish starts as true, so onScroll, which only loads more while the list is not
		// finished, cannot start an append before the first server page sets the real value.
		videoList = new VideoAndUserList();
		videoList.setBegin(0);
		videoList.setFinish(true);
		//尝试从数据库读取上次关闭应用时最后显示的视频
		List<VideoAndUser> tList = NewestDatabaseHelper.getHelper(activity).queryVideoAndUsers();
		// A null cache result becomes an empty list, so later size checks and addAll calls have a
		// list to work on.
		if(tList != null){
			videoList.setVideos(tList);
		}else{
			videoList.setVideos(new ArrayList<VideoAndUser>());
		}
		//设置视频布局
		adapter.setVideoList(videoList.getVideos());
		//从服务端加载第一一页视频
		loadFirstPage();
	}
	private void initHandler() {
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Played only when the list is non-empty and playingPosition lies in 0..count-1;
				// videoPlayerStateChanged posts this when the player reports state 1.
				case 401: // 播放当前位置的视频
					if (videoList != null
							&& videoList.getVideos() != null
							&& videoList.getVideos().size() > 0
							&& playingPosition < adapter.getCount() && playingPosition > -1) {
						videoPlayer
								.playVideo(adapter.getVideoAndUser(playingPosition).getVideo());
					}
					break;
				case 402: // 显示 obj 中的提示文字
					String str = (String) msg.obj;
					if (str != null && str.length() > 0) {
						AppMsg.makeText(activity, str, AppMsg.STYLE_ALERT).show();
					}
					break;
				default:
					break;
				}
			}
		};
	}

	private void initViews() {
		refreshableView = (NewsRefreshableView) rootView.findViewById(R.id.content_container);
		refreshableView.setRefreshListener(this);

		videoPlayer = VideoPlayer.getInstance(activity);
		
		praiseShareView = new PraiseShareView(activity);
		// One PraiseShareView is shared by the refreshable container and the list, and is anchored
		// to the list.
		refreshableView.setShareView(praiseShareView);
		
		newsListView = (NewsListView) rootView.findViewById(R.id.news_list);
		newsListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		newsListView.setShareView(praiseShareView);
		praiseShareView.setAnchorView(newsListView);
		
		// The footer holds the loading spinner, the hint text and a no-video hint; all three start
		// hidden.
		footerView = LayoutInflater.from(activity).inflate(R.layout.near_loading_footer, null);
		loadingProgress = (ProgressBar) footerView.findViewById(R.id.progress_bar);
		loadHintView = (TextView) footerView.findViewById(R.id.loadHint);
		loadingProgress.setVisibility(View.INVISIBLE);
		loadHintView.setVisibility(View.INVISIBLE);
		
		noVideoHintView = footerView.findViewById(R.id.no_video_card_hint);
		noVideoHintView.setVisibility(View.GONE);

		// The footer is added before setAdapter, which older ListView versions require for
		// footers.
		newsListView.addFooterView(footerView);
		newsListView.setFooterDividersEnabled(false);
		adapter = new NewsAdapter(activity);
		adapter.setItemSize(screenWidth, screenWidthCopy);
		newsListView.setAdapter(adapter);
	}

	private void initListeners() {
		adapter.setNewItemClickListener(itemContentClickListener);

		newsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The raw scroll state is forwarded to the list; once scrolling stops, the row at
				// the middle is auto-played.
				newsListView.setTouchMode(scrollState);
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					LogUtil.logError("SpecialNewsFragemnt", "scrollState == SCROLL_STATE_IDLE");
					playCenterItem();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstItem,
					int visibleCount, int totalCount) {
				firstVisibleItem = firstItem;
				visibleItemCount = visibleCount;
				if (videoList == null || videoList.getVideos() == null) {
					return;
				}
				if (playingPosition != -1) {
					// Detaches when the playing row is outside
					// firstItem..firstItem+visibleCount-1; for example, rows 3..6 are visible and
					// row 2 is playing, so the player is detached.
					if (firstItem > playingPosition || playingPosition > firstItem+visibleCount-1) {
						videoPlayer.detachFromItem();
						playingPosition = -1;
					}
				}
				//上拉加载
				if (!videoList.isFinish()) {
					// With no network this returns early and the footer keeps its current state.
					if(DeviceInfo.isNoNetwork(activity)){
						return;
					}
					loadingProgress.setVisibility(View.VISIBLE);
					loadHintView.setVisibility(View.INVISIBLE);
					//上拉加载
					if (videoList.getVideos().size() > 0
							&& firstItem + visibleCount == videoList
									.getVideos().size() && !loadingMore) {
						// Fires when the last visible index reaches the list size. For example,
						// with 20 videos, firstItem 16 and visibleCount 4, it requests from offset
						// 20.
						loadingMore = true;
						loadVideos(videoList.getVideos().size(), new IAsyncHttpResultCallback() {
							
							@Override
							public void onSuccess(Object data) {
								// A dropped result still clears both flags so later appends can
								// run.
								if (ignoreNextResult) {
									loadingMore = false;
									ignoreNextResult = false;
								}else{
									//load videos
									showVideos((VideoAndUserList) data, true);
									loadingMore = false;
								}
							}
							
							@Override
							public void onStart() {
								
							}
							
							@Override
							public void onFailure(String errormsg, int errorcode) {
								// Errors go through showMessage, and loadingMore is cleared so a
								// later scroll can retry.
								showMessage(errormsg, errorcode);
								loadingMore = false;
								if (ignoreNextResult) {
									loadingMore = false;
									ignoreNextResult = false;
								}
							}
						});
					}
				}
			}
		});
		
		newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The last position of the list's own adapter is the footer row, so clicks on it
				// are ignored.
				if (position == newsListView.getAdapter().getCount() - 1) {
					return;
				}
				//友盟统计
				MobclickAgent.onEvent(activity, Constants.MaiDian.ITEM_CLICK);
				
				// Each row is taken to be a LinearLayout whose second child is a RelativeLayout
				// holding the NearItemView; the player is attached to every NearItemView found,
				// and the last one becomes itemView.
				LinearLayout tTemp = (LinearLayout) view;
				RelativeLayout item = (RelativeLayout) tTemp.getChildAt(1);
				NearItemView itemView = null;
				for (int i = 0; i < item.getChildCount(); i++) {
					if (item.getChildAt(i) instanceof NearItemView) {
						itemView = (NearItemView) item.getChildAt(i);
						videoPlayer.attachToItem(itemView);
					}
				}
				if (position < adapter.getCount() + newsListView.getHeaderViewsCount()) {
					// TODO 除了在 videoPlayer 处理 adapter 的时候，保持 videoPlayer
					// 的状态和 playingPosition 的一致性，何处再做一次吗？
					if (playingPosition != position){ // 点击一个不是正在播放视频的 position
						// A different position becomes the playing one. Clicking the position
						// already playing toggles pause or resume, or starts playback when the
						// player is in neither state.
						playingPosition = position;
						videoPlayer.attachToItem(itemView);
					} else { // 点击的 position 和正在播放视频的 position 一致
						if (videoPlayer.isPlaying())
							videoPlayer.pause();
						else if (videoPlayer.isPaused())
							videoPlayer.start();
						else
							videoPlayer.playVideo(itemView.getVideo());
					}
					currentItemView = itemView;
				}
			}
		});
	}
	
	final void playCenterItem() {
		if(SettingsManager.getInstance(activity).shouldAutoPlay()){
			for (int i = 0; i < visibleItemCount; i++) {
				// Picks the visible row whose top is at or above half of DeviceInfo.generalFlagB
				// and whose bottom is below it, skipping the row already playing. For example,
				// with firstVisibleItem 5, if child 1 spans that line, playingPosition becomes 6.
				if(newsListView.getChildAt(i).getTop() <= DeviceInfo.generalFlagB / 2 
						&& newsListView.getChildAt(i).getBottom() > DeviceInfo.generalFlagB / 2
						&& playingPosition != firstVisibleItem + i){
					LinearLayout tTemp = (LinearLayout) newsListView.getChildAt(i);
					RelativeLayout item = (RelativeLayout) tTemp.getChildAt(1);
					NearItemView itemView;
					for (int j = 0; j < item.getChildCount(); j++) {
						if (item.getChildAt(j) instanceof NearItemView) {
							itemView = (NearItemView) item.getChildAt(j);
							videoPlayer.attachToItem(itemView);
							currentItemView = itemView;
							playingPosition = firstVisibleItem + i;
							break;
						}
					}
				}
			}
		}
	}

	private OnNewItemContentClickListener itemContentClickListener = new OnNewItemContentClickListener() {
		@Override
		public void onItemShareClick(NearItemView itemView, Video latestVideo) {
		    // Share opens the shared PraiseShareView on the clicked row; "more" clicks do nothing.
		    praiseShareView.showShare(itemView);
		}

		@Override
		public void onItemMoreClick(Video latestVideo) {
		}

	};

	@Override
	public void videoPlayerStateChanged(int state) {
		// State 1 posts message 401 so that the handler plays the video at playingPosition. State
		// 2 shows the play button; 3 hides the cover and button and logs a play event; 5 restores
		// them and alerts about the network. Any other state restores them and hides the progress
		// bar and its number.
		switch (state) {
		case 1:
			handler.sendEmptyMessage(401);
			break;
		case 2:
			if (currentItemView != null) {
				currentItemView.getPlayButton().setVisibility(View.VISIBLE);
			}
			break;
		case 3:
			//友盟统计
			if(currentItemView != null){
				MobclickAgent.onEvent(activity, Constants.MaiDian.VIDEO_PLAY);
				currentItemView.getCoverImage().setVisibility(View.INVISIBLE);
				currentItemView.getPlayButton().setVisibility(View.INVISIBLE);
			}
			break;
		case 5:
			if(currentItemView != null){
				currentItemView.getCoverImage().setVisibility(View.VISIBLE);
				currentItemView.getPlayButton().setVisibility(View.VISIBLE);
			}
			AppMsg.makeText(activity, "网络好像不太好", AppMsg.STYLE_ALERT).show();
			break;
			
		default:
			if (currentItemView != null) {
				currentItemView.getCoverImage().setVisibility(View.VISIBLE);
				currentItemView.getPlayButton().setVisibility(View.VISIBLE);
				currentItemView.getProgressBar().setVisibility(View.GONE);
				currentItemView.getProgressNumText().setVisibility(View.GONE);
			}
			break;
		}

	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onResume() {
		LogUtil.logInfo("SpecialNewsFragemnt", "onResume  ==  ");
		super.onResume();
		MobclickAgent.onPageStart("SpecialNewsFragemnt");
		// A single video left in VariableRepeater is inserted at the top once, then cleared so it
		// is not added again on the next resume.
		if (VariableRepeater.getPendingVideo() != null && videoList != null) {
			videoList.getVideos().add(0, VariableRepeater.getPendingVideo());
			VariableRepeater.setPendingVideo(null);
			adapter.notifyDataSetChanged();
		}
		// The player callback is registered on every resume and removed in onPause, so only a
		// visible fragment receives player states.
		videoPlayer.setStateCallback(this);
		
		if(UserInfoAttention.userInfo != null){
			//更新视频列表中用户的关注状态
			if(videoList != null){
				// Copies the relation type to every video whose uploader has the same userId;
				// userInfo is then cleared so the update applies only once.
				for(VideoAndUser vu : videoList.getVideos()){
					if(vu.getUser().getUserId() == UserInfoAttention.userInfo.getUserId()){
						vu.getUser().setUserRelationType(UserInfoAttention.userInfo.getUserRelationType());
						adapter.notifyDataSetChanged();
					}
				}
			}
			UserInfoAttention.userInfo = null;
		}
		// Refreshes only after a first load has succeeded and the host is HomepageActivity showing
		// tab 1.
		if(hasLoadedOnce != 0 && isOnHomepageTab()){
			onRefresh();
		}
	}
	/**从服务端加载第一一页视频*/
	private void loadFirstPage() {
		//没有网络则不从服务器加载
		if(!UIUtil.checkNetworkAvailable(activity)){
			// Without a network the cached database list stays on screen untouched.
			return;
		}
		//数据是空的就显示提示
		if (videoList == null || videoList.getVideos() == null || videoList.getVideos().size() == 0){
			// The spinner is shown only when no cached videos exist to display.
			loadingProgress.setVisibility(View.VISIBLE);
			loadHintView.setVisibility(View.INVISIBLE);
			noVideoHintView.setVisibility(View.GONE);
		}
		// Success replaces the list (append false) and sets hasLoadedOnce; failure shows the error
		// only when nothing is cached.
		loadVideos(0, new IAsyncHttpResultCallback() {
			
			@Override
			public void onSuccess(Object data) {
				//load videos
				showVideos((VideoAndUserList) data, false);
				hasLoadedOnce = 1;
			}
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onFailure(String errormsg, int errorcode) {
				//如果本地没有缓存数据，则显示加载失败
				if(videoList == null || videoList.getVideos() == null || videoList.getVideos().size() == 0){
					loadingProgress.setVisibility(View.INVISIBLE);
					loadHintView.setVisibility(View.VISIBLE);
					loadHintView.setText(errormsg);
				}
			}
		});
	}

	@Override
	public void onStart() {
		LogUtil.logInfo("SpecialNewsFragemnt","onStart  ==  ");
		super.onStart();
	}

	@Override
	public void onPause() {
		LogUtil.logInfo("SpecialNewsFragemnt", "onPause  ");
		super.onPause();
		MobclickAgent.onPageEnd("SpecialNewsFragemnt");
		// Stops any fling, detaches the share view and player, and clears the callback. Resetting
		// playingPosition keeps the next click on the same row from being treated as pause or
		// resume.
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
		LogUtil.logInfo("SpecialNewsFragemnt","onStop  ==  ");
		super.onStop();
	}
	@Override
	public void onDestroy() {
		LogUtil.logInfo("SpecialNewsFragemnt","onDestroy  ==  ");
		
		super.onDestroy();
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogUtil.logInfo("SpecialNewsFragemnt","onAttach  ==  ");
	}
	@Override
	public void onDetach() {
		super.onDetach();
		LogUtil.logInfo("SpecialNewsFragemnt","onDetach  ==  ");
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogUtil.logInfo("SpecialNewsFragemnt","onDestroyView  ==  ");
	}
	private void loadVideos(int begin, IAsyncHttpResultCallback callback) {
		// Requests videos starting at offset begin from the "newest" list; the result or failure
		// arrives at callback.
		ContactManager.getInstance(activity).http.requestVideoAndUsers(begin, "newest", 0L, callback);
	}
	private void showVideos(VideoAndUserList list,boolean append){
		if(list != null){
			// Without append, the current list is cleared only when the incoming list is non-null,
			// so an empty response keeps the old rows.
			if(!append && videoList.getVideos() != null && list.getVideos() != null){
				videoList.getVideos().clear();
			}
			if(list.getVideos() != null){
				videoList.getVideos().addAll(list.getVideos());
				// Offset and finish flag are copied from the response; finish decides whether
				// onScroll will request more.
				videoList.setBegin(list.getBegin());
				videoList.setFinish(list.isFinish());
				adapter.notifyDataSetChanged();
				if (!append) {
					// The 300 ms delay gives the list time to lay out rows for the new data before
					// row 0 is inspected. If auto-play is on, the player is attached to that row
					// and playingPosition becomes 0.
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if (SettingsManager.getInstance(activity).shouldAutoPlay() && newsListView.getChildAt(0) instanceof LinearLayout) {
								LinearLayout lLayout1 = (LinearLayout) newsListView.getChildAt(0);
								if (lLayout1.getChildAt(1) instanceof RelativeLayout) {
									NearItemView tItem;
									RelativeLayout tLayout = (RelativeLayout) lLayout1.getChildAt(1);
									for (int i = 0; i < tLayout.getChildCount(); i++) {
										if (tLayout.getChildAt(i) instanceof NearItemView) {
											tItem = (NearItemView) tLayout.getChildAt(i);
											videoPlayer.attachToItem(tItem);
											currentItemView = tItem;
										}
									}
									playingPosition = 0;
								}
							}
							
						}
					}, 300); 
				}
			}
			// When the server reports no more data, the spinner is replaced by the end-of-list
			// hint.
			if(videoList.isFinish()){
				loadingProgress.setVisibility(View.INVISIBLE);
				loadHintView.setVisibility(View.VISIBLE);
				loadHintView.setText("没有更多内容了");
			}
		}
	}
	public boolean isOnHomepageTab(){
		// True only when the host is HomepageActivity and its current tab is 1.
		if(activity instanceof HomepageActivity && ((HomepageActivity)activity).getCurrentTab() == 1){
			return true;
		}else{
			return false;
		}
	}
	private void showMessage(String errorMessage, int errorCode) {
		// The host activity must be a BaseActivity. Known response codes go to handleErrorCode;
		// anything else is sent as a message with code 104.
		if (CommonUtils.isKnownResponseCode(errorCode)) {
			((BaseActivity) activity).handleErrorCode(errorMessage, errorCode);
		}else{
			((BaseActivity) activity).sendMessage(errorMessage, 104);
		}
	}

	@Override
	public void onRefresh() {
		// Without a network the pull state is reset at once so the refresh indicator does not
		// hang.
		if (!UIUtil.checkNetworkAvailable(activity)) {
			refreshableView.resetState();
			return;
		}
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// If a load-more is in flight, its result is marked to be dropped. The refresh
				// then replaces the list from offset 0, and both the success and failure paths
				// reset the pull state.
				ignoreNextResult = loadingMore;
				loadVideos(0, new IAsyncHttpResultCallback() {
					
					@Override
					public void onSuccess(Object data) {
						//load videos
						showVideos((VideoAndUserList) data, false);
						refreshableView.resetState();
					}
					
					@Override
					public void onStart() {
						
					}
					
					@Override
					public void onFailure(String errormsg, int errorcode) {
						//如果本地没有缓存数据，则显示加载失败
						if(videoList == null || videoList.getVideos() == null || videoList.getVideos().size() == 0){
							loadingProgress.setVisibility(View.INVISIBLE);
							loadHintView.setVisibility(View.VISIBLE);
							loadHintView.setText(errormsg);
						}
						refreshableView.resetState();
					}
				});
			}
		});
		
	}
	public static class VariableRepeater {
		/**
		 * Holds at most one pending video; a second set before onResume consumes it overwrites the
		 * first.
		 */
		private static VideoAndUser pendingVideo = null;

		public static VideoAndUser getPendingVideo() {
			return pendingVideo;
		}

		public static void setPendingVideo(VideoAndUser pendingVideo) {
			VariableRepeater.pendingVideo = pendingVideo;
		}
	}
}
