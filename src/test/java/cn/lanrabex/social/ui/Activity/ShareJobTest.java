package cn.lanrabex.social.ui.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cn.lanrabex.social.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareJobTest extends FeedJobs {

	@Test
	public void aVideoOfTheNewestFeedIsDraggedOpenAndSharedToWeibo() throws Exception {
		user("她", 2, 39.91, "1");
		String host = user("我", 1, 39.90, null);
		HomepageActivity home = home(host);
		home.findViewById(R.id.tab2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.descover_new).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView newest = (ListView) home.findViewById(R.id.news_list);
		until(() -> newest.getChildCount() > 1);
		// a drag to the left over her video slides the share button in
		View video = newest.getChildAt(0).findViewById(R.id.near_item_layout);
		int top = Math.max(0, newest.getChildAt(0).getTop() + video.getTop());
		float y = (top + Math.min(newest.getChildAt(0).getTop() + video.getBottom(), newest.getHeight())) / 2f;
		long now = SystemClock.uptimeMillis();
		newest.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, y, 0));
		for (int x = 280; x >= 100; x -= 20)
			newest.dispatchTouchEvent(MotionEvent.obtain(now, now + 300 - x, MotionEvent.ACTION_MOVE, x, y, 0));
		newest.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 100, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.share).performClick();
		Intent intent = started(ShareWeiboDialogActivity.class);
		assertEquals("她", intent.getStringExtra("user_name"));
		ShareWeiboDialogActivity share = Robolectric.buildActivity(ShareWeiboDialogActivity.class, intent).setup().get();
		assertEquals("分享她的Face视频，快来看看", share.contentEdit.getHint().toString());
		share.contentEdit.setText("好看");
		share.findViewById(R.id.share_submit_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertTrue(share.isFinishing());
	}
}
