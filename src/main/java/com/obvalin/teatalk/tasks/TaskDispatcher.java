/*
 * Runs queued TaskInfo items one at a time on a single background thread and pauses that thread
 * while the network is reported as unavailable. enqueue can also insert the task through TaskDao,
 * and it puts the task on an unbounded in-memory queue. The worker checks the pause flag before
 * each take. If paused, it blocks on a CountDownLatch that setPaused(false) releases.
 * NOTIFY_NETWORK_CHANGED broadcasts drive setPaused. The constructor registers the receiver, start
 * creates the worker and sets the first pause state, and stop interrupts the worker and
 * unregisters.
 */
package com.obvalin.teatalk.tasks;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.api.broadcast.DataBroadcast;
import com.obvalin.teatalk.application.CoreContext;
import com.obvalin.teatalk.database.dao.TaskDao;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public class TaskDispatcher implements DataBroadcast.DataBroadcasterListener {
    
    private Worker worker;
    
    private LinkedBlockingQueue<TaskInfo> queue = new LinkedBlockingQueue<TaskInfo>();
    
    /**
     * Read and written only while holding the dispatcher's lock, in the worker's check and in the
     * synchronized setPaused.
     */
    private boolean paused = false;
    
    private CountDownLatch pauseLatch;

    private BroadcastReceiver receiver;
    
    private DataBroadcast broadcast;
    
    private class Worker extends Thread {
        @Override
        public void run() {
            while (true) {
                
                try {   
                    CountDownLatch latch = null;
                    // The flag check and latch creation share the lock with setPaused. Without
                    // that, a resume could count down an old latch just before a new one is made,
                    // and the worker would wait on the new latch until the next resume.
                    synchronized (TaskDispatcher.this) {
                        if (paused) {
                            pauseLatch = new CountDownLatch(1);
                            latch = pauseLatch;
                        }
                    }
                    if (latch != null) {
                        // Pausing takes effect only here, between tasks. A task already taken or
                        // running is not stopped by a later pause.
                        latch.await();
                    }
                    
                } catch (InterruptedException e) {
                    // interruption ends the worker
                    return;
                }
                
                try {
                    // take blocks while the queue is empty. The task type must be one that
                    // TaskFactory knows.
                    BaseTask baseTask = TaskFactory.create(queue.take());
                    boolean result = baseTask.execute();
                    baseTask.complete(result);
                    if (false == result ){
                        // After a failed execute, the worker sleeps 5000 ms before taking the next
                        // task, so repeated failures are spaced out.
                        Thread.sleep(5*1000);
                    }

                } catch (InterruptedException e) {
                    // interruption ends the worker
                    return;
                }
            }
        }
    }
    
    public TaskDispatcher(DataBroadcast broacast){

        this.broadcast = broacast;
        this.receiver = broadcast.getReceiver(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("NOTIFY_NETWORK_CHANGED");
        this.broadcast.registerReceiver(receiver, intentFilter);
    }

    public void start() {
        worker = new Worker();

        // The starting pause state comes from CoreContext.settings.isDisconnected(), so a start
        // while offline leaves the worker waiting until a network broadcast resumes it.
        if (!CoreContext.settings.isDisconnected())
            setPaused(false);
        else
            setPaused(true);

        worker.start();
    }

    public void stop() {
        // Interruption ends the worker when it is in latch.await, queue.take or sleep, through the
        // InterruptedException handlers.
        this.worker.interrupt();
        this.broadcast.unregisterReceiver(receiver);
    }
    
    public void enqueue(TaskInfo task) {
        // This overload never persists the task; only enqueue(task, true) inserts it through
        // TaskDao first.
        enqueue(task, false);
    }

    public void enqueue(TaskInfo task, boolean isPersist) {

        if (isPersist)
            TaskDao.insertTask(CoreContext.getInstance().getContext().getContentResolver(), task);

        try {
            // The queue has no capacity limit, so put does not wait for space.
            queue.put(task);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    public synchronized void setPaused(boolean paused) {
        if (!paused) {
            if (pauseLatch != null) {
                // Releases a worker blocked in await. The latch is not cleared, and the worker
                // makes a fresh one the next time it sees paused set.
                pauseLatch.countDown();
            }
        }
        this.paused = paused;
    }
    
    @Override
    public void onReceive(String action, int code, Bundle data) {
        if (action.equals("NOTIFY_NETWORK_CHANGED")) {
            byte networkState = data
                    .getByte("network_state");
            // state 2 resumes the worker, any other state pauses it
            if (networkState == 2) {
                setPaused(false);
            }
            else {
                setPaused(true);
                
            }
        }
    }
    
    public void clearQueue() {
        // Removes only the tasks waiting in memory. Records already inserted through TaskDao stay,
        // and a task that is running goes on.
        queue.clear();
    }
}
