/*
 * Hosts the UI modules that hold focus in one activity and keeps them in step with a remote UI
 * system reached through a ZProxy. zRunStart binds the inner ZUISystemServer so the remote side
 * can push zUpdateUI and zPlugUpdateUI calls, then pulls the first focus list. Those pushes are
 * queued on handlers and end either in zSetFocus or in zOnUpdateUI on modules already shown.
 * zSetFocus keeps modules whose class is still wanted, closes the rest and builds new ones by
 * reflection, loading each layout into the activity or into an optional ZUISystemViewLoad. Back
 * presses, configuration changes and close are passed on to the focused modules.
 */
package com.evsalio.foreground;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.dravono.ZLog;
import com.zallavik.ZProxy;
import com.zallavik.ZUnicastRemoteObject;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.ZDeclare.ZEnumModule;
import com.evsalio.common.ZDeclare.ZEnumState;
import com.evsalio.common.zSystemRemote;
import com.evsalio.common.zUISystemRemote;
import com.zz.plug.ZPlugSystem;
import com.caldara.terminal.io.ZHandler;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import zz.ZOption;

public class ZUISystem {
	private final Activity mActivity;
	private final ZProxy mZProxy;
	private final ZPlugSystem mPlugSystem;
	/**
	 * Modules currently shown, in the order of the last focus list; null when there are none. It
	 * is volatile because zSetFocus replaces the whole array while the back, close, configuration
	 * and handler paths read it.
	 */
	private volatile ZUIModule[] mUIModuleFocus = null;
	private final ZUISystemServer mZUISystemServer = new ZUISystemServer();
	private ZUISystemViewLoad mZUISystemViewLoad = null;
	
	/**
	 * Inflated layouts keyed by layout resource id, filled only for modules whose zIsViewCache is
	 * true, so a module built again for the same id gets the same View through zOnRestart instead
	 * of a fresh inflate.
	 */
	private final Map<Integer, View> mCacheView = new Hashtable<>();
	
	public ZUISystem(Activity activity, ZProxy proxy) throws ZUIException {
		if (activity == null || proxy == null) {
			throw new ZUIException();
		}
		mActivity = activity;
		mZProxy = proxy;
		mPlugSystem = new ZPlugSystem(activity);
	}

	public ZPlugSystem zGetPlugSystem() {
		return mPlugSystem;
	}
	
	/**
	 * Must run before any focus change: binding first lets the remote side call back into
	 * mZUISystemServer, and a missing remote interface aborts start-up with ZUIException.
	 */
	public void zRunStart() throws ZUIException {
		mZProxy.zBind(mZUISystemServer);
		zUISystemRemote inf = zGetUISystemRemoteInterface();
		if (inf == null) {
			throw new ZUIException();
		}
		zSetFocus(inf.zGetModuleFocus());
	}

	/**
	 * Unbinds first so no further remote pushes arrive while the focused modules are closed and
	 * the array is cleared.
	 */
	public void zClose() {
		mZProxy.zUnBind(mZUISystemServer);
		if (mUIModuleFocus != null) {
			for (ZUIModule um : mUIModuleFocus) {
				um.zOnClose();
			}
		}
		mUIModuleFocus = null;
		mPlugSystem.zClose();
	}

	public ZOption<Object> zAt(String url) {
		return this.mPlugSystem.at(url);
	}
	public ZOption<Object> zAt(String url, Map<String, Object> maps) {
		return this.mPlugSystem.at(url, maps);
	}
	
	public Activity zGetActivity() {
		return mActivity;
	}

	public ZProxy zGetProxy() {
		return mZProxy;
	}

	/**
	 * The first focused module that consumes the press wins, in array order; the view loader is
	 * asked only if none did.
	 */
	public boolean zOnBackPressed() {
		if (mUIModuleFocus != null) {
			for (ZUIModule um : mUIModuleFocus) {
				if (um.zOnBackPressed()) {
					return true;
				}
			}
		}
		if(mZUISystemViewLoad != null && mZUISystemViewLoad.onBackPressed())
			return true;
		return false;
	}

	public ZUIModule[] zGetModules() {
		return mUIModuleFocus;
	}

	public void zSetModuleFocus(ZEnumModule module) {
		zSetModuleFocus(module, false);
	}

	/**
	 * With isUIThread true the handler logic runs at once on the caller's thread instead of being
	 * queued, so the local modules switch before the remote is told. In both cases the remote
	 * interface, when found, is told the new focus.
	 */
	public void zSetModuleFocus(ZEnumModule module, boolean isUIThread) {
		if (isUIThread) {
			ZEnumModule[] ems = { module };

			Message msg = new Message();
			msg.what = 0;
			msg.obj = ems;
			this.mZUISystemServer.mHandler.handleMessage(msg);
		}
		zUISystemRemote inf = zGetUISystemRemoteInterface();
		if (inf != null) {
			inf.zSetModuleFocus(module);
		}
	}

	public void zOnConfigurationChanged(Configuration newConfig) {
		if (mUIModuleFocus != null) {
			for (ZUIModule um : mUIModuleFocus) {
				um.zOnConfigurationChanged(newConfig);
			}
		}
	}

	public ZEnumState zGetState() throws ZUIException {
		zUISystemRemote inf = zGetUISystemRemoteInterface();
		if (inf == null) {
			throw new ZUIException();
		}
		return inf.zGetState();
	}

	public void zSetState(ZEnumState state) throws ZUIException {
		zUISystemRemote inf = zGetUISystemRemoteInterface();
		if (inf == null) {
			throw new ZUIException();
		}
		inf.zSetState(state);
	}

	private zUISystemRemote zGetUISystemRemoteInterface() {
		return mZProxy.zLookup(zUISystemRemote.class);
	}

	/**
	 * Precondition: ems names at least one module; otherwise the current focus stays as it is and
	 * only an error is logged.
	 */
	private void zSetFocus(ZEnumModule[] ems) {
		if (ems == null || ems.length <= 0) {
			ZLog.error("no focus.");
			return;
		}

		// Enum values with no mapped module class are dropped here.
		ArrayList<Class<? extends ZUIModule>> clss = new ArrayList<>();
		for (ZEnumModule em : ems) {
			Class<? extends ZUIModule> cls = ZDeclare.zGetClassUIModule(em);
			if (cls != null) {
				clss.add(cls);
			}
		}

		ArrayList<ZUIModule> ums = new ArrayList<>();
		// Each current module whose class is still wanted is kept and its class is taken off clss,
		// so only missing classes are built below; unmatched modules are closed. Example: focus
		// [A,B] with wanted [B,C] closes A, keeps B and builds C.
		if (mUIModuleFocus != null) {
			for (ZUIModule um : mUIModuleFocus) {

				boolean ishave = false;
				for (Class<? extends ZUIModule> c : clss) {
					if (c.equals(um.getClass())) {
						ishave = true;
						ums.add(um);
						clss.remove(c);
						break;
					}
				}
				if (!ishave) {
					um.zOnClose();
				}
			}
		}
		if (clss.size() > 0) {
			for (Class<? extends ZUIModule> c : clss) {
				ZUIModule um = null;
				try {
					// Each module class needs a constructor that takes this system; a module whose
					// construction throws is logged and left out.
					Constructor<? extends ZUIModule> cons = c
							.getDeclaredConstructor(getClass());
					long timeStart = System.currentTimeMillis();
					um = cons.newInstance(this);
					ZLog.debug("ui construct " + (System.currentTimeMillis() - timeStart) + " for " + um.getClass()) ;
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (um != null) {
					ums.add(um);
					int resId = um.zGetViewResourceId();
					// A cached View for this layout means the module was shown before, so it is
					// restarted on that View rather than started afresh.
					if(um.zIsViewCache() && this.mCacheView.containsKey(resId)) {
						this.zLoadUIModuleResource(um, resId);
						um.zOnRestart(this.mCacheView.get(resId));
					} else {
						zLoadUIModuleResource(um, resId);
						long timeStart = System.currentTimeMillis();
						um.zOnStart();
						ZLog.debug("ui start " + (System.currentTimeMillis() - timeStart) + " for " + um.getClass()) ;
					}
				}
			}
		}else if(this.mZUISystemViewLoad != null){
			this.mZUISystemViewLoad.onLoadView(null);
		}
		// zOnUpdateUI runs for every module, kept or new, only after the whole array has been
		// published.
		if (ums.size() <= 0) {
			mUIModuleFocus = null;
		} else {
			mUIModuleFocus = ums.toArray(new ZUIModule[ums.size()]);
			for (ZUIModule um : ums) {
				long timeStart = System.currentTimeMillis();
				um.zOnUpdateUI();
				ZLog.debug("ui update " + (System.currentTimeMillis() - timeStart) + " for " + um.getClass()) ;
			}
		}
		
	}
	
	public void zSetUISystemViewLoad(ZUISystemViewLoad viewLoad) {
		mZUISystemViewLoad = viewLoad;
	}

	/**
	 * Three cases: a cached View is reused, a cacheable layout is inflated once and stored, or the
	 * id is passed on as is. Each result goes to the view loader when one is set, else straight
	 * into the activity.
	 */
	private void zLoadUIModuleResource(ZUIModule um, int resId) {
		ZUISystemViewLoad viewLoad = this.mZUISystemViewLoad;
		try {
			boolean cache = um.zIsViewCache();
			if(cache && this.mCacheView.containsKey(resId)) {
				if(viewLoad != null) {
					viewLoad.onLoadView(this.mCacheView.get(resId));
				} else {
					this.mActivity.setContentView(this.mCacheView.get(resId));
				}
			} else if(cache) {
				View view = LayoutInflater.from(this.mActivity).inflate(resId, null);
				this.mCacheView.put(resId, view);
				if(viewLoad != null) {
					viewLoad.onLoadView(view);
				} else {
					this.mActivity.setContentView(view);
				}
			} else {
				if(viewLoad != null) {
					viewLoad.onLoadView(resId);
				} else {
					this.mActivity.setContentView(resId);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			System.gc();
			try {Thread.sleep(1000);} catch (InterruptedException e1) {e1.printStackTrace();}
			this.mActivity.setContentView(resId);
		}
	}

	/**
	 * Remote endpoint bound in zRunStart; its methods only enqueue messages, and the handlers do
	 * the UI work.
	 */
	public class ZUISystemServer extends ZUnicastRemoteObject implements
			zSystemRemote {

		private final ZHandler mHandler = new ZHandler() {

			@Override
			public void handleMessage(Message msg) {
				// Removes still-queued messages with the same what, so of a burst that shares one
				// key only the message handled first takes effect.
				handler.removeMessages(msg.what);
				// Remote pushes are ignored while the view loader reports that it is outside the
				// UI modules.
				if (mZUISystemViewLoad != null && !mZUISystemViewLoad.isInUIModule())
					return;

				if (msg == null || msg.obj == null
						|| msg.obj instanceof ZEnumModule[] == false) {
					return;
				}
				ZEnumModule[] ems = (ZEnumModule[]) msg.obj;
				// A different length, or a different class at any position, triggers a full
				// zSetFocus; only an identical ordered list refreshes modules in place. Example:
				// focus [A,B] with ems [A,B] calls zOnUpdateUI on both, while [B,A] goes through
				// zSetFocus.
				if (mUIModuleFocus == null
						|| mUIModuleFocus.length != ems.length) {
					zSetFocus(ems);
					return;
				}
				for (int i = 0; i < ems.length; i++) {
					Class<? extends ZUIModule> cls = ZDeclare
							.zGetClassUIModule(ems[i]);
					if (cls != mUIModuleFocus[i].getClass()) {
						zSetFocus(ems);
						return;
					}
				}
				for (ZEnumModule em : ems) {
					Class<? extends ZUIModule> cls = ZDeclare
							.zGetClassUIModule(em);
					if (cls != null) {
						for (ZUIModule um : mUIModuleFocus) {
							if (cls.equals(um.getClass())) {
								um.zOnUpdateUI();
							}
						}
					}
				}
			}
		};

		@Override
		public void zUpdateUI(ZEnumModule[] modules) {

			Message msg = new Message();
			// what is the ordinal of the first module, or 0 for a null or empty list; it is the
			// key the handler uses to discard duplicates.
			msg.what = (modules == null || modules.length < 1)? 0 : modules[0].ordinal();
			msg.obj = modules;

			this.mHandler.handler.sendMessage(msg);
		}
		
		private ZHandler plugUpdateUIHandler = new ZHandler() {
			
			@Override
			public void handleMessage(Message msg) {
				String tag = (String)msg.obj;
				this.handler.removeMessages(tag.hashCode());
				if(mZUISystemViewLoad != null) {
					mZUISystemViewLoad.onPlugUpdateUI(tag);
				}
			}
		};

		@Override
		public void zPlugUpdateUI(String tag) {
			Message msg = new Message();
			msg.obj = tag;
			// The tag's hash code is the message key, so once one message is handled, queued
			// repeats of the same tag are dropped.
			msg.what = tag.hashCode();
			this.plugUpdateUIHandler.handler.sendMessage(msg);
		}
	}
	
	/**
	 * Optional host for module views. When set, layouts go through onLoadView instead of
	 * Activity.setContentView, and it also takes part in back handling, plug updates and the
	 * gating of remote pushes.
	 */
	public interface ZUISystemViewLoad {
		View onLoadView(int viewResId);
		View onLoadView(View view);
		boolean onBackPressed();
		boolean isInUIModule();
		void onPlugUpdateUI(String tag);
	}
}
