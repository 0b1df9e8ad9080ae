/*
 * Installs a process-wide uncaught-exception handler that writes a crash report file into a given
 * directory and then ends the process with System.exit(0). The file name joins the "android_"
 * prefix, a fixed "1.0.0" part, the last part of a version string, the user's normalized phone
 * number and a timestamp, and ends in ".crash". The report holds a header, with user and device
 * details when a self contact exists, followed by the stack trace.
 */
package com.obvalin.teatalk.crash;

import android.os.Build;

import com.obvalin.teatalk.application.RCSAppContext;
import com.obvalin.teatalk.config.AppDefaults;
import com.obvalin.teatalk.contact.Contact;
import com.obvalin.teatalk.util.NumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashReporter {

    /**
     * 退出处理
     */
    private static Thread.UncaughtExceptionHandler exitHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {

            System.exit(0);
        }
    };

    /**
     * 时间格式化
     */
    public static String formatTime(long time) {
        // Fourteen digits, year first, in the default time zone, so the file names sort by time. A
        // new formatter is built per call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time));
    }

    /**
     * 安装处理器
     *
     * @param strDir
     *            crash文件存放路径
     * @param strVersion
     *            版本号
     */
    public static void installHandler(final String strDir, final String strVersion) {
        // Replaces any earlier default handler without calling it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable ex) {
                ex.printStackTrace();
                // 发生异常的逻辑
                if (strDir == null) {
                    // Without a directory nothing is written and the process ends at once.
                    System.exit(0);
                    return;
                }
                String phoneText = "";
                // Requires RCSAppContext.initialize to have run; otherwise getInstance() returns
                // null and this call throws.
                Contact mSelfContact = RCSAppContext.getInstance().getSelfContact();
                if (mSelfContact != null) {
                    String region = RCSAppContext.getInstance().getSettingManager().getStore().getCountryCode();
                    phoneText = NumberUtils.normalizeNumber(mSelfContact.getFormattedMobileNum(), region);
                    if (phoneText == null) {
                        // With no number the name has an empty field, e.g.
                        // "android_1.0.0_0609__<time>.crash".
                        phoneText = "";
                    }
                }

                String strabc = strDir;
                File file = new File(strabc);
                if (!file.exists()) {
                    file.mkdirs();
                }
                String strTimeNew = formatTime(System.currentTimeMillis());

                String strTemp = "1.0.5.0609";
                // Takes the text after the last dot, so "1.0.5.0609" gives "0609".
                String strVersionText = strTemp.substring(strTemp.lastIndexOf(".") + 1);
                String strFileTime = formatTime(System.currentTimeMillis());
                String strFile = new StringBuilder(strabc).append("/android_").append("1.0.0").append("_")
                        .append(strVersionText).append("_").append(phoneText).append("_").append(strFileTime)
                        .append(".crash").toString();
                File errFile = new File(strFile);
                if (!errFile.exists()) {
                    try {
                        errFile.createNewFile();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                PrintWriter pw = null;
                try {
                    // PrintWriter(String) creates or truncates the file; if it cannot be opened
                    // the process exits without a report.
                    pw = new PrintWriter(strFile);
                } catch (FileNotFoundException e2) {
                    System.exit(0);
                    return;
                }
                // The header uses the strVersion argument, while the file name uses the fixed
                // version string.
                String strTime = String.format("crashed by uncaught exception at " + strTimeNew
                        + ", version is " + strVersion + ", thread: %s\r\n", t.getName());
                String currentUserInfo = "";
                if (mSelfContact != null) {
                    currentUserInfo = "env=" + AppDefaults.ENV + " phonenum=" + mSelfContact.getFormattedMobileNum() + " name="
                            + mSelfContact.getDisplayName() + " uid="
                            + mSelfContact.getUserId() + " manufacturer=" + Build.MANUFACTURER
                            + " device=" + Build.MODEL + " content=" + strTime;
                } else {
                    currentUserInfo = strTime;
                }
                pw.write(currentUserInfo);
                ex.printStackTrace(pw);
                pw.flush();
                pw.close();
                System.exit(0);
                return;
            }
        });
    }

}
