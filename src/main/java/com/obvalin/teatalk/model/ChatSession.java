/*
 * Models one chat session and folds partial updates into it through mergeFrom, where each incoming
 * field counts only when it holds a meaningful value.
 */
package com.obvalin.teatalk.model;

import android.text.TextUtils;

import com.obvalin.teatalk.contact.Contact;

import java.util.List;

public class ChatSession {
    /** 会话ID */
    public long    id;
    /** 会话名称 */
    public String  name;
    /** 会话类型 */
    public int     type;
    public long    lastTime;
    public long    unreadCount;
    public boolean pinned;
    /** 排序位置，-1 表示未设置 */
    public int     sortOrder = -1;

    protected List<Contact> members;

    public void setMembers(List<Contact> members) {
        this.members = members;
    }

    /**
     * Example: other has name "Team", type 0, lastTime 500 and sortOrder -1. This copies name and
     * lastTime, keeps type and sortOrder, and returns true. The result reports only a name change,
     * and unreadCount, pinned and members are never merged.
     */
    public boolean mergeFrom(ChatSession other) {
        boolean changed = false;
        if (!TextUtils.isEmpty(other.name)) {
            this.name = other.name;
            changed = true;
        }
        if (other.type > 0) {
            this.type = other.type;
        }
        if (other.lastTime > 0) {
            this.lastTime = other.lastTime;
        }
        if (other.sortOrder > -1) {
            this.sortOrder = other.sortOrder;
        }
        return changed;
    }

}
