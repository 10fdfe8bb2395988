/*
 * Service-side endpoint exposed to clients through the binder stub. Each client registers a name
 * together with its ZIComeFrom callback. The callback is wrapped in a Sender and kept in mAddr, so
 * the service can later look it up by name and push bytes back to that client. Incoming zReceive
 * calls are passed to the installed ZReceiver, and zOnStartConnect is forwarded to the event given
 * at construction. Register, unregister and lookup all lock mAddr.
 */
package com.zallavik.android;

import android.os.RemoteException;

import com.zallavik.ZComm;
import com.zallavik.ZRMIException;
import com.zallavik.ZReceiver;
import com.zallavik.ZSender;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 说明：
 * 当有Activity 调用此服务的时候，就会将Communication以一个列表的形式进行存储。
 * 如果是多进程，里面的连接是可能死的（服务重启），所以每次要发送的时候，就去获取。
 * 
 *
 */
public class ZCommFromService extends ZIReceive.Stub implements ZComm {
	
	private final List<Sender> mAddr = new ArrayList<Sender>();
	private volatile ZReceiver mZReceiver = null;
	private final ZEventOnStartConnect mZEventOnStartConnect;
	
	public ZCommFromService(final ZEventOnStartConnect event) {
		mZEventOnStartConnect = event;
	}

	public interface ZEventOnStartConnect {
		
		public void zOnStartConnect();
	}
	@Override
	public ZSender zGetZSenderDefault() {
		// No default peer exists here; senders are found only by their registered name.
		return null;
	}

	@Override
	public ZSender zGetZSender(final String name) {
		synchronized (mAddr) {
			for (Sender sd : mAddr) {
				if (sd.mName.equals(name)) {
					return sd;
				}
			}
		}
		return null;
	}

	@Override
	public void zSetZReceiver(ZReceiver receiver) {
		mZReceiver = receiver;
	}
	
	public class Sender implements ZSender {
		
		final String mName;
		final ZIComeFrom mZIComeFrom;
		/**
		 * Set by zClose; once it is true, every zSendTo throws ZRMIException, so a Sender still
		 * held after unregistration cannot reach the old client.
		 */
		private volatile boolean zIsRemove = false;
		
		public Sender(final String name, final ZIComeFrom icm) {
			mName = name;
			mZIComeFrom = icm;
		}
		
		public synchronized void zClose() {
			zIsRemove = true;
		}

		@Override
		public synchronized byte[] zSendTo(byte[] cmd) throws ZRMIException {
			if (zIsRemove || mZIComeFrom == null) {
				throw new ZRMIException();
			}
			try {
				return mZIComeFrom.zWrite(mName, cmd);
			} catch (RemoteException e) {
				e.printStackTrace();
				throw new ZRMIException();
			}
		}
	}

	@Override
	public byte[] zReceive(final String name, final byte[] data)
			throws RemoteException {
		// The name argument is not used; with no receiver set, the client gets null.
		if (mZReceiver != null) {
			return mZReceiver.zCallBack(data);
		}
		return null;
	}

	@Override
	public boolean zRegister(final String name, final ZIComeFrom writer)
			throws RemoteException {
		if (name != null && writer != null) {
			synchronized (mAddr) {
				for (Sender sd : mAddr) {
					if (sd.mName.equals(name)) {
						// A second registration under an existing name is refused and keeps the
						// first callback.
						return false;
					}
				}
				mAddr.add(new Sender(name, writer));
				return true;
			}
		}
		return false;
	}

	@Override
	public void zUnRegister(final String name) throws RemoteException {
		if (name != null) {
			synchronized (mAddr) {
				Iterator<Sender> iterator = mAddr.iterator();
				while (iterator.hasNext()) {
					Sender sd = iterator.next();
					if (sd.mName.equals(name)) {
						sd.zClose();
						iterator.remove();
					}
				}
			}
		}
	}

	@Override
	public void zOnStartConnect() throws RemoteException {
		if (mZEventOnStartConnect != null) {
			mZEventOnStartConnect.zOnStartConnect();
		}
	}

}
