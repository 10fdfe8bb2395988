package com.zz.plug.model;

import java.io.Serializable;
import java.util.Map;

/**
 * Names a plug-in model: by a url routed through the plug-in system, or (with an empty url) by
 * the class name of its ZPlugApp; maps are the model's arguments. It crosses the proxy, so it is
 * Serializable and two of the same values are equal.
 */
public class ZPlugModelUrl implements Serializable {

	public final String url;
	public final String plugAppClass;
	public final Map<String, Object> maps;

	public ZPlugModelUrl(final String url, final String plugAppClass, final Map<String, Object> maps) {
		this.url = url == null ? "" : url;
		this.plugAppClass = plugAppClass;
		this.maps = maps;
	}

	@Override
	public boolean equals(final Object o) {
		if (!(o instanceof ZPlugModelUrl)) {
			return false;
		}
		final ZPlugModelUrl u = (ZPlugModelUrl) o;
		return url.equals(u.url) && eq(plugAppClass, u.plugAppClass) && eq(maps, u.maps);
	}

	@Override
	public int hashCode() {
		return url.hashCode() * 31 + (plugAppClass == null ? 0 : plugAppClass.hashCode());
	}

	private static boolean eq(final Object a, final Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
