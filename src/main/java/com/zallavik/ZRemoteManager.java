/*
 * Tracks the peers this node is connected to. Each entry has a unique name, a ZServices proxy for
 * asking what the peer hosts, and the sender that reaches it. The manager is itself a registered
 * remote object, so a peer's handshake calls zConnet or zUnConnet here with that peer's name. All
 * access to the list synchronizes on it, and callers iterate over array snapshots.
 */
package com.zallavik;

import com.dravono.ZLog;

import java.util.ArrayList;

public class ZRemoteManager extends ZUnicastRemoteObject implements ZIRemoteManager{

	/**
	 * One connected peer. Its ZServices methods are answered through mService, the proxy that goes
	 * over the network.
	 */
	public class zRemoteService implements ZServices{
		private final String mName;
		private final ZServices mService;
		private final ZSender mSender;

		private zRemoteService(String name, ZServices service, ZSender sender){
			mName = name;
			mService = service;
			mSender = sender;
		}

		public String zGetName() {
			return mName;
		}

		public ZSender zGetSender(){
			return mSender;
		}

		@Override
		public boolean zIsHave(Class<?> cls) {
			// Any class assignable to ZServices is answered with true at once, without a network
			// call. ZInvoke asks exactly this question when it sends through mService, so the
			// shortcut stops it from calling itself forever.
			return cls == null ? false : ZServices.class.isAssignableFrom(cls) ? true : mService.zIsHave(cls);
		}
	}
	private final ArrayList<zRemoteService> mZRemoteServices = new ArrayList<zRemoteService>();
	private final ZProxy mProxy;

	public ZRemoteManager(ZProxy proxy){
		mProxy = proxy;
	}

	@Override
	public boolean zConnet(String name) {
		if(name == null) return false;
		ZSender sender = mProxy.zGetZComm().zGetZSender(name);
		ZServices service = (ZServices) ZUtil.zGetInterface(ZServices.class
				, mProxy.newZInvoke(ZServices.class, name));
		// A missing sender is only logged. zAddRemoteService then rejects the null sender and
		// returns false.
		if(sender == null){
			ZLog.error("null sender");
		}
		return zAddRemoteService(name, service, sender);
	}

	@Override
	public boolean zUnConnet(String name) {
		return zRemoveRemoteService(name);
	}

	/**
	 * Returns a copy, so callers can iterate while peers connect or disconnect.
	 */
	public zRemoteService[] zGetRemoteServices(){
		synchronized (mZRemoteServices) {
			return mZRemoteServices.toArray(new zRemoteService[mZRemoteServices.size()]);
		}
	}
	public boolean zAddRemoteService(String name, ZServices service, ZSender sender){
		if(name == null || service == null || sender == null)
			return false;
		return zAddRemoteService(new zRemoteService(name, service, sender));
	}
	private boolean zAddRemoteService(zRemoteService s){
		if(s != null){
			synchronized (mZRemoteServices) {
				for(zRemoteService is: mZRemoteServices){
					// An entry with the same name is kept and the new one is discarded, yet the
					// result is still true.
					if(is.mName.equals(s.mName))
						return true;
				}
				mZRemoteServices.add(s);
				return true;
			}
		}
		return false;
	}
	/**
	 * Removes the first entry with that name and returns at once, so the loop never continues
	 * after the change.
	 */
	public boolean zRemoveRemoteService(String name){
		if(name != null){
			synchronized (mZRemoteServices) {
				for(zRemoteService s: mZRemoteServices){
					if(s.mName.equals(name)){
						mZRemoteServices.remove(s);
						return true;
					}
				}
			}
		}
		return false;
	}

}
