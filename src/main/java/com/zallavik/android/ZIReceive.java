/*
 * Binder interface linking ZCommFromActivity and ZCommFromService, with four calls that each have
 * their own transaction code. Stub is the receiving side: it decodes a Parcel in onTransact and
 * dispatches to the abstract methods. Proxy is the calling side: it writes the same fields in the
 * same order and reads the reply. DESCRIPTOR is written as the first token of every request and
 * checked with enforceInterface, so both sides must agree on it and on the field order for each
 * code.
 */
package com.zallavik.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ZIReceive extends IInterface {
	
	
	/** 
	 * Stub类是实现类，继承自Binder,网络端(Server)同样需要用到它,
	 * 实现者利用它来将继承的Binder对象给Server进程作为返回值返回
	 */
	public static abstract class Stub extends Binder implements ZIReceive {
		
		private static final String DESCRIPTOR = "com.zallavik.android.ZIReceive";
		/**
		 * Proxy and onTransact both use these constants, so a peer built with different values
		 * would dispatch calls to the wrong method.
		 */
		static final int TRANSACTION_zReceive = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_zRegister = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_zUnRegister = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_zOnStartConnect = IBinder.FIRST_CALL_TRANSACTION + 3;
		
		/**
		 * 作用：将接口ZIReceive 和Binder 连接在一起
		 */
		public Stub() {
			// Registering this object under DESCRIPTOR is what lets queryLocalInterface in
			// asInterface find it within the same process.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * 用于将服务器端的 Binder 对象转换为 客户端的AIDL 接口类型的对象，
		 * 这种转换过程是区分进程的，转换方式，则会有所不同：
		 * a 如果 客户端 和 服务器端 位于 同一进程，那么 此方法放回的就是W 服务器端的Stub 本身对象
		 * b.相反，则返回系统封装后的 Stub.proxy 对象。
		 */
		public static ZIReceive asInterface(IBinder obj) {
			
			if ((obj == null)) {
				return null;
			}
			
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			
			if (((iin != null)) && ((iin instanceof ZIReceive))) {
				return (ZIReceive) iin;
			}
			
			return new ZIReceive.Stub.Proxy(obj);
		}
		
		/**
		 * 此方法返回当前的Binder 对象
		 */
		public IBinder asBinder() {
			return this;
		}
		
		/**
		 * 此方法运行在服务器端的 Binder线程池里，当客户端调用远程方法的时候，
		 * 客户端的线程会被挂起，这时 如果 服务器端线程调用某个耗时方法，就会导致客户端线程长时间挂起，
		 * 因此如果有可能服务器端的方法是耗时方法的话，应该将客户端线程放在单独的线程中去执行。而且应该考虑多线程
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
	
			switch (code) {
			// A descriptor query is answered without enforceInterface.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
	
			case TRANSACTION_zReceive: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				// createByteArray yields null when the caller wrote a null array.
				byte[] _arg1 = data.createByteArray();
				byte[] _result = this.zReceive(_arg0, _arg1);
				reply.writeNoException();
				reply.writeByteArray(_result);
				// The request array is written back after the result, so Proxy can copy it into
				// the caller's cmd array.
				reply.writeByteArray(_arg1);
				return true;
			}
	
			case TRANSACTION_zRegister: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				ZIComeFrom _arg1 = ZIComeFrom.Stub
						.asInterface(data.readStrongBinder());
				boolean _result = this.zRegister(_arg0, _arg1);
				reply.writeNoException();
				// The boolean travels as an int, 1 for true and 0 for false; Proxy treats any
				// non-zero value as true.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
	
			case TRANSACTION_zUnRegister: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				this.zUnRegister(_arg0);
				reply.writeNoException();
				return true;
			}
	
			case TRANSACTION_zOnStartConnect: {
				data.enforceInterface(DESCRIPTOR);
				this.zOnStartConnect();
				reply.writeNoException();
				return true;
			}
			}
			
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		
		 /**
		   * 此方法运行在客户端，当客户端调用此方法的时候，首先创建该方法所需要的输入类型的 Parcel对象_data,
		   * _reply 和返回值 对象 _result; 
		   * a 将数据 写入到  Parcel对象 _data 中。
		   * b.然后调用 transact()方法 来发起RPC（远程过程调用），同时当前线程挂起；
		   * c.然后服务器端的 onTransact 会被调用，直到RPC过程返回后，当前线程在继续执行，
		   * 并从 返回结果中 返回 _reply中读取到RPC（远程过程调用）的过程的返回值，最后 返回 _reply中数据；
		   * 注意：
		   * a 当有多个客户端同时连接远程服务的时候，就会存在多个Binder的线程在同时运行，
		   *   这就可能存在线程同步的问题，假设有一个数据可读可写，那么就需要为线程配置同步方案。
		   * b．当当前线程（A）正在远程访问过程的时候，客户端也有可能终止运行，那么其他线程（C,D）就会
		   * 结束调用，服务器端会捕捉到此异常，同样捕捉到的异常一般为 DeadObjectException。
		   */
		private static class Proxy implements ZIReceive {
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
			public byte[] zReceive(String name, byte[] cmd)
					throws RemoteException {
	
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				byte[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(name);
					_data.writeByteArray(cmd);
					mRemote.transact(TRANSACTION_zReceive, _data, _reply, 0);
					// readException rethrows, on this side, an exception the remote recorded in
					// the reply header, before any result is read.
					_reply.readException();
					_result = _reply.createByteArray();
					// Copies the echoed request array back into cmd, matching the extra write in
					// onTransact.
					_reply.readByteArray(cmd);
				} finally {
					// Both parcels are recycled even when transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
	
			@Override
			public boolean zRegister(String name, ZIComeFrom zIComeFrom)
					throws RemoteException {
	
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(name);
					// A null callback is sent as a null binder.
					_data.writeStrongBinder((((zIComeFrom != null)) ? (zIComeFrom
							.asBinder()) : (null)));
					mRemote.transact(TRANSACTION_zRegister, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
	
			@Override
			public void zUnRegister(String dst) throws RemoteException {
	
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(dst);
					mRemote.transact(TRANSACTION_zUnRegister, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
	
			@Override
			public void zOnStartConnect() throws RemoteException {
				
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_zOnStartConnect, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
		
	}
	
	
	public byte[] zReceive(String name, byte[] cmd) throws RemoteException;
	public boolean zRegister(String name , ZIComeFrom zIComeFrom) throws RemoteException;
	public void zUnRegister(String dst) throws RemoteException;
	public void zOnStartConnect() throws RemoteException;
}
