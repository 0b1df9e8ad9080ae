package com.obvalin.teatalk.sync;

import com.dalnetix.cintransaction.cinmessage.CinPacket;

/**
 * The address-book sync on its own: checks a client version with the server, and uploads the
 * whole book when run.
 */
public class ChatLogUploader extends ContactSync {

    public ChatLogUploader() {
        initState(true);
    }

    public static CinPacket buildRequest(long clientVersion, long flag) {
        return buildPairRequest(clientVersion, flag);
    }

    public void send(CinPacket request) {
        sendRequest(request);
    }
}
