// Stands in for ShareSDK's Sina Weibo platform name (no registry serves ShareSDK).
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
	public static final String NAME = "SinaWeibo";
}
