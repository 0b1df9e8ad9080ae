/*
 * Defines the Binder IPC contract through which the main side hands a MainListener callback to the
 * core and pushes typed byte messages into it. Stub is the receiving end. asInterface returns the
 * local object when the binder lives in the same process, and otherwise wraps it in Proxy. Proxy
 * marshals each call into a Parcel and transacts it, and onTransact unmarshals the fields in the
 * same order before calling the implementation. The literal codes 1 and 2 in onTransact must stay
 * equal to the two transaction constants at the end of Stub.
 */
package com.obvalin.teatalkavsdk.service.guagua;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * core回调接口
 * 
 */
public interface CoreListener extends IInterface
{
	/**
	 * 设置回调
	 * @param mainListener
	 * @throws RemoteException
	 */
	public void setMainListener(MainListener mainListener) throws RemoteException;
	
	/**
	 * core发的消息
	 * @param type
	 * @param len
	 * @param result
	 * @throws RemoteException
	 */
	public void onCoreData(byte type, int len, byte[] result) throws RemoteException;
	
	public abstract class Stub extends Binder implements CoreListener
	{

		public Stub()
		{
			// Registering under the descriptor lets queryLocalInterface in asInterface find this
			// object in-process, so same-process callers skip parceling entirely.
			this.attachInterface(this, "com.obvalin.teatalkavsdk.service.guagua.CoreListener");
		}

		public static CoreListener asInterface(IBinder obj)
		{
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface("com.obvalin.teatalkavsdk.service.guagua.CoreListener");
			if (iin != null && iin instanceof CoreListener)
				return (CoreListener) iin;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code)
			{
				case INTERFACE_TRANSACTION:
					reply.writeString("com.obvalin.teatalkavsdk.service.guagua.CoreListener");
					return true;
				// FIRST_CALL_TRANSACTION is 1, so this case is TRANSACTION_setMainListener and
				// case 2 is TRANSACTION_onCoreData; renumbering either side alone breaks dispatch.
				case 1:
				{
					data.enforceInterface("com.obvalin.teatalkavsdk.service.guagua.CoreListener");
					this.setMainListener(MainListener.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				}
				case 2:
				{
					data.enforceInterface("com.obvalin.teatalkavsdk.service.guagua.CoreListener");
					byte type = data.readByte();
					int len = data.readInt();
					byte []result = data.createByteArray();
					this.onCoreData(type, len,result);
					reply.writeNoException();
					// The array goes back into the reply after the call, so any change the
					// implementation made to it can be copied into the caller's buffer by the
					// proxy.
					reply.writeByteArray(result);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}
		
		private static class Proxy implements CoreListener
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

			public void setMainListener(MainListener mainListener) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken("com.obvalin.teatalkavsdk.service.guagua.CoreListener");
					_data.writeStrongBinder((mainListener != null) ? mainListener.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_setMainListener, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					// Recycling in finally returns both parcels to the pool even when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			public void onCoreData(byte type, int len, byte[] result) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken("com.obvalin.teatalkavsdk.service.guagua.CoreListener");
					_data.writeByte(type);
					_data.writeInt(len);
					_data.writeByteArray(result);
					mRemote.transact(Stub.TRANSACTION_onCoreData, _data, _reply, 0);
					_reply.readException();
					// readByteArray copies the returned bytes into the caller's existing array in
					// place, which is how the core's changes reach the caller.
					_reply.readByteArray(result);
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
		}
		
		static final int TRANSACTION_setMainListener = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_onCoreData = (IBinder.FIRST_CALL_TRANSACTION + 1);
	}
}
