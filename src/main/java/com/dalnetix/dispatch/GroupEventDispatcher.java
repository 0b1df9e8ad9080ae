/*
 * Turns group and audio/video room events into RelationListener callbacks. dispatch first reads
 * header 18 as the uuid for every case, so each packet must carry it, and then switches on the
 * event value. Each case takes values from the packet's from or to field and from numbered
 * headers. It fills in defaults where a header is optional and makes one callback. Unknown events
 * are ignored.
 */
package com.dalnetix.dispatch;

import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.dalnetix.client.RelationListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupEventDispatcher {

	private RelationListener target;
	
	public GroupEventDispatcher(RelationListener target){
		this.target = target;
	}
	
	public void dispatch(CinPacket request){
		String uuid = request.getHeader((byte)18).getValueString();
		long funcId = request.event.getLong();
		switch((int)funcId){
		case 33:{
			// The from value serves as type and also as the default parentId, which is replaced
			// only when header 22 is present.
			long type = request.from.getLong();
			long parentId = type;
			
			if (request.containsHeader((byte) 22)){
				parentId = request.getHeader((byte) 22).getLong();
			}

            long userId = request.getHeader((byte)10).getLong();
		    // Header 19 is read twice, once cast to int as identity and once compared with 2 for
		    // isWelling; for example, a value of 2 gives identity 2 and isWelling true.
		    int identity = (int)(request.getHeader((byte)19).getLong());
		    boolean isWelling = request.getHeader((byte)19).getLong()==2;
            String name = request.getHeader((byte)7).getString();
            // nick and img stay null and serviceId stays 0 when their optional headers 11, 23 and
            // 21 are absent.
            String nick = null;
            
            if(request.containsHeader((byte)11))nick = request.getHeader((byte)11).getString();
            
            
            String img = null;
            if (request.containsHeader((byte) 23)) {
            	img = request.getHeader((byte) 23).getString();
    		}
            
            long serviceId = 0;
            
            if (request.containsHeader((byte) 21)) {
            	serviceId = request.getHeader((byte) 21).getLong();
    		}

            this.target.onAvInvited(uuid, type, nick, img, parentId, userId, isWelling, serviceId, name, identity);

		}break;
		case 34:{
			long groupId = request.from.getLong();
		    List<Long> ids = new ArrayList<Long>();
		    // Every header with key 22 is collected in packet order, so the list may be empty or
		    // hold repeats.
		    Iterator<CinParameter> it = request.getHeaders((byte)22).iterator();
		    while(it.hasNext()){
		    	CinParameter p = it.next();
		    	ids.add(p.getLong());
		    }
		    this.target.onAllInvitedUsers(uuid, groupId, ids);
		}break;
		case 35: {
			// Unlike the cases around it, this one takes the group id from header 10 and the
			// status from the from field.
			long gid = request.getHeader((byte)10).getLong();
			long status = request.from.getLong();
		    this.target.onMemberKicked(uuid, status, gid);
		}break;
		case 36: {
			long gid = request.from.getLong();
			boolean shutup = request.getHeader((byte)10).getLong()==1;
		    this.target.onAudioVideoSwitch(uuid, gid, shutup);
		}break;
		case 37:{
			long status = request.from.getLong();
			boolean shutup = request.getHeader((byte)10).getLong()==1;
			// Each flag is true only for the exact value 1 in headers 10 and 19.
			boolean isNew = request.getHeader((byte)19).getLong()==1;
		    this.target.onAudioVideoSwitchResult(uuid, status, shutup, isNew);
		}break;
		case 38:{
			// Prints a marker to standard output for each such event; userId defaults to 0 without
			// header 21.
			System.out.print("NOTIFY_USER_ENTER");
			long groupId = request.from.getLong();
			long userId = 0;
			if(request.containsHeader((byte)21)){
				userId = request.getHeader((byte)21).getLong();
			}
			this.target.onUserEntered(uuid, groupId, userId);
		}break;
		case 39:{
			long groupId = request.from.getLong();
			boolean isOwner = request.getHeader((byte)10).getLong()==1;
		    this.target.onAudioStateChanged(uuid, groupId, isOwner);
		}break;
		case 40:{
			long gid = request.from.getLong();
			boolean isJoinVpn = request.getHeader((byte)10).getLong()==1;
		    this.target.onKeepRestoreSession(uuid, gid, isJoinVpn);
		}break;
		case 41:{
			long gid = request.from.getLong();
			boolean added = request.getHeader((byte)10).getLong()==1;
		    this.target.onVideoStateChanged(uuid, gid, added);
		}break;
		case 42:{
		    // The id comes from the to field here, not from the from field.
		    long gid = request.to.getLong();
		    this.target.onSessionDeleted(uuid, gid);
		}break;
		case 43: {
			  long gid = request.from.getLong();
              long userId = request.getHeader((byte)22).getLong();
              this.target.onPackageCountSent(uuid, gid, userId);
              
		  }break;
		  
		  case 44: {
			  long gid = request.from.getLong();
              int version = (int)request.getHeader((byte)10).getLong();
              
              this.target.onInviteeBusy(uuid, gid, version);
              
		  }break;
		  case 49: {
			  long gid = request.from.getLong();
			  String title = request.getHeader((byte)23).getString();
			  String report = request.getHeader((byte)11).getString();
              // The creator id comes from the to field, and headers 23, 11, 7, 22, 10 and 19 are
              // all read without presence checks.
              long creatorId = request.to.getLong();
              String img = request.getHeader((byte)7).getString();
              long creationDate = request.getHeader((byte)22).getLong();
              long memberMax = request.getHeader((byte)10).getLong();
              long memberCount = request.getHeader((byte)19).getLong();
              this.target.onWaitedSession(uuid, gid, title, report, creatorId, img, creationDate, memberMax, memberCount);
              
		  }break;
		default: break;
		}
	}
}
