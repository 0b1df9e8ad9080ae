/*
 * Keeps two cached lists of social topics, an all-topics timeline and a list for one user, fills
 * them from the local store, tops them up from the server, and keeps them in step with broadcast
 * events. The constructor registers a receiver and starts a background load of local topics. The
 * fetch tasks send a page request, then block on a lock until onReceive reports the list refresh,
 * then call syncTopics or syncSingleTopics. Those methods send a range request for each topic
 * whose local copy is out of date and block again until onReceive has handled every GET_INFO
 * reply, then merge the results into the head or tail of the cached list. Comment, praise, delete
 * and contact-change events patch the cached topics in place and broadcast a UI refresh.
 */
package com.obvalin.teatalk.notify.social;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.api.broadcast.DataBroadcast;
import com.android.api.d.Logger;
import com.dalnetix.broker.handler.codec.RequestBuilder;
import com.obvalin.teatalk.application.RCSAppContext;
import com.obvalin.teatalk.store.CommentDao;
import com.obvalin.teatalk.store.TopicDao;
import com.obvalin.teatalk.store.TopicSummaryDao;
import com.obvalin.teatalk.contact.Contact;
import com.obvalin.teatalk.sync2.SyncGroup;
import com.obvalin.teatalk.sync2.SyncGroupFactory;
import com.obvalin.teatalk.sync2.SyncRange;
import com.obvalin.teatalk.sync2.SyncRecord;
import com.obvalin.teatalk.sync2.TypeThreeRecord;
import com.obvalin.teatalk.sync2.TypeTwoRecord;
import com.obvalin.teatalk.audiovideo.ContactCache;
import com.obvalin.teatalk.preferences.UserPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listener for its own broadcast receiver; onReceive is the only place in the class that calls
 * notifyAll on syncLock, singleLock, syncWaitLock and singleWaitLock, so every blocked worker
 * thread depends on it.
 */
public class SocialTopicCache implements DataBroadcast.DataBroadcasterListener {

    // 动态缓存列表
    List<SyncGroup> topics;
    
    // 个人动态缓存列表
    List<SyncGroup> singleTopics;
    
    // 用于全部动态加载的锁对象
    Object syncLock = new Object();
    
    // 用于个人动态加载的锁对象
    Object singleLock = new Object();
    
    /**
     * Set true only while InitialSyncTask runs its local load.
     */
    boolean isSyncing;
    /**
     * Guards TopicFetchTask, so a run that starts while another is still waiting for its reply
     * returns at once instead of sending a second request.
     */
    boolean isLoading;
    /**
     * Cleared at every exit of SingleTopicFetchTask.
     */
    boolean isSingleLoading;
    
    /**
     * Paging cursor for the all-topics list. 0 loads from the head: a server sync then clears
     * topics, and pendingTopics is reread. A positive value is sent as the starting topic of the
     * next 20-topic page.
     */
    long syncTopicId;
    /**
     * Paging cursor for the per-user list. 0 clears singleTopics and inserts the results at the
     * head. A positive value is passed to the page query and the request, and the results are
     * appended.
     */
    long singleSyncTopicId;
    
    /**
     * User whose topics singleTopics holds; sent with each per-user page request and range
     * request.
     */
    long singleUserId;
    
    private BroadcastReceiver receiver;
    
    private ContentResolver contentResolver;
    
    /**
     * Reply type of the last NOTIFY_SOCIAL_CONTENT_LIST_REFRESH. TopicFetchTask reads it after
     * waking, may overwrite it with 1048580, and forwards it as the UI refresh type.
     */
    int contentRefreshType;
    /**
     * Same role as contentRefreshType, for SingleTopicFetchTask.
     */
    int singleRefreshType;
    
    /**
     * When set, InitialSyncTask clears it and sends a topic-list UI refresh once the local load
     * ends.
     */
    boolean pendingRefresh;
    
    /**
     * syncTopics waits here until syncPendingPraises is empty; onReceive notifies when the last
     * GET_INFO reply for the all-topics list removes its entry.
     */
    private Object syncWaitLock = new Object();
    /**
     * Same role as syncWaitLock, for syncSingleTopics and singleWaitingPraises.
     */
    private Object singleWaitLock = new Object();
    
    /**
     * Topics from TopicDao.getOtherTopics that are held back until their createdTime fits a loaded
     * page. syncTopics moves them into the page, and puts overflowing entries that are not in
     * state 2 back here.
     */
    private List<SyncGroup> pendingTopics = new ArrayList<SyncGroup>();
    
    /**
     * Maps topic id to range end for each all-topics entry whose GET_INFO reply is still
     * outstanding. Filled by syncTopics, emptied entry by entry in onReceive.
     */
    private HashMap<Long, Long> syncPendingPraises = new HashMap<Long, Long>();
    
    /**
     * Topics whose GET_INFO reply had a type other than 1048579. Any entry stops head insertion at
     * that topic and blocks appending a later page.
     */
    HashMap<Long, Long> syncedTopicIds = new HashMap<Long, Long>();
    /**
     * Topics whose GET_INFO reply had type 1048579; syncTopics rereads these from the store, and
     * every other queued topic becomes an empty placeholder.
     */
    private HashMap<Long, Long> syncWaitingIds = new HashMap<Long, Long>();
    
    /**
     * Per-user counterpart of syncPendingPraises, filled by syncSingleTopics.
     */
    private HashMap<Long, Long> singleWaitingPraises = new HashMap<Long, Long>();
    
    /**
     * Per-user counterpart of syncedTopicIds.
     */
    HashMap<Long, Long> singleSyncedIds = new HashMap<Long, Long>();
    /**
     * Per-user counterpart of syncWaitingIds.
     */
    private HashMap<Long, Long> singleWaitingIds = new HashMap<Long, Long>();
    
    // key是messageId, value是发送中的动态
    private HashMap<String, SyncGroup> sentTopics = new HashMap<String, SyncGroup>();
    
    /**
     * Orders by version, highest first: compare with versions 5 and 9 returns 1, so 9 sorts before
     * 5.
     */
    private Comparator<SyncGroup> idComparator = new TopicIdComparator();
    /**
     * Orders by createdTime, newest first.
     */
    private Comparator<SyncGroup> indexComparator = new TopicIndexComparator();

    private UserPreferences settingManager;
    
    private Runnable initialSyncTask = new InitialSyncTask();
    
    private Runnable topicFetchTask = new TopicFetchTask();
    
    private Runnable singleTopicFetchTask = new SingleTopicFetchTask();
    
    /**
     * Captured once at construction; queryComments compares comment user ids against it.
     */
    private Contact selfContact;
    
    /**
     * Registers the receiver first. It then creates topics as a synchronized list, because the
     * background load adds to it while onReceive scans and removes entries.
     */
    public SocialTopicCache(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
        registerActions();
        selfContact = RCSAppContext.getInstance().getSelfContact();
        settingManager = RCSAppContext.getInstance().getSettingManager().getAltStore();
        
        topics = Collections.synchronizedList(new ArrayList<SyncGroup>());
        
        // The local load runs on a new thread, so topics may still be empty or partly filled when
        // the constructor returns.
        new Thread(initialSyncTask).start();
    }
    
    /**
     * Every action listed here reaches onReceive through the receiver built for this listener.
     */
    private void registerActions() {
        receiver = RCSAppContext.getInstance().getBroadcast().getReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("NOTIFY_SOCIAL_CONTENT_LIST_REFRESH");
        intentFilter.addAction("NOTIFY_SOCIAL_CONTENT_SINGLE_LIST_REFRESH");
        
        intentFilter.addAction("NOTIFY_SOCIAL_GET_INFO");
        
        intentFilter.addAction("NOTIFY_SOCIAL_SEND_TOPIC");
        intentFilter.addAction("NOTIFY_SOCIAL_SEND_COMMENT");
        intentFilter.addAction("NOTIFY_SOCIAL_SEND_PRAISE");
        intentFilter.addAction("NOTIFY_SOCIAL_AT_RECEIVED");
        
        intentFilter.addAction("NOTIFY_SOCIAL_DELETE_COMMENT");
        intentFilter.addAction("NOTIFY_SOCIAL_DELETE_PRAISE");
        intentFilter.addAction("NOTIFY_SOCIAL_DELETE_TOPIC");
        
        // Contact changes make refreshContacts re-resolve topic owners.
        intentFilter.addAction("NOTIFY_SYS_CONTACT_CHANGE");
        RCSAppContext.getInstance().getBroadcast().registerReceiver(receiver, intentFilter);
    }
    
    /**
     * Dispatches on the action string. Refresh actions wake a fetch task. GET_INFO completes one
     * outstanding range request. Send, delete and contact actions patch cached topics and
     * rebroadcast to the UI.
     */
    @Override
    public void onReceive(String action, int type, Bundle extras) {
        if ("NOTIFY_SOCIAL_CONTENT_LIST_REFRESH".equals(action)) {
            // Stored before notifyAll, so the woken TopicFetchTask reads this reply's type.
            contentRefreshType = type;
            synchronized (syncLock) {
                syncLock.notifyAll();
            }
        }
        
        // A separate if rather than an else-if, so a CONTENT_LIST_REFRESH action also enters the
        // else chain below, where no other action matches it.
        if ("NOTIFY_SOCIAL_CONTENT_SINGLE_LIST_REFRESH".equals(action)) {
            singleRefreshType = type;
            synchronized (singleLock) {
                singleLock.notifyAll();
            }
        } else {
            // A GET_INFO reply answers one range request. A positive user_id routes it to the
            // per-user maps, and any other value routes it to the all-topics maps. Topic ids of 0
            // or less are ignored.
            if ("NOTIFY_SOCIAL_GET_INFO".equals(action)) {
                long topicId = extras.getLong("TOPIC_ID");
                long userId = extras.getLong("user_id");
                if (topicId > 0) {
                    // Type 1048579 files the topic for rereading from the store; any other type
                    // records it as synced. The value stored is the range end taken from the
                    // pending map before that entry is removed.
                    if (type == 1048579) {
                        if (userId > 0) {
                            singleWaitingIds.put(topicId, singleWaitingPraises.get(topicId));
                        } else {
                            syncWaitingIds.put(topicId, syncPendingPraises.get(topicId));
                        }
                    } else {
                        if (userId > 0) {
                            singleSyncedIds.put(topicId, singleWaitingPraises.get(topicId));
                        } else {
                            syncedTopicIds.put(topicId, syncPendingPraises.get(topicId));
                        }
                    }
                    // The waiting sync thread is notified only when the pending map becomes empty,
                    // so it stays blocked until the last reply of its batch has been handled.
                    if (userId > 0) {
                        singleWaitingPraises.remove(topicId);
                        if (singleWaitingPraises.size() == 0) {
                            synchronized (singleWaitLock) {
                                singleWaitLock.notifyAll();
                            }
                        }
                    } else {
                        syncPendingPraises.remove(topicId);
                        if (syncPendingPraises.size() == 0) {
                            synchronized (syncWaitLock) {
                                syncWaitLock.notifyAll();
                            }
                        }
                    }
                }
            } else {
                if ("NOTIFY_SOCIAL_SEND_TOPIC".equals(action)) {
                    // 发送消息状态已经更新
                    String messageId = extras.getString("message_id");
                    Logger.infoFor(this, "messageId=" + messageId + " / type=" + type);
                    // On 1048579 the cached topic takes the server TOPIC_ID as version and index
                    // as createdTime. It gets state 2, the state syncTopics keeps when trimming
                    // overflow, and leaves sentTopics.
                    if (type == 1048579) {
                        long topicId = extras.getLong("TOPIC_ID");
                        SyncGroup topic = sentTopics.get(messageId);
                        if (topic != null) {
                            topic.version = topicId;
                            topic.state = 2;
                            topic.createdTime = extras.getLong("index");
                            sentTopics.remove(messageId);
                            
                            RCSAppContext.getInstance().getBroadcast().sendBroadcast(
                                    "NOTIFY_SOCIAL_UI_REFRESH_TOPIC_LIST",
                                    1048581);
                        }
                    } else {
                        // On 1048580 the topic gets state 3 and stays in sentTopics.
                        if (type == 1048580) {
                            SyncGroup topic = sentTopics.get(messageId);
                            if (topic != null) {
                                topic.state = 3;
                                
                                RCSAppContext.getInstance().getBroadcast().sendBroadcast(
                                        "NOTIFY_SOCIAL_UI_REFRESH_TOPIC_LIST",
                                        1048581);
                            }
                        }
                    }
                } else {
                    // Comments, praises and at-notices are read back from the store by TOPIC_ID
                    // and KEY in dispatchNotice; only type 1048579 is acted on.
                    if ("NOTIFY_SOCIAL_SEND_COMMENT".equals(action)) {
                        if (type == 1048579) {
                            dispatchNotice(extras.getLong("TOPIC_ID"), extras.getLong("KEY"));
                        }
                    } else {
                        if ("NOTIFY_SOCIAL_SEND_PRAISE".equals(action)) {
                            if (type == 1048579) {
                                dispatchNotice(extras.getLong("TOPIC_ID"), extras.getLong("KEY"));
                            }
                        } else {
                            if ("NOTIFY_SOCIAL_AT_RECEIVED".equals(action)) {
                                if (type == 1048579) {
                                    dispatchNotice(extras.getLong("TOPIC_ID"), extras.getLong("KEY"));
                                }
                            } else {
                                if ("NOTIFY_SOCIAL_DELETE_COMMENT".equals(action)) {
                                    if (type == 1048579) {
                                        // Record type 2 selects comment removal in removeFromList.
                                        // The original extras are forwarded unchanged with the UI
                                        // refresh.
                                        removeNotice(extras.getLong("TOPIC_ID"),
                                                extras.getLong("KEY"),
                                                2);
                                        
                                        RCSAppContext.getInstance().getBroadcast().sendBroadcast(
                                                "NOTIFY_SOCIAL_DELETE_UI_REFRESH",
                                                1048581, extras);
                                    }
                                } else {
                                    if ("NOTIFY_SOCIAL_DELETE_PRAISE".equals(action)) {
                                        if (type == 1048579) {
                                            // Record type 3 selects praise removal.
                                            removeNotice(extras.getLong("TOPIC_ID"),
                                                    extras.getLong("KEY"),
                                                    3);
                                            
                                            RCSAppContext.getInstance().getBroadcast().sendBroadcast(
                                                    "NOTIFY_SOCIAL_DELETE_UI_REFRESH",
                                                    1048581, extras);
                                        }
                                    } else {
                                        if ("NOTIFY_SOCIAL_DELETE_TOPIC".equals(action)) {
                                            if (type == 1048579) {
                                                // Removes the topic from both cached lists before
                                                // the delete refresh goes out.
                                                removeTopic(extras.getLong("TOPIC_ID"));
                                                
                                                RCSAppContext.getInstance().getBroadcast().sendBroadcast(
                                                        "NOTIFY_SOCIAL_DELETE_UI_REFRESH",
                                                        1048581, extras);
                                            }
                                        } else {
                                            if ("NOTIFY_SYS_CONTACT_CHANGE".equals(action)) {
                                                // 更新所有的发布者联系人信息
                                                refreshContacts();
                                                
                                                // 刷新动态信息的列表信息
                                                RCSAppContext.getInstance().getBroadcast().sendBroadcast(
                                                        "NOTIFY_SOCIAL_TOPIC_LIST_UI_REFRESH",
                                                        1048581);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }   
            }
        }
    }
    
    /**
     * Always asks loadTopic to attach comments, praises and owner when it falls back to the store.
     */
    public SyncGroup findTopic(long topicId) {
        return loadTopic(topicId, true);
    }
    
    /**
     * 先在缓存中查找动态，找不到时从数据库读取
     * @param topicId
     * @param isAgtoer 为true时同时加载评论、赞和发布者
     * @return
     */
    public SyncGroup loadTopic(long topicId, boolean isAgtoer) {
        // Scans the cached list from its tail, and a cache hit is returned as is without
        // reloading. On a miss the topic is read from the store and, when isAgtoer is true, filled
        // in. A topic read this way is not added to topics.
        SyncGroup topic = null;
        if (topics != null) {
            for (int i = topics.size() - 1; i >= 0; i--) {
                topic = topics.get(i);
                if (topic.version == topicId) {
                    return topic;
                }
            }
        }
        
        topic = TopicDao.getTopic(contentResolver, topicId);
        
        if (isAgtoer) {
            if (topic != null) {
                topic.records = queryComments(null, topic.version);
                topic.recordMap = queryPraises(null, topic.version);
                
                // The owner id is memberCount, compared here with the self contact's getContactId.
                // When no contact resolves, a new Contact that carries memberCount as its user id
                // is used, so ownerContact is never null after this.
                if (topic.memberCount == RCSAppContext.getInstance().getSelfContact()
                        .getContactId()) {
                    topic.ownerContact = RCSAppContext.getInstance().getSelfContact();
                } else {
                    topic.ownerContact = RCSAppContext.getInstance().getContactManager()
                            .findPrimaryContact(topic.memberCount);
                }
                if (topic.ownerContact == null) {
                    topic.ownerContact = new Contact();
                    topic.ownerContact.setUserId(topic.memberCount);
                }
            }
        }
        return topic;
    }
    
    /**
     * Looks only in singleTopics, with no store fallback; returns null when the list is null or no
     * version matches.
     */
    public SyncGroup findSingleTopic(long topicId) {
        if (singleTopics != null) {
            for (int i = singleTopics.size() - 1; i >= 0; i--) {
                SyncGroup topic = singleTopics.get(i);
                if (topic.version == topicId) {
                    return topic;
                }
            }
        }
        return null;
    }
    
    /**
     * The count comes from the comment store's unread count, not from the cached lists.
     */
    public int getTopicCount() {
        return CommentDao.getUnreadCount(contentResolver);
    }
    
    public void trimTopicList() {
        // 最多保留20条
        if (topics != null && topics.size() > 20) {
            // Drops entries from the tail: with 23 entries, indices 22, 21 and 20 are removed,
            // leaving 20. The refresh is sent only when something was removed.
            for (int i = topics.size() - 1; i >= 20; i--) {
                topics.remove(i);
            }
            
            // 刷新UI
            RCSAppContext.getInstance().getBroadcast().sendBroadcast(
                    "NOTIFY_SOCIAL_UI_REFRESH_TOPIC_LIST",
                    1048579);
        }
    }
    
    /**
     * With status null the store list is returned unchanged, as every shown caller passes null.
     */
    private List<TypeTwoRecord> queryComments(List<Long> status, long topicId) {
        List<TypeTwoRecord> comments = CommentDao.getReplyComments(contentResolver, topicId);
        if (status != null) {
            List<TypeTwoRecord> result = new ArrayList<TypeTwoRecord>();
            for (int i = 0; i < comments.size(); i++) {
                TypeTwoRecord comment = comments.get(i);
                // A comment involving the self user by targetId or count is always kept. Otherwise
                // a comment with positive count needs both ids in status, and one with count 0 or
                // less needs only targetId. Example: status [7], targetId 7 and count 9 is
                // dropped; targetId 7 and count 0 is kept.
                if (comment.targetId == selfContact.getUserId()
                        || comment.count == selfContact.getUserId()) {
                    result.add(comment);
                } else {
                    if (comment.count > 0) {
                        if (status.contains(comment.targetId) && status.contains(comment.count)) {
                            result.add(comment);
                        } 
                    } else {
                        if (status.contains(comment.targetId)) {
                            result.add(comment);
                        }
                    }
                }
            }
            
            return result;
        }
        
        return comments;
    }
    
    /**
     * Keeps only the praise entries whose key is in status; with status null the store map is
     * returned as is.
     */
    private HashMap<Long, TypeThreeRecord> queryPraises(List<Long> status, long topicId) {
        HashMap<Long, TypeThreeRecord> praiseMap = CommentDao.getCommentMap(contentResolver, topicId);
        if (status != null) {
            HashMap<Long, TypeThreeRecord> praises = new HashMap<Long, TypeThreeRecord>();
            for (Map.Entry<Long, TypeThreeRecord> entry : praiseMap.entrySet()) {
                if (status.contains(entry.getKey())) {
                    praises.put(entry.getKey(), entry.getValue());
                }
            }
            return praises;
        }
        
        return praiseMap;
    }
    
    /**
     * Ids of 0 or less are ignored. Each list loses at most its first match from the tail and gets
     * its own UI refresh.
     */
    private void removeTopic(long topicId) {
        if (topicId > 0) {
            if (topics != null) {
                for (int i = topics.size() - 1; i >= 0; i--) {
                    SyncGroup topic = topics.get(i);
                    if (topic.version == topicId) {
                        topics.remove(i);
                        
                        // 通知更新UI
                        RCSAppContext.getInstance().getBroadcast().sendBroadcast(
                                "NOTIFY_SOCIAL_UI_REFRESH_TOPIC_LIST",
                                1048581);
                        break;
                    }
                }
            }
            
            if (singleTopics != null) {
                for (int i = singleTopics.size() - 1; i >= 0; i--) {
                    SyncGroup topic = singleTopics.get(i);
                    if (topic.version == topicId) {
                        singleTopics.remove(i);
                        
                        // 通知更新UI
                        RCSAppContext.getInstance().getBroadcast().sendBroadcast(
                                "NOTIFY_SOCIAL_UI_REFRESH_SINGLE_TOPIC_LIST",
                                1048581);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Record type 2 is handled as a TypeTwoRecord comment and type 3 as a TypeThreeRecord praise.
     * A missing record or any other type is ignored.
     */
    private void dispatchNotice(long topicId, long recordId) {
        SyncRecord record = CommentDao.getComment(contentResolver, topicId, recordId);
        if (record != null) {
            switch (record.type) {
                case 2:
                    addComment(record);
                    break;
                case 3:
                    addPraise(record);
                    break;
                default:
                    break;
            }
        }
    }
    
    private void addComment(SyncRecord record) {
        if (record != null) {
            TypeTwoRecord comment = (TypeTwoRecord)record;
            // findTopic can return a topic read from the store rather than a cached one; the
            // comment is then added to that copy only, and the list refresh is still sent.
            SyncGroup topic = findTopic(comment.version);
            if (topic != null) {
                topic.records.add(comment);
                // 通知更新UI
                RCSAppContext.getInstance().getBroadcast().sendBroadcast(
                        "NOTIFY_SOCIAL_UI_REFRESH_TOPIC_LIST",
                        1048581);
            }
            
            // findSingleTopic has no store fallback, so only a cached per-user topic is updated.
            topic = findSingleTopic(comment.version);
            if (topic != null) {
                topic.records.add(comment);
                // 通知更新UI
                RCSAppContext.getInstance().getBroadcast().sendBroadcast(
                        "NOTIFY_SOCIAL_UI_REFRESH_SINGLE_TOPIC_LIST",
                        1048581);
            }
        }
    }
    
    private void addPraise(SyncRecord record) {
        if (record != null) {
            TypeThreeRecord priase = (TypeThreeRecord)record;
            SyncGroup topic = findTopic(priase.version);
            if (topic != null) {
                // Praises are keyed by groupId, so a later praise with the same groupId replaces
                // the earlier one.
                topic.recordMap.put(priase.groupId, priase);
                // 通知更新UI
                RCSAppContext.getInstance().getBroadcast().sendBroadcast(
                        "NOTIFY_SOCIAL_UI_REFRESH_TOPIC_LIST",
                        1048581);
            }
            
            topic = findSingleTopic(priase.version);
            if (topic != null) {
                topic.recordMap.put(priase.groupId, priase);
                // 通知更新UI
                RCSAppContext.getInstance().getBroadcast().sendBroadcast(
                        "NOTIFY_SOCIAL_UI_REFRESH_SINGLE_TOPIC_LIST",
                        1048581);
            }
        }
    }
    
    /**
     * Each list gets a refresh only when a record was actually removed from it.
     */
    private void removeNotice(long topicId, long recordId, int type) {
        if (removeFromList(topics, topicId, recordId, type)) {
            RCSAppContext.getInstance().getBroadcast().sendBroadcast(
                    "NOTIFY_SOCIAL_UI_REFRESH_TOPIC_LIST",
                    1048581);
        }
        if (removeFromList(singleTopics, topicId, recordId, type)) {
            RCSAppContext.getInstance().getBroadcast().sendBroadcast(
                    "NOTIFY_SOCIAL_UI_REFRESH_SINGLE_TOPIC_LIST",
                    1048581);
        }
    }
    
    /**
     * Stops at the first topic whose version matches, whether or not the record is found there.
     * Returns true only for an actual removal, and type values other than 2 or 3 remove nothing.
     */
    private boolean removeFromList(List<SyncGroup> list, long topicId, long recordId, int type) {
        if (list != null) {
            for (int i = list.size() - 1; i >= 0; i--) {
                SyncGroup topic = list.get(i);
                if (topic != null) {
                    if (topic.version == topicId) {
                        if (type == 2) {
                            if (topic.records != null) {
                                for (int p = topic.records.size() - 1; p >= 0; p--) {
                                    TypeTwoRecord record = topic.records.get(p);
                                    if (record != null) {
                                        if (record.recordId == recordId) {
                                            topic.records.remove(p);
                                            
                                            // 找到后，退出
                                            return true;
                                        }
                                    }
                                }
                            }
                            
                            break;
                        } else {
                            if (type == 3) {
                                if (topic.recordMap != null) {
                                    for (Map.Entry<Long, TypeThreeRecord> entry : topic.recordMap.entrySet()) {
                                        if (entry.getValue() != null) {
                                            if (entry.getValue().recordId == recordId) {
                                                // Returning right after the remove means the
                                                // entrySet iteration never continues over the
                                                // changed map.
                                                topic.recordMap.remove(entry.getKey());
                                                // 找到后，退出
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                            
                            break;
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Synchronized on this instance. Does nothing when the contact manager is null. Topics owned
     * by the self user id keep their owner, and other topics take the primary contact only when
     * one is found, otherwise keeping the previous owner.
     */
    private synchronized void refreshContacts() {
        Contact contact = RCSAppContext.getInstance().getSelfContact();
        ContactCache cache = RCSAppContext.getInstance().getContactManager();
        if (cache != null) {
            if (topics != null) {
                for (int i = topics.size() - 1; i >= 0; i--) {
                    SyncGroup topic = topics.get(i);
                    if (topic != null) {
                        if (topic.memberCount != contact.getUserId()) {
                            Contact temp = cache.findPrimaryContact(topic.memberCount);
                            if (temp != null) {
                                topic.ownerContact = temp;
                            }
                        }
                    }
                }
            }
            
            if (singleTopics != null) {
                for (int i = singleTopics.size() - 1; i >= 0; i--) {
                    SyncGroup topic = singleTopics.get(i);
                    if (topic != null) {
                        if (topic.memberCount != contact.getUserId()) {
                            Contact temp = cache.findPrimaryContact(topic.memberCount);
                            if (temp != null) {
                                topic.ownerContact = temp;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 加载全部动态列表
     * @param isSync 为true时向服务器请求本地缺失的动态，否则只加载本地数据
     */
    private void syncTopics(boolean isSync) {
        // The per-run maps are reset before any request goes out, so the replies to this run fill
        // empty maps.
        syncPendingPraises.clear();
        syncedTopicIds.clear();
        syncWaitingIds.clear();
        
        // Summaries start at syncTopicId only on a server sync; a local load always reads from 0.
        // Each range carries a topic id in start and, in end, a value compared with the stored
        // topic's lastSync.
        List<SyncRange> topicList = TopicSummaryDao.getTopicSummaries(contentResolver,
                isSync ? syncTopicId : 0);
        
        Logger.infoFor(this, "isSync=" + isSync + " / mSyncTopicId=" + syncTopicId + " / topicList.size=" + topicList.size());
        
        List<SyncGroup> localTopics = new ArrayList<SyncGroup>();
        
        HashMap<Long, Long> modifiedTopics = new HashMap<Long, Long>();
        
        // 如果是同步，而且是从头加载
        if (isSync && syncTopicId == 0) {
            // Only a server sync from the head clears the list; a local load appends to whatever
            // topics holds.
            topics.clear();
        }
        
        // 从头加载时重新读取待排序的动态
        if (syncTopicId == 0) {
            // Reread whenever the cursor is 0, on a local load as well as on a server sync.
            pendingTopics = TopicDao.getOtherTopics(contentResolver);
        }
        
        ContactCache cache = RCSAppContext.getInstance().getContactManager();
        
        for (SyncRange range : topicList) {
            SyncGroup topic = TopicDao.getTopic(contentResolver, range.start);
            // The local copy is used only when it exists and its lastSync equals range.end. Any
            // other topic is queued in both maps. modifiedTopics is a private copy because
            // onReceive empties syncPendingPraises as replies arrive.
            if (topic != null && range.end == topic.lastSync) {
                // 本地数据已是最新，直接使用
                topic.records = queryComments(null, topic.version);
                topic.recordMap = queryPraises(null, topic.version);
                
                // 获取发布者
                if (topic.memberCount == RCSAppContext.getInstance()
                        .getSelfContact().getContactId()) {
                    topic.ownerContact = RCSAppContext.getInstance()
                            .getSelfContact();
                } else {
                    topic.ownerContact = cache.findPrimaryContact(topic.memberCount);
                }
                
                // 为了避免为null的情况
                if (topic.ownerContact == null) {
                    topic.ownerContact = new Contact();
                }
                
                localTopics.add(topic);
            } else {
                // 记录需要向服务器获取的动态
                modifiedTopics.put(range.start, range.end);
                syncPendingPraises.put(range.start, range.end);
                Logger.infoFor(this, "TopicId=" + range.start);
            }
        }
        
        Logger.infoFor(this, "map size = " + syncPendingPraises.size());
        
        // 获取可能修改的动态
        if (isSync && syncPendingPraises.size() > 0) {
            // Only a server sync sends range requests; on a local load, stale topics are left out
            // of localTopics entirely.
            for (Map.Entry<Long, Long> entry : modifiedTopics.entrySet()) {
                RCSAppContext.getInstance().getAidlManager().send(
                        RequestBuilder.createRangeRequest(0, entry.getKey(), entry.getValue()));
            }
            
            // This wait ends only once onReceive has handled the last outstanding GET_INFO reply
            // for the all-topics list.
            synchronized (syncWaitLock) {
                try {
                    // The loop keeps waiting until the map is empty. An interrupt ends the wait
                    // early, and any topic whose reply has not arrived is then not in
                    // syncWaitingIds, so it becomes a placeholder below.
                    while (syncPendingPraises.size() > 0) {
                        syncWaitLock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            if (topics == null) {
                return;
            }
            
            // 获取成功的动态从数据库读取，否则用空的动态占位
            for (Map.Entry<Long, Long> entry : modifiedTopics.entrySet()) {
                SyncGroup temp = null;
                // Rebuilt or placeholder topics are appended after the up-to-date ones, in the
                // iteration order of modifiedTopics.
                if (syncWaitingIds.containsKey(entry.getKey())) {
                    temp = TopicDao.getTopic(contentResolver, entry.getKey());
                    // 获取数据
                    temp.records = queryComments(null, temp.version);
                    temp.recordMap = queryPraises(null, temp.version);

                    // 获取发布者
                    if (temp.memberCount == RCSAppContext.getInstance()
                            .getSelfContact().getContactId()) {
                        temp.ownerContact = RCSAppContext.getInstance()
                                .getSelfContact();
                    } else {
                        temp.ownerContact = cache.findPrimaryContact(temp.memberCount);
                    }

                    // 为了避免为null的情况
                    if (temp.ownerContact == null) {
                        temp.ownerContact = new Contact();
                    }
                } else {
                    // 创建一个空的动态对象
                    temp = SyncGroupFactory.createGroup();
                    // A placeholder has only its version set, so it still counts for
                    // syncedTopicIds checks and version sorting.
                    temp.version = entry.getKey();
                }
                
                localTopics.add(temp);
            }
        }
        
        // 把待排序的动态加入到列表
        if (pendingTopics.size() > 0) {
            // Pending topics merge into the page only when the page already has topics; otherwise
            // all of them are taken unsorted.
            if (localTopics.size() > 0) {
                // lastIndex is the createdTime of the last element as it stands, before sorting.
                // With lastIndex 100 and pending createdTimes 90 and 120, only the topic at 120
                // moves in.
                long lastIndex = localTopics.get(localTopics.size() - 1).createdTime;
                for (int i  = pendingTopics.size() - 1; i >= 0; i--) {
                    SyncGroup topic = pendingTopics.get(i);
                    if (topic.createdTime > lastIndex) {
                        localTopics.add(topic);
                        pendingTopics.remove(i);
                    }
                }
                
                Collections.sort(localTopics, indexComparator);
                if (localTopics.size() > 20) {
                    // start always works out to 20: with 25 topics it is 25 - 5 = 20, and indices
                    // 24 down to 20 are removed. Overflow not in state 2 goes back to
                    // pendingTopics, and overflow in state 2 is dropped from this page.
                    int start = localTopics.size() - (localTopics.size() - 20);
                    for (int i = localTopics.size() - 1; i >= start; i--) {
                        SyncGroup topic = localTopics.get(i);
                        // 未发送完成的都放回待排序列表中
                        if (topic.state != 2) {
                            pendingTopics.add(topic);
                        }
                        localTopics.remove(i);
                    }
                }
            } else {
                localTopics.addAll(pendingTopics);
                pendingTopics.clear();
            }
        } else {
            // Without pending topics the page is ordered by version, highest first.
            if (localTopics.size() > 0) {
                Collections.sort(localTopics, idComparator);
            }
        }
        
        if (isSync) {
            // Walks localTopics from the tail and inserts each one at index 0, so topics keeps the
            // page order. It stops at the first topic found in syncedTopicIds: for [A, B, C] with
            // B synced, only C is inserted.
            if (syncTopicId == 0) {
                // 从后往前插入到列表头部，遇到已修改的动态即停止
                for (int i = localTopics.size() - 1; i >= 0; i--) {
                    SyncGroup topic = localTopics.get(i);
                    if (syncedTopicIds.containsKey(topic.version)) {
                        break;
                    }
                    
                    topics.add(0, topic);
                }
                
                // 更新显示的数量
                trimTopicList();
            } else {
                // 没有已修改的动态时才追加
                if (syncedTopicIds.size() == 0) {
                    for (int i = 0; i < localTopics.size(); i++) {
                        topics.add(localTopics.get(i));
                    }
                }
            }
        } else {
            // A local load appends the whole page in order.
            for (int i = 0; i < localTopics.size(); i++) {
                topics.add(localTopics.get(i));
            }
        }
    }
    
    /**
     * Reads the page straight from the store as topics. Complete topics are filled and appended to
     * singleTopics at once. Empty ones are queued by version and lastSync for range requests
     * carrying singleUserId, where the all-topics requests use 0.
     */
    final void syncSingleTopics() {
        singleWaitingPraises.clear();
        singleSyncedIds.clear();
        singleWaitingIds.clear();
        
        List<SyncGroup> list = TopicDao.getTopicPage(contentResolver, singleSyncTopicId, singleUserId);
        
        HashMap<Long, Long> map = new HashMap<Long, Long>();
        
        if (singleSyncTopicId == 0) {
            singleTopics.clear();
        }
        
        ContactCache cache = RCSAppContext.getInstance().getContactManager();
        for (SyncGroup topic : list) {
            if (topic != null && !topic.isEmpty()) {
                topic.records = queryComments(null, topic.version);
                topic.recordMap = queryPraises(null, topic.version);
                
                // 获取发布者
                if (topic.memberCount == RCSAppContext.getInstance()
                        .getSelfContact().getContactId()) {
                    topic.ownerContact = RCSAppContext.getInstance()
                            .getSelfContact();
                } else {
                    topic.ownerContact = cache
                            .findPrimaryContact(topic.memberCount);
                }
                
                // 为了避免为null的情况
                if (topic.ownerContact == null) {
                    topic.ownerContact = new Contact();
                }
                
                // Returns mid-loop when singleTopics is null, leaving the rest of the page
                // unprocessed.
                if (singleTopics == null) {
                    return;
                }
                singleTopics.add(topic);
            } else {
                // Topics reporting isEmpty are queued in both maps; map stays a private copy while
                // onReceive empties singleWaitingPraises.
                map.put(topic.version, topic.lastSync);
                singleWaitingPraises.put(topic.version, topic.lastSync);
            }
        }
        // list is reused for the fetched topics only, because the complete topics are already in
        // singleTopics.
        list.clear();
        
        if (singleWaitingPraises.size() > 0) {
            for (Map.Entry<Long, Long> entry : map.entrySet()) {
                RCSAppContext.getInstance().getAidlManager().send(
                        RequestBuilder.createRangeRequest(singleUserId, entry.getKey(), entry.getValue()));
            }
            
            synchronized (singleWaitLock) {
                try {
                    // Same wait as syncTopics; an interrupt leaves unanswered topics to become
                    // placeholders.
                    while (singleWaitingPraises.size() > 0) {
                        singleWaitLock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            if (singleTopics == null) {
                return;
            }
            
            for (Map.Entry<Long, Long> entry : map.entrySet()) {
                SyncGroup temp = null;
                if (singleWaitingIds.containsKey(entry.getKey())) {
                    temp = TopicDao.getTopic(contentResolver, entry.getKey());
                    // 获取数据
                    temp.records = queryComments(null, temp.version);
                    temp.recordMap = queryPraises(null, temp.version);

                    // 获取发布者
                    if (temp.memberCount == RCSAppContext.getInstance()
                            .getSelfContact().getContactId()) {
                        temp.ownerContact = RCSAppContext.getInstance()
                                .getSelfContact();
                    } else {
                        temp.ownerContact = cache.findPrimaryContact(temp.memberCount);
                    }

                    // 为了避免为null的情况
                    if (temp.ownerContact == null) {
                        temp.ownerContact = new Contact();
                    }
                } else {
                    // 创建一个空的动态对象
                    temp = SyncGroupFactory.createGroup();
                    temp.version = entry.getKey();
                }
                list.add(temp);
            }
        }
        
        // Head insertion stops at the first synced topic from the tail, as in syncTopics. Complete
        // topics were already appended, so fetched ones go in front of them.
        if (singleSyncTopicId == 0) {
            // 从后往前插入到列表头部，遇到已修改的动态即停止
            for (int i = list.size() - 1; i >= 0; i--) {
                SyncGroup topic = list.get(i);
                if (singleSyncedIds.containsKey(topic.version)) {
                    break;
                }

                singleTopics.add(0, topic);
            }
            
            // 最多保留20条
            while (singleTopics.size() > 20) {
                // Trimming removes from the tail before the final sort, so what is dropped depends
                // on insertion order, not on version.
                singleTopics.remove(singleTopics.size() - 1);
            }
        } else {
            // 没有已修改的动态时才追加
            if (singleSyncedIds.size() == 0) {
                for (int i = 0; i < list.size(); i++) {
                    singleTopics.add(list.get(i));
                }
            }
        }
        
        // The final sort puts singleTopics in version order, highest first, whatever the insertion
        // order was.
        Collections.sort(singleTopics, idComparator);
    }
    
    private class TopicIndexComparator implements Comparator<SyncGroup> {

        @Override
        public int compare(SyncGroup lhs, SyncGroup rhs) {
            // Returns 1 when lhs is older, so newer createdTime values sort first.
            return compareByIndex(lhs, rhs);
        }
        
        public int compareByIndex(SyncGroup lhs, SyncGroup rhs) {
            return lhs.createdTime < rhs.createdTime ? 1 : (lhs.createdTime > rhs.createdTime ? -1 : 0);
        }
    }
    
    private class TopicIdComparator implements Comparator<SyncGroup> {

        @Override
        public int compare(SyncGroup lhs, SyncGroup rhs) {
            // Returns 1 when lhs has the lower version, so higher versions sort first.
            return compareById(lhs, rhs);
        }
        
        public int compareById(SyncGroup lhs, SyncGroup rhs) {
            return lhs.version < rhs.version ? 1 : (lhs.version > rhs.version ? -1 : 0);
        }
    }
    
    /**
     * Loads local data only and sends no server request; stale topics stay out of the list until a
     * server sync.
     */
    private class InitialSyncTask implements Runnable {

        @Override
        public void run() {
            // 加载本地所有的时间线的动态；
            isSyncing = true;
            syncTopics(false);
            
            isSyncing = false;
            if (pendingRefresh) {
                pendingRefresh = false;
                // 更新UI
                RCSAppContext
                        .getInstance()
                        .getBroadcast()
                        .sendBroadcast(
                                "NOTIFY_SOCIAL_UI_REFRESH_TOPIC_LIST",
                                1048581);
            }
        }
        
    }
    
    /**
     * Sends a request for 20 topics, from syncTopicId or from the newest, then blocks on syncLock
     * with no timeout until onReceive handles CONTENT_LIST_REFRESH. After an interrupt it goes on
     * with whatever contentRefreshType holds.
     */
    private class TopicFetchTask implements Runnable {

        @Override
        public void run() {
            if (!isLoading) {
                isLoading = true;
                
                // 刷新时间线并且获取相关的数据；
                if (syncTopicId > 0) {
                    // 从syncTopicId开始获取20条动态
                    RCSAppContext.getInstance().getAidlManager().send(
                            RequestBuilder.createRequestWithParam(-1, 20, syncTopicId));
                } else {
                    // 获取最新的20条动态；
                    RCSAppContext.getInstance().getAidlManager().send(
                            RequestBuilder.createRequest(-1, 20));
                }
                
                synchronized (syncLock) {
                    try {
                        syncLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                
                // Syncs only on type 1048579. If any topic came back as synced, the type forwarded
                // to the UI becomes 1048580.
                if (topics != null) {
                    // 如果返回状态为成功，则从服务侧刷数据
                    if (contentRefreshType == 1048579) {
                        syncTopics(true);
                        
                        if (syncedTopicIds.size() > 0) {
                            contentRefreshType = 1048580;
                        }
                    }
                }
                
                // isLoading is cleared before the broadcast, so a run started in response to it is
                // not skipped.
                isLoading = false;
                
                RCSAppContext.getInstance().getBroadcast().sendBroadcast(
                        "NOTIFY_SOCIAL_UI_REFRESH_TOPIC_LIST",
                        contentRefreshType);
            }
        }
        
    }
    
    /**
     * Has no loading guard at entry; it follows the request, wait and sync order of
     * TopicFetchTask, using singleUserId and singleSyncTopicId.
     */
    private class SingleTopicFetchTask implements Runnable {

        @Override
        public void run() {
            if (singleSyncTopicId == 0) {
                RCSAppContext
                        .getInstance()
                        .getAidlManager()
                        .send(RequestBuilder.createRequest(
                                singleUserId,
                                20));
            } else {
                RCSAppContext
                        .getInstance()
                        .getAidlManager()
                        .send(RequestBuilder
                                .createRequestWithParam(
                                        singleUserId,
                                        20,
                                        singleSyncTopicId));
            }
            
            synchronized (singleLock) {
                try {
                    singleLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            // isSingleLoading is cleared on both exits of this task.
            if (singleTopics == null) {
                isSingleLoading = false;
                return;
            }
            
            // Syncs only on type 1048579; any synced topic turns the forwarded type into 1048580.
            if (singleRefreshType == 1048579) {
                syncSingleTopics();
                
                if (singleSyncedIds.size() > 0) {
                    singleRefreshType = 1048580;
                }
            }
            
            isSingleLoading = false;
            
            RCSAppContext.getInstance().getBroadcast().sendBroadcast(
                    "NOTIFY_SOCIAL_UI_REFRESH_SINGLE_TOPIC_LIST",
                            singleRefreshType);
        }
        
    }
    
}
