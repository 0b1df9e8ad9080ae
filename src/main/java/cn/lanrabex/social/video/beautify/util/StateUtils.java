/*
 * Holds Properties snapshots for the state codes 10, 20, 30 and 40, either in static fields or in
 * files in the beautify folder, depending on persistToFile. loadState reads one snapshot, and
 * clearAllStates drops all four from whichever store is active.
 */
package cn.lanrabex.social.video.beautify.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 状态转储工具类
 *
 */
public class StateUtils {
    /**
     * There is one slot per supported code; any other code maps to no slot and is ignored by both
     * load and clear.
     */
    private static Properties memoryState10 = null;
    private static Properties memoryState20 = null;
    private static Properties memoryState30 = null;
    private static Properties memoryState40 = null;

    //为true时状态存储在文件中，否则保存在内存中
    private static boolean persistToFile = false;
    /**
     * 加载状态
     */
    public static Properties loadState(int state){
        // The result is null when the file is missing, when reading fails, or, in memory mode,
        // when the slot is empty or the code is unknown.
        Properties properties = null;
        if(persistToFile){
            try {
                File file = new File(getStateFilePath(state));
                if(file.exists()){
                    InputStream in = new FileInputStream(file);
                    try {
                        // On an IOException during load, the catch resets the result to null, so
                        // callers never get a partly filled set.
                        properties = new Properties();
                        properties.load(in);
                    } finally {
                        // The stream is closed even if load throws.
                        in.close();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                properties = null;
            }
        }else{
            switch (state){
                case 10:properties = memoryState10;break;
                case 20:properties = memoryState20;break;
                case 30:properties = memoryState30;break;
                case 40:properties = memoryState40;break;
            }
        }
        return properties;
    }
    /**
     * 状态文件路径
     */
    private static String getStateFilePath(int state){
        // For example, state 20 gives the beautify folder plus "20state", a file with no
        // extension. The call also creates the base folder if it is missing.
        return InitUtil.getBeautifyDir() + String.valueOf(state) + "state";
    }

    /**
     * 清除状态转储
     */
    private static void clearState(int state){
        if(persistToFile){
            File file = new File(getStateFilePath(state));
            if(file.exists()){
                // The result of delete is not checked.
                file.delete();
            }
        }else{
            switch (state){
                case 10:memoryState10 = null;break;
                case 20:memoryState20 = null;break;
                case 30:memoryState30 = null;break;
                case 40:memoryState40 = null;break;
            }
        }
    }

    /**
     * 清除状态转储
     */
    public static void clearAllStates(){
        // Only the store selected by persistToFile is cleared.
        clearState(10);clearState(20);clearState(30);clearState(40);
    }
}
