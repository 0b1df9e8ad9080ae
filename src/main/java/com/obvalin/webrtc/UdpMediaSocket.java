/*
 * Binds a non-blocking UDP channel and receives datagrams on its own thread through a Selector.
 * Each datagram is passed to a listener on a second, dispatch thread. run() takes a buffer from
 * the free pool, receives into it, flips it and queues it as ready. dispatchLoop polls the ready
 * queue, calls onReceive, clears the buffer and returns it to the pool, so buffers cycle between
 * two lists, each locked on itself. start() starts the receive thread, calls onStart, then starts
 * the dispatch thread. close() clears running, which ends both loops, calls onStop once and closes
 * the selector and channel. send() targets remoteHost:remotePort, which setRemoteAddress can
 * change.
 */
package com.obvalin.webrtc;

import com.android.api.d.Logger;
import com.obvalin.enterprise.addin.log.Trace;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 客户端RTP传输媒体数据辅助类
 * 
 */
public class UdpMediaSocket extends Thread {
	/**
	 * RTP媒体UDPSocket数据接收回调接口定义
	 */
	public interface SocketListener {
		/**
		 * Called from start() on the caller's thread, after the receive thread has started.
		 */
		void onStart();

		/**
		 * 收到媒体数据后触发本回调,由实现该函数的子类来发送数据给媒体引擎
		 * 
		 * @param address
		 *            SocketAddress 远程地址
		 * @param paiload
		 *            ByteBuffer 媒体数据
		 */
		void onReceive(SocketAddress address, ByteBuffer paiload,
				boolean encrypted);

		/**
		 * Called from close(), only by the call that finds running still true.
		 */
		void onStop();

	}

	/**
	 * Set true only after a successful bind and register. Both loops run while it is true, and
	 * close() is what clears it.
	 */
	private boolean running = false;
	private Selector selector = null;
	private DatagramChannel channel = null;
	private SocketListener listener = null;
	private String remoteHost;
	private int remotePort;
	private int localPort;
	private boolean encrypted = false;

	/**
	 * Created with the object but started only in start().
	 */
	private Thread dispatchThread = new DispatchThread(this);
	/**
	 * Buffers move from freeBuffers to readyBuffers in run() and back in dispatchLoop.
	 */
	private LinkedList<ByteBuffer> freeBuffers = new LinkedList<ByteBuffer>();
	private LinkedList<ByteBuffer> readyBuffers = new LinkedList<ByteBuffer>();

	/**
	 * 构造函数
	 * 
	 * @param remoteHost
	 *            String 发送数据包的远程主机
	 * @param remotePort
	 *            int 发送数据包的远程端口
	 * @param encrypted
	 *            boolean 传给回调接口的标志
	 * @param listener
	 *            SocketListener 接收数据的回调接口
	 */
	public UdpMediaSocket(String remoteHost, int remotePort, boolean encrypted,
			SocketListener listener) {
		super("UDPSocket");
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.encrypted = encrypted;
		this.listener = listener;
		Trace.T("UDPSocket media " + remoteHost + ":" + remotePort);
		boolean isState = false;

		// The first pass binds remotePort locally, or an ephemeral port if it is 0; later passes
		// bind an ephemeral port. A failed pass closes what it opened, as close() returns at once
		// while running is still false.
		for (boolean udp = true; !isState; udp = false) {
			try {
				channel = DatagramChannel.open();
				DatagramSocket socket = channel.socket();
				socket.setReuseAddress(true); // 允许地址重用
				channel.configureBlocking(false); // 配置为非阻塞
				if (remotePort == 0 || !udp)// 本地绑定端口为空时，选择系统随机分配可用端口
				{
					socket.bind(null);
				} else {
					// 绑定到端口
					socket.bind(new InetSocketAddress(remotePort));
				}

				// 获取本地绑定的端口
				this.localPort = socket.getLocalPort();

				// 注册Selector
				selector = Selector.open();
				Logger.debug("UDPSocket", "m_localPort--------------:"
						+ this.localPort);
				// running becomes true only once every step above has succeeded.
				channel.register(selector, SelectionKey.OP_READ);
				this.running = true;
				isState = true;
			} catch (Exception e) {
				// 表示已经绑定了该远程端口，因此需要重新打开通道
				try {
					if (selector != null) {
						selector.close();
					}
					if (channel != null) {
						channel.close();
					}
				} catch (IOException ce) {
					ce.printStackTrace();
				}
				close();
			}
		}
	}

	/**
	 * 关闭Socket，停止接收
	 */
	public synchronized void close() {
		Trace.T();
		// A repeated close returns early, so onStop fires once per open socket.
		if (!this.running) {
			return;
		}

		this.running = false;
		listener.onStop();

		try {
			if ((selector != null) && selector.isOpen()) {
				selector.close();
			}

			if ((channel != null) && channel.isOpen()) {
				channel.close();
			}

			// Closing the selector wakes a blocked select() in run(), after which that loop sees
			// running is false and ends.
			interrupt();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送数据
	 * 
	 * @param data
	 *            byte[] 发送的数据
	 * @return int 发送的数据字节个数
	 */
	public synchronized int send(byte[] data) {
		// Returns 0 when an exception is swallowed, or when the non-blocking channel has no room
		// to send the datagram at once.
		int sendcount = 0;
		try {
			ByteBuffer buffer = ByteBuffer.allocate(data.length);
			buffer.put(data, 0, data.length);
			((Buffer) buffer).flip();
			// 选择发送对方
			InetSocketAddress sdr = new InetSocketAddress(this.remoteHost,
					this.remotePort);
			sendcount = channel.send(buffer, sdr);
		} catch (Exception e) {

		}
		return sendcount;
	}

	/**
	 * 设置远程地址
	 * 
	 * @param addr
	 *            String
	 * @param port
	 *            int
	 */
	public synchronized void setRemoteAddress(String addr, int port) {
		Trace.T(this.remoteHost + ":" + this.remotePort + "-->" + addr + ":"
				+ port);
		this.remoteHost = addr;
		this.remotePort = port;
	}

	private ByteBuffer takeFreeBuffer() {
		synchronized (freeBuffers) {
			if (freeBuffers.isEmpty()) {
				// 空闲池为空时新分配缓冲区
				return ByteBuffer.allocate(0x668);
			} else {
				// The pool grows whenever more buffers are in flight than it holds, and it never
				// shrinks.
				return freeBuffers.poll();
			}
		}
	}

	private void recycleBuffer(ByteBuffer buffer) {
		synchronized (freeBuffers) {
			freeBuffers.add(buffer);
		}
	}

	private ByteBuffer pollReadyBuffer() {
		synchronized (readyBuffers) {
			return readyBuffers.poll();
		}
	}

	private void queueReadyBuffer(ByteBuffer buffer) {
		synchronized (readyBuffers) {
			readyBuffers.add(buffer);
		}
	}

	@Override
	public void start() {
		super.start();
		listener.onStart();
		dispatchThread.start();
	}

	/**
	 * Runs on DispatchThread and passes a null address to onReceive. The listener is read into a
	 * local so that run() setting it to null cannot land between the null check and the call.
	 */
	final void dispatchLoop() {
		while (this.running) {
			ByteBuffer buffer = pollReadyBuffer();
			if (buffer == null) {
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
				continue;
			}

			SocketListener l = listener;
			if (l != null) {
				l.onReceive(null, buffer, encrypted);
			}

			((Buffer) buffer).clear();
			recycleBuffer(buffer);
		}
	}

	@Override
	public void run() {

		while (this.running) {
			// 阻塞等待事件
			try {
				// Blocks until the channel is readable or the selector is closed.
				int nready = selector.select();
				if (nready > 0) {
					Iterator<SelectionKey> it = selector.selectedKeys()
							.iterator();
					while (it.hasNext()) {
						SelectionKey key = it.next();
						// The key is removed from the selected set so the next select() can report
						// it again.
						it.remove();
						if (key.isReadable()) {
							DatagramChannel dc = (DatagramChannel) key
									.channel();
							ByteBuffer buffer = takeFreeBuffer();
							// On a non-blocking channel, receive returns null without writing when
							// nothing is waiting, and the flipped buffer then has limit 0.
							dc.receive(buffer);
							((Buffer) buffer).flip();
							queueReadyBuffer(buffer);
							
						}// if
					}// while
				}// if
			} catch (Exception e) {
				e.printStackTrace();
				// 异常，关闭socket
				close();
				listener = null;
			}// try
		}// while
		
		Trace.T("end recv");
		this.listener = null;
	}

	/**
	 * 通道是否已打开
	 */
	public boolean isOpen() {
		// False before a channel exists and after close().
		return (channel != null && channel.isOpen());
	}

}
