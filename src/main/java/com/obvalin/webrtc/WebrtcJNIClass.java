/*
 * Java face of the native rcsav library: it loads the library when the class initializes and
 * exposes native calls for the video engine and, under the VoE_ prefix, for the voice engine.
 * getInstance(Context) lazily creates the single instance and runs NativeInit, throwing
 * RuntimeException if that fails. getInstance() only returns the stored instance. Outgoing packets
 * leave through UDPTransport objects registered with RegisterTransport or VoE_RegisterTransport,
 * and received packets are pushed back in with RecvData.
 */
package com.obvalin.webrtc;

import android.content.Context;
import android.util.Log;

public class WebrtcJNIClass {
	public interface VideoReportCallback {
		void onVideoLongDelayed();
	}

	static {
		// Load the native library
		Log.d("*WEBRTCJ*", "Loading rcsav library...");
		// This runs once, when the class is first initialized; if loading fails,
		// UnsatisfiedLinkError is thrown and the class cannot be used.
		System.loadLibrary("rcsav");
	}

	private static WebrtcJNIClass m_instance = null;

	public static WebrtcJNIClass getInstance() {
		// Returns null until getInstance(Context) has created the instance.
		return m_instance;
	}

	public static WebrtcJNIClass getInstance(Context ctx) {
		// NativeInit runs only on first creation; later calls return the existing instance and
		// ignore their Context.
		if (m_instance == null) {
			m_instance = new WebrtcJNIClass();
			if (!m_instance.NativeInit(ctx)) {
				Log.e("*WEBRTCJ*", "Native init failed");
				throw new RuntimeException("Native init failed");
			} else {
				Log.d("*WEBRTCJ*", "Native init successful");
			}
		}
		return m_instance;
	}

	/**
	 * Return methods
	 */

	public native String[] GetCodecs();

	public native String[] VoE_GetCodecs();

	public native int GetCameraOrientation(int id);

	public native int GetFractionPacketLoss();

	public native int SetRotation(int frameRotate, int deviceRotate);

	/**
	 * Main methods
	 */
	private native boolean NativeInit(Context ctx);

	public native int Init(VideoReportCallback obj, boolean externalTransport);

	public native int Create();

	public native int Terminate();

	public native int VoE_Init(boolean externalTransport);

	public native boolean VoE_Create(Context context);

	public native boolean VoE_Delete();

	public native int VoE_Terminate();

	public native int CreateChannel();

	public native int CreateReceiveChannel(long audioCodec);

	public native int DeleteChannel();

	public native int DeleteReceiveChannel(int channel);

	public native int VoE_CreateChannel();

	public native int VoE_CreateReceiveChannel(long audioCodec);

	public native int VoE_DeleteChannel();

	public native int VoE_DeleteReceiveChannel(int channel);

	/**
	 * The video and voice engines each take their own transport object; UDPSocketSender implements
	 * UDPTransport.
	 */
	public native int RegisterTransport(UDPTransport transport);

	public native int VoE_RegisterTransport(UDPTransport transport);

	public native int VoE_SetSendCodec(int channel, int payloadType);

	public native int VoE_SetReceiveCodec(int channel, int payloadType);

	public native int VoE_SetSpeakerVolume(int level);

	public native int VoE_SetLoudspeakerStatus(boolean enable);

	public native int VoE_StartPlayout(int channel);

	public native int VoE_StartSend(int channel);

	public native int VoE_StartReceive(int channel);

	public native int VoE_StopPlayout(int channel);

	public native int VoE_StopSend(int channel);

	public native int VoE_StopReceive(int channel);

	public native int VoE_SendDtmf(int dtmfNum, boolean outBand);

	public native int SetReceiveCodec(int channel, int codecNumber);

	public native int SetSendCodec(int channel, int codecNumber, int width,
			int height);

	public native int StartReceive(int channel);

	public native int StartSend(int channel);

	public native int StartRender(int channel);

	public native int StopRender(int channel);

	public native int StopReceive(int channel);

	public native int StopSend(int channel);

	public native int AddRemoteRenderer(int channel, Object obj);

	public native int RemoveRemoteRenderer(int channel);

	public native int StartCamera(int cameraId, int width, int height);

	public native int StopCamera(int cameraId);

	/**
	 * Its userId, isAudio and isRtcp arguments carry the same facts that UDPSocketSender writes
	 * into headers 1 and 19 of outgoing packets.
	 */
	public native int RecvData(byte[] buf, long userId, boolean isAudio,
			boolean isRtcp);
}
