/*
 * Binds to CoreService and, once connected, keeps a CoreListener proxy through which CinMessage
 * packets built here are forwarded to the core. On connect it registers the MainListener given to
 * the constructor, so the core can call back, and then broadcasts that the core service started.
 * Every outgoing message goes send → dispatchToCore, which posts the Binder call onto a dedicated
 * HandlerThread. Callers therefore never block on IPC, and calls reach the core in posting order.
 * While coreService is null, before connection or after disconnection, dispatchToCore posts
 * nothing and the message is dropped silently.
 */
package com.obvalin.teatalkavsdk.service.guagua;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

import com.dalnetix.broker.handler.BatchQueryRequest;
import com.dalnetix.cintransaction.cinmessage.CinMessage;
import com.dalnetix.cintransaction.cinmessage.CinPacket;
import com.dalnetix.cintransaction.cinmessage.CinParameter;
import com.android.api.d.Logger;
import com.obvalin.enterprise.addin.log.Trace;
import com.obvalin.teatalk.application.RCSAppContext;

import java.util.List;

/**
 * core service连接回调
 * 
 */
public class CoreServiceConnection implements ServiceConnection
{
	public final static String TAG = CoreServiceConnection.class.getSimpleName();
	
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; package-private and
	 * read by dispatchToCore.
	 */
	CoreListener coreService;
	private CallbackRegistry stub;
	private Handler handler;
	private MainListener.Stub mainListener;

	public CoreServiceConnection(MainListener.Stub mainListener)
	{
		this.mainListener = mainListener;
		// This thread's looper runs every dispatched Binder call one after another, in the order
		// they were posted.
		HandlerThread threadHandler = new HandlerThread(TAG);
		threadHandler.start();
		handler = new Handler(threadHandler.getLooper());
		
		stub = new CallbackRegistry();
	}

	public CallbackRegistry getStub()
	{
		return stub;
	}
	
	public void bindService()
	{
		Context context = RCSAppContext.getInstance().getContext();
		// BIND_AUTO_CREATE starts the service if it is not running; the binder arrives later,
		// asynchronously, through onServiceConnected.
		context.bindService(new Intent(context, CoreService.class), this, Context.BIND_AUTO_CREATE);
	}

	/**
	 * 发送cin消息
	 * 
	 * @param cinPacket
	 */
	public void send(CinMessage cinPacket)
	{
		Trace.T();
		Logger.info(TAG, "main send to core:" + cinPacket.toString());
		// len stays 0 when the message has no length header; otherwise the header's long value is
		// cast to int, which truncates values above Integer.MAX_VALUE.
		int len = 0;
		if (cinPacket.lengthHeader != null)
			len = (int) cinPacket.lengthHeader.getLongValue();
		dispatchToCore(cinPacket.getType(), len, cinPacket.toBytes());
	}
	
	public void sendRegister()
	{
		Trace.T2();
		CinMessage cinSend = new CinMessage((byte) 7);
		cinSend.addHeader(new CinParameter((byte) 13, (byte)2));
		send(cinSend);
	}
	
	public void sendUnregister()
	{
		Trace.T2();
		CinMessage cinSend = new CinMessage((byte) 7);
		cinSend.addHeader(new CinParameter((byte) 13, (byte)5));
		send(cinSend);
	}
	
	/**
	 * 启动服务
	 * @param disableCamera
	 */
	public void sendStart(boolean disableCamera)
	{
		Trace.T();
		CinMessage cinSend = new CinMessage((byte) 11);
		cinSend.addHeader(new CinParameter((byte) 10, 1L));
		if(disableCamera)
			cinSend.addHeader(new CinParameter((byte) 19, (long)1));
		send(cinSend);
	}
	
	public void dispatchToCore(final byte type, final int len, final byte[] result)
	{
		// The null check runs on the caller's thread, but the posted task reads the field again
		// when it runs; a disconnect in between ends in the NullPointerException branch.
		if(coreService != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						coreService.onCoreData(type, len, result);
					}
					catch(RemoteException e)
					{
						e.printStackTrace();
					}
					catch (NullPointerException e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/*
	 * 连接
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		Trace.T();

		coreService = CoreListener.Stub.asInterface(service);

		try
		{
			// A RemoteException here is only printed: coreService stays set and the started
			// broadcast below is still sent.
			coreService.setMainListener(mainListener);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
				
		RCSAppContext.getInstance().getBroadcast().sendBroadcast("NOTIFY_STARTED_CORE_SERVICE", 1048577);
	
	}
	
	/*
	 * 断开
	 */
	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		Trace.T();
		
		coreService = null;
	}
	
	/**
	 * 批量获取联系人名字
	 * 
	 * @param usernames
	 */
	public void sendContactNames(List<String> usernames)
	{
		// Both batch queries build a type 82 packet, with header 13 selecting the query kind and
		// header 1 carrying the current account's userId. Each name or id is then appended as its
		// own repeated header, 11 for names and 18 for ids, so an empty list yields a packet with
		// only the first two headers.
		CinMessage cinSend = new CinPacket((byte) 82);
		cinSend.addHeader(new CinParameter((byte) 13, BatchQueryRequest.TYPE_NAME_QUERY));
		cinSend.addHeader(new CinParameter((byte) 1, RCSAppContext.getInstance().mAccount.userId));

		for (String username : usernames)
		{
			cinSend.addHeader(new CinParameter((byte) 11, username));
		}
		send(cinSend);
	}
	
	/**
	 * 按id批量查询联系人
	 * 
	 * @param userIds
	 */
	public void sendContactIds(List<Long> userIds)
	{
		CinMessage cinSend = new CinPacket((byte) 82);
		cinSend.addHeader(new CinParameter((byte) 13, BatchQueryRequest.TYPE_ID_QUERY));
		cinSend.addHeader(new CinParameter((byte) 1, RCSAppContext.getInstance().mAccount.userId));
		
		for (Long userId : userIds)
		{
			cinSend.addHeader(new CinParameter((byte) 18, userId));
		}
		send(cinSend);
	}
	
}
