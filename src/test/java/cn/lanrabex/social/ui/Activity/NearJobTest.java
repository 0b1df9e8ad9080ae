/*
 * Tests the home screen's nearby list with users registered through the FeedJobs helpers at fixed
 * latitudes on one longitude, so distance order follows latitude. The device's position comes from
 * the location.latitude and location.longitude properties, set before the home screen is built and
 * cleared once they have been read. The tests cover order, paging, the gender filter, refresh with
 * a new fix, changing place, and touches replayed by finger.
 */
package cn.lanrabex.social.ui.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.GDApplication;
import cn.lanrabex.social.library.DataCenter.cache.NearUserInfoCache;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.ui.adapter.NearAdapter;
import cn.lanrabex.social.ui.widget.NearEffectLayerView;
import cn.lanrabex.social.ui.widget.RefreshableView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NearJobTest extends FeedJobs {

	@Test
	public void nearbyUsersByDistanceWithGenderFilterPagingRefreshAndLocation() throws Exception {
		// Host at 39.90: the user at 39.91 is nearest, then 39.92, then twenty further ones from
		// 40.00 to 40.19.
		user("她", 2, 39.91, "1");
		user("他", 1, 39.92, "2");
		for (int i = 0; i < 20; i++)
			user("远" + i, 1, 40 + i / 100.0, null);
		String host = user("我", 1, 39.90, "1");
		System.setProperty("location.latitude", "39.905");
		System.setProperty("location.longitude", "116.4");
		HomepageActivity home = home(host);
		ListView list = (ListView) home.findViewById(R.id.nearList);
		NearEffectLayerView layer = (NearEffectLayerView) home.findViewById(R.id.nearEffectLayer);
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
		// The wrapped adapter's count less the 20 users of the first page gives the extra rows it
		// adds; the cache counts below include this offset.
		int placeholders = ((NearAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getCount() - 20;
		assertEquals("她", layer.getTopItem().nameText.getText().toString());
		assertEquals("他", layer.getBottomItem().nameText.getText().toString());
		// Selecting the last first-page user makes the next page load, so the cache holds all 22
		// other users.
		list.setSelection(placeholders + 19);
		until(() -> NearUserInfoCache.getInstance(context).getUserCount() == placeholders + 22);
		home.findViewById(R.id.near_filter).performClick();
		sheet("只看女");
		// The filter leaves only the one user registered with sex 2.
		until(() -> NearUserInfoCache.getInstance(context).getUserCount() == placeholders + 1);
		assertEquals("她", layer.getTopItem().nameText.getText().toString());
		// the location stand-in's fix reaches the account and the server's distances
		GDApplication.getInstance().locationClient.requestLocation();
		shadowOf(Looper.getMainLooper()).idle();
		System.clearProperty("location.latitude");
		System.clearProperty("location.longitude");
		// The new fix at 39.905 reached the account.
		assertEquals(39.905, accounts().getLocation().getLatitude(), 1e-9);
		((RefreshableView) home.findViewById(R.id.content_container)).animateToRefresh();
		// From 39.905 to the nearest user at 39.91 is 0.005 degrees of latitude, about 0.556 km,
		// shown rounded as 0.56km.
		until(() -> "0.56km".equals(layer.getTopItem().distanceText.getText().toString()));
	}

	@Test
	public void changePlaceShowsTheUsersAndNameOfAnotherPlaceAndCloseComesBack() throws Exception {
		user("沪", 2, 31.23, "1");
		String host = user("我", 1, 39.90, "1");
		System.setProperty("location.latitude", "39.90");
		System.setProperty("location.longitude", "116.4");
		HomepageActivity home = home(host);
		NearEffectLayerView layer = (NearEffectLayerView) home.findViewById(R.id.nearEffectLayer);
		until(() -> layer.getTopItem().distanceText.length() > 0);
		System.clearProperty("location.latitude");
		System.clearProperty("location.longitude");
		home.findViewById(R.id.near_change_place).performClick();
		// Changing place shows another place's name and measures from there, so the user
		// registered at 31.23 appears at 0.00km.
		until(() -> "上海".equals(((TextView) home.findViewById(R.id.near_new_place)).getText().toString()));
		until(() -> "沪".equals(layer.getTopItem().nameText.getText().toString()) && "0.00km".equals(layer.getTopItem().distanceText.getText().toString()));
		home.findViewById(R.id.near_close).performClick();
		// Closing measures from the host's own place again, so the distance leaves 0.00km.
		until(() -> !"0.00km".equals(layer.getTopItem().distanceText.getText().toString()));
	}

	@Test
	public void aFingerTapOnTheCurrentRowOpensThatZoneAndAPullFromTheTopBringsInANewUser() throws Exception {
		// Four users at 39.91 to 39.94, all sex 2 with topic 1.
		for (int i = 0; i < 4; i++)
			user("邻" + i, 2, 39.91 + i / 100.0, "1");
		HomepageActivity home = home(user("我", 1, 39.90, "1"));
		ListView list = (ListView) home.findViewById(R.id.nearList);
		NearEffectLayerView layer = (NearEffectLayerView) home.findViewById(R.id.nearEffectLayer);
		until(() -> layer.getTopItem().nameText.length() > 0);
		// the current row: the last whole row in the square area, as NearFragment counts it
		int current = DeviceInfo.generalFlagA / context.getResources().getDimensionPixelSize(R.dimen.near_item_height) - 1;
		// The child index is the row's list position less the first visible position.
		View row = list.getChildAt(current - list.getFirstVisiblePosition());
		// A distance of 0 sends no moves, which makes a plain tap.
		finger(home, row, 0);
		assertEquals(layer.getTopItem().nameText.getText().toString(), ((UserInfo) started(UserZoneActivity.class).getSerializableExtra("userInfo")).getNickName());
		// a user who arrives from another device meanwhile
		ChatJobsTest.register("新来的").post("/location/uploadLocation", "longitude", "116.4", "latitude", "39.915");
		// The same row dragged 600 px down from its centre acts as a pull from the top and
		// refreshes the list.
		finger(home, row, 600);
		until(() -> NearUserInfoCache.getInstance(context).getUserInfoList().getUsers().stream().anyMatch(u -> "新来的".equals(u.getNickName())));
	}

	/** A finger on the home window over the view: down, moves down by the distance, up. */
	static void finger(HomepageActivity home, View view, int distance) {
		// Window coordinates of the view, so the events dispatched to the decor view hit its
		// centre.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves 20 ms apart, each a tenth of the distance; 600 px gives steps of 60 px, and
		// the up event lands at the full distance 250 ms after the down.
		for (int step = 1; step <= 10 && distance > 0; step++)
			home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x, y + distance * step / 10f, 0));
		home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down + 250, MotionEvent.ACTION_UP, x, y + distance, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
	}
}
