package com.dalnetix.threading;

import com.dalnetix.core.config.Config;

/**
 * Represents a pool of threads used to handle executing tasks
 */
public class HandlerPool {
    private HandlerThread2[] threads;

    public HandlerPool() {
        threads = new HandlerThread2[Config.getInstance().getHandlerThreadCount()];

        for (int i = 0; i < threads.length; i++)
            threads[i] = new HandlerThread2(i);
    }

    /**
     * Dispatch a Task to one of the threads, chosen by the task's hash code.
     *
     * @param t Task to execute.
     */
    public void dispatch(Task t) {
        // Tasks with equal hash codes always go to the same thread, so they run in the order they
        // were dispatched.
        int idx = Math.floorMod(t.hashCode(), threads.length);
        threads[idx].enqueue(t);
    }
}
