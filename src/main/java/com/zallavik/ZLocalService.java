/*
 * Handles incoming request bytes for this node by dispatching them to a set of locally registered
 * objects, which always starts with the service itself. zCallBack passes the bytes to ZUtil to get
 * a class, method and arguments. zIsRemoteMethod then admits only non-static methods declared by
 * some interface extending ZRemote. The method is invoked on every registered object whose class
 * fits, and the first non-null result is serialized as the reply. Every read and write of the
 * shared set synchronizes on the set, so binding and unbinding may run while calls are being
 * dispatched.
 */
package com.zallavik;

import com.dravono.ZLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ZLocalService extends ZUnicastRemoteObject implements ZServices, ZReceiver {

	/**
	 * Holds at most one object per exact class, since zAdd compares getClass() for equality.
	 */
	private final Set<ZUnicastRemoteObject> mServices = new HashSet<ZUnicastRemoteObject>();

	public ZLocalService(){
		mServices.add(this);
	}
	/**
	 * Returns false for null or when an object of the very same class is already held. A subclass
	 * of a held class is still accepted.
	 */
	public boolean zAdd(ZUnicastRemoteObject o){
		if(o != null){
			synchronized (mServices) {
				for (ZUnicastRemoteObject uc : mServices) {
					if(uc.getClass().equals(o.getClass())){
						ZLog.warn(o.getClass().getName() + " has existed.");
						return false;
					}
				}
				mServices.add(o);
				return true;
			}
		}
		return false;
	}
	public void zRemove(ZUnicastRemoteObject o){
		if(o != null){
			synchronized (mServices) {
				mServices.remove(o);
			}
		}
	}
	/**
	 * The loop stops right after the remove, so the set's iterator is never advanced after the
	 * change. At most one object is removed, the one whose exact class equals cls.
	 */
	public void zRemove(Class<? extends ZUnicastRemoteObject> cls){
		synchronized (mServices) {
			for (ZUnicastRemoteObject c: mServices) {
				if(cls.equals(c.getClass())){
					mServices.remove(c);
					break;
				}
			}
		}
	}
	public void zClose(){
		synchronized (mServices) {
			mServices.clear();
		}
	}
	@Override
	public boolean zIsHave(Class<?> cls) {
		synchronized (mServices) {
			for(ZUnicastRemoteObject c: mServices){
				if(cls.isAssignableFrom(c.getClass())){
					return true;
				}
			}
			return false;
		}
	}

	@Override
	public byte[] zCallBack(byte[] data) {
		ZUtil.ZInvokeData ivd = null;
		
		try {
			ivd = ZUtil.zZRMIParameterDeserialize(data);
		} catch (ZRMIException e) {
			e.printStackTrace();
		}
		if(ivd == null || ivd.method == null || !zIsRemoteMethod(ivd.cls, ivd.method)){
			try {
				return ZUtil.zZRMIReturnSerialize(new ZRMIException());
			} catch (ZRMIException e) {
				e.printStackTrace();
			}
			return null;
		}
		// The targets are copied under the lock and invoked outside it, so a slow service method
		// does not block zAdd or zRemove.
		ArrayList<Object> targets = new ArrayList<Object>();
		Class<?> cls = ivd.cls;
		synchronized (mServices) {
			for(ZUnicastRemoteObject c: mServices){
				if(cls.isAssignableFrom(c.getClass())){
					targets.add(c);
				}
			}
		}
		Object o = null;
		Object r = null;
		// All matching targets run. For example, two objects implementing the requested interface
		// both get the call, and the first non-null result is kept.
		for(Object target: targets){
			try {
				r = ivd.method.invoke(target, ivd.args);
				if(o == null)
					o = r;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				// A target that throws replaces any earlier result with a ZRMIException, so the
				// caller sees the failure.
				o = new ZRMIException();
			}
		}
		// A null reply is returned when no target matched or every target returned null, as a void
		// method does.
		if(o == null){
			return null;
		}
		try {
			return ZUtil.zZRMIReturnSerialize(o);
		} catch (ZRMIException e) {
			e.printStackTrace();
		}
		// Used only if serializing the real result failed, so the caller still gets an error
		// reply.
		try {
			return ZUtil.zZRMIReturnSerialize(new ZRMIException());
		} catch (ZRMIException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Besides static methods, this rejects a method whose declaring class is not a supertype of
	 * cls, because such a method cannot be invoked on cls instances.
	 */
	private static boolean zIsRemoteMethod(Class<?> cls, Method method){
		if(cls == null || Modifier.isStatic(method.getModifiers())
				|| !method.getDeclaringClass().isAssignableFrom(cls)){
			return false;
		}
		return zHasRemoteMethod(cls, method);
	}

	private static boolean zHasRemoteMethod(Class<?> cls, Method method){
		if(cls == null){
			return false;
		}
		// A match counts only on an interface that extends ZRemote. getMethod also finds members
		// inherited from its superinterfaces.
		if(cls.isInterface() && ZRemote.class.isAssignableFrom(cls)){
			try {
				cls.getMethod(method.getName(), method.getParameterTypes());
				return true;
			} catch (NoSuchMethodException e) {
				// not declared by this interface
			}
		}
		// Searches the interfaces depth first, then climbs the superclass chain. It ends with
		// false once getSuperclass returns null.
		for(Class<?> i: cls.getInterfaces()){
			if(zHasRemoteMethod(i, method)){
				return true;
			}
		}
		return zHasRemoteMethod(cls.getSuperclass(), method);
	}


}
