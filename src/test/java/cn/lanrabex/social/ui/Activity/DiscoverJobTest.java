/*
 * Walks the Discover tab in one test: it seeds another user and 21 uploads through FeedJobs
 * helpers, logs the host in, and checks the topic order, a topic's video list with paging, refresh
 * and record button, then the newest-videos list and its say-hi button. Each step polls with until
 * because data comes from the server asynchronously, and started reads the intent a click
 * launched.
 */
package cn.lanrabex.social.ui.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.database.DiscoverDatabaseHelper;
import cn.lanrabex.social.library.bean.TopicBean;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.video.record.activity.VideoRecorderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiscoverJobTest extends FeedJobs {

	@Test
	public void discoverTopicsTheirVideoListsAndTheNewestVideos() throws Exception {
		user("她", 2, 39.91, "2");
		// Of the 21 uploads, the first 20 carry "2" and the last "3".
		for (int i = 0; i < 21; i++)
			upload(i == 20 ? "3" : "2");
		String host = user("我", 1, 39.90, "1");
		HomepageActivity home = home(host);
		home.findViewById(R.id.tab2).performClick();
		until(() -> DiscoverDatabaseHelper.getHelper(context).isExists());
		// the topics by their number of videos: 旅行 (2) has 21
		assertEquals("旅行", ((TopicBean) DiscoverDatabaseHelper.getHelper(context).queryTopics().get(0)).getTopicName());
		// the page shows each topic as the picture the server serves for it
		until(() -> ((ImageView) home.findViewById(R.id.discover_top_img)).getDrawable() instanceof BitmapDrawable);
		home.findViewById(R.id.discover_top_img).performClick();
		VideoListActivity topic = Robolectric.buildActivity(VideoListActivity.class, started(VideoListActivity.class)).setup().get();
		assertEquals("旅行", ((TextView) topic.findViewById(R.id.title)).getText().toString());
		ListView videos = (ListView) topic.findViewById(R.id.news_list);
		// The topic list first loads a page of 20.
		until(() -> topic.newsAdapter.getCount() == 20);
		// scrolled down row by row: the next page is asked for where the last row shows
		for (int row = 0; row < 22; row++) {
			videos.setSelection(row);
			shadowOf(Looper.getMainLooper()).idle();
		}
		until(() -> topic.newsAdapter.getCount() == 21);
		// A refresh reloads from the first page, so the count falls back to 20.
		topic.onRefresh();
		until(() -> topic.newsAdapter.getCount() == 20);
		topic.findViewById(R.id.take_part_in).performClick();
		// The record screen gets the open topic's id, "2", in its topic_ids extra.
		assertEquals("2", started(VideoRecorderActivity.class).getStringExtra("topic_ids"));
		topic.findViewById(R.id.btn_back).performClick();
		assertTrue(topic.isFinishing());

		home.findViewById(R.id.descover_new).performClick();
		// Runs the work the tab click posted before the newest list is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ListView newest = (ListView) home.findViewById(R.id.news_list);
		until(() -> newest.getAdapter() != null && newest.getAdapter().getCount() >= 20);
		// Builds row 1 straight from the adapter, with no layout pass, to read its name and press
		// its say-hi button.
		View second = newest.getAdapter().getView(1, null, newest);
		assertEquals("她", ((TextView) second.findViewById(R.id.name)).getText().toString());
		second.findViewById(R.id.say_hi_btn).performClick();
		Intent chat = started(ChatMainActivity.class);
		assertEquals("她", ((UserInfo) chat.getSerializableExtra("userInfo")).getNickName());
	}
}
