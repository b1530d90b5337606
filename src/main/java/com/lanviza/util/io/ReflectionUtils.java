package com.lanviza.util.io;

import java.lang.reflect.Method;

/**
 * Reflection helpers.
 */
public final class ReflectionUtils {

	private ReflectionUtils() {
	}

	/**
	 * Returns the first declared method of that name, whatever its parameters, made accessible.
	 *
	 * @throws NoSuchMethodException when the class declares no method of that name.
	 */
	public static Method findMethod(Class<?> clazz, String name) throws NoSuchMethodException {
		// Only this class's own methods, not inherited ones; with overloads, which one comes first
		// depends on getDeclaredMethods order.
		for (Method method : clazz.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return method;
			}
		}
		throw new NoSuchMethodException(clazz.getName() + "." + name);
	}
}
