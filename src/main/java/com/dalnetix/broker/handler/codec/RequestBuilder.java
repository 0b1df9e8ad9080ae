/*
 * Builds two kinds of paged request and routes their outcomes to a ReplyListener. The type 7 form
 * asks for a count of items after an optional token, optionally with a key, and the type 8 form
 * asks for a start and end range. On completion the token and position are read back from request
 * headers 22 and 18, and a successful reply's bodies are passed on as the result list.
 */
package com.dalnetix.broker.handler.codec;

import com.dalnetix.broker.handler.BaseHandler;
import com.dalnetix.cintransaction.Transaction;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinResponse;
import com.dalnetix.cintransaction.cinmessage.CinRequest;

import java.util.ArrayList;

public class RequestBuilder extends BaseHandler {
	public static interface ReplyListener extends BaseHandler.Callback {		
		public void onPageAck(long token, long position, Transaction t);
		public void onPageList(long token, long position, ArrayList<BodyMessage> results);
		public void onPageError(long token, long position, Transaction t);
		public void onPageItems(long token, long position, ArrayList<BodyMessage> results);

	}
	
	public static CinRequest createRequest(long token, int count) {
		// A token of zero or less is left out, so such a request carries only the count in header
		// 19.
		CinRequest p = newRequest((byte) 98, 7L);
		if (token > 0)
			putLong(p, (byte) 22, token);
		putLong(p, (byte) 19, count);
		return p;
	}
	
	public static CinRequest createRequestWithParam(long token, int count, long key) {
		CinRequest p = RequestBuilder.createRequest(token, count);
		// Header 18 carries the key, and the handlers below read header 18 back as the position.
		putLong(p, (byte) 18, key);
		return p;		
	}
	
	public static CinRequest createRangeRequest(long token, long start, long end) {
		CinRequest p = newRequest((byte) 98, 8L);		
		// Start goes in header 18 and end in header 21. Unlike createRequest, this always writes
		// the token, even when it is zero.
		putLong(p, (byte) 18, start);
		putLong(p, (byte) 21, end);
		putLong(p, (byte) 22, token);
		return p;
	}	

	@Override
	public void handleFailure(byte method, Transaction t) {
		int messageType = getMessageType(t);
		long token, position;
		
		switch (messageType) {
		// A failed type 7 goes to onPageAck and a failed type 8 to onPageError, and neither gets
		// result bodies.
		case 7:
			token = getLong(t.getRequest(), (byte) 22);
			position = getLong(t.getRequest(), (byte) 18);
			((ReplyListener)listener).onPageAck(token, position, t);
			break;
			
		case 8:
			token = getLong(t.getRequest(), (byte) 22);
			position = getLong(t.getRequest(), (byte) 18);
			((ReplyListener)listener).onPageError(token, position, t);
			break;
		}		
		
	}
	
	@Override
	public void handleResponse(Transaction t, CinResponse p) {
		int messageType = getMessageType(t);
		long token, position;
		
		switch (messageType) {
		// On success the reply's bodies are passed through unchanged: to onPageList for type 7 and
		// to onPageItems for type 8.
		case 7:
			token = getLong(t.getRequest(), (byte) 22);
			position = getLong(t.getRequest(), (byte) 18);
			((ReplyListener)listener).onPageList(token, position, p.getBodies());
			break;
			
		case 8:
			token = getLong(t.getRequest(), (byte) 22);
			position = getLong(t.getRequest(), (byte) 18);
			((ReplyListener)listener).onPageItems(token, position, p.getBodies());
			break;
		}	
		
	}

}
