/*
 * Holds, for the whole process, the ZIPlugSystem instances found in plug-in packages; the list and
 * the sInit flag are static and guarded by locking the list. zInit loads them at most once until
 * zClose destroys them, clears the list and resets the flag, after which a later zStart or
 * InitRunnable loads them again.
 */
package com.zz.plug;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import zz.plug.ZIPlugSystem;

/**
 * Keeps the plug-in packages' ZIPlugSystem classes (named like their plug-ins, see ZPlugSystem):
 * each is made and initialised once in the process, at start-up (InitRunnable) or by zStart, and
 * destroyed by zClose.
 */
public class ZPlugManager {

	private static final List<ZIPlugSystem> sPlugSystems = new ArrayList<ZIPlugSystem>();
	private static boolean sInit = false;

	private final Context context;

	public ZPlugManager(final Context context) {
		this.context = context;
	}

	public void zStart() {
		zInit(context);
	}

	public void zClose() {
		synchronized (sPlugSystems) {
			for (final ZIPlugSystem ps : sPlugSystems) {
				try {
					// A failure in one destroy is printed and the rest are still destroyed.
					ps.zPlugSystemDestroy(context.getApplicationContext());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			sPlugSystems.clear();
			sInit = false;
		}
	}

	private static void zInit(final Context context) {
		synchronized (sPlugSystems) {
			// A later call, from zStart or InitRunnable, returns here without loading twice.
			if (sInit) {
				return;
			}
			sInit = true;
			for (final PackageInfo pi : ZPlugSystem.zPlugPackages(context)) {
				try {
					for (final Class<?> c : ZPlugSystem.zPlugClasses(context, pi)) {
						if (ZIPlugSystem.class.isAssignableFrom(c)) {
							final ZIPlugSystem ps = (ZIPlugSystem) c.newInstance();
							ps.zPlugSystemInit(context.getApplicationContext());
							sPlugSystems.add(ps);
						}
					}
				} catch (Exception e) {
					// A failure skips the rest of that package's classes but not other packages;
					// systems already added stay.
					e.printStackTrace();
				}
			}
		}
	}

	public static class InitRunnable implements Callable<Boolean> {
		private final Context context;

		public InitRunnable(final Context context) {
			this.context = context;
		}

		@Override
		public Boolean call() {
			zInit(context);
			return true;
		}
	}
}
