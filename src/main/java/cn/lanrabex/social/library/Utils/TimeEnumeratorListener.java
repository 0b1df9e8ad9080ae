/*
 * Callbacks: tellTime for TimeEnumerator's per-second tick, and getBitmap for a bitmap with its
 * timestamp.
 */
package cn.lanrabex.social.library.Utils;

import android.graphics.Bitmap;

public interface TimeEnumeratorListener {
	void tellTime();
	void getBitmap(Bitmap bitmap,long timeStamp);

}
