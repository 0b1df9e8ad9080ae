/*
 * Global runtime switches; GDApplication installs CrashHandler only when enableCrashHandler is
 * true.
 */
package cn.lanrabex.social.library.DataCenter;

public class Config {
    public static boolean enableCrashHandler = false;
    public static int retryLimit = 3;
}
