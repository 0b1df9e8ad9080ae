/*
 * Process-wide holder for the current activity and context, reached through a lazily created
 * single instance, plus a helper that builds and creates the effect output folder on external
 * storage. AudioEffect and FilterEffect read the context from here to create players and GPU
 * images, so it should be set before those calls.
 */
package cn.lanrabex.social.video.beautify.model;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;

public class VideoBeautifyContext {

    private static VideoBeautifyContext instance;

    private Activity activity;

    private Context context;

    public static VideoBeautifyContext getInstance()
    {
        if (instance == null)
        {
            instance = new VideoBeautifyContext();
        }
        
        return instance;
    }

    public Context getContext()
    {
        return this.context;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public Activity getActivity()
    {
        return this.activity;
    }

    public void setActivity(Activity activity)
    {
        this.activity = activity;
    }
    
    /**
     * Builds the path external storage root / face / effectout, creating any missing parent
     * folders, and returns the path whether or not mkdirs succeeded.
     */
    public static String getEffectOutputDir() {
		String outPut = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath())
				.append(File.separator).append("face").append(File.separator).append("effectout").toString();
		File file = new File(outPut);
		if(!file.exists()){
			file.mkdirs();
		}
		return outPut;
	}
}
