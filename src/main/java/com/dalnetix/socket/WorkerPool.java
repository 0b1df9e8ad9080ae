/*
 * Spreads response tasks across a fixed set of SocketHandlerThread workers; startWorkers must run
 * before submit, which reads the worker array.
 */
package com.dalnetix.socket;

import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.CinResponsePacket;

public class WorkerPool {

	private static SocketHandlerThread[] workers;
	
	public static void startWorkers(int count){
		// Calling this again interrupts the previous workers before replacing the array.
		if(workers!=null)stopWorkers();
		
		workers = new SocketHandlerThread[count];
		for(int i = 0; i < count; i ++){
			workers[i] = new SocketHandlerThread();
			workers[i].start();
		}
	}
	
	static synchronized void submit(CinResponsePacket packet, Transaction session){
		HandleTask task = new HandleTask(packet, session);
		// packets with the same header values always go to the same worker
		long seed = 0;		
		seed += (packet.callId!=null)?packet.callId.getLong():0;
		seed += (packet.to!=null)?packet.to.getLong():0;
        // The seed is the sum of callId and to. For example, seed 10 with 4 workers picks index 2,
        // and seed -7 gives a remainder of -3, which abs turns into 3. Each worker drains its
        // queue in order, so packets that map to the same worker are handled in arrival order.
        int choose = (int)Math.abs(seed%workers.length%100000L);        
        workers[choose].enqueue(task);
	}
	
	public static void stopWorkers(){
		for(SocketHandlerThread thread : workers){
			thread.interrupt();
		}
	}
	
}
