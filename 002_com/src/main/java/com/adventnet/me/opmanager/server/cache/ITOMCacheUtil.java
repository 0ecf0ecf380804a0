package com.adventnet.me.opmanager.server.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's named caches (e.g. "apicache": API key to OpManagerAPICache, "userIdcache": user id
 * to OpManagerAPICache), each a map of key to value kept in memory.
 */
public class ITOMCacheUtil {

	private static ITOMCacheUtil cacheUtil = null;
	private final Map<String, Map<Object, Object>> caches = new ConcurrentHashMap<String, Map<Object, Object>>();

	private ITOMCacheUtil() {
	}

	public static synchronized ITOMCacheUtil getInstance() {
		if (cacheUtil == null) {
			cacheUtil = new ITOMCacheUtil();
		}
		return cacheUtil;
	}

	private Map<Object, Object> getCache(String cacheName) {
		return caches.computeIfAbsent(cacheName, name -> new ConcurrentHashMap<Object, Object>());
	}

	public void put(String cacheName, Object key, Object value) {
		if (key == null || value == null) {
			return;
		}
		getCache(cacheName).put(key, value);
	}

	public Object get(String cacheName, Object key) {
		return key == null ? null : getCache(cacheName).get(key);
	}

	public boolean remove(String cacheName, Object key) {
		return key != null && getCache(cacheName).remove(key) != null;
	}

	public void removeAll(String cacheName) {
		getCache(cacheName).clear();
	}
}
