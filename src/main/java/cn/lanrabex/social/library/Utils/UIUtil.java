/*
 * Holds UI helpers for network checks, the app update flow, APK install, version name and
 * notification ids. Both public update checks go through requestUpdateCheck, which is guarded by
 * the static updating flag and asks SettingsManager's http client. When an update is found, the
 * dialog's confirm button calls downloadOrInstall. That method either opens an APK already at the
 * target path or queues a DownloadManager download to that same path. Only the manual check
 * reports "already latest" or a failure message.
 */
package cn.lanrabex.social.library.Utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import cn.lanrabex.social.library.DataCenter.ActivityManager;
import cn.lanrabex.social.library.DataCenter.Constants;
import cn.lanrabex.social.library.DataCenter.file.FileManager;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.settings.SettingsManager;
import cn.lanrabex.social.library.DataCenter.system.DeviceInfo;
import cn.lanrabex.social.library.bean.AppUpdateBean;
import cn.lanrabex.social.ui.widget.GAlertDialog;

import com.devspark.appmsg.AppMsg;

import java.io.File;

public class UIUtil {

	/**
	 * Set before the request and cleared in both onSuccess and onFailure. Calls made while a check
	 * is pending return without doing anything.
	 */
	static boolean updating = false;

	/**
	 * 检测网络环境
	 * 
	 * @param activity
	 * @return 有网络返回 true
	 */
	public static boolean checkNetworkAvailable(Activity activity) {
		if (DeviceInfo.isNoNetwork(activity)) {
			AppMsg.makeText(activity, "网络好像不太好",
					AppMsg.STYLE_ALERT).show();
			return false;// 没网络
		}

		else {
			return true;// 有网络
		}

	}

	/**
	 * 手动检查新版本
	 */
	public static void checkForUpdate(Activity activity) {
		requestUpdateCheck(activity, true);
	}

	/**
	 * 静默更新
	 */
	public static void checkForUpdateSilently(Activity activity) {
		requestUpdateCheck(activity, false);
	}

	/**
	 * 通过HTTP方式得到更新信息
	 */
	private static void requestUpdateCheck(final Activity activity,
			final boolean showDialog) {

		if (updating)
			return;

		updating = true;
		// The result handed to onSuccess is cast to AppUpdateBean, so the http layer must deliver
		// that type for this callback.
		SettingsManager.getInstance(activity).http.checkAppUpdate(
				1, getVersionName(activity),
				new IAsyncHttpResultCallback() {

					@Override
					public void onSuccess(Object result) {
						updating = false;

						// The check time is stored before the result is examined, so a "no update"
						// answer also counts as a check.
						activity.getSharedPreferences(Constants.settingsPrefsName, 0)// 记录当前检查更新的时间
								.edit()
								.putLong(Constants.keyUpdateTime, System.currentTimeMillis())
								.apply();

						AppUpdateBean bean = (AppUpdateBean) result;

						if (bean.isHasUpdate()) {// 有新版本

							final String description = bean.getDescription();
							final String softUrl = bean.getSoftUrl();
							final String softVer = bean.getSoftVer();

							if (bean.isMustUpdate()) {// 强制更新

								// Overwrites the time written just above with 0, so a forced
								// update leaves no record of this check.
								activity.getSharedPreferences(Constants.settingsPrefsName, 0)
										.edit()
										.putLong(Constants.keyUpdateTime, 0L) // 强制更新不记录检查时间
										.apply();

								// This dialog cannot be dismissed. Both buttons end in finishAll;
								// the positive one first starts the download or install.
								new GAlertDialog.Builder(activity)
										.setTitle("检测到新版本")
										.setSubTitle("版本" + softVer)
										.setMessage(description)
										.setCancelable(false)// 不能取消
										.setNegativeButton("退出",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														ActivityManager.getInstance(
																(Context)activity)
																.finishAll();
													}
												})
										.setPositiveButton("立即更新",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface arg0,
															int arg1) {
														downloadOrInstall(
																activity,
																softUrl);
														// finishAll runs as soon as downloadOrInstall
														// returns, which for a new download only means the
														// request has been queued.
														ActivityManager.getInstance(
																(Context)activity)
																.finishAll();
													}
												}).show();
							} else {// 不强制更新
								// For an optional update, a null listener on the cancel button
								// just closes the dialog.
								new GAlertDialog.Builder(activity)
										.setTitle("检测到新版本")
										.setSubTitle("版本" + softVer)
										.setMessage(description)
										.setNegativeButton("取消", null)
										.setPositiveButton("立即更新",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface arg0,
															int arg1) {
														downloadOrInstall(
																activity,
																softUrl);
													}
												}).show();
							}
						} else// 没有更新时，只在手动检查时提示
						if (showDialog)
							Toast.makeText(activity, "当前已经是最新版本", Toast.LENGTH_SHORT)
									.show();
					}

					@Override
					public void onStart() {
					}

					@Override
					public void onFailure(String strMsg, int errorNo) {
						// Resetting the flag on failure lets a later check run. onStart above does
						// nothing.
						updating = false;
						if (showDialog)
							AppMsg.makeText(activity,
									strMsg,
									AppMsg.STYLE_ALERT).show();
					}
				});
	}

	/**
	 * 如果文件已存在，直接安装，否则下载
	 */
	static void downloadOrInstall(
			Activity activity, String downloadUrl){

		// The file name comes from FileManager.getPathSuffix applied to the URL. The same URL
		// therefore maps to the same file in the APK directory, and a later tap finds that file
		// and installs it instead of downloading again.
		File apkFile = new File(FileManager.getInstance().getApkDir() + FileManager.getPathSuffix(downloadUrl));

		if (apkFile != null && apkFile.exists()) {
			//直接安装
			installApk(activity, apkFile);
		} else {
			//下载
			DownloadManager downloadManager = (DownloadManager) activity.getSystemService(
					Context.DOWNLOAD_SERVICE);
			Uri uri = Uri.parse(downloadUrl);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			// Both Wi-Fi and mobile data are allowed. The download is hidden from the Downloads UI
			// and written straight to apkFile, the path checked above.
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI |
					DownloadManager.Request.NETWORK_MOBILE);
			request.setVisibleInDownloadsUi(false);
			request.setDestinationUri(Uri.fromFile(apkFile));

			downloadManager.enqueue(request);
		}
	}

	private static void installApk(Activity activity, File file){
		Intent intent = new Intent();
		// The NEW_TASK flag and the package-archive MIME type hand the file URI to whatever
		// activity handles APK views.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		/**设置intent的Action属性 */
		intent.setAction(Intent.ACTION_VIEW);
		/**设置intent的data和Type属性。 */
		Uri uri = Uri.fromFile(file);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		/**跳转 */
		activity.startActivity(intent);
	}

	/**
	 * 获取版本名称
	 *
	 * @return 版本名称，获取失败返回空字符串
	 */
	public static String getVersionName(Context context) {
		// Any exception from the package lookup is swallowed, so the method returns the empty
		// string instead of failing.
		String version = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info;
			info = pm.getPackageInfo(context.getPackageName(), 0);

			if (info != null) {
				if (info.versionName != null
						&& info.versionName.length() > 0) {
					version = info.versionName;
				}
			}
		} catch (Exception e) {

		}
		return version;
	}

	/**
	 * 取消通知
	 */
	public static void cancelNotification(Context context, long messageId, int type){
		NotificationManager notificationManager =
				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is rebuilt from messageId and type, so this cancels only a notification that was
		// posted under buildNotificationId(messageId, type).
		notificationManager.cancel(buildNotificationId(messageId, type));
	}

	public static int buildNotificationId(long messageId, int type){
		StringBuffer buffer = new StringBuffer();
		// Joins the decimal digits instead of adding them: messageId 123 and type 4 give 1234.
		// When the joined number exceeds Integer.MAX_VALUE, MAX_VALUE is subtracted and the result
		// cast to int. For example, 3000000000 and 1 give 30000000001 − 2147483647 = 27852516354,
		// which the cast reduces to 2082712578. A negative type produces text like "5-1", and
		// Long.valueOf then throws NumberFormatException.
		buffer.append(messageId).append(type);
		if(Long.valueOf(buffer.toString()) > Integer.MAX_VALUE){
			return  (int)(Long.valueOf(buffer.toString()) - Integer.MAX_VALUE);
		}else {
			return Integer.valueOf(buffer.toString());
		}
	}
}
