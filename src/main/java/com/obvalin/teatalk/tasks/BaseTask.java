/*
 * Base for work items run by the dispatcher's worker thread. setTask attaches the TaskInfo, the
 * worker calls execute, and then complete with its result. Success deletes the task's stored
 * record by taskId; failure hands the task back to networkManager.enqueue with false.
 */
package com.obvalin.teatalk.tasks;

import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.database.dao.TaskDao;

public abstract class BaseTask {
    
    /**
     * Must be set through setTask before complete is called, because complete dereferences
     * task.taskId and task.
     */
    protected TaskInfo task = null;
    
    public void setTask(TaskInfo  task){
        this.task = task;
    }
    
    public void complete(boolean result ){    
        if (result == true){
            TaskDao.deleteTask(CoreContext.getInstance().getContext().getContentResolver(), task.taskId);
        }
        else {
            // Passes false so the task is queued again without a second insert of its stored
            // record.
            CoreContext.getInstance().networkManager.enqueue(task, false);
        }
    }
    
    public abstract boolean execute();
}
