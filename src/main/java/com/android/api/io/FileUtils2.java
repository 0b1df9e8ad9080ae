/*
 * File-system helpers that make sure a directory exists, read a file's bytes from a plain path or
 * a content or file URI, write bytes over a file, and pick a non-clashing name in a directory.
 * Most failures are printed or logged rather than thrown, and they show up as false, null or a
 * skipped write.
 */
package com.android.api.io;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;

import com.android.api.d.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils2 {
    private final static String TAG = FileUtils2.class.getSimpleName();

    /**
     * 判断路径文件夹是否存在，存在返回true，不存在创建,创建成功返回true,失败返回false
     * @param path 文件夹路径
     * @return boolean
     */
    public static boolean prepareDir(String path) {
        boolean isSuccess = false;
        // Only paths ending in the separator are handled: "/data/x/" is created or accepted, while
        // "/data/x" returns false without touching the disk.
        if (path.endsWith(File.separator)) {
            File file = new File(path);
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    Logger.debug(TAG, "prepareDir_create folder:" + path + ",result:" + false);
                } else {
                    isSuccess = true;
                    Logger.debug(TAG, "prepareDir_create folder:" + path + ",result:" + true);
                }
            } else {
                isSuccess = true;
                Logger.debug(TAG, "prepareDir_create folder:" + path + ",result:" + true);
            }
        }
        return isSuccess;
    }

    /**
     * 根据路径或Uri(content/file)读取文件内容
     * @param ctx Context
     * @param path 文件路径或Uri
     * @return byte[]
     */
    public static byte[] readFileBytes(Context ctx, String path) {
        byte[] bs = null;
        InputStream in = null;
        try {
            File file = null;
            // A content URI is resolved to a file path through the MediaStore DATA column of its
            // first row; a file URI uses its path part; anything else is treated as a plain path.
            if ("content".equals(Uri.parse(path).getScheme())) {
                ContentResolver resolver = ctx.getContentResolver();
                Cursor cursor = resolver.query(Uri.parse(path), new String[]{ Media.DATA }, null, null, null);
                try {
                    int index = cursor.getColumnIndexOrThrow(Media.DATA);
                    cursor.moveToFirst();
                    file = new File(cursor.getString(index));
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else if ("file".equals(Uri.parse(path).getScheme())) {
                file = new File(Uri.parse(path).getPath());
            } else {
                file = new File(path);
            }
            in = new FileInputStream(file);
            // The array is sized from available() and filled one byte at a time. An exception
            // after this point still returns the partly filled array; an exception before it
            // returns null.
            bs = new byte[in.available()];
            int temp = in.read();
            int i = 0;
            while (-1 != temp) {
                bs[i] = (byte) temp;
                temp = in.read();
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bs;
    }

    public static void writeFileBytes(File file, byte[] content) {
        FileOutputStream out = null;
        try {
            // Null or empty content returns at once and leaves any existing file untouched.
            if (content == null) {
                return;
            }
            if (content.length == 0) {
                return;
            }
            // An existing file is deleted and recreated, and missing parent directories are made,
            // before the bytes are written.
            if (file.exists()) {
                file.delete();
            }
            file.getParentFile().mkdirs();
            file.createNewFile();
            out = new FileOutputStream(file);
            out.write(content);
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 找出path目录下唯一的文件名
     * @param path 目录路径
     * @param name 原文件名
     * @return 不重名的文件名
     */
    public static String getUniqueFileName(String path, String name) {
    	int index = 1;
    	String uniqueName = null;
    	File file = new File(path);
    	if (!file.exists()) {
    		file.mkdirs();
    	}
    	// path is joined to name with no separator added, so it must already end in one.
    	File existFile = new File(path + name);
    	if (existFile.exists()) {
    		// Splits on every dot and treats only the last piece as the extension: "a.b.txt" gives
    		// base "a.b" and type "txt", so "a.b(1).txt", "a.b(2).txt" and so on are tried. A name
    		// with no dot becomes "name(1)".
    		String[] temp = name.split("\\.");
    		String type = "";
    		String fileName = "";
    		int len = temp.length;
    		if (len != 1) {
    			StringBuilder builder = new StringBuilder();
    			for (int i = 0; i < len-1; i++) {
    				if (i > 0) {
    					builder.append('.');
    				}
    				builder.append(temp[i]);
    			}
    			fileName = builder.toString();
    			type = temp[len-1];
    		} else {
    			fileName = name;
    		}
    		// Counts up from 1 and returns the first candidate not present on disk; the file
    		// itself is not created.
    		while (true) {
				String newName = fileName + "(" + index + ")"  + (type.isEmpty() ? "" : "." + type);
				File newFile = new File(path + newName);
				if (!newFile.exists()) {
					uniqueName = newName;
					break;
				} else {
					index++;
				}
			}
    		return uniqueName;
    	} else {
    		return name;
    	}
    }
}
