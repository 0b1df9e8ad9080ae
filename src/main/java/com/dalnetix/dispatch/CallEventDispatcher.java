/*
 * Turns incoming call and session events into SessionListener callbacks. dispatch switches on the
 * packet's event value. Most cases read fixed header keys, either straight from the packet or from
 * a message decoded out of its body. The larger cases go to private helpers that build lists
 * before making one callback. The listener given at construction receives every callback, and
 * event values with no case are dropped silently. handleString sits outside dispatch and reports
 * error text.
 */
package com.dalnetix.dispatch;

import com.dalnetix.cache.CinUtils;
import com.dalnetix.client.SessionListener;
import com.dalnetix.cintransaction.cinmessage.BodyMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinMessageParser;
import com.dalnetix.cintransaction.cinmessage.CinPacket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CallEventDispatcher {
	
	private SessionListener target;
	
	public CallEventDispatcher(SessionListener target){
		this.target = target;
	}
	
	public void dispatch(CinPacket request){
		long funcId = request.event.getLong();
		// The event value is cast to int, so only its low 32 bits pick the case.
		switch((int)funcId){
		case 3:
			handleStateChange(request);
			break;
		case 2:
			handleBatch(request);
			break;
		case 5:
			{
			    long id = request.getHeader((byte)21).getLong();
			    CinMessage msg = CinUtils.decodeMessage(request.getBody());
			    long code = msg.getHeader((byte)1).getLong();
			    String streamId = msg.getHeader((byte)2).getString();
			    // Header 3 is optional, so subId is null when the decoded message lacks it, while
			    // headers 1 and 2 are read without a presence check.
			    String subId = (msg.getHeader((byte)3)==null)?null:msg.getHeader((byte)3).getString();
			    this.target.onNamedEvent(id, code, streamId, subId);
			}
		    break;
		case 4:
			{
			    // The value of header 21 is read here but not used.
			    request.getHeader((byte)21).getLong();
			    CinMessage msg = CinUtils.decodeMessage(request.getBody());
			    boolean isSuccess = (msg.getHeader((byte)1).getLong()==1);
			    long code = msg.getHeader((byte)2).getLong();
			    // On failure data stays null and ext stays 0, because the body and header 3 are
			    // read only when header 1 equals 1.
			    byte[] data = null;
			    long ext = 0;
			    if(isSuccess){
			    	data = msg.getBody().getBytes();
			    	ext = msg.getHeader((byte)3).getLong();
			    }
			    this.target.onToggleWithData(isSuccess, code, ext, data);
			}
			break;
		case 17:
			handleNotify(request);
			break;
		case 25:
			this.target.onDisconnected();
			break;
			
		case 7:
			{
				int code = (int)request.getHeader((byte)10).getLong();
				// Both ids default to -1 and come from headers 6 and 12 only when code is 1, the
				// same test that sets the toggle flag.
				long sessionId = -1;
				long userId = -1;
				if(code==1){
					sessionId = request.getHeader((byte)6).getLong();
					userId = request.getHeader((byte)12).getLong();
				}
				this.target.onToggle((code==1), sessionId, userId);		
			}
			break;
		case 12:
			{
				long newResId = 0;
				long resid = request.from.getLong();
				boolean isReconnected = false;
				// Header 6 decides the mode: when present it supplies a new id and isReconnected
				// is false; when absent isReconnected is true and newResId stays 0.
				if(request.containsHeader((byte)6)){
					newResId = request.getHeader((byte)6).getLong();
					isReconnected = false;
				}else{
					isReconnected = true;
				}		
				this.target.onReadReceipt(resid, isReconnected, newResId);
			}
			break;
		case 13:
		{
			long userId = request.getHeader((byte)18).getLong();
			long value = request.getHeader((byte)22).getLong();
			this.target.onGroupJoined(userId, value);
		}
		break;
		case 26:
		{
			String tid = request.getHeader((byte)21).getString();
			byte[] data = request.getBody().getBytes();
			this.target.onBinaryData(tid, data);
		}
		break;
		case 8:
			{
				CinMessage msg = CinUtils.decodeMessage(request.getBody());
				// Types 1 and 2 treat the first byte of header 18 as a flag that is true only when
				// it equals 1; any other type makes no callback.
				int type = (int)msg.getHeader((byte)10).getLong();
				if(type==1){
					this.target.onSwitch(msg.getHeader((byte)18).getBytes()[0]==1);
				}else if(type==2){
					this.target.onContactSwitch(msg.getHeader((byte)18).getBytes()[0]==1);
				}
			}
			break;
		case 9:
			// Cases 9 and 16 both read the first byte of header 19, and only the value 1 counts as
			// true.
			this.target.onFlag(request.getHeader((byte)19).getBytes()[0]==1);
			break;
		case 16:
			this.target.onBoolChanged(request.getHeader((byte)19).getBytes()[0]==1);
			break;
		case 20:
		{
			long id = request.getHeader((byte)21).getLong();
			this.target.onHistory(id, request.getBodies());
		}
		break;
		case 21:
		{
			long id = request.getHeader((byte)21).getLong();
			this.target.onUserLeft(id);
		}
		break;
		case 28:
			this.target.onReset();
			break;
		case 29:
			this.target.onRetry();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Parses the body with CinMessageParser and picks the callback from header 10. A value of 2
	 * reports the first flag true, userId -1 and no names. Values 1 and 0 report the user from
	 * headers 18, 23 and 11, with the third argument true or false. Any other value reads those
	 * headers but calls nothing. The local variable shadows the field, so the listener is reached
	 * only through this.target.
	 */
	private void handleStateChange(CinPacket request){
		long id = request.getHeader((byte)21).getLong();
	    CinMessage target = CinMessageParser.parse(request.getBody().getBytes());
	    int tunk = (int)target.getHeader((byte)10).getLong();
	    if(tunk==2){
	    	this.target.onDetailedToggle(true, id, true, -1, null, null);
	    }else{
	    	long userId = target.getHeader((byte)18).getLong();
	    	String nick = target.getHeader((byte)23).getString();
	    	String name = target.getHeader((byte)11).getString();
	    	if(tunk == 1){
	    		this.target.onDetailedToggle(false, id, true, userId, nick, name);
	    	}else if(tunk == 0){
	    		this.target.onDetailedToggle(false, id, false, userId, nick, name);
	    	}
	    }
	}
	
	/**
	 * Sorts each body entry by header 2. A value of 0 adds the user to offline; any other value
	 * adds the user to hint and its nested decoded body to online, so hint and online stay aligned
	 * by index. The callback still fires with three empty lists when there are no bodies.
	 */
	private void handleBatch(CinPacket request){
		long id = request.getHeader((byte)21).getLong();
		List<Long> hint = new ArrayList<Long>();
		List<CinMessage> online = new ArrayList<CinMessage>();
		List<Long> offline = new ArrayList<Long>();
		
		Iterator<BodyMessage> it = request.getBodies().iterator();
		while(it.hasNext()){
			CinMessage msg = CinUtils.decodeMessage(it.next());
			long userId = msg.getHeader((byte)1).getLong();
			int coin = (int)msg.getHeader((byte)2).getLong();
			if(coin==0){
				offline.add(userId);
			}else{
				hint.add(userId);
				CinMessage pp = CinUtils.decodeMessage(msg.getBody());
				online.add(pp);
			}
			
		}
		this.target.onSyncResult(id, hint, online, offline);
	}
	
	private void handleNotify(CinPacket notify){
		// A null packet or a missing header 10 ends handling with no callback, and types other
		// than 0 and 1 are also ignored.
		if(notify==null || !notify.containsHeader((byte)10))return;
		
        long type = notify.getHeader((byte)10).getLong();
        if(type == 1){
        	this.target.onClose();
        }else if(type == 0){
            ArrayList<Long> ids = new ArrayList<Long>();
            ArrayList<String> natures = new ArrayList<String>();
            ArrayList<String> receipts = new ArrayList<String>();
            Iterator<BodyMessage> it = notify.getBodies().iterator();
            while(it.hasNext()){
                CinMessage parameter = CinUtils.decodeMessage(it.next());
                // Entries without both header 1 and header 2 are skipped before any value is read.
                if(!parameter.containsHeader((byte)1) || !parameter.containsHeader((byte)2))continue;

                long streamId = parameter.getHeader((byte)1).getLong();
                String userId = parameter.getHeader((byte)2).getString();
                String receipt = null;
                if(parameter.containsHeader((byte)3))
                	receipt = parameter.getHeader((byte)3).getString();
                
                // Only entries with a non-empty user id and a positive stream id are kept. A
                // missing receipt is stored as an empty string so the three lists keep the same
                // length and index order; for example, two kept entries where only the first has a
                // receipt give receipts ["r", ""].
                if(userId != null && userId.length()>0 && streamId>0){
                	natures.add(userId);
                    ids.add(streamId);
                    if(receipt != null){
                    	receipts.add(receipt);
                    }else{
                    	receipts.add("");
                    }
                }
            }
            // The callback fires only when at least one entry passed the filter.
            if(ids.size()>0){
            	this.target.onBatchResult(ids, natures, receipts);
            }else{
            	ids.clear();
            	natures.clear();
            	receipts.clear();
            }
        }
	}

	/**
	 * Sends the body text to onError, or null when the packet has no body; MessageRouter calls
	 * this for category 7 packets with event 5.
	 */
	public void handleString(CinPacket request) {
		String data = (request.getBody() == null)?null:request.getBody().getString();
		this.target.onError(data);
	}

}
