/*
 * Runs as a started Android service that keeps the IM connection alive and turns EventBus events
 * into system notifications. Each start command asks the XmppServiceImpl singleton to reconnect,
 * and the service receives events only between onCreate and onDestroy. Four onEventMainThread
 * handlers cover chat messages, follows or friends, likes and video invites, each gated first by
 * SettingsManager switches. Chat and invite handlers fetch the peer's UserInfo and notify only in
 * the success callback, while follow and like handlers use the UserInfo in the event.
 */
package cn.lanrabex.social.library.DataCenter.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import cn.lanrabex.social.R;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.GDApplication;
import cn.lanrabex.social.library.DataCenter.account.AccountManager;
import cn.lanrabex.social.library.DataCenter.database.ChatStatDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.database.FaceMainDatabaseHelper;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgFaceTime;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgImSendOrRev;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgNewFollow;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgNewLike;
import cn.lanrabex.social.library.DataCenter.eventbus.EventBusMsgRefreshUserInfo;
import cn.lanrabex.social.library.DataCenter.eventbus.core.EventBus;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.im.XmppServiceImpl;
import cn.lanrabex.social.library.DataCenter.im.message.SendIMPushContent;
import cn.lanrabex.social.library.DataCenter.settings.SettingsManager;
import cn.lanrabex.social.library.Utils.LogUtil;
import cn.lanrabex.social.library.Utils.UIUtil;
import cn.lanrabex.social.library.bean.HostUser;
import cn.lanrabex.social.library.bean.UserInfo;
import cn.lanrabex.social.ui.Activity.ChatMainActivity;
import cn.lanrabex.social.ui.Activity.HomepageActivity;
import cn.lanrabex.social.ui.Activity.MessageGreetingActivity;
import cn.lanrabex.social.ui.Activity.SystemChatActivity;

public class XmppService extends Service{

	public final String TAG = "XmppService";
	public XmppService() {
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Subscribes the handlers below; it must stay paired with the unregister in onDestroy so
		// the bus stops delivering to a destroyed service.
		EventBus.getDefault().register(this);
	}


	@Override
	public IBinder onBind(Intent intent) {
	return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start command, so each repeated start triggers another reconnect; the
		// intent is not read, so a null intent on a sticky restart is not dereferenced here.
		XmppServiceImpl xmppServiceImpl = XmppServiceImpl.getInstance(this,"com.wee.action.RELOGIN_ACTION");
		xmppServiceImpl.reconnect();
		// START_STICKY asks Android to recreate the service after it is killed, which leads back
		// here and to another reconnect.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Chat handler: skips when global notifications or session alerts are off, or when the
	 * content's direction is 1.
	 */
	public void onEventMainThread(EventBusMsgImSendOrRev event) {
		final SendIMPushContent content = event.getContent();
		boolean notificationEnable = SettingsManager.getInstance(this).isNotifyEnabled();
		boolean sessionAlterEnabled = SettingsManager.getInstance(this).isSessionAlertEnabled();
		if (!notificationEnable || !sessionAlterEnabled || content.getDirection() == 1) {
   			return;
   		}
		final long userId = content.getTargetUserId();
		// 排除进入聊天界面的通知
		long sessionUserId = GDApplication.sessionStartTime;
		// The value in GDApplication.sessionStartTime is compared as a user id; when it equals the
		// target user id, no notification is shown.
		if (sessionUserId == userId) {
			return;
		}
		// 系统用户的消息，刷新当前用户信息
		if (userId == 1){
			// This does not return: for user id 1 the host user's detail is refetched in parallel
			// and the notification path below still runs; the success callback only logs, so the
			// fetched data is not stored.
			AccountManager accountManager = AccountManager.getInstance(this.getApplicationContext());
			accountManager.actionHttp.fetchUserDetail(accountManager.getHostUserId(), new IAsyncHttpResultCallback() {
				@Override
				public void onStart() {
				}

				@Override
				public void onSuccess(Object text) {
					LogUtil.logError(TAG,"updateUser  onSuccess");
				}

				@Override
				public void onFailure(String t, int errorNo) {
				}
			});
		}
		final AccountManager accountManager = AccountManager.getInstance(this);
		// The notification depends on this fetch; on failure only a debug log is written and the
		// message produces no notification.
		accountManager.fetchUserInfo(userId, true, new IAsyncHttpResultCallback() {
			@Override
			public void onStart() {
				LogUtil.logDebug(TAG, "XmppService receive IM message getUserInfo onStart..");
			}
			@Override
			public void onSuccess(Object result) {
				LogUtil.logDebug(TAG, "XmppService receive IM message getUserInfo onSuccess..");
				UserInfo userInfo = (UserInfo) result;
				// The id combines the peer's id with typeChat, so a later message from the same
				// peer reuses the id and replaces the earlier notification instead of stacking.
				int notificationId = UIUtil.buildNotificationId(userId,Constants.NotificationType.typeChat);
				showSessionNotification(notificationId, content, userInfo);
				// Inserts the peer only when no row exists for this host and peer pair, so
				// repeated messages add no duplicates.
				if(!ChatStatDatabaseHelper.getHelper(XmppService.this)
						.isExists(AccountManager.getInstance(XmppService.this).getHostUserId(), userInfo.getUserId())){
					ChatStatDatabaseHelper.getHelper(XmppService.this).insertUser(userInfo);
				}
			}
			@Override
			public void onFailure(String err, int errCode) {
				LogUtil.logDebug(TAG, "XmppService receive IM message getUserInfo onFailure..");
			}
		});
	}

    /**
     * notificationId doubles as the PendingIntent request code, so notifications for different
     * peers keep separate intents, each with its own userInfo extra.
     */
    final void showSessionNotification(int notificationId, SendIMPushContent content, UserInfo userInfo) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		String contentStr;
		// Send type 1 shows a fixed text instead of the message body; any other type shows
		// content.getContent() as is.
		if (content.getSendType() == 1) {
			contentStr = "给你发送1个短视频";
		} else {
			contentStr = content.getContent();
		}
		builder.setSmallIcon(R.drawable.icon);
		builder.setContentTitle(userInfo.getNickName());
		builder.setContentText(contentStr);
		Intent intent = null;
		// User id 1 opens SystemChatActivity, matching the special handling of that id in the
		// event handler; every other peer opens ChatMainActivity.
		if (userInfo.getUserId() == 1){
			intent = new Intent(this, SystemChatActivity.class);
		} else {
			intent = new Intent(this, ChatMainActivity.class);
		}
		// SINGLE_TOP lets a visible instance of the target activity receive the intent instead of
		// a new copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("userInfo", userInfo);
		builder.setContentIntent(PendingIntent.getActivity(this, notificationId, intent,
				PendingIntent.FLAG_ONE_SHOT));
		Notification notification = builder.getNotification();
		// DEFAULT_ALL adds default sound, vibration and lights; assigning flags outright leaves
		// only FLAG_AUTO_CANCEL, so a tap dismisses the notification.
		notification.defaults = Notification.DEFAULT_ALL;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
       // Exceptions from notify are printed and swallowed so a posting failure does not propagate
       // into the event handler or HTTP callback that called this.
       try {
           notificationManager.notify(notificationId, notification);
       }catch (Exception e){
           e.printStackTrace();
       }

}


	// 推送关注
	public void onEventMainThread(EventBusMsgNewFollow event){
		// Follow handler: needs both the global switch and the follow alert switch on.
		boolean notificationEnable =
				SettingsManager.getInstance(this).isNotifyEnabled();
		boolean contactAlertEnable =
				SettingsManager.getInstance(this).isFollowAlertEnabled();
		if (!notificationEnable || !contactAlertEnable) {
			return;
		}
		UserInfo userInfo = event.getUserInfo();
		// Relation type 2 gives the follow notification and 3 the friend notification; any other
		// type produces nothing.
		if(userInfo.getUserRelationType() == 2){
			LogUtil.logDebug("aass","增加了粉丝");
			showContactNotification(userInfo);
		}else if(userInfo.getUserRelationType() == 3){
			LogUtil.logDebug("aass","增加了好友");
			showFriendNotification(userInfo);

		}

	}

	private void showContactNotification(UserInfo userInfo) {
		// The id uses typeSystem with the user's id, the same id the friend notification builds,
		// so for one user a friend notification replaces an earlier follow one.
		int notificationId = UIUtil.buildNotificationId(
				userInfo.getUserId(), Constants.NotificationType.typeSystem);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.icon);
		builder.setContentTitle(userInfo.getNickName());
		builder.setContentText("关注了您");
		builder.setContentIntent(PendingIntent.getActivity(this, notificationId,
				contactIntent("粉丝", 2), PendingIntent.FLAG_ONE_SHOT));
		Notification notification = builder.getNotification();
		notification.defaults = Notification.DEFAULT_ALL;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
        try {
            notificationManager.notify(notificationId, notification);
        }catch (Exception e){
            e.printStackTrace();
        }
	}

	private Intent contactIntent(String relationMsg, int flag) {
		// Tap target: HomepageActivity with extra FLAG set to 1, started in a new task.
		Intent intent = new Intent(this, HomepageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("FLAG", 1);
		return intent;
	}

	private void showFriendNotification(UserInfo userInfo) {
		int notificationId = UIUtil.buildNotificationId(
				userInfo.getUserId(), Constants.NotificationType.typeSystem);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.icon);
		builder.setContentTitle(userInfo.getNickName());
		builder.setContentText("和您成为好友");
		Intent intent = new Intent(this, HomepageActivity.class);
		intent.putExtra("FLAG", 1);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		builder.setContentIntent(PendingIntent.getActivity(this, notificationId, intent,
				PendingIntent.FLAG_ONE_SHOT));
		Notification notification = builder.getNotification();
		notification.defaults = Notification.DEFAULT_ALL;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
     try {
         notificationManager.notify(notificationId, notification);
     }catch (Exception e){
         e.printStackTrace();
     }
	}

	/**
	 * Like handler: requires the global and like alert switches, then passes the event's UserInfo
	 * straight on without a fetch.
	 */
	public void onEventMainThread(EventBusMsgNewLike event) {
		boolean notificationEnable =
				SettingsManager.getInstance(this).isNotifyEnabled();
		boolean likeAlertEnabled =
				SettingsManager.getInstance(this).isLikeAlertEnabled();
		if (!notificationEnable || !likeAlertEnabled) {
			return;
		}
		showLikeNotification(event.getUserInfo());
	}

	private void showLikeNotification(UserInfo userInfo) {
		// The id pairs the liker's id with typeFollow, so repeated likes from one user replace the
		// earlier like notification.
		int notificationId = UIUtil.buildNotificationId(
				userInfo.getUserId(), Constants.NotificationType.typeFollow);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.icon);
		builder.setContentTitle(userInfo.getNickName());
		builder.setContentText("对你点了一个赞");
		builder.setContentIntent(PendingIntent.getActivity(this, notificationId,
				likeIntent(), PendingIntent.FLAG_ONE_SHOT));
		Notification notification = builder.getNotification();
		notification.defaults = Notification.DEFAULT_ALL;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
	 try {
		 notificationManager.notify(notificationId, notification);
	 }catch (Exception e){
		 e.printStackTrace();
	 }

//		刷新本地缓存信息
		final AccountManager ma = AccountManager.getInstance(this.getApplicationContext());
		// On success the fetched UserInfo replaces the one on the cached HostUser, is saved to the
		// database, and only then is announced with EventBusMsgRefreshUserInfo, so the stored copy
		// is already updated when subscribers react.
		ma.actionHttp.fetchUserDetail(ma.getHostUserId(), new IAsyncHttpResultCallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(Object text) {
				LogUtil.logDebug(TAG, "请求最新的用户数据");
				// This userInfo shadows the method parameter; from here on it is the host user's
				// fresh data, not the liker's.
				UserInfo userInfo = (UserInfo) text;
				HostUser hostUser = ma.getHostUser();
				hostUser.setUserInfo(userInfo);
				FaceMainDatabaseHelper.getHelper(getApplicationContext()).updateHostUser(hostUser);
				EventBus.getDefault().post(new EventBusMsgRefreshUserInfo(userInfo));
			}

			@Override
			public void onFailure(String t, int errorNo) {
				LogUtil.logDebug(TAG, "请求最新的用户数据--失败!!");
			}
		});
	}

	private Intent likeIntent() {
		Intent intent = new Intent(this, MessageGreetingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}



	/**
	 * Invite handler: only the global switch is checked, and the value from event.getTime() serves
	 * as the inviter's user id for both the session check and the fetch.
	 */
	public void onEventMainThread(EventBusMsgFaceTime event) {
		boolean notificationEnable = SettingsManager.getInstance(this).isNotifyEnabled();
		if (!notificationEnable ) {
			return;
		}
		final long userId = event.getTime();
		// 排除进入聊天界面的通知
		long sessionUserId = GDApplication.sessionStartTime;
		if (sessionUserId == userId) {
			return;
		}
		final AccountManager accountManager = AccountManager.getInstance(this);
		// As in the chat handler, the notification waits on this fetch and is skipped on failure;
		// unlike it, nothing is written to ChatStatDatabaseHelper.
		accountManager.fetchUserInfo(userId, true, new IAsyncHttpResultCallback() {
			@Override
			public void onStart() {
				LogUtil.logDebug(TAG, "XmppService receive IM message getUserInfo onStart..");
			}

			@Override
			public void onSuccess(Object result) {
				LogUtil.logDebug(TAG, "XmppService receive IM message getUserInfo onSuccess..");
				UserInfo userInfo = (UserInfo) result;
				showFaceTimeNotification(userInfo);
			}

			@Override
			public void onFailure(String err, int errCode) {
				LogUtil.logDebug(TAG, "XmppService receive IM message getUserInfo onFailure..");
			}
		});

	}
	final void showFaceTimeNotification(UserInfo userInfo) {
		// The id pairs the inviter's id with typeLike; the intent opens ChatMainActivity with the
		// inviter's UserInfo, using NEW_TASK rather than SINGLE_TOP.
		int notificationId = UIUtil.buildNotificationId(userInfo.getUserId(), Constants.NotificationType.typeLike);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.icon);
		builder.setContentTitle(userInfo.getNickName());
		builder.setContentText("邀请你视频");
		Intent intent = new Intent(this, ChatMainActivity.class);
		intent.putExtra("userInfo", userInfo);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		builder.setContentIntent(PendingIntent.getActivity(this, notificationId, intent,
				PendingIntent.FLAG_ONE_SHOT));
		Notification notification = builder.getNotification();
		notification.defaults = Notification.DEFAULT_ALL;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
	 try {
		 notificationManager.notify(notificationId, notification);
	 }catch (Exception e){
		 e.printStackTrace();
	 }
	}

}
