/*
 * Holds app-wide values grouped by use: notification type numbers, response code numbers, event
 * code strings, an int array, preference store names and keys, a reply status text mapping, and
 * the file URL scheme prefix. Every field is public static and none is final, so any code can
 * reassign a value at runtime and every reader sees the current value. They are not compile-time
 * constants, so none can be used as a switch case label. The nested classes only group static
 * fields.
 */
package cn.lanrabex.social.library.DataCenter;

import java.util.HashMap;
import java.util.Map;

/**
 * final here applies to the class, which cannot be subclassed; it does not make any field
 * constant.
 */
public final class Constants {
	/**
	 * Public and non-final, so a value assigned at runtime replaces this one for every later
	 * reader.
	 */
	public static String wxAppId = "YOUR_WECHAT_APP_ID";

    /**
     * Four distinct ints, 1 through 4. Because they are not final, any dispatch on them must
     * compare with == in if chains rather than use them as case labels.
     */
    public static class NotificationType {
        public static int typeChat = 1;
        public static int typeSystem = 2;
        public static int typeFollow = 3;
        public static int typeLike = 4;
    }
	
	/**
	 * Each field holds the number written in its name, e.g. code236 is 236, so a reader compares a
	 * response value against these with ==.
	 */
	public static class HttpResponseCode {
		public static int code232 = 232;
		public static int code233 = 233;
		public static int code234 = 234;
		public static int code236 = 236;
		public static int code237 = 237;

	}

    /**
     * Event codes are strings so leading zeros survive: "0101" stored as an int would read back as
     * 101. Each eventCode field name repeats its value, so a code can be found by searching for
     * its digits.
     */
    public static class MaiDian {
        public static String eventCode0101 = "0101";
        public static String eventCode0102 = "0102";
        public static String eventCode0201 = "0201";
        public static String eventCode0202 = "0202";
        public static String eventCode0203 = "0203";
        public static String eventCode0204 = "0204";
        public static String eventCode0205 = "0205";
        public static String eventCode0206 = "0206";
        public static String eventCode0301 = "0301";
        public static String eventCode0302 = "0302";
        public static String eventCode0303 = "0303";
        public static String eventCode0401 = "0401";
        public static String eventCode0402 = "0402";
        public static String eventCode0404 = "0404";
        public static String eventCode0406 = "0406";
        public static String eventCode0408 = "0408";
        public static String eventCode0410 = "0410";
        public static String eventCode0501 = "0501";
        public static String eventCode0502 = "0502";
        public static String eventCode0503 = "0503";
        public static String eventCode0504 = "0504";
        public static String eventCode0505 = "0505";
        public static String eventCode0506 = "0506";
        public static String eventCode0601 = "0601";
        public static String eventCode0602 = "0602";
        public static String eventCode0603 = "0603";
        public static String eventCode0604 = "0604";
        public static String eventCode0605 = "0605";
        public static String eventCode0701 = "0701";
        public static String eventCode0702 = "0702";
        public static String eventCode0703 = "0703";
        public static String eventCode0704 = "0704";
        public static String eventCode0705 = "0705";
        public static String eventCode0706 = "0706";
        /**
         * These four are six digits long and extend the value of eventCode0706 with 01 to 04.
         */
        public static String eventCode070601 = "070601";
        public static String eventCode070602 = "070602";
        public static String eventCode070603 = "070603";
        public static String eventCode070604 = "070604";
        public static String eventCode0707 = "0707";
        public static String eventCode0708 = "0708";
        public static String eventCode0801 = "0801";
        public static String eventCode0802 = "0802";
        public static String eventCode0803 = "0803";
        public static String eventCode0804 = "0804";
        public static String eventCode0805 = "0805";
        public static String eventCode0806 = "0806";
        public static String eventCode0807 = "0807";
        public static String eventCode0901 = "0901";
        public static String eventCode0902 = "0902";
        public static String eventCode0903 = "0903";
        public static String eventCode0904 = "0904";
        public static String eventCode0905 = "0905";
        public static String eventCode1501 = "1501";
        public static String eventCode1503 = "1503";
        public static String eventCode1505 = "1505";
        public static String eventCode1701 = "1701";
        public static String eventCode1702 = "1702";
        public static String eventCode1703 = "1703";
        public static String eventCode1704 = "1704";
        public static String eventCode1707 = "1707";
        public static String eventCode1903 = "1903";
        public static String eventCode1904 = "1904";
        public static String eventCode1905 = "1905";
        public static String eventCode1906 = "1906";
        public static String eventCode1907 = "1907";
        public static String eventCode1908 = "1908";
        public static String eventCode1909 = "1909";
        public static String eventCode2002 = "2002";
        public static String eventCode2004 = "2004";
        public static String eventCode2005 = "2005";
        public static String eventCode2006 = "2006";
        public static String eventCode2007 = "2007";
        public static String eventCode2009 = "2009";
        public static String eventCode2010 = "2010";
        public static String eventCode2011 = "2011";
        public static String eventCode2101 = "2101";
        public static String eventCode2103 = "2103";
        public static String eventCode2104 = "2104";
        public static String eventCode2105 = "2105";
        public static String eventCode2106 = "2106";
        public static String eventCode2201 = "2201";
        public static String eventCode2202 = "2202";
        public static String eventCode2203 = "2203";
        public static String eventCode2204 = "2204";
        public static String eventCode2205 = "2205";
        public static String eventCode2206 = "2206";
        public static String eventCode2207 = "2207";
        public static String eventCode2208 = "2208";
        public static String eventCode2301 = "2301";
        public static String eventCode2302 = "2302";
        public static String eventCode2303 = "2303";
        public static String eventCode2304 = "2304";
        public static String eventCode2401 = "2401";
        public static String eventCode2402 = "2402";
        public static String eventCode2403 = "2403";
        public static String eventCode2501 = "2501";
        public static String eventCode2701 = "2701";
        public static String eventCode2702 = "2702";
        public static String eventCode2703 = "2703";
        public static String eventCode2704 = "2704";
        public static String eventCode2705 = "2705";
        public static String eventCode2706 = "2706";
        public static String eventCode2707 = "2707";
        public static String eventCode2708 = "2708";
        public static String eventCode2710 = "2710";
        public static String eventCode2713 = "2713";
        public static String eventCode2801 = "2801";
        public static String eventCode2802 = "2802";
        public static String eventCode2803 = "2803";
        public static String eventCode2804 = "2804";
        public static String eventCode2901 = "2901";
        public static String eventCode2902 = "2902";
        public static String eventCode2903 = "2903";
        public static String eventCode2904 = "2904";
        public static String eventCode2905 = "2905";
        public static String eventCode2906 = "2906";
        public static String eventCode2911 = "2911";
        public static String eventCode3001 = "3001";
        public static String eventCode3002 = "3002";
        public static String eventCode3003 = "3003";
        public static String eventCode3004 = "3004";
        public static String eventCode3005 = "3005";
        public static String eventCode3101 = "3101";
        public static String eventCode3106 = "3106";
        public static String eventCode3401 = "3401";
        public static String eventCode3402 = "3402";
        public static String eventCode3403 = "3403";
        public static String eventCode3404 = "3404";
        public static String eventCode3405 = "3405";
        public static String eventCode3406 = "3406";
        public static String eventCode3407 = "3407";
        public static String eventCode3408 = "3408";
        public static String eventCode3409 = "3409";
        public static String eventCode3410 = "3410";
        public static String eventCode3411 = "3411";
        public static String eventCode3412 = "3412";
        public static String eventCode3413 = "3413";
        public static String eventCode3414 = "3414";
        public static String eventCode3501 = "3501";
        public static String eventCode3502 = "3502";
        public static String eventCode3503 = "3503";
        public static String eventCode3504 = "3504";
        public static String eventCode3505 = "3505";
        public static String eventCode3506 = "3506";
        /**
         * Named events whose string value equals the field name, e.g. BLOCK_SUCCESS holds
         * "BLOCK_SUCCESS". They are in ASCII order, which puts passwordChangeSuccess, the one
         * camel-case name, last.
         */
        public static String BLOCK_SUCCESS = "BLOCK_SUCCESS";
        public static String CONTACT_SEARCH = "CONTACT_SEARCH";
        public static String FOLLOW_SUCCESS = "FOLLOW_SUCCESS";
        public static String ITEM_CLICK = "ITEM_CLICK";
        public static String LIKE_SUCCESS = "LIKE_SUCCESS";
        public static String OPEN_DRAFT_BOX = "OPEN_DRAFT_BOX";
        public static String OPEN_PROFILE = "OPEN_PROFILE";
        public static String OPEN_SETTINGS = "OPEN_SETTINGS";
        public static String REPORT_SUCCESS = "REPORT_SUCCESS";
        public static String SEND_MESSAGE = "SEND_MESSAGE";
        public static String VIDEO_CARD_REPLAY = "VIDEO_CARD_REPLAY";
        public static String VIDEO_MORE = "VIDEO_MORE";
        public static String VIDEO_MORE_DELETE = "VIDEO_MORE_DELETE";
        public static String VIDEO_MORE_FIRST_OPTION = "VIDEO_MORE_FIRST_OPTION";
        public static String VIDEO_PLAY = "VIDEO_PLAY";
        public static String passwordChangeSuccess = "passwordChangeSuccess";
    }

    public static class HeadResource{
        /**
         * Eighty values, so valid indexes run from 0 to 79 and any other index throws
         * ArrayIndexOutOfBoundsException. Neither the array reference nor its elements are final,
         * so a change made by any code is seen by all readers.
         */
        public static int[] headResourceIds = {2130837665, 2130837794,
                2130837676, 2130837805,
                2130837687, 2130837816,
                2130837698, 2130837827,
                2130837700, 2130837829,
                2130837701, 2130837830,
                2130837702, 2130837831,
                2130837703, 2130837832,
                2130837704, 2130837833,
                2130837666, 2130837795,
                2130837667, 2130837796,
                2130837668, 2130837797,
                2130837669, 2130837798,
                2130837670, 2130837799,
                2130837671, 2130837800,
                2130837672, 2130837801,
                2130837673, 2130837802,
                2130837674, 2130837803,
                2130837675, 2130837804,
                2130837677, 2130837806,
                2130837678, 2130837807,
                2130837679, 2130837808,
                2130837680, 2130837809,
                2130837681, 2130837810,
                2130837682, 2130837811,
                2130837683, 2130837812,
                2130837684, 2130837813,
                2130837685, 2130837814,
                2130837686, 2130837815,
                2130837688, 2130837817,
                2130837689, 2130837818,
                2130837690, 2130837819,
                2130837691, 2130837820,
                2130837692, 2130837821,
                2130837693, 2130837822,
                2130837694, 2130837823,
                2130837695, 2130837824,
                2130837696, 2130837825,
                2130837697, 2130837826,
                2130837699, 2130837828};
    }

	/**
	 * Names of two preference stores, account and settings; which of the keys below goes into
	 * which store is decided by the code that reads and writes them.
	 */
	public static String accountPrefsName = "account";
	public static String settingsPrefsName = "settings";

	/**
	 * The stored key is the string value, not the field name, and the two differ in places.
	 * keyNearIsFinish holds "nearIsfinish" with a lower-case f, so code must go through the field
	 * rather than retype the name, or it reads a different entry.
	 */
	public static String keyIsGetContactsFirst = "isGetContactsFirst";
	public static String keyIsLogin = "isLogin";
	public static String keyLoginType = "loginType";
	public static String keyIsSavePassword = "isSavePassword";
    public static String keyIsLoginConflict = "isLoginConflict";
    public static String keyUserId = "userId";
    public static String keyUserToken = "userToken";
    public static String keyRongCloudToken = "rongCloudToken";
    public static String keyLastLoginMobile = "lastLoginMobile";
    public static String keyPassword = "password";
    public static String keyCurrLongitude = "currLongitude";
    public static String keyCurrLatitude = "currLatitude";
    public static String keyCuanLongitude = "cuanLongitude";
    public static String keyCuanLatitude = "cuanLatitude";
    public static String keyShowShareTips = "showShareTips";
    public static String keyMessageAlert = "messageAlert";
    public static String keySessionAlert = "sessionAlert";
    public static String keyFollowAlert = "followAlert";
    public static String keyLikeAlert = "likeAlert";
    public static String keyIsEightMinsFirst = "isEightMinsFirst";
	public static String keyIsChatFirst = "isChatFirst";
	public static String keyIsJoinFirst = "isJoinFirst";
    public static String keyNearData = "nearData";
    public static String keyNearBegin = "nearBegin";
    public static String keyNearIsFinish = "nearIsfinish";
    public static String keyUpdateTime = "updateTime";

	/**
	 * Maps one reply status text to another. The static block fills it once, when the class is
	 * first loaded. get returns null for any text that is not a key, so readers need a fallback.
	 * Two keys share one value, so the map cannot be inverted to recover the original text.
	 */
	public static Map<String, String> replyStatusMap = new HashMap<String, String>();
	static {
		// HashMap iteration does not follow this insertion order.
		replyStatusMap.put("对方已拒绝", "已拒绝");
		replyStatusMap.put("已取消", "对方已取消");
		replyStatusMap.put("对方无应答", "对方已取消");
	}
	public static String fileUrlPrefix = "file://";
}
