/*
 * Runs a two-step sign-in: a navigation request that returns server settings, then a
 * check-password request to the gateway. connect sends the navigation request first and parks its
 * arguments in navParams. onNavResult stores the returned settings, sets navReady and replays
 * those arguments through connectGateway, and after that later connect calls go straight to the
 * gateway. Failures reach the listener through onResult and the password result through
 * onCheckPwdResult, so setListener must be called before connect.
 */
package com.obvalin.teatalk.sync;

import android.content.Context;

import com.dalnetix.request.CheckPwdRequest;
import com.dalnetix.request.NavRequest;
import com.dalnetix.request.PlainCallback;
import com.dalnetix.request.RegisterCallback;
import com.dalnetix.request.SimpleCallback;
import com.android.api.util.device.DeviceUtils;
import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.application.RCSAppContext;
import com.obvalin.teatalk.audiovideo.LocaleManager;
import com.obvalin.teatalk.config.AppDefaults;
import com.obvalin.teatalk.database.dao.ActiveRegionDao;
import com.obvalin.teatalk.preferences.ConfigPreferences;

import java.util.Locale;

public class ConnectionManager implements NavRequest.NavCallback, PlainCallback, RegisterCallback, CheckPwdRequest.CheckPwdCallback, SimpleCallback {
	/**
	 * Holds the connect arguments while navigation is pending; only the latest connect call's
	 * values are kept.
	 */
	private class NavParams {
		String userId;
		String account;
		int loginType;
		String authToken;
		String deviceName;
		String extraInfo;
	}

	private NavParams navParams;

	private ConnectionListener listener;
	/**
	 * Both URLs are chosen by AppDefaults.serverIndex when the object is built.
	 */
	private String navUrl = AppDefaults.navUrls[AppDefaults.serverIndex];
	private String gatewayUrl = AppDefaults.gatewayUrls[AppDefaults.serverIndex];
	private String sessionToken = null;

	private String deviceId = null;
	private int clientType = 0;
	private String deviceInfo = null;
	private boolean navReady = false;
	private String account;

	public ConnectionManager(Context context, int clientType) {
		this.clientType = clientType;

		if (RCSAppContext.getInstance().getSettingManager() != null) {
			// deviceId starts as the stored domain when a setting manager exists, and is replaced
			// by the domain returned from navigation.
			deviceId = RCSAppContext.getInstance().getSettingManager().getStore().getDomain();
		}
		deviceInfo = DeviceUtils.getDeviceInfo(context);
	}

	public interface ConnectionListener {
		void onError(String message);
		void onMessage(long responseCode, String responseMessage, String responseServer, String responseAccount);
	}

	/**
	 * requestId is passed only to the navigation request.
	 */
	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	public void setListener(ConnectionListener listener) {
		this.listener = listener;
	}

	public void connect(String userId, String account, int loginType, String authToken, String deviceName, String extraInfo) {
		if (!navReady) {
			Trace.T("get nav first");
			navParams = new NavParams();
			navParams.userId = userId;
			navParams.account = account;
			navParams.loginType = loginType;
			navParams.authToken = authToken;
			navParams.deviceName = deviceName;
			navParams.extraInfo = extraInfo;
			try {
				NavRequest nav = new NavRequest();
				nav.setCallback(this);
				nav.buildUrl(navUrl, clientVersion, sessionToken, loginType, requestId);
				nav.execute();
			} catch (Exception e) {
				e.printStackTrace();
				// A failure to build or start the request reaches the listener as onError(null).
				onResult(null);
			}
		} else {
			Trace.T();
			connectGateway(userId, account, loginType, authToken, deviceName, extraInfo);
		}
	}

	private void connectGateway(String userId, String account, int loginType, String authToken, String deviceName, String extraInfo) {
		Trace.T(userId + " " + account + " ");
		// clientType is replaced by the login type. The account is kept so onCheckPwdResult can
		// hand it back.
		clientType = loginType;
		this.account = account;
		CheckPwdRequest request = new CheckPwdRequest();
		try {
			// The request goes to the gatewayUrl field; the gateway address from navigation is
			// only saved to preferences.
			request.buildUrl(gatewayUrl, clientVersion, sessionToken, loginType, deviceId, userId, deviceInfo, account, authToken, deviceName, extraInfo);
			request.setCallback(this);
			request.execute();
		} catch (Exception e) {
			e.printStackTrace();
			onResult(null);
		}
	}

	@Override
	public void onResult(String result) {
		listener.onError(result);
	}

	@Override
	public void onNavResult(String gateway, String domain, String smsServer, NavRequest.NavResult navResult) {
		boolean gatewayStarted = false;
		try {
			Trace.T();
			navReady = true;
			deviceId = domain;
			// 设置应用设备域
			ConfigPreferences pref = RCSAppContext.getInstance().getSettingManager().getStore();
			pref.setDomain(domain);
			// 设置短信号码
			pref.setSmsServerNumber(smsServer);
			// 设置服务器地址和端口
			pref.setServerIpEndpoint(gateway);
			// 设置处理结果信息。
			pref.setBaseQrUrl(navResult.title);
			pref.setAppCenterUrl(navResult.album);
			pref.setPwdPattern(navResult.artist);
			pref.setChannelUrl(navResult.cover);
			pref.setDownloadUrl(navResult.genre);
			pref.setDownloadDetailUrl(navResult.year);
			pref.setInviteUrl(navResult.label);
			pref.setFaqUrl(navResult.tag);
			pref.setAgreementUrl(navResult.summary);
			pref.setCrashUrl(navResult.link);
			// 设置区域最新版本信息
			if (navResult.count > 0) {
				pref.setCurrentRegionVersion(navResult.count);
			}
			// The flag is set just before the gateway call. An exception from the preference
			// writes above resets navReady and reports an error, while one from the region updates
			// below is only printed.
			gatewayStarted = true;
			this.connectGateway(navParams.userId, navParams.account, navParams.loginType, navParams.authToken, navParams.deviceName, navParams.extraInfo);
			// Every region is disabled, then each non-empty name is enabled again, so the list
			// replaces the previous set. A null list leaves all regions disabled.
			ActiveRegionDao.disableAll(RCSAppContext.getInstance().getContext().getContentResolver());
			if (navResult.names != null) {
				for (String str : navResult.names) {
					if (str != null && str.length() > 0) {
						ActiveRegionDao.enableRegion(RCSAppContext.getInstance().getContext().getContentResolver(), str);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (!gatewayStarted) {
				navReady = false;
				onResult(null);
			}
		}
	}

	@Override
	public void onCheckPwdResult(long response, String responseMessage, String sessionid) {
		// The session id goes into the third listener argument, together with the account saved by
		// connectGateway.
		listener.onMessage(response, responseMessage, sessionid, account);
	}

	public int getLanguageFlag(ConfigPreferences pref) {
		// Returns 1 when the language for the stored index matches Locale.CHINA's language, zh,
		// and 0 for any other, such as en.
		int langIndex = RCSAppContext.getInstance().getSettingManager().getStore().getLanguageIndex();
		String language = LocaleManager.getInstance().getLanguage2(langIndex);
		if (language.equals(Locale.CHINA.getLanguage())) {
			return 1;
		} else {
			return 0;
		}
	}

	public void setSessionToken(String token) {
		this.sessionToken = token;
	}

	/**
	 * requestId stays 0 until setRequestId is called. clientVersion is sent with both the
	 * navigation and the gateway request.
	 */
	private long requestId = 0;
	private String clientVersion = "1.0.0";
}
