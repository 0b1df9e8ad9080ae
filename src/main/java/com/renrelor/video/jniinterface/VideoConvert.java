/*
 * Process-wide singleton over the native "convert" library, covering three areas: file cropping, a
 * picture-movie scene built from bitmaps, and a native audio engine. Playback of a file path goes
 * through PlayAudioUtils, and mVideoState records the last requested state. audioDataCallback,
 * sendMultiMediaStatusMessage and updatePhotoMovieProcessingPercent forward data and progress
 * either to PlayAudioUtils or to the listener registered by the most recent playVideo or
 * pictureMovieGenerateScene call.
 */
package com.renrelor.video.jniinterface;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import com.renrelor.video.utils.PlayAudioUtils;

public class VideoConvert {

    private static final String TAG = "VideoConvert";
    public static final int VIDEO_STATE_IDLE = 0;
    public static final int VIDEO_STATE_PLAYING = 1;
    public static final int VIDEO_STATE_PAUSE = 2;
    public static final int VIDEO_STATE_STOP = 3;

    private static final String FILE_PREFIX = "file://";
    private static final String FILE_CONVERT_PREFIX = "square-";
    
    public static final String ACTION_NOTIFY_AUDIODATA_CHANGE = "audiodata_change";
    public static final String AUDIO_SIZE = "size";
    public static final String AUDIO_DATA = "data";
    
    private Context mcontext;
    private int mVideoState;
    /**
     * volatile so the double-checked lock in getInstance never hands out a reference before the
     * constructor has finished.
     */
    private static volatile VideoConvert gInstance = null;
    
    private PhotoMovieGenerateListener photoMovieListener;
    private VideoStatusListener videolistener;

    public interface VideoStatusListener {
        public void onMultiMediaStatus(int status);
    }

    public interface PhotoMovieGenerateListener {
        public void onProcessingPercent(int percent);
    }

    static {
        // A load failure is only printed, so the class still initialises. Native calls then throw
        // UnsatisfiedLinkError, which the constructor, cropIn and convert catch.
        try {
            System.loadLibrary("convert");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls native register once per instance; if the library failed to load, the error is printed
     * and the instance is still created.
     */
    private VideoConvert(Context context) {
        mcontext = context;
        Log.d(TAG, "native init");
        try {
            register();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        Log.d(TAG, "native init end");
    }

    /**
     * Only the first caller's Context is kept; later calls return the same instance and ignore
     * their argument.
     */
    public static VideoConvert getInstance(Context context) {
        if (gInstance == null) {
            synchronized (VideoConvert.class) {
                if (gInstance == null) {
                    gInstance = new VideoConvert(context);
                }
            }
        }

        return gInstance;
    }

    /**
     * Returns null until getInstance(Context) has run, and again after releaseVideoConvert.
     */
    public static VideoConvert getInstance() {
        return gInstance;
    }

    /**
     * Only drops the static reference; the next getInstance(Context) builds a new instance and
     * calls register again.
     */
    public void releaseVideoConvert() {
        gInstance = null;
    }

    /**
     * Returns the plain path of the cropped file, or null when either argument is empty, src_path
     * has no dot, the native call fails, or no output file exists afterwards.
     */
    public String cropIn(String src_path, String dest_path, boolean is_save_jpg) {
        String dest_file_name = null;
        if (!TextUtils.isEmpty(src_path) && !TextUtils.isEmpty(dest_path)) {
            try {
                String file_orig = FILE_PREFIX + src_path;
                // The prefix has no dot, so this really tests whether src_path contains one
                // anywhere, directories included.
                if (!file_orig.contains(".")) {
                    Log.e(TAG, "file name error!");
                    return dest_file_name;
                }

                String f_name = src_path.substring(src_path.lastIndexOf('/') + 1);
                f_name = FILE_CONVERT_PREFIX + f_name;

                // file:///file/path/name
                String ind = dest_path.contains(".") ? dest_path.substring(0,
                        dest_path.lastIndexOf('/')) : dest_path;

                String file_dest = FILE_PREFIX + ind + "/" + f_name;

                Log.d(TAG, "native crop, fileOrig = " + file_orig + ", fileDest: " + file_dest);
                crop(file_orig, file_dest, is_save_jpg);
                if (new File(file_dest.substring(FILE_PREFIX.length())).exists())
                    dest_file_name = file_dest.substring(FILE_PREFIX.length());
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return dest_file_name;
    }

    public String convert(String vpath, int w, int h, int w_off, int h_off) {
        String dest_file_name = null;
        if (w > 0 && h > 0 && !TextUtils.isEmpty(vpath) && w_off >= 0 && h_off >= 0) {
            try {
                String file_orig = FILE_PREFIX + vpath;
                if (!file_orig.contains(".")) {
                    Log.e(TAG, "file name error!");
                    return dest_file_name;
                }

                int ind = vpath.lastIndexOf('/') + 1;
                String f_name = vpath.substring(ind);
                f_name = FILE_CONVERT_PREFIX + f_name;

                String file_dest = FILE_PREFIX + vpath.substring(0, ind) + f_name;
                Log.d(TAG, "native convert, fileOrig = " + file_orig + ", fileDest: " + file_dest
                        + ", w: " + w + ", h: " + h + ", w_off: " + w_off + ", h_off: " + h_off);
                return file_dest;
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return dest_file_name;
    }

    /**
     * Replaces any earlier status listener, then hands url to PlayAudioUtils, which plays it on a
     * new thread.
     */
    public void playVideo(String url, VideoStatusListener listener) {
        videolistener = listener;
        mVideoState = VIDEO_STATE_PLAYING;
        PlayAudioUtils.playAudio(mcontext, url);
    }

    public void pauseVideo() {
        mVideoState = VIDEO_STATE_PAUSE;
        PlayAudioUtils.pauseAudio();
    }

    public void resumeVideo() {
        mVideoState = VIDEO_STATE_PLAYING;
    }
    
    public void stopVideo() {
        mVideoState = VIDEO_STATE_STOP;
        PlayAudioUtils.stopAudio();
    }

    public int getVideoState() {
        return mVideoState;
    }

    public void surface_create(int w, int h, int x_dpi, int y_dpi) {}

    public void surface_draw() {}

    public void surface_destroy() {}

    public static void audioDataCallback(byte[] data, int size) {
        PlayAudioUtils.pushAudioData(data, size);
    }

    /**
     * Does nothing, state included, when no listener is registered; otherwise marks the state
     * stopped before notifying.
     */
    public void sendMultiMediaStatusMessage(int status) {
        if (videolistener != null) {
            mVideoState = VIDEO_STATE_STOP;
            videolistener.onMultiMediaStatus(status);
        }
    }

    // picture movie
    public void pictureMovieSetupScene() {
        setup_scene();
    }

    public void pictureMovieAddPic(Bitmap bitmap) {
        add_usr_texture(bitmap);
    }

    public void pictureMovieAddEnvPic(Bitmap bitmap) {
        add_env_texture(bitmap);
    }

    public void pictureMovieChangeSize(int w, int h) {
        setup_viewport_size(w, h);
    }
    
    public void pictureMovieChooseScene(int num) {
        choose_scene(num);
    }
    
    public void pictureMoviePlayScene() {
        play_scene();
    }

    public void pictureMovieGenerateScene(String path, String out_name, PhotoMovieGenerateListener listener) {
        photoMovieListener = listener;
        generate_scene_movie(path, out_name);
    }

    public void pictureMovieDestroyScene() {
        destroy_scene();
    }

    public static class VideoInfo {}

    /**
     * The fraction is truncated, so 42.9 is reported as 42.
     */
    public void updatePhotoMovieProcessingPercent(float percent) {
        if (photoMovieListener != null) {
            photoMovieListener.onProcessingPercent((int) percent);
        }
    }

    public void resignedActive() {
        resigned_active();
    }

    public void becameActive() {
        became_active();
    }
    
    
    //audio
    public void audioInit() {
        create_opensl_engine();
    }
    
    /**
     * Silently ignores a null manager or an empty path; otherwise sets the source before switching
     * the player on.
     */
    public void audioPlay(AssetManager mgr, String path) {
        if (mgr == null || TextUtils.isEmpty(path)) {
            return;
        }
        
        setup_audio_url(mgr, path);
        set_player_status(true);
    }
    
    public void audioStop() {
        set_player_status(false);
    }
    
    public void audioRelease() {
        destroy_opensl_engine();
    }


    native void setup_viewport_size(int w, int h);

    native void setup_scene();

    native void play_scene();
    
    native void choose_scene(int num);

    native void generate_scene_movie(String cfg_full_name, String path);

    native void destroy_scene();

    native void add_usr_texture(Object bmp);

    native void add_env_texture(Object bmp);

    static native void register();

    static native void unregister();

    native void resigned_active();

    native void became_active();

    native void crop(String fileOrig, String fileDest, boolean is_save_jpg);
    
    public static native int setup_audio_url(Object mgr, String url);
    
    public static native int set_player_status(boolean status);
    
    public static native void create_opensl_engine();
    
    public static native void destroy_opensl_engine();
}
