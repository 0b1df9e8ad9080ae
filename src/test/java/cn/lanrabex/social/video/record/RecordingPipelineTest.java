package cn.lanrabex.social.video.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.os.Handler;
import android.os.Looper;

import cn.lanrabex.social.library.DataCenter.file.FileManager;
import cn.lanrabex.social.library.Utils.SaveFlvAndMP4Interface;
import cn.lanrabex.social.library.multimedia.RecordVideoAduio;
import cn.lanrabex.social.library.multimedia.VideoAudioRecordListener;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.renrelor.video.utils.VideoUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordingPipelineTest {

	private static Track videoTrack(String path) throws Exception {
		for (Track track : MovieCreator.build(path).getTracks()) {
			if (track.getHandler().equals("vide")) {
				return track;
			}
		}
		return null;
	}

	private static String clip(File dir, String name, int frames) {
		String path = new File(dir, name).getPath();
		SaveFlvAndMP4Interface writer = new SaveFlvAndMP4Interface();
		writer.open(path, 10, 4, 4, 44100, 16, 1);
		for (int i = 0; i < frames; i++) {
			writer.appendVideo(new byte[24], 24, i * 100);
		}
		writer.close();
		return path;
	}

	/** "Next" of the recorder: each clip cut, then the cut clips merged into one video. */
	@Test
	public void clipsAreCutAndMerged() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		final LinkedList<String> cut = new LinkedList<String>();
		for (String path : new String[] { clip(dir, "clip-1.mp4", 3), clip(dir, "clip-2.mp4", 5) }) {
			VideoUtils.cutMovie(RuntimeEnvironment.getApplication(), path, path, true, new VideoUtils.CutMovieListener() {
				@Override
				public void onCutFinished(String outPath) {
					cut.add(outPath);
				}
			});
		}
		assertEquals(new File(dir, "square-clip-2.mp4").getPath(), cut.get(1));

		final String merged = new File(dir, "merged.mp4").getPath();
		final CountDownLatch done = new CountDownLatch(1);
		final boolean[] result = new boolean[1];
		VideoUtils.mergeMovies(cut, merged, new VideoUtils.MergeMoviesListener() {
			@Override
			public void onMergeFinished(String outPath, boolean success) {
				result[0] = success && outPath.equals(merged);
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertTrue(result[0]);
		assertEquals(8, videoTrack(merged).getSamples().size());
	}

	/** The chat short video: frames spooled to the take file, then written to the MP4 on "stop". */
	@Test
	public void shortVideoFramesReachTheMp4() throws Exception {
		FileManager.getInstance().init(RuntimeEnvironment.getApplication());
		String out = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "short.mp4").getPath();
		final CountDownLatch done = new CountDownLatch(1);
		RecordVideoAduio recorder = new RecordVideoAduio(new Handler(Looper.getMainLooper()), 4, 4, out,
				new VideoAudioRecordListener() {
					@Override
					public void encodeMP4Complete() {
						done.countDown();
					}
				});
		recorder.startRecording();
		recorder.pauseRecording();
		for (int i = 0; i < 3; i++) {
			recorder.encodeVideoFrame(new byte[24], 4, 4, ImageFormat.NV21, 1000 + i * 100);
		}
		recorder.stopPutData();
		recorder.startMp4Encoding(10);

		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(3, videoTrack(out).getSamples().size());
		assertFalse(new File(FileManager.getInstance().getVideoDir() + "0.tmp").exists());
	}
}
