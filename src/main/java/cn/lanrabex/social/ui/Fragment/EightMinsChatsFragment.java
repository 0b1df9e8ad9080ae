/*
 * Runs a group chat screen for a room whose id and joined flag come from EightMinsMainActivity.
 * Outgoing text goes through filterAndSend, which asks EightMinManager's HTTP client to filter it
 * and, on approval, sends either the original or the server's cleaned text to the room over XMPP.
 * Incoming room messages arrive as EventBus events and are the only thing that adds rows to the
 * list. Much of the code switches between three bottom states: the bottom bar, the text input with
 * the soft keyboard, and the expression panel. A global layout listener follows the keyboard's
 * height so those views stay in step with it.
 */
package cn.lanrabex.social.ui.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.eightmin.EightMinManager;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgEightMinRoomChat;
import cn.lanrabex.social.library.DataCenter.eventbus.core.EventBus;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.im.XmppServiceImpl;
import cn.lanrabex.social.library.DataCenter.im.message.eightmin.RoomChatEightMinPushContent;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.CommonUtils;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.bean.EightMinsChatBean;
import cn.lanrabex.social.library.bean.FilterIMContent;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.ui.Activity.EightMinsMainActivity;
import cn.lanrabex.social.ui.adapter.EightMinsGroupChatsAdapter;
import cn.lanrabex.social.ui.widget.expression.ExpressionUtil;
import cn.lanrabex.social.ui.widget.expression.ExpressionView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
* @ClassName: EightMinsChatsFragment
* @Description: 八分钟群聊天
*/

public class EightMinsChatsFragment extends Fragment implements View.OnClickListener {

	static final String TAG = EightMinsChatsFragment.class.getName();

	private ListView messageList;// 聊天内容列表
	/**
	 * Created in setupAdapter and shared with chatAdapter; onDestroy clears and nulls it, so
	 * nothing may add to it after that.
	 */
	private List<EightMinsChatBean> messages;// 聊天内容数据
	private EightMinsGroupChatsAdapter chatAdapter;// 聊天adapter


	/**
	 * Computed once in setupAdapter and given to the adapter to cap bubble width.
	 */
	private float bubbleMaxWidth;

	private TextView inputTextView;// 键盘输入框提示
	private ImageView fragmentSmileIcon;
	private ImageView smileIcon;//切换表情输入方式

	private TextView sendButton;//发送文本
	ExpressionView expressionView;//表情类
	EditText inputEditText;//输入文本内容
	
	
	
	View inputKeyboardView;
	View bottomView;
	

	/**
	 * Last keyboard state seen by the layout listener; used so each open or close is acted on
	 * once, not on every layout pass.
	 */
	boolean keyboardShown;

	Context context;

	/**
	 * Gives each received message a local id: the first gets 1, the next 2, and so on. It is not
	 * reset while the fragment lives.
	 */
	private int messageCounter = 0;
	private UserInfo userInfo;//绑定用户信息


	/**
	 * Replaced in onCreateView from the activity and may be changed later through setRoom.
	 */
	private long roomId = 1L;
	/**
	 * Sending is allowed only while this is true; otherwise the send button shows a toast.
	 */
	private boolean joined = false;
	/**
	 * Kept so it is added at most once and can be removed in onDestroy.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Order matters: userInfo must be set before a message arrives, and setupAdapter creates
		// messages before the EventBus registration below can deliver into it.
		View view = inflater.inflate(R.layout.fragment_eight_mins_chat, null);
		context = getActivity();
		userInfo = AccountManager.getInstance(context).getHostUser().getUserInfo();
		bindViews(view);
		bindListeners();


		setupAdapter();
		//注册订阅者
		EventBus.getDefault().register(this);

		// 获取房间ID
		roomId = ((EightMinsMainActivity) getActivity()).chatRoomId;
		// Assumes the host activity is EightMinsMainActivity; any other host throws
		// ClassCastException here.
		joined = ((EightMinsMainActivity) getActivity()).inRoom;
		return view;
	}

	

	@Override
	public void onDestroy() {
		super.onDestroy();
		messages.clear();
		messages = null;
		// Balances the register in onCreateView, stopping room events after the list is nulled.
		EventBus.getDefault().unregister(this);
		if (keyboardLayoutListener != null && getActivity() != null) {
			// The listener was added to the activity's content view, not this fragment's, so it
			// must be removed there or it outlives the fragment.
			getActivity().getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
		}
		keyboardLayoutListener = null;
	}

	/**
	 * 解析绑定View
	 * @param view
	 */
	private void bindViews(View view) {
		//聊天列表
		messageList = (ListView) view.findViewById(R.id.chat_message_list);
		inputTextView = (TextView) view.findViewById(R.id.chat_input_text);

		fragmentSmileIcon = (ImageView) view.findViewById(R.id.fragment_chat_icon_smile);
		smileIcon = (ImageView) view.findViewById(R.id.chat_icon_smile);
		inputEditText = (EditText) view.findViewById(R.id.chat_input_text_content);
		sendButton = (TextView) view.findViewById(R.id.chat_send_message);
		//表情键盘
		expressionView = (ExpressionView) view.findViewById(R.id.expression_view);
		
		bottomView = view.findViewById(R.id. chat_bottom_view);
		inputKeyboardView = view.findViewById(R.id.input_text_keyboard);
	}

	/**
	 * 绑定事件
	 */
	private void bindListeners() {
		inputTextView.setOnClickListener(this);
		inputEditText.setOnClickListener(this);
		
		fragmentSmileIcon.setOnClickListener(this);
		smileIcon.setOnClickListener(this);
		sendButton.setOnClickListener(this);

		// 设置expressonView的输入回调
		expressionView.setInputCallback(new ExpressionView.ExpressionInputCallback() {
			@Override
			public boolean inputOverLimit() {
				// Beyond 1000 characters the expression panel is told the input is full.
				return inputEditText.length() > 1000;
			}

			@Override
			public void expressionInputCallback(CharSequence expressionContent) {
				// Appends at the end of the text, whatever the cursor position, then moves the
				// cursor to the end.
				inputEditText.setText(inputEditText.getText().append(expressionContent));
				inputEditText.setSelection(inputEditText.length());
			}

			@Override
			public void expressionDeleteCallback() {
				if (inputEditText.length() > 0) {
					String tmp = inputEditText.getText().toString();
					// If an expression ends the text, everything from its start is removed at
					// once; otherwise one character is removed. Example: "hi" with no expression
					// becomes "h".
					int start = ExpressionUtil.findExpressionStart(tmp);
					if (start != -1)
						inputEditText.setText(inputEditText.getText().delete(start, inputEditText.length()));
					else
						inputEditText.setText(inputEditText.getText().delete(inputEditText.length() - 1, inputEditText.length()));
					inputEditText.setSelection(inputEditText.length());
				}
			}
		});

		messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll that is not idle collapses the input or expression panel back to the
				// bottom bar, so the list can be read in full.
				if (scrollState != SCROLL_STATE_IDLE) {
					//隐藏键盘
					if (inputKeyboardView.isShown()) {
						//显示底部输入
						bottomView.setVisibility(View.VISIBLE);
						//隐藏输入框
						inputKeyboardView.setVisibility(View.GONE);
						
						hideKeyboard();
					}
					if (expressionView.isShown()) {
						expressionView.setVisibility(View.GONE);
						bottomView.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		//设置消息列表点击
		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a message collapses the input the same way a scroll does.
				if (inputKeyboardView.isShown()) {
					bottomView.setVisibility(View.VISIBLE);
					inputKeyboardView.setVisibility(View.GONE);
					
					hideKeyboard();
				}
				if (expressionView.isShown()) {
					expressionView.setVisibility(View.GONE);
					bottomView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * 设置适配器
	 */
	private void setupAdapter() {
		messages = new ArrayList<EightMinsChatBean>();
		// 气泡最大宽度 = 屏幕宽度 - 偏移 - 失败图标
		bubbleMaxWidth = DeviceInfo.generalFlagA - getDimen(R.dimen.chat_item_bubble_offsite) - getDimen(R.dimen.chat_send_fail_icon_size);

		chatAdapter = new EightMinsGroupChatsAdapter(context, messages, messageList);//定义好适配器
		chatAdapter.setMaxBubbleWidth(bubbleMaxWidth);
		messageList.setAdapter(chatAdapter);
	}

	//按键事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.chat_input_text:
				//开启键盘输入
				showKeyboardInput();
				// The keyboard observer is installed on the first tap on the input hint; later
				// calls return early.
				observeKeyboardLayout();
	            if (expressionView.isShown()) {
					expressionView.setVisibility(View.GONE);
				}
				break;
			case R.id.chat_input_text_content:
				// Tapping the text field means the user wants the keyboard, so the icon goes back
				// to the smile image and the panel closes.
				smileIcon.setImageResource(R.drawable.icon_chat_input_smile);
				if (expressionView.isShown()) {
					expressionView.setVisibility(View.GONE);
				}
				break;
			
			case R.id.chat_send_message:      // 发送文本消息
				
				if(joined ){
					if (hasInputText()) {
						// The text is trimmed and captured before the field is cleared, so the
						// async filter request still has it.
						filterAndSend(inputEditText.getText().toString().trim());
						inputEditText.setText("");
					}
				}else{
					 Toast.makeText(context, "加入大厅失败，暂时不能聊天，请重新进入。", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.fragment_chat_icon_smile://切换到输入文本框并显示笑脸键盘
				showSmilePanel();

				break;
			case R.id.chat_icon_smile:	//切换到笑脸键盘
				toggleSmile();
				break;
		}
	}

	/**
	 * 发送群聊消息
	 * @param text
	 */
	void sendRoomMessage(String text) {		
	
		//发送消息
		RoomChatEightMinPushContent roomChatContent = new RoomChatEightMinPushContent();//房间内用户消息
		// Built from the host user's own profile; the local list is not updated here, only by
		// incoming events.
		roomChatContent.setUserId(userInfo.getUserId());
		roomChatContent.setNickName(userInfo.getNickName());
		roomChatContent.setHeadUrl(userInfo.getHeadUrl());
		roomChatContent.setContent(text);
		XmppServiceImpl xmppServiceImpl = XmppServiceImpl.getInstance(context, "");
		// Sent to roomId with the two string labels and the content object.
		xmppServiceImpl.sendGroupMessage(roomId,"eightmin","roomChat", roomChatContent );//调用发送消息
	}

	/**
	 * 显示用户输入框
	 */
	private void showKeyboardInput() {
		bottomView.setVisibility(View.GONE);
		inputKeyboardView.setVisibility(View.VISIBLE);
		inputEditText.requestFocus();
		// Bottom bar is hidden first so the input row takes its place before the keyboard opens.
		showKeyboard();
	}

	/**
	 * 点击键盘上面的笑脸
	 */
	private void toggleSmile() {
		// Panel visibility decides the direction: shown leads back to the keyboard, hidden opens
		// the panel.
		if (expressionView.isShown()) {
			LogUtil.logError("Smile Switch", "Hidden Smile icon.... hidden the keyboard.");
			hideSmilePanel();//隐藏笑脸键盘
		} else {
			LogUtil.logError("Smile Switch", "Show Smile icon view.... ");
			showSmilePanel();
		}
	}

	/**
	 * 显示笑脸键盘
	 */
	private void showSmilePanel() {
		smileIcon.setImageResource(R.drawable.icon_chat_input_keyboard);
		hideKeyboard();

		//显示笑脸的之前要先隐藏原来的键盘，否则显示混乱
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				expressionView.setVisibility(View.VISIBLE);
				inputEditText.setVisibility(View.VISIBLE);//显示输入框
				
				//隐藏底部栏，显示输入框
				bottomView.setVisibility(View.GONE);
				inputKeyboardView.setVisibility(View.VISIBLE);
				inputEditText.requestFocus();
			}
		}, 200);
	}

	/**
	 * 隐藏笑脸键盘
	 */
	private void hideSmilePanel() {
		smileIcon.setImageResource(R.drawable.icon_chat_input_smile);
		expressionView.setVisibility(View.GONE);
		
		// hideSmilePanel leaves the input row visible and brings the keyboard back over it.
		this.showKeyboard();
	}

	/**
	 * 显示键盘
	 */
	protected void showKeyboard() {
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * 隐藏键盘
	 */
	protected void hideKeyboard() {
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(inputEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * 监听键盘显示
	 */
	public void observeKeyboardLayout() {

		if (keyboardLayoutListener != null) {
			return;
		}
		final View activityRootView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
		ViewTreeObserver observer = activityRootView.getViewTreeObserver();

		keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The root view's height minus the content view's height. Example: 1920 minus 1200
				// gives 720, above 100, so the keyboard counts as open; 1920 minus 1880 gives 40,
				// so it counts as closed.
				int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();

				if (heightDiff > 100 ) {//处理软键盘出现与消失
					if (!keyboardShown) {
						
						
						bottomView.setVisibility(View.GONE);
						inputKeyboardView.setVisibility(View.VISIBLE);
						inputEditText.requestFocus();
						if(expressionView.isShown()){
				    		//不处理
				    	}
					}
					// Set on every open layout pass, but the views change only on the first pass
					// after a close.
					keyboardShown = true;
				} else if (keyboardShown) {
					// On close, the expression panel is hidden along with the input row, and the
					// bottom bar returns.
					keyboardShown = false;
					
					bottomView.setVisibility(View.VISIBLE);
					inputKeyboardView.setVisibility(View.GONE);
					expressionView.setVisibility(View.GONE);
				}

			}
		};
		observer.addOnGlobalLayoutListener(keyboardLayoutListener);
	}

	protected float getDimen(int id) {
		return getResources().getDimension(id);
	}



	/*****************************************************  常用判断 ******************************************************/

	/**
	 * 输入框是否已经输入文字
	 * 
	 * @return
	 */
	private boolean hasInputText() {
		// Whitespace-only input counts as empty, so it is never sent.
		return (inputEditText != null && !inputEditText.getText().toString().trim().isEmpty());
	}

	/**
	 * 发送房间中消息，在发送时先经过敏感词过滤，然后再决定是否发送
	 * 
	 * @param msgText
	 */
	private void filterAndSend(final String msgText) {
	    // 发送前先过滤内容
		EightMinManager.getInstance(context).http.submitChoice(0, msgText, new IAsyncHttpResultCallback() {
			
			@Override
			public void onSuccess(Object result) {
                 
				FilterIMContent ret=(FilterIMContent)result;
				
				// allowSend 0 means the message may go out; hasSensitive 0 sends the text as
				// typed, any other value sends the server's content.
				if( ret.getAllowSend()==0){
					LogUtil.logDebug(TAG, "过滤并发送" );
					if (ret.getHasSensitive() == 0)
					sendRoomMessage(msgText);//原始的消息
                   else 
				   sendRoomMessage(ret.getContent());
				} else {//不允许发送的情况下
                   
					Toast.makeText(context, "服务器不允许发送该消息", Toast.LENGTH_SHORT).show();
				}
				
			}
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onFailure(String msg, int errorCode) {
				// 错误处理
				if (getActivity() instanceof EightMinsMainActivity) {
					EightMinsMainActivity mainActivity = (EightMinsMainActivity) getActivity();
					// Recognised codes go to the activity's handler; any other code is passed on
					// with message type 104.
					if(CommonUtils.isKnownResponseCode(errorCode)){
						mainActivity.handleErrorCode(msg,errorCode);
						
					}else{
						mainActivity.sendMessage(msg, 104);
					}
				}
			}
		});
	}
	/**
	 * 
	* @Description
	* 八分钟房间聊天消息处理
	* @param roomChat 
	 */
	public void onEventMainThread(EventBusMsgEightMinRoomChat roomChat){

		// Received through the EventBus registered in onCreateView; each event becomes one new row
		// at the end of the list.
		RoomChatEightMinPushContent   content =roomChat.getContent();
		EightMinsChatBean chatBean = new EightMinsChatBean();
		chatBean.setUserId(content.getUserId());
		chatBean.setNickName(content.getNickName());		
		chatBean.setHeadUrl(content.getHeadUrl());
		chatBean.setContent(content.getContent());
		
		chatBean.setMessageId(++messageCounter);

		// Incoming messages are marked delivered, whoever sent them.
		chatBean.setDeliveryState(1);
		
		// 设置方向
		if(chatBean.getUserId() == userInfo.getUserId()){
			// Direction 1 marks messages from the host user, 0 those from others, so the adapter
			// can tell them apart.
			chatBean.setDirection(1);
		}else{
			chatBean.setDirection(0);		
		}
		
		messages.add(chatBean);
		chatAdapter.notifyDataSetChanged();
		
		LogUtil.logError(TAG, "getNickName="+content.getNickName()+", getContent="+content.getContent()+ ", getHeadUrl="+content.getHeadUrl()+", getUserId="+content.getUserId() + ", MessageDirection="+chatBean.getDirection());
		
	}

	// 设置房间
	public void setRoom(long roomId, boolean joined) {
		// Lets the activity update the room after the view exists; the new values apply to the
		// next send.
		this.roomId = roomId;
		this.joined = joined;
	}
	/**
	 * 
	* @Description
	* 统计页面打点
	 */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("EightMinsChatsFragment"); //统计页面
    }
	/**
	 * 
	* @Description
	* 统计页面点
	 */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("EightMinsChatsFragment"); //统计页面
    }

}
