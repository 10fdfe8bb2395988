package com.zz.plug;

import android.content.Context;

import com.dravono.ZLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import dalvik.system.DexClassLoader;

/**
 * Loads a library shipped as a dex jar in the assets (assetName): it is copied to the app's
 * "libs" folder as libName.jar and loaded under parent (the app's class loader when null). Plug-in
 * packages see the libraries loaded so far (zClassLoader). An app without the asset loads
 * nothing and answers false.
 */
public class ZSystemLibLoad implements Callable<Boolean> {

	private static final Map<String, ClassLoader> sLibs = new ConcurrentHashMap<String, ClassLoader>();

	private final Context context;
	private final ClassLoader parent;
	private final String assetName;
	private final String libName;

	public ZSystemLibLoad(final Context context, final ClassLoader parent, final String assetName, final String libName) {
		this.context = context;
		this.parent = parent;
		this.assetName = assetName;
		this.libName = libName;
	}

	@Override
	public Boolean call() {
		final long start = System.currentTimeMillis();
		try {
			final File jar = new File(context.getDir("libs", Context.MODE_PRIVATE), libName + ".jar");
			final InputStream in = context.getAssets().open(assetName);
			try {
				jar.delete();
				final OutputStream out = new FileOutputStream(jar);
				try {
					final byte[] buffer = new byte[8192];
					int length;
					while ((length = in.read(buffer)) != -1) {
						out.write(buffer, 0, length);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			// newer Android loads dex files only when they are read-only
			jar.setReadOnly();
			sLibs.put(libName, new DexClassLoader(jar.getPath(), context.getCodeCacheDir().getPath(), null,
					parent != null ? parent : ZSystemLibLoad.class.getClassLoader()));
			return true;
		} catch (Exception e) {
			ZLog.warn("lib " + libName + " not loaded: " + e);
		} finally {
			ZLog.info("lib " + libName + " load " + (System.currentTimeMillis() - start) + " ms");
		}
		return false;
	}

	/**
	 * A class loader that finds classes in host first, then in each library loaded.
	 */
	static ClassLoader zClassLoader(final ClassLoader host) {
		return new ClassLoader(host) {
			@Override
			protected Class<?> findClass(final String name) throws ClassNotFoundException {
				for (final ClassLoader lib : sLibs.values()) {
					try {
						return lib.loadClass(name);
					} catch (ClassNotFoundException e) {
					}
				}
				throw new ClassNotFoundException(name);
			}
		};
	}
}
