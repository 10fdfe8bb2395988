/*
 * Connects an activity-side endpoint to ZXReaderService_z6 through a bound service and carries
 * byte-array commands in both directions. The constructor binds at once. When the binder arrives,
 * mConnection registers mName with the remote ZIReceive along with mZReceiveFromRemote, tells the
 * service that a connection has started, and then posts the caller's connected callback. Outgoing
 * sends go through Sender or SenderDefault, both of which call zReceive on the remote while
 * holding the mSender lock. Incoming writes from the service are passed to the installed
 * ZReceiver.
 */
package com.zallavik.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.dravono.ZLog;
import com.zallavik.ZComm;
import com.zallavik.ZRMIException;
import com.zallavik.ZReceiver;
import com.zallavik.ZSender;
import com.evsalio.service.ZXReaderService_z6;

/**
 * 说明：该通信，初始化 与 Service 。连接，断开是否都需要呢？
 * 
 *
 */
public class ZCommFromActivity implements ZComm {

	private ZCommFromActivityOnConnected mZCommFromActivityOnConnected = null;
	/**
	 * Set on connect and cleared on disconnect or release; every send reads it under the mSender
	 * lock, and a null value makes the send throw ZRMIException.
	 */
	private volatile ZIReceive mIZReaderService = null;
	private final Sender mSender = new Sender();
	private volatile ZReceiver mZReceiver = null;
	private final ZReceiveFromRemote mZReceiveFromRemote = new ZReceiveFromRemote();

	private final ZSender mZSenderDefault = new SenderDefault();
	private final String mName;
	private final Context mContext;

	public ZCommFromActivity(final String name, final Context context,
			String action, ZCommFromActivityOnConnected onconnect) {
		mName = name;

		mContext = context;
		mZCommFromActivityOnConnected = onconnect;
		Intent zservice = new Intent(action);
		zservice.setClass(context, ZXReaderService_z6.class);// 设定类
		// mConnection is a field initializer, so it is already set when this constructor body
		// runs.
		mContext.bindService(zservice, mConnection,	Context.BIND_AUTO_CREATE);
	}

	public String zGetName() {
		return mName;
	}
	
	@Override
	public ZSender zGetZSenderDefault() {
		return mZSenderDefault;
	}

	/**
	 * 如果以后这边可以开多个连接，就得判断了！现在暂时不写
	 */
	@Override
	public ZSender zGetZSender(final String name) {
		// The name is ignored; every caller gets the same Sender.
		return mSender;
	}

	@Override
	public void zSetZReceiver(ZReceiver receiver) {
		mZReceiver = receiver;
	}

	public void ZBindServiceRelease() {

		if (mConnection != null) {
			if (mIZReaderService != null) {
				try {
					mIZReaderService.zUnRegister(mName);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			// Clearing the reference under the mSender lock waits for any send already inside
			// zSendTo, so no send reaches the service once unbinding starts.
			synchronized (mSender) {
				mIZReaderService = null;
			}
			mContext.unbindService(mConnection);
			// With the connection nulled, a second release call does nothing.
			mConnection = null;
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override  
		// 当该Activity与Service建立连接的时候调用该方法  
		public void onServiceConnected(final ComponentName name,
				final IBinder service) {
			ZLog.info("onServiceConnected() ComponentName=" + name
					+ "IBinder=" + service);
			mIZReaderService = ZIReceive.Stub.asInterface(service);
			if (mIZReaderService != null) {
				try {
					mIZReaderService.zRegister(mName, mZReceiveFromRemote);
					mIZReaderService.zOnStartConnect();
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}

			if (mZCommFromActivityOnConnected != null) {
				// This Handler binds to the thread running onServiceConnected, so the callback
				// runs in a later message on that thread, after registration has returned;
				// handleMessage never reads the message code 2.
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (mZCommFromActivityOnConnected != null) {
							mZCommFromActivityOnConnected.zCommOnConnected();
						}
					}
				};
				handler.sendEmptyMessage(2);
			}
		}

		@Override  
		// 当该Activity与Service连接断开的时候调用该方法  
		public void onServiceDisconnected(final ComponentName name) {
			ZLog.info("onServiceDisconnected() ComponentName=" + name);
			mIZReaderService = null;
		}
	};

	public interface ZCommFromActivityOnConnected {
		/**
		 * 已经建立通信
		 */
		public void zCommOnConnected();

	}

	/**
	 * Service --> ACTIVITY
	 * 
	 */
	class ZReceiveFromRemote extends ZIComeFrom.Stub {

		@Override
		public byte[] zWrite(String dst, byte[] data) throws RemoteException {
			if (mZReceiver != null) {
				// The dst argument is not used; without a receiver the service gets null back.
				return mZReceiver.zCallBack(data);
			}
			return null;
		}
		
	}

	/**
	 * 针对 ACTIVITY --> Service 的 发送接口
	 */
	class Sender implements ZSender {
		@Override
		public byte[] zSendTo(byte[] cmd) throws ZRMIException {
			synchronized (mSender) {
				if (mIZReaderService != null) {
					try {
						return mIZReaderService.zReceive(mName, cmd);
					} catch (RemoteException e1) {
						e1.printStackTrace();
					}
				}
			}
			throw new ZRMIException();
		}
	}

	/**
	 * 针对 ACTIVITY --> Service 的 发送接口
	 */
	class SenderDefault implements ZSender {
		@Override
		public byte[] zSendTo(byte[] cmd) throws ZRMIException {
			synchronized (mSender) {
				if (mIZReaderService != null) {
					try {
						return mIZReaderService.zReceive(mName, cmd);
					} catch (RemoteException e1) {
						e1.printStackTrace();
					}
				}
				// Unlike Sender, this logs mName before throwing when the service is gone or the
				// remote call failed.
				ZLog.error(mName);
			}
			throw new ZRMIException();
		}
	}
	
}
