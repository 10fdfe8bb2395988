/*
 * Wraps one reflected method, bound to a target object and a URL, so a dispatcher can look it up
 * by URL, describe its parameters and call it. zArgTypes pairs each parameter type with its Param
 * annotation or null. zInvoke logs the call, invokes the method on the target, and turns any
 * non-null, non-String result into a JSON string.
 */
package app.mvc;

import com.dravono.ZLog;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.nutz.json.Json;

import app.mvc.annotation.Param;

public class ZActionInvoker {
	private final Object proxy;
	private final String url;
	private final Method method;

	public ZActionInvoker(Object proxy, String url, Method method) {
		this.proxy = proxy;
		this.url = url;
		this.method = method;
	}

	public String zUrl() {
		return this.url;
	}

	public ZInvokeArg[] zArgTypes() {
		final Class<?>[] types = method.getParameterTypes();
		if (types == null || types.length <= 0) {
			return new ZInvokeArg[0];
		} else {
			final Annotation[][] paramAnnotations = method.getParameterAnnotations();
			final ZInvokeArg[] argTypes = new ZInvokeArg[types.length];
			for (int i = 0; i < argTypes.length; i++) {
				// Stays null when the parameter has no Param annotation; if there are several, the
				// first Param found is used.
				Param param = null;
				final Annotation[] annotations = paramAnnotations[i];
				if (annotations != null && annotations.length > 0) {
					for (Annotation annotation : annotations) {
						if (annotation instanceof Param) {
							param = (Param) annotation;
							break;
						}
					}
				}
				argTypes[i] = new ZInvokeArg(types[i], param);
			}
			return argTypes;
		}
	}

	public Object zInvoke(Object[] args) throws Exception {
		String info = "" + method + ":";
		if (args != null) {
			info += "(";
			for (Object arg : args) {
				info += arg + ",";
			}
			info = info.substring(0, info.length() - 1) + ")";
		}
		ZLog.info(info);
		// Exceptions thrown by the target method propagate to the caller, wrapped by reflection.
		Object result = method.invoke(proxy, args);
		// A String result is returned unchanged, so it is not quoted as JSON.
		if (result != null && !(result instanceof Void)
				&& !(result instanceof String)) {
			result = Json.toJson(result);
		}
		ZLog.info(result);
		return result;
	}

	public class ZInvokeArg {
		final private Class<?> cls;
		final private Param param;

		public ZInvokeArg(Class<?> cls, Param param) {
			this.cls = cls;
			this.param = param;
		}

		public Class<?> cls() {
			return cls;
		}

		public Param param() {
			return param;
		}
	}
}
