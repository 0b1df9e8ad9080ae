/*
 * Owns one non-blocking TCP connection. connect starts this thread, whose select loop finishes the
 * connection, starts the send thread and passes each parsed message from a read to the receiver.
 * Outgoing transactions go through SendThread, which calls the synchronized write. The connecting
 * and connected flags decide what disconnect tears down, and whether the listener hears onAbort or
 * onDisconnected. The TransactionManager thread starts in the constructor, before any connection
 * exists.
 */
package com.dalnetix.socket;

import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.TransactionManager;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class SocketConnectionThread extends Thread{

	private InetSocketAddress address;
	private Selector selector;
	private SocketChannel channel;
	private CinMessageParser messageParser;
	private int timeout = 0;
	private ConnectionListener listener;
	private MessageReceiver messageSink;
	private SendThread sendThread;
	private TransactionManager messageThread;
	private boolean connecting;
	private boolean connected;
	
	public SocketConnectionThread(ConnectionListener listener){
		this.setName("CinSocketThread");
		this.messageParser = new CinMessageParser();
		this.listener = listener;
		this.sendThread = new SendThread(this);
		this.messageThread = new TransactionManager(this);
		this.messageThread.start();
		// The receiver is always a SocketMessageListener, which the cast in dispatchToRouter
		// relies on.
		this.messageSink = new SocketMessageListener(this);
		connecting = false;
	}
	
	public void dispatchToRouter(MessageRouter router){
		((SocketMessageListener)messageSink).setRouter(router);
	}
	
	public TransactionManager getMessageThread(){		
		return this.messageThread;
	}
	
	public synchronized void connect(String host, int port, int timeout){		
		// A new attempt starts only when there is no channel yet, or the channel is neither
		// connected nor mid-connect.
		if(channel==null  || (!channel.isConnected() && !channel.isConnectionPending())){
			address = new InetSocketAddress(host, port);
			connecting = true;
			try{
				startConnect(address, timeout);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	private void startConnect(InetSocketAddress address, int timeout) throws IOException{	
		this.address = address;
		// The timeout has a floor of 4000 ms, so 1500 becomes 4000 while 6000 stays 6000; it
		// limits each select wait while connecting.
		this.timeout = (timeout<4000)?4000:timeout;
		this.start();
	}
	
	@Override
	public void run(){
		try{
			selector = Selector.open();
			channel = SocketChannel.open();
			channel.configureBlocking(false);
			channel.socket().setKeepAlive(false);
			channel.socket().setTcpNoDelay(true);
			channel.register(selector, SelectionKey.OP_CONNECT);		
			channel.connect(address);
			
			// One 8192-byte buffer is reused and cleared after each parse, so every read starts at
			// index 0 and the parser receives bytes from index 0 up to length.
			ByteBuffer buffer = ByteBuffer.allocate(8192);
			// a failed or empty read ends the whole loop and disconnects
			readLoop:
			while(selector.select(timeout)>0){
				// The loop runs while select reports ready keys. While connecting, a select that
				// waits the whole timeout returns 0 and ends the loop, so disconnect reports
				// onAbort.
				Set<SelectionKey> readyKeys = selector.selectedKeys();
				Iterator<SelectionKey> iter = readyKeys.iterator();
				while(iter.hasNext()){
					SelectionKey key = iter.next();			
				    // The selector never clears its selected-key set itself, so each key is
				    // removed here to keep it from being handled twice.
				    iter.remove();
				    if(key.isConnectable()){
				    	if(channel.isConnectionPending()){
				            channel.finishConnect();
				            // Switches the interest set to reads; the send thread starts only now
				            // because writes need a connected channel.
				            channel.register(selector, SelectionKey.OP_READ);
				            // A timeout of 0 makes later select calls wait without limit.
				            timeout = 0;
				            connecting = false;
				            connected = true;
				            sendThread.start();
				            onConnected();
				    	}
				    }else if(key.isReadable()){
				    	SocketChannel achannel = (SocketChannel)key.channel();
				    	// A read returning -1 at end of stream, or 0, takes the else branch.
				    	int length = achannel.read(buffer);
				    	if(length>0){
					        buffer.flip();
					        LinkedList<CinMessage> messages = this.messageParser.parse(buffer.array(),length);
					        if(messages!=null){
					            Iterator<CinMessage> it = messages.iterator();
					            while(it.hasNext()){
					                messageSink.onMessage(it.next());
					            }
					        }
					        buffer.clear();
				    	}else{
				    		break readLoop;
				    	}
				    }
				}
			}
			// Reached after a read ends the loop, after a connect select times out, or from the
			// catch after an exception.
			disconnect();
		}catch(Exception e){
			e.printStackTrace();
			this.disconnect();
		}
	}

	/**
	 * Each flag is cleared before its cleanup, so repeated calls do nothing once both are false. A
	 * live connection closes the channel and selector, shuts down the transaction thread, stops
	 * the send thread and reports onDisconnected. An attempt still connecting does the same except
	 * stopping the send thread, which has not started, and reports onAbort instead.
	 */
	public synchronized void disconnect(){
		try{
			if(connected){
				connected = false;
				if(this.channel.isOpen())
					this.channel.close();
				if(this.selector.isOpen())
					this.selector.close();
				messageThread.shutdown();
				sendThread.stopSending();
				onDisconnected();
			}
			if(connecting){
				connecting = false;
				if(this.channel!=null && this.channel.isOpen())
					this.channel.close();
				if(this.selector!=null && this.selector.isOpen())
					this.selector.close();
				if(messageThread!=null)messageThread.shutdown();
            	if(listener != null){
            		listener.onAbort();
            	}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void sendTransaction(Transaction t){
		sendThread.enqueue(t);
	}
	
	/**
	 * Loops because a non-blocking write may take only part of the buffer, and returns false as
	 * soon as one writeBuffer call fails. After a full write the buffer's position equals the
	 * message size, which is reported to the listener. Being synchronized keeps the bytes of one
	 * message from interleaving with another's.
	 */
	public synchronized boolean write(CinMessage message){
		boolean result = false;
		ByteBuffer content = message.toByteBuffer();
		while(content.hasRemaining()){
		    if(!writeBuffer(content)){
		        return result;
		    }
		}
        int length = 0;		
        length += content.position();		
        if(listener != null)listener.onBytesWritten(length);
        result = true;
        return result;
	}
	
	/**
	 * Returns false without writing when the channel is missing or not connected; a write
	 * exception also triggers disconnect.
	 */
	private boolean writeBuffer(ByteBuffer buffer){
		boolean result = false;
		try{
			if(this.channel!=null && this.channel.isConnected()){
				this.channel.write(buffer);
				result = true;
			}
		}catch(Exception e){
			e.printStackTrace();
			disconnect();
		}
		return result;
	}
	
	void onConnected() {		
		if(listener!=null)listener.onConnected();
	}

	void onDisconnected() {
		if(listener!=null)listener.onDisconnected();
	}
	
	/**
	 * After this, connection events reach no listener.
	 */
	public void detachListener(){
		listener = null;
		
	}

	public boolean isConnecting() {
		return connecting;
	}
	
	public boolean isConnected(){
		return connected;
	}
}
