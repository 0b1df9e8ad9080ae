/*
 * Runs one audio or video call session over UDP through a native media engine wrapper, with a
 * delegate that decides whether sending starts, what sizes the camera uses and where video is
 * shown. start() brings up the voice and video engines, parses an "ip:port" address, opens the
 * media socket and senders, creates the outgoing audio channel and, for a video call, the outgoing
 * video channel and camera. addRemoteChannel() then adds per-user receive channels to two maps
 * keyed by user id, and startMedia() starts sending and receiving for the local user and every
 * mapped user. stop() stops channels before deleting them, terminates both engines and closes the
 * sockets, so the object can be started again.
 */
package com.obvalin.teatalkavsdk;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.webrtc.UDPSocketSender;
import com.obvalin.webrtc.UdpMediaSocket;
import com.obvalin.webrtc.WebrtcJNIClass;
import com.obvalin.webrtc.WebrtcReceiver;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.videoengine.VideoCaptureDeviceInfoAndroid;

public class AVChannel {
	/**
	 * Audio
	 */
	private UDPSocketSender audioSender = null;
	private UDPSocketSender videoSender = null;
	private String remoteIp = null;
	private int audioPort;
	private int videoPort;

	private UdpMediaSocket audioSocket = null;
	private UdpMediaSocket videoSocket = null;
	private UdpMediaSocket spareSocketA = null;
	private UdpMediaSocket spareSocketB = null;
	private int audioChannel = -1;
	private int m_nVideoChannelId = -1;
	private HashMap<Long, Integer> audioRecvChannels = new HashMap<Long, Integer>();
	private HashMap<Long, Integer> videoRecvChannels = new HashMap<Long, Integer>();
	private int cameraId = -1;

	// video related
	private boolean frontCamera = true;
	/**
	 * Indexed by Camera.CameraInfo.facing (back 0, front 1); -1 means no camera with that facing
	 * has been seen.
	 */
	private int[] cameraOrientations = new int[] { -1, -1 };
	private int cameraCount = 0;
	private OrientationEventListener orientationListener;
	/**
	 * Last rounded device angle the listener acted on, so repeated readings of the same angle are
	 * skipped.
	 */
	int lastRotation = -1;
	// 1: audio call, 2: video call
	private int mediaType = 1;

	// workflow
	private String sessionKey;
	/**
	 * Outgoing video size; the delegate may replace it in startVideo(), and it is divided by
	 * local_video_scale when the send codec is set.
	 */
	private int nWidth = 360;
	private int nHeight = 640;

	/**
	 * Requested capture size before division by camera_scale; startVideo() passes it to the
	 * delegate with height in x and width in y and reads it back the same way.
	 */
	private int captureHeight = 720;
	private int captureWidth = 1280;

	private int local_video_scale = 1;
	private int camera_scale = 1;
	/**
	 * Set true only at the end of a start() that got past the address check; stop() tears down
	 * engine channels only while it is true.
	 */
	private boolean isRuning = false;
	private boolean videoPaused = false;
	/**
	 * Checked before the delegate is asked to start audio sending; stop() resets it to false.
	 */
	public boolean audioStarted = false;

	private long selfId;
	private String viaAddress;

	private WebrtcJNIClass engine = null;
	private Context context = null;
	private AVControl.AVDelegate m_delegate = null;

	/**
	 * Detects cameras before anything else so frontCamera is settled before any camera starts; the
	 * orientation listener is built here but not enabled.
	 */
	protected AVChannel(Context ctx, String sessionKey, int mediaType,
			String viaAddress, Long selfId, AVControl.AVDelegate delegate) {
		Trace.T(viaAddress);
		detectCameras();
		this.context = ctx;
		this.sessionKey = sessionKey;
		isRuning = false;

		if (engine == null) {
			engine = WebrtcJNIClass.getInstance(context);
		}

		orientationListener = new OrientationEventListener(ctx,
				SensorManager.SENSOR_DELAY_UI) {

			@Override
			public void onOrientationChanged(int degrees) {
				int rotation = roundToRightAngle(degrees);
				if (rotation == -1 || rotation == lastRotation) {
					return;
				}
				lastRotation = rotation;
				updateRotation();
			}

		};

		// Listening starts in start() and ends in stop(); rotation is applied only once a camera
		// is running.
		this.selfId = selfId;
		this.viaAddress = viaAddress;
		this.m_delegate = delegate;

		this.mediaType = mediaType;
	}

	protected void setDelegate(AVControl.AVDelegate delegate) {
		this.m_delegate = delegate;
	}

	/**
	 * Inverts both receive maps into channel-to-user form for the senders; if an audio and a video
	 * channel share a number, the video entry overwrites the audio one.
	 */
	protected HashMap<Integer, Long> getChannelToIdMap() {
		HashMap<Integer, Long> channelToId = new HashMap<Integer, Long>();
		for (Map.Entry<Long, Integer> pair : audioRecvChannels.entrySet())
			channelToId.put(pair.getValue(), pair.getKey());
		for (Map.Entry<Long, Integer> pair : videoRecvChannels.entrySet())
			channelToId.put(pair.getValue(), pair.getKey());
		return channelToId;
	}

	/**
	 * Only the first camera found for each facing is counted and its orientation kept; with no
	 * front camera the selection falls back to the back camera.
	 */
	private void detectCameras() {
		Trace.T();
		Camera.CameraInfo info = new Camera.CameraInfo();
		int num = Camera.getNumberOfCameras();
		cameraCount = 0;
		for (int i = 0; i < num; i++) {
			Camera.getCameraInfo(i, info);
			if (cameraOrientations[info.facing] == -1) {
				cameraCount++;
				cameraOrientations[info.facing] = info.orientation;
			}
		}
		if (cameraOrientations[Camera.CameraInfo.CAMERA_FACING_FRONT] == -1)
			frontCamera = false;
	}

	/**
	 * Rounds to the nearest multiple of 90 and wraps 360 to 0, e.g. 44 gives 0, 46 gives 90 and
	 * 350 gives round(3.89)*90 = 360, which becomes 0.
	 */
	private static int roundToRightAngle(int degrees) {
		int rrdegree = (int) (Math.round(degrees / 90d) * 90) % 360;
		return rrdegree;
	}

	/**
	 * Applies a fixed rotation, 270 for the front camera and 90 for the back, regardless of
	 * lastRotation; it does nothing until a camera is running (cameraId >= 0).
	 */
	final void updateRotation() {
		if (cameraId >= 0) {
			Trace.T();
			if (frontCamera)
				engine.SetRotation(cameraId, 270);
			else
				engine.SetRotation(cameraId, 90);
		}
	}

	protected boolean isVideoCall() {
		return mediaType == 2;
	}

	/**
	 * The do/while(false) lets the empty-address case break out to the single return. Engine
	 * create/init failures are only logged; the only error result is -1 for an empty address.
	 */
	protected int start() {
		Trace.T();
		int ret = 0;
		do {
			// A second start on a running channel first tears the previous session down.
			if (isRuning) {
				stop();
			}
			orientationListener.enable();

			// voice initiation
			engine.VoE_Create(context);

			if (engine.VoE_Init(false) < 0) {
				Trace.T("VoE init failed");
			}
			if (engine.Create() < 0
					|| engine.Init(new WebrtcJNIClass.VideoReportCallback() {

						@Override
						public void onVideoLongDelayed() {

						}

					}, false) < 0) {
				Trace.T("ViE init failed");
			}

			if (viaAddress.isEmpty()) {
				ret = -1;
				break;
			}

			// Expects "ip:port"; a missing colon throws ArrayIndexOutOfBoundsException and a
			// non-numeric port throws NumberFormatException.
			String[] credits = viaAddress.split(":");
			audioPort = Integer.parseInt(credits[1]);
			remoteIp = credits[0];
			videoPort = audioPort;

			WebrtcReceiver packet_dispatcher = new WebrtcReceiver(true,
					selfId, false);
			Trace.T("m_address:" + viaAddress + " m_remoteIp:" + remoteIp);
			// start new audio socket, setup dispatch handler
			this.audioSocket = new UdpMediaSocket(remoteIp, audioPort,
					false, packet_dispatcher);
			audioSocket.start();

			// With the ports equal, as set just above, video shares the audio socket; a separate
			// video socket is opened only when they differ.
			if (audioPort != videoPort) { // start video socket for
				// different audio/video
				// port
				this.videoSocket = new UdpMediaSocket(remoteIp, videoPort,
						true, packet_dispatcher);

				videoSocket.start();
			} else {
				this.videoSocket = audioSocket;
			}

			// assign sender
			audioSender = new UDPSocketSender(audioSocket, videoSocket,
					selfId, true, false);
			audioSender.setSessionKey(sessionKey);

			// setup audio channel
			Trace.T("audio socket:" + remoteIp + " " + audioPort + " "
					+ sessionKey);
			// Must come after audioSender is built, because the new audio channel registers that
			// sender as its transport.
			createAudioChannel();

			// video
			if (mediaType == 2) {
				videoSender = new UDPSocketSender(audioSocket, videoSocket,
						selfId, false, false);
				videoSender.setSessionKey(sessionKey);

				// videoSender must exist first, since startVideo() registers it as the video
				// transport.
				startVideo();
			}

			isRuning = true;
		} while (false);

		return ret;
	}

	/**
	 * Redirects the open sockets to a new "ip:port" without restarting; requires start() to have
	 * run, since audioSocket is used unguarded.
	 */
	public void updateAddress(String address) {
		Trace.T(address);
		viaAddress = address;
		String[] credits = viaAddress.split(":");
		audioPort = Integer.parseInt(credits[1]);
		remoteIp = credits[0];
		videoPort = audioPort;
		audioSocket.setRemoteAddress(remoteIp, audioPort);
		if (videoSocket != audioSocket)
			videoSocket.setRemoteAddress(remoteIp, videoPort);
	}

	/**
	 * Receiving and sending are stopped before channels are deleted, then both engines are
	 * terminated. Sockets are closed and flags reset even when the channel never reached the
	 * running state.
	 */
	protected int stop() {
		Trace.T();
		if (null != engine && isRuning) {
			// audio
			stopAudioReceive();
			deleteAudioChannel();
			audioRecvChannels.clear();

			// video
			if (mediaType == 2) {
				stopVideo();
				deleteVideoChannels();
				videoRecvChannels.clear();
			}

			if (engine.VoE_Terminate() < 0)
				Trace.T("VoE terminate failed");
			if (engine.Terminate() < 0)
				Trace.T("ViE terminate failed");
		}
		if (audioSocket != null) {
			audioSocket.close();
			audioSocket = null;
		}
		if (videoSocket != null) {
			videoSocket.close();
			videoSocket = null;
		}
		orientationListener.disable();
		isRuning = false;
		videoPaused = false;
		audioStarted = false;
		return 0;
	}

	/**
	 * Returns -1 for the local user or when the audio receive channel cannot be created, 0
	 * otherwise. Both senders get a fresh channel-to-id map after every add; without autoStart the
	 * channels wait for startMedia().
	 */
	protected int addRemoteChannel(long userId, boolean autoStart) {
		int ret = -1;

		Trace.T(userId + " " + autoStart);

		do {
			if (userId == selfId) {
				Trace.T("ERROR");
				break;
			}

			int new_channel;

			new_channel = engine.VoE_CreateReceiveChannel(userId);
			Trace.T("audio recv chennel: " + new_channel);
			if (new_channel < 0) {
				Trace.T("VoE create channel failed");
				break;
			}
			audioRecvChannels.put(userId, new_channel);

			if (mediaType == 2) {
				int new_vChannel = engine.CreateReceiveChannel(userId);
				Trace.T("video recv chennel: " + new_vChannel);
				videoRecvChannels.put(userId, new_vChannel);
			}
			audioSender.setChannelToId(getChannelToIdMap());
			// no video sender exists in an audio call
			if (videoSender != null)
				videoSender.setChannelToId(getChannelToIdMap());

			if (autoStart) {
				startAudioChannel(userId);
				if (mediaType == 2)
					startVideoChannel(userId);
			}
			ret = 0;
		} while (false);
		return ret;
	}

	/**
	 * The camera flag flips even when not running, so the next start() uses the other camera;
	 * exceptions are swallowed after the flip.
	 */
	protected void switchCamera() {
		Trace.T();
		try {
			frontCamera = !frontCamera;

			if (isRuning) {
				int ret;
				ret = engine.StopSend(m_nVideoChannelId);
				if (0 != ret)
					Trace.T("ViE stop send failed");
				Trace.T("StopSend");
				ret = engine.StopCamera(cameraId);
				if (0 != ret)
					Trace.T("ViE stop camera failed");
				Trace.T("StopCamera");

				// The local preview view is detached and re-added at the same index so it keeps
				// its place among its siblings before the new camera starts.
				SurfaceView player = org.webrtc.videoengine.ViERenderer.GetLocalRenderer();
				ViewGroup view = (ViewGroup) player.getParent();
				int index = view.indexOfChild(player);
				view.removeView(player);
				view.addView(player, index);
				view.requestLayout();
				if ((ret = startCamera()) >= 0) {
					cameraId = ret;
					updateRotation();
					Trace.T("StartCamera " + ret);
				} else
					Trace.T("error " + ret);

				ret = engine.StartSend(m_nVideoChannelId);
				if (0 != ret)
					Trace.T("ViE start send failed");
				Trace.T("StartSend");

			}
		} catch (Exception e) {
			// ignore
		}
	}

	protected boolean isFrontCamera() {
		return frontCamera;
	}

	/**
	 * For a remote user, the user must already be in audioRecvChannels or unboxing the lookup
	 * throws. For the local user, sending starts only if the delegate, which must be non-null
	 * here, approves through on_start_audio.
	 */
	private void startAudioChannel(long userId) {
		Trace.T(userId);
		if (userId != selfId) {
			int channel_id = audioRecvChannels.get(userId);
			int payload = 11;

			// set recv codec
			if (engine.VoE_SetReceiveCodec(channel_id, payload) != 0) {
				Trace.T("VoE SetRecPayloadType failed");
			}

			if (engine.VoE_StartReceive(channel_id) != 0) {
				Trace.T("VoE start listen failed");
			}

			if (engine.VoE_StartPlayout(channel_id) != 0) {
				Trace.T("VoE start playout failed");
			}

			Trace.T(userId + " start receive");
		}

		else { // current user
			// set send codec
			int payload = 11;
			if (engine.VoE_SetSendCodec(audioChannel, payload) != 0) {
				Trace.T("VoE set send codec failed");
			}

			String telNum = NumberIdCache.getInstance().lookupNumber(userId);
			if (audioStarted == false && m_delegate
					.on_start_audio(sessionKey, telNum) == true) {
				// start send
				if (engine.VoE_StartSend(audioChannel) != 0) {
					Trace.T("VoE start send failed");
				}
				Trace.T(userId + " start send");
			}
		}
	}

	private void stopAudioChannel(long userId) {
		Trace.T(userId);
		if (userId != selfId) // handle user channel
		{
			int pos = audioRecvChannels.get(userId);

			if (engine.VoE_StopPlayout(pos) != 0) {
				Trace.T("VoE stop playout failed");
			}

			if (engine.VoE_StopReceive(pos) != 0) {
				Trace.T("VoE stop receive failed");
			}
		} else // handle out audio.
		{
			if (engine.VoE_StopSend(audioChannel) != 0) {
				Trace.T("VoE stop send failed");
			}
		}
	}

	/**
	 * Does nothing while video is paused. For a remote user, playback is still set up after the
	 * delegate declines the view, with AVControl told to stop receiving that user's video. For the
	 * local user the send size is divided by local_video_scale, e.g. 360x640 with scale 2 gives
	 * 180x320.
	 */
	private void startVideoChannel(long userId) {
		Trace.T(userId);
		if (videoPaused)
			return;
		if (userId != selfId) {
			int channel_id = videoRecvChannels.get(userId);

			if (!showRemoteVideo(userId)) {
				Trace.T(userId + " video deny");
				AVControl.inst().stop_recv_remote_video(sessionKey, userId);
			}

			engine.SetReceiveCodec(channel_id, 0);

			if (engine.StartRender(channel_id) != 0) {
				Trace.T("ViE start render failed");
			}
			if (engine.StartReceive(channel_id) != 0) {
				Trace.T("ViE start receive failed");
			}

			Trace.T(userId + "start receive video");
		}

		else { // current user
			// set send codec
			if (engine.SetSendCodec(m_nVideoChannelId, 0, nWidth
					/ local_video_scale, nHeight / local_video_scale) != 0) {
				Trace.T("ViE SetSendCodec failed");
			}

			if (engine.StartSend(m_nVideoChannelId) != 0) {
				Trace.T("ViE start send failed");
			}

			if (engine.SetReceiveCodec(m_nVideoChannelId, 0) != 0) {
				Trace.T("ViE SetReceiveCodec failed");
			}
			if (engine.StartReceive(m_nVideoChannelId) != 0) {
				Trace.T("ViE start receive failed");
			}
			Trace.T(userId + "start send video");
		}
	}

	/**
	 * Stopping the local side also stops the camera and resets cameraId to -1, which makes
	 * updateRotation() a no-op until a camera starts again.
	 */
	private void stopVideoChannel(long userId) {
		Trace.T(userId);
		if (userId != selfId) // handle user channel
		{
			int pos = videoRecvChannels.get(userId);

			if (engine.StopReceive(pos) != 0) {
				Trace.T("ViE stop receive failed");
			}
			if (engine.StopRender(pos) != 0) {
				Trace.T("ViE stop render failed");
			}

			removeRemoteVideo(userId);
		} else // out video
		{
			if (engine.StopSend(m_nVideoChannelId) != 0) {
				Trace.T("ViE stop send failed");
			}
			if (engine.StopReceive(m_nVideoChannelId) != 0) {
				Trace.T("ViE stop receive failed");
			}
			if (engine.StopCamera(cameraId) != 0) {
				Trace.T("ViE stop camera failed");
			}

			cameraId = -1;
		}
	}

	/**
	 * Meant to run after start() and any addRemoteChannel() calls, since it only starts channels
	 * that already exist.
	 */
	public void startMedia() {
		Trace.T();
		startAudioReceive();
		if (mediaType == 2) {
			startVideoReceive();
		}
	}

	/**
	 * Registers audioSender as transport, so audioSender must be set first; start() ignores the -1
	 * returned on failure.
	 */
	private int createAudioChannel() {
		Trace.T();
		// create audio channel
		audioChannel = engine.VoE_CreateChannel();
		if (audioChannel < 0) {
			Trace.T("VoE create channel failed");
			return -1;
		}
		Trace.T("audio send chennel: " + audioChannel);
		// assign audio sender
		engine.VoE_RegisterTransport(audioSender);

		if (engine.VoE_SetSpeakerVolume(255) < 0) {
			Trace.T("VoE set speaker volume failed");
		}

		return 0;
	}

	/**
	 * Deletes every receive channel before the send channel.
	 */
	private void deleteAudioChannel() {
		Trace.T();
		for (int iter : audioRecvChannels.values()) {
			if (engine.VoE_DeleteReceiveChannel(iter) < 0) {
				Trace.T("VoE delete channel failed");
			}
		}

		audioRecvChannels.clear();

		if (engine.VoE_DeleteChannel() < 0) {
			Trace.T("VoE delete channel failed");
		}
		audioChannel = -1;

	}

	private int startAudioReceive() {
		Trace.T();
		startAudioChannel(selfId);
		for (Long userId : audioRecvChannels.keySet()) {
			startAudioChannel(userId);
		}
		return 0;
	}

	private void stopAudioReceive() {
		Trace.T();
		for (Long userId : audioRecvChannels.keySet()) {
			stopAudioChannel(userId);
		}
		stopAudioChannel(selfId);
	}

	/**
	 * The delegate may rewrite both Points in place; camera_scale and local_video_scale fall back
	 * to 1 when it returns zero or less, which keeps the later divisions valid. A camera start
	 * failure returns early, before the delegate is given the local view.
	 */
	private int startVideo() {
		Trace.T();
		SurfaceView svRender = org.webrtc.videoengine.ViERenderer.CreateLocalRenderer(context);
		if (m_delegate != null) {
			Point conf = new Point(captureHeight, captureWidth);
			Point send_conf = new Point(nWidth, nHeight);
			camera_scale = m_delegate.on_start_camera(sessionKey, conf,
					send_conf);
			Trace.T("on_start_camera " + camera_scale);
			if (camera_scale <= 0)
				camera_scale = 1;
			captureHeight = conf.x;
			captureWidth = conf.y;
			nWidth = send_conf.x;
			nHeight = send_conf.y;
		}

		// start video channel
		m_nVideoChannelId = engine.CreateChannel();
		engine.RegisterTransport(videoSender);
		Trace.T("video send chennel: " + m_nVideoChannelId);

		if (!videoPaused) {
			int ret = startCamera();
			if (ret < 0) {
				return ret;
			}
			cameraId = ret;
			// update orientation
			updateRotation();
		}

		if (m_delegate != null) {
			local_video_scale = m_delegate.on_show_local_video(sessionKey,
					svRender);
			Trace.T("on_show_local_video " + local_video_scale);
			if (local_video_scale <= 0) {
				local_video_scale = 1;
			}
		}
		return 0;
	}

	/**
	 * Divides the capture size by camera_scale, e.g. 1280x720 with scale 2 gives 640x360, then
	 * uses the nearest size the camera supports if one is found. It returns the engine's camera
	 * id, or a negative value on failure.
	 */
	private int startCamera() {
		int ret;
		int nWidth = (this.captureWidth) / camera_scale;
		int nHeight = (this.captureHeight) / camera_scale;

		android.hardware.Camera.Size wantCap = VideoCaptureDeviceInfoAndroid
				.findNearestCamSize(cameraIndex(), nWidth, nHeight);
		if (wantCap != null) {
			nWidth = wantCap.width;
			nHeight = wantCap.height;
		}

		Trace.T(nWidth + " " + nHeight + " " + camera_scale);
		ret = engine.StartCamera(cameraIndex(), nWidth, nHeight);
		return ret;
	}

	private void deleteVideoChannels() {
		Trace.T();

		for (Long it : videoRecvChannels.keySet()) {
			if (engine.DeleteReceiveChannel(videoRecvChannels.get(it)) != 0) {
				Trace.T("ViE stop render failed");
			}
		}
		if (engine.DeleteChannel() != 0) {
			Trace.T("ViE delete channel failed");
		}
	}

	/**
	 * Starts the local side first, then each remote user.
	 */
	private int startVideoReceive() {
		Trace.T();
		startVideoChannel(selfId);
		for (Long userId : videoRecvChannels.keySet()) {
			startVideoChannel(userId);
		}
		return 0;
	}

	/**
	 * Stops the remote users first, then the local side, which also stops the camera.
	 */
	private void stopVideo() {
		Trace.T();
		for (Long userId : videoRecvChannels.keySet()) {
			stopVideoChannel(userId);
		}
		stopVideoChannel(selfId);
	}

	/**
	 * Returns the facing constant for the current choice, which is then passed as the camera index
	 * for sizing and starting.
	 */
	private int cameraIndex() {
		Trace.T();
		return frontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT
				: Camera.CameraInfo.CAMERA_FACING_BACK;
	}

	/**
	 * The renderer is attached to the channel before the delegate decides; with no delegate the
	 * video is shown.
	 */
	private boolean showRemoteVideo(long userId) {
		Trace.T(userId);
		int channel_id = videoRecvChannels.get(userId);

		SurfaceView svRender = org.webrtc.videoengine.ViERenderer.CreateRenderer(context, false);
		engine.AddRemoteRenderer(channel_id, svRender);
		boolean show = true;
		if (m_delegate != null) {
			String telNum = NumberIdCache.getInstance().lookupNumber(userId);
			show = m_delegate.on_show_remote_video(sessionKey, telNum,
					svRender);
		}
		return show;
	}

	private void removeRemoteVideo(long userId) {
		Trace.T(userId);
		int channel_id = videoRecvChannels.get(userId);

		if (engine.RemoveRemoteRenderer(channel_id) != 0) {
			Trace.T("ViE remove renderer failed");
		}
		if (m_delegate != null) {
			String telNum = NumberIdCache.getInstance().lookupNumber(userId);
			m_delegate.on_remove_remote_video(sessionKey, telNum);
		}
	}
}
