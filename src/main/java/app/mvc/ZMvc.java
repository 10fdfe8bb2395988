package app.mvc;

import com.dravono.ZLog;

import java.lang.reflect.Method;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.mvc.annotation.At;
import app.mvc.annotation.Param;

public class ZMvc {
	private final Map<String, ZActionInvoker> mMapInvoker = new HashMap<String, ZActionInvoker>();

	/**
	 * Registers every At-mapped public method of obj and returns how many URLs were new. A URL
	 * already registered keeps its first invoker, so duplicates are skipped without notice.
	 */
	public int zAddInterface(Object obj) {
		int r = 0;
		final List<ZActionInvoker> ais = zScanActionInvoker(obj);
		if (ais == null || ais.size() <= 0) {
			return 0;
		} else {
			for (ZActionInvoker ai : ais) {
				if (!mMapInvoker.containsKey(ai.zUrl())) {
					mMapInvoker.put(ai.zUrl(), ai);
					r++;
				}
			}
		}
		return r;
	}

	/**
	 * Builds one argument per parameter from jsobj, then invokes. Returns null when the URL is
	 * unknown or the call throws.
	 */
	public Object zDoFilter(String url, JSONObject jsobj) {
		Object o = null;

		if (!mMapInvoker.containsKey(url)) {
			ZLog.error("can't find url : " + url);
		} else {
			final ZActionInvoker ai = mMapInvoker.get(url);
			final ZActionInvoker.ZInvokeArg[] ats = ai.zArgTypes();
			Object[] args = null;
			if (ats != null) {
				args = new Object[ats.length];
				for (int i = 0; i < args.length; i++) {
					args[i] = zBuildArg(ats[i], jsobj);
				}
			}
			try {
				o = ai.zInvoke(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return o;
	}

	/**
	 * Splits at the first '?': "/user/get?id=3" looks up "/user/get" with {"id":"3"}. A URL ending
	 * in '?' is looked up whole, question mark included, with no parameters.
	 */
	public Object zDoFilter(String url) {
		if (url == null) {
			return null;
		} else {
			final int pos = url.indexOf('?');
			if (pos >= 0 && pos < url.length() - 1) {
				return this.zDoFilter(url.substring(0, pos),
						zQueryString2JsonObj(url.substring(pos + 1)));
			} else {
				return zDoFilter(url, new JSONObject());
			}
		}
	}

	private static Object zBuildArg(ZActionInvoker.ZInvokeArg ia,
			JSONObject obj) {
		if (ia == null || obj == null) {
			return null;
		} else {
			return zGetArgsByClass(obj, ia.param(), ia.cls());
		}
	}

	/**
	 * A parameter without Param gets null, except a JSONObject parameter, which receives the whole
	 * request object; every other branch can therefore rely on param being non-null. Primitive
	 * targets use opt* with a 0 or false default, so a missing key never gives null. Boxed targets
	 * use get*, so a missing or unconvertible value throws and the argument becomes null.
	 */
	private static Object zGetArgsByClass(JSONObject object, Param param,
			Class<?> cls) {
		Object o = null;
		if (object == null || cls == null
				|| (param == null && !cls.equals(JSONObject.class))) {
			o = null;
		} else {
			try {
				if (JSONObject.class.equals(cls)) {
					o = object;
					if (param != null && param.value() != null) {
						// An empty Param value passes the whole object; otherwise the named nested
						// object.
						if (param.value().length() > 0) {
							o = object.getJSONObject(param.value());
						}
					}
				} else if (JSONArray.class.equals(cls)) {
					o = object.getJSONArray(param.value());
				} else if (boolean.class.equals(cls)) {
					o = Boolean.valueOf(object.optBoolean(param.value(), false));
				} else if (Boolean.class.equals(cls)) {
					o = Boolean.valueOf(object.getBoolean(param.value()));
				} else if (byte.class.equals(cls)) {
					// Narrowing casts keep only the low bits: 300 becomes the byte 44.
					o = Byte.valueOf((byte) object.optInt(param.value(), 0));
				} else if (Byte.class.equals(cls)) {
					o = Byte.valueOf((byte) object.getInt(param.value()));
				} else if (short.class.equals(cls)) {
					o = Short.valueOf((short) object.optInt(param.value(), 0));
				} else if (Short.class.equals(cls)) {
					o = Short.valueOf((short) object.getInt(param.value()));
				} else if (int.class.equals(cls)) {
					o = object.optInt(param.value(), 0);
				} else if (Integer.class.equals(cls)) {
					o = object.getInt(param.value());
				} else if (char.class.equals(cls)) {
					o = Character.valueOf((char) object
							.optInt(param.value(), 0));
				} else if (Character.class.equals(cls)) {
					o = Character
							.valueOf((char) object.getInt(param.value()));
				} else if (long.class.equals(cls)) {
					o = Long.valueOf(object.optLong(param.value(), 0));
				} else if (Long.class.equals(cls)) {
					o = Long.valueOf(object.getLong(param.value()));
				} else if (float.class.equals(cls)) {
					o = Float
							.valueOf((float) object.optDouble(param.value(), 0));
				} else if (Float.class.equals(cls)) {
					o = Float
							.valueOf((float) object.getDouble(param.value()));
				} else if (double.class.equals(cls)) {
					o = object.optDouble(param.value(), 0);
				} else if (Double.class.equals(cls)) {
					o = object.getDouble(param.value());
				} else if (String.class.equals(cls)) {
					// optString gives an empty string for a missing key rather than null.
					o = object.optString(param.value());
				} else if (Date.class.equals(cls)) {
					final String dfmt = param.dfmt();
					// Without a pattern the value must be epoch milliseconds, e.g. "86400000" is
					// one day after the epoch.
					if (dfmt == null || dfmt.length() <= 0) {
						o = new Date(Long.parseLong(object.getString(param
								.value())));
					} else {
						o = new Date(new SimpleDateFormat(dfmt)
								.parse(object.getString(param.value())).getTime());
					}
				} else if (Object.class.equals(cls)) {
					o = object.get(param.value());
				} else {
					o = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				o = null;
			}
		}
		return o;
	}

	/**
	 * Values stay strings and are not percent-decoded; a later duplicate key replaces an earlier
	 * one. Extra '?' characters act as separators. Pairs without '=' or with an empty value are
	 * dropped, and text after a second '=' is lost: "a=1&b&c=&d=2=3" gives {"a":"1","d":"2"}.
	 */
	private static JSONObject zQueryString2JsonObj(String queryString) {
		JSONObject r = new JSONObject();
		if (queryString != null) {
			final String[] ss = queryString.replace("?", "&").split("&");
			if (ss != null && ss.length > 0) {
				for (String s : ss) {
					final String[] kv = s.split("=");
					if (kv != null && kv.length >= 2) {
						try {
							r.put(kv[0], kv[1]);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return r;
	}

	/**
	 * getMethods covers public methods, inherited ones included. With no class-level At, method
	 * paths are used as is. Class prefix "/u" with method paths {"/a","/b"} gives "/u/a" and
	 * "/u/b".
	 */
	private static List<ZActionInvoker> zScanActionInvoker(Object obj) {
		if (obj == null) {
			return null;
		}
		final Class<?> objcls = obj.getClass();
		final At atbase = objcls.getAnnotation(At.class);
		String[] base = null;
		if (atbase == null) {
			base = null;
		} else {
			base = atbase.value();
		}
		final Method[] methods = objcls.getMethods();
		if (methods == null || methods.length <= 0) {
			return null;
		}
		final List<ZActionInvoker> r = new LinkedList<ZActionInvoker>();
		for (Method method : methods) {
			final At at = method.getAnnotation(At.class);
			if (at != null) {
				final String[] ass = at.value();
				if (ass != null && ass.length > 0) {
					for (final String s : ass) {
						if (base == null || base.length <= 0) {
							r.add(new ZActionInvoker(obj, s, method));
						} else {
							// one invoker per class-level prefix
							for (final String bs : base) {
								r.add(new ZActionInvoker(
										obj, bs == null ? s : (bs + s), method));
							}
						}
					}
				}
			}
		}
		return r;
	}
}
