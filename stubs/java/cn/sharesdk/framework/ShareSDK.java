// Stands in for ShareSDK's entry point (a sign-in/share service no registry serves): one Platform
// per name, kept for the process.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public class ShareSDK {
	private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();

	public static void initSDK(Context context) {
	}

	public static synchronized Platform getPlatform(String name) {
		Platform platform = platforms.get(name);
		if (platform == null) {
			platform = new Platform();
			platforms.put(name, platform);
		}
		return platform;
	}

	public static Platform getPlatform(Context context, String name) {
		return getPlatform(name);
	}

	public static void removeCookieOnAuthorize(boolean remove) {
	}

	public static void setPlatformDevInfo(String name, HashMap<String, Object> devInfo) {
	}
}
