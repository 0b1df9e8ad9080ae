// Stands in for ShareSDK's WeChat media message (no registry serves ShareSDK).
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {
	public Object mediaObject;
}
