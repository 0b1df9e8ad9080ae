/*
 * Checks the share panel of a video in the newest feed of the discover tab. A slower left drag
 * over the video brings the share button out, and sharing to Weibo with entered text toasts
 * success. A short quick left flick also opens the button, while a quick right swipe leaves it
 * hidden. newest opens the tab and waits for rows, videoY picks a y on the first row's video,
 * flick sends the touch events and runs the animation to its end, and shareView with find locates
 * a PraiseShareView. Users, the home screen, started and until come from FeedJobs.
 */
package cn.lanrabex.social.ui.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.ui.widget.PraiseShareView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShareJobTest extends FeedJobs {

	@Test
	public void aVideoOfTheNewestFeedIsDraggedOpenAndSharedToWeibo() throws Exception {
		user("她", 2, 39.91, "1");
		// The returned value opens the home screen; the other user's video is the one dragged.
		String host = user("我", 1, 39.90, null);
		HomepageActivity home = home(host);
		home.findViewById(R.id.tab2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Each click is followed by idling so that the work it posts runs before the list is read.
		home.findViewById(R.id.descover_new).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView newest = (ListView) home.findViewById(R.id.news_list);
		until(() -> newest.getChildCount() > 1);
		// a drag to the left over her video slides the share button in
		View video = newest.getChildAt(0).findViewById(R.id.near_item_layout);
		// The middle of the video's visible part, with its top clamped at 0 and its bottom at the
		// list height: row top -50, video 20..400 and list 300 give (0 + 300) / 2 = 150.
		int top = Math.max(0, newest.getChildAt(0).getTop() + video.getTop());
		float y = (top + Math.min(newest.getChildAt(0).getTop() + video.getBottom(), newest.getHeight())) / 2f;
		long now = SystemClock.uptimeMillis();
		newest.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, y, 0));
		// Ten moves from x 280 down to 100 in 20 px steps, 20 to 200 ms after the down; the up
		// comes at 300 ms, for a 200 px drag.
		for (int x = 280; x >= 100; x -= 20)
			newest.dispatchTouchEvent(MotionEvent.obtain(now, now + 300 - x, MotionEvent.ACTION_MOVE, x, y, 0));
		newest.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 100, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The share button is found through the activity once the panel is out.
		home.findViewById(R.id.share).performClick();
		// The intent of the share screen must carry the shared user's name.
		Intent intent = started(ShareWeiboDialogActivity.class);
		assertEquals("她", intent.getStringExtra("user_name"));
		ShareWeiboDialogActivity share = Robolectric.buildActivity(ShareWeiboDialogActivity.class, intent).setup().get();
		// The hint is built from that name.
		assertEquals("分享她的Face视频，快来看看", share.contentEdit.getHint().toString());
		share.contentEdit.setText("好看");
		share.findViewById(R.id.share_submit_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Submitting must toast the success text and finish the share screen.
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertTrue(share.isFinishing());
	}

	/** The newest feed, once it shows her video. */
	private ListView newest(HomepageActivity home) throws Exception {
		home.findViewById(R.id.tab2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.descover_new).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView newest = (ListView) home.findViewById(R.id.news_list);
		until(() -> newest.getChildCount() > 1);
		return newest;
	}

	/** The y of the middle of the first row's video. */
	private static float videoY(ListView newest) {
		View video = newest.getChildAt(0).findViewById(R.id.near_item_layout);
		int top = Math.max(0, newest.getChildAt(0).getTop() + video.getTop());
		return (top + Math.min(newest.getChildAt(0).getTop() + video.getBottom(), newest.getHeight())) / 2f;
	}

	/** A quick horizontal swipe from x0 to x1 in 20 ms, and what it sets off. */
	private static void flick(ListView list, float x0, float x1, float y) {
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0, y, 0));
		// Four moves 5 ms apart at quarter steps: 300 to 270 gives 292.5, 285, 277.5, 270.
		for (int i = 1; i <= 4; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(now, now + 5 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x1, y, 0));
		// the panel's animation runs to its end, so none is left running for the next test
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static PraiseShareView shareView(ListView newest) {
		// Returns the first PraiseShareView among the visible rows, or null if none holds one.
		for (int i = 0; i < newest.getChildCount(); i++) {
			PraiseShareView found = find(newest.getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Depth-first search returning the first PraiseShareView in the tree, or null.
	 */
	private static PraiseShareView find(View view) {
		if (view instanceof PraiseShareView)
			return (PraiseShareView) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				PraiseShareView found = find(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void aShortQuickFlickToTheLeftOverAVideoOpensTheShareButton() throws Exception {
		user("她", 2, 39.91, "1");
		String host = user("我", 1, 39.90, null);
		ListView newest = newest(home(host));
		// 30 px in 20 ms: short of a quarter of the share button's travel, but a fling
		flick(newest, 300, 270, videoY(newest));
		PraiseShareView share = shareView(newest);
		assertTrue(share != null && share.isShareShown());
	}

	@Test
	public void aQuickSwipeToTheRightOverAVideoLeavesTheShareButtonHidden() throws Exception {
		user("她", 2, 39.91, "1");
		String host = user("我", 1, 39.90, null);
		ListView newest = newest(home(host));
		// to the right there is nothing to drag (no praise), a fling included
		flick(newest, 100, 300, videoY(newest));
		PraiseShareView share = shareView(newest);
		// The view must exist, so a hidden share button cannot pass for a missing panel.
		assertTrue(share != null);
		assertFalse(share.isShareShown());
	}
}
