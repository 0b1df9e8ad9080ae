/*
 * Keeps one process-wide in-memory list of ActivityBean entries; callers append entries, read the
 * list, and remove entries by topic id.
 */
package cn.lanrabex.social.library.DataCenter.cache;

import android.content.Context;

import cn.lanrabex.social.library.bean.ActivityBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 刚发布到话题/标签的视频，在服务器列表返回前先显示
 */
public class VideoRepeater {
    private static VideoRepeater instance;
    private final List<ActivityBean> activityBeans = new ArrayList<ActivityBean>();

    public static synchronized VideoRepeater getInstance(Context context) {
        if (instance == null) {
            instance = new VideoRepeater();
        }
        return instance;
    }

    /**
     * Returns the live list, not a copy, so changes made through it alter the shared state.
     */
    public List<ActivityBean> getActivityBeans() {
        return activityBeans;
    }

    public void addBean(ActivityBean bean) {
        activityBeans.add(bean);
    }

    /**
     * 清除参与该话题的视频
     */
    public void clearTopic(long topicId) {
        for (Iterator<ActivityBean> it = activityBeans.iterator(); it.hasNext(); ) {
            // Matches when the topicIds string contains the decimal text of topicId; removing
            // through the iterator avoids ConcurrentModificationException during the loop.
            if (it.next().getTopicIds().contains(String.valueOf(topicId))) {
                it.remove();
            }
        }
    }
}
