package com.obvalin.teatalkavsdk;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;

import com.dalnetix.broker.handler.PresenceRequest;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.message.ChatMessage;
import com.android.api.broadcast.DataBroadcast;
import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.application.RCSAppContext;
import com.obvalin.teatalk.util.AudioRouter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AVControl extends StateMachine
{
	public interface AVDelegate
	{
		int on_start_camera(String callid, Point resolution, Point fps);
		int on_show_local_video(String callid, SurfaceView surface);
		boolean on_show_remote_video(String callid, String idstring, SurfaceView surface);
		void on_remove_remote_video(String callid, String idstring);
		boolean on_video_capture(String callid, int pixFormat, byte[] data, int width, int height);
		boolean on_start_audio(String callid, String address);
	};
	
	public static int SessionType_Solo = 1;
	public static int SessionType_Multi = 2;
	public static int SessionType_Solo_8 = 3;
	
	private static AVControl g_av;
	/**
	 * Milliseconds for postDelayed: 60 * 1000 = 60000, one minute to answer before
	 * E_TIMEOUT_ACCEPT.
	 */
	final private int callTimeOut = 60*1000;
	private Bundle m_inviting_bundle;
	private CreateSessionParam m_creating_params;
	
	public static AVControl inst(){ return g_av; }
	
	protected static void initialize()
	{
		Trace.T();
		g_av = new AVControl();
		g_av.reg_broadcast_receiver();
	}
	
	public void create(boolean group, int nSessionType, List<String> nums_to_invite, AVDelegate dele)
	{
		Trace.T(nums_to_invite.toString());
		
		CreateSessionParam param = new CreateSessionParam();
		
		param.nSessionType = nSessionType;
		param.type = group ? 2 : 1;
		param.nums_to_invite = nums_to_invite;
		param.delegate = dele;
		
		NumberIdCache cache = NumberIdCache.getInstance();
		// Creation skips the fetch state only when every number already maps to an id. The numbers
		// are then dropped, so only ids_to_invite is carried forward.
		if (cache.allResolvable(nums_to_invite))
		{
			param.ids_to_invite = cache.resolveIds(param.nums_to_invite);
			param.nums_to_invite = null;
			on_event(E_CREATE, param);
		}
		else
		{
			on_event(E_CREATE_SESS_BY_NUMBER, param);
		}
	}
	
	public void hangup(String callid)
	{
		Trace.T(callid);
		on_event(E_SELF_CLOSE, callid);
	}
	
	public void accept(String callid, AVDelegate dele)
	{
		Trace.T(callid);
		AVTalk talk = get_talk(callid);
		// The delegate must be on the talk before E_RECV_INVITE_ACCEPT. on_answer_invite hands
		// talk.m_delegate to the media channel, which was created without one.
		talk.m_delegate = dele;
		on_event(E_RECV_INVITE_ACCEPT, callid);
	}
	
	public void refuse(String callid)
	{
		Trace.T(callid);
		on_event(E_RECV_INVITE_REFUSE, callid);
	}
	
	public void switch_camera(String callid)
	{
		Trace.T(callid);
		on_event_sync(E_SWITCH_CAMERA, callid);
	}
	
	/**
	 * Returns null, not false, when the talk or its media channel is missing.
	 */
	public Boolean is_front_cmera(String callid)
	{
		AVTalk talk = get_talk(callid);
		
		if(talk == null || talk.m_medias == null)
		{
			Trace.T(callid + " error");
			return null;
		}
		
		boolean isFront = talk.m_medias.isFrontCamera();
		
		Trace.T(callid + " " + isFront);
		
		return Boolean.valueOf(isFront);
	}
	
	/**
	 * Carries no callid. on_pause and on_restore find the talk through get_talking and get_paused.
	 */
	public void pause(boolean paused)
	{
		if(paused)
		{
			on_event(E_PAUSE, null);
		}
		else
		{
			on_event(E_RESTORE, null);
		}
	}
	
	/*
	 * public api end
	 */
	
	//listen event **************************

	private BroadcastReceiver m_receiver;
	
	private void reg_broadcast_receiver()
	{
		// The guard keeps repeated calls from registering a second receiver.
		if(m_receiver == null)
		{
			Trace.T();
			
			m_receiver = ((RCSAppContext)RCSAppContext.getInstance()).getBroadcast().getReceiver(new DataBroadcast.DataBroadcasterListener()
			{
				@Override
				public void onReceive(String arg0, int arg1, Bundle arg2)
				{
					on_listen_event(arg0, arg1, arg2);
				}
			});
			
			IntentFilter filter = new IntentFilter();
			add_listen_event(filter);
			
			((RCSAppContext)RCSAppContext.getInstance()).getBroadcast().registerReceiver(m_receiver, filter);
		}
	}
	
	private void unreg_broadcast_receiver()
	{
		Trace.T();
		
		((RCSAppContext)RCSAppContext.getInstance()).getBroadcast().unregisterReceiver(m_receiver);
		// Cleared so that a later reg_broadcast_receiver registers again.
		m_receiver = null;
	}
	
	private void add_listen_event(IntentFilter filter)
	{ 
		filter.addAction("NOTIFY_AV_CREATE_SESSION");
		filter.addAction("NOTIFY_AV_INVITE_USER");
		filter.addAction("NOTIFY_AV_USER_ENTER");
		filter.addAction("NOTIFY_AV_USER_QUIT");
		filter.addAction("NOTIFY_AV_INVITEE_BUSY");
		filter.addAction("NOTIFY_AV_DELETE_SESSION");
		filter.addAction("NOTIFY_AV_SESSION_INVITED");
		filter.addAction("NOTIFY_SDK_ID_FETCHED");
		filter.addAction("NOTIFY_AV_GET_SESSION_INFO");
		filter.addAction("NOTIFY_NETWORK_CHANGED");
		filter.addAction("NOTIFY_LOG_OUT");
		filter.addAction("NOTIFY_PRE_LOG_OUT");
		filter.addAction("NOTIFY_SDK_ENTER_SESSION_RESULT");
	}
	
	final void on_listen_event(String action, int ret, Bundle arg)
	{
		// arg must not be null, because it is logged before any branch.
		Trace.T(action + " " + ret + " " + arg.toString());
		
		if (action.equals("NOTIFY_AV_CREATE_SESSION"))
		{
			// For the actions here, ret equal to 1048579 is the only value that takes the success
			// path.
			if (ret == 1048579)
			{
				on_event(E_CREATE_SUC, arg);
			}
			else
			{
				on_event(E_CREATE_FAILED, null);
			}
		}
		else if (action.equals("NOTIFY_AV_INVITE_USER"))
		{
			// Fetched before the branch. On failure, isSingle and the list checks decide whether
			// the session ends or goes on with the members left.
			AVTalk talk = get_talk(arg.getString("KEY"));
			
			if (ret == 1048579)
			{
				on_event(E_INVITE_SEND_SUC, arg);
			}
			else
			{
				if(talk.isSingle())
				{
					on_event(E_INVITE_SEND_FAILED_SINGLE, arg);
				}
				else if (talk.m_waiting_accept.isEmpty() && talk.m_attendees.isEmpty())
				{
					on_event(E_INVITE_SEND_FAILED_MULTI_EMPTY, arg);
				}
				else
				{
					on_event(E_INVITE_SEND_FAILED_MULTI_NOT_EMPTY, arg);
				}
			}
		}
		else if (action.equals("NOTIFY_AV_USER_ENTER"))
		{
			long id = arg.getLong("user_id");
			String mobile = NumberIdCache.getInstance().lookupNumber(id);
			if(mobile != null)
			{
				on_event(E_USER_ENTER, arg);
			}
			else
			{
				on_event(E_FETCH_ID_FOR_USER_ENTER, arg);
			}
			
		}
		else if (action.equals("NOTIFY_AV_USER_QUIT"))
		{
			AVTalk talk = get_talk(arg.getString("KEY"));
			
			if (talk != null)
			{
				long id = arg.getLong("user_id");
				// Boxing with Long.valueOf selects List.remove(Object), so the user is removed by
				// value, not by index. Both lists are pruned before the checks below, so the empty
				// test sees the membership after this user left.
				talk.m_waiting_accept.remove(Long.valueOf(id));
				talk.m_attendees.remove(Long.valueOf(id));
				
				if(talk.isSingle())
				{
					on_event(E_INVITE_QUIT_SINGLE, arg);
				}
				else if(talk.m_waiting_accept.isEmpty() && talk.m_attendees.isEmpty())
				{
					on_event(E_INVITE_QUIT_MULTI_EMPTY, arg);
				}
				else
				{
					on_event(E_INVITE_QUIT_MULTI_NOT_EMPTY, arg);
				}
			}
		}
		else if (action.equals("NOTIFY_AV_INVITEE_BUSY"))
		{
			on_event(E_INVITE_180, arg);
		}
		else if (action.equals("NOTIFY_AV_DELETE_SESSION"))
		{
			on_event(E_CLOSE_BY_OTHER, arg);
		}
		else if (action.equals("NOTIFY_AV_SESSION_INVITED"))
		{
			long id = arg.getLong("user_id");
			String mobile = NumberIdCache.getInstance().lookupNumber(id);
			if(mobile != null)
			{
				// The number is added to the bundle before the invite is raised. Without it, the
				// invite first waits in a fetch state.
				arg.putString("MOBILE_PHONE", mobile);
				on_event(E_RECV_INVITE, arg);
			}
			else
			{
				on_event(E_RECV_INVITE_WAIT_FOR_ID, arg);
			}
		}
		else if (action.equals("NOTIFY_SDK_ID_FETCHED"))
		{
			if(ret == 1048579)
			{
				on_event(E_ID_FETCHED, null);
			}
			else
			{
				on_event(E_ID_FETCH_FAILED, null);
			}
		}
		else if (action.equals("NOTIFY_SDK_ENTER_SESSION_RESULT"))
		{
			if(ret == 1048579)
			{
				on_event(E_RECV_INVITE_SUCCESS, arg);
			}
			else
			{
				on_event(E_RECV_INVITE_FAILED, arg);
			}
		}
		else if ("NOTIFY_AV_GET_SESSION_INFO".equals(action))
		{
			String key = arg.getString("KEY");
			String addr = arg.getString("address");
			// INVITED_IDS holds ChatMessage entries whose msgId is read as a user id.
			ArrayList<ChatMessage> ids = (ArrayList<ChatMessage>) arg.getSerializable("INVITED_IDS");
			AVTalk talk = get_talk(key);
			
			if(talk != null && ids != null)
			{	
				for(ChatMessage msg : ids)
				{
					long id = msg.msgId;
					
					// Skips the local user and anyone already attending. Every other id is
					// replayed as a user-enter bundle with the same keys NOTIFY_AV_USER_ENTER
					// uses, so it takes the same number lookup path.
					if(id != RCSAppContext.getInstance().mAccount.userId && !talk.m_attendees.contains(id))
					{
						String mobile = NumberIdCache.getInstance().lookupNumber(id);
						
						Bundle bundle = new Bundle();
						bundle.putLong("user_id", id);
						bundle.putString("KEY", talk.m_key);
						if(mobile != null)
						{
							on_event(E_USER_ENTER, bundle);
						}
						else
						{
							on_event(E_FETCH_ID_FOR_USER_ENTER, bundle);
						}
					}
				}
				
				// The address switch runs after members are handled, and only for a non-empty
				// address.
				if(addr != null && addr.length() > 0)
				{
					on_event(E_SWITCH_ADDRESS, addr);
				}
			}
		}
		else if ("NOTIFY_PRE_LOG_OUT".equals(action) || "NOTIFY_LOG_OUT".equals(action))
		{
			// Hangs up every talk that has a key, each through E_SELF_CLOSE.
			for (AVTalk talk : m_talk_list)
			{
				if(talk.m_key != null)
				{
					hangup(talk.m_key);
				}
			}
		}
	}
	
	protected void onSDKLogoff()
	{
		Trace.T();
		
		for (AVTalk talk : m_talk_list)
		{
			if(talk.m_key != null)
			{
				hangup(talk.m_key);
			}
		}
		
	}
	
	/**
	 * Routed through the machine, so it takes effect only in the talking states that register
	 * E_STOP_REMOTE_VIDEO.
	 */
	protected void stop_recv_remote_video(String callid, long id)
	{
		Trace.T(callid + " " + id);
		StopRecvRemoteVideoParam param = new StopRecvRemoteVideoParam();
		param.key = callid;
		param.id = id;
		on_event(E_STOP_REMOTE_VIDEO, param);
	}
	
	//operation
	private AVTalk get_talk(String callid)
	{
		// Linear search by key. Returns null when no talk has this key.
		Iterator<AVTalk> iterator = m_talk_list.iterator();
		
		while (iterator.hasNext())
		{
			AVTalk talk = iterator.next();
			
			if (talk.m_key.equals(callid))
			{
				return talk;
			}
		}
		
		Trace.T(callid + " null");
		
		return null;
	}
	
	/**
	 * Matches the talk's own m_state field, not the machine state. Only on_answer_invite and
	 * on_answered_in_inviting set it to TALKING. The first match wins.
	 */
	private AVTalk get_talking()
	{
		Iterator<AVTalk> iterator = m_talk_list.iterator();
		
		while (iterator.hasNext())
		{
			AVTalk talk = iterator.next();
			
			if (talk.m_state != null && talk.m_state.equals(TALKING))
			{
				Trace.T(" " + talk.m_key);
				return talk;
			}
		}
		
		Trace.T(" null");
		
		return null;
	}
	
	private AVTalk get_paused()
	{
		Iterator<AVTalk> iterator = m_talk_list.iterator();
		
		while (iterator.hasNext())
		{
			AVTalk talk = iterator.next();
			
			if (talk.m_is_paused)
			{
				Trace.T(" " + talk.m_key);
				return talk;
			}
		}
		
		Trace.T(" null");
		
		return null;
	}
	
	private AVTalk get_waiting_accept()
	{
		Iterator<AVTalk> iterator = m_talk_list.iterator();
		
		while (iterator.hasNext())
		{
			AVTalk talk = iterator.next();
			
			if (talk.m_state != null && talk.m_state.equals(WAITING_ACCEPT))
			{
				Trace.T(" " + talk.m_key);
				return talk;
			}
		}
		
		Trace.T(" null");
		
		return null;
	}
	
	/**
	 * One talk per callid. If a talk with the same key already exists, it is returned unchanged
	 * and the other arguments are ignored.
	 */
	private AVTalk add_talk(String callid, boolean is_caller, boolean is_hold, int type, int nSessionType)
	{
		Trace.T(callid + " " + is_caller);
		
		Iterator<AVTalk> iterator = m_talk_list.iterator();
		
		while (iterator.hasNext())
		{
			AVTalk talk = iterator.next();
			
			if (talk.m_key.equals(callid))
			{
				return talk;
			}
		}
		
		AVTalk talk = new AVTalk();
		
		talk.m_key = callid;
		talk.m_is_caller = is_caller;
		talk.m_is_hold = is_hold;
		talk.m_type = type;
		talk.m_session_type = nSessionType;
		talk.m_tmout_dele = m_tmout_dele;
		talk.m_is_paused = false;
		m_talk_list.add(talk);
		
		return talk;
	}

	private void remove_talk(String callid)
	{
		Trace.T(callid);
		Iterator<AVTalk> iterator = m_talk_list.iterator();
		
		while (iterator.hasNext())
		{
			AVTalk talk = iterator.next();
			
			if (talk.m_key.equals(callid))
			{
				// Cancels the pending accept timer first, so E_TIMEOUT_ACCEPT cannot fire for a
				// talk that is no longer listed.
				talk.stopTimeout(m_tmout);
				m_talk_list.remove(talk);
				// Leaving the loop right after removing through the list, not the iterator, is
				// required. Advancing this iterator afterwards would throw
				// ConcurrentModificationException.
				break;
			}
		}
	}
	
	//session list
	private ArrayList<AVTalk> m_talk_list = new ArrayList<AVTalk>();
	
	//back handler
	private Handler m_front = new Handler();
	/**
	 * Holds the accept timers. startTimeout and stopTimeout must use this same handler, or
	 * removeCallbacks cannot find the posted runnable.
	 */
	private Handler m_tmout = new Handler();
	
	//delegate
	private AVTalk.AVTalkTimeoutDelegate m_tmout_dele = new AVTalk.AVTalkTimeoutDelegate()
	{
		@Override
		public void onTimeout(String callid)
		{
			onTalkTimeout(callid);
		}
	};
	
	final void onTalkTimeout(String callid)
	{
		Trace.T(callid);
		on_event(E_TIMEOUT_ACCEPT, callid);
	}
	
	/**
	 * User-enter bundles whose user's number is still being fetched. on_user_enter_id_fetched
	 * drains them.
	 */
	protected ArrayList<Bundle> m_user_enters = new ArrayList<Bundle>();
	
	//internal event name ************
	private final String IDLE = "IDLE";
	private final String SESS_CREATE_FETCH_ID = "SESS_CREATE_FETCH_ID";
	private final String SESSION_CREATING = "SESSION_CREATING";
	private final String SESSION_CREATED = "SESSION_CREATED";
	private final String INVITE_SENDING = "INVITE_SENDING";
	private final String INVITING = "INVITING";
	private final String WAITING_ACCEPT = "WAITING_ACCEPT";
	private final String FETCH_ID_FOR_WAITING_ACCEPT = "FETCH_ID_FOR_WAITING_ACCEPT";
	private final String ACCEPTING = "ACCEPTING";
	private final String TALKING = "TALKING";
	private final String TALKING_PAUSE = "TALKING_PAUSE";
	private final String SESSION_CREATING_1_TALKING = "SESSION_CREATING_1_TALKING";
	private final String SESSION_CREATED_1_TALKING = "SESSION_CREATED_1_TALKING";
	private final String INVITING_1_TALKING = "INVITING_1_TALKING";
	private final String WAITING_ACCEPT_1_TALKING = "WAITING_ACCEPT_1_TALKING";
	private final String ACCEPTING_1_TALKING = "ACCEPTING_1_TALKING";
	private final String TALKING_1_HOLDING = "TALKING_1_HOLDING";
	private final String WAITING_ACCEPT_1_TALKING_PAUSED = "WAITING_ACCEPT_1_TALKING_PAUSED";

	private final String E_CREATE = "E_CREATE";
	private final String E_CREATE_SUC = "E_CREATE_SUC";
	private final String E_CREATE_FAILED = "E_CREATE_FAILED";
	private final String E_INVITE = "E_INVITE";
	private final String E_INVITE_180 = "E_INVITE_180";
	private final String E_USER_ENTER = "E_USER_ENTER";
	private final String E_FETCH_ID_FOR_USER_ENTER = "E_FETCH_ID_FOR_USER_ENTER";
	private final String E_RECV_INVITE = "E_RECV_INVITE";
	private final String E_RECV_INVITE_WAIT_FOR_ID = "E_RECV_INVITE_WAIT_FOR_ID";
	private final String E_RECV_INVITE_ACCEPT = "E_RECV_INVITE_ACCEPT";
	private final String E_RECV_INVITE_REFUSE = "E_RECV_INVITE_REFUSE";
	private final String E_RECV_INVITE_SUCCESS = "E_RECV_INVITE_SUCCESS";
	private final String E_RECV_INVITE_FAILED = "E_RECV_INVITE_FAILED";
	private final String E_SELF_CLOSE = "E_SELF_CLOSE";
	private final String E_CLOSE_BY_OTHER = "E_CLOSE_BY_OTHER";
	private final String E_INVITE_SEND_SUC = "E_INVITE_SEND_SUC";
	private final String E_INVITE_SEND_FAILED_SINGLE = "E_INVITE_SEND_FAILED_SINGLE";
	private final String E_INVITE_SEND_FAILED_MULTI_EMPTY = "E_INVITE_SEND_FAILED_MULTI_EMPTY";
	private final String E_INVITE_SEND_FAILED_MULTI_NOT_EMPTY = "E_INVITE_SEND_FAILED_MULTI_NOT_EMPTY";
	private final String E_INVITE_QUIT_SINGLE = "E_INVITE_QUIT_SINGLE";
	private final String E_INVITE_QUIT_MULTI_NOT_EMPTY = "E_INVITE_QUIT_MULTI_NOT_EMPTY";
	private final String E_INVITE_QUIT_MULTI_EMPTY = "E_INVITE_QUIT_MULTI_EMPTY";
	private final String E_CREATE_SESS_BY_NUMBER = "E_CREATE_SESS_BY_NUMBER";
	private final String E_ID_FETCHED = "E_ID_FETCHED";
	private final String E_ID_FETCH_COMPLETE = "E_ID_FETCH_COMPLETE";
	private final String E_ID_FETCH_FAILED = "E_ID_FETCH_FAILED";
	private final String E_INVITING_ID_FETCH_COMPLETE = "E_INVITING_ID_FETCH_COMPLETE";
	
	private final String E_STOP_REMOTE_VIDEO = "E_STOP_REMOTE_VIDEO";
	private final String E_SWITCH_CAMERA = "E_SWITCH_CAMERA";
	private final String E_SWITCH_ADDRESS = "E_SWITCH_ADDRESS";
	private final String E_TIMEOUT_ACCEPT = "E_TIMEOUT_ACCEPT";
	private final String E_PAUSE = "E_PAUSE";
	private final String E_RESTORE = "E_RESTORE";
	
	/**
	 * Builds the transition table. Each addTransition names the event, the state it leads to and
	 * the handler, and the handler is looked up by name through reflection. If a name does not
	 * match a declared method with exactly that parameter type, getDeclaredMethod throws. The
	 * catch below swallows that, so every state after the failing line is left unregistered.
	 */
	private AVControl()
	{
		try
		{
			State sm;
			State if_noin;
			
			sm = add_state(IDLE, null, null);
			sm.addTransition(E_CREATE, 				SESSION_CREATING, 			getClass().getDeclaredMethod("create_session", Object.class));
			sm.addTransition(E_CREATE_SESS_BY_NUMBER, 	SESS_CREATE_FETCH_ID, 		getClass().getDeclaredMethod("create_session_by_number", Object.class));
			sm.addTransition(E_RECV_INVITE, 		WAITING_ACCEPT, 			getClass().getDeclaredMethod("on_receive_invite", Object.class));
			sm.addTransition(E_RECV_INVITE_WAIT_FOR_ID, FETCH_ID_FOR_WAITING_ACCEPT,	getClass().getDeclaredMethod("on_receive_invite_fetch_id", Object.class));
			

			// E_ID_FETCHED loops back to this state until all numbers resolve. E_ID_FETCH_COMPLETE
			// then enters SESSION_CREATING through create_session.
			sm = add_state(SESS_CREATE_FETCH_ID, null, null);
			sm.addTransition(E_ID_FETCHED, 						SESS_CREATE_FETCH_ID,	getClass().getDeclaredMethod("on_create_session_id_fetched", Object.class));
			sm.addTransition(E_ID_FETCH_COMPLETE, 				SESSION_CREATING,		getClass().getDeclaredMethod("create_session", Object.class));
			sm.addTransition(E_ID_FETCH_FAILED, 				IDLE,					getClass().getDeclaredMethod("on_create_session_failed", Object.class));
			sm.addTransition(E_SELF_CLOSE, 						IDLE,					getClass().getDeclaredMethod("on_self_close_when_session_create", Object.class));

			sm = add_state(SESSION_CREATING, null, null);
			sm.addTransition(E_CREATE_SUC, 						SESSION_CREATED, 		getClass().getDeclaredMethod("on_create_session_suc", Object.class));
			sm.addTransition(E_CREATE_FAILED, 					IDLE, 					getClass().getDeclaredMethod("on_create_session_failed", Object.class));
			// While a call is being set up, any new invite goes to on_receive_invite_in_busy and
			// is dropped.
			sm.addTransition(E_RECV_INVITE, 					SESSION_CREATING,		getClass().getDeclaredMethod("on_receive_invite_in_busy", Object.class));
			sm.addTransition(E_RECV_INVITE_WAIT_FOR_ID, 		SESSION_CREATING,		getClass().getDeclaredMethod("on_receive_invite_in_busy", Object.class));
			sm.addTransition(E_SELF_CLOSE, 						IDLE,					getClass().getDeclaredMethod("on_self_close_when_session_creating", Object.class));

			sm = add_state(SESSION_CREATED, null, null);
			sm.addTransition(E_INVITE, 							INVITE_SENDING,			getClass().getDeclaredMethod("on_invite_to", Object.class));
			sm.addTransition(E_CLOSE_BY_OTHER, 					IDLE, 					getClass().getDeclaredMethod("on_close_by_other", Object.class));
			sm.addTransition(E_SELF_CLOSE, 						IDLE, 					getClass().getDeclaredMethod("on_self_close", Object.class));
			sm.addTransition(E_RECV_INVITE, 					SESSION_CREATED,		getClass().getDeclaredMethod("on_receive_invite_in_busy", Object.class));
			sm.addTransition(E_RECV_INVITE_WAIT_FOR_ID, 		SESSION_CREATED,		getClass().getDeclaredMethod("on_receive_invite_in_busy", Object.class));			

			sm = add_state(INVITE_SENDING, null, null);
			
			sm.addTransition(E_INVITE_SEND_SUC,					INVITING, 				getClass().getDeclaredMethod("on_invite_suc", Object.class));
			
			sm.addTransition(E_INVITE_SEND_FAILED_SINGLE,		IDLE, 					getClass().getDeclaredMethod("on_invite_failed_single", Object.class));
			sm.addTransition(E_INVITE_SEND_FAILED_MULTI_EMPTY,	IDLE, 					getClass().getDeclaredMethod("on_invite_failed_multi_empty", Object.class));			
			sm.addTransition(E_INVITE_SEND_FAILED_MULTI_NOT_EMPTY,TALKING, 				getClass().getDeclaredMethod("on_invite_failed_multi_not_empty", Object.class));			
			
			sm.addTransition(E_INVITE_QUIT_MULTI_NOT_EMPTY,		INVITE_SENDING, 		getClass().getDeclaredMethod("on_other_quit_multi_not_empty", Object.class));
			sm.addTransition(E_INVITE_QUIT_MULTI_EMPTY,			INVITE_SENDING, 		getClass().getDeclaredMethod("on_other_quit_multi_empty", Object.class));
			
			sm.addTransition(E_CLOSE_BY_OTHER, 					IDLE, 					getClass().getDeclaredMethod("on_close_by_other", Object.class));
			sm.addTransition(E_SELF_CLOSE, 						IDLE, 					getClass().getDeclaredMethod("on_self_close", Object.class));
			sm.addTransition(E_RECV_INVITE, 					INVITE_SENDING,			getClass().getDeclaredMethod("on_receive_invite_in_busy", Object.class));
			sm.addTransition(E_RECV_INVITE_WAIT_FOR_ID, 		INVITE_SENDING,			getClass().getDeclaredMethod("on_receive_invite_in_busy", Object.class));

			
			sm = add_state(INVITING, null, null);
			
			sm.addTransition(E_INVITE_180, 						INVITING,				getClass().getDeclaredMethod("on_180", Object.class));
			sm.addTransition(E_USER_ENTER, 						TALKING,				getClass().getDeclaredMethod("on_answered_in_inviting", Object.class));
			sm.addTransition(E_FETCH_ID_FOR_USER_ENTER, 		INVITING,				getClass().getDeclaredMethod("on_user_enter_fetch_id", Object.class));
			sm.addTransition(E_ID_FETCHED, 						INVITING,				getClass().getDeclaredMethod("on_user_enter_id_fetched", Object.class));
			sm.addTransition(E_INVITE_QUIT_SINGLE, 				IDLE,					getClass().getDeclaredMethod("on_quit_and_finish_by_refuse", Object.class));
			sm.addTransition(E_INVITE_QUIT_MULTI_NOT_EMPTY, 	INVITING,				getClass().getDeclaredMethod("on_quit_and_not_finish", Object.class));			
			sm.addTransition(E_INVITE_QUIT_MULTI_EMPTY, 		IDLE,					getClass().getDeclaredMethod("on_quit_and_finish", Object.class));			
			sm.addTransition(E_CLOSE_BY_OTHER, 					IDLE, 					getClass().getDeclaredMethod("on_close_by_other", Object.class));
			sm.addTransition(E_SELF_CLOSE, 						IDLE, 					getClass().getDeclaredMethod("on_self_close", Object.class));
			sm.addTransition(E_RECV_INVITE, 					INVITING,				getClass().getDeclaredMethod("on_receive_invite_in_busy", Object.class));
			sm.addTransition(E_RECV_INVITE_WAIT_FOR_ID, 		INVITING,				getClass().getDeclaredMethod("on_receive_invite_in_busy", Object.class));
			
			
			sm = add_state(FETCH_ID_FOR_WAITING_ACCEPT, null, null);
			sm.addTransition(E_ID_FETCHED, 						FETCH_ID_FOR_WAITING_ACCEPT,	getClass().getDeclaredMethod("on_waiting_accept_id_fetched", Object.class));
			sm.addTransition(E_ID_FETCH_COMPLETE, 				WAITING_ACCEPT,				getClass().getDeclaredMethod("on_receive_invite", Object.class));
			sm.addTransition(E_ID_FETCH_FAILED, 				IDLE,						getClass().getDeclaredMethod("on_recv_invite_fetch_id_failed", Object.class));
			sm.addTransition(E_RECV_INVITE, 					FETCH_ID_FOR_WAITING_ACCEPT,	getClass().getDeclaredMethod("on_receive_invite_in_busy", Object.class));
			sm.addTransition(E_RECV_INVITE_WAIT_FOR_ID, 		FETCH_ID_FOR_WAITING_ACCEPT,	getClass().getDeclaredMethod("on_receive_invite_in_busy", Object.class));
			sm.addTransition(E_SELF_CLOSE, 						IDLE, 						getClass().getDeclaredMethod("on_self_close", Object.class));
			sm.addTransition(E_CLOSE_BY_OTHER, 					IDLE, 						getClass().getDeclaredMethod("on_close_by_other", Object.class));

			// Entry actions are looked up with a String parameter, while transition handlers take
			// Object. Changing either signature breaks the lookup.
			if_noin = add_state(	WAITING_ACCEPT, 
									getClass().getDeclaredMethod("on_into_waiting_accept", String.class), 
									null);
			if_noin.addTransition(E_RECV_INVITE_ACCEPT, 		ACCEPTING, 				getClass().getDeclaredMethod("on_answer_invite", Object.class));
			if_noin.addTransition(E_RECV_INVITE_REFUSE, 		IDLE, 					getClass().getDeclaredMethod("on_refuse_invite", Object.class));
			if_noin.addTransition(E_SELF_CLOSE, 				IDLE, 					getClass().getDeclaredMethod("on_self_close", Object.class));
			if_noin.addTransition(E_RECV_INVITE, 				WAITING_ACCEPT,			getClass().getDeclaredMethod("on_receive_invite_in_busy", Object.class));
			if_noin.addTransition(E_RECV_INVITE_WAIT_FOR_ID, 	WAITING_ACCEPT,			getClass().getDeclaredMethod("on_receive_invite_in_busy", Object.class));
			if_noin.addTransition(E_TIMEOUT_ACCEPT, 			IDLE, 					getClass().getDeclaredMethod("on_refuse_invite_by_timeout", Object.class));
			if_noin.addTransition(E_CLOSE_BY_OTHER, 			IDLE, 					getClass().getDeclaredMethod("on_close_by_other", Object.class));
			
			sm = add_state(ACCEPTING, null, null);
			sm.addTransition(E_RECV_INVITE_FAILED, 				IDLE, 					getClass().getDeclaredMethod("on_refuse_invite", Object.class));
			sm.addTransition(E_RECV_INVITE_SUCCESS, 			TALKING, 				getClass().getDeclaredMethod("on_recv_invite_success", Object.class));
			sm.addTransition(E_SELF_CLOSE, 						IDLE, 					getClass().getDeclaredMethod("on_self_close", Object.class));
			sm.addTransition(E_RECV_INVITE, 					ACCEPTING,				getClass().getDeclaredMethod("on_receive_invite_in_busy", Object.class));
			sm.addTransition(E_RECV_INVITE_WAIT_FOR_ID, 		ACCEPTING,				getClass().getDeclaredMethod("on_receive_invite_in_busy", Object.class));
			sm.addTransition(E_CLOSE_BY_OTHER, 					IDLE, 					getClass().getDeclaredMethod("on_close_by_other", Object.class));
			
			sm = add_state(	TALKING,
							getClass().getDeclaredMethod("on_into_talking", String.class), 
							null);
			sm.addTransition(E_SELF_CLOSE, 						IDLE, 					getClass().getDeclaredMethod("on_self_close", Object.class));
			sm.addTransition(E_CLOSE_BY_OTHER, 					IDLE, 					getClass().getDeclaredMethod("on_close_by_other", Object.class));
			
			sm.addTransition(E_INVITE_180, 						TALKING,				getClass().getDeclaredMethod("on_180", Object.class));
			
			sm.addTransition(E_USER_ENTER, 						TALKING,				getClass().getDeclaredMethod("on_user_enter_when_talking", Object.class));
			sm.addTransition(E_FETCH_ID_FOR_USER_ENTER, 		TALKING,				getClass().getDeclaredMethod("on_user_enter_fetch_id", Object.class));
			sm.addTransition(E_ID_FETCHED, 						TALKING,				getClass().getDeclaredMethod("on_user_enter_id_fetched", Object.class));
			sm.addTransition(E_INVITE_QUIT_SINGLE, 				IDLE,					getClass().getDeclaredMethod("on_quit_and_finish", Object.class));
			sm.addTransition(E_INVITE_QUIT_MULTI_NOT_EMPTY, 	TALKING,				getClass().getDeclaredMethod("on_quit_and_not_finish", Object.class));			
			sm.addTransition(E_INVITE_QUIT_MULTI_EMPTY, 		IDLE,					getClass().getDeclaredMethod("on_quit_and_finish", Object.class));			

			// During a talk, a new invite is offered alongside it instead of being rejected. One
			// still waiting for its number is fetched first.
			sm.addTransition(E_RECV_INVITE, 					WAITING_ACCEPT_1_TALKING, getClass().getDeclaredMethod("on_receive_invite_in_busy_user_judge", Object.class));
			sm.addTransition(E_INVITING_ID_FETCH_COMPLETE, 		WAITING_ACCEPT_1_TALKING, getClass().getDeclaredMethod("on_receive_invite_in_busy_user_judge", Object.class));
			sm.addTransition(E_RECV_INVITE_WAIT_FOR_ID, 		TALKING, getClass().getDeclaredMethod("on_receive_invite_fetch_id", Object.class));
			
			
			sm.addTransition(E_STOP_REMOTE_VIDEO,				TALKING, getClass().getDeclaredMethod("on_stop_remote_video_send", Object.class));
			sm.addTransition(E_SWITCH_CAMERA,					TALKING, getClass().getDeclaredMethod("on_switch_camera_talking", Object.class));
			sm.addTransition(E_SWITCH_ADDRESS,					TALKING, getClass().getDeclaredMethod("on_switch_address", Object.class));
			sm.addTransition(E_PAUSE,							TALKING_PAUSE, getClass().getDeclaredMethod("on_pause", Object.class));
			
			sm = add_state(TALKING_PAUSE, null, null);
			sm.addTransition(E_SELF_CLOSE, 						IDLE, 					getClass().getDeclaredMethod("on_self_close", Object.class));
			sm.addTransition(E_CLOSE_BY_OTHER, 					IDLE, 					getClass().getDeclaredMethod("on_close_by_other", Object.class));

			sm.addTransition(E_INVITE_180, 						TALKING_PAUSE,				getClass().getDeclaredMethod("on_180", Object.class));
			
			sm.addTransition(E_USER_ENTER, 						TALKING_PAUSE,				getClass().getDeclaredMethod("on_user_enter_when_talking", Object.class));
			sm.addTransition(E_FETCH_ID_FOR_USER_ENTER, 		TALKING_PAUSE,				getClass().getDeclaredMethod("on_user_enter_fetch_id", Object.class));
			sm.addTransition(E_ID_FETCHED, 						TALKING_PAUSE,				getClass().getDeclaredMethod("on_user_enter_id_fetched", Object.class));
			sm.addTransition(E_INVITE_QUIT_SINGLE, 				IDLE,					getClass().getDeclaredMethod("on_quit_and_finish", Object.class));
			sm.addTransition(E_INVITE_QUIT_MULTI_NOT_EMPTY, 	TALKING_PAUSE,				getClass().getDeclaredMethod("on_quit_and_not_finish", Object.class));			
			sm.addTransition(E_INVITE_QUIT_MULTI_EMPTY, 		IDLE,					getClass().getDeclaredMethod("on_quit_and_finish", Object.class));			


			sm.addTransition(E_RECV_INVITE, 					WAITING_ACCEPT_1_TALKING_PAUSED, getClass().getDeclaredMethod("on_receive_invite_in_busy_user_judge", Object.class));
			sm.addTransition(E_INVITING_ID_FETCH_COMPLETE, 		WAITING_ACCEPT_1_TALKING_PAUSED, getClass().getDeclaredMethod("on_receive_invite_in_busy_user_judge", Object.class));
			sm.addTransition(E_RECV_INVITE_WAIT_FOR_ID, 		TALKING_PAUSE, getClass().getDeclaredMethod("on_receive_invite_fetch_id", Object.class));

			sm.addTransition(E_STOP_REMOTE_VIDEO,				TALKING_PAUSE, getClass().getDeclaredMethod("on_stop_remote_video_send", Object.class));
			sm.addTransition(E_SWITCH_CAMERA,					TALKING_PAUSE, getClass().getDeclaredMethod("on_switch_camera_talking", Object.class));
			sm.addTransition(E_SWITCH_ADDRESS,					TALKING_PAUSE, getClass().getDeclaredMethod("on_switch_address", Object.class));
			
			sm.addTransition(E_RESTORE,							TALKING, getClass().getDeclaredMethod("on_restore", Object.class));
			
			//a second call is ringing while one is in talk
			sm = add_state(	WAITING_ACCEPT_1_TALKING,
							getClass().getDeclaredMethod("on_into_waiting_accept", String.class),
							null);
			sm.addTransition(E_SELF_CLOSE, 						WAITING_ACCEPT, 		getClass().getDeclaredMethod("on_self_close", Object.class));
			sm.addTransition(E_CLOSE_BY_OTHER, 					WAITING_ACCEPT, 		getClass().getDeclaredMethod("on_close_by_other", Object.class));
			sm.addTransition(E_INVITE_180, 						WAITING_ACCEPT_1_TALKING,	getClass().getDeclaredMethod("on_180", Object.class));
			sm.addTransition(E_USER_ENTER, 						WAITING_ACCEPT_1_TALKING,	getClass().getDeclaredMethod("on_user_enter_when_talking", Object.class));
			sm.addTransition(E_FETCH_ID_FOR_USER_ENTER, 		WAITING_ACCEPT_1_TALKING,	getClass().getDeclaredMethod("on_user_enter_fetch_id", Object.class));
			sm.addTransition(E_ID_FETCHED, 						WAITING_ACCEPT_1_TALKING,	getClass().getDeclaredMethod("on_user_enter_id_fetched", Object.class));
			sm.addTransition(E_INVITE_QUIT_SINGLE, 				WAITING_ACCEPT,			getClass().getDeclaredMethod("on_quit_and_finish", Object.class));
			sm.addTransition(E_INVITE_QUIT_MULTI_NOT_EMPTY, 	WAITING_ACCEPT_1_TALKING,	getClass().getDeclaredMethod("on_quit_and_not_finish", Object.class));
			sm.addTransition(E_INVITE_QUIT_MULTI_EMPTY, 		WAITING_ACCEPT,			getClass().getDeclaredMethod("on_quit_and_finish", Object.class));
			sm.addTransition(E_RECV_INVITE_WAIT_FOR_ID, 		WAITING_ACCEPT_1_TALKING,	getClass().getDeclaredMethod("on_receive_invite_in_busy", Object.class));
			sm.addTransition(E_RECV_INVITE, 					WAITING_ACCEPT_1_TALKING,	getClass().getDeclaredMethod("on_receive_invite_in_busy", Object.class));
			sm.addTransition(E_RECV_INVITE_ACCEPT, 				TALKING, 				getClass().getDeclaredMethod("on_answer_invite", Object.class));
			// Refusing the second call, or letting it time out, removes only that talk by callid,
			// so the machine returns to TALKING.
			sm.addTransition(E_RECV_INVITE_REFUSE, 				TALKING, 				getClass().getDeclaredMethod("on_refuse_invite", Object.class));
			sm.addTransition(E_TIMEOUT_ACCEPT, 					TALKING, 				getClass().getDeclaredMethod("on_refuse_invite_by_timeout", Object.class));
			sm.addTransition(E_STOP_REMOTE_VIDEO,				WAITING_ACCEPT_1_TALKING, getClass().getDeclaredMethod("on_stop_remote_video_send", Object.class));
			sm.addTransition(E_SWITCH_CAMERA,					WAITING_ACCEPT_1_TALKING, getClass().getDeclaredMethod("on_switch_camera_talking", Object.class));
			sm.addTransition(E_SWITCH_ADDRESS,					WAITING_ACCEPT_1_TALKING, getClass().getDeclaredMethod("on_switch_address", Object.class));
			sm.addTransition(E_PAUSE,							WAITING_ACCEPT_1_TALKING_PAUSED, getClass().getDeclaredMethod("on_pause", Object.class));
			
			//a second call is ringing while the talk is paused
			sm = add_state(	WAITING_ACCEPT_1_TALKING_PAUSED,
							getClass().getDeclaredMethod("on_into_waiting_accept", String.class),
							null);
			sm.addTransition(E_SELF_CLOSE, 						WAITING_ACCEPT, 		getClass().getDeclaredMethod("on_self_close", Object.class));
			sm.addTransition(E_CLOSE_BY_OTHER, 					WAITING_ACCEPT, 		getClass().getDeclaredMethod("on_close_by_other", Object.class));
			sm.addTransition(E_INVITE_180, 						WAITING_ACCEPT_1_TALKING_PAUSED,	getClass().getDeclaredMethod("on_180", Object.class));
			sm.addTransition(E_USER_ENTER, 						WAITING_ACCEPT_1_TALKING_PAUSED,	getClass().getDeclaredMethod("on_user_enter_when_talking", Object.class));
			sm.addTransition(E_FETCH_ID_FOR_USER_ENTER, 		WAITING_ACCEPT_1_TALKING_PAUSED,	getClass().getDeclaredMethod("on_user_enter_fetch_id", Object.class));
			sm.addTransition(E_ID_FETCHED, 						WAITING_ACCEPT_1_TALKING_PAUSED,	getClass().getDeclaredMethod("on_user_enter_id_fetched", Object.class));
			sm.addTransition(E_INVITE_QUIT_SINGLE, 				WAITING_ACCEPT,			getClass().getDeclaredMethod("on_quit_and_finish", Object.class));
			sm.addTransition(E_INVITE_QUIT_MULTI_NOT_EMPTY, 	WAITING_ACCEPT_1_TALKING_PAUSED,	getClass().getDeclaredMethod("on_quit_and_not_finish", Object.class));
			sm.addTransition(E_INVITE_QUIT_MULTI_EMPTY, 		WAITING_ACCEPT,			getClass().getDeclaredMethod("on_quit_and_finish", Object.class));
			sm.addTransition(E_RECV_INVITE_WAIT_FOR_ID, 		WAITING_ACCEPT_1_TALKING_PAUSED,	getClass().getDeclaredMethod("on_receive_invite_in_busy", Object.class));
			sm.addTransition(E_RECV_INVITE, 					WAITING_ACCEPT_1_TALKING_PAUSED,	getClass().getDeclaredMethod("on_receive_invite_in_busy", Object.class));
			sm.addTransition(E_RECV_INVITE_ACCEPT, 				TALKING_PAUSE, 			getClass().getDeclaredMethod("on_answer_invite", Object.class));
			sm.addTransition(E_RECV_INVITE_REFUSE, 				TALKING_PAUSE, 			getClass().getDeclaredMethod("on_refuse_invite", Object.class));
			sm.addTransition(E_TIMEOUT_ACCEPT, 					TALKING_PAUSE, 			getClass().getDeclaredMethod("on_refuse_invite_by_timeout", Object.class));
			sm.addTransition(E_STOP_REMOTE_VIDEO,				WAITING_ACCEPT_1_TALKING_PAUSED, getClass().getDeclaredMethod("on_stop_remote_video_send", Object.class));
			sm.addTransition(E_SWITCH_CAMERA,					WAITING_ACCEPT_1_TALKING_PAUSED, getClass().getDeclaredMethod("on_switch_camera_talking", Object.class));
			sm.addTransition(E_SWITCH_ADDRESS,					WAITING_ACCEPT_1_TALKING_PAUSED, getClass().getDeclaredMethod("on_switch_address", Object.class));
			sm.addTransition(E_RESTORE,							WAITING_ACCEPT_1_TALKING, getClass().getDeclaredMethod("on_restore", Object.class));
		}
		catch (Exception e)
		{
			// Only logs. A failed lookup leaves the machine partly built, and the constructor
			// still returns normally.
			e.printStackTrace();
		}
	}
	
	protected void create_session(Object arg)
	{
		CreateSessionParam param = (CreateSessionParam) arg;
		// Kept in a field because the success event brings only the broadcast bundle.
		// on_create_session_suc takes the type, session type, ids and delegate from here and then
		// clears it.
		m_creating_params = param;
		
		Trace.T(param.ids_to_invite);
		
		CinPacket buildCodeRequest = PresenceRequest.buildCodeRequest(param.type, param.nSessionType);
		
		((RCSAppContext)RCSAppContext.getInstance()).getAidlManager().send(buildCodeRequest);
	}
	
	protected void create_session_by_number(Object arg)
	{
		Trace.T();
		CreateSessionParam param = (CreateSessionParam) arg;
		m_creating_params = param;
		
		NumberIdCache.getInstance().resolveKnownIds(param.nums_to_invite);
	}
	
	protected void on_create_session_id_fetched(Object arg)
	{
		List<Long> ids = NumberIdCache.getInstance().resolveIds(m_creating_params.nums_to_invite);
		
		// null means at least one number is still unresolved. The machine stays in
		// SESS_CREATE_FETCH_ID and tries again on the next E_ID_FETCHED.
		if(ids == null)
		{
			Trace.T("not finish");
		}
		else
		{
			m_creating_params.ids_to_invite = ids;
			m_creating_params.nums_to_invite = null;
			
			on_event(E_ID_FETCH_COMPLETE, m_creating_params);
		}
	}
	
	/**
	 * No talk exists before E_CREATE_SUC, so dropping the pending parameters is all a hang-up does
	 * here.
	 */
	protected void on_self_close_when_session_create(Object arg)
	{
		Trace.T();
		m_creating_params = null;
	}

	protected void on_waiting_accept_id_fetched(Object arg)
	{
		if(m_inviting_bundle == null)
		{
			Trace.T("m_inviting_bundle null");
			return;
		}
		
		long id = m_inviting_bundle.getLong("user_id");
		String mobile = NumberIdCache.getInstance().lookupNumber(id);
		
		// If the number is still unknown, the machine stays in FETCH_ID_FOR_WAITING_ACCEPT until
		// the next E_ID_FETCHED.
		if(mobile == null)
		{
			Trace.T("m_inviting_bundle id not exist");
		}
		else
		{
			m_inviting_bundle.putString("MOBILE_PHONE", mobile);
			on_event(E_ID_FETCH_COMPLETE, m_inviting_bundle);
			m_inviting_bundle = null;
		}
	}
	
	protected void on_recv_invite_fetch_id_failed(Object arg)
	{
		Trace.T();
		
		if(m_inviting_bundle == null)
		{
			Trace.T("m_inviting_bundle null");
			return;
		}
		else
		{
			String callid = m_inviting_bundle.getString("KEY");
			CinPacket reply = PresenceRequest.buildFlagRequest(callid, true);
			((RCSAppContext)RCSAppContext.getInstance()).getAidlManager().send(reply);
			m_inviting_bundle = null;
		}
	}
	
	protected void on_create_session_suc(Object arg)
	{
		Trace.T();
		Bundle bundle = (Bundle) arg;
		
		//get key form callback params;
		final String callid = bundle.getString("KEY");
		String addr = bundle.getString("address");
		
		AVTalk talk = add_talk(callid, true, false, m_creating_params.type, m_creating_params.nSessionType);
		talk.m_media_addr = addr;
		talk.m_to_invite = m_creating_params.ids_to_invite;
		talk.m_delegate = m_creating_params.delegate;
		
		talk.m_medias = new AVChannel(((RCSAppContext)RCSAppContext.getInstance()).getContext(),
										callid, 
										m_creating_params.type, 
										addr, 
										RCSAppContext.getInstance().mAccount.userId, 
										talk.m_delegate);
		
		m_creating_params = null;
		
		// E_INVITE is posted rather than raised here, so it is handled on a later turn of the
		// handler's looper, after this handler has returned. E_INVITE is registered only for
		// SESSION_CREATED.
		m_front.post(new Runnable()
		{
            public void run()
			{
				on_event(E_INVITE, callid);
			}
        });
		
		((RCSAppContext)RCSAppContext.getInstance()).getBroadcast().sendBroadcast("NOTIFY_AV_UI_SESSION_CREATED", 1048577, bundle);
	}

	protected void on_self_close_when_session_creating(Object arg)
	{
		Trace.T();
		m_creating_params = null;
	}
	
	protected void on_create_session_failed(Object arg)
	{
		Trace.T();
		
		((RCSAppContext)RCSAppContext.getInstance()).getBroadcast().sendBroadcast("NOTIFY_AV_UI_SESSION_CREATE_FAILED", 1048577);
	}
	
	/**
	 * m_inviting is reset to a copy of m_to_invite. on_invite_suc later moves these ids to
	 * m_waiting_accept.
	 */
	protected void on_invite_to(Object arg)
	{
		String callid = (String) arg;
		AVTalk talk = get_talk(callid);
		
		talk.m_inviting.clear();
		talk.m_inviting.addAll(talk.m_to_invite);
		
		Trace.T(talk.m_to_invite);
		
		CinPacket buildNamedRequest = PresenceRequest.buildIdListRequest(callid, RCSAppContext.getInstance().mAccount.userId, RCSAppContext.getInstance().mAccount.mobileNum, RCSAppContext.getInstance().mAccount.name, talk.m_to_invite);
		((RCSAppContext)RCSAppContext.getInstance()).getAidlManager().send(buildNamedRequest);
	}
	
	/**
	 * Ignores a repeat enter by a current attendee and an id equal to the local user. Anyone else
	 * gets a remote channel and joins m_attendees.
	 */
	protected void on_user_enter_when_talking(Object arg)
	{
		Bundle extra = (Bundle) arg;
		String callid = extra.getString("KEY");
		AVTalk talk = get_talk(callid);
		long id = extra.getLong("user_id");
		
		if(talk.m_attendees != null &&
			talk.m_attendees.contains(id))
		{
			Trace.T("cancel re-enter");
		}
		else
		{
			Trace.T(id);
			
			final long to_me = RCSAppContext.getInstance().mAccount.userId;
			
			if(id == to_me)
			{
				Trace.T("self error");
			}
			else
			{
				add_av_member(talk, id, true);
				talk.m_attendees.add(Long.valueOf(id));
			}
		}
	}
	
	protected void on_answered_in_inviting(Object arg)
	{
		Bundle extra = (Bundle) arg;
		
		String callid = extra.getString("KEY");
		AVTalk talk = get_talk(callid);
		long id = extra.getLong("user_id");
		
		// As in on_answer_invite, get_talking relies on m_state being TALKING.
		talk.m_state = TALKING;
		Trace.T(id);
		
		final long to_me = RCSAppContext.getInstance().mAccount.userId;
		
		if(id == to_me)
		{
			Trace.T("self error");
		}
		else
		{
			start_av(talk, id);
			talk.m_attendees.add(Long.valueOf(id));
		}
	}
	
	/**
	 * Queues the bundle and asks for the number. on_user_enter_id_fetched replays the enter once
	 * the number is known.
	 */
	protected void on_user_enter_fetch_id(Object arg)
	{
		Bundle extra = (Bundle) arg;
		long id = extra.getLong("user_id");
		
		Trace.T(id);
		
		m_user_enters.add(extra);
		
		NumberIdCache.getInstance().requestNumber(id);
	}
	
	protected void on_user_enter_id_fetched(Object arg)
	{
		Trace.T();
		
		for(int i = 0; i < m_user_enters.size(); i++)
		{
			Bundle bundle = m_user_enters.get(i);
			
			long id = bundle.getLong("user_id");
			
			if(NumberIdCache.getInstance().lookupNumber(id) != null)
			{
				on_event(E_USER_ENTER, bundle);
				// Stepping i back keeps the index on the entry that slid into the removed slot.
				// With three entries and index 1 removed, the old index 2 moves to 1, i becomes 0,
				// and the loop's i++ brings it back to 1. Entries whose number is still unknown
				// stay queued for a later E_ID_FETCHED.
				m_user_enters.remove(i--);
			}
		}
		
		// An invite that arrived during a talk and was waiting for its number. Once resolved, it
		// continues as E_INVITING_ID_FETCH_COMPLETE, which only TALKING and TALKING_PAUSE accept.
		if(m_inviting_bundle != null)
		{
			long id = m_inviting_bundle.getLong("user_id");
			String mobile = NumberIdCache.getInstance().lookupNumber(id);
			
			if(mobile != null)
			{
				m_inviting_bundle.putString("MOBILE_PHONE", mobile);
				on_event(E_INVITING_ID_FETCH_COMPLETE, m_inviting_bundle);
				m_inviting_bundle = null;
			}
		}
	}
	
	protected void on_answer_invite(Object arg)
	{
		Trace.T();
		
		String callid = (String) arg;

		CinPacket buildIdRequestByKey = PresenceRequest.buildLookupRequest(callid);
		
		((RCSAppContext)RCSAppContext.getInstance()).getAidlManager().send(buildIdRequestByKey);
		
		AVTalk talk = get_talk(callid);
		
		// Setting m_state is what lets get_talking find this talk. on_into_talking, on_pause and
		// on_switch_address all locate the active talk that way, not by callid.
		talk.m_state = TALKING;
		talk.m_medias.setDelegate(talk.m_delegate);
		
		// The inviter is the first attendee, added by on_receive_invite or
		// on_receive_invite_in_busy_user_judge, so the list must not be empty here.
		long id = talk.m_attendees.get(0).longValue();
		
		start_av(talk, id);
	}
	
	protected void on_refuse_invite(Object arg)
	{
		String callid = (String) arg;
		
		Trace.T(callid);
		
		CinPacket buildFlagRequest = PresenceRequest.buildFlagRequest(callid, true);
		((RCSAppContext)RCSAppContext.getInstance()).getAidlManager().send(buildFlagRequest);
		
		remove_talk(callid);
	}
	
	/**
	 * Like on_refuse_invite, but it also sends the hang-up broadcast so the UI learns the call
	 * ended.
	 */
	protected void on_refuse_invite_by_timeout(Object arg)
	{
		String callid = (String) arg;
		Trace.T(callid);
		
		CinPacket buildFlagRequest = PresenceRequest.buildFlagRequest(callid, true);
		((RCSAppContext)RCSAppContext.getInstance()).getAidlManager().send(buildFlagRequest);
		remove_talk(callid);
		
		Bundle bundle = new Bundle();
		bundle.putString("KEY", callid);
		
		((RCSAppContext)RCSAppContext.getInstance()).getBroadcast().sendBroadcast("NOTIFY_AV_UI_HANG_UP", 1048577, bundle);
	}
	
	protected void on_self_close(Object arg)
	{
		String callid = (String) arg;
		Trace.T(callid);
		
		AVTalk talk = get_talk(callid);

		CinPacket endBye = PresenceRequest.buildFlagRequest(callid, false);
		((RCSAppContext)RCSAppContext.getInstance()).getAidlManager().send(endBye);
		
		talk_finished(talk);
	}
	
	protected void on_close_by_other(Object arg)
	{
		String callid = ((Bundle)arg).getString("KEY");
		Trace.T(callid);
		AVTalk talk = get_talk(callid);
		talk_finished(talk);
	}
	
	protected void on_other_quit_multi_empty(Object arg)
	{
		String callid = ((Bundle)arg).getString("KEY");
		Trace.T(callid);
		AVTalk talk = get_talk(callid);
		
		talk_finished(talk);
	}
	
	protected void on_invite_suc(Object arg)
	{
		String callid = ((Bundle)arg).getString("KEY");
		Trace.T(callid);
		AVTalk talk = get_talk(callid);
		
		ArrayList<ChatMessage> ids = (ArrayList<ChatMessage>) ((Bundle)arg).getSerializable("INVITED_IDS");
		
		talk.m_waiting_accept.addAll(talk.m_inviting);
		talk.m_inviting.clear();
	}
	
	protected void on_invite_failed_single(Object arg)
	{
		String callid = ((Bundle)arg).getString("KEY");
		Trace.T(callid);
		AVTalk talk = get_talk(callid);
		
		talk.m_inviting.clear();
		
		talk_finished(talk);
	}
	
	protected void on_invite_failed_multi_empty(Object arg)
	{
		String callid = ((Bundle)arg).getString("KEY");
		Trace.T(callid);
		AVTalk talk = get_talk(callid);
		
		talk.m_inviting.clear();
		
		talk_finished(talk);
	}
	
	/**
	 * Only the pending invitees are dropped. The talk goes on in TALKING with the members already
	 * present.
	 */
	protected void on_invite_failed_multi_not_empty(Object arg)
	{
		String callid = ((Bundle)arg).getString("KEY");
		Trace.T(callid);
		AVTalk talk = get_talk(callid);
		
		talk.m_inviting.clear();
	}
	
	protected void on_other_quit_multi_not_empty(Object arg)
	{
		Bundle bundle = (Bundle)arg;
		String callid = bundle.getString("KEY");
		
		Trace.T(callid);
	}
	
	protected void on_180(Object arg)
	{
		Bundle extra = (Bundle)arg;
		
		String callid = extra.getString("KEY");
		
		Trace.T(callid);
		
		int status = extra.getInt("status");
		
		AVTalk talk = get_talk(callid);
		
		// Status 1 is forwarded as busy and 2 as ringing. Any other status sends nothing.
		switch(status)
		{
		case 1:
			((RCSAppContext)RCSAppContext.getInstance()).getBroadcast().sendBroadcast("NOTIFY_SDKAV_BUSY", 1048577, extra);
			break;
			
		case 2:
			((RCSAppContext)RCSAppContext.getInstance()).getBroadcast().sendBroadcast("NOTIFY_SDKAV_RINGING", 1048577, extra);
			break;
		}
	}
	
	protected void on_quit_and_finish(Object arg)
	{
		String callid = ((Bundle)arg).getString("KEY");
		Trace.T(callid);
		AVTalk talk = get_talk(callid);
		
		talk_finished(talk);
	}
	
	protected void on_quit_and_finish_by_refuse(Object arg)
	{
		Bundle bundle = (Bundle)arg;
		String callid = bundle.getString("KEY");
		Trace.T(callid);
		AVTalk talk = get_talk(callid);
		
		// Unlike talk_finished, media is not stopped here, and the UI gets the refuse broadcast
		// instead of a hang-up.
		remove_talk(talk.m_key);
		
		((RCSAppContext)RCSAppContext.getInstance()).getBroadcast().sendBroadcast("NOTIFY_AV_UI_OTHER_REFUSE", 1048577, bundle);
	}
	
	protected void on_recv_invite_success(Object arg)
	{
		Bundle bundle = (Bundle)arg;
		
		String callid = bundle.getString("KEY");
		
		Trace.T(callid);
	}
	
	protected void on_quit_and_not_finish(Object arg)
	{
		Bundle bundle = (Bundle)arg;
		
		String callid = bundle.getString("KEY");

		Trace.T(callid);
		long ids = bundle.getLong("content");
		long id = bundle.getLong("user_id");
		
		String mobile = NumberIdCache.getInstance().lookupNumber(id);
		bundle.putString("MOBILE_PHONE", mobile);
		
		AVTalk talk = get_talk(callid);
		// Removes by value through the boxed Long, not by index.
		talk.m_attendees.remove(Long.valueOf(id));

		((RCSAppContext)RCSAppContext.getInstance()).getBroadcast().sendBroadcast("NOTIFY_AV_UI_USER_QUIT", 1048577, bundle);
	}
	
	/**
	 * Inbound call from IDLE, or after its number is fetched. The media channel starts without a
	 * delegate, and accept supplies it.
	 */
	protected void on_receive_invite(Object arg)
	{
		Bundle bundle = (Bundle)arg;
		// IS_AUDIO is read as a long and narrowed to int for the talk type.
		int type = (int) bundle.getLong("IS_AUDIO");
		int nSessionType = bundle.getInt("call_av_type");
		boolean isMultiPlayer = bundle.getBoolean("IS_MULTIPLAYER");
		final String callid = bundle.getString("KEY");
		String addr = bundle.getString("address");
		long id = bundle.getLong("user_id");
		
		Trace.T(callid + " " + id);
		
		AVTalk talk = add_talk(callid, false, false, type, nSessionType);
		talk.m_state = WAITING_ACCEPT;
		talk.m_media_addr = addr;
		talk.m_attendees.add(Long.valueOf(id));
		talk.m_medias = new AVChannel(((RCSAppContext)RCSAppContext.getInstance()).getContext(), 
									  callid, 
									  type, 
									  addr, 
									  RCSAppContext.getInstance().mAccount.userId, 
									  null);
		
		CinPacket buildIdRequest = PresenceRequest.buildIdRequest(callid, RCSAppContext.getInstance().mAccount.userId, id, 2);
		((RCSAppContext)RCSAppContext.getInstance()).getAidlManager().send(buildIdRequest);
		
		((RCSAppContext)RCSAppContext.getInstance()).getBroadcast().sendBroadcast("NOTIFY_SDKAV_RECV_INVITE", 1048577, bundle);
	}

	protected void on_receive_invite_fetch_id(Object arg)
	{
		Bundle extra = (Bundle) arg;
		// Only one inbound invite can wait for its number, because a later one overwrites this
		// field. It is cleared once the number resolves.
		m_inviting_bundle = extra;
		long id = extra.getLong("user_id");
		
		Trace.T(id);
		
		NumberIdCache.getInstance().requestNumber(id);
	}
	
	protected void on_switch_address(Object arg)
	{
		String addr = (String) arg;
		
		if(!(addr != null && !addr.isEmpty()))
		{
			Trace.T("empty");
		}
		else
		{
			AVTalk talk = get_talking();
			
			if(talk == null)
			{
				Trace.T("error");
			}
			else
			{
				// Updates only when no address is stored yet or the new one differs ignoring case.
				if(!(talk.m_media_addr != null &&
					 !talk.m_media_addr.isEmpty() &&
					 talk.m_media_addr.equalsIgnoreCase(addr)))
				{
					Trace.T("addr changed " + talk.m_media_addr + "-->" + addr);
					talk.m_media_addr = addr;
					talk.m_medias.updateAddress(addr);
				}
				else
				{
					Trace.T("addr equal " + talk.m_media_addr + "-->" + addr);
				}
				
			}
		}
	}
	
	protected void on_receive_invite_in_busy(Object arg)
	{
		Bundle bundle = (Bundle)arg;
		
		int type = (int) bundle.getLong("IS_AUDIO");
		boolean isMultiPlayer = bundle.getBoolean("IS_MULTIPLAYER");
		final String callid = bundle.getString("KEY");
		String addr = bundle.getString("address");
		long id = bundle.getLong("user_id");
		
		Trace.T(callid + " " + id);

		// Busy reply: an id request with 0 as its last argument, then the same true flag request
		// that refusal sends. remove_talk drops a talk with this callid only if one is listed.
		CinPacket buildIdRequest = PresenceRequest.buildIdRequest(callid, RCSAppContext.getInstance().mAccount.userId, id, 0);
		((RCSAppContext)RCSAppContext.getInstance()).getAidlManager().send(buildIdRequest);
		CinPacket buildFlagRequest = PresenceRequest.buildFlagRequest(callid, true);
		((RCSAppContext)RCSAppContext.getInstance()).getAidlManager().send(buildFlagRequest);
		
		remove_talk(callid);
	}
	
	protected void on_receive_invite_in_busy_user_judge(Object arg)
	{
		Bundle bundle = (Bundle)arg;
		
		int type = (int)bundle.getLong("IS_AUDIO");
		boolean isMultiPlayer = bundle.getBoolean("IS_MULTIPLAYER");
		int nSessionType = bundle.getInt("call_av_type");
		final String callid = bundle.getString("KEY");
		String addr = bundle.getString("address");
		long id = bundle.getLong("user_id");
		
		Trace.T(callid + " " + id);
		
		AVTalk talk = add_talk(callid, false, false, type, nSessionType);
		talk.m_state = WAITING_ACCEPT;
		talk.m_media_addr = addr;
		talk.m_attendees.add(Long.valueOf(id));
		talk.m_medias = new AVChannel(((RCSAppContext)RCSAppContext.getInstance()).getContext(),
									  callid, 
									  type, 
									  addr, 
									  RCSAppContext.getInstance().mAccount.userId, 
									  null);

		// Unlike on_receive_invite, the id request carries 1 and the UI gets the in-talking
		// broadcast, so the call rings alongside the current talk.
		CinPacket buildIdRequest = PresenceRequest.buildIdRequest(callid, RCSAppContext.getInstance().mAccount.userId, id, 1);
		((RCSAppContext)RCSAppContext.getInstance()).getAidlManager().send(buildIdRequest);
		((RCSAppContext)RCSAppContext.getInstance()).getBroadcast().sendBroadcast("NOTIFY_SDKAV_RECV_INVITE_IN_TALKING", 1048577, bundle);
	}
	
	protected void on_stop_remote_video_send(Object arg)
	{
		StopRecvRemoteVideoParam param = (StopRecvRemoteVideoParam) arg;
		AVTalk talk = get_talk(param.key);
		
		if(talk == null)
		{
			Trace.T("not found");
		}
		
		Trace.T(param.id);
		
		ArrayList<Long> receivedIdList = new ArrayList<Long>();
		receivedIdList.add(Long.valueOf(param.id));
		
		CinPacket buildIdListRequest = PresenceRequest.buildIdListRequest(param.key, receivedIdList, RCSAppContext.getInstance().mAccount.userId, true);
		((RCSAppContext)RCSAppContext.getInstance()).getAidlManager().send(buildIdListRequest);
	}
	
	protected void on_switch_camera_talking(Object arg)
	{
		AVTalk talk = get_talk((String)arg);
		
		if(talk == null || talk.m_medias == null)
		{
			Trace.T("error");
			return;
		}
		else
		{
			Trace.T();
			talk.m_medias.switchCamera();
		}
	}
	
	protected void on_pause(Object arg)
	{
		AVTalk talk = get_talking();
		
		if(talk == null)
		{
			return;
		}
		else
		{
			Trace.T(talk.m_key);
			
			// m_is_paused is how on_restore finds this talk again. get_paused returns the first
			// flagged talk.
			talk.m_is_paused = true;
			
			CinPacket buildSelectRequest = PresenceRequest.buildSelectRequest(talk.m_key);
			((RCSAppContext)RCSAppContext.getInstance()).getAidlManager().send(buildSelectRequest);
			
			AVChannel channels = talk.m_medias;
		}
	}
	
	protected void on_restore(Object arg)
	{
		AVTalk talk = get_paused();
		
		if(talk == null)
		{
			return;
		}
		else
		{
			Trace.T(talk.m_key);
			
			talk.m_is_paused = false;
			
			CinPacket buildDeselectRequest = PresenceRequest.buildDeselectRequest(talk.m_key);
			((RCSAppContext)RCSAppContext.getInstance()).getAidlManager().send(buildDeselectRequest);
			
			AVChannel channels = talk.m_medias;
		}
	}

	/**
	 * Entry action of TALKING. Does nothing when no talk has m_state TALKING.
	 */
	protected void on_into_talking(String arg)
	{
		Trace.T();
		
		AVTalk talk = get_talking();
		
		if(talk == null)
		{
			return;
		}

		CinPacket buildStringRequest = PresenceRequest.buildStringRequest(talk.m_key);
		((RCSAppContext)RCSAppContext.getInstance()).getAidlManager().send(buildStringRequest);
	}
	
	/**
	 * Entry action of the three waiting states. It starts the accept timer on the first talk whose
	 * m_state is WAITING_ACCEPT. startTimeout removes any earlier post first, so re-entering
	 * restarts the full time instead of adding a second timer.
	 */
	protected void on_into_waiting_accept(String arg)
	{
		Trace.T();
		AVTalk waiting_accept = get_waiting_accept();
		
		waiting_accept.startTimeout(callTimeOut, m_tmout);
	}
	
	/**
	 * When av is null, only the pending invite bundle is dropped. Otherwise it stops media if any,
	 * drops the talk and sends the hang-up broadcast with its key.
	 */
	private void talk_finished(AVTalk av)
	{
		if(av == null)
		{
			m_inviting_bundle = null;
			return;
		}
		
		Trace.T(av.m_key);
		
		if(av.m_medias != null)
		{
			av.m_medias.stop();
		}
		
		remove_talk(av.m_key);
		
		Bundle bundle = new Bundle();
		bundle.putString("KEY", av.m_key);
		((RCSAppContext)RCSAppContext.getInstance()).getBroadcast().sendBroadcast("NOTIFY_AV_UI_HANG_UP", 1048577, bundle);
	}
	
	//media channel
	private void start_av(AVTalk talk, long usr_id)
	{
		Trace.T();
		
		// The accept timer is stopped as soon as media starts for an answered or joined call.
		talk.stopTimeout(m_tmout);
		
		initSpeaker(talk);
		
		m_camera_cb_key = talk.m_key;
		m_camera_cb_dele = talk.m_delegate;
		
		talk.m_medias.start();
		// The first remote channel is added with false. Later members come through add_av_member
		// with true.
		talk.m_medias.addRemoteChannel(usr_id, false);
		talk.m_medias.startMedia();
	}
	
	private void add_av_member(AVTalk talk, long id, boolean bToPlay)
	{
		Trace.T();
		talk.m_medias.addRemoteChannel(id, bToPlay);
	}
	
	private void initSpeaker(AVTalk talk)
	{
		AudioRouter.saveAudioState();
		boolean isVideoCall = talk.m_medias.isVideoCall();
		boolean isWiredHeadsetConnected = AudioRouter.isWiredHeadsetConnected();
		// Loudspeaker only for a video call with no wired headset. Audio calls, and any call with
		// a headset, use the earpiece. The previous audio state is saved before switching.
		if(!isWiredHeadsetConnected && isVideoCall){
			Trace.T("true");
			AudioRouter.enableSpeaker();
		}else{
			Trace.T("false");
			AudioRouter.enableEarpiece();
		}
	}

	private AVDelegate m_camera_cb_dele;
	private String m_camera_cb_key;
	
	public boolean camera_cap_callback(byte[] data, int width, int heigth)
	{
		if(m_camera_cb_dele != null)
		{
			// Frames go as NV21 to the delegate of the talk last passed to start_av. With no
			// delegate set, true is returned.
			return m_camera_cb_dele.on_video_capture(m_camera_cb_key, ImageFormat.NV21, data, width, heigth);
		}
		else
		{
			return true;
		}
	}
	
	public boolean external_camera_preview()
	{
		return true;
	}

	static class StopRecvRemoteVideoParam
	{
		public String key;
		public long id;
	}

	/**
	 * Holds either numbers or ids. Once the numbers resolve to ids, nums_to_invite is set to null.
	 */
	private static class CreateSessionParam
	{
		public int type;
		public int nSessionType;
		public List<String> nums_to_invite;
		public List<Long> ids_to_invite;
		public AVDelegate delegate;
	}
	
	/**
	 * One call, keyed by m_key. Invitees move through the lists: m_to_invite is copied into
	 * m_inviting when the invite is sent and moved to m_waiting_accept on success. Users who enter
	 * are added to m_attendees.
	 */
	static class AVTalk
	{
		/**
		 * Reports the timeout with this talk's key. With no timeout delegate set, it does nothing.
		 */
		private Runnable m_timeout = new Runnable()
		{
			@Override
			public void run()
			{
				if(m_tmout_dele != null)
				{
					m_tmout_dele.onTimeout(m_key);
				}
			}
		};
		
		private AVTalk()
		{
		}
		
		/**
		 * Both solo types count as single. For a single talk, a failed invite or a quit ends the
		 * call without checking the lists.
		 */
		public boolean isSingle()
		{
			return m_session_type == SessionType_Solo || m_session_type == SessionType_Solo_8;
		}
		
		public void startTimeout(int t, Handler h)
		{
			Trace.T(t);
			
			h.removeCallbacks(m_timeout);
			h.postDelayed(m_timeout, t);
		}
		
		public void stopTimeout(Handler h)
		{
			Trace.T();
			h.removeCallbacks(m_timeout);
		}
		
		public interface AVTalkTimeoutDelegate
		{
			void onTimeout(String key);
		};
		
		public String m_state= new String();
		public String m_key;
		public String m_media_addr;
		public boolean m_is_caller;
		public boolean m_is_hold;
		public int m_type;
		public int m_session_type;
		public AVChannel m_medias;
		public AVDelegate m_delegate;
		
		public AVTalkTimeoutDelegate m_tmout_dele;
		
		public List<Long> m_to_invite = new ArrayList<Long>();
		public List<Long> m_inviting = new ArrayList<Long>();
		public List<Long> m_waiting_accept = new ArrayList<Long>();
		public List<Long> m_attendees = new ArrayList<Long>();
		
		public boolean m_is_paused;
	}
}
