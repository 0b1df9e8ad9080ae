/*
 * Drives the recorder screen with a shadowed front camera and the SilentMicrophone shadow from
 * ChatJobsTest, pushing preview frames by hand. Two press-and-hold segments of 3 and 2 frames are
 * recorded, and the second is removed with the delete and bin buttons. The test then checks that
 * next starts cover selection with the MP4 path and topic ids, and that the MP4's video track has
 * 3 samples.
 */
package cn.lanrabex.social.ui.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.file.FileManager;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** The other version's segmented recorder: two segments, the last one deleted, "next" writes the MP4 of the rest. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatJobsTest.SilentMicrophone.class)
public class RecordMp4ActivityTest {

	@Test
	public void deletedSegmentIsLeftOutOfTheMp4() throws Exception {
		// Puts the device on Wi-Fi through the helper in LoginPagesTest.
		LoginPagesTest.wifi();
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Registers camera 0 as front-facing so the recorder finds a camera to open.
		ShadowCamera.addCameraInfo(0, info);
		String path = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "segments.mp4").getPath();
		RecordMp4Activity record = Robolectric.buildActivity(RecordMp4Activity.class,
				new Intent().putExtra("mp4file", path).putExtra("topic_ids", "7")).setup().get();
		// The android Camera sits two objects deep: the activity's cameraPreview holds an object
		// whose own camera field is the device, and its shadow lets the test push frames.
		Object camera = ReflectionHelpers.getField(ReflectionHelpers.getField(record, "cameraPreview"), "camera");
		ShadowCamera device = shadowOf(ReflectionHelpers.<Camera>getField(camera, "camera"));
		// Sized as a YUV 4:2:0 frame at 12 bits per pixel: a 640 × 480 preview would give 460800
		// bytes.
		byte[] frame = new byte[ReflectionHelpers.<Integer>getField(camera, "width") * ReflectionHelpers.<Integer>getField(camera, "height") * 3 / 2];
		View button = record.findViewById(R.id.record_mp4_record);
		// One frame arrives before any press; the final count of 3 shows that it is not recorded.
		device.invokePreviewCallback(frame);
		Thread.sleep(100);
		// Two presses: 3 frames, then 2, with each frame 100 ms after the one before.
		for (int frames : new int[]{3, 2}) {
			// Touch events go straight to the activity's onTouch handler with the record button as
			// the view.
			record.onTouch(button, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			for (int i = 0; i < frames; i++, Thread.sleep(100))
				device.invokePreviewCallback(frame);
			record.onTouch(button, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		}
		// The path is the video directory string with 1.tmp appended; the file is there after the
		// second press, and its removal shows that the delete took the second segment.
		File second = new File(FileManager.getInstance().getVideoDir() + "1.tmp");
		assertTrue(second.exists());
		// The delete button is clicked, then the bin button, after which the second segment's file
		// must be gone.
		record.findViewById(R.id.record_mp4_delete_btn).performClick();
		record.findViewById(R.id.record_mp4_bin_btn).performClick();
		assertFalse(second.exists());
		record.findViewById(R.id.record_mp4_next_btn).performClick();
		// Writing the MP4 ends with the screen finishing, so the checks wait for that.
		ChatJobsTest.waitFor(record::isFinishing);
		Intent cover = shadowOf(record).getNextStartedActivity();
		assertEquals(SelectCoverActivity.class.getName(), cover.getComponent().getClassName());
		assertEquals(path, cover.getStringExtra("path"));
		assertEquals("7", cover.getStringExtra("topic_ids"));
		int frames = 0;
		// Counts the samples of the track whose handler is vide, the ISO media handler type for
		// video; 3 means that only the first segment's frames were written.
		for (Track track : MovieCreator.build(path).getTracks())
			if (track.getHandler().equals("vide"))
				frames = track.getSamples().size();
		assertEquals(3, frames);
	}
}
