/*
 * Media helpers built on mp4parser and VideoConvert. mergeMovies concatenates MP4 files on a
 * background thread: doMergeMovies parses each input, appends all audio tracks into one track and
 * all video tracks into another, and writes the result, falling back to a byte copy for a single
 * input; the outcome reaches MergeMoviesListener on that thread. The picture helpers decode each
 * image to a size near 512 pixels with dimensions rounded down to multiples of 8, apply its EXIF
 * rotation, and pass it to the VideoConvert singleton, which must already exist. cutMovie runs a
 * native crop synchronously.
 */
package com.renrelor.video.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.renrelor.video.jniinterface.VideoConvert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VideoUtils {

    /**
     * Returns at once; the listener is called later on the worker thread, not the caller's.
     */
    public static void mergeMovies(LinkedList<String> inMovies, String outMovie,
            MergeMoviesListener listener) {
        Thread thread = new Thread(new MergeMoviesRunnable(inMovies, outMovie, listener));
        thread.start();
    }

    /**
     * Returns true only when the output file was fully written; every failure logs and returns
     * false.
     */
    private static boolean doMergeMovies(LinkedList<String> inMovies, String outMovie) {
        boolean result = false;
        if (TextUtils.isEmpty(outMovie) || inMovies == null || inMovies.size() == 0) {
            Log.e("VideoUtils", "mergeMovies, parameter is error!!!");
            result = false;
            return result;
        }

        // A single input needs no remuxing, so it is copied byte for byte.
        if (inMovies.size() == 1) {
            result = copyFile(inMovies.get(0), outMovie);
            return result;
        }

        List<Movie> moviesList = new LinkedList<Movie>();
        try {
            // Empty paths are skipped, but one unreadable file aborts the whole merge.
            for (String path : inMovies) {
                if (!TextUtils.isEmpty(path)) {
                    moviesList.add(MovieCreator.build(path));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            moviesList.clear();
            moviesList = null;
            Log.e("VideoUtils", "mergeMovies, MovieCreator.build ioexception: " + e);
            return result;
        }

        List<Track> videoTracks = new LinkedList<Track>();
        List<Track> audioTracks = new LinkedList<Track>();

        // Only tracks with handler "soun" or "vide" are kept; others are dropped. Three clips with
        // one audio and one video track each yield three entries per list in input order, so each
        // appended track plays the clips back to back.
        for (Movie moMovie : moviesList) {
            List<Track> tracks = moMovie.getTracks();
            for (Track t : tracks) {
                if (t.getHandler().equals("soun")) {
                    audioTracks.add(t);
                }
                if (t.getHandler().equals("vide")) {
                    videoTracks.add(t);
                }
            }
        }

        Movie result_mv = new Movie();

        try {
            // Audio is added before video, so the output's track order is fixed regardless of how
            // the inputs order their tracks.
            if (audioTracks.size() > 0) {
                result_mv.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks
                        .size()])));
            }
            if (videoTracks.size() > 0) {
                result_mv.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks
                        .size()])));
            }
        } catch (IOException e) {
            e.printStackTrace();
            result_mv = null;
            Log.e("VideoUtils", "mergeMovies, addTrack ioexception: " + e);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            result_mv = null;
            Log.e("VideoUtils", "mergeMovies, addTrack exception: " + e);
            return result;
        }

        try {
            Container out = new DefaultMp4Builder().build(result_mv);
            if (out != null) {
                File file = new File(outMovie);
                // "rw" creates the file if it is missing; setLength(0) truncates an existing file
                // so no stale bytes remain past the new end.
                RandomAccessFile ram = new RandomAccessFile(file, "rw");
                try {
                    ram.setLength(0);
                    FileChannel fc = ram.getChannel();
                    out.writeContainer(fc);
                    fc.close();
                } finally {
                    ram.close();
                }
            } else {
                Log.e("VideoUtils", "defaultMp4Builder build errorrr!");
                result = false;
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VideoUtils", "mergeMovies, RandomAccessFile exception: " + e);
            return result;
        }

        moviesList.clear();
        moviesList = null;
        videoTracks.clear();
        videoTracks = null;
        audioTracks.clear();
        audioTracks = null;

        result = true;
        return result;
    }

    /**
     * Returns false when oldPath does not exist or any read or write fails; an existing newPath is
     * overwritten.
     */
    private static boolean copyFile(String oldPath, String newPath) {
        boolean result = false;
        try {
            int byteread = 0; // 读取的字节数
            File tf = new File(oldPath);
            if (tf.exists()) {
                InputStream in = new FileInputStream(oldPath);
                try {
                    FileOutputStream fs = new FileOutputStream(newPath);
                    try {
                        // Copies in 1444-byte chunks. Both streams are closed once the loop ends or fails.
                        byte[] buffer = new byte[1444];
                        while ((byteread = in.read(buffer)) != -1) {
                            fs.write(buffer, 0, byteread);
                        }
                    } finally {
                        fs.close();
                    }
                } finally {
                    in.close();
                }
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VideoUtils", "mergeMovies, copy file exception: " + e);
        }

        return result;
    }

    /**
     * Runs on the caller's thread and may create the VideoConvert singleton; the listener receives
     * null when cropping fails.
     */
    public static void cutMovie(Context context, String movie, String outfile, boolean keepImage,
            CutMovieListener listener) {
        VideoConvert convert = VideoConvert.getInstance(context);
        String retFile = convert.cropIn(movie, outfile, keepImage);
        if (listener != null) {
            listener.onCutFinished(retFile);
        }
    }

    /**
     * Needs getInstance(Context) to have run earlier, since getInstance() returns null otherwise.
     * The scene is set up before the environment images are added, and each bitmap is recycled as
     * soon as its add call returns.
     */
    public static void addEnvPictures(ArrayList<String> paths) {
        if (paths != null && paths.size() > 0) {
            Bitmap bitmap = null;
            VideoConvert.getInstance().pictureMovieSetupScene();
            for (String path : paths) {
                bitmap = decodeScaledBitmap(path);
                if (bitmap != null && !bitmap.isRecycled()) {
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    VideoConvert.getInstance().pictureMovieAddEnvPic(bitmap);
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Does not set up the scene itself; paths that fail to decode are skipped.
     */
    public static void addPictures(ArrayList<String> paths) {
        if (paths != null && paths.size() > 0) {
            Bitmap bitmap = null;
            for (String path : paths) {
                bitmap = decodeScaledBitmap(path);
                if (bitmap != null && !bitmap.isRecycled()) {
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    
                    VideoConvert.getInstance().pictureMovieAddPic(bitmap);
                    bitmap.recycle();
                }
            }
        }
    }

    public static void chooseScene(int sceneID) {
        VideoConvert.getInstance().pictureMovieChooseScene(sceneID);
    }
    
    /**
     * Returns null if the file cannot be decoded.
     */
    private static Bitmap decodeScaledBitmap(String path) {
        Bitmap bitmap = null;
        int rotate = readExifRotation(path);
        
        BitmapFactory.Options options = null;
        int targetWidth = 512;
        int targetHeight = 512;
        
        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPreferQualityOverSpeed = true;

        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        // Dimensions are rounded down to multiples of 8, so 1001x700 becomes 1000x696.
        int w = width - width % 8;
        int h = height - height % 8;
        options.inJustDecodeBounds = false;
        // Integer division picks the sample size: 4000x3000 gives min(7, 5) = 5, while anything
        // under 512 on either side gives 0, which is raised to 1.
        int scale = Math.min(w / targetWidth, h / targetHeight);
        scale = scale > 0 ? scale : 1;
        options.inSampleSize = scale;
        bitmap = BitmapFactory.decodeFile(path, options);
        
        // scale
        if (bitmap != null) {

            // Rescaling to the rounded size happens only without subsampling: 1001x700 gets scale
            // 1 and is stretched to 1000x696, while a subsampled image keeps the decoder's
            // dimensions.
            if (scale == 1 && (w != width || h != height)) {
                Bitmap bitmap_scale = null;
                // If scaling fails, the unrounded bitmap is kept.
                try {
                    bitmap_scale = Bitmap.createScaledBitmap(bitmap, w, h, false);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                if (bitmap_scale != null) {
                    bitmap.recycle();
                    bitmap = bitmap_scale;
                }
            }
        }
        // end scale
        
        // rotate
        bitmap = rotateBitmap(bitmap, rotate);
        
        return bitmap;
    }

    /**
     * Missing, flipped or unknown orientation tags, and unreadable files, all give 0.
     */
    private static int readExifRotation(String filePath) {
        int degree = 0;

        try {
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                degree = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
            default:
                degree = 0;
                break;
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }

        return degree;
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees != 0 && bitmap != null) {
            // Exif类型的旋转信息，只有可能是0、90、180、270这四个值，其它值一概视为0处理。
            Bitmap newbitmap = null;
            Matrix m = new Matrix();
            // Rotates about the centre; createBitmap with the matrix sizes the result to the
            // rotated bounds, so 90 and 270 swap width and height.
            m.setRotate(degrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            try {
                newbitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        m, true);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            // The source is recycled only once a rotated copy exists; on failure the unrotated
            // bitmap is returned.
            if (newbitmap != null) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                bitmap = newbitmap;
            }
        }
        return bitmap;
    }

    /**
     * run the method need to new thread
     *
     */
    private static class MergeMoviesRunnable implements Runnable {
        private LinkedList<String> list = null;
        private MergeMoviesListener listener = null;
        private String outputPath = null;
        
        MergeMoviesRunnable(LinkedList<String> inMovies, String outMovie, MergeMoviesListener listener2) {
            // Copies the list, so the caller may change its own list once mergeMovies returns.
            list = new LinkedList<String>(inMovies);
            listener = listener2;
            outputPath = outMovie;
        }
        
        @Override
        public void run() {
            // Runs on the worker thread; the listener gets the output path whatever the result.
            boolean result = VideoUtils.doMergeMovies(list, outputPath);
            if (listener != null) {
                listener.onMergeFinished(outputPath, result);
            }
            list.clear();
            list = null;
        }
    }
    
    public interface MergeMoviesListener {
        public void onMergeFinished(String outPath, boolean result);
    }
    
    public interface CutMovieListener {
        public void onCutFinished(String outPath);
    }
}
