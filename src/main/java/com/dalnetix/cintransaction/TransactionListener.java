package com.dalnetix.cintransaction;

/**
 * Represents a class that can assign delegates for handling transaction responses, timeouts, and fail conditions.
 */
public interface TransactionListener {

    /**
     * Transaction clears its listener after the first callback, so each transaction gets at most
     * one of these three calls.
     */
    public void onResponse(Transaction txn);

    public void onDropped(Transaction txn);

    public void onTimeout(Transaction txn);
}
