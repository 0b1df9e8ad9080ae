/*
 * Checks, with Robolectric, how a video card in the near-users layer of the home screen follows
 * the auto-play setting. On a mobile network under the default setting, the card is neither
 * downloaded nor played. After the always option is chosen on the video-play setting screen and
 * the content is refreshed, the card downloads with percent progress and plays. Users, the home
 * screen, the context and the until waits come from FeedJobs.
 */
package cn.lanrabex.social.ui.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.cache.NearUserInfoCache;
import cn.lanrabex.social.library.DataCenter.file.FileManager;
import cn.lanrabex.social.ui.widget.NearEffectLayerView;
import cn.lanrabex.social.ui.widget.RefreshableView;
import cn.lanrabex.social.ui.widget.VideoPlayer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackJobTest extends FeedJobs {

	@Test
	public void cardVideoDownloadsAndPlaysByTheAutoPlaySetting() throws Exception {
		// the device: a player that knows any source, free storage
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Registers stats for the parent of the video directory, so storage checks under it see
		// 100000 blocks, all of them free and available.
		ShadowStatFs.registerStats(new File(FileManager.getInstance().getVideoDir()).getParent(), 100000, 100000, 100000);
		user("她", 2, 39.91, "1");
		// Only the returned value of this second call is used, to open the home screen; the other
		// user is the one expected on top of the layer.
		String host = user("我", 1, 39.90, "1");
		// on a mobile network the Wi-Fi setting (the default) plays nothing
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// ShadowNetworkInfo.newInstance leaves the type name unset, so it is written by reflection
		// for any code that reads getTypeName.
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
		HomepageActivity home = home(host);
		NearEffectLayerView layer = (NearEffectLayerView) home.findViewById(R.id.nearEffectLayer);
		// The layer fills asynchronously, so the checks start only once the other user's card is
		// on top.
		until(() -> "她".equals(layer.getTopItem().nameText.getText().toString()));
		VideoPlayer player = VideoPlayer.getInstance(context);
		SurfaceView surface = (SurfaceView) player.findViewById(R.id.videosurfaceview);
		// Robolectric's fake holder never creates a surface by itself, so each registered callback
		// is told one was created before playback is expected.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface.getHolder());
		// The URL of the last user in the near cache is mapped by FileManager.toCacheFileName to
		// the file the download is checked under.
		String url = NearUserInfoCache.getInstance(context).getUserInfoAt(NearUserInfoCache.getInstance(context).getUserCount() - 1).getVideoCard().getVideoUrl();
		File cached = new File(FileManager.getInstance().getVideoDir(), FileManager.toCacheFileName(url));
		// Before the setting changes, the play button shows, no file is cached and nothing plays.
		assertEquals(View.VISIBLE, layer.getTopItem().getPlayButton().getVisibility());
		assertTrue(!cached.exists() && !player.isPlaying());

		// "always" from the setting screen: the card downloads with its progress and plays
		Activity setting = Robolectric.buildActivity(VideoPlaySettingActivity.class).setup().get();
		// The choice is clicked on a separately built setting screen; the refresh that follows
		// makes the home screen load the card again under it.
		setting.findViewById(R.id.video_play_always).performClick();
		((RefreshableView) home.findViewById(R.id.content_container)).animateToRefresh();
		until(() -> layer.getTopItem().getProgressNumText().getText().toString().endsWith("%"));
		until(player::isPlaying);
		// The cached file must hold exactly the 1024 bytes the test expects to be served, and the
		// progress bar must be gone once playback runs.
		assertEquals(1024, cached.length());
		assertEquals(View.GONE, layer.getTopItem().getProgressBar().getVisibility());
	}
}
