package cn.lanrabex.social.ui.Activity;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.GDApplication;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.database.FaceMessageDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgImSendOrRev;
import cn.lanrabex.social.library.DataCenter.im.message.FaceIMConversation;
import cn.lanrabex.social.library.DataCenter.im.message.SendIMPushContent;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.Utils.UIUtil;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.ui.adapter.SystemChatAdapter;

import java.util.Collections;
import java.util.List;

/**
 * Read-only list of system messages for one target user; incoming messages are inserted at index
 * 0.
 */
public class SystemChatActivity extends BaseActivity {
	private long localUserId;
	private UserInfo targetUser;// 对方身份信息
	private List<SendIMPushContent> messages;
	private int lastMessageId;
	private ListView chatListView;
	private SystemChatAdapter adapter;

	private FaceMessageDatabaseHelper dbHelper;
	private AccountManager accountManager;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_system);

		accountManager = AccountManager.getInstance(context);
		dbHelper = FaceMessageDatabaseHelper.getHelper(context);

		localUserId = accountManager.getHostUserId();
		targetUser = (UserInfo) getIntent().getSerializableExtra("userInfo");
		// The conversation extra is optional; when present, its unread count is cleared before the
		// target user is checked.
		FaceIMConversation conversation = (FaceIMConversation)getIntent().getSerializableExtra("faceIMConversation");

		// 将新消息置0
		if (conversation != null) {
			conversation.setNewMsgCount(0);
			FaceMessageDatabaseHelper.getHelper(context).updateConversation(conversation);
		}

		// Without the userInfo extra there is nothing to show, so the activity closes.
		if(targetUser == null) {
			finish();
		}else {
			LogUtil.logDebug("SystemChatActivity", "targetUserId = "+ targetUser.getUserId());
			initTitle(targetUser.getNickName());
			initListView();
			initMessageList();
			markConversationRead();

			UIUtil.cancelNotification(context, targetUser.getUserId(), Constants.NotificationType.typeChat);
		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();

		// Resets the open-chat marker that initMessageList set to the target user id.
		GDApplication.getInstance().sessionStartTime = -1;
	}

	@Override
	protected void initListView(){
		chatListView = (ListView) findViewById(R.id.chat_message_list);
	}

	private void initMessageList() {
		// Reversed so that the front of the list matches where incoming messages are inserted and
		// where the view is scrolled to.
		messages = FaceMessageDatabaseHelper.getHelper(context).querySendIMPushContents(localUserId, targetUser.getUserId());
		Collections.reverse(messages);// 倒序
		adapter = new SystemChatAdapter(this, messages, targetUser);
		chatListView.setAdapter(adapter);
		chatListView.setSelection(0);

		// 保存当前聊天页面状态
		GDApplication.getInstance().sessionStartTime = targetUser.getUserId();
	}

	// IM推送和发送消息回调
	public void onEventMainThread(EventBusMsgImSendOrRev eventBusMsgImSendOrRev){
		SendIMPushContent sendIMPushContent = eventBusMsgImSendOrRev.getContent();
		// Delivery state 3 only shows a toast; the message is not added to the list.
		if (eventBusMsgImSendOrRev.getContent().getDeliveryState() == 3){
			Toast.makeText(context, "发送失败", Toast.LENGTH_SHORT).show();
		}else if(targetUser != null && targetUser.getUserId() == sendIMPushContent.getTargetUserId()){
			// A message whose id equals the last one handled is skipped, so an event delivered
			// twice in a row is added once.
			if(lastMessageId != sendIMPushContent.get_id()) {
				messages.add(0, eventBusMsgImSendOrRev.getContent());
				chatListView.setSelection(0);
			}
			LogUtil.logError("SystemChatActivity", "_id=" + sendIMPushContent.get_id());
			LogUtil.logError("SystemChatActivity", "Content=" + sendIMPushContent.getContent());
			lastMessageId = sendIMPushContent.get_id();
		}
	}

	public ListView getChatListView(){
		return chatListView;
	}

	private void markConversationRead(){
		// Looks up the conversation with the fixed id 1L, which is separate from the one passed in
		// the intent.
		FaceIMConversation conversation = dbHelper.queryConversation(localUserId, 1L);
		if (conversation != null && conversation.getNewMsgCount() > 0) {
			conversation.setNewMsgCount(0);
			FaceMessageDatabaseHelper.getHelper(context).updateConversation(conversation);
		}
	}
}
