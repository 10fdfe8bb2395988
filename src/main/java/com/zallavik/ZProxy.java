/*
 * Joins a local ZLocalService, installed as the receiver on the ZComm, with a ZRemoteManager that
 * lists connected peers. The constructor adds the manager to the local service, so peers can call
 * its zConnet and zUnConnet by remote request. zConnet sends a handshake over the default sender
 * and then records the peer. zLookup and ZInvoke build dynamic proxies whose method calls go
 * through ZUtil and are sent with a peer's sender. A reply that decodes to a ZRMIException is
 * thrown back to the caller of the proxy.
 */
package com.zallavik;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class ZProxy {
	private final ZLocalService mZLocalService = new ZLocalService();

	private final String mName;
	private final ZComm mZComm;
	private final ZRemoteManager mZRemoteManager;

	/**
	 * Handler behind every proxy this class makes. It picks a peer again on each call, from the
	 * manager's current snapshot.
	 */
	class ZInvoke implements InvocationHandler{
		private final Class<? extends ZRemote> mClass;
		// the peer whose calls this sends, or null for the first peer that has the class
		private final String mPeer;
		ZInvoke(Class<? extends ZRemote> cls, String peer){
			mClass = cls;
			mPeer = peer;
		}
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Goes to the first peer in list order that matches the name filter and reports having
			// mClass. Later peers that also have it are never asked.
			ZRemoteManager.zRemoteService[] rss = mZRemoteManager.zGetRemoteServices();
			if(rss == null){
				return null;
			}
			for(ZRemoteManager.zRemoteService s: rss){
				if((mPeer == null || mPeer.equals(s.zGetName())) && s.zIsHave(mClass)){
					byte[] data = ZUtil.zZRMIParameterSerialize(mClass, method, args);
					byte[] r = s.zGetSender().zSendTo(data);
					Object o = r;
					if(o != null){
						// A null reply from the sender is returned as null without decoding. A
						// decoded ZRMIException is thrown instead of returned.
						if(ZRMIException.class.isAssignableFrom((o = ZUtil.zZRMIReturnDeserialize(r)).getClass())){
							throw (ZRMIException)o;
						}
					}
					return o;
				}
			}
			// No connected peer accepted the call, either because of the name filter or because
			// none has the class.
			throw new ZRMIException();
		}
	}

	public ZProxy(String myname, ZComm comm){
		mName = myname;
		mZComm = comm;
		// The manager is built before the receiver is set and then added to the local service, so
		// incoming handshake calls can reach it.
		mZRemoteManager = new ZRemoteManager(this);
		mZComm.zSetZReceiver(mZLocalService);
		mZLocalService.zAdd(mZRemoteManager);
	}
	public <T extends ZUnicastRemoteObject> boolean zBind(T service){
		if(service == null)
			return false;
		return mZLocalService.zAdd(service);
	}
	public <T extends ZUnicastRemoteObject> void zUnBind(T service){
		mZLocalService.zRemove(service);
	}

	public String zGetName() {
		return mName;
	}
	public ZComm zGetZComm(){
		return mZComm;
	}
	@SuppressWarnings("unchecked")
	public <T extends ZRemote> T zLookup(Class<T> cls){
		ZRemoteManager.zRemoteService[] rss = mZRemoteManager.zGetRemoteServices();
		if(rss == null) return null;
		boolean isHave = false;
		try{
			for(ZRemoteManager.zRemoteService s: rss){
				if(s.zIsHave(cls)){
					isHave = true;
					break;
				}
			}
			if(!isHave) return null;
			return (T) ZUtil.zGetInterface(cls, new ZInvoke(cls, null));
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	public ZInvoke newZInvoke(Class<? extends ZRemote> cls, String peer){
		return new ZInvoke(cls, peer);
	}

	public boolean zConnet(String name){
		if(name == null) return false;
		try {
			ZSender master = mZComm.zGetZSenderDefault();
			if(master == null){
				return false;
			}
			
			Class<ZRemoteManager> c = ZRemoteManager.class;
			Method m = c.getMethod("zConnet", String.class);
			// The handshake sends this node's own name, which the other side records through its
			// ZRemoteManager.zConnet. It always travels over the default sender, whatever the
			// given name is.
			byte[] data = ZUtil.zZRMIParameterSerialize(c, m, new Object[]{mName});
			byte[] r = master.zSendTo(data);
			
			Object or = ZUtil.zZRMIReturnDeserialize(r);
			if(!(or instanceof Boolean)){
				throw new ZRMIException();
			}
			if(!(Boolean)or)
				return false;

			// This proxy is pinned to the peer name. zRemoteService.zIsHave answers ZServices
			// queries locally, so calls made through this proxy find the peer without looping.
			ZServices service = (ZServices) ZUtil.zGetInterface(ZServices.class
					, new ZInvoke(ZServices.class, name));
			ZSender subsender = mZComm.zGetZSender(name);
			if(service == null || subsender == null){
				return false;
			}
			// Any exception from the handshake or the proxy setup ends in the false at the bottom.
			return mZRemoteManager.zAddRemoteService(name, service, subsender);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ZRMIException e) {
			e.printStackTrace();
		}
		return false;
	}
	public boolean zUnConnet(String name){
		ZRemoteManager.zRemoteService[] rss = mZRemoteManager.zGetRemoteServices();
		if(rss == null || name == null) return false;
		for(ZRemoteManager.zRemoteService s: rss){
			if(name.equals(s.zGetName())){
				// The peer is removed locally before it is notified, so a failed notice still
				// leaves it disconnected here.
				mZRemoteManager.zRemoveRemoteService(name);
				ZSender sender = s.zGetSender();
				try {
					Class<ZRemoteManager> c = ZRemoteManager.class;
					Method m = c.getMethod("zUnConnet", String.class);
					byte[] data = ZUtil.zZRMIParameterSerialize(c, m, new Object[]{mName});
					sender.zSendTo(data);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (ZRMIException e) {
					e.printStackTrace();
				}
				return true;
			}
		}
		// Returns true whether or not a peer with that name was connected. Only a null name or a
		// null snapshot gives false.
		return true;
	}

}
