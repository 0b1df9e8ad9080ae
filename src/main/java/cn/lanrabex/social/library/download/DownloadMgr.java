/*
 * Runs at most one video download at a time through a process-wide singleton. startDownload
 * cancels any current task, creates a DownloadTask whose target is a cache file name in the video
 * directory, and runs it on a new thread. The task calls notify from that worker thread. notify
 * reposts the report onto the main looper, where currentTask and the listener are read and the
 * listener is called. A cancelled task's reports are dropped there, so cancelAll followed by a new
 * start never delivers stale callbacks.
 */
package cn.lanrabex.social.library.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.lanrabex.social.library.DataCenter.file.FileManager;

import java.io.File;

/**
 * 视频下载管理：同一时间只下载当前一个视频，文件存到视频缓存目录
 */
public class DownloadMgr {
	private static DownloadMgr instance;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private DownloadTaskListener listener;
	private DownloadTask currentTask;

	public static synchronized DownloadMgr getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadMgr();
		}
		return instance;
	}

	public void setDownloadTaskListener(DownloadTaskListener listener) {
		this.listener = listener;
	}

	/**
	 * 开始下载，正在下载的其他视频被取消
	 */
	public void startDownload(String url) {
		// A repeated start for the URL already in progress returns at once instead of restarting
		// it from zero.
		if (isDownloading(url)) {
			return;
		}
		cancelAll();
		currentTask = new DownloadTask(url, new File(FileManager.getInstance().getVideoDir(), FileManager.toCacheFileName(url)), this);
		if (listener != null) {
			listener.preDownload();
		}
		new Thread(currentTask, "DownloadTask").start();
	}

	public boolean isDownloading(String url) {
		return currentTask != null && currentTask.getUrl().equals(url);
	}

	public void clearCurrentTask() {
		currentTask = null;
	}

	public void cancelAll() {
		if (currentTask != null) {
			// This flag ends the task's read loop and makes any reports it has already posted
			// return early on the main thread.
			currentTask.cancelled = true;
			currentTask = null;
		}
	}

	public void clearAll() {
		cancelAll();
		listener = null;
	}

	/** 在主线程回调：error 为 0 时是进度或完成 */
	void notify(final DownloadTask task, final int error) {
		// done is computed on the worker thread when notify is called. For example, error 404 or
		// progress 100 both count as done. Progress 37.5 with error 0 does not.
		final boolean done = error != 0 || task.getProgress() == 100;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (task.cancelled) {
					return;
				}
				// The slot is cleared only if it still holds this task, so a late report from an
				// old task cannot drop a newer one.
				if (done && currentTask == task) {
					currentTask = null;
				}
				if (listener == null) {
					return;
				}
				if (error != 0) {
					listener.errorDownload(error);
				} else if (done) {
					listener.finishDownload(task);
				} else {
					listener.updateProcess(task);
				}
			}
		});
	}
}
