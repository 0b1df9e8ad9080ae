/*
 * Supplies one lazily built bus through double-checked locking; this getDefault hides the
 * superclass's, so posters and subscribers must both use this one.
 */
package cn.lanrabex.social.library.DataCenter.eventbus.core;

/**
 * greenrobot EventBus 2.x，订阅者以 onEventMainThread 等方法名接收事件
 */
public class EventBus extends de.greenrobot.event.EventBus {

	private static volatile EventBus defaultInstance;

	public static EventBus getDefault() {
		if (defaultInstance == null) {
			synchronized (EventBus.class) {
				if (defaultInstance == null) {
					defaultInstance = new EventBus();
				}
			}
		}
		return defaultInstance;
	}
}
