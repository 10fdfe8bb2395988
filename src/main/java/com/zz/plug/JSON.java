package com.zz.plug;

import org.nutz.castor.Castors;

/**
 * Turns a parameter value (text from a url's query, or any object from a map) into the type a
 * plug-in method takes, by nutz's castors. A null value, or one that does not convert, gives null.
 */
class JSON {

	public static Boolean toBoolean(final Object value) {
		return to(value, Boolean.class);
	}

	public static Integer toInteger(final Object value) {
		return to(value, Integer.class);
	}

	public static Long toLong(final Object value) {
		return to(value, Long.class);
	}

	public static Double toDouble(final Object value) {
		return to(value, Double.class);
	}

	/**
	 * A map, a list or an array comes out as its JSON text.
	 */
	public static String toString(final Object value) {
		return to(value, String.class);
	}

	private static <T> T to(final Object value, final Class<T> cls) {
		if (value == null) {
			return null;
		}
		try {
			return Castors.me().castTo(value, cls);
		} catch (Exception e) {
			return null;
		}
	}
}
