/*
 * Thread whose body runs the owning WebrtcReceiver's dispatchLoop, which drains its packet queue.
 */
package com.obvalin.webrtc;

class ReceiverThread extends Thread {
	final WebrtcReceiver owner;

	ReceiverThread(WebrtcReceiver receiver) {
		this.owner = receiver;
	}

	@Override
	public void run() {
		this.owner.dispatchLoop();
	}

}
