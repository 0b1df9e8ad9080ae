/*
 * Runs one audio or video call through a native media engine wrapper: it initialises the engines,
 * opens UDP media sockets to a remote host:port, creates one send channel, and adds one receive
 * channel per participant. Receive channel IDs are kept in a voice map and a video map keyed by
 * party ID. The start and stop helpers walk those maps and treat the session's own party ID as the
 * send side. Remote and local video surfaces are placed into RenderSlot entries, which bindLayouts
 * ties to layouts by view ID and which are claimed by setting a non-zero peerId. Runnables on a
 * main-looper handler drive a per-second call clock broadcast, a connect timeout and a bad-network
 * timeout, and both timeouts report through SessionListener.
 */
package com.obvalin.webrtc;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.application.RCSAppContext;
import com.obvalin.teatalk.model.ValueHistory;
import com.obvalin.teatalk.contact.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class AvSession {
    /**
     * Set only by setRemoteAddress; start() parses its own port from address and does not read
     * this field.
     */
    private int mRemotePort;
    /**
     * Always the remote port plus one, computed in start(); mVideoSocket is opened on this port.
     */
    private int mRtcpPort;
    private UDPSocketSender mAudioSend = null;
    private UDPSocketSender mVideoSend = null;
    private String mRemoteIp = null;
    /**
     * Socket on the remote media port; both senders write through it together with mVideoSocket.
     */
    private UdpMediaSocket mAudioChannel = null;
    /**
     * Despite the name, this socket is opened on mRtcpPort for every call type.
     */
    private UdpMediaSocket mVideoSocket = null;
    private UdpMediaSocket mAudioServerChannel = null;
    private UdpMediaSocket mVideoServerChannel = null;
    /**
     * When true, the session ID is a non-negative decimal long, and start() parses it to key the
     * receiver; otherwise the party ID keys it.
     */
    private boolean mUseSessionID = false;
    /**
     * Set true only at the end of start(), so an early return for an empty address leaves it
     * false.
     */
    private boolean mStarted = false;
    private WebrtcJNIClass mWebrtcClass = null;
    // Application context
    private Context mContext = null;
    /**
     * While true, startVideoChannel returns at once and startVideoSend does not start the camera.
     */
    private boolean mRenderPaused = false;
    /**
     * While true, the send codec is still set, but startVoiceChannel skips VoE_StartSend on the
     * own channel; stop() clears it only when not registered.
     */
    public boolean pauseSending = false;
    public boolean enabled = true;
    public int slotIndex = -1;
    public long type = -1;
    /**
     * Send voice channel from VoE_CreateChannel; -1 before creation, after a failure, and after
     * deleteVoiceChannels.
     */
    private int mVoiceChannel = -1;
    private int mVideoChannel = -1;
    // Mapping table between party ID and receive channel ID
    private HashMap<Long, Integer> mVoiceChannelReceive = new HashMap<Long, Integer>();
    /**
     * Same mapping for video receive channels; entries are added only while mCallType is 2.
     */
    private HashMap<Long, Integer> mVideoChannelReceive = new HashMap<Long, Integer>();

    // A list that represents renderer slots.
    // Each slot may or may not be used.
    public List<RenderSlot> mRenderSlotList = new ArrayList<RenderSlot>();
    /**
     * Camera handle from StartCamera, or -1 while no camera runs; updateRotation does nothing
     * while it is negative.
     */
    private int mCameraId = -1;
    private boolean mIsFrontCamera = true;
    /**
     * Indexed by Camera.CameraInfo.facing; each entry holds the sensor orientation of the first
     * camera found with that facing.
     */
    private int[] mCameraInfo = {
            -1, // 0 for back camera
            -1  // 1 for front camera
    };
    /**
     * Number of facings that have at least one camera, so 0 to 2 regardless of the total camera
     * count.
     */
    private int mCameraNum = 0;
    /**
     * Last snapped device orientation in degrees; -1 until the first reading differs from it.
     */
    int mDeviceOrientation = -1;
    /**
     * Called on the main thread by the connect and bad-network timeout runnables, with the session
     * ID and the current held flag.
     */
    public static interface SessionListener {
        public void onSessionTimeout(String sessionId, boolean isHeld);
    }
    /**
     * setMode changes only this field; the public callMode keeps the value given to the
     * constructor.
     */
    private int mCallMode = 1;
    // Call type 1 is audio only, 2 is video
    private int mCallType = 1;
    public int callMode = 1;
    /**
     * Width and height passed to SetSendCodec for the own video channel.
     */
    private final int mLowVideoWidth = 360;
    private final int mLowVideoHeight = 640;
    private final int mHighVideoWidth = 720;
    private final int mHighVideoHeight = 1280;
    public String sessionId;
    private long mPartyId;
    public String address;
    // Used when setting up connection.
    public final int timeoutSecond = 60000;
    long timeoutCount;
    long timeoutTimes;
    // Used during the call.
    long netWorkBadTimeoutCount;
    /**
     * Default limit in milliseconds, replaced by the argument of startBadNetworkTimer.
     */
    long netWorkBadTimeoutTimes = 15000;
    // statistics data
    public ValueHistory statistics = new ValueHistory();
    /**
     * Seconds counted by mTimerRunnable; reset to 0 by startTimer and stopTimer.
     */
    long mCallSeconds;
    public boolean held = false;
    public String calleeNumber = null;
    public long calleePartyId = 0;
    /**
     * Holds the formatted mobile numbers of added participants' contacts, not party IDs, with no
     * empties or duplicates.
     */
    public ArrayList<String> partyIdList = new ArrayList<String>();
    public List<Long> pendingIds = new ArrayList<Long>();
    /**
     * Kept free of duplicates by addParticipant and cleared per peer by removeParticipant.
     */
    public List<Long> partyReceiveList = new ArrayList<Long>();
    public List<Long> partyPlayingList = new ArrayList<Long>();
    public List<Long> partySendList = new ArrayList<Long>();
    /**
     * Duplicates are allowed; each removeBlockedId call drops one occurrence.
     */
    public List<Long> blockIds = new ArrayList<Long>();
    /**
     * While true, stop() leaves mCallEnded and the pause flags unchanged, slot release keeps each
     * peerId, and the call clock does not broadcast.
     */
    public boolean mRegistered = false;
    public boolean connected = false;
    public int errorCode = 0;

    private boolean mCallEnded = false;
    SessionListener mListener = null;
    /**
     * Bound to the main looper, so every timer and timeout runnable and the delayed stop run on
     * the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    // Speaker
    private boolean mSpeaker = true;

    private OrientationEventListener mOrientationListener;

    /**
     * Detects cameras, gets the engine wrapper, starts orientation tracking and fixes the session
     * ID. No engine is initialised and no socket is opened until start().
     */
    public AvSession(Context parent, String sessionId, int callType, int callMode,
            long partyId, String address, boolean useStringId) {
        Trace.T(sessionId + " " + callType + " "
                + callMode + " " + partyId);
        detectCams();
        mContext = parent;
        mStarted = false;
        mCallEnded = false;
        mUseSessionID = useStringId;
        // Create instance of WebrtcClass
        if (mWebrtcClass == null) {
            mWebrtcClass = WebrtcJNIClass.getInstance(mContext);
        }

        // Set orientation listener.
        mOrientationListener =
            new OrientationEventListener(parent, SensorManager.SENSOR_DELAY_UI) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // Snaps the raw angle to a multiple of 90, so tilts inside one quadrant
                    // compare equal below and cause no update.
                    orientation = normalizeAngle(orientation);
                    if (orientation == -1 || orientation == mDeviceOrientation) {
                        return;
                    }
                    mDeviceOrientation = orientation;
                    updateRotation();
                }
        };

        // Orientation tracking begins at construction; start() enables it again and stop()
        // disables it.
        mOrientationListener.enable();

        // Set session ID
        if (TextUtils.isEmpty(sessionId)) {
            this.sessionId = mUseSessionID
                    ? String.valueOf(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE)
                    : UUID.randomUUID().toString();
        } else {
            this.sessionId = sessionId;
        }
        mCallType = callType;
        mCallMode = callMode;
        this.callMode = mCallMode;
        mPartyId = partyId;
        this.address = address;
        prepareLogs();
    }

    private void prepareLogs() {
        Trace.T();
    }

    // Get session ID
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Initialises both engines, parses address, opens the sockets and senders, creates the send
     * voice channel and, for video calls, the send video path. It returns -1 only for an empty
     * address; otherwise it returns 0, even when an engine init or the camera start failed, since
     * those failures are only traced.
     */
    public int start() {
        Trace.T();
        // Stop session if already started
        if (mStarted) {
            stop();
        }
        mOrientationListener.enable();

        // Init VoE
        mWebrtcClass.VoE_Create(mContext);
        if (mWebrtcClass.VoE_Init(false) < 0) {
            Trace.T("VoE init failed");
        }
        // Create() is checked first; if it fails, the || short-circuits and Init is never called.
        if (mWebrtcClass.Create() < 0
                || mWebrtcClass.Init(new WebrtcJNIClass.VideoReportCallback() {
            @Override
            public void onVideoLongDelayed() {
            }
        }, false) < 0) {
            Trace.T("ViE init failed");
        }

        // This check runs after the engines are initialised, so an empty address returns with
        // engines set up but no socket opened and mStarted still false.
        if (address.isEmpty()) {
            return -1;
        }

        // Expects host:port; "host:4000" gives media port 4000 and RTCP port 4001. An address
        // without a colon, or with a non-numeric port, throws here.
        String[] items = address.split(":");
        int remotePort = Integer
                .parseInt(items[1]);
        mRemoteIp = items[0];

        mRtcpPort = remotePort + 1;
        // One receiver is shared by both sockets, keyed by the parsed session ID or by the own
        // party ID.
        WebrtcReceiver receiver = null;
        if (mUseSessionID) {
            receiver = new WebrtcReceiver(true, Long.parseLong(sessionId), mUseSessionID);
        } else {
            receiver = new WebrtcReceiver(true, mPartyId, mUseSessionID);
        }

        Trace.T("m_address:" + address + " m_remoteIp:" + mRemoteIp);
        Log.d("AVSESSION", "---------------------m_address:" + address);
        Log.d("AVSESSION", "---------------------m_remoteIp:" + mRemoteIp);
        // Open UDPServer socket
        mAudioChannel = new UdpMediaSocket(mRemoteIp, remotePort, false,
                receiver);
        mAudioChannel.start();
        // Open a second socket on the RTCP port
        if (remotePort != mRtcpPort) {
            mVideoSocket = new UdpMediaSocket(mRemoteIp, mRtcpPort, true,
                    receiver);
            mVideoSocket.start();
        } else {
            mVideoSocket = mAudioChannel;
        }

        // Open a UDPClient socket to write to UDPServer socket
        mAudioSend = new UDPSocketSender(mAudioChannel,
                mVideoSocket, mPartyId, true, mUseSessionID);
        createVoiceChannel();

        // Initialize for video call
        if (mCallType == 2) {
            mVideoSend = new UDPSocketSender(
                    mAudioChannel, mVideoSocket, mPartyId, false,
                    mUseSessionID);
            RenderSlot slot = findSlotByPeer(mPartyId);
            if (slot == null) {
                slot = findFreeSlot();
                if (slot != null) {
                    slot.peerId = mPartyId;
                }
            }
            startVideoSend();
        }
        mStarted = true;

        return 0;
    }

    /**
     * Uses the same host:port format as start() and throws on the same bad input; open sockets are
     * not reopened.
     */
    public void setRemoteAddress(String address) {
        Trace.T(address);
        String[] list = address.split(":");
        mRemoteIp = list[0];
        mRemotePort = Integer.parseInt(list[1]);
    }

    public int getCallType() {
        return mCallType;
    }

    public int getCallMode() {
        Trace.T(mCallMode);
        return mCallMode;
    }

    /**
     * Engine teardown runs only for a started session: streams stop before channels are deleted,
     * and channels are deleted before the engines terminate. Sockets are closed and orientation
     * tracking is disabled on every call. Always returns 0.
     */
    public int stop() {
        Trace.T();
        if (mWebrtcClass != null && mStarted) {
            stopVoice();
            deleteVoiceChannels();
            mVoiceChannelReceive.clear();
            // Uses the current mCallType, so after switchToAudioOnly no video teardown or slot
            // release happens here.
            if (mCallType == 2) {
                stopVideo();
                destroyVideoChannels();
                mVideoChannelReceive.clear();
                releaseSlots();
            }
            // Terminate VoE and ViE
            if (mWebrtcClass.VoE_Terminate() < 0) {
                Log.d("AVSESSION", "VoE terminate failed");
            }
            if (mWebrtcClass.Terminate() < 0) {
                Log.d("AVSESSION", "ViE terminate failed");
            }
        }
        // Restore clear up values.
        clearState();

        if (mAudioChannel != null) {
            mAudioChannel.close();
            mAudioChannel = null;
        }
        if (mVideoSocket != null) {
            mVideoSocket.close();
            mVideoSocket = null;
        }

        mOrientationListener.disable();
        mStarted = false;
        // mCallEnded becomes true only for unregistered sessions; registered ones keep their pause
        // flags.
        if (!mRegistered) {
            mCallEnded = true;
            mRenderPaused = false;
            pauseSending = false;
        }
        return 0;
    }

    private void clearState() {
    }

    public boolean isStarted() {
        Trace.T(Boolean.toString(mStarted));
        return mStarted;
    }

    /**
     * Creates a voice receive channel for the peer and, for video calls, a video receive channel
     * and a render slot. It returns -1 with nothing recorded if the voice channel cannot be
     * created; otherwise it returns 0.
     */
    public int addParticipant(long peerId, boolean unhold) {
        Trace.T(peerId + " " + unhold);
        // Create receive channel
        int vc = mWebrtcClass.VoE_CreateReceiveChannel(peerId);
        if (vc < 0) {
            Log.d("AVSESSION", "VoE create channel failed");
            return -1;
        } else {
            mVoiceChannelReceive.put(Long.valueOf(peerId),
                    Integer.valueOf(vc));
        }
        // The video channel result is stored without a check, and the slot is claimed or reused
        // and its container is made visible.
        if (mCallType == 2) {
            vc = mWebrtcClass.CreateReceiveChannel(peerId);
            mVideoChannelReceive.put(Long.valueOf(peerId),
                    Integer.valueOf(vc));
            // Try to estimate the slot that has the same peerId

            RenderSlot slot = findSlotByPeer(peerId);
            if (slot == null) {
                slot = findFreeSlot();
            }
            if (slot != null) {
                slot.peerId = peerId;
                if (slot.container != null) {
                    slot.container.setVisibility(View.VISIBLE);
                }
            }
        }

        // With unhold false, the channels exist but stay stopped until resume(), which starts
        // every channel in the maps.
        if (unhold) {
            startVoiceChannel(peerId);
            if (mCallType == 2) {
                startVideoChannel(peerId);
            }
        }
        // Only the contact's formatted mobile number is recorded; a peer with no contact or no
        // number adds nothing to partyIdList.
        Contact c = RCSAppContext.getInstance().getContactManager().getContactById(peerId);
        if (c != null) {
            String mobileNum = c.getFormattedMobileNum();
            if (TextUtils.isEmpty(mobileNum) == false && !partyIdList.contains(mobileNum)) {
                partyIdList.add(mobileNum);
            }
        }

        if (!partyReceiveList.contains(peerId)) {
            partyReceiveList.add(peerId);
        }

        if (!partyPlayingList.contains(peerId)) {
            partyPlayingList.add(peerId);
        }
        return 0;
    }

    /**
     * Stops and deletes the peer's receive channels and frees its slot; peers with no channel are
     * skipped without error, and it always returns 0.
     */
    public int removeParticipant(long peerId) {
        Trace.T("" + peerId);
        if (containsChannel(peerId, mVoiceChannelReceive)) {
            int channel = mVoiceChannelReceive
                    .get(peerId).intValue();

            // Playout and receive must stop before the channel is deleted.
            stopVoiceChannel(peerId);
            if (mWebrtcClass.VoE_DeleteReceiveChannel(channel) != 0) {
                Log.d("AVSESSION", "VoE delete channel failed");
            }
            mVoiceChannelReceive.remove(peerId);
        }
        partyPlayingList.remove(peerId);
        partyReceiveList.remove(peerId);
        if (mCallType == 2) {
            RenderSlot slot = findSlotByPeer(peerId);
            // With no video channel, the slot is freed here; otherwise stopVideoChannel frees it
            // through detachRenderer.
            if (!containsChannel(peerId, mVideoChannelReceive)) {
                if (slot != null) {
                    slot.detachView();
                    slot.peerId = 0;
                }
            } else {
                int channel = mVideoChannelReceive
                        .get(peerId).intValue();
                stopVideoChannel(peerId);
                if (mWebrtcClass.DeleteReceiveChannel(channel) != 0) {
                    Log.d("AVSESSION", "ViE delete receive channel failed");
                }
                mVideoChannelReceive.remove(peerId);
            }
        }
        return 0;
    }

    // Add ignore source ID
    public int addBlockedId(long id) {
        Trace.T("" + id);
        // No duplicate check, so an ID added twice needs two removeBlockedId calls.
        blockIds.add(Long.valueOf(id));
        return 0;
    }

    // Remove ignore source ID
    public int removeBlockedId(long id) {
        Trace.T("" + id);
        blockIds.remove(Long.valueOf(id));
        return 0;
    }

    // Restart voice and, for video calls, video channels
    public void resume() {
        Trace.T();
        startVoice();
        if (mCallType == 2) {
            startVideo();
        }
    }

    // Switch from a video call to an audio-only call
    public int switchToAudioOnly() {
        Trace.T();
        if (mCallType == 1) {
            // not a video call
            Trace.T("err");
            return -1;
        }
        mCallType = 1;
        // Stop video and destroy video
        stopVideo();
        destroyVideoChannels();
        // Stop and restart VE
        stopVoice();
        startVoice();
        return 0;
    }

    /**
     * Returns -1 without registering the transport if the send channel cannot be created; a
     * speaker volume failure is only logged.
     */
    private int createVoiceChannel() {
        Trace.T();
        // Create channel
        mVoiceChannel = mWebrtcClass.VoE_CreateChannel();
        if (mVoiceChannel < 0) {
            Log.d("AVSESSION", "VoE create channel failed");
            return -1;
        }
        // Send channel
        mWebrtcClass.VoE_RegisterTransport(mAudioSend);

        if (mWebrtcClass.VoE_SetSpeakerVolume(255) < 0) {
            Log.d("AVSESSION", "VoE set speaker volume failed");
        }
        return 0;
    }

    /**
     * Deletes every receive channel and then the send channel, logging failures and going on, so
     * the map is emptied and mVoiceChannel reset even if the engine reports errors.
     */
    private void deleteVoiceChannels() {
        Trace.T();
        for (Integer channel : mVoiceChannelReceive.values()) {
            if (mWebrtcClass.VoE_DeleteReceiveChannel(channel) < 0) {
                Log.d("AVSESSION", "VoE delete channel failed");
            }
        }
        mVoiceChannelReceive.clear();
        if (mWebrtcClass.VoE_DeleteChannel() < 0) {
            Log.d("AVSESSION", "VoE delete channel failed");
        }
        mVoiceChannel = -1;
    }

    /**
     * Starts the send side first, then every peer in the receive map; the result is always 0.
     */
    private int startVoice() {
        Trace.T();
        // Send channel
        startVoiceChannel(mPartyId);
        Set<Long> keys = mVoiceChannelReceive.keySet();
        if (keys != null) {
            Iterator<Long> iterator = keys.iterator();
            while (iterator.hasNext()) {
                long id = iterator.next().longValue();
                // Receive channel
                startVoiceChannel(id);
            }
        }
        return 0;
    }

    /**
     * Stops in the reverse order of startVoice: receive channels first, then the send channel.
     */
    private void stopVoice() {
        Trace.T();
        Set<Long> keys = mVoiceChannelReceive.keySet();
        if (keys != null) {
            Iterator<Long> iterator = keys.iterator();
            while (iterator.hasNext()) {
                long id = iterator.next().longValue();
                // Receive channel
                stopVoiceChannel(id);
            }
        }
        stopVoiceChannel(mPartyId);
    }

    /**
     * Creates a local preview surface and puts it in the own slot, then creates the send video
     * channel and registers the video sender. The camera starts only when rendering is not paused
     * and the own slot has a container. Returns the negative camera result on failure, else 0.
     */
    private int startVideoSend() {
        Trace.T();
        // Add send view to render

        SurfaceView local = org.webrtc.videoengine.ViERenderer
                .CreateLocalRenderer(mContext);
        RenderSlot slot = findSlotByPeer(mPartyId);
        if (slot != null) {
            // shouldZOrderTop returns false, so the preview surface is always placed on top.
            if (!shouldZOrderTop(slot.container)) {
                local.setZOrderOnTop(true);
            } else {
                local.setZOrderOnTop(false);
            }
            slot.surface = local;
            slot.attachView();
        }

        mVideoChannel = mWebrtcClass.CreateChannel();
        mWebrtcClass.RegisterTransport(mVideoSend);

        if (!mRenderPaused && slot != null && slot.container != null) {
            int cameraId = startCamera();
            if (cameraId < 0) {
                return cameraId;
            }
            mCameraId = cameraId;
            updateRotation();
        }
        return 0;
    }

    /**
     * Reads the container of the slot whose slotId is 0 and passes its layout height and then its
     * width. That slot, its container and its layout params must exist, or this throws a
     * NullPointerException.
     */
    private int startCamera() {
        Trace.T();
        RenderSlot slot = findSlotByIndex(0);
        return mWebrtcClass.StartCamera(getCameraFacingId(), slot.container.getLayoutParams().height, slot.container.getLayoutParams().width);
    }

    /**
     * Deletes each video receive channel and hides its slot, deletes the send channel, and hides
     * the own slot. Map entries and slot peerIds stay, so the slots remain claimed.
     */
    private void destroyVideoChannels() {
        Trace.T();

        Set<Long> keys = mVideoChannelReceive.keySet();
        if (keys != null) {
            Iterator<Long> iterator = keys.iterator();
            while (iterator.hasNext()) {
                long id = iterator.next().longValue();
                int key = mVideoChannelReceive
                        .get(id);
                if (mWebrtcClass.DeleteReceiveChannel(key) != 0) {
                    Log.d("AVSESSION", "ViE stop render failed");
                }
                RenderSlot slot = findSlotByPeer(id);
                if (slot != null) {
                    slot.detachView();
                }
            }
        }
        // Destroy channels if started before.
        if (mWebrtcClass.DeleteChannel() != 0) {
            Log.d("AVSESSION", "ViE delete channel failed");
        }

        RenderSlot slot = findSlotByPeer(mPartyId);
        if (slot != null) {
            slot.detachView();
        }
    }

    /**
     * Starts the send video side first, then every receive channel in the video map.
     */
    private int startVideo() {
        Trace.T();
        startVideoChannel(mPartyId);
        Set<Long> keys = mVideoChannelReceive.keySet();
        if (keys != null) {
            Iterator<Long> iterator = keys.iterator();
            while (iterator.hasNext()) {
                long id = iterator.next().longValue();
                startVideoChannel(id);
            }
        }
        return 0;
    }

    /**
     * Receive channels stop first; stopping the own party's channel also stops the camera.
     */
    private void stopVideo() {
        Trace.T();
        Set<Long> keys = mVideoChannelReceive.keySet();
        if (keys != null) {
            Iterator<Long> iterator = keys.iterator();
            while (iterator.hasNext()) {
                long id = iterator.next().longValue();
                stopVideoChannel(id);
            }
        }
        stopVideoChannel(mPartyId);
    }

    /**
     * Records the orientation of the first camera of each facing. For example, two back cameras
     * and one front camera give mCameraNum 2. With no front camera, or no camera at all, the back
     * facing is used.
     */
    private void detectCams() {
        Trace.T();
        int numCameras = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, info);
            // Only record the first camera of each facing
            if (mCameraInfo[info.facing] == -1) {
                ++numCameras;
                mCameraInfo[info.facing] = info.orientation;
            }
        }
        mCameraNum = numCameras;
        // No front camera detected, use the back camera.
        if (mCameraInfo[1] == -1) {
            mIsFrontCamera = false;
        }
    }

    /**
     * Returns the Camera facing constant to open: 1 for front, 0 for back.
     */
    private int getCameraFacingId() {
        Trace.T();

        // Prefer the front camera if present
        if (mIsFrontCamera) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Applies a fixed rotation chosen by facing, 270 for front and 90 for back; mDeviceOrientation
     * is not used here, and nothing happens before the camera starts.
     */
    final void updateRotation() {
        if (mCameraId >= 0) {
            Trace.T();
            if (mIsFrontCamera) {
                mWebrtcClass.SetRotation(mCameraId, 270);
            } else {
                mWebrtcClass.SetRotation(mCameraId, 90);
            }
        }
    }

    // Rounds to the nearest multiple of 90 degrees
    private static int normalizeAngle(int degrees) {
        degrees = (int) (Math.round((double) degrees / 90) * 90);
        // The modulo folds 360 back to 0. For example, 350/90 = 3.89 rounds to 4, giving 360 and
        // then 0; 225/90 = 2.5 rounds up to 3, giving 270.
        return degrees % 360;
    }

    /**
     * Returns false for any container, so every surface it is asked about goes on top.
     */
    private boolean shouldZOrderTop(View container) {
        return false;
    }

    public void setMode(int mode) {
        Trace.T(mode);
        mCallMode = mode;
    }

    /**
     * The own party ID selects the send channel. Any other ID must have an entry in
     * mVoiceChannelReceive, or unboxing the null lookup throws. Engine failures are logged and do
     * not stop the later steps.
     */
    private void startVoiceChannel(long peerId) {
        Trace.T(peerId);

        if (type == 0L
                || type == 1L
                || type == 2L
                || type == 3L) {

        } else if (type == 4L) {

        }
        if (peerId != mPartyId) {
            int key = mVoiceChannelReceive.get(
                    peerId).intValue();
            // Select playout codec
            if (0 != mWebrtcClass.VoE_SetReceiveCodec(key, 11)) {
                Log.d("AVSESSION", "VoE SetRecPayloadType failed");
            }
            if (0 != mWebrtcClass.VoE_StartReceive(key)) {
                Log.d("AVSESSION", "VoE start listen failed");
            }
            if (0 != mWebrtcClass.VoE_StartPlayout(key)) {
                Log.d("AVSESSION", "VoE start playout failed");
            }
        } else {
            // Select send codec
            if (0 != mWebrtcClass.VoE_SetSendCodec(mVoiceChannel, 11)) {
                Log.d("AVSESSION", "VoE set send codec failed");
            }

            // The send codec is set even while sending is paused, so a later start only needs
            // VoE_StartSend.
            if (!pauseSending) {
                if (mWebrtcClass.VoE_StartSend(mVoiceChannel) != 0) {
                    Log.d("AVSESSION", "VoE start send failed");
                }
            }
        }
    }

    /**
     * Same precondition as startVoiceChannel: a non-own peer must be in the voice map.
     */
    private void stopVoiceChannel(long peerId) {
        Trace.T(peerId);
        if (peerId != mPartyId) {
            int key = mVoiceChannelReceive.get(
                    peerId).intValue();
            if (mWebrtcClass.VoE_StopPlayout(key) != 0) {
                Log.d("AVSESSION", "VoE stop playout failed");
            }
            if (mWebrtcClass.VoE_StopReceive(key) != 0) {
                Log.d("AVSESSION", "VoE stop receive failed");
            }
        } else {
            if (mWebrtcClass.VoE_StopSend(mVoiceChannel) != 0) {
                Log.d("AVSESSION", "VoE stop send failed");
            }
        }
    }

    /**
     * Does nothing while rendering is paused. For peers, the renderer is attached before render
     * and receive start, so a surface exists when frames arrive. For the own party, the channel is
     * configured to send at 360x640 and also to receive.
     */
    private void startVideoChannel(long peerId) {
        Trace.T(peerId);
        if (mRenderPaused) {
            return;
        }

        if (peerId != mPartyId) {
            int key = mVideoChannelReceive.get(
                    peerId).intValue();

            attachRenderer(peerId);

            mWebrtcClass.SetReceiveCodec(key, 0);
            if (0 != mWebrtcClass.StartRender(key)) {
                Log.d("AVSESSION", "ViE start render failed");
            }
            if (0 != mWebrtcClass.StartReceive(key)) {
                Log.d("AVSESSION", "ViE start receive failed");
            }
        } else {
            if (0 != mWebrtcClass.SetSendCodec(mVideoChannel, 0,
                    mLowVideoWidth, mLowVideoHeight)) {
                Log.d("AVSESSION", "ViE SetSendCodec failed");
            }

            if (0 != mWebrtcClass.StartSend(mVideoChannel)) {
                Log.d("AVSESSION", "ViE start send failed");
            }

            if (0 != mWebrtcClass.SetReceiveCodec(mVideoChannel, 0)) {
                Log.d("AVSESSION", "ViE SetReceiveCodec failed");
            }
            if (0 != mWebrtcClass.StartReceive(mVideoChannel)) {
                Log.d("AVSESSION", "ViE start receive failed");
            }
        }
    }

    /**
     * For peers, receive and render stop before the renderer is removed and the slot is freed. For
     * the own party, send, receive and the camera stop, and mCameraId resets so updateRotation
     * becomes a no-op.
     */
    private void stopVideoChannel(long peerId) {
        Trace.T(peerId);
        if (peerId != mPartyId) {
            int key = mVideoChannelReceive.get(peerId);
            if (mWebrtcClass.StopReceive(key) != 0) {
                Log.d("AVSESSION", "ViE stop receive failed");
            }
            if (mWebrtcClass.StopRender(key) != 0) {
                Log.d("AVSESSION", "ViE stop render failed");
            }

            detachRenderer(peerId);
        } else {
            if (mWebrtcClass.StopSend(mVideoChannel) != 0) {
                Log.d("AVSESSION", "ViE stop send failed");
            }
            if (mWebrtcClass.StopReceive(mVideoChannel) != 0) {
                Log.d("AVSESSION", "ViE stop receive failed");
            }
            if (mWebrtcClass.StopCamera(mCameraId) != 0) {
                Log.d("AVSESSION", "ViE stop camera failed");
            }
            mCameraId = -1;
        }
    }

    /**
     * Reuses the peer's slot or claims the first free one. With no slot available, no renderer is
     * added to the engine. A new surface is created on each call.
     */
    private void attachRenderer(long peerId) {
        Trace.T(peerId);
        // Find a free slot to put in the new renderer.
        RenderSlot slot = findSlotByPeer(peerId);
        if (slot == null) {
            slot = findFreeSlot();
            if (slot != null) {
                slot.peerId = peerId;
            }
        }
        if (slot != null) {
            int key = mVideoChannelReceive.get(peerId);
            // Add remote renderer view to the Engine.
            SurfaceView remote = org.webrtc.videoengine.ViERenderer
                    .CreateRenderer(mContext, false);
            mWebrtcClass.AddRemoteRenderer(key, remote);
            if (!shouldZOrderTop(slot.container)) {
                remote.setZOrderOnTop(true);
            } else {
                remote.setZOrderOnTop(false);
            }

            slot.surface = remote;
            slot.attachView();
        }
    }

    /**
     * The peer must be in the video map; the renderer is removed from the engine before its slot
     * is hidden and marked free with peerId 0.
     */
    private void detachRenderer(long peerId) {
        Trace.T(peerId);
        int key = mVideoChannelReceive.get(peerId);
        // Remove remote renderer view
        if (mWebrtcClass.RemoveRemoteRenderer(key) != 0) {
            Log.d("AVSESSION", "ViE remove renderer failed");
        }
        RenderSlot slot = findSlotByPeer(peerId);
        if (slot != null) {
            slot.detachView();
            slot.peerId = 0;
        }
    }

    private boolean containsChannel(long peerId,
                                    HashMap<Long, Integer> voiceChannelReceive) {
        return voiceChannelReceive.containsKey(peerId);
    }

    /**
     * Gives each existing slot the layout whose view ID equals its slotId; slots are not created
     * here. Layouts with no matching slot are ignored, and if getId throws, slot ID 0 is used.
     */
    public void bindLayouts(List<LinearLayout> containers) {
        Trace.T();
        if (containers != null) {
            Iterator<LinearLayout> iterator = containers.iterator();
            while (iterator.hasNext()) {
                LinearLayout container = iterator.next();
                int slotId = 0;
                try {
                    slotId = container.getId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Iterator<RenderSlot> slotIt = mRenderSlotList.iterator();
                while (slotIt.hasNext()) {
                    RenderSlot slot = slotIt.next();
                    if (slotId == slot.slotId) {
                        slot.container = container;
                    }
                }
            }
        }
    }

    // A slot with peer ID 0 is unused.
    private RenderSlot findFreeSlot() {
        RenderSlot slot = null;
        Iterator<RenderSlot> iterator = mRenderSlotList.iterator();
        while (iterator.hasNext()) {
            // Returns the first free slot in list order, or null when every slot has a peer.
            slot = iterator.next();
            if (slot.peerId == 0) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Returns the first slot with that peerId; passing 0 returns the first free slot.
     */
    public RenderSlot findSlotByPeer(long peerId) {
        RenderSlot slot = null;
        Iterator<RenderSlot> iterator = mRenderSlotList.iterator();
        while (iterator.hasNext()) {
            slot = iterator.next();
            if (slot.peerId == peerId) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Matches slotId, not the position in the list.
     */
    public RenderSlot findSlotByIndex(long index) {
        RenderSlot slot = null;
        Iterator<RenderSlot> iterator = mRenderSlotList
                .iterator();
        while (iterator.hasNext()) {
            slot = iterator.next();
            if (slot.slotId == index) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Hides every slot; peerIds are cleared only when the session is not registered.
     */
    private void releaseSlots() {
        Trace.T();
        Iterator<RenderSlot> iterator = mRenderSlotList
                .iterator();
        while (iterator.hasNext()) {
            RenderSlot slot = iterator.next();
            slot.release();
        }
    }

    public void setListener(SessionListener listener) {
        mListener = listener;
    }

    /**
     * The listener is cleared at once, so a timeout that fires during the 500 ms wait reports to
     * no one; stop() then runs on the main thread.
     */
    public void scheduleStop() {
        // Remove error callback
        mListener = null;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        }, 500);
    }

    public boolean isEnded() {
        Trace.T(Boolean.toString(mCallEnded));
        return mCallEnded;
    }

    public long getCallSeconds() {
        Trace.T(mCallSeconds);
        return mCallSeconds;
    }

    public boolean getSpeakerEnabled() {
        Trace.T(Boolean.toString(mSpeaker));
        return mSpeaker;
    }

    public void setSpeakerEnabled(boolean enabled) {
        Trace.T(Boolean.toString(mSpeaker));
        this.mSpeaker = enabled;
    }

    private boolean mTimerRuning;
    /**
     * Broadcasts before counting, so the first broadcast is "00:00", and it reposts itself every
     * second until stopTimer removes it.
     */
    Runnable mTimerRunnable = new Runnable() {
        public void run() {
            String time = getTimeStr(mCallSeconds);
            if (!mRegistered) {
                broadcastTime(time);
            }
            ++mCallSeconds;
            handler.postDelayed(mTimerRunnable, 1000);
        }
    };

    /**
     * The running flag keeps a second call from posting a second chain of ticks.
     */
    public void startTimer() {
        if (!mTimerRuning) {
            mCallSeconds = 0;
            handler.post(mTimerRunnable);
            mTimerRuning = true;
        }
    }

    public void stopTimer() {
        if (mTimerRunnable != null) {
            handler.removeCallbacks(mTimerRunnable);
        }
        mCallSeconds = 0;
        mTimerRuning = false;
    }

    /**
     * Hours appear only when non-zero, and minutes are taken after whole hours are removed. For
     * example, 59 gives "00:59", and 3725 gives hour 1, minutes (3725-3600)/60 = 2 and seconds 5,
     * so "01:02:05".
     */
    final String getTimeStr(long callSeconds) {
        String times = "";

        int hour = (int) (callSeconds / 3600);
        int minutes = (int) ((callSeconds - hour * 3600) / 60);
        int seconds = (int) (callSeconds % 60);

        String hourStr = "", minStr, secStr;

        hourStr = hour > 0 ? hour < 10 ? "0"
                + String.valueOf(hour) : String.valueOf(hour) : "";

        String hourUnit = hour > 0 ? ":" : "";
        minStr = minutes < 10 ? "0" + String.valueOf(minutes) : String
                .valueOf(minutes);
        secStr = seconds < 10 ? "0" + String.valueOf(seconds) : String
                .valueOf(seconds);

        times = hourStr + hourUnit + minStr + ":" + secStr;

        return times;
    }

    // Used during setting up session
    public void startConnectTimeout() {
        // Resets the count and runs the first tick at once, so the limit in timeoutSecond is
        // measured from this call.
        timeoutCount = 0;
        timeoutTimes = timeoutSecond;
        handler.post(mTimeoutRunnable);
        Trace.T2(handler.toString() + " " + mTimeoutRunnable.toString());
    }

    public void stopConnectTimeout() {
        if (mTimeoutRunnable != null && handler != null) {
            if (handler != null) {
                Trace.T2(handler.toString() + " " + mTimeoutRunnable.toString());
                handler.removeCallbacks(mTimeoutRunnable);
            }
        }
    }

    // Used when call is setup
    private boolean mNetWorkBadTimeoutRuning = false;
    /**
     * Counts 1000 ms per tick. With a limit of 15000, the 16th run reaches 16000 > 15000 and fires
     * about 15 seconds after start, then stops reposting.
     */
    Runnable mNetWorkBadTimeoutRunnable = new Runnable() {
        public void run() {
            netWorkBadTimeoutCount += 1000;
            if(netWorkBadTimeoutCount > netWorkBadTimeoutTimes) {
                Trace.T("mNetWorkBadTimeoutRunnable");
                // After firing, mNetWorkBadTimeoutRuning stays true, so startBadNetworkTimer does
                // nothing until stopBadNetworkTimer clears it.
                handler.removeCallbacks(mNetWorkBadTimeoutRunnable);
                if (mListener != null) {
                    mListener.onSessionTimeout(sessionId, held);
                }
            } else {
                handler.postDelayed(mNetWorkBadTimeoutRunnable, 1000);
            }
        }
    };

    /**
     * timeout is in milliseconds; a call while the timer is running keeps the old limit and count.
     */
    public void startBadNetworkTimer(int timeout) {
        if (!mNetWorkBadTimeoutRuning) {
            mNetWorkBadTimeoutRuning = true;
            netWorkBadTimeoutCount = 0;
            netWorkBadTimeoutTimes = timeout;
            handler.post(mNetWorkBadTimeoutRunnable);
        }
    }

    public void stopBadNetworkTimer() {
        mNetWorkBadTimeoutRuning = false;
        if (mNetWorkBadTimeoutRunnable != null && handler != null) {
            if (handler != null) {
                handler.removeCallbacks(mNetWorkBadTimeoutRunnable);
            }
        }
    }

    /**
     * Same one-second counting as the bad-network runnable, compared with timeoutTimes set by
     * startConnectTimeout.
     */
    Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            timeoutCount += 1000;
            if (timeoutCount > timeoutTimes) {
                Trace.T2("mTimeoutRunnable " + handler.toString() + " " + mTimeoutRunnable.toString());
                handler.removeCallbacks(mTimeoutRunnable);
                if (mListener != null) {
                    mListener.onSessionTimeout(sessionId, held);
                }
            } else {
                handler.postDelayed(mTimeoutRunnable, 1000);
            }
        }
    };

    public long getPartyId() {

        return mPartyId;
    }

    public String getAddress() {

        return address;
    }

    /**
     * Sends the formatted time under the key "audio_video_time" with the NOTIFY_AV_UI_UPDATE_TIME
     * action through the application broadcaster.
     */
    private void broadcastTime(String time) {
        Bundle data = new Bundle();
        data.putString("audio_video_time", time);
        RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_AV_UI_UPDATE_TIME", -1, data);
    }

    /**
     * A display position for one video stream: slotId matches a layout's view ID, and peerId is 0
     * while the slot is free. release() reads session, which must be set before it is called.
     */
    public class RenderSlot {
        public long peerId;
        public int slotId;
        public LinearLayout container;
        public SurfaceView surface;
        AvSession session;

        /**
         * An Android view can have only one parent, so the surface is first removed from any
         * earlier layout, whose parent is assumed to be a LinearLayout, before it is added here.
         * Without a container, nothing happens.
         */
        public void attachView() {
            if (container != null) {
                container.setVisibility(View.VISIBLE);
                container.removeAllViews();
                if (surface != null) {
                    LinearLayout parent = (LinearLayout) surface.getParent();
                    if (parent != null) {
                        parent.removeAllViews();
                    }
                    container.addView(surface);
                    container.invalidate();
                }
            }
        }

        /**
         * Hides and empties the container and drops the surface reference, so the next attach
         * needs a new surface.
         */
        public void detachView() {
            if (container != null) {
                container.setVisibility(View.GONE);
                container.removeAllViews();
            }
            if (surface != null) {
                surface.destroyDrawingCache();
                surface = null;
            }
        }

        /**
         * Registered sessions keep the peerId, so the slot stays claimed after release.
         */
        public void release() {
            detachView();
            if (!session.mRegistered) {
                peerId = 0;
            }
        }
    }
}
