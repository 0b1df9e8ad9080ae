/*
 * Wraps a native MP4 writer. The constructor tries to load the two native libraries. open() stores
 * the handle that the native init call returns, and appendAudio, appendVideo and close pass that
 * stored handle to their native counterparts. Callers must call open first, then the appends, then
 * close.
 */
package cn.lanrabex.social.library.Utils;

public class SaveFlvAndMP4Interface {
	static private boolean libraryLoaded = false;// 判断库是否加载完毕


	/**
	 * Sets the static flag only when both loads succeed. A failed attempt leaves it false, so the
	 * next constructed instance tries to load the libraries again.
	 */
	static private boolean loadLibraries() {
		if (!libraryLoaded) {
			boolean fail = false;
			try {
				System.loadLibrary("Media");
				System.loadLibrary("mediamp4");
			} catch (UnsatisfiedLinkError e) {
				fail = true;
			}
			if (!fail) {
				libraryLoaded = true;
			}
		}
		return libraryLoaded;
	}

	/**
	 * Holds the handle returned by Mp4Init. It is 0 until open() runs and is passed unchanged to
	 * every append and to close.
	 */
	private int mp4Handle = 0;


	/**
	 * 本地方法
	 * */
	public native void Mp4AppendAudio(int handle, byte[] audio, int audioLen,
			long tick);

	public native void Mp4AppendVideo(int handle, byte[] video, int videoLen,
			long tick);

	public native int Mp4Init(String path, int videoRate, int widith,
			int height, int audioRate, int audioBit, int audioChannel);

	public native void Mp4Close(int handle);


	public SaveFlvAndMP4Interface() {
		loadLibraries();
	}

	/**
	 * 调用 Mp4Init 打开 MP4 文件，并保存返回的句柄
	 * */
	public void open(String path, int videoRate, int widith, int height,
			int audioRate, int audioBit, int audioChannel) {
		mp4Handle = Mp4Init(path, videoRate, widith, height, audioRate,
				audioBit, audioChannel);

	}

	public void appendAudio(byte[] audio, int audioLen, long timesStamp) {
		Mp4AppendAudio(mp4Handle, audio, audioLen, timesStamp);
	}

	public void appendVideo(byte[] video, int videoLen, long timesStamp) {
		Mp4AppendVideo(mp4Handle, video, videoLen, timesStamp);
	}

	public void close() {
		Mp4Close(mp4Handle);
	}

}
