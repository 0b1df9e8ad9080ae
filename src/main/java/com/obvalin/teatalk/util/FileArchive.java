/*
 * Holds the path of a zip archive and offers two operations around it. loadMessages reads a whole
 * index file and parses it as one CinMessage. From headers 1, 2 and 3 it takes a remote id, a
 * thumbnail name and a refer path, stores the thumbnail path for that emoticon package, and turns
 * each message body into a TransferTask. extractZip unpacks the archive at archivePath into a
 * target directory, one entry at a time.
 */
package com.obvalin.teatalk.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;
import com.android.api.io.FileUtils2;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.config.AppConfig;
import com.obvalin.teatalk.database.dao.EmoticonPackageDao;
import com.obvalin.teatalk.conversation.TransferTask;

public class FileArchive {
    String archivePath;
    
    public FileArchive(String archivePath) {
        this.archivePath = archivePath;
    }
    
    /**
     * Reads the index file and builds transfer tasks from its messages
     * @param messagesPath
     */
    public List<TransferTask> loadMessages(String messagesPath, String targetUri) {
        File indexFile = new File(messagesPath);
        
        List<TransferTask> messages = null;
        
        // Returns null, not an empty list, when the file is missing or cannot be read; a message
        // with no bodies yields an empty list.
        if (!indexFile.exists()) return messages;
        
        byte[] buffer = new byte[4096];
        int length = 0;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(indexFile);
            // The file is read fully in 4096-byte chunks before parsing, since the parser takes a
            // single byte array.
            while ((length = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return messages;
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        CinMessage oriMsg = CinMessageParser.parse(baos.toByteArray());
        
        long remoteId = oriMsg.getHeader((byte) 1).getLong();
        
        // 1. set remote sticker id
        // 2. set the local thumb path for the Emoticon
        String localUrl = AppConfig.EMOTICON_DIR + remoteId + "/" + oriMsg.getHeader((byte) 2).getString();
        EmoticonPackageDao.updatePanelThumbPath(
                CoreContext.getInstance().getContext().getContentResolver(), remoteId,
                localUrl);

        String referPath = oriMsg.getHeader((byte) 3).getString();

        ArrayList<BodyMessage> packageList = oriMsg.getBodies();
        messages = new ArrayList<TransferTask>();

        for (BodyMessage bodyMessage : packageList) {
            TransferTask task = new TransferTask(remoteId, targetUri, bodyMessage, referPath);
            messages.add(task);
            // The retry count is set after the task is added; the list holds the same object, so
            // the value still applies.
            task.setRetryCount(2);
        }

        return messages;
    }

    public boolean extractZip(String targetDir) throws Exception {
        // If the target directory cannot be prepared, the method returns false without opening the
        // archive.
        if (!FileUtils2.prepareDir(targetDir)) return false;
        
        ZipFile zipfile = null;
        ZipEntry zipentry = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            zipfile = new ZipFile(this.archivePath);
            String targetRoot = new File(targetDir).getCanonicalPath();
            // The trailing separator keeps a sibling such as /data/emo2 from matching the root
            // /data/emo.
            if (!targetRoot.endsWith(File.separator)) {
                targetRoot += File.separator;
            }
            Enumeration<? extends ZipEntry> list = zipfile.entries();
            while (list.hasMoreElements()) {
                zipentry = list.nextElement();
                // targetDir is joined to the entry name by plain concatenation, so it must end
                // with a separator. With /data/emo and entry a.png the path becomes
                // /data/emoa.png, which fails the check below, so the entry is skipped.
                File saveTo = new File(targetDir + zipentry.getName());
                // skip entries that would land outside the target directory
                if (!saveTo.getCanonicalPath().startsWith(targetRoot)) {
                    continue;
                }
                
                // Parent folders are created even for directory entries, which are then created in
                // full below.
                File saveToFolder = saveTo.getParentFile();
                if (saveToFolder != null && !saveToFolder.exists()) {
                    saveToFolder.mkdirs();
                }
                
                if (zipentry.isDirectory()) {
                    new File(targetDir + zipentry.getName()).mkdirs();
                } else {
                    // 先删除已存在的同名文件
                    if (saveTo.exists()&& saveTo.length()>0) {
                        saveTo.delete();
                    }

                    in = new BufferedInputStream(
                            zipfile.getInputStream(zipentry), 8 * 1024);
                    // Opening the output stream replaces any content left in saveTo.
                    FileOutputStream fos = new FileOutputStream(saveTo);
                    out = new BufferedOutputStream(fos, 8 * 1024);
                    byte[] buf = new byte[8 * 1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                    out.close();
                    // Each stream is closed and nulled after its entry, so the finally block
                    // closes only streams left open by an exception.
                    out = null;
                    in.close();
                    in = null;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null)
                out.close();
            if (in != null)
                in.close();
            if (zipfile != null)
                zipfile.close();
        }
    }
}
