/*
 * Uploads a longitude and latitude, reusing ActionHttpImpl.params and request, so the form also
 * carries ver, userId and userToken and a success yields a Location parsed from the whole content.
 */
package cn.lanrabex.social.library.DataCenter.account;

import cn.lanrabex.social.library.DataCenter.http.AsynHttpUrl;
import cn.lanrabex.social.library.DataCenter.http.IAsyncHttpResultCallback;
import cn.lanrabex.social.library.DataCenter.http.core.RequestParams;
import cn.lanrabex.social.library.bean.Location;

/**
 * 定位结果上传
 */
class LocationHttpImpl {

	public static void uploadLocation(long userId, String userToken, double longitude, double latitude, IAsyncHttpResultCallback callback) {
		RequestParams params = ActionHttpImpl.params(userId, userToken);
		params.put("longitude", String.valueOf(longitude));
		params.put("latitude", String.valueOf(latitude));
		// Same form and result as ActionHttpImpl.updateLocation; only the endpoint differs.
		ActionHttpImpl.request(AsynHttpUrl.URL_UPLOAD_LOCATION, params, null, Location.class, callback);
	}
}
