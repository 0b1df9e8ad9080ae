/*
 * End-to-end Robolectric tests of the video path: recorder, merge, beautify, cover selection, then
 * publish or save as a draft, plus the colour-filter picker and a failed cut. setUp registers a
 * fresh account and fakes two cameras with 480p profiles, mounted storage with free space and GLES
 * 2.0 support. The shadow MediaRecorder writes nothing, so recordClip writes a real MP4 at the
 * recorder's output path. decodable gives the retriever shadow a duration and frames to return.
 * ShadowPixelBuffer lets GPUImage filters run off screen. The helpers run in a fixed order:
 * openRecorder, then recordClip, then recordAndBeautify; started collects each screen's intent.
 */
package cn.lanrabex.social.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.account.AccountManagerTest;
import cn.lanrabex.social.library.DataCenter.database.DraftDatabaseHelper;
import cn.lanrabex.social.library.Utils.SaveFlvAndMP4Interface;
import cn.lanrabex.social.library.bean.MyDraft;
import cn.lanrabex.social.library.bean.Video;
import cn.lanrabex.social.ui.Activity.ColorFilterView;
import cn.lanrabex.social.ui.Activity.HomepageActivity;
import cn.lanrabex.social.ui.Activity.LoginPagesTest;
import cn.lanrabex.social.ui.Activity.SelectCoverActivity;
import cn.lanrabex.social.video.beautify.activity.VideoBeautifyActivity;
import cn.lanrabex.social.video.record.activity.VideoRecorderActivity;

import com.alibaba.fastjson.JSONObject;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.renrelor.video.utils.VideoUtils;

import java.io.File;
import java.time.Duration;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.PixelBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.Backend;

/** Record → beautify → cover → publish (from the record tab) or draft (from my zone), and the colour filter picker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoJobsTest.ShadowPixelBuffer.class, instrumentedPackages = "jp.co.cyberagent.android.gpuimage")
public class VideoJobsTest {

	/** GPUImage's off-screen EGL surface: no renderer here, so the frame is drawn with GL calls that do nothing. */
	@Implements(PixelBuffer.class)
	public static class ShadowPixelBuffer {
		/**
		 * Kept from the constructor so getBitmap can pass the surface size to the renderer and
		 * size the returned bitmap to match.
		 */
		int width, height;
		GLSurfaceView.Renderer renderer;

		@Implementation
		protected void __constructor__(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Implementation
		protected void setRenderer(GLSurfaceView.Renderer renderer) {
			this.renderer = renderer;
		}

		@Implementation
		protected Bitmap getBitmap() {
			// Runs the renderer's lifecycle in the order GLSurfaceView uses (created, changed,
			// draw) so the filter code executes. The returned bitmap is blank because no pixels
			// are read back.
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, width, height);
			renderer.onDrawFrame(null);
			return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		/**
		 * No EGL objects exist here, so there is nothing to release.
		 */
		@Implementation
		protected void destroy() {
		}
	}

	long userId;

	@Before
	public void start() throws Exception {
		Backend.start();
		LoginPagesTest.wifi();
		if (!ImageLoader.getInstance().isInited())
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
		// A phone number unique to this run, so accounts from earlier tests do not collide: if
		// nanoTime % 100000000 is 12345678, the number is 13712345678.
		userId = AccountManagerTest.register(AccountManager.getInstance(RuntimeEnvironment.getApplication()), String.valueOf(13700000000L + System.nanoTime() % 100000000L)).getUserId();
		// Facing 0 and 1 are Camera.CameraInfo's back and front constants; each camera gets its
		// own 480p profile, so either one can be opened.
		for (int facing = 0; facing < 2; facing++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
			ShadowCamcorderProfile.addProfile(facing, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(15, 2, 2, 1000000, 30, 640, 480, 2, 64000, 1, 44100, 1));
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Gives the external storage directory a block count and free blocks; the shadow otherwise
		// reports no stats for it.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		ConfigurationInfo gl = new ConfigurationInfo();
		// reqGlEsVersion holds the major version in the upper 16 bits, so 0x20000 declares OpenGL
		// ES 2.0.
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Activity.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
	}

	@After
	public void end() {
		// Clears the login state left by this test's registration before the next test registers
		// again.
		LoginPagesTest.reset();
	}

	/** The "device" writes what the camera and microphone recorded: a short MP4 of size×size frames with sound. */
	static void writeClip(String path, int frames, int size) {
		SaveFlvAndMP4Interface writer = new SaveFlvAndMP4Interface();
		writer.open(path, 10, size, size, 44100, 16, 1);
		for (int i = 0; i < frames; i++) {
			// Each frame is an all-zero buffer of size*size*3/2 bytes, the YUV 4:2:0 size (24
			// bytes for a 4×4 frame). Each audio chunk shares that frame's timestamp, which steps
			// by 100.
			writer.appendVideo(new byte[size * size * 3 / 2], size * size * 3 / 2, i * 100);
			writer.appendAudio(new byte[200], 200, i * 100);
		}
		writer.close();
	}

	/** What the decoder gives for a video: 4 frames in 400 ms. */
	static void decodable(String path) {
		// Frames are keyed in microseconds: 0, 100000, 200000 and 300000 fit inside the 400 ms
		// duration.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "400");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT, "4");
		for (int i = 0; i < 4; i++)
			ShadowMediaMetadataRetriever.addFrame(path, i * 100000L, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void touch(View view, int action) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/** Holds the record button for the given time (the progress bar counts wall-clock time); the camera's recording becomes a clip file. */
	static void recordClip(VideoRecorderActivity recorder, long ms, int frames, int size) throws InterruptedException {
		View button = recorder.findViewById(R.id.video_record_btn);
		touch(button, MotionEvent.ACTION_DOWN);
		// The clip goes to the path the app gave its MediaRecorder, while the button is held down,
		// so the file exists when the release handler reads it.
		writeClip(shadowOf((MediaRecorder) ReflectionHelpers.getField(recorder, "mediaRecorder")).getOutputPath(), frames, size);
		// Real sleep, because the progress bar counts wall-clock time; the looper is then idled
		// for the same span so posted ticks run too.
		Thread.sleep(ms);
		idle(ms);
		// Draws the indicator once onto an offscreen canvas so its drawing code runs before the
		// release.
		recorder.findViewById(R.id.camera_indicator).draw(new Canvas(Bitmap.createBitmap(320, 8, Bitmap.Config.ARGB_8888)));
		touch(button, MotionEvent.ACTION_UP);
	}

	/** Waits for the screen to start the given activity (other started screens are passed over). */
	static Intent started(Activity from, Class<?> target) throws InterruptedException {
		Intent[] next = new Intent[1];
		// Each poll consumes one started intent, so intents for other activities are dropped until
		// the target appears or the wait ends.
		LoginPagesTest.await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent().getClassName().equals(target.getName()));
		assertEquals(target.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** The home page's clicks that open the recorder; returns the recorder, its camera ready. */
	static VideoRecorderActivity openRecorder(HomepageActivity home, int... clicks) throws Exception {
		for (int id : clicks) {
			home.findViewById(id).performClick();
			idle(100);
		}
		VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class, started(home, VideoRecorderActivity.class)).setup().get();
		idle(400);
		// Sleeps until the next whole second: at 12.345 s it waits 655 ms, so the clips recorded
		// next start just after a second boundary.
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		return recorder;
	}

	/** The recorder → two clips in one second (each its own file) → next → beautify with a theme → next; returns the cover page it opens. */
	static SelectCoverActivity recordAndBeautify(HomepageActivity home, int... clicks) throws Exception {
		VideoRecorderActivity recorder = openRecorder(home, clicks);
		View next = recorder.findViewById(R.id.video_record_next);
		recordClip(recorder, 100, 3, 4);
		// After a 100 ms clip, "next" is still hidden; it appears only after the second, 2000 ms
		// clip.
		assertEquals(View.INVISIBLE, next.getVisibility());
		recordClip(recorder, 2000, 5, 4);
		assertEquals(View.VISIBLE, next.getVisibility());
		next.performClick();
		Intent beautifyIntent = started(recorder, VideoBeautifyActivity.class);
		// The merged file holds 3 + 5 = 8 video samples, so both clips were joined.
		assertEquals(8, MovieCreator.build(beautifyIntent.getStringExtra("path")).getTracks().get(0).getSamples().size());
		decodable(beautifyIntent.getStringExtra("path"));
		VideoBeautifyActivity beautify = Robolectric.buildActivity(VideoBeautifyActivity.class, beautifyIntent).setup().get();
		GridView themes = (GridView) beautify.findViewById(R.id.video_beautify_themes);
		assertTrue(themes.getAdapter().getCount() > 1);
		themes.performItemClick(null, 1, 1);
		beautify.findViewById(R.id.video_beautify_next).performClick();
		Intent coverIntent = started(beautify, SelectCoverActivity.class);
		String out = coverIntent.getStringExtra("path");
		assertTrue(new File(out).length() > 0);
		// "soun" is the MP4 handler type for an audio track, so the beautified output keeps the
		// clips' sound as its second track.
		assertEquals("soun", MovieCreator.build(out).getTracks().get(1).getHandler());
		assertEquals(out, shadowOf(beautify).getResultIntent().getStringExtra("path"));
		// Hands the beautify screen's OK result back to the recorder, which must finish on
		// receiving it.
		shadowOf(recorder).receiveResult(new Intent(recorder, VideoBeautifyActivity.class), Activity.RESULT_OK, shadowOf(beautify).getResultIntent());
		assertTrue(recorder.isFinishing());

		decodable(out);
		SelectCoverActivity cover = Robolectric.buildActivity(SelectCoverActivity.class, coverIntent).setup().get();
		LinearLayout covers = (LinearLayout) cover.findViewById(R.id.covers_content);
		// The cover strip is filled asynchronously from the decoded frames; nine thumbnails mark
		// it as ready.
		LoginPagesTest.await(() -> covers.getChildCount() == 9);
		return cover;
	}

	@Test
	public void recordBeautifyPickACoverAndPublish() throws Exception {
		HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		// my zone is first seen empty; publishing switches home back to it, and its list shows the new card
		SelectCoverActivity cover = recordAndBeautify(home, R.id.tab4, R.id.tab1, R.id.tab5);
		((SeekBar) cover.findViewById(R.id.cover_seekbar)).setProgress(200);
		// Publishing uploads to the backend stub; the first stored video must belong to the
		// account registered in setUp.
		cover.findViewById(R.id.select_cover_bn).performClick();
		List<JSONObject> videos = ReflectionHelpers.getStaticField(Backend.class, "videos");
		LoginPagesTest.await(() -> !videos.isEmpty());
		assertEquals(userId, videos.get(0).getLongValue("userId"));
		assertTrue(cover.isFinishing());
		assertEquals(3, home.getCurrentTab());
		ListView zone = (ListView) home.findViewById(R.id.userSpaceList);
		LoginPagesTest.await(zone::isShown);
		assertTrue(zone.isShown());
		// The zone's first row is the video just published, matched by the id the backend
		// assigned.
		assertEquals(videos.get(0).getIntValue("videoId"), ((Video) zone.getAdapter().getItem(0)).getVideoId());
	}

	@Test
	public void recordFromMyZoneBeautifyAndSaveAsDraftThenRecordMore() throws Exception {
		HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		SelectCoverActivity cover = recordAndBeautify(home, R.id.tab4, R.id.no_video_card_list_camera_iv);
		cover.findViewById(R.id.save_to_draft).performClick();
		// The draft is stored locally per user, with both its video and its cover written as
		// non-empty files.
		List<MyDraft> drafts = DraftDatabaseHelper.getHelper(cover).queryMyDrafts(userId);
		assertEquals(1, drafts.size());
		assertTrue(new File(drafts.get(0).getVideoPath()).length() > 0);
		assertTrue(new File(drafts.get(0).getCoverPath()).length() > 0);
		cover.findViewById(R.id.continue_recordMP4).performClick();
		started(cover, VideoRecorderActivity.class);
	}

	/** The cover page's back arrow, like the back key, drops the unsaved recording and reopens the recorder. */
	@Test
	public void coverPageBackArrowDropsTheUnsavedVideoAndReopensTheRecorder() throws Exception {
		HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		SelectCoverActivity cover = recordAndBeautify(home, R.id.tab4, R.id.no_video_card_list_camera_iv);
		File video = new File(cover.getIntent().getStringExtra("path"));
		assertTrue(video.exists());
		cover.findViewById(R.id.select_cover_back).performClick();
		started(cover, VideoRecorderActivity.class);
		// The back arrow deletes the merged video it was handed, in addition to reopening the
		// recorder.
		assertTrue(!video.exists());
		assertTrue(cover.isFinishing());
	}

	/** Clips of two frame sizes can't be merged: the screen starts over without them, so the next clip is merged alone. */
	@Test
	public void aFailedMergeDropsItsClipsAndTheNextRecordingIsMergedAlone() throws Exception {
		HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		VideoRecorderActivity recorder = openRecorder(home, R.id.tab4, R.id.no_video_card_list_camera_iv);
		View next = recorder.findViewById(R.id.video_record_next);
		recordClip(recorder, 100, 3, 4);
		// The second clip's frames are 8×8 while the first clip's are 4×4, so merging the two
		// fails.
		recordClip(recorder, 2000, 5, 8);
		next.performClick();
		LoginPagesTest.await(() -> next.getVisibility() == View.INVISIBLE);
		assertEquals(View.INVISIBLE, next.getVisibility());
		recordClip(recorder, 2000, 6, 4);
		next.performClick();
		Intent beautifyIntent = started(recorder, VideoBeautifyActivity.class);
		// Six samples, the third clip's frame count alone, show that the two earlier clips were
		// dropped after the failed merge.
		assertEquals(6, MovieCreator.build(beautifyIntent.getStringExtra("path")).getTracks().get(0).getSamples().size());
	}

	/** Each cell returns its filter code under "select"; back returns nothing. */
	@Test
	public void colorFilterPickerReturnsTheChosenFilter() {
		int[] cells = { R.id.color_filter_top_left, R.id.color_filter_middle_right, R.id.color_filter_bottom_right };
		// The filter code each cell returns under "select", in the same order as the cells.
		int[] codes = { 3, 9, 0 };
		for (int i = 0; i < cells.length; i++) {
			ColorFilterView picker = Robolectric.buildActivity(ColorFilterView.class).setup().get();
			picker.findViewById(cells[i]).performClick();
			assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
			assertEquals(codes[i], shadowOf(picker).getResultIntent().getIntExtra("select", -1));
		}
		ColorFilterView picker = Robolectric.buildActivity(ColorFilterView.class).setup().get();
		picker.findViewById(R.id.color_filter_back_iv).performClick();
		assertTrue(picker.isFinishing());
		// Back finishes the picker without setting a result intent.
		assertNull(shadowOf(picker).getResultIntent());
	}

	/** A clip the converter could not write is reported as failed, not as a path to a missing file. */
	@Test
	public void cutOfAnUnreadableClipReportsNoFile() {
		// Starts as "" rather than null, so the check below also fails if the callback is never
		// called.
		String[] result = { "" };
		VideoUtils.cutMovie(RuntimeEnvironment.getApplication(), "/nonexistent/clip.mp4", "/nonexistent/clip.mp4", true, path -> result[0] = path);
		assertNull(result[0]);
	}
}
