/*
 * Runs a one-to-one or eight-minute video call with one peer. onCreate checks the camera, reads
 * the peer and call type from the intent, binds the matching layout, listens for AV SDK broadcasts
 * and network changes, posts the call start and starts a one-second ring timer. onBroadcast turns
 * SDK events into chatState values and call-record uploads. The AVControl delegate callbacks place
 * the local and remote video, start the talk counter and pass camera frames through the effect
 * filter. The ring timeout, the eight-minute limit, the end button and peer events all end in a
 * result intent carrying state and timer text before the activity finishes.
 */
package cn.lanrabex.social.ui.Activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.Broadcast.XmppBroadcastReceiver;
import cn.lanrabex.social.library.DataCenter.chat.ChatManager;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.BeautifyInfo;
import cn.lanrabex.social.library.Utils.ClolorFilterInfo;
import cn.lanrabex.social.library.Utils.ColorfilteInterface;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.Utils.TimeEnumerator;
import cn.lanrabex.social.library.Utils.TimeEnumeratorListener;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.ui.widget.GAlertDialog;

import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.application.RCSAppContext;
import com.obvalin.teatalkavsdk.AVControl;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Timer;

/**
 * 视频聊天主界面
 */
public class VideoChatMain extends BaseActivity implements XmppBroadcastReceiver.INetChangeListener, TimeEnumeratorListener, AVControl.AVDelegate
{
    private FrameLayout localVideoLayout;//自己视频
    private FrameLayout remoteVideoLayout;//对方视频
    private TextView endButton;//结束Button
    private ImageView cameraSwitchButton;//摄像头切换
    private TextView stateInfoView;//提示信息显示
    private ImageView filterButton;//滤镜Button
    private TextView descView;//用户描述
    private TextView constellationView;//星座
    private TextView ageView;//年龄
    private ImageView sexView;//性别
    private TextView nameView;//用户名称
    private RelativeLayout friendInfoLayout;//用户信息栏
    /**
     * Package-visible so ChatHandler can show it on code 20.
     */
    TextView timerView;//计时

    /**
     * Peer being called, read from the intent's serialized userInfo extra. fillUserInfo skips a
     * null peer, but startCallRequest and the record uploads read its id directly.
     */
    UserInfo userInfo;
    // 关注 点赞 举报
    private TextView followButton;
    private TextView likeButton;
    private TextView reportButton;
    private ImageView photoView;
    private DisplayImageOptions avatarOptions;
    /**
     * Created lazily from the first captured frame's size. applyFilter does nothing while it is
     * null.
     */
    private ColorfilteInterface colorFilter;
    // 通话ID
    int callId;
    // 会话ID
    String sessionId;

    /**
     * Calls tellTime after local video appears. It is created once and restarted on each
     * on_show_local_video.
     */
    private TimeEnumerator timeEnumerator;
    /**
     * A value of 1 means the call came from a room: roomId is read, and peer exits leave the room
     * instead of uploading a call record.
     */
    private int fromType;
    // 房间ID
    private String roomId;
    /**
     * Starts at the intent's accumulateSecond (default 1) and is incremented on every tellTime. It
     * is shown as mm:ss for one-to-one calls and compared with maxChatSeconds for eight-minute
     * ones.
     */
    private int elapsedSeconds;// 计时秒数


    // 视频聊天类型（1：一对一；2：抢人）
    private int chatVideoType;

    // 视频聊天一共的时间，八分钟
    private static int maxChatSeconds = 480;

    // 通话状态
    int chatState = -1;

    private BroadcastReceiver receiver;

    /**
     * Last colour filter enabled through applyFilter type 1, or -1 for none. Picking the same
     * filter again turns it off.
     */
    private int lastFilterType = -1;
    private int frameWidth = 0;


    String timerText;
    String logTag = "VideoChatMain";
    // 是否本地视频被切换了，方便点击事件
    boolean localVideoSwapped;

    // 接听计时秒数
    int ringSeconds;
            /**
             * Ring timer from startTimer. It is cancelled when local video shows, on the 40-second
             * timeout and in onDestroy.
             */
            Timer chatTimer;
    /**
     * Built during activity construction on the main thread, so messages posted from the Timer
     * thread are handled there.
     */
    Handler handler6 = new ChatHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_chat_main);
        //如果摄像头被禁止调用了就显示错误提示
        if (!DeviceInfo.isCameraAvailable(true))
        {
            new GAlertDialog.Builder(context).setTitle("摄像头权限未开启").setMessage("请在手机设置中开启摄像头权限").setNegativeButton("确定", new DismissClickListener(this)).show();
        } else
        {
            // Order matters. initData must load userInfo and chatVideoType before the views are
            // bound and filled. The SDK receiver is registered before the call is started, so the
            // new session's events have a listener.
            initData();
                initViews6();
            fillUserInfo();
            registerReceiver2(); //帮助获取UI返回的值
            XmppBroadcastReceiver.mListeners.add(this); //网络变化监听
            startCallRequest();
            startTimer();
        }
    }

    /**
     * 开始呼叫
     */

    private void startCallRequest()
    {
        // The peer's numeric user id, as a string, is the only contact.
        String contact = String.valueOf(userInfo.getUserId());

        final ArrayList<String> contacts = new ArrayList<String>();
        contacts.add(contact);
        // Posting runs startCall after onCreate returns, on a later turn of the main looper.
        new Handler().post(new StartCallRunnable(this, contacts));
    }


    /**
     * 开始通话
     */
    void startCall(ArrayList<String> contacts)
    {
        Trace.T(contacts.toString());
        // Type 1 first fetches a call id from the server, and CreateCallCallback then creates the
        // solo session. Type 2 creates a SessionType_Solo_8 session at once, so callId stays 0 in
        // its call records.
        if (chatVideoType == 1)
        {
            ChatManager.getInstance(context).chatHttp.getConversations(userInfo.getUserId(), new CreateCallCallback(this, contacts));
        } else if (chatVideoType == 2)
        {
            int seesson = AVControl.SessionType_Solo_8;
            AVControl.inst().create(true, seesson, contacts, this);
            Trace.T("发起呼叫 抢人");
            // 输出一下当前的状态,看看是发起了什么请求。
            LogUtil.logDebug(logTag, "发起呼叫 抢人");
            LogUtil.logDebug(logTag, "发起呼叫 抢人" + ":sessionType:" + seesson);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * 注册广播接收器用户回呼UI的值（各种）
     */
    private void registerReceiver2()
    {
        // The null guard prevents a duplicate registration if this is called again. Exceptions are
        // only printed.
        if (receiver == null)
        {
            try
            {
                receiver = RCSAppContext.getInstance().getBroadcast().getReceiver(new BroadcastListener(this));
                IntentFilter filter = new IntentFilter();
                addActions(filter);
                RCSAppContext.getInstance().getBroadcast().registerReceiver(receiver, filter);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 注销广播接收器
     */
    private void unregisterReceiver2()
    {
        // Nulling the field makes repeated calls harmless and lets registerReceiver2 register
        // again.
        if (receiver != null)
        {
            RCSAppContext.getInstance().getBroadcast().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * 广播接收器设置Action
     */
    private void addActions(IntentFilter filter)
    {
        // Each action onBroadcast handles must be listed here; an action left out never reaches
        // the activity.
        filter.addAction("NOTIFY_AV_UI_SESSION_CREATED");
        filter.addAction("NOTIFY_SDKAV_RINGING");
        filter.addAction("NOTIFY_SDKAV_BUSY");
        filter.addAction("NOTIFY_AV_UI_OTHER_REFUSE");
        filter.addAction("NOTIFY_AV_UI_USER_QUIT");
        filter.addAction("NOTIFY_AV_UI_HANG_UP");
        filter.addAction("NOTIFY_SDKAV_RECV_INVITE");
        filter.addAction("NOTIFY_SDKAV_RECV_INVITE_IN_TALKING");
        filter.addAction("NOTIFY_AV_UI_SESSION_CREATE_FAILED");
    }

    // 回调方法，监听各种动作
    void onBroadcast(String action, int type, Bundle param)
    {
        // param is read for logging before any action check, so each broadcast must carry a
        // bundle.
        Trace.T("action:" + action + " type:" + type + " bundle:" + param.toString());
        // 输出一下当前的状态,看看是发起了什么请求。
        LogUtil.logDebug(logTag, "action:" + action + " type:" + type + " bundle:" + param.toString());
        // State codes set here: 2 created, 1 ringing, 5 busy, 6 refused, 7 peer quit, 8 peer hung
        // up, 4 invite received, 3 create failed. Elsewhere, 9 is a local finish, 10 the end
        // button, 5 the ring timeout and 8 the eight-minute limit.
        if (action.equals("NOTIFY_AV_UI_SESSION_CREATED"))
        {
            LogUtil.logDebug(logTag, "创建成功");
            sessionId = param.getString("KEY");
            chatState = 2;
        } else if (action.equals("NOTIFY_SDKAV_RINGING"))
        {
            String session_id = param.getString("KEY");
            chatState = 1;// 对方接到邀请，正在振铃
            Trace.T("对方接到邀请，正在振铃" + session_id);
            LogUtil.logDebug(logTag, "对方接到邀请，正在振铃");
        } else if (action.equals("NOTIFY_SDKAV_BUSY"))
        {//对方忙
            LogUtil.logDebug(logTag, "对方忙");
            sendMessage("对方忙", 104);
            chatState = 5;
            // Call records go out only when fromType is not 1. Status 4 is used for busy and peer
            // quit, 2 for refusal, 3 for hang-up and local finish, and 1 when local video appears.
            if (fromType != 1)
            {
                sendTimeRecord(callId, 4, userInfo.getUserId());
            }
        } else if (action.equals("NOTIFY_AV_UI_OTHER_REFUSE"))
        {// 拒接
            LogUtil.logDebug(logTag, "对方拒接");
            param.getString("KEY");
            sessionId = null;
            chatState = 6;

            //告知用户被拒绝
            showTip(getResources().getString(R.string.video_chat_friend_refuse_info));

            // After two seconds, code 6 returns state 6 to the caller and finishes the activity,
            // leaving time for the tip to be seen.
            handler6.sendEmptyMessageDelayed(6, 2000);

            if (fromType != 1)
            {
                sendTimeRecord(callId, 2, userInfo.getUserId());
            }

        } else if (action.equals("NOTIFY_AV_UI_USER_QUIT"))
        {// 对方退出
            LogUtil.logDebug(logTag, "对方退出");
            String session_id = param.getString("KEY");
            String str_call_number = param.getString("MOBILE_PHONE");
            chatState = 7;

            //提示用户
            showTip(getResources().getString(R.string.video_chat_cancel_info));
            // Quit and hang-up both use code 7, and ChatHandler treats 6 and 7 the same way.
            handler6.sendEmptyMessageDelayed(7, 2000);

            //更新服务器时间线记录
            if (fromType == 1)
            {
                //从房间中退出
                quitRoom(userInfo.getUserId());
            } else
            {
                sendTimeRecord(callId, 4, userInfo.getUserId());
            }

        } else if (action.equals("NOTIFY_AV_UI_HANG_UP"))
        {// 对方挂断
            LogUtil.logDebug(logTag, "对方挂断");
            String session_id = param.getString("KEY");
            chatState = 8;
            //清除会话ID
            sessionId = null;
            //提示用户
            showTip(getResources().getString(R.string.video_chat_cancel_info));
            handler6.sendEmptyMessageDelayed(7, 2000);
            //更新服务器时间线记录
            if (fromType == 1)
            {
                //从房间中退出
                quitRoom(userInfo.getUserId());
            } else
            {
                sendTimeRecord(callId, 3, userInfo.getUserId());
            }
        } else if (action.equals("NOTIFY_SDKAV_RECV_INVITE"))
        {// 被对方提请通话邀请
            sessionId = param.getString("KEY");
            param.getString("MOBILE_PHONE");
            chatState = 4;
        } else if (action.equals("NOTIFY_SDKAV_RECV_INVITE_IN_TALKING"))
        {// 音视频中被对方提请通话邀请
            LogUtil.logDebug(logTag, "音视频中收到邀请");
            String session_id = param.getString("KEY");
            String str_call_number = param.getString("MOBILE_PHONE");
            // These invite details are only traced: chatState and sessionId are left as they were.
            int isAudio = (int) param.getLong("IS_AUDIO");
            boolean is_group = param.getBoolean("IS_MULTIPLAYER");
            int av_type = param.getInt("call_av_type");
            Trace.T("音视频中收到邀请 " + str_call_number);
        } else if (action.equals("NOTIFY_AV_UI_SESSION_CREATE_FAILED"))
        {
            // A failed create only records state 3; the ring timer still closes the screen after
            // 40 seconds.
            chatState = 3;
        }
    }

    /**
     * 初始化数据
     */
    private void initData()
    {
        // 拿到一对一视频通话的基本信息
        Intent mIntent = getIntent();
        // Defaults: chatVideoType 1, accumulateSecond 1, from 0. roomId is read only when from is
        // 1.
        userInfo = (UserInfo) mIntent.getSerializableExtra("userInfo");
        // 聊天视频类型（1：1对1；2抢人）
        chatVideoType = mIntent.getIntExtra("chatVideoType", 1);
        // 本次通话时长基数
        elapsedSeconds = mIntent.getIntExtra("accumulateSecond", 1);
        //来自哪里
        fromType = mIntent.getIntExtra("from", 0);
        //为1时可以获取房间ID
        if (fromType == 1)
        {
            roomId = mIntent.getStringExtra("roomId");
        }
        // A corner radius of half the avatar size makes the displayer draw a circle for a square
        // avatar.
        int mAvatarWidth = getResources().getDimensionPixelSize(R.dimen.near_photo_size);
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_stub)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(mAvatarWidth / 2))
                .build();
    }

    /**
     * 接听计时，每秒计数一次
     */
    private void startTimer()
    {
        chatTimer = new Timer();
        // The first tick comes after 100 ms and then one every 1000 ms. Ticks run on the Timer's
        // thread and reach the UI through handler6 message 1.
        chatTimer.schedule(new CallTimerTask(this), 100, 1000);
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        // Clears the pause that onStop sets, so AV resumes when the screen is visible again.
        AVControl.inst().pause(false);
    }

    /**
     * 离开界面时暂停音视频
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        AVControl.inst().pause(true);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The receiver, counter and timer are null-checked, so teardown also works on the
        // camera-denied path where setup never ran.
        unregisterReceiver2();
        XmppBroadcastReceiver.mListeners.remove(this);
        stopTimeCounter();
        if (chatTimer != null)
        {
            chatTimer.cancel();
        }
        LogUtil.logDebug(logTag, "mChatState = " + chatState);
    }

    /**
     * 初始化各个视图
     */
    private void initViews6()
    {
        bindSurfaceViews();
        bindControls();
        // Hidden until ChatHandler code 20 shows it. One-to-one mode looks it up again after
        // inflating its stub.
        timerView = (TextView) findViewById(R.id.timer);
        timerView.setVisibility(View.GONE);
        // Any type other than 1 gets the eight-minute layout. That layout has follow, like and
        // report buttons but no photo view.
        if (chatVideoType == 1)
        {
            bindOneOnOneViews();
        } else
        {
            bindEightMinsViews();
        }

    }

    private void bindSurfaceViews()
    {
        localVideoLayout = (FrameLayout) findViewById(R.id.video_chat_left_surfaceview);
        remoteVideoLayout = (FrameLayout) findViewById(R.id.background_camera_surfaceview);
    }

    private void bindOneOnOneViews()
    {
        final ViewStub mStub1v1 = (ViewStub) findViewById(R.id.video_chat_info_1v1);
        // Inflating the stub adds the info views to the hierarchy, so the lookups below must come
        // after it.
        mStub1v1.inflate();
        timerView = (TextView) findViewById(R.id.timer);
        friendInfoLayout = (RelativeLayout) findViewById(R.id.friend_info_layout);
        photoView = (ImageView) findViewById(R.id.photo);
        nameView = (TextView) findViewById(R.id.name);
        sexView = (ImageView) findViewById(R.id.sex);
        ageView = (TextView) findViewById(R.id.age);
        constellationView = (TextView) findViewById(R.id.constellation);
        descView = (TextView) findViewById(R.id.desc);
    }

    private void bindEightMinsViews()
    {
        final ViewStub mStub8pl = (ViewStub) findViewById(R.id.video_chat_info_eight_mins);
        mStub8pl.inflate();
        friendInfoLayout = (RelativeLayout) findViewById(R.id.friend_info_layout);
        nameView = (TextView) findViewById(R.id.name);
        sexView = (ImageView) findViewById(R.id.sex);
        ageView = (TextView) findViewById(R.id.age);
        constellationView = (TextView) findViewById(R.id.constellation);
        descView = (TextView) findViewById(R.id.desc);
        followButton = (TextView) findViewById(R.id.follow);
        likeButton = (TextView) findViewById(R.id.like);
        reportButton = (TextView) findViewById(R.id.report);
        followButton.setOnClickListener(new FollowClickListener(this));
        likeButton.setOnClickListener(new LikeClickListener(this));

        reportButton.setOnClickListener(new ReportClickListener(this));
    }

    private void bindControls()
    {
        endButton = (TextView) findViewById(R.id.video_chat_text);
        // The activity's own onClick handles these three controls by view id.
        endButton.setOnClickListener(this);

        cameraSwitchButton = (ImageView) findViewById(R.id.chat_icon_camera_switch);
        cameraSwitchButton.setOnClickListener(this);

        filterButton = (ImageView) findViewById(R.id.chat_icon_image_filter);
        filterButton.setOnClickListener(this);

        stateInfoView = (TextView) findViewById(R.id.video_chat_state_info);

    }

    /**
     * 填入用户信息
     */

    private void fillUserInfo()
    {
        // Runs after initViews6 because it writes into the views bound there.
        if (userInfo != null)
        {
            nameView.setText(userInfo.getNickName());
            ageView.setText(String.valueOf(userInfo.getAge()));
            // Sex 1 shows the male icon; any other value shows the female icon.
            if (userInfo.getSex() == 1)
            {
                sexView.setImageResource(R.drawable.male_icon);
            } else
            {
                sexView.setImageResource(R.drawable.female_icon);
            }
            constellationView.setText(userInfo.getConstellation());
            descView.setText(userInfo.getUserDescript());
            // Only the one-on-one layout binds photoView, so it stays null in eight-minute mode.
            if (photoView != null)
            {
                ImageLoader.getInstance().displayImage(userInfo.getHeadUrl(), photoView,
                        avatarOptions);
            }
        }

    }

    /**
     * 设置用户信息条可见
     */
    void setInfoVisible(boolean b)
    {
        // INVISIBLE rather than GONE keeps the space reserved, so other views do not shift when
        // this toggles.
        stateInfoView.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
        friendInfoLayout.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 当视频正在进行，按钮的文字更改为“挂断”
     */
    private void setHangupText()
    {
        endButton.setText("挂断");
    }

    @Override
    public int on_show_local_video(String sessin_id, SurfaceView local_view)
    {
        // The SDK calls this once local video is ready, and from here the call counts as
        // connected.
        localVideoLayout.removeAllViews();
        localVideoLayout.addView(local_view);
        localVideoLayout.requestLayout();
        // Putting this surface on top keeps the local preview drawn over the remote surface.
        local_view.setZOrderOnTop(true);
        startTimeCounter();
        setInfoVisible(false);
        setHangupText();
        LogUtil.logDebug("aaa", "自己摄像头 调用！！！！");
        if (fromType != 1)
        {
            sendTimeRecord(callId, 1, userInfo.getUserId());
        }
        // Cancelling the ring timer here is what prevents the 40-second no-answer hang-up once the
        // call connects.
        chatTimer.cancel();
        return 1;
    }

    @Override
    public boolean on_show_remote_video(String sessin_id, String peerId,
                                        SurfaceView server_view)
    {

        remoteVideoLayout.removeAllViews();
        remoteVideoLayout.addView(server_view);
        remoteVideoLayout.requestLayout();
        LogUtil.logDebug("aaa", "对方视频 调用！！！！");
        // Taps on the remote video toggle the info bar through VideoClickListener.
        server_view.setOnClickListener(new VideoClickListener(this));
        return true;
    }

    @Override
    public int on_start_camera(String sessionId, Point showSize, Point captureSize)
    {
        return 2;
    }

    @Override
    public boolean on_video_capture(String sessionId, int ts, byte[] nv21, int w, int h)
    {
        // Each NV21 frame goes through the effect filter before true is returned to the SDK.
        onVideoFrame(nv21, w, h);
        return true;
    }

    @Override
    public boolean on_start_audio(String sessionId, String peer)
    {
        return true;
    }

    @Override
    public void on_remove_remote_video(String sessionId, String peer)
    {
        remoteVideoLayout.removeAllViews();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.chat_icon_camera_switch:
                switchCamera();
                break;

            case R.id.video_chat_text:
                // The caller receives 10, because finishCall puts its state argument in the result
                // even though it sets chatState to 9.
                chatState = 10;
                // 挂断
                finishCall(chatState, true);
                break;
            case R.id.chat_icon_image_filter:
                openColorFilter();
                break;
            default:
                break;
        }
    }

    /**
     * 摄像头切换
     */
    private void switchCamera()
    {
        Trace.T(sessionId);
        // sessionId is null before the session is created and after a refusal or hang-up.
        AVControl.inst().switch_camera(sessionId);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        switch (requestCode)
        {
            case 1:
                if (data != null)
                {
                    // Request 1 is the filter picker. Its select extra (default 0) is applied as
                    // an enabled colour filter, type 1.
                    applyFilter(1, data.getIntExtra("select", 0), 1);
                }
                break;
            default:

                break;
        }
    }


    /**
     * 应用滤镜效果
     */
    public void applyFilter(int filterType, int m_iFiterType,
                            int m_iEnable)
    {

        // Choosing the active filter again toggles it off: lastFilterType resets to -1 and the
        // filter is sent disabled. For example, picking 3 twice enables 3 and then disables it.
        if (lastFilterType != -1 && lastFilterType == m_iFiterType)
        {
            lastFilterType = -1;
            m_iEnable = 0;
        }
        // Choices made before the first camera frame are dropped, because the filter does not
        // exist yet.
        if (colorFilter != null)
        {

            switch (filterType)
            {
                case 1:
                    ClolorFilterInfo clolorFilterInfo = new ClolorFilterInfo();
                    clolorFilterInfo.m_iEnable = m_iEnable;
                    clolorFilterInfo.m_iFilterType = m_iFiterType;
                    colorFilter.SetEffectOptions(filterType,
                            clolorFilterInfo);
                    if (m_iEnable != 0)
                    {
                        lastFilterType = m_iFiterType;
                    }
                    break;
                // Types 2 to 4 are beautify options whose second argument is a value. They never
                // update lastFilterType.
                case 2:
                case 3:
                case 4:
                    BeautifyInfo beautifyInfo = new BeautifyInfo();
                    beautifyInfo.m_iEnable = m_iEnable;

                    beautifyInfo.m_iValue = m_iFiterType;
                    colorFilter.SetEffectOptions(filterType,
                            beautifyInfo);
                    break;
                default:
                    break;
            }
        }
    }



    /**
     * 实现音视频的Frame回调 可以做美颜，滤镜等效果
     */
    private void onVideoFrame(byte[] nv21, int w, int h)
    {
        // The first frame sizes the effect engine from its width and height and enables type 4
        // with value 80. Later frames reuse that engine unchanged.
        if (colorFilter == null)
        {
            colorFilter = new ColorfilteInterface();
            colorFilter.InitEffect(w, h);
            int m_iFiterType = 80;
            int m_iEnable = 1;
            applyFilter(4, m_iFiterType, m_iEnable);
        }
        colorFilter.EncodeEffect(nv21, nv21.length);
    }

    /**
     * 打开滤镜控制
     */
    private void openColorFilter()
    {
        Intent intent = new Intent(VideoChatMain.this, ColorFilterView.class);
        // Request code 1 matches the case handled in onActivityResult.
        startActivityForResult(intent, 1);
    }

    void finishCall(int state, boolean finish)
    {
        Trace.T(sessionId);
        // Whatever state is passed, this hangs up, sets chatState to 9 and, outside rooms, records
        // status 3. Only the result bundle carries the given state.
        AVControl.inst().hangup(sessionId);
        chatState = 9;
        if (fromType != 1)
        {
            sendTimeRecord(callId, 3, userInfo.getUserId());
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("state", state);
        bundle.putString("timer", timerText);
        LogUtil.logDebug(logTag, "state = > " + state);
        LogUtil.logDebug(logTag, "timer = > " + timerText);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        // With finish false the result is set but the screen stays open.
        if (finish)
        {
            this.finish();
        }
    }

    /**
     * 退出房间
     */
    private void quitRoom(long user_id)
    {
        // The room exit is sent through searchChats with the room id and user id, and
        // SilentCallback ignores the reply.
        ChatManager.getInstance(context).chatHttp.searchChats(roomId, user_id, new SilentCallback(this));
    }

    /**
     * 把时间轴记录发给服务器
     */
    private void sendTimeRecord(long callid, int callStatus, long receiveid)
    {
        // Sends the call id, status code and peer id through getMessages. SilentRecordCallback
        // discards the reply.
        ChatManager.getInstance(context).chatHttp.getMessages(callid, callStatus, receiveid, new SilentRecordCallback(this));
    }

    /**
     * 提示信息
     */
    private void showTip(String text)
    {
        stateInfoView.setText(text);
        stateInfoView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNetChange()
    {
        int type = DeviceInfo.getNetworkType2(this);
        LogUtil.logDebug("VideoChatMain", String.valueOf(type));
        // Types 2 and 3 show the no-wifi tip. One second later, code 20 hides the tip and info bar
        // and shows the timer. Other types change nothing.
        switch (type)
        {
            case 2:
            case 3:
                showTip(getResources().getString(R.string.video_chat_no_wifi_info));
                handler6.sendEmptyMessageDelayed(20, 1000);
                break;
            default:
                break;
        }
    }

    /**
     * 通话计时
     */
    private void startTimeCounter()
    {
        // A single TimeEnumerator is reused, so later local-video callbacks restart the same
        // counter.
        if (timeEnumerator == null)
        {
            timeEnumerator = new TimeEnumerator(this);
        }
        timeEnumerator.start();
    }

    private void stopTimeCounter()
    {
        if (timeEnumerator != null)
        {
            timeEnumerator.stop();
        }
    }

    private void updateTimer()
    {
        // One-to-one calls only refresh the mm:ss text, and eight-minute calls only check the
        // limit. In eight-minute mode timerText therefore stays null and is returned as null.
        switch (chatVideoType)
        {
            case 1:
                updateTimerText();
                break;
            case 2:
                checkTimeout();
                break;
            default:
                break;
        }
    }

    private void updateTimerText()
    {
        // For example, 125 seconds gives 2 and 5, shown as 02:05. Past 99 minutes the minutes
        // field grows beyond two digits.
        int i = elapsedSeconds / 60;
        int j = elapsedSeconds % 60;
        timerText = String.format("%02d:%02d", i, j);
        timerView.setText(timerText);
    }

    /**
     * 如果是八分钟的话
     */
    private void checkTimeout()
    {
        // Ends the call with state 8 once elapsedSeconds reaches 480. Starting from
        // accumulateSecond 1, that happens on the 479th tick.
        if (maxChatSeconds - elapsedSeconds <= 0)
        {
            chatState = 8;
            finishCall(chatState, true);
        }
    }


    @Override
    public void tellTime()
    {
        // The count is incremented before the update, so the first tick shows accumulateSecond
        // plus one.
        elapsedSeconds++;
        updateTimer();
    }

    @Override
    public void getBitmap(Bitmap bitmap, long filePath)
    {

    }


}
