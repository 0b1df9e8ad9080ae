/*
 * Runs a dialog-styled screen for writing a Sina Weibo share of a video. onCreate reads the user
 * id, user name and Video from the intent. It wires an ExpressionView that appends or deletes
 * expression text in contentEdit and picks the hint by whether the video belongs to the logged-in
 * user. Submit calls shareToWeibo, which builds the link and text and hands them to ShareSDK, then
 * the screen finishes at once. The result arrives later through the platform listener, which shows
 * toasts on the UI thread.
 */
package cn.lanrabex.social.ui.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Config;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.bean.Video;
import cn.lanrabex.social.ui.widget.expression.ExpressionUtil;
import cn.lanrabex.social.ui.widget.expression.ExpressionView;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class ShareWeiboDialogActivity extends Activity implements  View.OnClickListener{

    /**
     * The user's own text; shareToWeibo reads it trimmed, and the expression panel edits it at its
     * end.
     */
    EditText contentEdit;
    private ImageView shareImage;
    private ImageView expressionIcon;
    private ImageView closeButton ;
    private Button submitButton;
    private ExpressionView expressionView;
    private String  userId ;
    private String userName;
    private Video video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_weibo_dialog);
        Intent intent = getIntent();
        userId = intent.getStringExtra("user_id");
        userName = intent.getStringExtra("user_name");
        video = (Video)intent.getSerializableExtra("video_data");
        contentEdit = (EditText)findViewById(R.id.share_content);
        shareImage = (ImageView)findViewById(R.id.share_image);
        expressionIcon = (ImageView)findViewById(R.id.share_expression_icon);
        closeButton = (ImageView)findViewById(R.id.share_close);
        submitButton = (Button)findViewById(R.id.share_submit_btn);
        expressionView = (ExpressionView)findViewById(R.id.expression_view);
        expressionView.setInputCallback(new ExpressionView.ExpressionInputCallback(){
            @Override
            public boolean inputOverLimit() {
                // Returns true once the text is longer than 140 characters, e.g. at 141, but not
                // at exactly 140.
                return contentEdit.length()>140;
            }

            @Override
            public void expressionInputCallback(CharSequence text) {
                // Always appends at the end, whatever the cursor position, then moves the cursor
                // to the end.
                contentEdit.setText(contentEdit.getText().append(text));
                contentEdit.setSelection(contentEdit.length());
            }

            @Override
            public void expressionDeleteCallback() {
                if(contentEdit.length()>0){
                    // Backspace from the panel. If findExpressionStart returns an index,
                    // everything from that index to the end is removed in one step; on -1 only the
                    // last character is removed. Empty text is left unchanged.
                    int start = ExpressionUtil.findExpressionStart(contentEdit.getText().toString());
                    if(start!=-1){
                        contentEdit.setText(contentEdit.getText().delete(start, contentEdit.length()));
                    }else{
                        contentEdit.setText(contentEdit.getText().delete(contentEdit.length() - 1, contentEdit.length()));
                    }
                    contentEdit.setSelection(contentEdit.length());
                }
            }
        });
        closeButton.setOnClickListener(this);
        contentEdit.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        expressionIcon.setOnClickListener(this);
        String hintText;
        // The ids are compared as strings, so the host user's numeric id is turned into text
        // first. The own-video hint is used on a match; otherwise the hint names the shared user.
        if(userId.equals(String.valueOf(AccountManager.getInstance(this)
                .getHostUser().getUserInfo().getUserId())))
            hintText="来看看我拍的Face视频";
        else
            hintText = "分享user_name的Face视频，快来看看".replace("user_name", userName);//别人的
        contentEdit.setHint(hintText);
        ImageLoader.getInstance().displayImage(video.getVideoPicUrl(), shareImage);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.share_close:
                finish();
                break;
            case R.id.share_expression_icon:
                // Swaps the two inputs. When the panel is showing, the keyboard is brought back
                // and the panel hidden; otherwise the keyboard is hidden before the panel is
                // shown.
                if(expressionView.isShown()){
                    showKeyboard();
                    expressionView.setVisibility(View.GONE);
                }else{
                    hideKeyboard() ;
                    expressionView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.share_submit_btn:
                shareToWeibo();
                // Finishes right after handing off the share. The listener therefore shows its
                // toasts with the application context, which outlives this activity.
                finish();
                break;

            // Tapping the text field closes the expression panel so the keyboard can take its
            // place.
            case R.id.share_content:
                if(expressionView.isShown()){
                    expressionView.setVisibility(View.GONE);
                }
                break;
        }
    }

    private void shareToWeibo(){
        String uri = "http://m.share-site.example/share/user_id/video_id.v";
        // Config.retryLimit picks the base link: 1 and 2 each choose another host, and any other
        // value keeps the default.
        if(Config.retryLimit ==1 )
             uri = "http://203.0.113.10:81/share/user_id/video_id.v";
        else if(Config.retryLimit == 2)
             uri = "http://demo.share-site.example/share/user_id/video_id.v";
        // Replaces the user_id and video_id placeholders in the link with the shared user's id and
        // the video's id.
        uri = uri.replace("user_id", userId).replace("video_id", video.getVideoId()+"");
        LogUtil.logError("share", "url  ==   "+uri);
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setShareType(4);
        String disText= "分享user_name的个人秀";
        disText = disText.replace("user_name", userName);
        sp.setTitle(disText);
        sp.setTitleUrl(uri); // 标题的超链接
        String contentTxt;
        // For the user's own video, the text is the default own-video line when the field is
        // blank, otherwise the user's text. For another user's video, it is the default line with
        // the user's name filled in, or the user's text. Both cases then add the community tag and
        // the link.
        if(userId.equals(String.valueOf(AccountManager.getInstance(this)
                .getHostUser().getUserInfo().getUserId()))){
            contentTxt="来看看我拍的Face视频";
            if(TextUtils.isEmpty(contentEdit.getText().toString().trim()))
                contentTxt += "@Face社区 >> "+uri;
            else
                contentTxt = contentEdit.getText().toString().trim()+"@Face社区 >> "+uri;
            sp.setText(contentTxt);
        }else{
            contentTxt="分享user_name的Face视频，快来看看";
            if(TextUtils.isEmpty(contentEdit.getText().toString().trim())) {
                contentTxt = contentTxt.replace("user_name", userName);
                contentTxt += "@Face社区 >>  "+uri;
            }else
                contentTxt = contentEdit.getText().toString().trim()+"@Face社区 >>  "+uri;
            sp.setText(contentTxt);
        }
        sp.setImageUrl(video.getVideoPicUrl());
        // The image is supplied only through the picture URL; image data is null and the path is
        // empty.
        sp.setImageData(null);
        sp.setImagePath("");
        sp.setUrl(uri);
        Platform wb= ShareSDK.getPlatform(SinaWeibo.NAME);
        // Each outcome is logged. Success and error post their toasts through runOnUiThread, so
        // they are shown on the UI thread whatever thread ShareSDK calls back on; a cancel only
        // logs.
        wb.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onError(Platform plat, int action, Throwable t) {
                //操作失败的处理代码
                LogUtil.logError("TestActivity", "分享"+"  ===  "+"onError "+"");
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "分享失败",
                                Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onComplete(Platform plat, int action,
                                   HashMap<String, Object> res) {
                //成功的调用代码
                LogUtil.logError("TestActivity", "分享"+"  ===  "+"onComplete "
                        +"  ==  "+"");
                // The analytics event is recorded only for a completed share.
                MobclickAgent.onEvent(getApplicationContext(), Constants.MaiDian.eventCode070604);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "分享成功",
                                Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onCancel(Platform plat, int action) {
                //取消操作的调用代码
                LogUtil.logError("TestActivity", "分享"+"  ===  "+"onCancel "+"");
            }
        });
        wb.share(sp);
    }
    /**
     * 显示软键盘
     */
    protected void showKeyboard() {
        // Toggles the soft input rather than forcing it open, so an already visible keyboard would
        // be hidden instead.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        //得到InputMethodManager的实例
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }
    /**
     * 隐藏软键盘
     */
    protected void hideKeyboard() {
        // Uses the window token of the currently focused view to close the keyboard.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        //得到InputMethodManager的实例
        imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
