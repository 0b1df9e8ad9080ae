/*
 * Robolectric tests that drive the user-zone screens through the FeedJobs helpers and check each
 * result both on screen and through the account manager's HTTP calls. The first test starts in the
 * host's own zone tab. It sets and deletes videos from each row's bottom sheet, then follows the
 * top-bar and photo buttons. After that it opens another user's zone from the nearby list and runs
 * add, like, message, report, block and unblock there. The other tests rebuild another user's zone
 * as the system would, and set a new card after the old card is deleted. The relation helper reads
 * the relation type back from the user-detail call.
 */
package cn.lanrabex.social.ui.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.library.bean.UserVideoList;
import cn.lanrabex.social.library.bean.Video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ZoneJobTest extends FeedJobs {

	@Test
	public void myZoneAndAnotherUsersZoneWithFollowLikeMessageReportAndBlock() throws Exception {
		user("她", 2, 39.91, "1");
		String host = user("我", 1, 39.90, "1");
		// Uploaded after the host's own card exists, so this is the newer of the host's two videos
		// and the one the card check below compares against.
		Video second = upload("2");
		HomepageActivity home = home(host);
		home.findViewById(R.id.tab4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView mine = (ListView) home.findViewById(R.id.userSpaceList);
		// The zone list loads asynchronously; it must hold two rows (the card the host starts with
		// and the upload) before rows 0 and 1 are clicked.
		until(() -> mine.getAdapter().getCount() == 2);
		assertEquals("我", ((TextView) home.findViewById(R.id.user_space_name)).getText().toString());
		// the newer video becomes the card, the older one is deleted
		mine.getAdapter().getView(0, null, mine).findViewById(R.id.user_space_item_more).performClick();
		sheet("设为视频名片");
		until(() -> accounts().getHostUser().getUserInfo().getVideoCard().getVideoId() == second.getVideoId());
		mine.getAdapter().getView(1, null, mine).findViewById(R.id.user_space_item_more).performClick();
		sheet("删除");
		until(() -> mine.getAdapter().getCount() == 1);
		// Re-reads the list from the server, so the delete is shown to have reached the backend
		// and not just the adapter.
		assertEquals(1, ((UserVideoList) call(r -> accounts().actionHttp.fetchVideoList(accounts().getHostUserId(), 0, r))).getVideos().size());
		home.findViewById(R.id.user_space_top_dbox).performClick();
		started(DraftBoxActivity.class);
		home.findViewById(R.id.user_space_top_set).performClick();
		started(SettingMainActivity.class);
		home.findViewById(R.id.user_space_photo).performClick();
		// The profile screen is opened with "from" set to 2; 0 is the default here, so it stands
		// for a missing extra.
		assertEquals(2, started(UserProfileActivity.class).getIntExtra("from", 0));

		// her zone from the nearby list
		home.findViewById(R.id.tab1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView near = (ListView) home.findViewById(R.id.nearList);
		// Clicks the row second from the end of the nearby list; the name check below confirms it
		// belongs to the other user.
		int current = near.getAdapter().getCount() - 2;
		near.performItemClick(null, current, current);
		// The intent the home screen started is built into a live activity so that its buttons can
		// be clicked.
		UserZoneActivity zone = Robolectric.buildActivity(UserZoneActivity.class, started(UserZoneActivity.class)).setup().get();
		long her = ((UserInfo) zone.getIntent().getSerializableExtra("userInfo")).getUserId();
		until(() -> "她".equals(((TextView) zone.findViewById(R.id.user_space_name)).getText().toString()));
		zone.findViewById(R.id.user_space_bottombar_add_btn).performClick();
		zone.findViewById(R.id.user_space_top_likebtn_oth).performClick();
		// The like count is read as text, so the wait lasts until the server's answer has been
		// shown.
		until(() -> "1".equals(((TextView) zone.findViewById(R.id.user_space_top_likenum_oth)).getText().toString()));
		// After the add and like clicks, the server reports relation type 1 for her.
		assertEquals(1, relation(her));
		zone.findViewById(R.id.user_space_bottombar_message_btn).performClick();
		assertEquals(her, ((UserInfo) started(ChatMainActivity.class).getSerializableExtra("userInfo")).getUserId());
		zone.findViewById(R.id.user_space_bottombar_more_btn).performClick();
		// Reporting takes two sheet choices; the stored report then carries subRelationType 2 for
		// the chosen reason.
		sheet("举报拉黑");
		sheet("色情相关");
		until(() -> !Backend.reports().isEmpty());
		assertEquals(2, Backend.reports().get(0).getIntValue("subRelationType"));
		zone.findViewById(R.id.user_space_bottombar_more_btn).performClick();
		sheet("拉黑");
		sheet("确定拉黑");
		// Blocking moves the relation to 4 and unblocking moves it back to 0; each is polled
		// because the change goes through the server.
		until(() -> relation(her) == 4);
		zone.findViewById(R.id.user_space_bottombar_more_btn).performClick();
		sheet("取消拉黑");
		until(() -> relation(her) == 0);
	}

	@Test
	public void anotherUsersZoneRebuiltByTheSystemStillShowsThatUserOnce() throws Exception {
		user("她", 2, 39.91, "1");
		UserInfo her = accounts().getHostUser().getUserInfo();
		user("我", 1, 39.90, "1");
		Intent intent = new Intent(context, UserZoneActivity.class).putExtra("userInfo", her);
		ActivityController<UserZoneActivity> zone = Robolectric.buildActivity(UserZoneActivity.class, intent).setup();
		until(() -> "她".equals(((TextView) zone.get().findViewById(R.id.user_space_name)).getText().toString()));
		// recreate() destroys the activity and builds it again from the same intent, as happens
		// after a configuration change.
		zone.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one child in the content frame: the rebuilt screen must not stack a second copy
		// of its layout.
		assertEquals(1, ((ViewGroup) zone.get().findViewById(R.id.content)).getChildCount());
		until(() -> "她".equals(((TextView) zone.get().findViewById(R.id.user_space_name)).getText().toString()));
	}

	@Test
	public void anotherVideoBecomesTheCardAfterTheCardIsDeleted() throws Exception {
		user("我", 1, 39.90, "1");
		Video first = accounts().getHostUser().getUserInfo().getVideoCard();
		Video second = upload("2");
		// The first video is the host's current card, so deleting it leaves the host with no card
		// before the next call.
		call(r -> accounts().zoneHttp.deleteVideo(first.getVideoId(), r));
		// no card now: the other video is set as the card and stored as such
		call(r -> accounts().zoneHttp.setVideoCard(second.getVideoId(), r));
		assertEquals(second.getVideoId(), accounts().getHostUser().getUserInfo().getVideoCard().getVideoId());
	}

	/**
	 * Wraps InterruptedException in an AssertionError, so the method can be called inside the
	 * until conditions without a checked exception.
	 */
	int relation(long userId) {
		try {
			return ((UserInfo) call(r -> accounts().actionHttp.fetchUserDetail(userId, r))).getUserRelationType();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
