/*
 * Tracks in-progress transactions by key in a Cache and runs a background sweep that times them
 * out. addTransaction stores one and wakes the thread, and removeTransaction drops one and zeroes
 * its timestamp. Each sweep rewinds the cache cursor and walks entries from the oldest, failing
 * those older than 60000 ms through onTimeout. After shutdown ends the loop, every remaining
 * transaction is failed.
 */
package com.dalnetix.cintransaction;

import com.dalnetix.cache.Cache;
import com.dalnetix.cache.Entry;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.socket.SocketConnectionThread;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Manager to keep a reference to transactions in progress on this connection.
 * Used for heartbeat responses so that extended transactions can be kept alive longer.
 */
public class TransactionManager extends Thread {
    private boolean running;

    private Cache<String, Transaction> transactions;

    private Object lock;

    private SocketConnectionThread connection;

    /**
     * Wait between sweeps: 6000 ms while transactions are held, 0 once the cache empties, and
     * Object.wait(0) blocks until notified.
     */
    private int timeoutMs;

    /*Transaction Key Management (these keys are managed locally)*/
    private AtomicLong keyCounter;

    public TransactionManager(SocketConnectionThread connection) {
        this.setName("CinTransactionManager");

        transactions = new Cache<String, Transaction>();

        running = true;
        lock = new Object();
        timeoutMs = 6000;
        this.connection = connection;
        this.keyCounter = new AtomicLong();
    }

    /**
     * Generates a next key that can be associated with this transaction manager
     */
    public CinParameter nextKey() {
        // Keys stay within 0..2147483647. Once 2147483647 has been issued the counter holds
        // 2147483648, so the next call resets it and returns 0.
        if (keyCounter.longValue() > 2147483647L) {
            keyCounter.set(0);
        }

        return new CinParameter((byte) 4, keyCounter.getAndIncrement());
    }

    @Override
    public void run() {
        while (running) {
            try {
                synchronized (lock) {
                    lock.wait(timeoutMs);
                }
            } catch (InterruptedException e) {
                // An interrupt only prints the trace; the sweep still runs and the loop continues
                // while running is true.
                e.printStackTrace();
            }

            // Rewind so the walk starts at the oldest entry; evictOldest only advances the cursor
            // and leaves entries in place.
            transactions.clear();

            Transaction trans = transactions.evictOldest();

            while (trans != null) {
                if (trans.isTimedOut(60000L)) {
                    // Removing the entry under the cursor steps the cursor back, so the next
                    // evictOldest still reaches the following entry.
                    this.removeTransaction(trans.getKey());

                    //Fail the call
                    trans.onTimeout();
                }

                trans = transactions.evictOldest();
            }
        }

        transactions.clear();

        Transaction txn = transactions.evictOldest();
        while (txn != null) {
            //Transaction timed out
            this.removeTransaction(txn.getKey());

            //Fail the call
            txn.onTimeout();

            txn = transactions.evictOldest();
        }
    }

    public synchronized void removeTransaction(String traKey) {
        Entry<Transaction> cache = transactions.remove(traKey);

        if (cache != null && cache.getValue() != null) {
            // A zeroed timestamp makes Transaction.onResponseReceived ignore any response that
            // arrives afterwards.
            cache.getValue().setTimestamp(0);
        }

        if (transactions.size() == 0) {
            // With nothing left to track, the next wait has no timeout until addTransaction
            // notifies the lock.
            timeoutMs = 0;
        }
    }

    public synchronized void addTransaction(String traKey, Transaction transaction) {
        if (traKey != null) {
            // When the key is already present, the new entry replaces the old one, and the older
            // transaction is no longer swept.
            transactions.put(traKey, transaction);

            timeoutMs = 6000;

            synchronized (lock) {
                lock.notify();
            }
        }
    }

    public synchronized Transaction getTransaction(String traKey) {
        return transactions.get(traKey);
    }

    public void shutdown() {
        if (running) {
            running = false;
            synchronized (lock) {
                lock.notify();
            }
        }
    }

    public SocketConnectionThread getConnection() {
        return connection;
    }


    public Transaction createTransaction(CinPacket packet, TransactionListener listener) {
        //Create a new transaction object
        Transaction txn = new Transaction(this, packet, listener);

        //Only transactions with a listener are tracked
        if (listener != null) {
            String key = packet.getKey();
            // Transactions without a listener are not stored, so the sweep never reaches them.
            addTransaction(key, txn);
        }

        return txn;
    }

    /**
     * Timeout all the stored transactions
     */
    public void failAll() {
        // Uses the same walk as the end of run, but it can be called while the loop keeps running.
        transactions.clear();

        Transaction txn = transactions.evictOldest();
        while (txn != null) {
            //Transaction timed out
            this.removeTransaction(txn.getKey());

            //Fail the call
            txn.onTimeout();

            txn = transactions.evictOldest();
        }
    }
}
