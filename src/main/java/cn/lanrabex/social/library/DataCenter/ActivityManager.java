/*
 * Keeps a list of open activities so they can all be finished at once. getInstance lazily creates
 * one shared instance, and activities enter and leave the list through addActivity and
 * removeActivity.
 */
package cn.lanrabex.social.library.DataCenter;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityManager {
	private static ActivityManager instance = null;
	private List<Activity> activities;

	public ActivityManager() {

		activities = new ArrayList<Activity>();
	}

	public static ActivityManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new ActivityManager();
		}

		return instance;
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/**
	 * Calls finish on each non-null entry but leaves the list as it is; entries leave it only
	 * through removeActivity.
	 */
	public void finishAll() {
		Iterator<Activity> iterator = activities.iterator();

		while (iterator.hasNext()) {
			Activity activity = iterator.next();
			if (activity != null) {
				activity.finish();
			}
		}
	}

}
