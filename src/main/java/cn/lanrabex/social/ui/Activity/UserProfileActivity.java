/*
 * Implements a profile editing screen for avatar, nickname, sex, birthday and a short description,
 * and submits the profile through the account manager's zone HTTP client. onCreate builds a
 * working UserInfo from the host user's fields and the launch intent, then reads the "from" extra
 * into entrySource. entrySource (0, 1 or 2) decides which fields show, which fields
 * updateCompleteButtonState requires, which analytics events fire and where the screen goes after
 * a save. Each editor writes straight into userInfo and then calls updateCompleteButtonState.
 * submitProfile checks the fields in a fixed order and, when all pass and the network is up, calls
 * updateHostUserInfo; the result is handled in handleSubmitResult.
 */
package cn.lanrabex.social.ui.Activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.Utils.CommonUtils;
import cn.lanrabex.social.library.Utils.ConstellationAge;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.Utils.UIUtil;
import cn.lanrabex.social.library.Utils.UploadPhotoAgentActivity;
import cn.lanrabex.social.library.bean.HostUser;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.ui.widget.GAlertDialog;
import cn.lanrabex.social.ui.widget.ShowProgressErrorEmptyManager;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetDialog;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetItem;
import cn.lanrabex.social.ui.widget.actionsheet.ActionSheetStyle;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

public class UserProfileActivity extends BaseActivity {

    private LinearLayout rootLayout;
    private ImageView closeIv;
    private TextView cameraText;
    private ImageView configIv;
    ImageView avatarIv;
    private DisplayImageOptions displayOptions;
    EditText nicknameEdit;
    private ImageView maleIv;
    private ImageView femaleIv;
    TextView constellationText;
    EditText signatureEdit;
    private View signatureLine;
    private Button completeButton;
    private InputMethodManager inputMethodManager;

    /**
     * Kept apart from userInfo's sex: submitProfile checks this field, while
     * updateCompleteButtonState checks userInfo.getSex(). onCreate copies a host sex in only when
     * it is 1 or 2, so any other stored value leaves it at 0.
     */
    private int sex;//1：男 2：女 默认0
    /**
     * A new object that holds copies of the host user's fields, so edits change only this working
     * copy until submitProfile sends it to the server.
     */
    UserInfo userInfo = null;
    /**
     * Read from the intent's "from" extra, which defaults to 0. The code branches on 0, 1 and 2.
     * It sets signature visibility, button text, required fields, analytics event codes,
     * back-press logout and the screen shown after a successful save.
     */
    int entrySource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        HostUser hostUser = AccountManager.getInstance(getApplicationContext()).getHostUser();
        userInfo = new UserInfo();
        // Each profile field is copied one by one from the host user's UserInfo. If there is no
        // host user or no UserInfo, the working copy keeps its defaults.
        if (hostUser != null && hostUser.getUserInfo() != null) {
            userInfo.setHeadUrl(hostUser.getUserInfo().getHeadUrl());
            userInfo.setNickName(hostUser.getUserInfo().getNickName());
            userInfo.setSex(hostUser.getUserInfo().getSex());
            if (hostUser.getUserInfo().getSex() == 1) {
                sex = 1;
            } else if (hostUser.getUserInfo().getSex() == 2) {
                sex = 2;
            }
            userInfo.setAge(hostUser.getUserInfo().getAge());
            userInfo.setBirthday(hostUser.getUserInfo().getBirthday());
            userInfo.setConstellation(hostUser.getUserInfo().getConstellation());
            userInfo.setUserDescript(hostUser.getUserInfo().getUserDescript());
        }
        // Non-null "userName" and "headUrl" extras replace the values copied from the host user. A
        // missing extra leaves the host value in place.
        Intent intent = getIntent();
        if (intent != null) {
            String nickName = getIntent().getStringExtra("userName");
            String headUrl = getIntent().getStringExtra("headUrl");
            if (headUrl != null) {
                userInfo.setHeadUrl(headUrl);
            }
            if (nickName != null) {
                userInfo.setNickName(nickName);
            }
            entrySource = intent.getIntExtra("from", 0);
        }

        initContentViews();
        inputMethodManager = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        if (entrySource == 0) {
            signatureEdit.setVisibility(View.GONE);
            signatureLine.setVisibility(View.GONE);
        } else if (entrySource == 2) {
            signatureEdit.setVisibility(View.VISIBLE);
            signatureLine.setVisibility(View.VISIBLE);
        }
        initProgressManager();
    }

    @Override
    public void findContainers() {
        listContainer = (ScrollView) findViewById(R.id.profile_scroll);
        emptyContainer = (ViewGroup) findViewById(R.id.empty_container);
        progressContainer = (ViewGroup) findViewById(R.id.progress_container);
        errorContainer = (ViewGroup) findViewById(R.id.error_container);
        progressManager = new ShowProgressErrorEmptyManager(context, listContainer, emptyContainer, progressContainer,
                errorContainer);
    }

    @Override
    protected void initProgressManager() {
        findContainers();
        progressManager.setErrorView(R.layout.error_view);
        progressManager.setEmptyView(R.layout.empty_view);
        progressManager.setProgressView(R.layout.progress_loading_view, null);
        setErrorClickListener();
    }

    /**
     * configIv is hidden on every path. For entrySource 2 the button reads "完成". For 1 it reads
     * "保存", and a 104 message carries a prompt text to the handler. For 0 the button text from the
     * layout stays.
     */
    private void updateCompleteButton(int entrySource) {
        if (entrySource == 2) {
            configIv.setVisibility(View.GONE);
            completeButton.setText("完成");
        } else {
            configIv.setVisibility(View.GONE);
            if (entrySource == 1) {
                completeButton.setText("保存");
                Message msg = new Message();
                msg.what = 104;
                msg.obj = "真实资料，真诚交友";
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Binds every view, sets this activity as the click listener for each clickable one, and fills
     * the views from userInfo. It ends by setting the button's enabled state and text, so
     * completeButton must be bound before those two calls.
     */
    private void initContentViews() {
        rootLayout = (LinearLayout) findViewById(R.id.my_profile_linear);
        rootLayout.setOnClickListener(this);
        closeIv = (ImageView) findViewById(R.id.my_profile_close_iv);
        closeIv.setOnClickListener(this);
        cameraText = (TextView) findViewById(R.id.my_profile_camera_iv_text);
        cameraText.setOnClickListener(this);
        configIv = (ImageView) findViewById(R.id.my_profile_config_iv);
        configIv.setOnClickListener(this);

        avatarIv = (ImageView) findViewById(R.id.my_profile_camera_iv);
        avatarIv.setOnClickListener(this);
        // The rounding radius is half the avatar dimension, so a square image shows as a circle.
        // An empty URL shows the camera placeholder drawable.
        int avatarSize = getResources().getDimensionPixelSize(R.dimen.login_photo_size);
        displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.my_profile_camera)
                .cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(avatarSize / 2))
                .build();
        // Runs only for entrySource 0 with a head URL. The image is fetched and its disk-cached
        // file is uploaded again, and the URL returned by the upload replaces the one from the
        // intent or host user. Any other case only displays the URL.
        if (entrySource == 0 && userInfo.getHeadUrl() != null) {
            ImageLoader.getInstance().displayImage(userInfo.getHeadUrl(), avatarIv, displayOptions,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                            handler.sendEmptyMessage(102);
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            handler.sendEmptyMessage(103);
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            // After loading, the cached file for that URL is looked up. If the
                            // file exists it is uploaded. If not, headUrl is cleared and the
                            // placeholder is shown, so the button stays disabled until the user
                            // picks a new avatar.
                            File file = new File(ImageLoader.getInstance().getDiskCache().get(s).getPath());
                            if (file.exists()) {
                                AccountManager.getInstance(getApplicationContext()).zoneHttp
                                        .uploadFile(new File(ImageLoader.getInstance().getDiskCache().get(s).getPath()), new IAsyncHttpResultCallback() {

                                            @Override
                                            public void onStart() {

                                            }

                                            @Override
                                            public void onSuccess(Object object) {
                                                handler.sendEmptyMessage(103);
                                                userInfo.setHeadUrl((String) object);
                                                updateCompleteButtonState();
                                            }

                                            @Override
                                            public void onFailure(String strMsg, int errorCode) {
                                                userInfo.setHeadUrl(null);
                                                handler.sendEmptyMessage(103);
                                                avatarIv
                                                        .setImageResource(R.drawable.my_profile_camera);
                                                if (CommonUtils.isKnownResponseCode(errorCode)) {
                                                    handleErrorCode(strMsg, errorCode);
                                                } else {
                                                    sendMessage(strMsg, 104);
                                                }

                                            }
                                        });
                            } else {
                                userInfo.setHeadUrl(null);
                                handler.sendEmptyMessage(103);
                                avatarIv
                                        .setImageResource(R.drawable.my_profile_camera);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });
        } else {
            // Display only, with no listener or upload. headUrl keeps whatever value onCreate set.
            ImageLoader.getInstance().displayImage(userInfo.getHeadUrl(), avatarIv, displayOptions);
        }
        nicknameEdit = (EditText) findViewById(R.id.my_profile_nickname_edit);
        String NicknameContent = getString(R.string.myprofile_nickname);
        setStyledHint(nicknameEdit, NicknameContent, 16);
        if(userInfo.getNickName() != null){
            nicknameEdit.setText(userInfo.getNickName());
        }
        nicknameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                userInfo.setNickName(nicknameEdit.getText().toString().trim());
                updateCompleteButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Sends a separate analytics event for entrySource 1. Sources 0 and 2 share the
                // other event. It fires after every text change, not once per edit.
                if(entrySource == 1){
                    MobclickAgent.onEvent(context, Constants.MaiDian.eventCode0902);
                }else {
                    MobclickAgent.onEvent(context, Constants.MaiDian.eventCode2104);
                }
            }
        });
        nicknameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Consumes hardware or IME Enter key events so they have no effect. IME actions
                // that arrive with a null event fall through and return false.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });
        maleIv = (ImageView) findViewById(R.id.sex_iv_male);
        maleIv.setOnClickListener(this);
        femaleIv = (ImageView) findViewById(R.id.sex_iv_female);
        femaleIv.setOnClickListener(this);
        // A sex already on the profile is shown and both icons are made unclickable, so it cannot
        // be changed here. With sex 0, both icons stay unchecked and clickable.
        if (userInfo.getSex() != 0) {
            if (userInfo.getSex() == 1) {
                maleIv.setImageResource(R.drawable.icon_sex_male_ckecked);
                femaleIv.setImageResource(R.drawable.icon_sex_female_unckecked);
            } else {
                femaleIv.setImageResource(R.drawable.icon_sex_female_ckecked);
                maleIv.setImageResource(R.drawable.icon_sex_male_unckecked);
            }
            maleIv.setClickable(false);
            femaleIv.setClickable(false);
        } else {
            maleIv.setImageResource(R.drawable.icon_sex_male_unckecked);
            femaleIv.setImageResource(R.drawable.icon_sex_female_unckecked);
            maleIv.setClickable(true);
            femaleIv.setClickable(true);
        }
        constellationText = (TextView) findViewById(R.id.my_profile_constellation);
        constellationText.setOnClickListener(this);
        // Shows the stored age and constellation only when a constellation exists. Otherwise the
        // view keeps its layout text and color.
        if (userInfo.getConstellation() != null) {
            constellationText.setText(String.valueOf(userInfo.getAge()) + "，" + userInfo.getConstellation());
            constellationText.setTextColor(getResources().getColor(R.color.color_f2333333));
        }
        signatureLine = (View) findViewById(R.id.my_profile_signature_edit_line);
        signatureEdit = (EditText) findViewById(R.id.my_profile_signature_edit);
        String professionContent = getString(R.string.myprofile_profession);
        setStyledHint(signatureEdit, professionContent, 16);
        if( userInfo.getUserDescript() != null){
            signatureEdit.setText(userInfo.getUserDescript());
        }
        signatureEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unlike the nickname, the description is stored untrimmed, so spaces count toward
                // submitProfile's 15-character limit.
                userInfo.setUserDescript(signatureEdit.getText().toString());
                updateCompleteButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(entrySource == 1){
                    MobclickAgent.onEvent(context, Constants.MaiDian.eventCode0904);
                }else {
                    MobclickAgent.onEvent(context, Constants.MaiDian.eventCode2106);
                }
            }
        });
        signatureEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });

        completeButton = (Button) findViewById(R.id.my_profile_complete_bn);
        completeButton.setOnClickListener(this);

        // Sets enabled state and color from the loaded data first. updateCompleteButton then sets
        // the text and the hidden settings icon.
        updateCompleteButtonState();
        updateCompleteButton(entrySource);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_profile_close_iv:
                onBackPressed();
                break;
            case R.id.my_profile_config_iv:
                Intent intent = new Intent(this, SettingMainActivity.class);
                startActivity(intent);
                break;
            case R.id.my_profile_linear:
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;

            case R.id.my_profile_camera_iv:
                if (entrySource == 2) {
                    MobclickAgent.onEvent(context, Constants.MaiDian.eventCode2103);
                }
                showPhotoPicker();
                break;
            case R.id.my_profile_camera_iv_text:
                showPhotoPicker();
                break;
            case R.id.sex_iv_male:
                onMaleSelected();
                break;
            case R.id.sex_iv_female:
                onFemaleSelected();
                break;
            case R.id.my_profile_constellation:
                showBirthdayPicker();
                break;
            case R.id.my_profile_complete_bn:
                submitProfile();
                break;
            default:
                break;
        }
    }

    /**
     * Updates both the sex field and userInfo, because submitProfile and updateCompleteButtonState
     * check different ones. It then sends a 107 message whose text says sex cannot be changed
     * after registration.
     */
    private void onMaleSelected() {
        maleIv.setImageResource(R.drawable.icon_sex_male_ckecked);
        femaleIv.setImageResource(R.drawable.icon_sex_female_unckecked);
        sex = 1;
        userInfo.setSex(sex);
        updateCompleteButtonState();
        Message msg = Message.obtain();
        msg.what = 107;
        msg.obj = "注册后性别将不能修改";
        handler.sendMessage(msg);
    }

    /**
     * Mirrors onMaleSelected with sex 2 and the icon states swapped.
     */
    private void onFemaleSelected() {
        femaleIv.setImageResource(R.drawable.icon_sex_female_ckecked);
        maleIv.setImageResource(R.drawable.icon_sex_male_unckecked);
        sex = 2;
        userInfo.setSex(sex);
        updateCompleteButtonState();
        Message msg = Message.obtain();
        msg.what = 107;
        msg.obj = "注册后性别将不能修改";
        handler.sendMessage(msg);
    }

    @Override
    public void onBackPressed() {
        if (entrySource == 0) {
            MobclickAgent.onEvent(context, Constants.MaiDian.eventCode0401);
        } else if (entrySource == 1) {
            MobclickAgent.onEvent(context, Constants.MaiDian.eventCode0901);
        } else {
            MobclickAgent.onEvent(context, Constants.MaiDian.eventCode2101);
        }

        new GAlertDialog.Builder(context).setMessage("放弃对资料的修改？").setNegativeButton("继续编辑", null)
                .setPositiveButton("放弃", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserProfileActivity.super.onBackPressed();
                        if (entrySource == 0) {
                            AccountManager.getInstance(context).loginHttp.logout2();
                        }
                    }
                }).show();
    }

    /**
     * Spans cover the whole hint. The AbsoluteSizeSpan's true flag means textSize is in dip, so 16
     * gives a 16dp hint in color_dfdfdf. The result is wrapped in a SpannedString before it is set
     * as the hint.
     */
    private void setStyledHint(EditText view, String content, int textSize) {
        int color = getResources().getColor(R.color.color_dfdfdf);
        SpannableString styledHint = new SpannableString(content);
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(textSize, true);
        ForegroundColorSpan fcs = new ForegroundColorSpan(color);

        styledHint.setSpan(ass, 0, styledHint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledHint.setSpan(fcs, 0, styledHint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannedString spannedHint = new SpannedString(styledHint);
        view.setHint(spannedHint);
    }

    /**
     * Builds a two-item action sheet. Index 0, the first item added, opens the camera through
     * UploadPhotoAgentActivity.Entrance, and any other index opens the album. Cancel does nothing.
     */
    private void showPhotoPicker() {
        ArrayList<ActionSheetItem> items = new ArrayList<ActionSheetItem>();
        ActionSheetItem sheetCamera = new ActionSheetItem("拍照", ActionSheetStyle.normal);
        ActionSheetItem sheetAlbum = new ActionSheetItem("手机相册", ActionSheetStyle.normal);
        items.add(sheetCamera);
        items.add(sheetAlbum);

        new ActionSheetDialog.Builder(this).setItems(items).setItemClickListener(
                new ActionSheetDialog.OnActionSheetItemClickListener() {
                    @Override
                    public void onItemClick(int index) {
                        if (index == 0) {
                            UploadPhotoAgentActivity.Entrance.takePhoto(UserProfileActivity.this);
                        } else {
                            UploadPhotoAgentActivity.Entrance.pickFromAlbum(UserProfileActivity.this);
                        }
                    }
                }).setCancelClickListener(new ActionSheetDialog.OnActionSheetCancelClickListener() {
            @Override
            public void onCancelClick() {

            }
        }).show2();
    }

    /**
     * Starts the picker at the stored birthday, or at the hard-coded defaults when there is none.
     * The fixed substrings assume a "yyyy-MM-dd" string, the same format onDateSet writes. The
     * month is passed minus one because DatePickerDialog months start at 0.
     */
    private void showBirthdayPicker() {
        if(entrySource == 1){
            MobclickAgent.onEvent(context, Constants.MaiDian.eventCode0903);
        }else {
            MobclickAgent.onEvent(context, Constants.MaiDian.eventCode2105);
        }
        int year = 1990;
        int month = 01;
        int day = 01;
        if (!TextUtils.isEmpty(userInfo.getBirthday())) {
            year = Integer.parseInt(userInfo.getBirthday().substring(0, 4));
            month = Integer.parseInt(userInfo.getBirthday().substring(5, 7));
            day = Integer.parseInt(userInfo.getBirthday().substring(8, 10));
        }

        MyDatePickerDialog datePicker = new MyDatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker's month starts at 0 and so does Time.month, so both sides are shifted
                // to 1-based before comparing. A date later than today is rejected. So is a year
                // more than 99 before now.year: with now.year Y, year Y-100 is rejected and Y-99
                // gives age 99.
                final int month = monthOfYear + 1;
                Time now = new Time();
                now.setToNow();

                if (year > now.year || (year == now.year && month > now.month + 1)
                        || (year == now.year && month == now.month + 1 && dayOfMonth > now.monthDay)) {
                    Message msg = Message.obtain();
                    msg.what = 104;
                    msg.obj = "请选择正确的出生日期";
                    handler.sendMessage(msg);
                } else if (year < now.year - 99) {
                    Message msg = Message.obtain();
                    msg.what = 104;
                    msg.obj = "年龄不能超过2位数";
                    handler.sendMessage(msg);
                } else {
                    // Pads month and day to two digits, so March 5th becomes year + "-03-05". That
                    // keeps the substring offsets in showBirthdayPicker valid.
                    String birthdayToDisplay = "" + year;
                    if (month < 10) {
                        birthdayToDisplay += "-0" + month;
                    } else {
                        birthdayToDisplay += "-" + month;
                    }
                    if (dayOfMonth < 10) {
                        birthdayToDisplay += "-0" + dayOfMonth;
                    } else {
                        birthdayToDisplay += "-" + dayOfMonth;
                    }
                    try {
                        // Age is the plain year difference, ignoring month and day. A birthday
                        // later in the current year still counts the full year.
                        int age = now.year - year;
                        String constellation = ConstellationAge.getZodiacSign(month, dayOfMonth);
                        userInfo.setAge(age);
                        userInfo.setConstellation(constellation);
                        String ageAndConstellation = String.valueOf(age) + "," + constellation;

                        int alphaGreyColor = getResources().getColor(R.color.color_f2333333);
                        constellationText.setTextColor(alphaGreyColor);
                        constellationText.setText(ageAndConstellation);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    userInfo.setBirthday(birthdayToDisplay);
                    updateCompleteButtonState();
                }

            }
        }, year, month - 1, day);
        datePicker.setTitle("请选择日期");
        datePicker.show();
    }

    /**
     * For entrySource 0 the button needs nickname, sex, birthday and head URL. For 2 it also needs
     * the description. For 1 neither branch runs, so the button keeps its current state and stays
     * enabled unless the layout disables it.
     */
    final void updateCompleteButtonState() {
        if (entrySource == 0) {
            if (!TextUtils.isEmpty(userInfo.getNickName()) && userInfo.getSex() != 0
                    && !TextUtils.isEmpty(userInfo.getBirthday())
                    && !TextUtils.isEmpty(userInfo.getHeadUrl())) {
                completeButton.setEnabled(true);
                completeButton.setTextColor(getResources().getColor(R.color.color_ffffff));
            } else {
                completeButton.setEnabled(false);
                completeButton.setTextColor(getResources().getColor(R.color.color_33ffffff));
            }
        } else if (entrySource == 2) {
            if (!TextUtils.isEmpty(userInfo.getNickName()) && userInfo.getSex() != 0
                    && !TextUtils.isEmpty(userInfo.getBirthday())
                    && !TextUtils.isEmpty(userInfo.getUserDescript())
                    && !TextUtils.isEmpty(userInfo.getHeadUrl())) {
                completeButton.setEnabled(true);
                completeButton.setTextColor(getResources().getColor(R.color.color_ffffff));
            } else {
                completeButton.setEnabled(false);
                completeButton.setTextColor(getResources().getColor(R.color.color_33ffffff));
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure, which shows its text through a 104
     * message. The order is head URL, nickname length through CommonUtils, age above 99, the sex
     * field, then for entrySource 2 the description rule. A description of 16 characters fails
     * even when it contains letters. Without network, no request is sent.
     */
    private void submitProfile() {
        if (TextUtils.isEmpty(userInfo.getHeadUrl())) {
            Message msg = Message.obtain();
            msg.what = 104;
            msg.obj = "头像不能为空";
            handler.sendMessage(msg);
        } else if (!CommonUtils.isNameWithinLength(userInfo.getNickName())) {
            Message msg = Message.obtain();
            msg.what = 104;
            msg.obj = "昵称不能超过8个字符";
            handler.sendMessage(msg);
        } else if (userInfo.getAge() > 99) {
            Message msg = Message.obtain();
            msg.what = 104;
            msg.obj = "年龄不能超过2位数";
            handler.sendMessage(msg);
        } else if (sex == 0) {
            Message msg = Message.obtain();
            msg.what = 104;
            msg.obj = "性别不能为空";
            handler.sendMessage(msg);
        }
        //判断签名字数
        else if (entrySource == 2 &&
                (!CommonUtils.containsWordOrDigit(userInfo.getUserDescript()) || userInfo.getUserDescript().length() > 15)) {
            Message msg = Message.obtain();
            msg.what = 104;
            msg.obj = "职业/擅长必须包含汉字、数字或字母且不能超过15个字符";
            handler.sendMessage(msg);
        } else {
            boolean networkAvailable = UIUtil.checkNetworkAvailable(this);
            if (networkAvailable) {
                AccountManager.getInstance(getApplicationContext()).zoneHttp
                        .updateHostUserInfo(userInfo, new IAsyncHttpResultCallback() {

                            @Override
                            public void onStart() {
                                handler.sendEmptyMessage(102);
                            }

                            @Override
                            public void onSuccess(Object object) {
                                if (entrySource == 0) {
                                    MobclickAgent.onEvent(context, Constants.MaiDian.eventCode0402);
                                } else {
                                    MobclickAgent.onEvent(context, Constants.MaiDian.eventCode0905);
                                }
                                handler.sendEmptyMessage(103);
                                handleSubmitResult(entrySource);
                            }

                            @Override
                            public void onFailure(String strMsg, int errorCode) {
                                if (CommonUtils.isKnownResponseCode(errorCode)) {
                                    handleErrorCode(strMsg, errorCode);
                                } else {
                                    sendMessage(strMsg, 104);
                                }

                            }
                        });
            }
        }
    }

    /**
     * Source 0 goes through openHomepage, which finishes the activity itself. Source 1 opens
     * EightMinsMainActivity and finishes. Any other source just finishes.
     */
    final void handleSubmitResult(int entrySource) {
        if (entrySource == 0) {
            openHomepage();
        } else if (entrySource == 1) {
            openEightMinsMain();
            finish();
        } else {
            finish();
        }
    }

    private void openEightMinsMain() {
        Intent intent = new Intent(this, EightMinsMainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2006:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The current drawable is kept so a failed upload can restore it. Any pending
                    // ImageLoader display is cancelled so a late URL load cannot overwrite the
                    // local preview.
                    final Drawable oldDrawable = avatarIv.getDrawable();
                    String dataPath = data.getStringExtra("dataPath");
                    LogUtil.logError("", "头像path  ===   " + dataPath);
                    ImageLoader.getInstance().cancelDisplayTask(avatarIv);
                    Bitmap roundBitmap = CommonUtils.toRoundBitmap(CommonUtils.decodeBitmapFile(dataPath));
                    avatarIv.setImageBitmap(roundBitmap);
                    AccountManager.getInstance(getApplicationContext()).zoneHttp.uploadFile(new File(dataPath), new IAsyncHttpResultCallback() {

                        @Override
                        public void onStart() {
                            handler.sendEmptyMessage(102);
                        }

                        @Override
                        public void onSuccess(Object object) {
                            handler.sendEmptyMessage(103);
                            userInfo.setHeadUrl((String) object); //上传头像成功后，更新本地 userInfo 的 headUrl
                            updateCompleteButtonState();
                        }

                        @Override
                        public void onFailure(String strMsg, int errorCode) {
                            avatarIv.setImageDrawable(oldDrawable);
                            if (CommonUtils.isKnownResponseCode(errorCode)) {
                                handleErrorCode(strMsg, errorCode);
                            } else {
                                sendMessage(strMsg, 104);
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * setResult(101) comes before finish so the result code is set when this activity closes.
     */
    public void openHomepage() {
        Intent intent = new Intent(this, HomepageActivity.class);
        startActivity(intent);
        setResult(101);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * onCreate keeps the soft keyboard hidden while the picker is open. onStop is overridden with
     * an empty body, so the superclass onStop is not called.
     */
    class MyDatePickerDialog extends DatePickerDialog {
        public MyDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear,
                                  int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        @Override
        protected void onStop() {
        }
    }
}
