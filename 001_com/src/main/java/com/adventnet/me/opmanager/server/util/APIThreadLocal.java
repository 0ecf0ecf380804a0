package com.adventnet.me.opmanager.server.util;

/**
 * Holds the details of the API request running on the current thread (user name, user id, client
 * address, locale). It is set before the operation runs and removed when the request ends.
 */
public class APIThreadLocal {

	private static final ThreadLocal<Object> threadLocal = new ThreadLocal<Object>();

	public static Object get() {
		return threadLocal.get();
	}

	public static void set(Object value) {
		threadLocal.set(value);
	}

	public static void remove() {
		threadLocal.remove();
	}
}
