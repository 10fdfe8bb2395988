package com.zz.plug;

import android.app.Service;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.nutz.json.Json;
import org.nutz.json.JsonFormat;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dalvik.system.PathClassLoader;
import zz.ZNone;
import zz.ZOption;
import zz.ZSome;
import zz.collection.ZArray;
import zz.plug.ZIPlug;
import zz.plug.ZIPlugInService;
import zz.plug.ZPlugApp;
import zz.plug.ZPlugContext;
import zz.plug.annotation.At;
import zz.plug.annotation.Ok;
import zz.plug.annotation.Param;

/**
 * Finds and loads the plug-ins, and routes urls to them.
 * <p>
 * A plug-in package is an installed package whose application meta-data "zz.plug" names its
 * plug-in classes (separated by commas). Those of the app's own package come from the app's class
 * path; those of another package from its apk, over the app's class loader. Each ZIPlug class is
 * made once (a ZIPlugInService only where the context is a Service) and gets a ZPlugContext of
 * its package.
 * <p>
 * A public method marked At answers the url of its class's At (the class's simple name when the
 * At is bare, nothing without one) followed by its own At (its name when bare), e.g.
 * "/ZPlugUser/ttsSplit". Its Param arguments take the values of the url's query and of the map
 * (the map wins); with Ok("json") a result other than a String comes back as JSON text.
 */
public class ZPlugSystem {

	static final String META_PLUG = "zz.plug";

	private final Context context;
	private final Map<ZIPlug, ZPlugContext> plugs = new LinkedHashMap<ZIPlug, ZPlugContext>();
	private final Map<String, ZRoute> routes = new Hashtable<String, ZRoute>();
	private final Map<String, Long> packages = new HashMap<String, Long>();

	public ZPlugSystem(final Context context) {
		this.context = context;
		for (final PackageInfo pi : zPlugPackages(context)) {
			packages.put(pi.packageName, pi.lastUpdateTime);
			try {
				final ZContext plugContext = new ZContext(pi);
				for (final Class<?> c : zPlugClasses(context, pi)) {
					if (ZIPlug.class.isAssignableFrom(c)
							&& (!ZIPlugInService.class.isAssignableFrom(c) || context instanceof Service)) {
						final ZIPlug plug = (ZIPlug) c.newInstance();
						plug.onLoad(plugContext);
						plugs.put(plug, plugContext);
						zAddRoutes(plug, plugContext);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public Context getContext() {
		return context;
	}

	public ZOption<Object> at(final String url) {
		return at(url, null);
	}

	public ZOption<Object> at(final String url, final Map<String, Object> maps) {
		final ZRoute route = url == null ? null : routes.get(zPath(url));
		if (route == null) {
			return new ZNone<Object>();
		}
		final Map<String, Object> params = new HashMap<String, Object>();
		final int pos = url.indexOf('?');
		if (pos >= 0) {
			for (final String s : url.substring(pos + 1).split("&")) {
				final String[] kv = s.split("=", 2);
				if (kv.length == 2) {
					params.put(kv[0], kv[1]);
				}
			}
		}
		if (maps != null) {
			params.putAll(maps);
		}
		try {
			return new ZSome<Object>(route.zInvoke(params));
		} catch (Exception e) {
			e.printStackTrace();
			return new ZNone<Object>();
		}
	}

	public synchronized ZArray<ZPlugApp> zGetPlugApps() {
		final List<ZPlugApp> apps = new ArrayList<ZPlugApp>();
		for (final ZIPlug plug : plugs.keySet()) {
			if (plug instanceof ZPlugApp) {
				apps.add((ZPlugApp) plug);
			}
		}
		return new ZArray<ZPlugApp>(apps.toArray(new ZPlugApp[apps.size()]));
	}

	/**
	 * The context of the plug-in that answers url, or null.
	 */
	public ZPlugContext zGetPlugContext(final String url) {
		final ZRoute route = url == null ? null : routes.get(zPath(url));
		return route == null ? null : route.context;
	}

	/**
	 * The context of the plug-in of class name, or null.
	 */
	public synchronized ZPlugContext zGetPlugContextByPlugAppClass(final String name) {
		for (final Map.Entry<ZIPlug, ZPlugContext> e : plugs.entrySet()) {
			if (e.getKey().getClass().getName().equals(name)) {
				return e.getValue();
			}
		}
		return null;
	}

	/**
	 * True when a plug-in package was installed, removed or updated since this system loaded them.
	 */
	public boolean isHasPlugUpdate() {
		final Map<String, Long> now = new HashMap<String, Long>();
		for (final PackageInfo pi : zPlugPackages(context)) {
			now.put(pi.packageName, pi.lastUpdateTime);
		}
		return !now.equals(packages);
	}

	public synchronized void zClose() {
		routes.clear();
		for (final ZIPlug plug : plugs.keySet()) {
			try {
				plug.onDestroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		plugs.clear();
	}

	private static String zPath(final String url) {
		final int pos = url.indexOf('?');
		return pos < 0 ? url : url.substring(0, pos);
	}

	private void zAddRoutes(final ZIPlug plug, final ZPlugContext plugContext) {
		final Class<?> c = plug.getClass();
		final At classAt = c.getAnnotation(At.class);
		final String[] bases = classAt == null ? new String[] { "" }
				: classAt.value().length > 0 ? classAt.value() : new String[] { "/" + c.getSimpleName() };
		for (final Method m : c.getMethods()) {
			final At at = m.getAnnotation(At.class);
			if (at != null) {
				final String[] paths = at.value().length > 0 ? at.value() : new String[] { "/" + m.getName() };
				for (final String base : bases) {
					for (final String path : paths) {
						if (!routes.containsKey(base + path)) {
							routes.put(base + path, new ZRoute(plug, m, plugContext));
						}
					}
				}
			}
		}
	}

	/**
	 * The installed packages that name plug-in classes.
	 */
	static List<PackageInfo> zPlugPackages(final Context context) {
		final List<PackageInfo> plugPackages = new ArrayList<PackageInfo>();
		for (final PackageInfo pi : context.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA)) {
			if (pi.applicationInfo != null && pi.applicationInfo.metaData != null
					&& pi.applicationInfo.metaData.getString(META_PLUG) != null) {
				plugPackages.add(pi);
			}
		}
		return plugPackages;
	}

	private static final Map<String, ClassLoader> sLoaders = new HashMap<String, ClassLoader>();

	/**
	 * The classes a plug-in package names; one that cannot be found is left out.
	 */
	static List<Class<?>> zPlugClasses(final Context context, final PackageInfo pi) {
		final ClassLoader loader;
		if (pi.packageName.equals(context.getPackageName())) {
			loader = ZPlugSystem.class.getClassLoader();
		} else {
			synchronized (sLoaders) {
				final String key = pi.applicationInfo.sourceDir + "@" + pi.lastUpdateTime;
				if (!sLoaders.containsKey(key)) {
					sLoaders.put(key, new PathClassLoader(pi.applicationInfo.sourceDir, pi.applicationInfo.nativeLibraryDir,
							ZSystemLibLoad.zClassLoader(ZPlugSystem.class.getClassLoader())));
				}
				loader = sLoaders.get(key);
			}
		}
		final List<Class<?>> classes = new ArrayList<Class<?>>();
		for (final String name : pi.applicationInfo.metaData.getString(META_PLUG).split("[,;\\s]+")) {
			if (name.length() > 0) {
				try {
					classes.add(loader.loadClass(name));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return classes;
	}

	private static class ZRoute {
		final Object plug;
		final Method method;
		final ZPlugContext context;

		ZRoute(final Object plug, final Method method, final ZPlugContext context) {
			this.plug = plug;
			this.method = method;
			this.context = context;
		}

		Object zInvoke(final Map<String, Object> params) throws Exception {
			final Class<?>[] types = method.getParameterTypes();
			final Annotation[][] paramAnnotations = method.getParameterAnnotations();
			final Object[] args = new Object[types.length];
			for (int i = 0; i < args.length; i++) {
				Object value = null;
				for (final Annotation annotation : paramAnnotations[i]) {
					if (annotation instanceof Param) {
						value = params.get(((Param) annotation).value());
					}
				}
				args[i] = ZUtils.toParamValue(types[i], value);
			}
			final Object result = method.invoke(plug, args);
			Ok ok = method.getAnnotation(Ok.class);
			if (ok == null) {
				ok = method.getDeclaringClass().getAnnotation(Ok.class);
			}
			return ok != null && Ok.JSON.equals(ok.value()) && result != null && !(result instanceof String)
					? Json.toJson(result, JsonFormat.compact()) : result;
		}
	}

	private class ZContext extends ZPlugContext {
		private final String packageName;
		private final Resources resources;

		ZContext(final PackageInfo pi) throws PackageManager.NameNotFoundException {
			packageName = pi.packageName;
			resources = packageName.equals(context.getPackageName()) ? context.getResources()
					: context.getPackageManager().getResourcesForApplication(pi.applicationInfo);
		}

		@Override
		public Resources getResources() {
			return resources;
		}

		@Override
		public ZOption<Object> at(final String url) {
			return ZPlugSystem.this.at(url);
		}

		@Override
		public ZOption<Object> at(final String url, final Map<String, Object> params) {
			return ZPlugSystem.this.at(url, params);
		}

		@Override
		public AssetManager getAssets() {
			return resources.getAssets();
		}

		@Override
		public PackageInfo getPackageInfo(final int flags) {
			try {
				return context.getPackageManager().getPackageInfo(packageName, flags);
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}
		}

		@Override
		public Context hostContext() {
			return context;
		}
	}
}
