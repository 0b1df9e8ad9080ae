/*
 * Runs the eight-minute matching lobby. On create it asks EightMinManager to start a match and
 * joins the returned chat room over XMPP, and while resumed it keeps a front camera preview open.
 * Server replies and pushed events change the static flags activityStarted and inRoom, and
 * updateCurrentPage and the handler3 refresh turn them into the pager page, camera mask, title and
 * remaining-chances label. Each camera frame is copied so that a match event can pass the latest
 * one on as a bitmap when it opens EightMinsUserMateActivity. Leaving goes through the exit action
 * sheet and cancelMatch.
 */
package cn.lanrabex.social.ui.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.Broadcast.XmppBroadcastReceiver;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.cache.CommonCache;
import cn.lanrabex.social.library.DataCenter.eightmin.EightMinManager;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgEightMinEnd;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgEightMinLineUping;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgEightMinMatched;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgEightMinMatching;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgEightMinUnstart;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.im.XmppServiceImpl;
import cn.lanrabex.social.library.DataCenter.im.message.eightmin.LineupingEightMinPushContent;
import cn.lanrabex.social.library.DataCenter.im.message.eightmin.MatchedEightMinPushContent;
import cn.lanrabex.social.library.DataCenter.im.message.eightmin.UnstartEightMinPushContent;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.CommonUtils;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.bean.EightMinActivityEnter;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.library.multimedia.CameraPreview;
import cn.lanrabex.social.library.multimedia.CameraYUVCallBack;
import cn.lanrabex.social.ui.adapter.EightMinsMainAdapter;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetDialog;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetItem;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetStyle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EightMinsMainActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener, XmppBroadcastReceiver.INetChangeListener {

	/**
	 * Set at the end of onCreate and cleared in onDestroy, so outside code sees null whenever no
	 * lobby screen is alive.
	 */
	public static EightMinsMainActivity instance = null;

	private TextView noNetworkView;

	private TextView faceTimesLeftView;

	private ImageView backButton;

	private TextView cameraMask;
	private TextView titleView2;

	private ViewPager pager;
	private View firstInView;
	EightMinsMainAdapter pagerAdapter;
    /**
     * Static, so both flags outlive one activity instance; inRoom turns true when startMatch
     * succeeds and false after a failed start or a successful quit.
     */
    public static boolean inRoom = false;
    /**
     * Comes from getActivityStat() == 1; it picks between pages 0 and 1 in updateCurrentPage and
     * is reset to false by initPager and the end event.
     */
    public static boolean activityStarted = false;

	/**
	 * Parsed from the server's chat room id string; quitRoom and the handler3 adapter refresh both
	 * read it.
	 */
	public static long chatRoomId;

	/**
	 * Index into modeIcons, kept in step with the pager so that one icon is enabled at a time.
	 */
	private int currentPage;
	private ImageView[] modeIcons;

	AccountManager accountManager;

	private SurfaceView cameraView;
	private SurfaceHolder cameraHolder;
	CameraPreview cameraPreview;
	private boolean frontCamera = true;
	/**
	 * -1 means no filter is on; otherwise it holds the last "select" value turned on, so picking
	 * that value again turns it off.
	 */
	int selectedFilter = -1;
	private Dialog matchingDialog;
	/**
	 * Runs openCameraRunnable; onPause removes it, so a camera open still waiting from onResume
	 * cannot run after the activity has paused.
	 */
	private final Handler cameraHandler = new Handler();
	private final Runnable openCameraRunnable = new Runnable() {
		@Override
		public void run() {
			openCamera();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eight_mins_main);
		context = EightMinsMainActivity.this;
		accountManager = AccountManager.getInstance(context);
		initListView();
		initViews();
		initPager();
		// The 20 is passed unchanged to joinChatRoom once the server returns a room id.
		enterActivity(20);
		// Registers for onNetChange callbacks; onDestroy removes the entry again so the shared
		// list does not hold a finished activity.
		XmppBroadcastReceiver.mListeners.add(this);
		instance = this;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The preview opens 200 ms after resuming rather than at once; onPause cancels the
		// runnable if it has not run yet.
		cameraHandler.postDelayed(openCameraRunnable, 200);
	}

	@Override
	public void onPause() {
		super.onPause();
		cameraHandler.removeCallbacks(openCameraRunnable);
		// closeCamera releases and nulls cameraPreview, so the next openCamera builds a fresh
		// preview and frame callback.
		closeCamera();
	}

	static final String TAG = EightMinsMainActivity.class.getName();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Only request code 5 is handled, the code openColorFilter uses to start ColorFilterView.
		case 5:
			if (data != null) {
				final int intExtra = data.getIntExtra("select", 0);
				// A missing or non-positive "select" extra is ignored.
				if (intExtra > 0) {
					// The filter is applied 500 ms later. With selectedFilter at -1, picking 3
					// stores 3 and calls setFilter(1, 3, 1); picking 3 again resets it to -1 and
					// calls setFilter(1, 3, 0).
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// Selecting the active filter again turns it off
							if (selectedFilter != intExtra) {
								selectedFilter = intExtra;
				                cameraPreview.setFilter(1, intExtra, 1);
							} else {
								selectedFilter = -1;
				                cameraPreview.setFilter(1, intExtra, 0);
							}
						}
					}, 500);
				}
			}
			break;
		}
	}

	@Override
	protected void initListView() {
		faceTimesLeftView = (TextView) findViewById(R.id.eight_min_face_times_left);
		pager = (ViewPager) findViewById(R.id.pager);
		cameraMask = (TextView) findViewById(R.id.camera_mask);
		firstInView = findViewById(R.id.eight_min_first_in);
		backButton = (ImageView) findViewById(R.id.btn_back);
		titleView2 = (TextView) findViewById(R.id.title);
		noNetworkView = (TextView) findViewById(R.id.eigin_min_no_network);
	}

	@Override
	protected void initViews() {
		super.initViews();
		backButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		XmppBroadcastReceiver.mListeners.remove(this);
		dismissMatchingDialog();
		instance = null;
	}

	private void showFaceTimesLeft(int times) {
		faceTimesLeftView.setText(faceTimesText(times));
		faceTimesLeftView.setVisibility(View.VISIBLE);
		// Removing a pending message 3 restarts the timer, so the label stays up for a full 3
		// seconds after the latest call.
		handler3.removeMessages(3);
		handler3.sendEmptyMessageDelayed(3, 3000);
	}

	private void initPager() {
		// activityStarted is static, so it is cleared before the first page choice; otherwise a
		// value left by an earlier instance would decide the page.
		activityStarted = false;
		pagerAdapter = new EightMinsMainAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		initModeSelector();
	}

	private void initModeSelector() {
		LinearLayout containerView = (LinearLayout) findViewById(R.id.chat_input_mode_selector);

		// Expects the selector layout to hold at least two ImageView children; each starts
		// disabled until updateCurrentPage enables one.
		modeIcons = new ImageView[2];
		for (int i = 0; i < modeIcons.length; i++) {
			modeIcons[i] = (ImageView) containerView.getChildAt(i);
			modeIcons[i].setEnabled(false);
			modeIcons[i].setOnClickListener(this);
			modeIcons[i].setTag(i);
		}
		updateCurrentPage();
	}

	/**
	 * Chooses page 0 when the first-in notice flag is on or the activity has started, and page 1
	 * otherwise; the camera mask shows only on page 1.
	 */
	final void updateCurrentPage() {
		int oldPage = currentPage;
		if (accountManager.isNotifyEnabled()) {
			currentPage = 0;
			cameraMask.setVisibility(View.GONE);
			firstInView.setVisibility(View.VISIBLE);
		} else {
			if (activityStarted) {
				currentPage = 0;
				cameraMask.setVisibility(View.GONE);
			} else {
				currentPage = 1;
				cameraMask.setVisibility(View.VISIBLE);
			}
		}
		// currentPage is set before this call, so if setCurrentItem triggers onPageSelected,
		// selectPage sees the same index and returns without touching the icons.
		pager.setCurrentItem(currentPage);
		modeIcons[oldPage].setEnabled(false);
		modeIcons[currentPage].setEnabled(true);
	}

	private void selectPage(int index) {
		// Indexes out of range and re-selecting the current page leave the icons unchanged.
		if (index < 0 || index >= modeIcons.length || currentPage == index) {
			return;
		}
		modeIcons[index].setEnabled(true);
		modeIcons[currentPage].setEnabled(false);
		currentPage = index;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int currentSelect) {
		selectPage(currentSelect);
		// The first visit to page 1 clears the notify flag in AccountManager and hides
		// firstInView, so updateCurrentPage no longer forces the first-in view after that.
		if (currentSelect == 1) {
			cameraMask.setVisibility(View.VISIBLE);
			if (accountManager.isNotifyEnabled()) {
				accountManager.setNotifyEnabled(false);
				firstInView.setVisibility(View.GONE);
			}
		} else {
			cameraMask.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			showExitMenu();
			break;
		case R.id.chat_icon_image_filter:
			openColorFilter();
			break;
		case R.id.video_filter:
			openColorFilter();
			break;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitMenu();
		}
		// Returns true for every key without calling super, so the back key only opens the exit
		// menu and cannot close the activity before the match is cancelled.
		return true;
	}

	private void showExitMenu() {
		ArrayList<ActionSheetItem> items = new ArrayList<ActionSheetItem>();
		items.add(new ActionSheetItem("退出排队", ActionSheetStyle.blocker));

		new ActionSheetDialog.Builder(this).setTitleStyle(ActionSheetStyle.blocker)
				.setItems(items).setCancelStyle(ActionSheetStyle.normal)
				.setItemClickListener(new ActionSheetDialog.OnActionSheetItemClickListener() {
					@Override
					public void onItemClick(int position) {
						// The sheet has one item, and any click on it starts quitRoom; the
						// activity stays open unless cancelMatch succeeds.
						quitRoom("" + chatRoomId);
					}
				}).show2();
	}

	private void enterActivity(final int msg) {
		EightMinManager.getInstance(context).http
				.startMatch(new IAsyncHttpResultCallback() {

					@Override
					public void onSuccess(Object result) {
						EightMinActivityEnter activityEnter = (EightMinActivityEnter) result;
						// An activity state of 1 counts as started, and inRoom becomes true for
						// any successful reply.
						activityStarted = activityEnter.getActivityStat() == 1;
						inRoom = true;
						if (activityStarted) {
							titleView2.setText("8分钟活动排队中...");

							// Remaining chances start at 3, or 10 when getHostUserSex() returns 2;
							// showFaceTimesLeft then hides the label after 3 seconds.
							int restTimes = 3;
							if (accountManager.getHostUserSex() == 2) {
								restTimes = 10;
							}
							showFaceTimesLeft(restTimes);
						} else {
							// Before the start, the title shows the server's message and the
							// chances label is hidden.
							titleView2.setText(activityEnter.getActivityMessage());
							faceTimesLeftView.setVisibility(View.GONE);
						}
						// Without a room id there is no join and no message 1, so the page chosen
						// in initModeSelector stays.
						if (activityEnter.getChatRoomId() != null) {
							// Long.valueOf throws NumberFormatException if the id is not a decimal
							// long.
							chatRoomId = Long.valueOf(activityEnter.getChatRoomId());

							LogUtil.logDebug(TAG, "chatRoomId = " + chatRoomId);
							LogUtil.logDebug(TAG,
									"getActivityStat = "
											+ activityEnter.getActivityStat());
							LogUtil.logDebug(TAG,
									"getActivityMessage = "
											+ activityEnter.getActivityMessage());
							XmppServiceImpl.getInstance(context, "")
									.joinChatRoom(activityEnter.getChatRoomId(), msg);
							// Message 1 runs updateCurrentPage once activityStarted is known,
							// which moves to page 0 when the activity has started.
							handler3.sendEmptyMessage(1);
						}
					}

					@Override
					public void onStart() {
					}

					@Override
					public void onFailure(String errMsg, int errCode) {
						LogUtil.logDebug(TAG, "errMsg = " + errMsg);
						// Message 0 marks the lobby as not joined before handleErrorCode reports
						// the error.
						handler3.sendEmptyMessage(0);
						handleErrorCode(errMsg, errCode);
					}
				});
	}

	public void onEventMainThread(EventBusMsgEightMinUnstart event) {
		UnstartEightMinPushContent content = event.getContent();
		LogUtil.logError(TAG, "活动未开始, 开始时间=" + content.getStartTime() + ", 结束时间="
				+ content.getEndTime());
	}

	public void onEventMainThread(EventBusMsgEightMinEnd event) {
		LogUtil.logError(TAG, "活动结束");
		faceTimesLeftView.setVisibility(View.GONE);
		// With activityStarted cleared, later line-up events are ignored.
		activityStarted = false;
	}

	private void quitRoom(final String chatRoomId) {
		EightMinManager.getInstance(context).http
				.cancelMatch(new IAsyncHttpResultCallback() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(Object result) {
						sendMessage("退出大厅成功", 107);
						XmppServiceImpl.getInstance(context, "").quitChatRoom(
								chatRoomId);
						// Cleared only after the server accepts the cancel and the chat room is
						// left; on failure the lobby stays open.
						inRoom = false;
						finish();
					}

					@Override
					public void onFailure(String errMsg, int errCode) {
						sendMessage(errMsg, 107);
						handleErrorCode(errMsg, errCode);
					}
				});
	}

	private String lineupText(long lineNum) {
		return "等待中,你前面有" + lineNum + "人排队";
	}

	private String faceTimesText(int restMatch) {
		return "剩" + restMatch + "次视频机会";
	}

	// Copy of the most recent camera frame, used as the picture when a match is found
	byte[] lastFrame;
	protected void openCamera() {
		LogUtil.logError(TAG, "打开摄像头");
		if (cameraView == null) {
			cameraView = (SurfaceView) findViewById(R.id.camera_view);
			cameraHolder = cameraView.getHolder();
			frontCamera = true;
			cameraView.setVisibility(View.VISIBLE);
		}
		// A preview is built only when none exists; onPause nulls it, so after a pause this branch
		// runs again, and the else branch only reopens the camera on an existing preview.
		if (cameraPreview == null) {
			cameraPreview = new CameraPreview(context);
			cameraPreview.setYuvCallback(320, 240, new CameraYUVCallBack() {
				@Override
				public int OnVideoData(byte[] data, int bitCount, int format,
						int width, long timeInMs) {
					// Copies the frame into a new array rather than keeping data, so lastFrame
					// holds this frame's bytes whatever later happens to data.
					lastFrame = new byte[data.length];
					System.arraycopy(data, 0, lastFrame, 0, data.length);
					return 0;
				}
			});
			cameraPreview.setSurface(cameraHolder, DeviceInfo.generalFlagA, DeviceInfo.generalFlagB);
			LogUtil.logInfo(TAG, "Size -> " + DeviceInfo.generalFlagA + ", " + DeviceInfo.generalFlagB);
			cameraPreview.openCamera(frontCamera, 320, 240);
			cameraPreview.startPreview(cameraHolder);
		} else {
			cameraPreview.openCamera(frontCamera, 320, 240);
		}
	}

	protected void closeCamera() {
		LogUtil.logError(TAG, "关闭摄像头");
		if (cameraPreview != null) {
			cameraPreview.release();
			cameraPreview = null;
		}
	}

	private void openColorFilter() {
		startActivityForResult(new Intent(this, ColorFilterView.class),
				5);
	}

	Handler handler3 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 follows a successful join, 0 a failed start, and 3 the end of the
			// remaining-chances timer.
			switch (msg.what) {
			case 1:
				inRoom = true;
				updateCurrentPage();
				EightMinsMainActivity.this.sendMessage("加入大厅成功", 104);
				break;
			case 0:
				inRoom = false;
				EightMinsMainActivity.this.sendMessage("加入大厅失败", 104);
				break;
			case 3:
				faceTimesLeftView.setVisibility(View.GONE);
				break;
			}
			// Runs after every message, including unknown codes, so the adapter always gets the
			// current activityStarted, chatRoomId and inRoom values.
			pagerAdapter.setLinesStackFromBottom(activityStarted);
			pagerAdapter.updateChatState(chatRoomId, inRoom);
		}
	};

	public void onEventMainThread(EventBusMsgEightMinLineUping event) {
		// Line-up pushes are ignored until the activity has started.
		if (activityStarted) {
			LineupingEightMinPushContent content = event.getContent();
			// Needs at least one remaining match and a positive queue length. For example, lineNum
			// 4 and remainMatchNo 2 put 4 in the title and 2 in the label, while remainMatchNo 0
			// switches to the used-up text.
			if (content.getRemainMatchNo() >= 1 && content.getLineNum() > 0) {
				titleView2.setText(lineupText(content.getLineNum()));
				showFaceTimesLeft(content.getRemainMatchNo());
			} else {
				titleView2.setText("今日机会已经用完");
			}
		}
	}

	@Override
	public void onNetChange() {
		// A network type of 0 shows the no-network banner; any other value hides it.
		if (DeviceInfo.getNetworkType2(context) == 0) {
			noNetworkView.setVisibility(View.VISIBLE);
		} else {
			noNetworkView.setVisibility(View.GONE);
		}
	}

	public void onEventMainThread(EventBusMsgEightMinMatched event) {
		MatchedEightMinPushContent mContent = event
				.getContent();
		LogUtil.logDebug("aabb", "匹配成功!");
		LogUtil.logDebug("aabb", "RoomId = " + mContent.getRoomId());
		List<UserInfo> userInfoList = mContent.getUsers();
		// The user list, room id and video-initiating user id go into CommonCache before the check
		// for an existing mate screen.
		CommonCache.getInstance(context).setUserList(userInfoList);
		CommonCache.getInstance(context).setLastTag(mContent.getRoomId());
		CommonCache.getInstance(context).setTimestamp(
				mContent.getVideoInitUserId());
		// If a mate screen already exists, only the cache is updated and this activity stays.
		if (EightMinsUserMateActivity.instance != null) {
			LogUtil.logDebug("aabb",
					"EightMinsUserMateActivity is not null !");
		} else {
			LogUtil.logDebug("aabb", "EightMinsUserMateActivity is null !");
			// The last copied camera frame, decoded as 320x240, is handed to setBitmap before the
			// mate screen starts.
			Bitmap defaultBitmap = CommonUtils.yuvToBitmap(lastFrame, 320, 240);
			setBitmap(defaultBitmap);
			Intent requestCallIntent = new Intent(context,
					EightMinsUserMateActivity.class);
			requestCallIntent.putExtra("userInfo",
					(Serializable) userInfoList);
			requestCallIntent.putExtra("videoInitUserId",
					mContent.getVideoInitUserId());
			requestCallIntent.putExtra("roomId", mContent.getRoomId());
			startActivity(requestCallIntent);
			// Finishing removes the lobby once the match screen has been launched.
			finish();
		}
	}

	public void onEventMainThread(EventBusMsgEightMinMatching event){
		LogUtil.logDebug(TAG, "匹配中");
		showMatchingDialog();
	}

	private void showMatchingDialog() {
		// The dialog is created and shown only once per activity; later matching events leave it
		// as it is.
		if(matchingDialog == null){
			matchingDialog = new Dialog(EightMinsMainActivity.this, R.style.Transparent_ProgressDialog);
			View mRootView = LayoutInflater.from(context).inflate(R.layout.progress_matching_view, null);
			matchingDialog.setContentView(mRootView);
			matchingDialog.show();
		}
	}

	private void dismissMatchingDialog() {
		if(matchingDialog != null){
			// onDestroy calls this so a shown matching dialog does not outlive the activity.
			matchingDialog.cancel();
		}
	}
}
