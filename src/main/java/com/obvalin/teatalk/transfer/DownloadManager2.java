/*
 * Tracks transfers in progress in two maps: FileTransferTask objects keyed by file id and
 * DownloadTask2 objects keyed by url token. Each enqueue method builds a task and passes it to
 * startTask or startDownload. Both ignore a task whose key is already registered, so the same
 * transfer is never started twice at once. Data, completion and cancel events for a token are
 * routed to the registered DownloadTask2, and the remove methods clear entries so the same key can
 * be started again.
 */
package com.obvalin.teatalk.transfer;

import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.conversation.MediaTransfer;
import com.obvalin.teatalk.conversation.TransferBundle;
import com.obvalin.teatalk.sync2.SyncGroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class DownloadManager2 {

    private HashMap<String, FileTransferTask> activeTasks;

    private HashMap<String, DownloadTask2> tasks;

    public DownloadManager2() {
        activeTasks = new HashMap<String, FileTransferTask>();
        tasks = new HashMap<String, DownloadTask2>();
    }

    /**
     * The client is set and the task registered before its request starts. A second task with the
     * same file id is dropped silently.
     */
    private void startTask(FileTransferTask task) {
        if (!activeTasks.containsKey(task.getFileId())) {
            task.setClient(CoreContext.getInstance().listener);
            activeTasks.put(task.getFileId(), task);
            task.startRequest();
        }
    }

    /**
     * Same duplicate rule, keyed by url. A task whose url is null is stored under the null key, so
     * it blocks any other task with a null url.
     */
    private void startDownload(DownloadTask2 task) {
        if (!tasks.containsKey(task.getUrl())) {
            task.addListener(CoreContext.getInstance().listener);
            tasks.put(task.getUrl(), task);
            task.startDownload();
        }
    }

    public void enqueueMsgThumb(String msgId, TransferBundle bundle, int position, int isFavour) {
        startDownload(new MessageThumbTask(msgId, bundle, position, isFavour));
    }

    public void enqueueMsgFile(String msgId, MediaTransfer msg, int isFavour) {
        startDownload(new MsgFileTask(msgId, msg, isFavour));
    }

    public void enqueueFavoriteMsg(int kind, int chatType, int favourite, String msgId,
            TransferBundle bundle, String objectId) {
        startTask(new GroupMediaDownloadTask(favourite, chatType, kind, msgId, bundle,
                objectId));
    }

    public void enqueueFavoriteFile(int kind, int chatType, String msgId, MediaTransfer favorite,
            String objectId) {

        startTask(new MediaDownloadTask(chatType, kind, msgId, favorite, objectId));
    }

    /**
     * Although the name says avatar, this builds an AvatarUploadTask. The token is passed as the
     * last constructor argument.
     */
    public void enqueueAvatar(String userId, String token, String fileKey) {
        startTask(new AvatarUploadTask(userId, fileKey, token));
    }

    public void enqueueFavoriteThumb(int chatType, int direction, MediaTransfer favorite,
            String sessionId, int isContact) {
        startTask(new ShareUploadTask(chatType, direction, favorite, sessionId,
                isContact));
    }

    public void enqueueEmoticon(MediaTransfer favorite, int isContact) {
        startDownload(new FavoriteFileTask(favorite, isContact));
    }

    public void enqueueFavoriteOrigin(int direction, int chatType, int sourceType,
            TransferBundle message, String sessionId, int isContact) {
        startTask(new MessageUploadTask(direction, chatType, sourceType, message, sessionId,
                isContact));
    }

    public void enqueueFavoriteMsgTask(int direction, TransferBundle message, int position) {
        startDownload(new FavoriteMsgTask(direction, message, position));
    }

    public void enqueueEmoticonDownload(int direction, long userId, String fileKey,
            int fileSize, String savePath) {
        startDownload(new EmoticonDownloadTask(direction, userId, fileKey, fileSize, savePath));
    }

    /**
     * If a task is registered for the token, it is unregistered and resume() is called, which
     * sends its logout request. If none is registered and the item is not an emoji, a kind-2
     * EmoticonDownloadTask is started with the default path, the given uid and the given size.
     */
    public void completeTask(long uid, String token, int size, boolean isEmoji) {
        DownloadTask2 task = tasks.remove(token);
        if (null != task) {
            task.resume();
        } else {
            if (!isEmoji) {
                startDownload(new EmoticonDownloadTask(2, uid, token, size, null));
            }
        }
    }

    /**
     * Data for a token with no registered task is dropped.
     */
    public void onTaskData(String token, byte[] buffer) {
        DownloadTask2 task = tasks.get(token);
        if (null != task) {
            task.onDataReceived(buffer);
        }
    }

    public void removeActiveTask(String token) {
        activeTasks.remove(token);
    }

    public void removeTask(String token) {
        tasks.remove(token);
    }

    /**
     * Behaves like the found-task branch of completeTask, but never starts a new download.
     */
    public void cancelTask(String token) {
        DownloadTask2 task = tasks.remove(token);
        if (null != task) {
            task.resume();
        }
    }

    /**
     * Looks through the values by file id instead of by key. If several match, the last one found
     * wins. Removal happens after the loop, so the map is not changed while it is being iterated.
     */
    public void removeActiveTaskFor(String token) {
        String found = null;
        Iterator<Entry<String, FileTransferTask>> iterator = activeTasks.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, FileTransferTask> entry = iterator.next();
            if (entry.getValue().getFileId().equals(token)) {
                found = entry.getKey();
            }
        }

        if (null != found) {
            activeTasks.remove(found);
        }
    }

    public void enqueueRawMessage(SyncGroup syncMessage, int isTopic) {
        startDownload(new TopicThumbTask(syncMessage, isTopic));
    }

    public void enqueueAvatarHd(long uid, String avatarKey) {
        startDownload(new AvatarDownloadTask(uid, avatarKey));
    }
}
