/*
 * Login landing view that lives inside LoginVideoPlayingActivity. It routes taps to the activity's
 * own login or register screens, or to third-party sign-in through ShareSDK for Weibo, QQ and
 * WeChat. A third-party tap checks the network, sends message 102 to the activity's handler and
 * calls authorize(). authorize() either reuses a stored platform session or registers app
 * credentials and requests the user's info; its callbacks report back through handler messages 103
 * and 104. postLogin() then sends the platform user id and token with a device id to the account
 * service. On success it opens either the profile form or the home page.
 */
package cn.lanrabex.social.ui.widget;

import android.content.Intent;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.Utils.UIUtil;
import cn.lanrabex.social.library.bean.HostUser;
import cn.lanrabex.social.ui.Activity.LoginVideoPlayingActivity;
import cn.lanrabex.social.ui.Activity.UserProfileActivity;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 *
 * 登录引导图页
 */

public class LoginMainView extends RelativeLayout {
    /**
     * Toggled by showFace() and hideFace(). INVISIBLE keeps its layout space, so surrounding views
     * do not shift.
     */
    private View loginFace = null;
    private Button loginButton = null;
    private Button registerButton = null;
    LoginVideoPlayingActivity activity;
    private View.OnClickListener clickListener;
    /**
     * One map reused for every platform; authorize() clears it before filling in each platform's
     * keys so no entries carry over.
     */
    private HashMap<String,Object> shareParams;


    /**
     * The listener must exist before initViews(), which attaches it to the login, register and
     * third-party buttons.
     */
    public LoginMainView(LoginVideoPlayingActivity activity) {
        super(activity);
        this.activity = activity;
        clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                    // Login and register log an analytics event before switching screens. The
                    // third-party cases instead check the network first and do nothing at all when
                    // it is unavailable.
                    switch (v.getId()) {
                        case R.id.av_play_login_tx: {
                            MobclickAgent.onEvent(activity, Constants.MaiDian.eventCode0102);
                            onLogin();
                            break;
                        }
                        case R.id.av_play_register_tx: {
                            MobclickAgent.onEvent(activity, Constants.MaiDian.eventCode0101);
                            onRegister();
                            break;
                        }
                        case R.id.av_play_qq_tx: {
                            if (!UIUtil.checkNetworkAvailable(activity))
                                break;
                            activity.getHandler().sendEmptyMessage(102);
                            loginQq();
                            break;
                        }
                        case R.id.av_play_weibo_tx: {
                            if (!UIUtil.checkNetworkAvailable(activity))
                                break;
                            activity.getHandler().sendEmptyMessage(102);
                            loginWeibo();
                            break;
                        }
                        case R.id.av_play_weixin_tx: {
                            if (!UIUtil.checkNetworkAvailable(activity))
                                break;
                            activity.getHandler().sendEmptyMessage(102);
                            loginWechat();
                            break;
                        }
                        default:
                            break;
                    }
            }
        };
        shareParams = new HashMap();
        initViews();
    }

    private void initViews() {
        // Inflating with this as the root attaches the layout's views as children of this
        // RelativeLayout, which is what lets the following findViewById calls find them.
        LayoutInflater.from(activity).inflate(R.layout.activity_login_main, this);
        loginFace = findViewById(R.id.login_face);
        loginButton = (Button) findViewById(R.id.av_play_login_tx);
        loginButton.setOnClickListener(clickListener);
        registerButton = (Button) findViewById(R.id.av_play_register_tx);
        registerButton.setOnClickListener(clickListener);
        findViewById(R.id.av_play_qq_tx).setOnClickListener(clickListener);
        findViewById(R.id.av_play_weibo_tx).setOnClickListener(clickListener);
        findViewById(R.id.av_play_weixin_tx).setOnClickListener(clickListener);
    }

    public void showFace() {
        makeFaceVisible();
    }

    public void hideFace() {
        makeFaceInvisible();
    }


    final void onLogin() {
        activity.showLoginSecond();
    }

    final void onRegister() {
        activity.showRegister();
    }

    private void makeFaceInvisible() {
        loginFace.setVisibility(View.INVISIBLE);
    }

    private void makeFaceVisible() {
        loginFace.setVisibility(View.VISIBLE);
    }

    /**
     * 微博SSO登录
     */
    final void loginWeibo() {
        // The integer 2, 3 or 4 picks the platform branch in authorize() and its success callback,
        // and is passed unchanged to the server as loginType.
        authorize(2,ShareSDK.getPlatform(activity, SinaWeibo.NAME));
    }

    /**
     * qq登录
     */
    final void loginQq() {
        authorize(3,ShareSDK.getPlatform(activity, QQ.NAME));
    }

    /**
     * 微信登录
     */
    final void loginWechat() {
        authorize(4,ShareSDK.getPlatform(activity, Wechat.NAME));
    }


    /**
     * 授权登录
     */
    private void authorize(final int platformType, final Platform platform){
       // If the platform already holds a valid session with both a user id and a token, login goes
       // straight to postLogin(). In that case no credentials are registered and no listener is
       // set. Otherwise the flow falls through to configure the platform and request user info.
       if(platform.isValid()){
           String userId=platform.getDb().getUserId();
           String token=platform.getDb().getToken();
           if(userId!=null
                   &&token!=null){
               postLogin(platformType, userId, token,platform.getDb().getUserName(),platform.getDb().getUserIcon());
               return;
           }
       }

        // Credentials must be registered with ShareSDK before showUser() runs for that platform. A
        // type outside 2 to 4 registers nothing.
        switch (platformType){
            case 3:
                shareParams.clear();
                shareParams.put("AppId", "YOUR_QQ_APP_ID");
                shareParams.put("AppKey","YOUR_QQ_APP_KEY");
                shareParams.put("ShareByAppClient", "true");
                shareParams.put("Enable", "true");
                ShareSDK.setPlatformDevInfo(QQ.NAME, shareParams);
                break;
            case 2:
                shareParams.clear();
                shareParams.put("AppKey", "YOUR_WEIBO_APP_KEY");
                shareParams.put("AppSecret","YOUR_WEIBO_APP_SECRET");
                shareParams.put("RedirectUrl","https://api.weibo.com/oauth2/default.html");
                shareParams.put("ShareByAppClient","false");
                shareParams.put("Enable","true");
                ShareSDK.setPlatformDevInfo(SinaWeibo.NAME, shareParams);
                break;
            case 4:
                shareParams.clear();
                shareParams.put("AppId", "YOUR_WECHAT_APP_ID");
                shareParams.put("AppSecret", "YOUR_WECHAT_APP_SECRET");
                shareParams.put("BypassApproval","fasle");
                shareParams.put("Enable","true");
                ShareSDK.setPlatformDevInfo(Wechat.NAME, shareParams);
                break;
                default:
                    break;
        }

        //authorize with sso
        platform.setPlatformActionListener(new PlatformActionListener() {
            // A missing WeChat client is detected by the exception's simple class name and
            // reported as message 104 with a fixed notice text. Message 103 follows for every
            // error, including that one.
            public void onError(Platform platform, int action, Throwable throwable) {
                if(throwable != null&&"WechatClientNotExistException".equals(throwable.getClass().getSimpleName())) {
                    Message message = Message.obtain();
                    message.what = 104;
                    message.obj = "您的设备未安装微信，请尝试其他方式注册";
                    activity.getHandler().sendMessage(message);
                }
                activity.getHandler().sendEmptyMessage(103);
            }

            // A success logs one platform-specific event plus the shared eventCode0410, then logs
            // in with the user id, token, name and icon now stored in the platform's database.
            public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
                //统计授权登录成功次数
                switch (platformType){
                    case 2:
                        MobclickAgent.onEvent(activity,Constants.MaiDian.eventCode0404);
                        MobclickAgent.onEvent(activity,Constants.MaiDian.eventCode0410);
                        break;
                    case 3:
                        MobclickAgent.onEvent(activity,Constants.MaiDian.eventCode0406);
                        MobclickAgent.onEvent(activity,Constants.MaiDian.eventCode0410);
                        break;
                    case 4:
                        MobclickAgent.onEvent(activity,Constants.MaiDian.eventCode0408);
                        MobclickAgent.onEvent(activity,Constants.MaiDian.eventCode0410);
                        break;
                    default:
                        break;
                }

                postLogin(platformType,platform.getDb().getUserId(),platform.getDb().getToken(),
                        platform.getDb().getUserName(),platform.getDb().getUserIcon());
            }

            // A cancelled authorization sends only message 103; no error text is shown.
            public void onCancel(Platform platform, int action) {
                activity.getHandler().sendEmptyMessage(103);
            }
        });


        platform.SSOSetting(false);

        // 获取用户资料
        platform.showUser(null);
    }

    /**
     * 第三方登录
     */
    final void postLogin(final int loginType, final String openId, final String authToken, final String name, final String iconUrl) {
        // The server request is started from a Runnable posted to the activity's handler, so it
        // begins on that handler's thread, whichever thread called postLogin().
        activity.getHandler().post(new Runnable() {
            public void run() {
                // The device's unique id goes out as imei.
                String phoneNo=DeviceInfo.getDeviceUniqueId(activity);
                AccountManager.getInstance(activity).loginHttp.loginThirdParty(loginType, openId,
                        authToken, phoneNo, new IAsyncHttpResultCallback() {
                            public void onStart() {
                                activity.getHandler().sendEmptyMessage(102);
                            }

                            // The result object is cast to HostUser, so the service must hand back
                            // that type. goBackStep() runs first. An isInfoFull of 0 opens the
                            // profile form with from = 0 and the platform name and icon, using
                            // request code 100; any other value goes to the home page.
                            public void onSuccess(Object obj) {
                                activity.getHandler().sendEmptyMessage(103);
                                activity.goBackStep();
                                HostUser user = (HostUser) obj;
                                if (user.getIsInfoFull() == 0) {
                                    //没有完全就进入信息填写页面
                                    Intent intent = new Intent(activity, UserProfileActivity.class);
                                    intent.putExtra("from", 0);
                                    intent.putExtra("userName",name);
                                    intent.putExtra("headUrl",iconUrl);
                                    activity.startActivityForResult(intent,100);
                                } else {
                                    //已经完全就进入首页
                                    activity.startHomepage();
                                }
                            }

                            // The failure text becomes message 104's obj. Unlike onSuccess, no 103
                            // message is sent here.
                            public void onFailure(String result, int status) {
                                Message message = Message.obtain();
                                message.what=104;
                                message.obj=result;
                                activity.getHandler().sendMessage(message);
                            }
                        });
            }
        });
    }
}
