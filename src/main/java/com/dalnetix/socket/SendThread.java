/*
 * Writes queued transactions to the socket one at a time on its own thread, and cancels any
 * transaction whose write fails.
 */
package com.dalnetix.socket;

import com.dalnetix.cintransaction.Transaction;

import java.util.concurrent.LinkedBlockingQueue;

public class SendThread extends Thread{
	
	LinkedBlockingQueue<Transaction> queue = new LinkedBlockingQueue<Transaction>();
	SocketConnectionThread connection = null;
	private boolean running = true;
	
	public SendThread(SocketConnectionThread connection){
		super("CinSocketSendThread");
		this.connection = connection;
	}

	public void enqueue(Transaction t) {
		try{
			// The queue has no capacity limit, so put never waits for room; if the thread is
			// interrupted, the transaction is dropped.
			queue.put(t);
		}catch(InterruptedException e){}
	}
	
	public void stopSending(){
		this.running = false;
		// The interrupt wakes a blocked take so the loop sees running is false and ends.
		interrupt();
	}

	@Override
	public void run() {
		while(running){
			try {
				Transaction t = queue.take();
				if(!connection.write(t.getRequest())){
					t.cancel();
				}
				
			} catch (InterruptedException e) {
			}
		}
	}
	
	
}
