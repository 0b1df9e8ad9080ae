/*
 * Copies a file byte for byte in 1 KB chunks through plain streams. A missing source file does
 * nothing and reports nothing. The destination is created or overwritten by FileOutputStream, and
 * any exception during the copy is only printed, so callers cannot tell whether the copy finished.
 */
package cn.lanrabex.social.library.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 拷贝文件
 */
public class CopyFileUtils {
    public CopyFileUtils() {
    }

    public static void copyFile(String srcFile, String destFile) {
        File file = new File(srcFile);

        if (file.exists()) {
            InputStream fosfrom = null;
            OutputStream fosto = null;
            try {
                fosfrom = new FileInputStream(srcFile);
                fosto = new FileOutputStream(destFile);
                // Each read returns how many bytes were filled, so only those c bytes are written;
                // -1 marks the end of the source.
                byte bt[] = new byte[1024];
                int c;
                while ((c = fosfrom.read(bt)) != -1) {
                    fosto.write(bt, 0, c);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (fosto != null) {
                        fosto.close();
                    }
                    if (fosfrom != null) {
                        fosfrom.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }
    }
}
