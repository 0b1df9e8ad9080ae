/*
 * Holds the server endpoints and shared request constants. BASE_URL is read once, when the class
 * is initialized, and every URL is that base joined with a fixed path, so setting the system
 * property later changes no URL. Several names are aliases bound to one value.
 */
package cn.lanrabex.social.library.DataCenter.http;

/**
 * 接口地址。服务器地址取系统属性 social.server，默认本机。
 * 同一个值在各个Impl里用的名字不同，别名指向同一个值。
 */
public class AsynHttpUrl {
	public static final String BASE_URL = System.getProperty("social.server", "http://127.0.0.1:18080");

	/**
	 * A compile-time constant, so classes using it embed the value and must be recompiled if it
	 * changes; ActionHttpImpl.params sends it as ver.
	 */
	public static final String VERSION = "1.0";
	/**
	 * Alias of VERSION, so it also equals "1.0".
	 */
	public static final String API_VERSION = VERSION;
	public static final String apiVersion = VERSION;

	/**
	 * Compared with BaseBean.stat in ActionHttpImpl.request; it is the status in the reply body,
	 * not the HTTP status code.
	 */
	public static final int STAT_SUCCESS = 200;
	/**
	 * Alias, so code testing against SUCCESS or successStat sees the same 200.
	 */
	public static final int SUCCESS = STAT_SUCCESS;
	public static final int successStat = STAT_SUCCESS;

	// 登录
	public static final String URL_LOGIN_BY_MOBILE = BASE_URL + "/user/loginByMobile";
	public static final String URL_LOGIN_AUTO = BASE_URL + "/user/loginAuto";
	public static final String URL_SEND_AUTHCODE = BASE_URL + "/user/sendAuthcode";
	public static final String URL_REGISTER_BY_MOBILE = BASE_URL + "/user/registerByMobile";
	public static final String URL_THIRD_LOGIN = BASE_URL + "/user/thirdLogin";
	public static final String URL_RCLOUD_TOKEN = BASE_URL + "/user/rcloudToken";
	public static final String URL_LOGOUT = BASE_URL + "/user/logout";
	public static final String URL_START_APP = BASE_URL + "/user/startApp";
	// 个人空间
	public static final String URL_UPDATE_USER_INFO = BASE_URL + "/zone/updateUserInfo";
	public static final String URL_UPLOAD_VIDEO = BASE_URL + "/zone/uploadVideo";
	public static final String URL_UPLOAD_FILE = BASE_URL + "/zone/uploadFile";
	public static final String URL_DELETE_VIDEO = BASE_URL + "/zone/deleteVideo";
	public static final String URL_SET_VIDEO_CARD = BASE_URL + "/zone/setVideoCard";
	// 定位结果上传
	public static final String URL_UPLOAD_LOCATION = BASE_URL + "/location/uploadLocation";
	// 动作（穿越：服务器选一个新地点）
	public static final String URL_UPDATE_LOCATION = BASE_URL + "/action/updateLocation";
	public static final String URL_LIKE_USER = BASE_URL + "/action/likeUser";
	public static final String URL_USER_INFO = BASE_URL + "/action/userInfo";
	public static final String URL_USER_VIDEO_LIST = BASE_URL + "/action/userVideoList";
	public static final String URL_FOLLOW_USER = BASE_URL + "/action/followUser";
	public static final String URL_REPORT_USER = BASE_URL + "/action/reportUser";
	public static final String URL_DEFRIEND_USER = BASE_URL + "/action/defriendUser";
	// 聊天
	public static final String SEND_CHAT = BASE_URL + "/chat/sendChat";
	public static final String REQUEST_CALL_STATE = BASE_URL + "/chat/requestCallState";
	public static final String CHANGE_CALL_TYPE = BASE_URL + "/chat/changeCallType";
	public static final String MATCH_CALL_HANGUP = BASE_URL + "/chat/matchCallHangup";
	// 联系人
	public static final String FRIEND_LIST_URL = BASE_URL + "/contact/friendList";
	public static final String NEARBY_USERS_URL = BASE_URL + "/contact/nearbyUsers";
	public static final String FOLLOW_LIST_URL = BASE_URL + "/contact/followList";
	public static final String SEARCH_USERS_URL = BASE_URL + "/contact/searchUsers";
	public static final String HOT_TOPICS_URL = BASE_URL + "/contact/hotTopics";
	public static final String VIDEOS_BY_TYPE_URL = BASE_URL + "/contact/videosByType";
	// 八分钟
	public static final String EIGHT_MIN_ENTER_URL = BASE_URL + "/eightMin/enter";
	public static final String EIGHT_MIN_ROB_URL = BASE_URL + "/eightMin/rob";
	public static final String EIGHT_MIN_EXIT_STAT_URL = BASE_URL + "/eightMin/exitStat";
	public static final String EIGHT_MIN_ROOM_EXIT_STAT_URL = BASE_URL + "/eightMin/roomExitStat";
	public static final String FILTER_IM_CONTENT_URL = BASE_URL + "/eightMin/filterIMContent";
	// 设置
	public static final String feedbackUrl = BASE_URL + "/settings/feedback";
	public static final String alertSettingsUrl = BASE_URL + "/settings/alertSettings";
	public static final String changePasswordUrl = BASE_URL + "/settings/changePassword";
	public static final String appUpdateUrl = BASE_URL + "/settings/appUpdate";
}
