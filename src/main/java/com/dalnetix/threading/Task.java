package com.dalnetix.threading;

/**
 * Represents a class that can have an execute method called to execute a task on
 * a given thread.
 */
public interface Task {
    /**
     * Execute the task.
     *
     * @throws Exception if the task fails
     */
    public void execute() throws Exception;
}
