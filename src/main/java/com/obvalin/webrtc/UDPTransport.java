package com.obvalin.webrtc;

import java.nio.ByteBuffer;

/**
 * The media engine's outgoing packets: it calls these with each RTP and RTCP packet to send.
 */
public interface UDPTransport {
    int SendPacket(ByteBuffer payloadData);

    int SendRTCPPacket(ByteBuffer payloadData, int channel);
}
