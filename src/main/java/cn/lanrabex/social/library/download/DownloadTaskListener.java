package cn.lanrabex.social.library.download;

/**
 * 下载回调，在主线程调用
 */
public interface DownloadTaskListener {

	void preDownload();

	void updateProcess(DownloadTask task);

	void finishDownload(DownloadTask task);

	/** error 为 http 状态码，-1 为网络或文件错误 */
	void errorDownload(int error);
}
