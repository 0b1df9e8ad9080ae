/*
 * Runs the login flow over a looping background video, with one persistent main view and four
 * sub-pages (phone login, password retrieval, registration, registration code) swapped inside
 * contentContainer. currentStep records which page is on screen. Every page change goes through
 * switchPage, which sets currentStep, refreshes the top bar through updateStepViews, then runs an
 * animator set whose listener adds or removes views and pauses or restarts the video. The
 * MediaPlayer exists only between the surface's creation and destruction, so lifecycle and
 * animation code check it for null. Back handling is split between onKeyDown, onBackPressed and
 * goBackStep, with the static keepVideoOnBack flag choosing the route.
 */
package cn.lanrabex.social.ui.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.cache.CommonCache;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.FastClickUtils;
import cn.lanrabex.social.library.Utils.InputTools;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.bean.HostUser;
import cn.lanrabex.social.ui.widget.LoginMainView;
import cn.lanrabex.social.ui.widget.LoginSecondVeiw;
import cn.lanrabex.social.ui.widget.RegisterCodeView;
import cn.lanrabex.social.ui.widget.RegisterView;
import cn.lanrabex.social.ui.widget.RetrievePasswordVeiw;
import cn.lanrabex.social.ui.widget.ShowProgressErrorEmptyManager;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;

/**
 * 登录页面宣传视频界面
 */
public class LoginVideoPlayingActivity extends BaseActivity {

    //为true时，返回键在找回密码、手机登录和注册界面之间切换
    public static boolean keepVideoOnBack = false;

    /**
     * Sub-page views are built once in onCreate and reused across switches; callers reset() a page
     * before leaving it so its inputs are cleared the next time it appears.
     */
    private RetrievePasswordVeiw retrievePasswordView;
    private View loginBackground;
    private View topBar;
    private ImageView closeButton;
    /**
     * Its label is set per step in updateStepViews, and onClick routes its tap by currentStep, so
     * label and action stay paired.
     */
    private TextView rightButton;
    //输入登录信息的容器view
    RelativeLayout contentContainer;
    //登录页面的视频相关变量
    SurfaceView backgroundVideoView;
    private SurfaceHolder videoSurfaceHolder;
    /**
     * Null whenever no surface exists: created in playBackgroundVideo from surfaceCreated, then
     * released and cleared in surfaceDestroyed.
     */
    MediaPlayer mediaPlayer;
    //背景视频所在的布局
    private RelativeLayout videoContainer;
    /**
     * The main view is added to contentContainer once and never removed; switchPage only toggles
     * its visibility, while the sub-pages are added and removed on each switch.
     */
    LoginMainView loginMainView = null;
    private LoginSecondVeiw loginSecondView = null;
    private RegisterView registerView = null;
    private RegisterCodeView registerCodeView;

    /**
     * Duration in milliseconds of every fade and slide animator; a sub-page to sub-page switch
     * runs a fade-out then a fade-in, so it takes 600 ms in total.
     */
    private long animDuration = 300;
    //子页面切换时的动画集合
    private AnimatorSet pageAnimatorSet;
    /**
     * Rebuilt on every switchPage call; slideAnimator stays null when neither side is the main
     * page, which selects the plain fade-out then fade-in sequence.
     */
    private ValueAnimator fadeInAnimator;
    private ValueAnimator slideAnimator;
    private ValueAnimator fadeOutAnimator;

    /**
     * When true, onKeyDown consumes the back key without doing anything; showRegisterCode clears
     * it after switching to the code page.
     */
    public boolean isBlocked;// 为true时屏蔽返回键
    public HostUser hostUser = null;

    // 最大的MODE_INDEX
    static final int TOP_MODE_INDEX = 4;
    /**
     * Page codes held in currentStep and in the saved state: 0 main page, 1 phone login, 2
     * register, 3 find password, and 4 (TOP_MODE_INDEX) the registration code page.
     */
    static final int MODE_VIDEO = 0x00;
    static final int MODE_FIND_PASSWORD = 0x03;
    static final int MODE_REGISTER = 0x02;
    static final int MODE_FIRST_PAGE = 0x01;
    //注册验证码页面
    static final int MODE_REGISTER_COMPLETE = TOP_MODE_INDEX;
    /**
     * switchPage assigns this before its animation starts, so during a transition it already names
     * the target page.
     */
    int currentStep;

    String logTag = "LoginVideoPlayingActivity";

    //是否显示视频
    boolean videoVisible = true;

    //首发宣传图
    private View firstPublishIcon;

    //是否显示首发宣传图
    private boolean firstPublish = false;

    //动画是否执行的标志，如果正在执行则不再执行其他的动画
    boolean isAnimating;

    /**
     * Builds every page up front, adds only the main view, then, when restoring, switches from the
     * main page to the saved one. currentStep is 0 at that point, so any saved step from 1 to 4
     * passes switchPage's same-step guard and runs the leave-main animation; for step 4 the mobile
     * and password are pushed into registerCodeView before the switch so the page reopens filled
     * in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int savedStep = 0;
        String savedMobile = null;
        // keepVideoOnBack is static and outlives the activity instance, so it is cleared only on a
        // fresh start and kept when the activity is recreated from saved state.
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            keepVideoOnBack = false;

        setContentView(R.layout.activity_login_video_playing);
        // Pan mode shifts the window rather than resizing it when the keyboard opens, so the
        // full-screen video layout keeps its size.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        contentContainer = (RelativeLayout) findViewById(R.id.content_container);
        loginBackground = findViewById(R.id.login_background);
        loginBackground.setVisibility(View.GONE);
        firstPublishIcon = findViewById(R.id.first_publish_icon);
        if(firstPublish)
            firstPublishIcon.setVisibility(View.VISIBLE);
        else
            firstPublishIcon.setVisibility(View.GONE);
        topBar = findViewById(R.id.login_top_bar);
        closeButton = (ImageView) findViewById(R.id.login_top_bar_left_close);
        rightButton = (TextView) findViewById(R.id.login_top_bar_right_btn);
        closeButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        createLoginMainView();

        createLoginSecondView();
        //密码找回界面
        createRetrievePasswordView();
        createRegisterView();
        //注册验证码界面
        createRegisterCodeView();
        //播放登录页面背景视频
        initBackgroundVideo();

        contentContainer.addView(loginMainView);
        // Must be 0 before updateStepViews so the main-page look (no background, hidden top bar)
        // is applied, and before the restore below so switchPage sees a real step change.
        currentStep = 0;
        updateStepViews();

        // onResume calls progressManager.showError(), so the manager has to be built here in
        // onCreate before the first resume.
        initProgressManager();


        String savedPassword;
        // 恢复保存的页面信息
        if (savedInstanceState != null) {
            savedStep = savedInstanceState.getInt("step", 0);
            savedMobile = savedInstanceState.getString("mobile");
            savedPassword = savedInstanceState.getString("password");
        } else savedPassword = null;

        // 切换到保存时显示的页面
        if (savedStep > 0) {

            switch (savedStep) {
                case MODE_FIRST_PAGE:
                    switchPage(loginMainView, loginSecondView, savedStep);
                    break;
                case MODE_REGISTER:
                    switchPage(loginMainView, registerView, savedStep);
                    break;
                case MODE_FIND_PASSWORD:
                    switchPage(loginMainView, retrievePasswordView, savedStep);
                    break;
                case MODE_REGISTER_COMPLETE:
                    registerCodeView.setMobileAndPassword(savedMobile, savedPassword);
                    switchPage(loginMainView, registerCodeView, savedStep);
                    break;
            }

        }

    }


    /**
     * Gives outside code access to the handler inherited from the base activity.
     */
    public Handler getHandler() {
        return handler;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * If the surface has not been created yet, mediaPlayer is still null and the check skips
     * starting it.
     */
    public void onResume() {
        super.onResume();
        // Playback resumes when a player exists and is not playing, and only on the main page.
        if (mediaPlayer != null && mediaPlayer.isPlaying() == false && currentStep == MODE_VIDEO)
            mediaPlayer.start();
        // The error view is requested on every resume, whichever page is showing.
        progressManager.showError();
    }

    /**
     * Pause rather than release: the player is freed only in surfaceDestroyed, so onResume can
     * restart the same instance.
     */
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null && mediaPlayer.isPlaying()){
            mediaPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Turns notifications back on in the shared cache whenever this activity is destroyed,
        // however the flow ended.
        CommonCache.getInstance(context).setNotifyEnabled(true);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The step is read back in onCreate; for example, recreating the activity on the register
        // page (step 2) restores it by switching from the main view to registerView.
        outState.putInt("step", currentStep);

        //当前页面为验证码页面的时候需要保存填写的数据，onCreate中恢复
        if (currentStep == MODE_REGISTER_COMPLETE) {
            outState.putString("mobile", registerCodeView.getMobile());
            outState.putString("password", registerCodeView.getPassword());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_video_playing_relative:
                //点击视频区域隐藏键盘
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                break;
            case R.id.login_top_bar_left_close:
                // Taps that isFastClick flags are ignored, so a quick double tap cannot trigger
                // two page switches or two back actions.
                if(!FastClickUtils.isFastClick()) {
                    // On the password page the close button skips the phone login page and returns
                    // straight to the main page, clearing both forms; elsewhere it acts like
                    // onBackPressed and then drops keepVideoOnBack.
                    if (currentStep == MODE_FIND_PASSWORD) {
                        loginSecondView.reset();
                        retrievePasswordView.reset();
                        switchPage(retrievePasswordView, loginMainView, MODE_VIDEO);
                    } else {
                        onBackPressed();
                        keepVideoOnBack = false;
                    }
                }
                break;
            case R.id.login_top_bar_right_btn:
                // The action follows the label set in updateStepViews: step 1 opens password
                // retrieval, steps 2 and 3 go to phone login, and step 4 has an empty label and no
                // branch here. Each branch also records an analytics event.
                if (currentStep == MODE_FIRST_PAGE) {
                    MobclickAgent.onEvent(context, Constants.MaiDian.eventCode0601);
                    showRetrievePassword();
                } else if (currentStep == MODE_FIND_PASSWORD) {
                    MobclickAgent.onEvent(context, Constants.MaiDian.eventCode0502);
                    showSecondFromRetrieve();
                } else if (currentStep == MODE_REGISTER) {
                    MobclickAgent.onEvent(context, Constants.MaiDian.eventCode0206);
                    // Set before switching so that back on the phone login page returns to
                    // registration through onKeyDown instead of to the main page.
                    keepVideoOnBack = true;
                    showSecondFromRegister();

                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Each sub-page steps back one level: phone login and register go to the main page,
        // password retrieval goes back to phone login, the code page goes back to registration; on
        // the main page the superclass handles back.
        if (currentStep > MODE_VIDEO) {
            switch (currentStep) {
                case MODE_FIRST_PAGE:
                    loginSecondView.reset();
                    retrievePasswordView.reset();
                    MobclickAgent.onEvent(context, Constants.MaiDian.eventCode0501);
                    switchPage(loginSecondView, loginMainView, MODE_VIDEO);
                    break;
                case MODE_REGISTER:
                    registerView.reset();
                    MobclickAgent.onEvent(context, Constants.MaiDian.eventCode0201);
                    switchPage(registerView, loginMainView, MODE_VIDEO);
                    break;
                case MODE_FIND_PASSWORD:
                    retrievePasswordView.reset();
                    MobclickAgent.onEvent(context, Constants.MaiDian.eventCode0603);
                    showSecondFromRetrieve();
                    break;
                case MODE_REGISTER_COMPLETE:
                    registerCodeView.reset();
                    MobclickAgent.onEvent(context, Constants.MaiDian.eventCode0301);
                    switchPage(registerCodeView, registerView, MODE_REGISTER);
                    break;
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Clears the inputs of the four sub-pages; the main view is not reset here.
     */
    public void resetAllViews() {
        loginSecondView.reset();
        retrievePasswordView.reset();
        registerView.reset();
        registerCodeView.reset();
    }

    /**
     * Derives the top bar state from currentStep alone, so switchPage must call it after assigning
     * the new step. INVISIBLE on the main page hides the bar but keeps its layout space.
     */
    private void updateStepViews() {
        if (currentStep == MODE_VIDEO) {
            loginBackground.setVisibility(View.GONE);
            topBar.setVisibility(View.INVISIBLE);
        } else {
            loginBackground.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);

            switch (currentStep) {
                case MODE_FIRST_PAGE:
                    rightButton.setText("找回密码");
                    break;
                case MODE_REGISTER:
                    rightButton.setText("登录");
                    break;
                case MODE_FIND_PASSWORD:
                    rightButton.setText("登录");
                    break;
                case MODE_REGISTER_COMPLETE:
                    rightButton.setText("");
                    break;
            }
        }


    }

    /**
     * 初始化背景视频View,初始播放视频
     */
    private void initBackgroundVideo() {
        // The container is also a tap target: onClick hides the keyboard when it is touched.
        videoContainer = (RelativeLayout) findViewById(R.id.login_video_playing_relative);
        videoContainer.setOnClickListener(this);
        backgroundVideoView = (SurfaceView) findViewById(R.id.background_viedo);
        videoSurfaceHolder = backgroundVideoView.getHolder();
        // Player lifetime follows the surface: surfaceCreated builds a new player and
        // surfaceDestroyed stops, releases and nulls it, so a fresh player is made each time the
        // surface returns.
        videoSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                playBackgroundVideo();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        });
        // switchPage also checks videoVisible before pausing or starting the player.
        if (videoVisible)
            backgroundVideoView.setVisibility(View.VISIBLE);
        else
            backgroundVideoView.setVisibility(View.GONE);
    }

    /**
     * 设置背景视频源，并播放视频
     */
    final void playBackgroundVideo() {
        // Any exception during setup is printed and swallowed, so the login pages keep working
        // without the video.
        try {
            // Create a new media player and set the listeners
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            Uri uri = Uri.parse("android.resource://cn.lanrabex.social/2131034556");
            mediaPlayer.setDataSource(this, uri);
            // Frames are drawn into backgroundVideoView's surface, which exists at this point
            // because this method is called from surfaceCreated.
            mediaPlayer.setDisplay(backgroundVideoView.getHolder());
            mediaPlayer.prepare();
            mediaPlayer.setLooping(true);

            mediaPlayer.setOnPreparedListener(
                    new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer arg0) {
                            int videoWidth = arg0.getVideoWidth();
                            int videoHeight = arg0.getVideoHeight();
                            LogUtil.logDebug(logTag, videoWidth + "..." + videoHeight);
                            //按屏幕高度缩放视频，宽度超出屏幕的部分左右平分
                            double targetWidth = videoWidth * DeviceInfo.generalFlagB / videoHeight;
                            // Width keeps the video's aspect ratio at height generalFlagB, and
                            // equal negative margins centre it against generalFlagA. Example: a
                            // 1280x720 video with generalFlagB 1920 gives 1280*1920/720 = 3413 by
                            // integer division; with generalFlagA 1080 each margin is
                            // -(3413-1080)/2 = -1166.
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) targetWidth, DeviceInfo.generalFlagB);
                            lp.leftMargin = -((int) targetWidth - DeviceInfo.generalFlagA) / 2;
                            lp.rightMargin = -((int) targetWidth - DeviceInfo.generalFlagA) / 2;
                            backgroundVideoView.setLayoutParams(lp);

                            // On a sub-page the still frame stays until switchPage's end listener
                            // starts playback on returning to step 0.
                            if (currentStep == MODE_VIDEO) {
                                mediaPlayer.start();
                            } else {
                                //不在主界面时只显示画面，不播放
                                mediaPlayer.seekTo(1);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建主登录界面
     */
    private void createLoginMainView() {
        loginMainView = new LoginMainView(this);
    }

    /**
     * 创建手机登录界面
     */
    private void createLoginSecondView() {
        loginSecondView = new LoginSecondVeiw(this);
    }

    /**
     * 创建找回密码界面
     */
    private void createRetrievePasswordView() {
        retrievePasswordView = new RetrievePasswordVeiw(this);
    }

    /**
     * 创建注册界面
     */
    private void createRegisterView() {
        registerView = new RegisterView(this);
    }

    /**
     * 创建注册验证码界面
     */
    private void createRegisterCodeView() {
        registerCodeView = new RegisterCodeView(this);
    }

    /**
     * 可以点击登录的界面
     */
    public void showLoginSecond() {
        // 从主界面到手机登录界面
        switchPage(loginMainView, loginSecondView, MODE_FIRST_PAGE);

    }

    /**
     * 可以点击注册的界面
     */
    public void showRegister() {
        // 从主界面到注册界面
        switchPage(loginMainView, registerView, MODE_REGISTER);
    }

    /**
     * 可以找回密码的界面
     */
    public void showRetrievePassword() {
        // 从手机登录界面到找回密码界面
        switchPage(loginSecondView, retrievePasswordView, MODE_FIND_PASSWORD);
    }

    /**
     * 从找回密码界面返回这个界面
     */
    public void showSecondFromRetrieve() {

        // 从找回密码界面到手机登录界面
        switchPage(retrievePasswordView, loginSecondView, MODE_FIRST_PAGE);
    }

    /**
     * 从注册界面进入手机登录界面
     */
    public void showSecondFromRegister() {
        // Registration inputs are cleared before leaving, since the register page will be shown
        // again later.
        registerView.reset();
        switchPage(registerView, loginSecondView, MODE_FIRST_PAGE);

    }

    /**
     * 由相应的逻辑回调
     */
    public void goBackStep() {
        // Unlike onBackPressed, every sub-page returns straight to the main page and no analytics
        // event is sent; on step 0 nothing happens.
        switch (currentStep) {
            case MODE_FIRST_PAGE:
                loginSecondView.reset();
                switchPage(loginSecondView, loginMainView, MODE_VIDEO);
                break;
            case MODE_REGISTER:
                registerView.reset();
                switchPage(registerView, loginMainView, MODE_VIDEO);
                break;
            case MODE_REGISTER_COMPLETE:
                registerCodeView.reset();
                switchPage(registerCodeView, loginMainView, MODE_VIDEO);
                break;
            case MODE_FIND_PASSWORD:
                retrievePasswordView.reset();
                switchPage(retrievePasswordView, loginMainView, MODE_VIDEO);
                break;

        }
    }

    /**
     * 切换子界面的过渡方法，切换动画执行中时不再切换
     *
     * @param oldView 原显示的view
     * @param newView 切换到的view
     * @param step    切换到的页面类型
     */
    public void switchPage(final View oldView, final View newView, final int step) {
        //正在切换中或者页面类型相同时返回，不能连续切换到同一页面
        if (currentStep == step || isAnimating)
            return;
        //回到主界面的时候显示首发宣传图，其余时刻隐藏
        if (firstPublish && step == 0) {
            // The launch image appears only when firstPublish is set and the target is step 0, the
            // main page.
            firstPublishIcon.setVisibility(View.VISIBLE);
        } else
            firstPublishIcon.setVisibility(View.GONE);
        //当前动画集合不为空时（有可能正在执行中），先停止
        if (pageAnimatorSet != null)
            pageAnimatorSet.cancel();
        //控制当前显示的界面
        final int previousStep = currentStep;
        // Requests are dropped, not queued, while isAnimating is true, so a tap during a 600 ms
        // transition has no effect. previousStep keeps the source page for the listeners, which
        // run after currentStep already names the target; the two values decide which views are
        // added, removed or hidden and whether the video pauses or starts.
        currentStep = step;
        // Reaching the main page by any route ends the special back-key mode.
        if (step == MODE_VIDEO)
            keepVideoOnBack = false;

        //确定界面按钮显示，在设置step后调用
        updateStepViews();
        // Leaving the main page, the new page fades in from 0.5 while the main view slides up by
        // login_move_height. Returning, the main view slides down from that offset to 0 while
        // fading in. Between sub-pages, the new page fades in from 0 with no slide. The old page
        // always fades from 1 to 0.
        pageAnimatorSet = new AnimatorSet();
        Resources res = getResources();
        if (previousStep == MODE_VIDEO) {
            fadeInAnimator = createFadeAnimator(newView, 0.5f, 1f);
            slideAnimator = createSlideAnimator(oldView, 0, -res.getDimensionPixelSize(R.dimen.login_move_height));
        } else if (currentStep == MODE_VIDEO) {
            fadeInAnimator = createFadeAnimator(newView, 0.5f, 1f);
            slideAnimator = createSlideAnimator(newView, -res.getDimensionPixelSize(R.dimen.login_move_height), 0);
        } else {
            fadeInAnimator = createFadeAnimator(newView, 0f, 1f);
            slideAnimator = null;
        }
        fadeOutAnimator = createFadeAnimator(oldView, 1f, 0f);

        //监听动画的开始和结束
        pageAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                //动画开始时，设置标志位，保证动画不会在结束前被再次触发
                isAnimating = true;
                // newView's alpha is forced to 0 below because in a sequential set its fade-in
                // starts only after the fade-out, and it would otherwise show at full opacity
                // meanwhile.
                InputTools.hideSoftInput(contentContainer);
                //进入非主界面时，添加下一界面到父容器中
                if (currentStep != MODE_VIDEO)
                    contentContainer.addView(newView);
                else    //当从其他界面回到主页面时，设置主界面为可见
                    loginMainView.setVisibility(View.VISIBLE);
                //离开主界面时暂停视频播放
                if (previousStep == MODE_VIDEO) {
                    // Leaving the main page pauses the video and calls hideFace; onAnimationEnd
                    // does the reverse when the target is the main page.
                    if (videoVisible && mediaPlayer != null)
                        mediaPlayer.pause();
                    loginMainView.hideFace();
                }
                //初始化透明度
                ViewHelper.setAlpha(newView, 0);

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            /**
             * 动画结束时，移除或隐藏原界面
             * @param animation 执行的动画对象
             */
            @Override
            public void onAnimationEnd(Animator animation) {
                //从非主界面切换时，移除原页面的显示
                if (previousStep != MODE_VIDEO) {
                    // Only sub-pages are removed; the main view stays attached and is just hidden,
                    // which is why onAnimationStart adds newView only when the target is not the
                    // main page.
                    contentContainer.removeView(oldView);
                } else    //从主界面到其他界面的切换，隐藏主界面
                    loginMainView.setVisibility(View.GONE);
                //切换到主页面时，视频再次播放
                if (currentStep == MODE_VIDEO) {
                    // Playback restarts only after both 300 ms phases of the return animation have
                    // finished.
                    if (videoVisible && mediaPlayer != null)
                        mediaPlayer.start();
                    loginMainView.showFace();
                }
                //动画结束，重置标志位，准备下一次动画
                isAnimating = false;
            }

            // Nothing runs on cancel; isAnimating is cleared only in onAnimationEnd.
            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        // No slide means a switch between two sub-pages, run as fade-out then fade-in.
        if (slideAnimator == null)
            pageAnimatorSet.playSequentially(fadeOutAnimator, fadeInAnimator);
        else {
            //根据上一页面和下一页面设置动画的执行顺序
            AnimatorSet slideFadeAnim = new AnimatorSet();
            //进入主页面时，原界面先渐隐，主界面再移动并渐显
            if (currentStep == MODE_VIDEO) {
                slideFadeAnim.playTogether(fadeInAnimator, slideAnimator);
                pageAnimatorSet.playSequentially(fadeOutAnimator, slideFadeAnim);
            }
            //离开主页面时，动画为移动和渐变隐藏
            if (previousStep == MODE_VIDEO) {
                slideFadeAnim.playTogether(slideAnimator, fadeOutAnimator);
                pageAnimatorSet.playSequentially(slideFadeAnim, fadeInAnimator);
            }
        }
        //开始动画
        pageAnimatorSet.start();
    }

    /**
     * 显示注册验证码界面
     */
    public void showRegisterCode(String mobile, String password) {
        // The mobile and password are handed to the code page before the switch, and
        // onSaveInstanceState later reads them back from it.
        registerCodeView.setMobileAndPassword(mobile, password);
        switchPage(registerView, registerCodeView, TOP_MODE_INDEX);
        isBlocked = false;

    }

    /**
     * 创建渐隐渐显动画
     * @param view    要操作的视图
     * @param startFloat 起始透明度
     * @param reverseFloat 结束透明度
     * @return ValueAnimator 透明度动画
     */
    public ValueAnimator createFadeAnimator(final View view, float startFloat, float reverseFloat) {
        // Each frame writes the animator's current value straight to the view's alpha through
        // ViewHelper, from the nineoldandroids compatibility library.
        ValueAnimator anim = ValueAnimator.ofFloat(startFloat, reverseFloat).setDuration(animDuration);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewHelper.setAlpha(view, (Float) animation.getAnimatedValue());
            }
        });
        return anim;
    }

    /**
     * 创造滑动动画（上下）
     * @param view 需要操作的view
     * @param fromY  起点坐标
     * @param toY  终点坐标
     * @return ValueAnimator 滑动动画
     */
    public ValueAnimator createSlideAnimator(final View view, float fromY, float toY) {
        // Sets the view's absolute Y, not a translation, so 0 puts its top at the parent's top and
        // -login_move_height moves it that many pixels above.
        ValueAnimator anim = ValueAnimator.ofFloat(fromY, toY).setDuration(animDuration);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewHelper.setY(view, (Float) animation.getAnimatedValue());
            }
        });
        return anim;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 101 from a started activity also closes this one; any other result code
        // leaves the login page open.
        if (resultCode == 101)
            finish();
    }

    /**
     * 手机号登录、注册或重设密码成功：资料不完整时进入资料填写页面，否则进入首页
     */
    public void onLoggedIn(HostUser user) {
        // Handler message 103 is sent first. Then an isInfoFull value of 0 opens the profile form
        // for result with request code 100, and any other value goes to the homepage.
        handler.sendEmptyMessage(103);
        if (user.getIsInfoFull() == 0) {
            Intent intent = new Intent(this, UserProfileActivity.class);
            intent.putExtra("from", 0);
            startActivityForResult(intent, 100);
        } else {
            startHomepage();
        }
    }

    /**
     * Finishing right after the start takes the login activity off the back stack, so back on the
     * homepage does not return here.
     */
    public void startHomepage() {
        startActivity(new Intent(this, HomepageActivity.class));
        finish();
    }

    @Override
    public void findContainers() {
        // content_container serves both as the page container and as the progress manager's list
        // container.
        listContainer = (ViewGroup) findViewById(R.id.content_container);
        emptyContainer = (ViewGroup) findViewById(R.id.empty_container);
        progressContainer = (ViewGroup) findViewById(R.id.progress_container);
        errorContainer = (ViewGroup) findViewById(R.id.error_container);
        progressManager = new ShowProgressErrorEmptyManager(context, listContainer, emptyContainer, progressContainer, errorContainer);
    }

    @Override
    protected void initProgressManager() {
        // findContainers must run first because it creates progressManager, which the following
        // calls configure.
        findContainers();
        progressManager.setErrorView(R.layout.error_view);
        progressManager.setEmptyView(R.layout.empty_view);
        progressManager.setProgressView(R.layout.progress_loading_view, null);
        setErrorClickListener();

    }

    /**
     * Only a back key (keycode 4) with repeat count 0 is handled here, and it is always reported
     * as consumed; repeated back events and all other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == 4 && event.getRepeatCount() == 0) {// 点击返回按钮
            if (!isBlocked) {
                // With keepVideoOnBack set, back moves between sub-pages: password retrieval
                // returns to phone login and keeps the flag, phone login returns to registration
                // and clears it. So register, then the right button, then back lands on register
                // again. On any other step the key is consumed with no action.
                if (keepVideoOnBack)
                {
                    if (currentStep == MODE_FIND_PASSWORD) {
                        loginSecondView.reset();
                        retrievePasswordView.reset();
                        switchPage(retrievePasswordView, loginSecondView, MODE_FIRST_PAGE);
                        keepVideoOnBack = true;
                    } else if (currentStep == MODE_FIRST_PAGE) {
                        loginSecondView.reset();
                        retrievePasswordView.reset();
                        switchPage(loginSecondView, registerView, MODE_REGISTER);
                        keepVideoOnBack = false;
                    }
                } else
                    onBackPressed();
            }
        } else
            result = super.onKeyDown(keyCode, event);
        return result;
    }

}
