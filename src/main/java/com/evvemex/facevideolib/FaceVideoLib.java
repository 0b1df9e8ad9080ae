/*
 * Wraps the native "FaceVideoLib" library, which creates, writes and merges media files. AInfo and
 * VInfo carry the audio and video encoder settings, and newFile unpacks them into the flat native
 * newFile. writeVFrame and writeAFrame send a byte array to native writers, keyed by a long target
 * handle. The static block loads the library when the class is initialized, before any native
 * method can run.
 */
package com.evvemex.facevideolib;

public class FaceVideoLib {
	/**
	 * Audio settings holder; its fields are package-private and are read only by newFile below.
	 */
	public static class AInfo {
		short codecId;	//编码
		int sampleRate;	//采样率
		int channelCount;	//通道数量
		
		public AInfo(short codecId, int sampleRate, int channelCount)
		{
			this.codecId = codecId;
			this.sampleRate = sampleRate;
			this.channelCount = channelCount;
		}
	};

	/**
	 * Video settings holder; newFile copies each field into the native call unchanged.
	 */
	public static class VInfo {
		int videoWidth;	//宽
		int videoHeight;//高
		int bitRate;	//比特率
		int frameRate; // 图像fps
		short keyFrameInterval; //I帧间隔
		int gopLength; //GOP长度
		int quality; //图像质量
		
		public VInfo(int videoWidth, int videoHeight,  int bitRate,
				 int frameRate,  short keyFrameInterval,
				 int gopLength,  int quality)
		{
			this.videoWidth = videoWidth;
			this.videoHeight = videoHeight;
			this.bitRate = bitRate;
			this.frameRate = frameRate;
			this.keyFrameInterval = keyFrameInterval;
			this.gopLength = gopLength;
			this.quality = quality;
		}
	}
	
	/**
	 * 导出库接口
	 * @param aInfo 音频参数
	 * @param vInfo 视频参数
	 * @param filePath 导出文件路径
	 */
	public static int newFile(AInfo aInfo,  VInfo vInfo, String filePath) {
		// Fields are passed in the exact order the native newFile declares them. A null aInfo or
		// vInfo throws NullPointerException here, before native code runs.
		return newFile(aInfo.codecId, aInfo.sampleRate, aInfo.channelCount,
				vInfo.videoWidth, vInfo.videoHeight, vInfo.bitRate, vInfo.frameRate, vInfo.keyFrameInterval, vInfo.gopLength, vInfo.quality, filePath);
	}
	
	/**
	 * 写入一个视频帧
	 * @param ptrFMediaTarget 新文件句柄
	 * @param data YUV数据
	 */
	public static int writeVFrame(long ptrFMediaTarget, byte[] data) {
		// The length is always the whole array, so this overload cannot write a prefix of a
		// buffer. A null data throws NullPointerException.
		return writeVFrame(ptrFMediaTarget, data, data.length);
	}
	
	/**
	 * 写入音频帧
	 * @param ptrFMediaTarget 新文件句柄
	 * @param data 音频采样数据
	 */
	public static int writeAFrame(long ptrFMediaTarget, byte[] data) {
		return writeAFrame(ptrFMediaTarget, data, data.length);
	}
	
	public native static int flush(int type);

	public native static int endStream();

	/**
	 * 合并视频
	 * @param videoPaths 待合并的视频路径
	 * @param targetPath 合并后的视频文件
	 */
	public native static int mergeVideo(String[] videoPaths, String targetPath);
	
	
	public native static int initMedia(String keyFrameInterval);
	public native static int unInit();
	
	public native static int newFile(short codecId, int sampleRate, int channelCount,
			int videoWidth, int videoHeight,  int bitRate,
			int frameRate,  short keyFrameInterval,
			int gopLength,  int quality, String src);
	
	public native static int writeVFrame(long ptrFMediaTarget, byte[] data, int len);
	
	public native static int writeAFrame(long ptrFMediaTarget, byte[] data, int len);
    
    static {
        // A missing library throws UnsatisfiedLinkError during class initialization, so no method
        // of this class becomes usable.
        System.loadLibrary("FaceVideoLib");
    }
}
