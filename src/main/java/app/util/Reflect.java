/*
 * Looks up methods and fields from a class up through its superclasses, opens them with
 * setAccessible, and gives null or false on failure.
 */
package app.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers that give null or false instead of throwing.
 */
public final class Reflect {

	public static Method findMethod(Class<?> cls, String name, Class<?>... types) {
		// getDeclaredMethod sees only one class's own members, so each miss throws and the loop
		// tries the superclass.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name, types);
				m.setAccessible(true);
				return m;
			} catch (Throwable ignore) {
			}
		}
		return null;
	}

	public static Object invokeMethod(Method method, Object target, Object... args) {
		try {
			return method.invoke(target, args);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Object getField(Object target, String name) {
		for (Class<?> c = target == null ? null : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (Throwable ignore) {
			}
		}
		return null;
	}

	public static boolean getBooleanField(Object target, String name) {
		// Missing fields, null targets and non-Boolean values all read as false.
		return Boolean.TRUE.equals(getField(target, name));
	}
}
