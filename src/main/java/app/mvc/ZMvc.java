/*
 * Routes URL strings to annotated methods of registered objects. zAddInterface scans an object for
 * methods marked At and builds one ZActionInvoker per path, combined with any class-level
 * prefixes. It stores them in a shared URL map. zDoFilter splits a URL into path and query and
 * turns the query into a JSONObject. It then builds each method argument from that object by type
 * and Param key, and invokes the method. Objects must be registered before dispatch, and a URL
 * already in the map keeps its first invoker.
 */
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
	/**
	 * Keyed by the full path built in zScanActionInvoker, including any class prefix.
	 */
	private final Map<String, ZActionInvoker> mMapInvoker = new HashMap<String, ZActionInvoker>();

	/**
	 * Returns the number of new URLs registered. URLs already present are skipped and not counted,
	 * and a null object yields 0.
	 */
	public int zAddInterface(Object obj) {
		int added = 0;
		final List<ZActionInvoker> invokers = zScanActionInvoker(obj);
		if (invokers == null || invokers.size() <= 0) {
			return 0;
		} else {
			for (ZActionInvoker invoker : invokers) {
				if (!mMapInvoker.containsKey(invoker.zUrl())) {
					mMapInvoker.put(invoker.zUrl(), invoker);
					added++;
				}
			}
		}
		return added;
	}

	/**
	 * Builds one argument per parameter from json, then invokes. Returns null when the URL is
	 * unknown or the call throws.
	 */
	public Object zDoFilter(String url, JSONObject json) {
		Object result = null;

		// Lookup is an exact string match on the path part only.
		if (!mMapInvoker.containsKey(url)) {
			ZLog.error("can't find url : " + url);
		} else {
			final ZActionInvoker invoker = mMapInvoker.get(url);
			final ZActionInvoker.ZInvokeArg[] argTypes = invoker.zArgTypes();
			Object[] args = null;
			if (argTypes != null) {
				args = new Object[argTypes.length];
				for (int i = 0; i < args.length; i++) {
					// Each argument is built separately from the same JSON object, and any of them
					// can come back null.
					args[i] = zBuildArg(argTypes[i], json);
				}
			}
			try {
				result = invoker.zInvoke(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public Object zDoFilter(String url) {
		if (url == null) {
			return null;
		} else {
			final int pos = url.indexOf('?');
			// Splits only when something follows the '?'. "/user/get?id=5" goes to path
			// "/user/get" with {"id":"5"}, while "/user/get?" is looked up whole with an empty
			// object.
			if (pos >= 0 && pos < url.length() - 1) {
				return this.zDoFilter(url.substring(0, pos),
						zQueryString2JsonObj(url.substring(pos + 1)));
			} else {
				return zDoFilter(url, new JSONObject());
			}
		}
	}

	private static Object zBuildArg(ZActionInvoker.ZInvokeArg arg,
			JSONObject obj) {
		if (arg == null || obj == null) {
			return null;
		} else {
			return zGetArgsByClass(obj, arg.param(), arg.cls());
		}
	}

	private static Object zGetArgsByClass(JSONObject object, Param param,
			Class<?> cls) {
		Object value = null;
		if (object == null || cls == null
				|| (param == null && !cls.equals(JSONObject.class))) {
			value = null;
		} else {
			try {
				if (JSONObject.class.equals(cls)) {
					value = object;
					// A Param with an empty name also passes the whole object; a non-empty name
					// selects that nested object.
					if (param != null && param.value() != null) {
						if (param.value().length() > 0) {
							value = object.getJSONObject(param.value());
						}
					}
				} else if (JSONArray.class.equals(cls)) {
					value = object.getJSONArray(param.value());
				} else if (boolean.class.equals(cls)) {
					value = Boolean.valueOf(object.optBoolean(param.value(), false));
				} else if (Boolean.class.equals(cls)) {
					value = Boolean.valueOf(object.getBoolean(param.value()));
				} else if (byte.class.equals(cls)) {
					// The narrowing cast keeps only the low bits, so 300 read as a byte becomes
					// 44.
					value = Byte.valueOf((byte) object.optInt(param.value(), 0));
				} else if (Byte.class.equals(cls)) {
					value = Byte.valueOf((byte) object.getInt(param.value()));
				} else if (short.class.equals(cls)) {
					value = Short.valueOf((short) object.optInt(param.value(), 0));
				} else if (Short.class.equals(cls)) {
					value = Short.valueOf((short) object.getInt(param.value()));
				} else if (int.class.equals(cls)) {
					value = object.optInt(param.value(), 0);
				} else if (Integer.class.equals(cls)) {
					value = object.getInt(param.value());
				} else if (char.class.equals(cls)) {
					value = Character.valueOf((char) object
							.optInt(param.value(), 0));
				} else if (Character.class.equals(cls)) {
					value = Character
							.valueOf((char) object.getInt(param.value()));
				} else if (long.class.equals(cls)) {
					value = Long.valueOf(object.optLong(param.value(), 0));
				} else if (Long.class.equals(cls)) {
					value = Long.valueOf(object.getLong(param.value()));
				} else if (float.class.equals(cls)) {
					value = Float
							.valueOf((float) object.optDouble(param.value(), 0));
				} else if (Float.class.equals(cls)) {
					value = Float
							.valueOf((float) object.getDouble(param.value()));
				} else if (double.class.equals(cls)) {
					value = object.optDouble(param.value(), 0);
				} else if (Double.class.equals(cls)) {
					value = object.getDouble(param.value());
				} else if (String.class.equals(cls)) {
					value = object.optString(param.value());
				} else if (Date.class.equals(cls)) {
					// With an empty pattern the string must hold epoch milliseconds, so "0" gives
					// the epoch. Otherwise it is parsed with the pattern from Param.dfmt.
					final String dfmt = param.dfmt();
					if (dfmt == null || dfmt.length() <= 0) {
						value = new Date(Long.parseLong(object.getString(param
								.value())));
					} else {
						value = new Date(new SimpleDateFormat(dfmt)
								.parse(object.getString(param.value())).getTime());
					}
				} else if (Object.class.equals(cls)) {
					value = object.get(param.value());
				} else {
					value = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				value = null;
			}
		}
		return value;
	}

	private static JSONObject zQueryString2JsonObj(String queryString) {
		JSONObject json = new JSONObject();
		if (queryString != null) {
			// A stray '?' is treated as another separator. Values are stored as strings without
			// URL decoding, so "a=1&b=x%20y" gives {"a":"1","b":"x%20y"}.
			final String[] pairs = queryString.replace("?", "&").split("&");
			if (pairs != null && pairs.length > 0) {
				for (String s : pairs) {
					final String[] kv = s.split("=");
					// Pairs without '=' or with an empty value are skipped; for "a=b=c" only "b"
					// is stored under "a".
					if (kv != null && kv.length >= 2) {
						try {
							json.put(kv[0], kv[1]);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return json;
	}

	private static List<ZActionInvoker> zScanActionInvoker(Object obj) {
		if (obj == null) {
			return null;
		}
		final Class<?> cls = obj.getClass();
		final At classAt = cls.getAnnotation(At.class);
		String[] prefixes = null;
		if (classAt == null) {
			prefixes = null;
		} else {
			prefixes = classAt.value();
		}
		// getMethods returns public methods, including inherited ones, so only public methods can
		// be routed.
		final Method[] methods = cls.getMethods();
		if (methods == null || methods.length <= 0) {
			return null;
		}
		final List<ZActionInvoker> invokers = new LinkedList<ZActionInvoker>();
		for (Method method : methods) {
			final At at = method.getAnnotation(At.class);
			if (at != null) {
				final String[] paths = at.value();
				if (paths != null && paths.length > 0) {
					for (final String s : paths) {
						// Prefixes are joined by plain concatenation. Class prefixes {"/a","/b"}
						// with method path "/x" yield "/a/x" and "/b/x", both calling the same
						// method.
						if (prefixes == null || prefixes.length <= 0) {
							invokers.add(new ZActionInvoker(obj, s, method));
						} else {
							// one invoker per class-level prefix
							for (final String prefix : prefixes) {
								invokers.add(new ZActionInvoker(
										obj, prefix == null ? s : (prefix + s), method));
							}
						}
					}
				}
			}
		}
		return invokers;
	}
}
