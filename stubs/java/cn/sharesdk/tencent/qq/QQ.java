// Stands in for ShareSDK's QQ platform name (no registry serves ShareSDK).
package cn.sharesdk.tencent.qq;

public class QQ {
	public static final String NAME = "QQ";
}
