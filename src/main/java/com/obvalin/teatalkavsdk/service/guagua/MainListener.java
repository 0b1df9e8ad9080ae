/*
 * Binder contract through which the core side reports a named event, a result code and an optional
 * Bundle back to the main side. Stub uses the same local-or-Proxy lookup in asInterface as
 * CoreListener. Proxy writes the event, the result, a 1/0 presence flag and then the Bundle.
 * onTransact reads them in that order, calls onMainEvent, and writes the Bundle back the same way,
 * so changes made by the receiver flow into the caller's Bundle.
 */
package com.obvalin.teatalkavsdk.service.guagua;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * main service回调接口
 * 
 */

public interface MainListener extends IInterface
{
	/**
	 * 事件回调  
	 * 
	 * @param event
	 * @param result
	 * @throws RemoteException
	 */
	public void onMainEvent(String event, int result, Bundle extras) throws RemoteException;

	/**
	 * 服务端
	 */
	public abstract class Stub extends Binder implements MainListener
	{
		public Stub()
		{
			this.attachInterface(this, "com.obvalin.teatalkavsdk.service.guagua.MainListener");
		}

		public static MainListener asInterface(IBinder obj)
		{

			if (obj == null)
				return null;

			IInterface iin = obj.queryLocalInterface("com.obvalin.teatalkavsdk.service.guagua.MainListener");
			if (iin != null && iin instanceof MainListener)
			{
				return (MainListener) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException
		{
			switch (code)
			{
				case INTERFACE_TRANSACTION:
				{
					reply.writeString("com.obvalin.teatalkavsdk.service.guagua.MainListener");
					return true;
				}
				case TRANSACTION_onMainEvent:
				{
					data.enforceInterface("com.obvalin.teatalkavsdk.service.guagua.MainListener");
					String event = data.readString();
					int result = data.readInt();
					Bundle extras = null;
					// The int flag stands in for null, because a null Bundle cannot write itself:
					// 0 means absent, and any other value means a Bundle follows.
					if (0 != data.readInt())
						extras = Bundle.CREATOR.createFromParcel(data);
					this.onMainEvent(event, result, extras);
					reply.writeNoException();
					if (extras != null)
					{
						reply.writeInt(1);
						// PARCELABLE_WRITE_RETURN_VALUE marks this write as a returned value
						// rather than an argument.
						extras.writeToParcel(reply,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					}
					else
					{
						reply.writeInt(0);
					}
					return true;
				}
			}
			return super.onTransact(code, data, reply, flag);
		}

		/**
		 * 客户端
		 */
		private static class Proxy implements MainListener
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			public IBinder asBinder()
			{
				return mRemote;
			}

			/**
			 * Called when a event of listener is triggerred .
			 */
			public void onMainEvent(String event, int result, Bundle extras) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken("com.obvalin.teatalkavsdk.service.guagua.MainListener");
					_data.writeString(event);
					_data.writeInt(result);
					if (extras != null)
					{
						_data.writeInt(1);
						extras.writeToParcel(_data,0);
					}
					else
					{
						_data.writeInt(0);
					}			
					mRemote.transact(TRANSACTION_onMainEvent, _data, _reply, 0);
					_reply.readException();
					
					// The stub writes flag 1 only when it received a non-null extras, so the
					// Bundle is normally present here; readFromParcel replaces its contents in
					// place.
					if (0!= _reply.readInt())
					{
						extras.readFromParcel(_reply);
					}

				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Equals 1; it is used both by the proxy when transacting and by onTransact when
		 * dispatching.
		 */
		static final int TRANSACTION_onMainEvent = IBinder.FIRST_CALL_TRANSACTION;

	}
}
