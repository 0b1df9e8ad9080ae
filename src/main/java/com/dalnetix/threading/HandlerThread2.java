package com.dalnetix.threading;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Pooled thread for handling tasks.
 */
public class HandlerThread2 extends Thread {
    private int index;
    private boolean running;
    private ConcurrentLinkedQueue<Task> queue;
    private Object lock;

    public HandlerThread2(int idx) {
        super("HandlerThread - " + idx);

        this.index = idx;
        this.running = true;
        lock = new Object();
        queue = new ConcurrentLinkedQueue<Task>();

        // The thread starts itself here, so it is already waiting for tasks when the constructor
        // returns.
        start();
    }

    /**
     * Add a Task to the queue, then signal the thread
     *
     * @param t Task to enqueue
     */
    public void enqueue(Task t) {
        queue.add(t);

        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                synchronized (lock) {
                    // The 300 ms limit bounds the delay when a notify arrives before this wait
                    // begins: queued tasks are still polled on the next pass.
                    lock.wait(300L);
                }

                // Process tasks
                Task cm = queue.poll();

                // Drains the whole queue on each wake-up. An exception from execute stops the
                // drain, and the remaining tasks wait for the next pass.
                while (cm != null) {
                    cm.execute();
                    cm = queue.poll();
                }
            } catch (Exception e) {
                // Ignored so the thread keeps running
            }
        }

    }
}
