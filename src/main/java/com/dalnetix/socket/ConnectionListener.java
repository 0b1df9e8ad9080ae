/*
 * Callbacks SocketConnectionThread makes on connect, abort and disconnect, and with the byte count
 * of each written message.
 */
package com.dalnetix.socket;

public interface ConnectionListener {

	void onDisconnected();

	void onBytesWritten(int i);

	void onConnected();

	void onAbort();
	
}
