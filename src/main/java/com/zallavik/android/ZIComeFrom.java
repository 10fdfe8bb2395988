/*
 * A Binder interface with one call, zWrite, which sends a destination string and bytes and gets
 * bytes back. Stub is the receiving side: onTransact unpacks the parcel and calls the
 * implementer's zWrite. Proxy is the sending side: it writes the same fields in the same order,
 * transacts and reads the reply.
 */
package com.zallavik.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service --> Activity: the channel a client registers with ZIReceive.zRegister, through which
 * the service writes calls to it.
 */
public interface ZIComeFrom extends IInterface {

	public static abstract class Stub extends Binder implements ZIComeFrom {

		private static final String DESCRIPTOR = "com.zallavik.android.ZIComeFrom";
		static final int TRANSACTION_zWrite = IBinder.FIRST_CALL_TRANSACTION + 0;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * In the same process the Stub itself comes back; otherwise a Proxy over the binder.
		 */
		public static ZIComeFrom asInterface(IBinder obj) {

			if ((obj == null)) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

			if (((iin != null)) && ((iin instanceof ZIComeFrom))) {
				return (ZIComeFrom) iin;
			}

			return new ZIComeFrom.Stub.Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {

			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			case TRANSACTION_zWrite: {
				// Rejects a parcel whose interface token is not DESCRIPTOR; the Proxy writes that
				// token first.
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				byte[] _arg1 = data.createByteArray();
				byte[] _result = this.zWrite(_arg0, _arg1);
				// The reply starts with the no-exception marker because the Proxy's readException
				// reads it before the result.
				reply.writeNoException();
				reply.writeByteArray(_result);
				return true;
			}
			}

			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ZIComeFrom {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public byte[] zWrite(String dst, byte[] data) throws RemoteException {

				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				byte[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(dst);
					_data.writeByteArray(data);
					// Flags 0 makes the call wait for the reply read below.
					mRemote.transact(TRANSACTION_zWrite, _data, _reply, 0);
					_reply.readException();
					_result = _reply.createByteArray();
				} finally {
					// Parcels come from a pool and go back to it even when the call throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

	}

	public byte[] zWrite(String dst, byte[] data) throws RemoteException;
}
