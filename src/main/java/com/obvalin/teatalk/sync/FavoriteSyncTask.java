/*
 * Reconciles the server's list of favorite ids with the favorites stored locally for the active
 * user, running on CoreContext's work handler. Ids missing locally, or whose local row has no
 * info, are fetched in batches; local rows the server also lists get pending transfers resumed,
 * and local rows the server no longer lists are either sent again or deleted, depending on mode.
 * Requests go out through a new FavoriteListener, so their replies are handled by its callbacks.
 */
package com.obvalin.teatalk.sync;

import android.content.ContentResolver;

import com.dalnetix.broker.handler.RecordHandler;
import com.android.api.d.Logger;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.config.AppConfig;
import com.obvalin.teatalk.crash.CrashReporter;
import com.obvalin.teatalk.database.dao.MessageDao;
import com.obvalin.teatalk.model.OutgoingMessage;
import com.obvalin.teatalk.conversation.MediaTransfer;
import com.obvalin.teatalk.conversation.TransferBundle;
import com.obvalin.teatalkavsdk.service.guagua.CoreService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteSyncTask implements Runnable {
    private final static String TAG = FavoriteSyncTask.class.getSimpleName();
    private List<Long> serverIds;
    /**
     * Holds the most recently started task; each startSync replaces it.
     */
    private static FavoriteSyncTask instance;

    public static void startSync(List<Long> list) {
        instance = new FavoriteSyncTask(list);
        CoreContext.getInstance().workHandler.post(instance);
    }

    public FavoriteSyncTask(List<Long> list) {
        this.serverIds = list;
    }

    @Override
    public void run() {
        CrashReporter.installHandler(AppConfig.basePath + ".crash", "1.0.0");
        FavoriteListener listener = new FavoriteListener();
        ContentResolver resolver = CoreContext.getInstance().getContext().getContentResolver();
        long userId = CoreContext.getInstance().activeUser.userId;
        ContentResolver cr = CoreContext.getInstance().getContext().getContentResolver();

        // Keyed by server id; the first loop removes every id the server reports, so afterwards
        // the map holds only rows the server lacks.
        HashMap<Long, OutgoingMessage> localMap = MessageDao.queryAllAsMap(resolver, userId);
        Logger.infoFor(TAG, "sync start--server:" + serverIds.size() + " && local:" + localMap.size());
        List<Long> downList = new ArrayList<Long>();
        List<Long> list = new ArrayList<Long>();
        // With nothing stored locally, both lists are the server list itself, so every id gets a
        // key row and is fetched.
        if (localMap.isEmpty()) {
            downList = serverIds;
            list = serverIds;
        } else {
            for (Long msgId : serverIds) {
                OutgoingMessage message = localMap.remove(msgId);
                if (message == null) {
                    downList.add(msgId);
                    list.add(msgId);
                    continue;
                }
                // A row without info is fetched again but not added to downList, so no new key row
                // is inserted for it.
                if (message.info == null) {
                    list.add(msgId);
                    continue;
                }
                // Mode 3 rows send an id request built from the row's own messageId and skip the
                // transfer checks below.
                if (message.mode == 3) {
                    listener.sendMessage(RecordHandler.createIdRequest(message.messageId));
                    continue;
                }
                // Mode 2 rows still on the server are marked with updateSyncServer value 1, keyed
                // by info's label, then fall through to the transfer checks.
                if (message.mode == 2) {
                    MessageDao.updateSyncServer(resolver, message.info.getLabel(), 1);
                }
                if (message.info.getStatus() == 10) {
                    CoreContext.getInstance().manager.getSessionHandler()
                            .enqueueFavoriteMsgTask(1, (TransferBundle) message.info, 0);
                } else if (message.info.isTerminal() && !((MediaTransfer) message.info).isLocalFileComplete()) {
                    CoreContext.getInstance().manager.getSessionHandler()
                            .enqueueEmoticon((MediaTransfer) message.info, 1);
                }
            }
            // Leftover rows exist only locally: mode 2 rows are sent to the server again, as a
            // thumbnail transfer when info is a MediaTransfer or as a record request otherwise,
            // and rows in any other mode are deleted.
            for (Map.Entry<Long, OutgoingMessage> entry : localMap.entrySet()) {
                OutgoingMessage message = entry.getValue();
                if (message.mode == 2) {
                    if (message.info instanceof MediaTransfer) {
                        int audio_type = message.info.isTerminal() ? 1 : 2;
                        CoreContext.getInstance().manager.getSessionHandler()
                                .enqueueFavoriteThumb(audio_type, message.getType(),
                                        (MediaTransfer) message.info,
                                        message.fileUrl, message.getLength());
                    } else {
                        listener
                                .sendMessage(RecordHandler.createRecordRequest(message
                                        .getLength(), message.toCinMessage(userId)));
                    }
                } else {
                    MessageDao.deleteByKey(cr, entry.getKey());
                }
            }
        }
        // Only ids absent locally get key rows, and they are inserted before the fetch requests go
        // out.
        MessageDao.insertKeys(cr, downList, 1);
        int listCount = list.size();
        if (listCount > 0) {
            int pos = 0;
            int step = 20;
            // Sends full batches of 20 while more than 20 remain, then the last 1 to 20. For 45
            // ids that is 0–20, 20–40, then 40–45; for exactly 40 it is 0–20, then 20–40.
            for (; pos < listCount - step; pos += step) {
                listener.sendMessage(RecordHandler.createIdsRequest(list.subList(pos, pos + step)));
            }
            // 剩余的 1 到 20 条
            listener.sendMessage(RecordHandler.createIdsRequest(list.subList(pos, listCount)));
        }
        CoreService.sendToMain("NOTIFY_FAVORITE_MSG_LIST_CHANGED", 0x100005);
        Logger.infoFor(TAG, "sync finished");
    }
}
