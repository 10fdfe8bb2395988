/*
 * Links an activity to a ZProxy. It binds a server object that remote code can call to request UI
 * updates, and passes each request to a ZUISimpleSystemEvent. Construction fails unless a
 * zUISystemRemote can be looked up, and zClose unbinds the server again.
 */
package com.evsalio.foreground;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.zallavik.ZProxy;
import com.zallavik.ZUnicastRemoteObject;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.zSystemRemote;
import com.evsalio.common.zUISystemRemote;

public class ZUISimpleSystem {
	
	public static interface ZUISimpleSystemEvent{
		
		void zOnUpdateUI();
		
	}
	
	public class ZUISystemSimpleServer extends ZUnicastRemoteObject implements zSystemRemote{

		@Override
		public void zPlugUpdateUI(String pkgName) {
		}
	
		@Override
		public void zUpdateUI(final ZDeclare.ZEnumModule[] modules) {
			Message msg = new Message();
			msg.what = 0;
			msg.obj = modules;
			// new Handler() uses the calling thread's Looper, so handleMessage runs there, and
			// creating it throws on a thread without a Looper. The modules placed in msg.obj are
			// not passed to the event.
			Handler handler = new Handler(){
				@Override
				public void handleMessage(final Message msg) {
					// With a null event, update requests are dropped.
					if(ZUISimpleSystem.this.mZUISimpleSystemEvent != null){
						ZUISimpleSystem.this.mZUISimpleSystemEvent.zOnUpdateUI();
					}
				}
				
			};
			handler.sendMessage(msg);
		}
		
	}
	
	private final ZUISystemSimpleServer mZUISystemSimpleServer = new ZUISystemSimpleServer();
	
	protected final Activity mActivity;
	private final ZUISimpleSystemEvent mZUISimpleSystemEvent;
	private final ZProxy mZProxy;
	
	/**
	 * The server object is bound to the proxy before the lookup, and unbound again when the lookup
	 * fails; a null activity, null proxy or missing zUISystemRemote throws ZUIException.
	 */
	public ZUISimpleSystem(Activity activity,ZProxy proxy,ZUISimpleSystemEvent event) throws ZUIException {
		if(activity == null || proxy == null){
			throw new ZUIException();
		}
		mZUISimpleSystemEvent = event;
		mActivity = activity;
		mZProxy = proxy;
		mZProxy.zBind(mZUISystemSimpleServer);
		zUISystemRemote inf = mZProxy.zLookup(zUISystemRemote.class);
		if(inf == null){
			mZProxy.zUnBind(mZUISystemSimpleServer);
			throw new ZUIException();
		}
	}
	
	/**
	 * After this, the proxy no longer holds the server, so it receives no further update calls.
	 */
	public void zClose(){
		mZProxy.zUnBind(mZUISystemSimpleServer);
	}

}
