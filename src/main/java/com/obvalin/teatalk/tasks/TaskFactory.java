/*
 * Maps a TaskInfo's numeric type to a new BaseTask subclass and attaches the TaskInfo to it,
 * producing a fresh instance on every call.
 */
package com.obvalin.teatalk.tasks;

import com.obvalin.teatalk.tasks.workers.DisabledUserSync;
import com.obvalin.teatalk.tasks.workers.UserIdWorker;

class TaskFactory {
    
    public static BaseTask create(TaskInfo task) {
        BaseTask baseTask = null;
        
        switch(task.type) {
        case 1:
             baseTask = new DisabledUserSync();
             break;
             
        case 2:
            baseTask = new UserIdWorker();
            break;
        // Any type other than 1 or 2 leaves baseTask null, so the setTask call below throws
        // NullPointerException.
        default:
            break;
        }
        
        baseTask.setTask(task);
        return baseTask;
    }
}
