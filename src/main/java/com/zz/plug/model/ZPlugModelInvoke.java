package com.zz.plug.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * One method call (class name, method name, parameter types and arguments) sent as bytes between
 * a plug-in model's view and its controller.
 */
public class ZPlugModelInvoke implements Serializable {

	public final String clsName;
	public final String method;
	public final Class<?>[] paramTypes;
	public final Object[] args;

	public ZPlugModelInvoke(final String clsName, final String method, final Class<?>[] paramTypes, final Object[] args) {
		this.clsName = clsName;
		this.method = method;
		this.paramTypes = paramTypes;
		this.args = args;
	}

	public byte[] asBytes() throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(this);
		oos.close();
		return baos.toByteArray();
	}

	/**
	 * Classes are resolved through classLoader first. Null when the bytes do not hold a call or name
	 * a class that classLoader cannot find.
	 */
	public static ZPlugModelInvoke createFromBytes(final byte[] bytes, final ClassLoader classLoader) {
		try {
			final ObjectInputStream ois = new ZManagerModelView.ZPlugObjectInputStream(classLoader, new ByteArrayInputStream(bytes));
			try {
				return (ZPlugModelInvoke) ois.readObject();
			} finally {
				ois.close();
			}
		} catch (ClassNotFoundException e) {
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public String toString() {
		return clsName + "." + method + Arrays.toString(args);
	}
}
