/*
 * Shows the conversation list child inside the message tab through a MessageTabAdapter that has a
 * single page, selected at index 0. The contact button opens ContactActivity. It passes resume on
 * to the child, which reloads the list. When the home tab changes, it closes any rows the user has
 * swiped open.
 */
package cn.lanrabex.social.ui.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lanrabex.social.R;
import cn.lanrabex.social.ui.Activity.ContactActivity;
import cn.lanrabex.social.ui.adapter.FragmentTabAdapter;
import cn.lanrabex.social.ui.adapter.MessageTabAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页消息tab：会话列表；联系人按钮打开联系人界面
 */
public class MessageFragment extends Fragment implements FragmentTabAdapter.onMessageTabChangeListener {

	/**
	 * The child is created once with this fragment, so resume and tab-change calls always reach
	 * the same list instance.
	 */
	private MessageListFragment messageListFragment = new MessageListFragment();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_fragment, container, false);
		List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(messageListFragment);
		new MessageTabAdapter(getActivity(), fragments, R.id.message_content,
				new View[]{view.findViewById(R.id.message_message)}).selectTab(0);
		view.findViewById(R.id.message_contact).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), ContactActivity.class));
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Calling the child's onResume reloads its messages. The guard waits until the child is
		// attached.
		if (messageListFragment.isAdded())
			messageListFragment.onResume();
	}

	@Override
	public void onMessageTabChange() {
		messageListFragment.closeOpenedItems();
	}
}
