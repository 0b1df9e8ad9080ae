/*
 * Sends the media and RTCP packets handed over through UDPTransport. In normal mode each payload
 * is wrapped in a type 28 CinPacket carrying the user id, the session key, a flag byte and, for
 * RTCP, the peer id mapped from the channel. RTCP sends are rate-limited per peer id. After a
 * failed send, packets are dropped for 500 ms but still reported as sent. In EUT mode the raw
 * payload bytes go straight to the socket, and sendData is synchronized so both send paths share
 * state one call at a time.
 */
package com.obvalin.webrtc;

import com.dalnetix.cache.CinUtils;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.obvalin.enterprise.addin.log.Trace;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class UDPSocketSender implements UDPTransport {
	private UdpMediaSocket m_socket = null;
	private UdpMediaSocket m_rtcpSocket = null;
	private boolean m_isAudio = false;
	private long m_userId = 0;
	private boolean m_isEUT = false;
	/**
	 * Last RTCP send time per peer id, read and written only by checkRtcp from inside synchronized
	 * sendData.
	 */
	private HashMap<Long,Long> mIdRtcpTimer = new HashMap<Long,Long>();
	private long mFailureControl = 0 ;
	private final int FAIL_CONTROL_SPAN = 500;
	
	public UDPSocketSender(UdpMediaSocket socket, UdpMediaSocket rtcpSocket, long userId, boolean isAudio, boolean isEUT) {
		 m_socket = socket;
		 m_rtcpSocket = rtcpSocket;
		 m_userId = userId;
		 m_isAudio = isAudio;
		 m_isEUT = isEUT;
	}
	
	private HashMap<Integer,Long> mChannelToId;
	
	public synchronized void setChannelToId(HashMap<Integer,Long> mChannelToId)
	{
		this.mChannelToId = mChannelToId;
	}
	
	@Override
	public int SendPacket(ByteBuffer payloadData) {
		return sendData(payloadData,m_userId,false,0);
	}

	@Override
	public int SendRTCPPacket(ByteBuffer payloadData,int channel) {
		return sendData(payloadData,m_userId,true,channel);
	}
	
	private String m_key;
	public void setSessionKey(String key)
	{
		m_key = key;
	}
	
	private boolean checkRtcp(long id)
	{
		// Base interval is 160 ms, scaled by half the number of tracked ids once there are more
		// than two: 5 ids gives 160*(5/2)=320 ms, and 3 ids stays 160 ms. A send is refused if
		// this id's last one falls inside the interval; otherwise now is recorded.
		int interval = 160;
		int m_id_size = mIdRtcpTimer.size();
		if(m_id_size > 2)
		{
			interval = interval * (m_id_size / 2);
		}
		Long time = mIdRtcpTimer.get(id);
		long now = System.currentTimeMillis();
		if(time != null && now - time < interval)
		{
			return false;
		}
		mIdRtcpTimer.put(id, now);
		return true;
	}
	
	private synchronized int sendData(ByteBuffer payloadData, long userId, boolean isRtcp, int rtcpchannel)
	{
		
		int ret = 0;
		((Buffer) payloadData).position(0);
		if(!m_isEUT)
		{
			Long id = null;
			if(isRtcp)
			{
				// Skipped RTCP returns 1, not a byte count: for channel 0, for a channel with no
				// mapped id, or when rate-limited.
				if(rtcpchannel == 0)
					return 1;
			    if(mChannelToId != null)
			    {
			    	id = mChannelToId.get(rtcpchannel);
			    }
			    if(id == null)
			    	return 1;
				if(!checkRtcp(id))
					return 1;
			}
			
			CinPacket pkt = new CinPacket((byte) 28);
			pkt.addHeader(new CinParameter((byte) 1, userId));
			if(isRtcp)
			{
				pkt.addHeader(new CinParameter((byte) 22, id.longValue()));
			}
			// The key set by setSessionKey, hex-decoded.
			pkt.addHeader(new CinParameter((byte) 18, CinUtils.fromHex(m_key)));
			byte isAudio = 0;
			if(m_isAudio)
			{
				isAudio = 1;
			}
			if(isRtcp)
			{
				// Flag byte: bit 0 is audio and bit 1 is RTCP, so audio RTCP gives 0x03 and video
				// RTP gives 0x00.
				isAudio |= 0x02;
			}
			pkt.addHeader(new CinParameter((byte) 19, isAudio));
			byte[] val = new byte[payloadData.limit()];
			payloadData.get(val);
			pkt.addBody(val);
			byte[] data = pkt.toBytes();
			UdpMediaSocket socket = m_socket;
			if(isRtcp)
			{
				socket = m_rtcpSocket;
			}
			
			// mFailureControl 0 means no drop window. Within 500 ms of a failure, the packet is
			// skipped but its full length is returned, so the caller sees success.
			if( mFailureControl != 0L && System.currentTimeMillis() - mFailureControl < FAIL_CONTROL_SPAN )
			{
				ret = data.length;
				Trace.T("send drop");
			}
			else
			{
				int send_bytes = 0;
				// The socket is used only when isOpen() returns true. A null socket or a false
				// result counts as a failed send and opens the drop window.
				if(socket != null && socket.isOpen())
				{
					send_bytes = socket.send(data);
				}
				if ( send_bytes <= 0 )
				{
					// A failure starts the window at the current time, and the first successful
					// send afterwards clears it back to 0.
					mFailureControl = System.currentTimeMillis();
					ret = data.length;
					Trace.T("send fail begin drop");
				}
				else
				{
					if( mFailureControl != 0L )
						mFailureControl = 0L;
					ret = send_bytes;
				}
			}
		}
		else
		{
			//EUT模式
			byte[] val = new byte[payloadData.limit()];
			payloadData.get(val);
			UdpMediaSocket socket = m_socket;
			if(isRtcp)
			{
				socket = m_rtcpSocket;
			}

			if(socket != null && socket.isOpen())
			{
				// In EUT mode ret stays 0 when the socket is null or closed.
				ret = socket.send(val);
			}
		}
	
		return ret;
	}

}
