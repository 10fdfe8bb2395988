/*
 * Holds the modules of one background state and the subset the UI should show. ZSystem fills the
 * module array after constructing the state, then calls zOnStart. Focus is chosen by class and
 * matched exactly against module classes, and each change pushes a UI update through the system.
 */
package com.evsalio.background;

import com.evsalio.common.ZDeclare;

import java.util.ArrayList;

public abstract class ZState {
	private ZModule[] mZModules = null;
	private ZModule[] mZModulesFocus = null;// 指得是UI中哪些模块是有效的
	private final ZSystem mZSystem;

	public ZState(ZSystem sys) {
		mZSystem = sys;
	}

	public ZSystem zGetSystem() {
		return mZSystem;
	}

	@SuppressWarnings("unchecked")
	public <T extends ZModule> T zGetModule(Class<T> cls) {
		ZModule[] ms = mZModules;
		if (cls != null && ms != null) {
			for (ZModule m : ms) {
				if (cls.equals(m.getClass())) {
					return (T) m;
				}
			}
		}
		return null;
	}

	public ZModule[] zGetModules() {
		return mZModules;
	}

	public boolean ZSetModules(ZModule[] modules) {
		mZModules = modules;
		return true;
	}

	public ZModule[] zGetModulesFocus() {
		// An empty focus array is reported as null, the same as unset.
		return mZModulesFocus != null && mZModulesFocus.length > 0 ? mZModulesFocus : null;
	}

	/**
	 * Needs modules assigned first. Classes without a module are skipped and the order follows
	 * focus, so focus [A, C] over modules [A, B] gives [A], and a repeated class lists its module
	 * twice.
	 */
	public void zSetModulesFocus(Class<? extends ZModule>[] focus) throws ZBackException {
		if (focus != null && focus.length > 0) {
			ArrayList<ZModule> items = new ArrayList<ZModule>();
			for (Class<? extends ZModule> cls : focus) {
				for (ZModule m : mZModules) {
					if (cls.equals(m.getClass())) {
						items.add(m);
						break;
					}
				}
			}
			mZModulesFocus = items.toArray(new ZModule[items.size()]);
			mZSystem.zUpdateUI();
		} else {
			throw new ZBackException();
		}
	}

	@SuppressWarnings("unchecked")
	public void zSetModuleFocus(Class<? extends ZModule> focus) throws ZBackException {
		if (focus != null) {
			zSetModulesFocus(new Class[] { focus });
		} else {
			throw new ZBackException();
		}
	}

	public abstract ZDeclare.ZEnumState zGetTypeState();

	public abstract void zOnStart();

	public abstract void zOnClose();

	public abstract Class<? extends ZModule>[] zGetTypeModules();

}
