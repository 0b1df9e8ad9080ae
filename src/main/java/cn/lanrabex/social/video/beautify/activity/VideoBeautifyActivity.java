/*
 * Flow of this page: onCreate registers the activity and app context with VideoBeautifyContext,
 * reads the extras, fills the grid from VideoBeautifyInit's "filter" themes and decodes the first
 * frame for the preview. A theme tap replaces filterGroup with a one-filter group named by the
 * theme id. Next runs the export on a worker thread and then returns to the UI thread to open the
 * cover page or restore the button. The worker reads filterGroup, which the UI thread sets, and
 * onDestroy releases it.
 */
package cn.lanrabex.social.video.beautify.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.Utils.SaveFlvAndMP4Interface;
import cn.lanrabex.social.ui.Activity.SelectCoverActivity;
import cn.lanrabex.social.video.beautify.adapter.VideoBeautifyThemeAdapter;
import cn.lanrabex.social.video.beautify.model.VideoBeautifyContext;
import cn.lanrabex.social.video.beautify.model.VideoBeautifyTheme;
import cn.lanrabex.social.video.beautify.template.Filter;
import cn.lanrabex.social.video.beautify.template.FilterGroup;
import cn.lanrabex.social.video.beautify.template.VideoAsset;
import cn.lanrabex.social.video.beautify.util.VideoBeautifyInit;
import cn.lanrabex.social.video.common.view.LoadingDialog;
import cn.lanrabex.social.video.common.view.WinToast;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Beautify page after recording: extras "path" (the merged video) and "topic_ids". A filter theme
 * from VideoBeautifyConfig.xml is previewed on the first frame; "next" writes the result to
 * face/effectout (each frame filtered and written as YUV 4:2:0 into a new MP4 with the recording's
 * sound, or a plain copy without a theme), opens the cover page with it and returns RESULT_OK
 * with "path".
 */
public class VideoBeautifyActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	public GPUImageView gpuImageView;

	private String videoPath;
	private String topicIds;
	private List<VideoBeautifyTheme> themes;
	private VideoBeautifyThemeAdapter adapter;
	private Bitmap firstFrame;
	/**
	 * Stays null until a theme is tapped; a null value at export time sends Next down the
	 * plain-copy path.
	 */
	private FilterGroup filterGroup;
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoBeautifyContext.getInstance().setActivity(this);
		VideoBeautifyContext.getInstance().setContext(getApplicationContext());
		setContentView(R.layout.video_beautify_activity);
		videoPath = getIntent().getStringExtra("path");
		topicIds = getIntent().getStringExtra("topic_ids");
		gpuImageView = (GPUImageView) findViewById(R.id.video_beautify_preview);
		findViewById(R.id.video_beautify_back).setOnClickListener(this);
		findViewById(R.id.video_beautify_next).setOnClickListener(this);
		themes = VideoBeautifyInit.getInstance().loadThemes("filter", VideoBeautifyInit.version);
		adapter = new VideoBeautifyThemeAdapter(this, themes);
		GridView themeList = (GridView) findViewById(R.id.video_beautify_themes);
		themeList.setAdapter(adapter);
		themeList.setOnItemClickListener(this);
		loadingDialog = new LoadingDialog(this);

		VideoAsset asset = new VideoAsset();
		asset.setSource(Uri.fromFile(new File(videoPath)));
		asset.prepare();
		// Only one frame is decoded before the asset is released; if it comes back null, the
		// preview stays empty and theme taps still build a group but render nothing.
		firstFrame = asset.nextFrame();
		asset.release();
		if (firstFrame != null) {
			gpuImageView.setImage(firstFrame);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		adapter.setSelectedPosition(position);
		adapter.notifyDataSetChanged();
		// The previous group is released before being replaced, so switching themes does not keep
		// the old filter chain.
		if (filterGroup != null) {
			filterGroup.release();
		}
		Filter filter = new Filter();
		// The theme id becomes the filter's name, which selects the effect.
		filter.setName(themes.get(position).getId());
		filterGroup = new FilterGroup();
		filterGroup.addFilter(filter);
		if (firstFrame != null) {
			// The new filter is applied to the stored first frame at once; the export path later
			// calls processFrame with false instead.
			filterGroup.processFrame(firstFrame, true);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.video_beautify_back) {
			finish();
		} else if (v.getId() == R.id.video_beautify_next) {
			// The button stays disabled for the whole export and is re-enabled only on failure,
			// which blocks a second export thread.
			v.setEnabled(false);
			loadingDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The output keeps the input's file name inside the effect output folder; for
					// example, .../merged.mp4 becomes <effectOutputDir>/merged.mp4.
					final String outPath = VideoBeautifyContext.getEffectOutputDir() + "/" + new File(videoPath).getName();
					final boolean done = filterGroup == null ? copyVideo(outPath) : writeFilteredVideo(outPath);
					// The dialog, toast and navigation touch views, so the worker's result is
					// handed back to the main thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadingDialog.dismiss();
							if (done) {
								openCoverPage(outPath);
							} else {
								WinToast.show(VideoBeautifyActivity.this, "视频处理失败");
								findViewById(R.id.video_beautify_next).setEnabled(true);
							}
						}
					});
				}
			}).start();
		}
	}

	private void openCoverPage(String outPath) {
		Intent intent = new Intent(this, SelectCoverActivity.class);
		intent.putExtra("path", outPath);
		intent.putExtra("topic_ids", topicIds);
		startActivity(intent);
		// The result is set before finish so the caller receives the output path in its result
		// intent.
		setResult(RESULT_OK, new Intent().putExtra("path", outPath));
		finish();
	}

	/**
	 * Streams the recording unchanged into outPath. The explicit closes inside try make a failed
	 * close count as a failure. The finally block closes again quietly, and closing an already
	 * closed stream has no effect.
	 */
	private boolean copyVideo(String outPath) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(videoPath);
			out = new FileOutputStream(outPath);
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at end of file, and the last chunk can be shorter than the buffer,
			// so only n bytes are written; for example, a 20000-byte file gives 8192, 8192 and
			// 3616.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		// Null is allowed because either stream may not have been opened when an exception was
		// thrown.
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Frames go through the filter chain off screen and into the MP4 writer as I420 at 15 fps.
	 */
	private boolean writeFilteredVideo(String outPath) {
		// Decodes every frame, applies the current filter at the frame's position and converts the
		// result to I420. It then appends each frame with its position as the timestamp. The
		// writer opens on the first frame, so a video with no frames leaves it null and the method
		// returns false.
		VideoAsset asset = new VideoAsset();
		asset.setSource(Uri.fromFile(new File(videoPath)));
		asset.prepare();
		SaveFlvAndMP4Interface writer = null;
		Bitmap frame;
		while ((frame = asset.nextFrame()) != null) {
			filterGroup.setCurrentTime(asset.getPosition());
			Bitmap filtered = filterGroup.processFrame(frame, false);
			// Clearing the lowest bit rounds both sides down to even numbers, as I420 samples
			// colour per 2x2 block; for example, 721x1281 becomes 720x1280.
			int w = filtered.getWidth() & ~1, h = filtered.getHeight() & ~1;
			if (writer == null) {
				writer = new SaveFlvAndMP4Interface();
				// Size and settings are fixed by the first frame: 15 fps video and audio
				// parameters of 44100 Hz, 16 bits, 1 channel.
				writer.open(outPath, 15, w, h, 44100, 16, 1);
			}
			byte[] yuv = toI420(filtered, w, h);
			writer.appendVideo(yuv, yuv.length, asset.getPosition());
		}
		asset.release();
		if (writer != null) {
			writer.close();
		}
		// The checks run in order, so the sound is only joined when a writer existed and the
		// written file is non-empty.
		return writer != null && new File(outPath).length() > 0 && addSourceSound(outPath);
	}

	/**
	 * The writer takes the filtered frames only, so the recording's sound tracks are joined to
	 * them here.
	 */
	private boolean addSourceSound(String outPath) {
		// Builds a Movie from the filtered file and adds each track of the source recording whose
		// handler is "soun", the MP4 handler type for audio. It writes the result to outPath plus
		// ".tmp", then renames it over outPath and returns the rename's result. A source with no
		// audio track still gets rewritten, with video only.
		File joined = new File(outPath + ".tmp");
		FileOutputStream out = null;
		try {
			Movie movie = MovieCreator.build(outPath);
			for (Track track : MovieCreator.build(videoPath).getTracks()) {
				if (track.getHandler().equals("soun")) {
					movie.addTrack(track);
				}
			}
			out = new FileOutputStream(joined);
			new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
			// The stream is closed before the rename so the whole container is on disk when the
			// file is moved.
			out.close();
			return joined.renameTo(new File(outPath));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * Fills a buffer of w*h*3/2 bytes: the Y plane first, then a quarter-size U plane, then V. For
	 * example, at 4x2 the Y bytes are 0 to 7, U is 8 to 9 and V is 10 to 11. The integer BT.601
	 * formulas map white (255,255,255) to Y = ((220*255+128)>>8)+16 = 235.
	 */
	private static byte[] toI420(Bitmap bitmap, int w, int h) {
		int[] argb = new int[w * h];
		// Stride w and the w-by-h region read only the top-left area, so an odd last column or row
		// is dropped.
		bitmap.getPixels(argb, 0, w, 0, 0, w, h);
		byte[] yuv = new byte[w * h * 3 / 2];
		// u and v are write cursors starting at the U and V plane offsets and advancing once per
		// sample.
		int u = w * h, v = u + u / 4;
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int c = argb[j * w + i], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
				yuv[j * w + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				// Chroma is taken from the top-left pixel of each 2x2 block, not averaged; each
				// even row adds w/2 samples in raster order, which matches the plane layout.
				if ((j & 1) == 0 && (i & 1) == 0) {
					yuv[u++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
					yuv[v++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
				}
			}
		}
		return yuv;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (filterGroup != null) {
			// Releases the filter chain of the last theme selected, if any.
			filterGroup.release();
		}
	}
}
