/*
 * Stores, lists and removes persisted tasks in the task_queue table, one row per TaskInfo, with
 * the task's data held as a blob.
 */
package com.obvalin.teatalk.database.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.obvalin.teatalk.tasks.TaskInfo;
import com.obvalin.teatalkavsdk.guagua.database.provider.user.DBUserProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Persisted network tasks in task_queue; a task's data is its request bytes.
 */
public class TaskDao {
    private static final Uri URI = DBUserProvider.getDataBaseUri("task_queue");

    public static List<TaskInfo> getAllTasks(ContentResolver cr) {
        List<TaskInfo> tasks = new ArrayList<TaskInfo>();
        // The projection order fixes the indexes below: 0 is the id, 1 the type, 2 the content. A
        // null cursor yields an empty list.
        Cursor c = cr.query(URI, new String[]{"task_id", "task_type", "task_content"}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                tasks.add(new TaskInfo(c.getString(0), c.getInt(1), c.getBlob(2)));
            }
            c.close();
        }
        return tasks;
    }

    public static void insertTask(ContentResolver cr, TaskInfo task) {
        ContentValues values = new ContentValues();
        values.put("task_id", task.taskId);
        values.put("task_type", task.type);
        // The cast needs data to be a byte[] or null; any other object throws ClassCastException
        // here.
        values.put("task_content", (byte[]) task.data);
        cr.insert(URI, values);
    }

    public static void deleteTask(ContentResolver cr, String taskId) {
        // Removes every row with this id.
        cr.delete(URI, "task_id=?", new String[]{taskId});
    }
}
