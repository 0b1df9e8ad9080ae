// Stands in for ShareSDK's WeChat app-extend media object (no registry serves ShareSDK).
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject {
	public String extInfo;
}
