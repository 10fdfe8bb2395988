/*
 * Packs a method call and its result into bytes with Java serialization, so they can cross between
 * processes, and unpacks them again. A call goes out as ZInvokeData through
 * zZRMIParameterSerialize and comes back through zZRMIParameterDeserialize; a result uses the
 * Return pair. Failures surface as ZRMIException, thrown, or returned as a value for results.
 * zGetInterface builds a dynamic proxy that sends every call on the interface to the given
 * handler.
 */
package com.zallavik;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ZUtil {

	/**
	 * One call: the class it is made on, the method and its arguments. A Method is not
	 * serializable, so the class name, method name and parameter types go on the wire and are
	 * resolved back on reading.
	 */
	public static class ZInvokeData implements Serializable {
		private static final long serialVersionUID = 3482915063318412571L;

		public transient Class<?> cls;
		public transient Method method;
		public Object[] args;

		ZInvokeData(Class<?> cls, Method method, Object[] args){
			this.cls = cls;
			this.method = method;
			this.args = args;
		}

		private void writeObject(ObjectOutputStream out) throws IOException {
			// The default fields carry only args, as cls and method are transient; the three
			// values follow in this order, which readObject reads back in the same order.
			out.defaultWriteObject();
			out.writeUTF(cls.getName());
			out.writeUTF(method.getName());
			out.writeObject(method.getParameterTypes());
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			String clsname = in.readUTF();
			String name = in.readUTF();
			Class<?>[] types = (Class<?>[]) in.readObject();
			cls = Class.forName(clsname);
			try {
				// getMethod finds only public methods, declared or inherited; a missing one is
				// reported as ClassNotFoundException, a type readObject may throw.
				method = cls.getMethod(name, types);
			} catch (NoSuchMethodException e) {
				throw new ClassNotFoundException(clsname + "." + name, e);
			}
		}
	}

	public static byte[] zZRMIParameterSerialize(Class<?> cls, Method method, Object[] args) throws ZRMIException {
		return zSerialize(new ZInvokeData(cls, method, args));
	}

	public static ZInvokeData zZRMIParameterDeserialize(byte[] data) throws ZRMIException {
		Object o = zDeserialize(data);
		// Bytes holding any other object are rejected, so a returned value is always a
		// ZInvokeData.
		if(!(o instanceof ZInvokeData)){
			throw new ZRMIException();
		}
		return (ZInvokeData) o;
	}

	public static byte[] zZRMIReturnSerialize(Object o) throws ZRMIException {
		return zSerialize(o);
	}

	/**
	 * Data that cannot be read comes back as a ZRMIException value, as the remote side sends
	 * its own failures.
	 */
	public static Object zZRMIReturnDeserialize(byte[] data) {
		try {
			return zDeserialize(data);
		} catch (ZRMIException e) {
			return e;
		}
	}

	public static Object zGetInterface(Class<?> cls, InvocationHandler handler) {
		return Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, handler);
	}

	private static byte[] zSerialize(Object o) throws ZRMIException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(o);
			// Closing flushes the stream's buffer into bos before its bytes are taken.
			out.close();
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			throw new ZRMIException();
		}
	}

	private static Object zDeserialize(byte[] data) throws ZRMIException {
		if(data == null){
			throw new ZRMIException();
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		// Both read failures reach here after printing their trace; a null array fails before any
		// stream opens.
		throw new ZRMIException();
	}
}
