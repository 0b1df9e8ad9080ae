/*
 * Shows four reminder toggles, a master message switch and chat, fun and greeting switches under
 * it, loaded from SettingsManager, and uploads all four as 0/1 values whenever one changes. The
 * boolean fields mirror the toggles and the int fields hold the values sent. Turning the master
 * off forces the other three off and their values to 0. applyingMaster suppresses the nested
 * callbacks that setChecked fires while the master change is applied, so that change ends in one
 * upload.
 */
package cn.lanrabex.social.ui.Activity;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.settings.SettingsManager;
import cn.lanrabex.social.library.Utils.LogUtil;

import com.umeng.analytics.MobclickAgent;

public class ReminderActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
	/** 消息提醒开关 */
	private ToggleButton newMessageToggle;
	/** 对话提醒开关 */
	private ToggleButton newChatToggle;
	/** 趣闻提醒开关 */
	private ToggleButton newFunToggle;
	/** 问候提醒开关 */
	private ToggleButton newGreetingToggle;
	private SettingsManager settingsManager;
	private boolean messageEnabled ,chatEnabled ,greetingEnabled, funEnabled;
	/**
	 * The 1/0 values sent to the server, kept separately from the booleans so the master-off case
	 * can zero them.
	 */
	private int messageState ,chatState ,funState ,greetingState;
	private boolean applyingMaster;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_reminder);
		super.initTitle("消息提醒");
		settingsManager = SettingsManager.getInstance(context);
		initListView();
		// loadSettings must run before initViews: listeners are not attached yet, so its
		// setChecked calls trigger no uploads.
		loadSettings();
		initViews();
	}
	
	@Override
	protected void initListView() {
		newMessageToggle = (ToggleButton)findViewById(R.id.new_message);
		newChatToggle = (ToggleButton)findViewById(R.id.new_chat);
		newFunToggle = (ToggleButton)findViewById(R.id.new_fun);
		newGreetingToggle = (ToggleButton)findViewById(R.id.new_greeting);
	}
	
	private void loadSettings(){
		this.messageEnabled = settingsManager.isNotifyEnabled();
		this.chatEnabled = settingsManager.isSessionAlertEnabled();
		// Greeting maps to the like-alert setting and fun maps to the follow-alert setting.
		this.greetingEnabled = settingsManager.isLikeAlertEnabled();
		this.funEnabled = settingsManager.isFollowAlertEnabled();
		
		messageState = messageEnabled ? 1 : 0;
		chatState = chatEnabled ? 1 : 0;
		funState = funEnabled ? 1 : 0;
		greetingState = greetingEnabled ? 1 : 0;
		
		newMessageToggle.setChecked(messageEnabled);
		if(messageEnabled){
			newChatToggle.setChecked(chatEnabled);
			newFunToggle.setChecked(funEnabled);
			newGreetingToggle.setChecked(greetingEnabled);
		}else{
			// With the master off, the sub toggles are shown unchecked and their uploaded values
			// are forced to 0, whatever is stored.
			setSubSwitchesEnabled(false);
			chatState = funState = greetingState = 0;
		}
	}
	
	@Override
	protected void initViews() {
		newMessageToggle.setOnCheckedChangeListener(this);
		newChatToggle.setOnCheckedChangeListener(this);
		newFunToggle.setOnCheckedChangeListener(this);
		newGreetingToggle.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton toggleBtn, final boolean isChecked) {
		// Ignores callbacks raised by setChecked inside applyMessageSetting.
		if(applyingMaster){
			return;
		}
		switch(toggleBtn.getId()){
		case R.id.new_message:
            MobclickAgent.onEvent(context, Constants.MaiDian.eventCode2301);
			// Turning the master back on does not re-check the sub toggles; their values stay as
			// they were.
			applyingMaster = true;
			messageState = applyMessageSetting(isChecked);
			applyingMaster = false;
			if(messageState == 0){
				//若消息开关关闭时，则其他开关也同时关闭
				chatState = funState = greetingState = 0;
			}
			break;
		case R.id.new_chat:
            MobclickAgent.onEvent(context, Constants.MaiDian.eventCode2302);
			// While the master is off, any attempt to turn a sub toggle on is reverted to off and
			// sent as 0.
			if(messageEnabled){
				chatState = applyChatSetting(isChecked);
			}else{
				chatState = applyChatSetting(false);
			}
			break;
		case R.id.new_fun:
            MobclickAgent.onEvent(context, Constants.MaiDian.eventCode2303);
			if(messageEnabled){
				funState = applyFunSetting(isChecked);
			}else{
				funState = applyFunSetting(false);
			}
			break;
		case R.id.new_greeting:
            MobclickAgent.onEvent(context, Constants.MaiDian.eventCode2304);
			if(messageEnabled){
				greetingState = applyGreetingSetting(isChecked);
			}else{
				greetingState = applyGreetingSetting(false);
			}
			break;
		}
		//上传消息提醒设置
		settingsManager.http.updateAlertSettings(messageState, chatState, funState, greetingState, new IAsyncHttpResultCallback() {
			@Override
			public void onSuccess(Object data) {
				LogUtil.logDebug("ReminderActivity","消息提醒修改成功!");
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onFailure(String errorMessage, int errorCode) {
				LogUtil.logDebug("ReminderActivity","消息提醒修改失败!");
			}
		});
		
	}

	/**
	 * 设置所有子开关状态
	 */
	private void setSubSwitchesEnabled(boolean isChecked){
		applyChatSetting(isChecked);
		applyFunSetting(isChecked);
		applyGreetingSetting(isChecked);
	}
	
	/**
	 * 应用对话开关设置
	 */
	private int applyChatSetting(boolean isChecked){
		int state = 1;
		newChatToggle.setChecked(isChecked);
		if(isChecked){
			chatEnabled = true;
		}else{
			chatEnabled = false;
			state = 0;
		}
		return state;
	}
	
	/**
	 * 应用趣闻开关设置
	 */
	private int applyFunSetting(boolean isChecked){
		int state = 1;
		newFunToggle.setChecked(isChecked);
		if(isChecked){
			funEnabled = true;
		}else{
			funEnabled = false;
			state = 0;
		}
		return state;
	}
	
	/**
	 * 应用问候开关设置
	 */
	private int applyGreetingSetting(boolean isChecked){
		int state = 1;
		newGreetingToggle.setChecked(isChecked);
		if(isChecked){
			greetingEnabled = true;
		}else{
			greetingEnabled = false;
			state = 0;
		}
		return state;
	}
	
	/**
	 * 应用消息提醒开关设置
	 */
	private int applyMessageSetting(boolean isChecked){
		int state = 1;
		newMessageToggle.setChecked(isChecked);
		if(isChecked){
			messageEnabled = true;
		}else{
			messageEnabled = false;
			setSubSwitchesEnabled(false);
			state = 0;
		}
		return state;
	}
}
