/*
 * Converts a loosely typed value into an argument for a parameter of class c. Boolean, byte,
 * short, char, int, long, double and String targets go through the JSON converters. When
 * conversion yields null, primitive targets get false or zero, while wrapper targets keep null.
 */
package com.zz.plug;

class ZUtils {

	public static Object toParamValue(final Class<?> c, final Object value) {
		Object o = null;

		if (Boolean.TYPE.equals(c) || Boolean.class.equals(c)) {
			o = JSON.toBoolean(value);
			if (o == null && Boolean.TYPE.equals(c))
				o = false;
		} else if (Byte.TYPE.equals(c) || Byte.class.equals(c)) {
			final Integer v = JSON.toInteger(value);
			if (v == null && Byte.TYPE.equals(c))
				o = (byte) 0;
			else if (v != null)
				o = v.byteValue();
		} else if (Short.TYPE.equals(c) || Short.class.equals(c)) {
			final Integer v = JSON.toInteger(value);
			if (v == null && Short.TYPE.equals(c))
				o = (short) 0;
			else if (v != null)
				o = v.shortValue();
		} else if (Character.TYPE.equals(c) || Character.class.equals(c)) {
			// A char is taken from the first character of the converted string, so "xyz" gives
			// 'x'.
			final String s = JSON.toString(value);
			if (s == null && Character.TYPE.equals(c))
				o = (char) 0;
			else if (s != null)
				o = s.charAt(0);
		} else if (Integer.TYPE.equals(c) || Integer.class.equals(c)) {
			o = JSON.toInteger(value);
			if (o == null && Integer.TYPE.equals(c))
				o = 0;
		} else if (Long.TYPE.equals(c) || Long.class.equals(c)) {
			o = JSON.toLong(value);
			if (o == null && Long.TYPE.equals(c))
				o = 0L;
		} else if (Double.TYPE.equals(c) || Double.class.equals(c)) {
			o = JSON.toDouble(value);
			if (o == null && Double.TYPE.equals(c))
				o = 0.0;
		} else if (String.class.equals(c)) {
			o = JSON.toString(value);
		} else if (value != null && c.isAssignableFrom(value.getClass())) {
			// Any other type, such as float, passes the value through only when it is already an
			// instance of c; otherwise null is returned.
			o = value;
		}

		return o;
	}
}
