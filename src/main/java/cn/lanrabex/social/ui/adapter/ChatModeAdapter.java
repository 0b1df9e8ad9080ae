/*
 * Provides a pager of chat-mode fragments that repeat every pageCount positions, so swiping
 * appears endless.
 */
package cn.lanrabex.social.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.lanrabex.social.ui.Fragment.FaceTimeModeFragment;
import cn.lanrabex.social.ui.Fragment.ShortVideoModeFragment;
import cn.lanrabex.social.ui.Fragment.TextChatModeFragment;

public class ChatModeAdapter extends FragmentPagerAdapter {

	private int pageCount;


	public ChatModeAdapter(FragmentManager fm,int pageCount) {
		super(fm);
		this.pageCount=pageCount;
	}

	@Override
	public int getCount() {
		// An effectively unbounded count makes the pager scroll without end; getItem folds each
		// position back into the mode range.
		return Integer.MAX_VALUE;
	}


	@Override
	public Fragment getItem(int position) {

		Fragment fragment;
		// Position modulo pageCount picks the mode: 0 is text, 1 is short video, 2 is face time,
		// and any other remainder is short video. For example, with pageCount 3, position 7 gives
		// 1. A pageCount of zero throws ArithmeticException.
		switch (position % pageCount){
			case 0:
				fragment = new TextChatModeFragment();
				break;
			case 1:
				fragment = new ShortVideoModeFragment();
				break;
			case 2:
				fragment = new FaceTimeModeFragment();
				break;
			default:
				fragment = new ShortVideoModeFragment();
				break;
		}

		return fragment;
	}

}
