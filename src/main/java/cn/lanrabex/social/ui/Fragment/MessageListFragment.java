/*
 * Builds the message list from a fixed greeting row plus one row per stored conversation that has
 * a last message, then sorts the rows and passes the unread like count to MessageAdapter. The list
 * reloads on resume and on each conversation or like event from EventBus. A row the adapter marks
 * for deletion is removed from the database and from the list when it closes. Tapping a row opens
 * the greeting screen, the system chat or a user chat, depending on its type and target id.
 */
package cn.lanrabex.social.ui.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.cache.MessageCountCache;
import cn.lanrabex.social.library.DataCenter.database.FaceMessageDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgImConversation;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgNewLike;
import cn.lanrabex.social.library.DataCenter.eventbus.core.EventBus;
import cn.lanrabex.social.library.DataCenter.im.message.FaceIMConversation;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.bean.MessageInfoEntity;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.ui.Activity.ChatMainActivity;
import cn.lanrabex.social.ui.Activity.MessageGreetingActivity;
import cn.lanrabex.social.ui.Activity.SystemChatActivity;
import cn.lanrabex.social.ui.adapter.MessageAdapter;
import cn.lanrabex.social.ui.widget.swipelistView.BaseSwipeListViewListener;
import cn.lanrabex.social.ui.widget.swipelistView.SwipeListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 消息tab的会话列表：赞、官方帐号和聊天会话，滑动删除会话
 */
public class MessageListFragment extends Fragment {

	private SwipeListView listView;
	private MessageAdapter adapter;
	/**
	 * This list is shared by reference with MessageAdapter, so clearing and refilling it here
	 * changes what the adapter shows.
	 */
	private List<MessageInfoEntity> messages = new ArrayList<MessageInfoEntity>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_message_list, container, false);
		listView = (SwipeListView) view.findViewById(R.id.messageList);
		adapter = new MessageAdapter(getActivity(), messages, listView);
		listView.setAdapter(adapter);
		listView.setOffsetLeft(DeviceInfo.generalFlagA - getResources().getDimension(R.dimen.swipelistview_OffsetLeft));
		listView.setSwipeListViewListener(swipeListener);
		EventBus.getDefault().register(this);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadMessages();
	}

	/**
	 * 第一行为赞，其后为按最后一条消息时间排列的会话
	 */
	void loadMessages() {
		// Before onCreateView there is no adapter yet, so there is nothing to refresh.
		if (adapter == null)
			return;
		messages.clear();
		// The greeting row keeps its default type, while conversation rows get type 1 or 2.
		// openMessage and onClosed treat type 0 as this greeting row.
		MessageInfoEntity greeting = new MessageInfoEntity();
		messages.add(greeting);
		List<FaceIMConversation> conversations = FaceMessageDatabaseHelper.getHelper(getActivity())
				.queryAllConversation(AccountManager.getInstance(getActivity()).getHostUserId());
		for (FaceIMConversation conversation : conversations) {
			// Conversations with no last message are left out of the list.
			if (conversation.getLastChatContent() == null)
				continue;
			MessageInfoEntity entity = new MessageInfoEntity();
			entity.setTargetUserId(conversation.getTargetUserId());
			// Target id 1 gets type 1 and every other id gets type 2. The same id check picks
			// SystemChatActivity in openMessage.
			entity.setType(conversation.getTargetUserId() == 1 ? 1 : 2);
			entity.setFaceConversation(conversation);
			messages.add(entity);
		}
		// The order comes from MessageInfoEntity's natural ordering, so the greeting row's final
		// position depends on it.
		Collections.sort(messages);
		adapter.setUnreadCount(MessageCountCache.getInstance(getActivity()).queryNewLikeCount());
		adapter.notifyDataSetChanged();
	}

	void closeOpenedItems() {
		if (listView != null)
			listView.closeOpenedItems();
	}

	private void openMessage(MessageInfoEntity entity) {
		if (entity.getType() == 0) {
			startActivity(new Intent(getActivity(), MessageGreetingActivity.class));
			return;
		}
		UserInfo user = entity.getTargetUser();
		// With no attached user, a bare UserInfo holding only the id is sent, so the chat screen
		// still receives a target.
		if (user == null) {
			user = new UserInfo();
			user.setUserId(entity.getTargetUserId());
		}
		Intent intent = new Intent(getActivity(), entity.getTargetUserId() == 1 ? SystemChatActivity.class : ChatMainActivity.class);
		intent.putExtra("userInfo", user);
		intent.putExtra("faceIMConversation", entity.getFaceConversation());
		startActivity(intent);
	}

	BaseSwipeListViewListener swipeListener = new BaseSwipeListViewListener() {
		@Override
		public void onClosed(int position, boolean fromRight) {
			// Only rows the adapter marked for deletion are removed on close. A negative position
			// means no row.
			if (position < 0 || !adapter.isPendingDelete(position))
				return;
			MessageInfoEntity entity = messages.get(position);
			// The greeting row has no stored conversation, so only its list entry is removed.
			if (entity.getType() != 0)
				FaceMessageDatabaseHelper.getHelper(getActivity()).deleteConversation(
						AccountManager.getInstance(getActivity()).getHostUserId(), entity.getTargetUserId());
			adapter.removeItem(position);
		}

		@Override
		public void onStartOpen(int position, int action, boolean right) {
			// Opening one row closes the others, so deletion and taps act on a single open row.
			listView.closeOpenedItems();
		}

		@Override
		public void onClickFrontView(int position) {
			openMessage(messages.get(position));
		}

		@Override
		public void onDismiss(int[] reverseSortedPositions) {
			adapter.notifyDataSetChanged();
		}
	};

	public void onEventMainThread(EventBusMsgImConversation event) {
		loadMessages();
	}

	public void onEventMainThread(EventBusMsgNewLike event) {
		loadMessages();
	}
}
