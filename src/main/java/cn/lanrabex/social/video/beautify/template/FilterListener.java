/*
 * Callbacks for a filtering job: start with a bitmap, progress updates, finish with an output
 * string, error with a code and message, and cancellation.
 */
package cn.lanrabex.social.video.beautify.template;

import android.graphics.Bitmap;

import java.io.Serializable;

public abstract class FilterListener implements Serializable {

    public abstract void onStart(Bitmap bitmap);

    public abstract void onFinish(String outPut);

    public abstract void onError(int error,String msg);

    public abstract void onProgress(int progress);

    public abstract void onCancle();
}
