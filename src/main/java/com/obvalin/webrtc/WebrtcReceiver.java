/*
 * Receives UdpMediaSocket datagrams and turns them into WebrtcJNIClass.RecvData calls. In raw
 * mode, the whole payload is passed through with the constructor's timestamp and flags. Otherwise,
 * the payload is parsed into CinMessages: parameter 0x01 sets the timestamp, and 0x13 gives a
 * flags byte with bit 0 for relayed and bit 1 for encrypted. Messages that are neither relayed nor
 * encrypted are queued, and ReceiverThread sends them with per-timestamp pacing. The others go
 * straight to native code, and encrypted ones go at most once per 150 ms. onStart starts the
 * dispatch thread and onStop ends its loop.
 */
package com.obvalin.webrtc;

import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.cintransaction.cinmessage.CinParseException;
import com.android.api.d.Logger;

import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;

public class WebrtcReceiver implements UdpMediaSocket.SocketListener {
	public static final String TAG = WebrtcReceiver.class.getSimpleName();
	private CinMessageParser cinDecoder = null;
	private boolean isRelayed = false;
	/**
	 * The default timestamp used when a message carries no 0x01 parameter.
	 */
	private long baseTimestamp = 0L;
	private boolean rawMode = false;
	private int bufferSize = 100000;
	/**
	 * Shared by all encrypted messages, so the 150 ms limit applies across every stream together.
	 */
	private long lastSendTime = 0;

	private Thread dispatchThread = new ReceiverThread(this);
	private LinkedList<Packet> packetQueue = new LinkedList<Packet>();
	private volatile boolean running = false;

	public WebrtcReceiver(boolean isRelayed, long baseTimestamp, boolean rawMode) {
		this.cinDecoder = new CinMessageParser();
		this.isRelayed = isRelayed;
		this.baseTimestamp = baseTimestamp;
		this.rawMode = rawMode;
	}

	/**
	 * For example, with the last send at 1000 ms, a call at 1100 returns false, while a call at
	 * 1150 returns true and stores 1150.
	 */
	private boolean shouldSendNow() {
		long now = System.currentTimeMillis();
		if (now - this.lastSendTime >= 150) {
			this.lastSendTime = now;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public synchronized void onReceive(SocketAddress address,
			ByteBuffer payload, boolean encrypted) {
		// These start from the constructor defaults and are not reset inside the message loop. A
		// value set by one message therefore carries over to later messages in the same datagram.
		long timestamp = this.baseTimestamp;
		boolean isRelayed = this.isRelayed;
		boolean encryped = encrypted;
		CinMessage cinBase;
		LinkedList<CinMessage> cinList;

		if (!rawMode) {
			((Buffer) payload).position(0);
			try {
				cinList = cinDecoder.parse(payload.array(), payload.limit());
				if (cinList != null) {
					for (CinMessage cin : cinList) {
						cinBase = cin;
						for (CinParameter param : cinBase.getParameters()) {
							switch (param.getType()) {
							case 0x01:
								timestamp = param.getLongValue();
								break;
							case 0x13:
								// For example, res 0x03 marks the message both relayed and
								// encrypted, and 0x02 marks it encrypted only.
								byte res = (byte) param.getLongValue();
								isRelayed = ((res & 0x01) != 0);
								encryped = ((res & 0x02) != 0);
								break;
							}
						}

						// Plain messages go through the queue and are delivered on ReceiverThread
						// rather than on the caller's thread.
						if (!encryped && !isRelayed) {
							this.queuePacket(new Packet(cinBase.getBody().getValue(),
									timestamp));
						} else {
							// 此类数据每150ms最多转发一次
							if (!encryped || shouldSendNow()) {
								byte[] data = cinBase.getBody().getValue();
								WebrtcJNIClass jni = WebrtcJNIClass
										.getInstance();
								if (jni != null) {
									jni.RecvData(data, timestamp, isRelayed,
											encryped);
								}
							}
						}

					}
				}
			} catch (CinParseException e) {
				e.printStackTrace();
			}
		} else {
			((Buffer) payload).position(0);
			// Copies exactly the received bytes, from position 0 up to the limit.
			byte[] data = new byte[payload.limit()];
			Logger.debug(TAG, "----------buffsize----:" + data.length);
			payload.get(data);

			WebrtcJNIClass jni = WebrtcJNIClass.getInstance();
			if (jni != null) {
				jni.RecvData(data, timestamp, isRelayed, encryped);
			}
		}
	}

	/**
	 * Called by UdpMediaSocket.start().
	 */
	@Override
	public void onStart() {
		this.running = true;
		dispatchThread.start();
	}

	@Override
	public void onStop() {
		// dispatchLoop exits on its next check, leaving any still-queued packets unsent.
		this.running = false;
	}

	private Packet pollPacket() {
		synchronized (packetQueue) {
			return packetQueue.poll();
		}
	}

	private void queuePacket(Packet packet) {
		synchronized (packetQueue) {
			packetQueue.add(packet);
		}
	}

	/*
	 * 限流针对每路码流，会不断地往hash表中加入多路码流，暂时不释放
	 */
	private HashMap<Long, Long> lastSentTimes = new HashMap<Long, Long>();
	/**
	 * The minimum spacing, in milliseconds, between two dispatches with the same key.
	 */
	final long minIntervalMs = 5;

	/**
	 * Sleeps so that two dispatches with the same key are at least minIntervalMs apart. For
	 * example, a previous send at 100 and a call at 102 sleep 3 ms. The stored time is the one
	 * taken before sleeping, and the map is used only by the dispatch thread.
	 */
	private void throttleKey(long key) {
		Long lastSent = lastSentTimes.get(key);
		long now = System.currentTimeMillis();

		if (lastSent != null) {
			long elapsed = now - lastSent;
			if (elapsed < minIntervalMs) {
				try {
					Thread.sleep(minIntervalMs - elapsed);
				} catch (Exception e) {
				}
			}
		}

		lastSentTimes.put(key, now);
	}

	/**
	 * Runs on ReceiverThread and sleeps 20 ms whenever the queue is empty. Queued packets are
	 * always sent as neither relayed nor encrypted.
	 */
	final void dispatchLoop() {
		while (this.running) {
			Packet packet = pollPacket();
			if (packet == null) {
				try {
					Thread.sleep(20);
				} catch (Exception e) {
				}
				continue;
			}
			throttleKey(packet.timestamp);
			WebrtcJNIClass jni = WebrtcJNIClass.getInstance();
			if (jni != null) {
				jni.RecvData(packet.payload, packet.timestamp, false, false);
			}
		}
	}

	/**
	 * Holds a message body and the timestamp it was parsed with.
	 */
	private static class Packet {
		public Packet(byte[] payload, long timestamp) {
			this.payload = payload;
			this.timestamp = timestamp;
		}

		byte[] payload;
		long timestamp;
	}
}
