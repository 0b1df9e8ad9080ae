/*
 * Plain holder for one queued task: an id used to find its stored record, an int type that
 * TaskFactory switches on, and a payload passed through untouched.
 */
package com.obvalin.teatalk.tasks;

import com.dalnetix.cache.CinUtils;

public class TaskInfo {
    public String taskId;
    public int  type;
    public Object data;
    
    public TaskInfo(int type, Object data){
        // Each new task gets a random hex id from CinUtils.randomUuidHex().
        taskId = CinUtils.randomUuidHex();
        this.type = type;
        this.data = data;
    }
    
    public TaskInfo(String id, int type, Object data){
        // Keeps the given id as it is, so the same id can be passed to TaskDao.deleteTask on
        // completion.
        taskId = id;
        this.type = type;
        this.data = data;
    }
}
