/*
 * Background system that owns the current ZState, its modules, and the plugin manager and system.
 * The constructor binds an inner remote service on the proxy, through which the UI reads the state
 * and focus and asks for state or focus changes. zSetState builds the next state by reflection,
 * reuses modules shared with the old state and closes the rest. zUpdateUI pushes focus to the UI
 * remote, and zClose tears everything down.
 */
package com.evsalio.background;

import android.content.Context;

import com.dravono.ZLog;
import com.zallavik.ZProxy;
import com.zallavik.ZUnicastRemoteObject;
import com.evsalio.common.ZDeclare;
import com.evsalio.common.zSystemRemote;
import com.evsalio.common.zUISystemRemote;
import com.zz.plug.ZPlugManager;
import com.zz.plug.ZPlugSystem;

import java.lang.reflect.Constructor;
import java.util.Map;

import zz.ZOption;

/**
 * 后台系统
 *
 */
public class ZSystem {

	class ZProxyService extends ZUnicastRemoteObject implements zUISystemRemote {
		public ZProxyService() {
		}

		/**
		 * Maps the focused modules to their enum types, returning null when there is no state or
		 * no focus. The state is read once into a local because mZState can be swapped by another
		 * thread.
		 */
		@Override
		public ZDeclare.ZEnumModule[] zGetModuleFocus() {
			ZState zs = ZSystem.this.mZState;
			if (zs == null) {
				return null;
			} else {
				ZModule[] ms = zs.zGetModulesFocus();
				if (ms == null) {
					return null;
				}
				ZDeclare.ZEnumModule[] ems = new ZDeclare.ZEnumModule[ms.length];
				for (int i = 0; i < ms.length; i++) {
					ems[i] = ms[i].zGetType();
				}
				return ems;
			}
		}

		@Override
		public ZDeclare.ZEnumState zGetState() {
			return ZSystem.this.mZState != null ? ZSystem.this.mZState.zGetTypeState() : null;
		}

		@Override
		public void zSetState(ZDeclare.ZEnumState type) {
			// Enum types without a known state class are only logged.
			Class<? extends ZState> cls = ZDeclare.zGetClassState(type);
			if (cls != null) {
				ZSystem.this.zSetState(cls);
			} else {
				ZLog.error(type + "");
			}
		}

		@Override
		public void zSetModuleFocus(ZDeclare.ZEnumModule type) {
			ZState zs = ZSystem.this.mZState;
			if (zs != null) {
				ZModule[] ms = zs.zGetModules();
				if(ms != null && ms.length > 0) {
					for (ZModule m : ms) {
						if (type == m.zGetType()) {
							try {
								zs.zSetModuleFocus(m.getClass());
							} catch (ZBackException e) {
								e.printStackTrace();
							}
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Volatile because remote calls read it without the lock that zSetState and zClose hold.
	 */
	private volatile ZState mZState = null;
	private final ZProxyService mZProxyService = new ZProxyService();
	private final ZProxy mZProxy;
	private final Context mContext;

	private final ZPlugManager mZPlugManager;
	private final ZPlugSystem mZPlugSystem;

	public ZSystem(Context context, ZProxy proxy) throws ZBackException {
		if (proxy == null || context == null) {
			throw new ZBackException();
		}
		mZProxy = proxy;
		mContext = context;
		// The service is bound before the plugins start, so UI queries can arrive before any state
		// exists; they then get null.
		mZProxy.zBind(mZProxyService);
		mZPlugManager = new ZPlugManager(context);
		mZPlugSystem = new ZPlugSystem(context);
		mZPlugManager.zStart();
	}

	public ZPlugSystem zGetPlugSystem() {
		return mZPlugSystem;
	}

	public Context zGetContext() {
		return mContext;
	}

	public ZProxy zGetProxy() {
		return mZProxy;
	}

	/**
	 * Nothing is sent if the UI remote is not found or focus is empty.
	 */
	public void zUpdateUI() {
		zSystemRemote remote = mZProxy.zLookup(zSystemRemote.class);
		ZDeclare.ZEnumModule[] ems = mZProxyService.zGetModuleFocus();
		if (remote != null && ems != null) {
			remote.zUpdateUI(ems);
		}
	}

	@SuppressWarnings("unchecked")
	public synchronized boolean zSetState(Class<? extends ZState> cls) {
		if (cls == null) {
			return false;
		} else if (mZState != null && cls == mZState.getClass()) {
			return true;
		} else {
			ZState newstate = null;
			try {

				// The state class needs a constructor taking exactly one ZSystem. If it lacks one,
				// or the constructor throws, the method returns false and the current state stays.
				Constructor<? extends ZState> constructor = cls.getDeclaredConstructor(new Class[] { ZSystem.class });
				if (constructor != null) {
					newstate = constructor.newInstance(new Object[] { this });
				}
			} catch (Exception e) {
				newstate = null;
				e.printStackTrace();
			}
			if (newstate == null) {
				return false;
			} else {
				ZModule[] oldmod = null;
				if (mZState != null) {
					oldmod = mZState.zGetModules();
				}
				Class<? extends ZModule>[] clss = newstate.zGetTypeModules();
				if (clss != null && clss.length > 0) {
					ZModule[] newmod = new ZModule[clss.length];
					// First state: every module is created against the new state and started, and
					// the first failure returns false before mZState changes.
					if (oldmod == null || oldmod.length <= 0) {
						for (int i = 0; i < clss.length; i++) {
							newmod[i] = null;
							try {
								Constructor<? extends ZModule> constructor = clss[i]
										.getDeclaredConstructor(new Class[] { ZState.class });
								newmod[i] = constructor.newInstance(new Object[] { newstate });
								newmod[i].zOnStart();
							} catch (Exception e) {
								e.printStackTrace();
								newmod[i] = null;
							}
							if (newmod[i] == null) {
								return false;
							}
						}
					} else {
						for (int i = 0; i < clss.length; i++) {
							newmod[i] = null;
							// Old modules of exactly the same class are moved to the new state
							// rather than restarted.
							for (ZModule m : oldmod) {
								if (clss[i].equals(m.getClass())) {
									newmod[i] = m;
									try {
										newmod[i].zChangeState(newstate);
									} catch (ZBackException e) {
										e.printStackTrace();
									}
									break;
								}
							}
							if (newmod[i] == null) {
								try {
									Constructor<? extends ZModule> constructor = clss[i]
											.getDeclaredConstructor(new Class[] { ZState.class });
									newmod[i] = constructor.newInstance(new Object[] { newstate });
									newmod[i].zOnStart();
								} catch (Exception e) {
									e.printStackTrace();
									newmod[i] = null;
								}
								if (newmod[i] == null) {
									return false;
								}
							}
						}
					}
					newstate.ZSetModules(newmod);
					// Example: old [A, B] and new needs [B, C]. B is reused, C is created and
					// started, and A is closed. The old state is closed next, and only then is the
					// new state installed and started.
					if (mZState != null) {
						if (oldmod != null) {
							for (ZModule m : oldmod) {
								boolean zIsUsed = false;
								for (ZModule mn : newmod) {
									if (m == mn) {
										zIsUsed = true;
										break;
									}
								}
								if (zIsUsed == false) {
									m.zOnClose();
								}
							}
						}
						mZState.zOnClose();
					}
					// The assignment comes before zOnStart so the starting state is already the
					// one zGetState returns.
					mZState = newstate;
					newstate.zOnStart();
					return true;
				}
				// A state that declares no module classes is never installed.
				return false;
			}
		}

	}

	public ZState zGetState() {
		return mZState;
	}

	public synchronized void zClose() {
		// Unbinding first stops remote queries during teardown. The state closes before its
		// modules here, the reverse of the order in zSetState.
		mZProxy.zUnBind(mZProxyService);
		if (mZState != null) {
			ZModule[] ms = mZState.zGetModules();
			mZState.zOnClose();
			if (ms != null) {
				for (ZModule m : ms) {
					m.zOnClose();
				}
			}
		}
		mZPlugSystem.zClose();
		mZPlugManager.zClose();
	}

	/**
	 * Both lookups go straight to the plugin system.
	 */
	public ZOption<Object> zAt(String entry)
	{
		return mZPlugSystem.at(entry);
	}
	
	public ZOption<Object> zAt(String entry, Map<String, Object> data)
	{
		return mZPlugSystem.at(entry, data);
	}
}
