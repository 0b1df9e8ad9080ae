/*
 * Thread whose body runs the owning UdpMediaSocket's dispatchLoop until that loop returns.
 */
package com.obvalin.webrtc;

class DispatchThread extends Thread {
	final UdpMediaSocket owner;

	DispatchThread(UdpMediaSocket owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.dispatchLoop();
	}

}
