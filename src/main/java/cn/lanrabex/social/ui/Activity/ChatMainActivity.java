/*
 * Runs a one-to-one chat screen. It loads the stored messages with the target user from a local
 * database, shows the newest twenty, and pages older ones in on pull-down. It sends text,
 * short-video and call-status messages: each is first recorded through
 * XmppServiceImpl.updateMessage, then uploaded over HTTP, then delivered over XMPP. Event-bus
 * callbacks replace or append entries in messageData, the list shared with the adapter. Input
 * switches among the soft keyboard, an expression panel and a three-page mode pager. Drafts are
 * restored from the conversation row on entry and written back on back press, or when a new intent
 * switches the chat target.
 */
package cn.lanrabex.social.ui.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.Broadcast.XmppBroadcastReceiver;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.GDApplication;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.chat.ChatManager;
import cn.lanrabex.social.library.DataCenter.database.ChatStatDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.database.FaceMessageDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgContactChanged;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgImSendOrRev;
import cn.lanrabex.social.library.DataCenter.file.FileManager;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpUploadCallback;
import cn.lanrabex.social.library.DataCenter.im.XmppServiceImpl;
import cn.lanrabex.social.library.DataCenter.im.message.FaceIMConversation;
import cn.lanrabex.social.library.DataCenter.im.message.SendIMPushContent;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.Utils.UIUtil;
import cn.lanrabex.social.library.bean.FilterIMContent;
import cn.lanrabex.social.library.bean.Ref;
import cn.lanrabex.social.library.bean.RefData;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.library.bean.Video;
import cn.lanrabex.social.library.multimedia.CameraPreview;
import cn.lanrabex.social.ui.adapter.ChatMessageAdapter;
import cn.lanrabex.social.ui.adapter.ChatModeAdapter;
import cn.lanrabex.social.ui.widget.ChatShortVideoView;
import cn.lanrabex.social.ui.widget.RefreshableViewForChat;
import cn.lanrabex.social.ui.widget.expression.ExpressionUtil;
import cn.lanrabex.social.ui.widget.expression.ExpressionView;

import com.alibaba.fastjson.JSON;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own pager, text-change and network listener. It joins
 * XmppBroadcastReceiver.mListeners in onCreate and leaves it in onDestroy.
 */
public class ChatMainActivity extends BaseActivity implements ViewPager.OnPageChangeListener, TextWatcher,
		XmppBroadcastReceiver.INetChangeListener {
	private TextView headerText;
	private ImageView backButton;// 返回按钮
	/**
	 * Tracks the last keyboard state seen by the global layout listener, so that listener reacts
	 * only when the state changes.
	 */
	boolean keyboardShown = false;
	ImageView smileButton;
	EditText inputEdit;// 消息输入框
	private TextView sendButton;// 发送按钮
	private ImageView contactButton;// 跳转个人空间按钮
	/**
	 * Index into modeIcons of the one enabled icon, in the range 0 to 2.
	 */
	private int currentMode;
	private ViewPager modePager;
	private ChatModeAdapter modeAdapter;
	private ImageView[] modeIcons;
	/**
	 * Static so the static hideInputPanels can reach these views without an instance. onDestroy
	 * clears them only when expressionView belongs to the activity being destroyed.
	 */
	static View inputKeyboardView, inputChangedView;
	private View tipsView;// 消息列表为空时的提示UI
	/**
	 * Backing list of messageAdapter. It is mutated in place and followed by notifyDataSetChanged,
	 * and loadHistory replaces it together with the adapter.
	 */
	List<SendIMPushContent> messageData;// 消息内容
	/** 历史消息，用于分页加载 */
	List<SendIMPushContent> historyContents;
	private View relateView = null;// 关联的视频
	AccountManager accountManager;
	private IntentFilter intentFilter;
	private long userId;
	UserInfo targetUser;// 跟谁聊天
	private FaceMessageDatabaseHelper dbHelper;
	/** 消息来源 */
	private int fromSource;
	private Video video;
	/**
	 * Records how relateView was attached, so removeRelateView detaches it the same way.
	 */
	private boolean headerMode;// 是否关联模式为header模式
	CameraPreview cameraPreview;
	/**
	 * Static pointer to the live activity. onDestroy nulls it only if it still points to the
	 * instance being destroyed.
	 */
	public static ChatMainActivity instance;
	static ExpressionView expressionView;// 表情布局
	/**
	 * Holds -1 when no filter is active. Choosing the same index again turns that filter off and
	 * resets this to -1.
	 */
	private int selectedFilterIndex = -1;// 当前选中的滤镜ID，默认未选中
	private boolean cameraFront = true;// 默认为前置摄像头
	/**
	 * Number of older 20-message pages already prepended; 0 means only the first page from
	 * loadHistory is shown.
	 */
	int pageLoadCount = 0;

	/**
	 * Created during activity construction, so it is bound to the main looper and handleMessage
	 * updates the list on the UI thread.
	 */
	Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:// 下拉加载更早的一页历史消息
					// Example with 45 history items, where the first page shows indices 25 to 44.
					// First pull: the count becomes 1, 45 > 40, so subList(5, 25) is prepended and
					// row 19, the last new row, is selected. Second pull: the count becomes 2, 45
					// is not > 60, so subList(0, 5) is prepended and row 4 is selected. Third
					// pull: 45 is not > 60, so nothing is added.
					pageLoadCount += 1;
					if (historyContents != null) {
						// Stops once every history item is shown; further pulls only raise the
						// counter.
						if (historyContents.size() > pageLoadCount * 20) {
							if (historyContents.size() > (pageLoadCount + 1) * 20) {
								messageData.addAll(
										0, historyContents.subList(
												historyContents.size() - (pageLoadCount + 1)
														* 20,
												historyContents.size() - pageLoadCount
														* 20));
								messageAdapter.notifyDataSetChanged();
								messageList.setSelection(19);
							} else {
								messageData.addAll(
										0, historyContents.subList(
												0, historyContents.size() - pageLoadCount
														* 20));
								messageAdapter.notifyDataSetChanged();
								messageList.setSelection(
										historyContents.size() - pageLoadCount * 20
												- 1);
							}
						}
					}
					break;
			}
		}
	};
	ListView messageList;// 消息列表
	ChatMessageAdapter messageAdapter;
	RefreshableViewForChat refreshView;
	private float bubbleWidth;

	/**
	 * Order matters here. initListView must come before loadHistory, which uses tipsView and
	 * builds messageAdapter. relateView is added before setAdapter, which older Android versions
	 * require for header and footer views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_main);
		instance = this;
		context = this;
		accountManager = AccountManager.getInstance(context);
		dbHelper = FaceMessageDatabaseHelper.getHelper(context);
		// Fills generalFlagA and generalFlagB with the display width and height once. loadHistory
		// uses them for the bubble width and toggleExpressionPanel for the list height.
		if (DeviceInfo.generalFlagA <= 0) {
			WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			DeviceInfo.generalFlagA = w.getDefaultDisplay().getWidth();
			DeviceInfo.generalFlagB = w.getDefaultDisplay().getHeight();
		}
		userId = accountManager.getHostUserId();
		fromSource = getIntent().getIntExtra("from", 0);// 视频消息来源
		video = (Video) getIntent().getSerializableExtra("video");// 视频关联
		if (video != null) {
			LogUtil.logDebug("ChatMainActivity", "视频封面"+video.getVideoPicUrl());
			LogUtil.logDebug("ChatMainActivity", "视频地址"+video.getVideoUrl());
		}
		targetUser = (UserInfo) getIntent().getSerializableExtra("userInfo");

		// Without a target user or a logged-in host, or when the target is the host, the screen
		// closes without setting up any views.
		if (targetUser == null || accountManager.getHostUser() == null) {
			finish();
		} else if (targetUser.getUserId() == userId) {
			finish();
		} else {
			initTitle(targetUser.getNickName());
			GDApplication.getInstance();
			// Set to the target's user id while this chat is open; onDestroy resets it to -1.
			GDApplication.sessionStartTime = targetUser.getUserId();
			initListView();
			loadHistory();
			initModePager();
			initViews();
			clearNewMsgCount();
			XmppBroadcastReceiver.mListeners.add(this);
			// Opened with a source code and a video: the video is shown beside the conversation
			// and sent as a reference with the first message.
			if (fromSource != 0 && video != null) {
				tipsView.setVisibility(View.GONE);
				relateView = LayoutInflater.from(context).inflate(R.layout.chat_relate_view, null);
				ChatShortVideoView shortVideoView = (ChatShortVideoView) relateView
						.findViewById(R.id.chat_msg_relate_video);
				bindRelateVideo(shortVideoView, video);
				// With existing messages the video goes below them as a footer; in an empty chat
				// it sits at the top as a header.
				if (messageData != null && messageData.size() > 0) {
					messageList.addFooterView(relateView);
					headerMode = false;
					LogUtil.logDebug("ChatMainActivity", "add footer view!");
				} else {
					messageList.addHeaderView(relateView);
					headerMode = true;
					LogUtil.logDebug("ChatMainActivity", "add header view!");
				}
			}
			messageList.setAdapter(messageAdapter);
			if (messageData != null && messageData.size() > 0) {
				LogUtil.logDebug("ChatMainActivity", "mData is not null");
				// getCount includes any header or footer, so this selects the last row of the
				// whole list.
				messageList.setSelection(messageList.getCount() - 1);
			} else {
				LogUtil.logDebug("ChatMainActivity", "mData is null");
			}
			restoreDraft();
			// 取消通知
			UIUtil.cancelNotification(context, targetUser.getUserId(), Constants.NotificationType.typeChat);
		}
	}

	@Override
	protected void initTitle(String title) {
		super.initTitle(title);
		// Pressing back saves the draft with quit true, which also finishes the activity.
		headerText = titleView;// 视频通话模式下淡出
		backButton = (ImageView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				saveDraft(true);
			}
		});
	}

	/**
	 * Dispatches on request code: 1 comes from RecordShortVideoActivity, 2 from VideoChatMain and
	 * 5 from ColorFilterView. A result without data is ignored, and resultCode is not read.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.logInfo("ChatMainActivity", "onActivityResult");
		if (data == null) {
			return;
		}
		switch (requestCode) {
			case 2:// 发送状态消息
				int state = data.getIntExtra("state", 0);
				String timer = data.getStringExtra("timer");
				LogUtil.logDebug("ChatMainActivity", "state = " + state);
				LogUtil.logDebug("ChatMainActivity", "timer = " + timer);
				sendStatusMessage(state, timer);
				break;
			case 1:// 录制视频成功后发送视频消息
				sendVideoFromIntent(data);
				break;
			case 5:// 从滤镜选择页面返回
				int select = data.getIntExtra("select", 0);
				onFilterSelected(select);
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The home-key receiver is registered only while the activity is resumed, and onPause
		// unregisters it.
		registerHomeKeyReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterHomeKeyReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		XmppBroadcastReceiver.mListeners.remove(this);
		GDApplication.getInstance();
		GDApplication.sessionStartTime = -1;
		if (instance == this) {
			instance = null;
		}
		// Another chat instance may have replaced the static views; they are cleared only when
		// they belong to this activity.
		if (expressionView != null && expressionView.getContext() == this) {
			inputKeyboardView = null;
			inputChangedView = null;
			expressionView = null;
		}
	}

	/**
	 * Reuses the activity for another target. The draft is saved while targetUser still names the
	 * old user, and the input is cleared before the new user's draft is restored. Views and
	 * listeners from onCreate are kept; only history, pager and adapter are rebuilt.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		saveDraft(false);
		inputEdit.setText("");// 清空输入框
		// The related video belongs to the previous chat, so it is detached and its send reference
		// is dropped.
		if (relateView != null) {
			removeRelateView();
			relateView = null;
		}
		fromSource = 0;
		video = null;
		UserInfo user = (UserInfo) intent.getSerializableExtra("userInfo");
		targetUser = user;
		if (targetUser == null || accountManager.getHostUser() == null) {
			finish();
		} else if (targetUser.getUserId() == userId) {
			finish();
		} else {
			initTitle(targetUser.getNickName());
			GDApplication.getInstance();
			GDApplication.sessionStartTime = targetUser.getUserId();
			loadHistory();
			initModePager();
			clearNewMsgCount();
			// loadHistory built a new adapter, so it has to be attached again.
			messageList.setAdapter(messageAdapter);
			if (messageData != null && messageData.size() > 0) {
				LogUtil.logDebug("ChatMainActivity", "mData is not null");
				messageList.setSelection(messageList.getCount() - 1);
			} else {
				LogUtil.logDebug("ChatMainActivity", "mData is null");
			}
			restoreDraft();
			UIUtil.cancelNotification(context, targetUser.getUserId(), Constants.NotificationType.typeChat);
		}
	}

	@Override
	protected void initListView() {
		contactButton = (ImageView) findViewById(R.id.contact);
		messageList = (ListView) findViewById(R.id.chat_message_list);
		refreshView = (RefreshableViewForChat) findViewById(R.id.refreshable_view_chat);
		// 下拉刷新监听
		refreshView.setRefreshListener(new RefreshableViewForChat.PullToRefreshListener() {
			@Override
			public void onRefresh() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				refreshView.resetState();
				handler2.sendEmptyMessage(1);
			}
		});
		inputChangedView = findViewById(R.id.chat_input_changed_id);// 切换到输入状态UI
		modePager = (ViewPager) findViewById(R.id.pager);
		inputKeyboardView = findViewById(R.id.input_text_keyboard);// 输入键盘UI
		sendButton = (TextView) findViewById(R.id.chat_send_message);
		inputEdit = (EditText) findViewById(R.id.chat_input_text_content);// 输入文案
		smileButton = (ImageView) findViewById(R.id.chat_icon_smile);// 表情按钮
		expressionView = (ExpressionView) findViewById(R.id.expression_view);
		tipsView = findViewById(R.id.chat_tips);
		// Called last because initFirstInTip needs accountManager, which onCreate sets before this
		// method runs.
		initFirstInTip();
	}

	/** 恢复草稿 */
	private void restoreDraft() {
		FaceIMConversation conversation = dbHelper.queryConversation(userId, targetUser.getUserId());
		if (conversation != null) {
			String draft = conversation.getDraftTxt();
			if (draft != null && draft.length() > 0) {
				inputEdit.setText(draft);
				inputEdit.setSelection(inputEdit.length());
				sendButton.setEnabled(true);
				sendButton.setTextColor(getResources().getColor(R.color.color_35be85));
				tipsView.setVisibility(View.GONE);
				showTextInput();
				addKeyboardLayoutListener();
				if (expressionView.isShown()) {
					expressionView.setVisibility(View.GONE);
				}
				scrollToBottom();
			}
		}
	}

	private void bindRelateVideo(final ChatShortVideoView shortVideoView, final Video video) {
		String cover = video.getVideoPicUrl();
		if (!cover.startsWith("http")) {
			cover = "file://" + video.getVideoPicUrl();
		}
		LogUtil.logInfo("ChatMainActivity", "短视频封面：" + cover);
		shortVideoView.resizeCover();
		shortVideoView.loadCover(cover);
		shortVideoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shortVideoView.loadVideo(video.getVideoUrl());
			}
		});
	}

	/** 清空当前聊天人的未读消息数 */
	private void clearNewMsgCount() {
		if (targetUser != null) {
			FaceIMConversation conversation = dbHelper.queryConversation(userId, targetUser.getUserId());
			if (conversation != null) {
				if (conversation.getNewMsgCount() > 0) {
					conversation.setNewMsgCount(0);
					dbHelper.updateConversation(conversation);
				}
			}
		}
	}

	/** 加载最近消息记录 */
	private void loadHistory() {
		historyContents = FaceMessageDatabaseHelper.getHelper(context).querySendIMPushContents(userId,
				targetUser.getUserId());
		for (SendIMPushContent item : historyContents) {
			if (item.getDeliveryState() == 0) {
				item.setDeliveryState(1);
				FaceMessageDatabaseHelper.getHelper(context).updateSendIMPushContent(item);
			}
		}
		messageData = new ArrayList<>();
		boolean noChat = ChatStatDatabaseHelper.getHelper(context).isExists(userId, targetUser.getUserId());
		if (!noChat && (historyContents == null || historyContents.size() <= 0)) {
			tipsView.setVisibility(View.VISIBLE);
			LogUtil.logDebug("ChatMainActivity", "显示文案提示!!!!");
		} else {
			tipsView.setVisibility(View.GONE);
			LogUtil.logDebug("ChatMainActivity", "隐藏文案提示");
		}
		if (historyContents != null) {
			// Width available to a bubble is the display width minus the bubble offset and the
			// send-failure icon size.
			bubbleWidth = DeviceInfo.generalFlagA - getDimen(R.dimen.chat_item_bubble_offsite)
					- getDimen(R.dimen.chat_send_fail_icon_size);
			// With 45 items, subList(25, 45) is shown: the newest twenty. With 20 or fewer, all
			// are shown.
			if (historyContents.size() <= 20) {
				messageData.addAll(historyContents);
			} else {
				messageData.addAll(historyContents.subList(
						historyContents.size() - 20, historyContents.size()));
			}
			// The adapter is rebuilt here, so any caller that reloads history must call setAdapter
			// again.
			messageAdapter = new ChatMessageAdapter(this, messageData, targetUser);
			messageAdapter.setMaxWidth(bubbleWidth);
			GDApplication.getInstance();
			GDApplication.sessionStartTime = targetUser.getUserId();
		}
	}

	/**
	 * Always restarts on mode 0. The pager gets one page per mode icon, and this activity listens
	 * for page changes.
	 */
	private void initModePager() {
		currentMode = 0;
		initModeIcons(currentMode);
		modeAdapter = new ChatModeAdapter(getSupportFragmentManager(), modeIcons.length);
		modePager.setAdapter(modeAdapter);
		modePager.setCurrentItem(0);
		modePager.setOnPageChangeListener(this);
	}

	View firstInTip;

	/**
	 * The tip shows while accountManager.isSoundEnabled() returns true. Tapping it hides it and
	 * sets that flag to false, so it stays hidden afterwards.
	 */
	private void initFirstInTip() {
		firstInTip = findViewById(R.id.chat_first_in);
		// 首次进入聊天
		if (accountManager.isSoundEnabled()) {
			firstInTip.setVisibility(View.VISIBLE);
			firstInTip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					firstInTip.setVisibility(View.GONE);
					accountManager.setSoundEnabled(false);
				}
			});
		} else {
			firstInTip.setVisibility(View.GONE);
		}
	}

	@Override
	protected void initViews() {
		contactButton.setOnClickListener(this);
		inputEdit.setOnClickListener(this);
		smileButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);// 发送
		inputEdit.addTextChangedListener(this);
		expressionView.setInputCallback(new ExpressionView.ExpressionInputCallback() {
			@Override
			public boolean inputOverLimit() {
				// Refuses further expressions once the text is longer than 1000 characters.
				return inputEdit.length() > 1000 ? true : false;
			}

			@Override
			public void expressionInputCallback(CharSequence input) {
				inputEdit.setText(inputEdit.getText().append(input));
				inputEdit.setSelection(inputEdit.length());
			}

			@Override
			public void expressionDeleteCallback() {
				if (inputEdit.length() > 0) {
					// When the text ends in an expression, findExpressionStart returns its start
					// index and the whole expression is removed. Otherwise -1 is returned and one
					// character is removed.
					int pre = ExpressionUtil.findExpressionStart(inputEdit.getText().toString());
					if (pre != -1) {
						inputEdit.setText(inputEdit.getText().delete(pre, inputEdit.length()));
					} else {
						// 删除一个字符
						inputEdit.setText(inputEdit.getText().delete(inputEdit.length() - 1, inputEdit.length()));
					}
					inputEdit.setSelection(inputEdit.length());
				}
			}
		});
	}

	/**
	 * Acts only when the text input row is visible. It hides the expression panel and input row
	 * and shows the mode-switch row.
	 */
	public static void hideInputPanels() {
		if (inputKeyboardView != null && inputKeyboardView.isShown()) {
			expressionView.setVisibility(View.GONE);
			inputChangedView.setVisibility(View.VISIBLE);
			inputKeyboardView.setVisibility(View.GONE);
		}
	}

	/**
	 * Requires the selector layout to have at least three ImageView children, cast in order.
	 */
	private void initModeIcons(int current) {
		LinearLayout intro = (LinearLayout) findViewById(R.id.chat_input_mode_selector);
		// Three icons (text, short video, face time), the children of the selector. Each tag holds
		// its index, and only the current one is enabled.
		modeIcons = new ImageView[3];
		for (int i = 0; i < modeIcons.length; i++) {
			modeIcons[i] = (ImageView) intro.getChildAt(i);
			modeIcons[i].setEnabled(false);
			modeIcons[i].setOnClickListener(this);
			modeIcons[i].setTag(i);
		}
		currentMode = current;
		modeIcons[currentMode].setEnabled(true);
	}

	/**
	 * Swaps the mode-switch row for the text input row, then focuses the field and shows the
	 * keyboard.
	 */
	private void showTextInput() {
		inputChangedView.setVisibility(View.GONE);
		inputKeyboardView.setVisibility(View.VISIBLE);
		inputEdit.requestFocus();
		showKeyboard();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.fragment_chat_icon_smile:// 切换到表情界面
				tipsView.setVisibility(View.GONE);
				showExpressionKeyboard();
				break;
			case R.id.chat_mode_text:// 切换到小视频界面
				tipsView.setVisibility(View.GONE);
				recordShortVideo();
				break;
			case R.id.chat_input_text_change:// 切换到文本界面
				tipsView.setVisibility(View.GONE);
				showTextInput();
				addKeyboardLayoutListener();
				if (expressionView.isShown()) {
					expressionView.setVisibility(View.GONE);
				}
				scrollToBottom();
				break;
			case R.id.contact:// 跳转个人空间界面
				openUserZone();
				break;
			case R.id.chat_icon_smile:// 表情按钮
				toggleExpressionPanel();
				scrollToBottom();
				break;
			case R.id.chat_input_text_content:// 文本输入框
				smileButton.setImageResource(R.drawable.icon_chat_input_smile);
				if (expressionView.isShown()) {
					expressionView.setVisibility(View.GONE);
				}
				break;
			case R.id.chat_send_message:// 发送文本按钮
				MobclickAgent.onEvent(context, Constants.MaiDian.eventCode1903);
				// Sends the trimmed text, then clears the draft stored on the conversation row.
				sendText(inputEdit.getText().toString().trim());
				FaceIMConversation conversation = dbHelper.queryConversation(userId, targetUser.getUserId());
				if (conversation != null) {
					conversation.setDraftTxt("");
					dbHelper.updateConversation(conversation);
				}
				break;
			case R.id.chat_mode_face_time_text:// 视频通话，结果在onActivityResult的2中
				// The camera is released before the call screen starts. Its outcome returns under
				// request code 2 and becomes a status message.
				releaseCamera();
				startActivityForResult(new Intent(this, VideoChatMain.class).putExtra("userInfo", targetUser).putExtra("chatVideoType", 1), 2);
				break;
			case R.id.chat_icon_camera_switch:// 前后摄像头切换按钮
				toggleCamera();
				break;
			case R.id.chat_icon_image_filter:// 滤镜设置按钮
				openImageFilter();
				break;
		}
	}

	/** 切换摄像头 */
	private void toggleCamera() {
		cameraFront = !cameraFront;
		if (cameraPreview != null) {
			cameraPreview.switchCamera(cameraFront, 320, 240);
		}
	}

	private void openImageFilter() {
		startActivityForResult(new Intent(this, ColorFilterView.class), 5);
	}

	private boolean isNotBlank(String txt) {
		return txt != null && !txt.trim().isEmpty();
	}

	private void openUserZone() {
		MobclickAgent.onEvent(context, Constants.MaiDian.eventCode1905);
		Intent zone = new Intent(context, UserZoneActivity.class);
		zone.putExtra("userInfo", targetUser);
		startActivity(zone);
	}

	/**
	 * Releases the camera so the recorder can use it. The recorded files come back under request
	 * code 1.
	 */
	private void recordShortVideo() {
		MobclickAgent.onEvent(context, Constants.MaiDian.eventCode1906);
		releaseCamera();
		startActivityForResult(new Intent(this, RecordShortVideoActivity.class), 1);
	}

	/**
	 * 切换表情键盘与输入键盘
	 */
	private void toggleExpressionPanel() {
		boolean keyboardShow = expressionView.isShown();
		if (keyboardShow) {
			hideExpressionPanel();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			messageList.setLayoutParams(params);
		} else {
			showExpressionKeyboard();
			Rect r = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
			int statusBarHeight = r.top;
			// Display height minus the panel, its bottom bar, the edit row, the action bar, twice
			// the icon margin and the status bar. For example, 1920 − 600 − 100 − 120 − 150 − 2×20
			// − 72 = 838 pixels.
			int listViewHeight = DeviceInfo.generalFlagB - (int) getResources().getDimension(R.dimen.expression_view_height) - (int) getResources().getDimension(R.dimen.expression_bottom_height) - (int) getResources().getDimension(R.dimen.chat_keyboard_edit_text_height) - (int) getResources().getDimension(R.dimen.message_actionbar_height) - (int) getResources().getDimension(R.dimen.chat_mode_icon_margin_top) * 2 - statusBarHeight;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, listViewHeight);
			messageList.setLayoutParams(params);
		}
	}

	/**
	 * Hides the soft keyboard first when the input row is up. The panel and input row appear 200
	 * ms later, after the hide request.
	 */
	private void showExpressionKeyboard() {
		LogUtil.logDebug("ChatMainActivity", "--showExpressionViewKeyboard--1");
		if (inputKeyboardView.isShown()) {
			LogUtil.logDebug("ChatMainActivity", "--showExpressionViewKeyboard--2");
			hideKeyboardCompat();
		}
		smileButton.setImageResource(R.drawable.icon_chat_input_keyboard);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				expressionView.setVisibility(View.VISIBLE);
				inputEdit.setVisibility(View.VISIBLE);
				inputChangedView.setVisibility(View.GONE);
				inputKeyboardView.setVisibility(View.VISIBLE);
				inputEdit.requestFocus();
			}
		}, 200);
	}

	private void hideExpressionPanel() {
		smileButton.setImageResource(R.drawable.icon_chat_input_smile);
		expressionView.setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard state, so closing the panel brings the keyboard back
		// when it was hidden.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/** 滤镜选择 */
	private void onFilterSelected(final int index) {
		if (index > 0) {
			if (selectedFilterIndex != index) {
				selectedFilterIndex = index;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (cameraPreview != null) {
							cameraPreview.setFilter(1, index, 1/* 启用 */);
						}
					}
				}, 800);
			} else {
				selectedFilterIndex = -1;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (cameraPreview != null) {
							cameraPreview.setFilter(1, index, 0/* 禁用 */);
						}
					}
				}, 800);
			}
		}
	}

	/**
	 * Builds an outgoing message (direction 1) from the logged-in host to the target, time-stamped
	 * now. Text messages pass null video fields; video messages pass a null text.
	 */
	protected SendIMPushContent createMessage(long targetUserId, String txt, int sendType, String videoUrl, String videoCoverUrl, String ref) {
		SendIMPushContent sendIMPushContent = new SendIMPushContent();
		sendIMPushContent.setHostUserId(AccountManager.getInstance(this).getHostUserId());
		sendIMPushContent.setContent(txt);
		sendIMPushContent.setSendType(sendType);
		sendIMPushContent.setVideo_url(videoUrl);
		sendIMPushContent.setVideoThumUrl(videoCoverUrl);
		sendIMPushContent.setTargetUserId(targetUserId);
		sendIMPushContent.setDirection(1);
		sendIMPushContent.setTime(System.currentTimeMillis());
		sendIMPushContent.setRef(ref);
		return sendIMPushContent;
	}

	/**
	 * When the chat was opened with a related video, the first send consumes it. fromSource
	 * becomes 0, the video is wrapped as a type-1 Ref serialized to JSON, and the related view is
	 * removed. Later messages carry no reference.
	 */
	private void sendText(String text) {
		String refContent = null;
		if (fromSource != 0) {
			fromSource = 0;
			if (video != null) {
				Ref tempRef = new Ref();
				tempRef.setRefType(1);
				tempRef.setRefId(video.getVideoId());
				RefData refData = new RefData();
				refData.setVideo(video);
				tempRef.setRefData(refData);
				refContent = JSON.toJSONString(tempRef);
				LogUtil.logDebug("ChatMainActivity", "video = " + JSON.toJSONString(video));
				LogUtil.logDebug("ChatMainActivity", "refContent = " + refContent);
				if (relateView != null) {
					removeRelateView();
				}
			}
		}
		long targetUserId = targetUser.getUserId();
		// Blank or whitespace-only text is not sent and leaves the input unchanged.
		if (isNotBlank(text)) {
			inputEdit.setText("");
			SendIMPushContent message = createMessage(targetUserId, text, 0, null, null, refContent);
			// The message is stored locally first, so it can appear before the upload finishes.
			// The server reply then updates the same message.
			XmppServiceImpl.getInstance(this, "").updateMessage(targetUserId, message);
			uploadAndSend(message, null, null, 0, refContent);
		}
	}

	/** 将关联视频视图清除 */
	private void removeRelateView() {
		if (headerMode) {
			messageList.removeHeaderView(relateView);
		} else {
			messageList.removeFooterView(relateView);
		}
	}

	/**
	 * Reads the recorded file paths from the "mp4file" and "coverfile" extras. The message is
	 * recorded locally in any case, but uploaded only when both paths are present.
	 */
	private void sendVideoFromIntent(Intent data) {
		String refContent = null;
		if (fromSource != 0) {
			fromSource = 0;
			if (video != null) {
				Ref tempRef = new Ref();
				tempRef.setRefType(1);
				tempRef.setRefId(video.getVideoId());
				RefData refData = new RefData();
				refData.setVideo(video);
				tempRef.setRefData(refData);
				refContent = JSON.toJSONString(tempRef);
				LogUtil.logDebug("ChatMainActivity", "video = " + JSON.toJSONString(video));
				LogUtil.logDebug("ChatMainActivity", "refContent = " + refContent);
				if (relateView != null) {
					removeRelateView();
				}
			}
		}
		long targetUserId = targetUser.getUserId();
		String videoUrl = data.getStringExtra("mp4file");
		String videoCoverUrl = data.getStringExtra("coverfile");
		SendIMPushContent message = createMessage(targetUserId, null, 1, videoUrl, videoCoverUrl, refContent);
		XmppServiceImpl.getInstance(this, "").updateMessage(targetUserId, message);
		if (videoUrl != null && videoCoverUrl != null) {
			uploadAndSend(message, new File(videoUrl), new File(videoCoverUrl), 0, refContent);
		}
	}

	/** 上传并发送消息（文字或短视频） */
	public void uploadAndSend(final SendIMPushContent content, final File videoFile, final File coverFile, long textType, String ref) {
		boolean noChat = ChatStatDatabaseHelper.getHelper(context).isExists(userId, targetUser.getUserId());
		if (!noChat) {
			ChatStatDatabaseHelper.getHelper(context).insertUser(targetUser);
		}
		ChatManager.getInstance(context).chatHttp.sendFile(content.getSendType(), targetUser.getUserId(), content.getContent(), coverFile, videoFile, textType, ref, new IAsyncHttpUploadCallback() {
			@Override
			public void onSuccess(Object returnData) {
				FilterIMContent sendIMMessage = (FilterIMContent) returnData;
				LogUtil.logInfo("ChatMainActivity", "Filter Message Success!  ");
				if (sendIMMessage.getAllowSend() == 0) {
					// A text message flagged as sensitive has its content replaced by the server's
					// version before it is stored and sent.
					if (content.getSendType() == 0 && sendIMMessage.getHasSensitive() == 1) {
						LogUtil.logInfo("ChatMainActivity", "文字消息->有敏感词为" + content.getContent());
						content.setContent(sendIMMessage.getContent());
						XmppServiceImpl.getInstance(context, "").updateMessage(content.getTargetUserId(), content, 4);
					} else {
						if (content.getSendType() == 1) {
							LogUtil.logInfo("ChatMainActivity", "短视频消息->Upload Success!  " + "VideoCoverUrl: " + sendIMMessage.getVideoThumUrl() + ", " + "VideoUrl:" + sendIMMessage.getVideoUrl());
							// Local files are renamed to the cache names of the uploaded URLs, and
							// the message takes the remote URLs with delivery state 0.
							renameVideoFile(videoFile, sendIMMessage.getVideoUrl());
							renameVideoFile(coverFile, sendIMMessage.getVideoThumUrl());
							content.setVideoThumUrl(sendIMMessage.getVideoThumUrl());
							content.setVideo_url(sendIMMessage.getVideoUrl());
							content.setDeliveryState(0);
						}
						XmppServiceImpl.getInstance(context, "").updateMessage(content.getTargetUserId(), content, 4);
					}
					LogUtil.logDebug("ChatMainActivity", "Ref ---->" + content.getRef());
					XmppServiceImpl.getInstance(context, "").sendIMMessage(content.getTargetUserId(), "chat", "sendIMContent", content);
				} else {
					LogUtil.logInfo("ChatMainActivity", "服务器不允许发送");
					XmppServiceImpl.getInstance(context, "").updateMessage(content.getTargetUserId(), content, 2);
				}
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onFailure(String errorMsg, int errorCode) {
				LogUtil.logInfo("ChatMainActivity", "公司服务器发送失败" + errorCode + " - " + errorMsg);
				XmppServiceImpl.getInstance(context, "").updateMessage(content.getTargetUserId(), content, 3);
				handleErrorCode(errorMsg, errorCode);
			}

			@Override
			public void onProgress(int done, int total) {
				// Multiplying by 100L keeps the product in long. For done = 30,000,000 and total =
				// 60,000,000, the int product 3,000,000,000 would overflow, while the long gives
				// 50.
				LogUtil.logInfo("ChatMainActivity", "上传进度：" + done * 100L / total);
				LogUtil.logInfo("ChatMainActivity", "sendIMPushContent id = " + content.get_id());
				// Finds the list entry with the same _id as the message being uploaded, so its
				// percent can be updated in place.
				for (int i = 0; i < messageData.size(); i++) {
					SendIMPushContent tempContent = messageData.get(i);
					LogUtil.logInfo("ChatMainActivity", "temp id = " + tempContent.get_id());
					if (tempContent.get_id() == content.get_id()) {
						tempContent.setPercent((int) (done * 100L / total));
						LogUtil.logDebug("ChatMainActivity", "==重置消息状态 == " + messageData.get(i).getDeliveryState());
						messageAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		});
	}

	/** 发送状态消息 */
	private void sendStatusMessage(int state, String timer) {
		boolean sendMessage = true;
		int isSend = -1;
		String chatContent = null;
		switch (state) {
			case 5:
				isSend = 0;
				chatContent = "对方无应答";
				break;
			case 6:
				isSend = 0;
				chatContent = "对方已拒绝";
				break;
			case 7:
				isSend = 1;
				chatContent = timer == null ? "已取消" : "对方已取消";
				break;
			case 8:
				isSend = 0;
				chatContent = "通话时长" + timer;
				chatContent = timer == null ? "已取消" : chatContent;
				break;
			case 9:
				isSend = 1;
				chatContent = "通话时长" + timer;
				chatContent = timer == null ? "已取消" : chatContent;
				break;
			case 10:
				isSend = 1;
				chatContent = "通话时长" + timer;
				chatContent = timer == null ? "已取消" : chatContent;
				break;
			case 11:
				isSend = 1;
				chatContent = "已拒绝";
				break;
			default:
				sendMessage = false;
				break;
		}
		if (sendMessage) {
			long targetUserId = targetUser.getUserId();
			SendIMPushContent sendIMPushContent = new SendIMPushContent();
			// Status messages use delivery state 2 and send type 2. They skip the HTTP step and
			// are stored, then sent straight over XMPP.
			sendIMPushContent.setDeliveryState(2);
			sendIMPushContent.setSendType(2);
			sendIMPushContent.setContent(chatContent);
			sendIMPushContent.setDirection(isSend);
			sendIMPushContent.setHostUserId(userId);
			sendIMPushContent.setTargetUserId(targetUserId);
			sendIMPushContent.setTime(System.currentTimeMillis());
			XmppServiceImpl.getInstance(this, "").updateMessage(targetUser.getUserId(), sendIMPushContent);
			XmppServiceImpl.getInstance(context, "").sendIMMessage(targetUser.getUserId(), "chat", "sendIMContent", sendIMPushContent);
		}
	}

	/**
	 * Moves the file into the video directory under the name FileManager.toCacheFileName derives
	 * from the URL.
	 */
	private void renameVideoFile(File file, String obss) {
		String path = FileManager.getInstance().getVideoDir();
		obss = FileManager.toCacheFileName(obss);
		file.renameTo(new File(path, obss));
	}

	/**
	 * Indexes by messageData size, so with a header view the selection lands one row above the
	 * last message.
	 */
	final void scrollToBottom() {
		messageList.setSelection(messageData.size() - 1);
	}

	/** 接收消息 */
	public void onEventMainThread(EventBusMsgImSendOrRev message) {
		LogUtil.logVerbose("ChatMainActivity", "接受消息");
		boolean noChat = ChatStatDatabaseHelper.getHelper(context).isExists(userId, targetUser.getUserId());
		if (!noChat) {
			ChatStatDatabaseHelper.getHelper(context).insertUser(targetUser);
		}
		SendIMPushContent content = message.getContent();
		if (targetUser.getUserId() == content.getTargetUserId()) {
			LogUtil.logInfo("ChatMainActivity", "SendIMPushContent ID ------ " + content.get_id());
			LogUtil.logDebug("ChatMainActivity", "Ref == " + content.getRef());
			boolean needAdd = true;
			for (int i = 0; i < messageData.size(); i++) {
				SendIMPushContent temp = messageData.get(i);
				if (temp.get_id() == content.get_id()) {
					needAdd = false;
					messageData.set(i, content);
					LogUtil.logDebug("ChatMainActivity", "==重置消息状态 == " + messageData.get(i).getDeliveryState());
					break;
				}
			}
			if (needAdd) {
				messageData.add(message.getContent());
			}
			messageAdapter.notifyDataSetChanged();
			scrollToBottom();
		}
	}

	/** 关注、取消关注用户 */
	public void onEventMainThread(EventBusMsgContactChanged message) {
		UserInfo user = message.getUserInfo();
		if (user.getUserId() == targetUser.getUserId()) {
			if (user.getNickName() != targetUser.getNickName()) {
				titleView.setText(user.getNickName());
			}
			targetUser = user;
			if (targetUser.getUserRelationType() == 2) {
				sendMessage("Ta刚刚关注了你", 108);
			}
		}
	}

	@Override
	public void onNetChange() {
		// Network type 0 triggers a notice with code 104.
		if (DeviceInfo.getNetworkType2(context) == 0) {
			sendMessage("当前网络不可用，请检查网络设置", 104);
		}
	}

	/**
	 * Mode index of the previously selected page, used to decide which fade to run.
	 */
	private int lastPage;

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		int current = position % modeIcons.length;
		selectMode(current);
		if (lastPage == 2) {
			fadeInViews();
		} else if ((lastPage == 0) || (lastPage == 1)) {
			if (current == 2) {
				fadeOutViews();
			}
		}
		lastPage = current;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private void fadeInViews() {
		fadeView(headerText, 0f, 0.8f);
		fadeView(messageList, 0f, 0.8f);
	}

	private void fadeOutViews() {
		fadeView(headerText, 0.8f, 0f);
		fadeView(messageList, 0.8f, 0f);
	}

	/**
	 * Animates alpha from one value to the other over one second with nineoldandroids.
	 */
	private void fadeView(View target, float from, float to) {
		ValueAnimator alpha = ObjectAnimator.ofFloat(target, "alpha", from, to);
		alpha.setDuration(1000);
		alpha.start();
	}

	/**
	 * Ignores an index out of range or equal to the current mode. Otherwise only the new icon is
	 * left enabled.
	 */
	private void selectMode(int number) {
		if (number >= 0 && number < modeIcons.length && currentMode != number) {
			modeIcons[number].setEnabled(true);
			modeIcons[currentMode].setEnabled(false);
			currentMode = number;
		}
	}

	/**
	 * 添加键盘状态监听
	 */
	private void addKeyboardLayoutListener() {
		final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
				if (heightDiff > 100) { // Means keyboard is open
					if (!keyboardShown) {// 键盘未打开
						inputChangedView.setVisibility(View.GONE);
						inputKeyboardView.setVisibility(View.VISIBLE);
						inputEdit.requestFocus();
						if (expressionView.isShown()) {
							// When the expression panel is showing, the soft keyboard that just
							// opened is hidden so the two don't stack.
							hideKeyboardCompat();
						}
					}
					keyboardShown = true;
					scrollToBottom();
				} else {// 键盘关闭
					if (keyboardShown) {
						keyboardShown = false;
						inputChangedView.setVisibility(View.VISIBLE);
						inputKeyboardView.setVisibility(View.GONE);
						expressionView.setVisibility(View.GONE);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT);
						messageList.setLayoutParams(params);
					}
				}
			}
		});
	}

	/** 注册Home键广播监听 */
	private void registerHomeKeyReceiver() {
		intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(homeKeyReceiver, intentFilter);
	}

	/** 取消Home键广播监听 */
	private void unregisterHomeKeyReceiver() {
		if (homeKeyReceiver != null) {
			unregisterReceiver(homeKeyReceiver);
		}
	}

	private final BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
		final String SYSTEM_REASON = "reason";
		final String SYSTEM_HOME_KEY = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.logInfo("新媒广播", "action  :: " + action);
			// On a home press the expression panel closes and the smile icon returns.
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (reason != null) {
					if (reason.equals(SYSTEM_HOME_KEY)) {
						if (expressionView.isShown()) {
							expressionView.setVisibility(View.GONE);
							smileButton.setImageResource(R.drawable.icon_chat_input_smile);
						}
					}
				}
			}
		}
	};

	/**
	 * Nulling the field makes the later toggleCamera and onFilterSelected checks skip the preview.
	 */
	private void releaseCamera() {
		LogUtil.logInfo("ChatMainActivity", "关闭摄像头");
		if (cameraPreview != null) {
			cameraPreview.release();
			cameraPreview = null;
		}
	}

	public ListView getMessageList() {
		return messageList;
	}

	public UserInfo getTargetUser() {
		return targetUser;
	}

	/**
	 * Hides the soft keyboard through the message list's window token and gives the list full
	 * height again.
	 */
	final void hideKeyboardCompat() {
		LogUtil.logDebug("ChatMainActivity", "--hiddenKeyBoard--");
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(messageList, InputMethodManager.SHOW_FORCED);
		imm.hideSoftInputFromWindow(messageList.getWindowToken(), 0);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		messageList.setLayoutParams(params);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (inputEdit.getText().toString().length() > 0) {
			sendButton.setEnabled(true);
			sendButton.setTextColor(getResources().getColor(R.color.color_35be85));
		} else {
			sendButton.setEnabled(false);
			sendButton.setTextColor(getResources().getColor(R.color.color_a6a7a7));
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			saveDraft(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 保存草稿 */
	private void saveDraft(boolean quit) {
		String draft = inputEdit.getText().toString().trim();
		FaceIMConversation conversation = dbHelper.queryConversation(userId, targetUser.getUserId());
		if (draft != null && draft.length() > 0) {
			if (hasConversation()) {
				conversation.setDraftTxt(draft);
				dbHelper.updateConversation(conversation);
			} else {
				FaceIMConversation temp = new FaceIMConversation();
				temp.setHostUserId(userId);
				temp.setTargetUserId(targetUser.getUserId());
				temp.setDraftTxt(draft);
				if (historyContents != null && historyContents.size() > 0) {
					SendIMPushContent content = historyContents.get(historyContents.size() - 1);
					SendIMPushContent chatContent = createMessage(targetUser.getUserId(), content.getContent(), 0, null, null, null);
					temp.setLastChatContent(chatContent);
				} else {
					SendIMPushContent chatContent = createMessage(targetUser.getUserId(), null, 0, null, null, null);
					temp.setLastChatContent(chatContent);
				}
				dbHelper.insertConversation(temp);
			}
		} else {
			//如果是空内容，聊天列表中又没有聊天记录，则删除会话
			if (hasConversation() && messageAdapter.getCount() <= 0) {
				dbHelper.deleteConversation(conversation);
			} else {
				//如果是空内容，聊天列表中有聊天记录，则只是将草稿移除
				if (hasConversation() && messageAdapter.getCount() > 0) {
					conversation.setDraftTxt("");
					dbHelper.updateConversation(conversation);
				}
			}
		}
		if (quit) {
			this.finish();
		}
	}

	/**
	 * Asks the database directly rather than relying on the row queried in saveDraft.
	 */
	private boolean hasConversation() {
		return dbHelper.isConversationExist(userId, targetUser.getUserId());
	}
}
