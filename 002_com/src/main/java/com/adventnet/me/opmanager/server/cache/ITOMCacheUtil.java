package com.adventnet.me.opmanager.server.cache;

import com.adventnet.me.opmanager.server.util.OpManagerCache;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

/**
 * The server's named caches (e.g. "apicache": API key to OpManagerAPICache, "userIdcache": user id
 * to OpManagerAPICache), each the cache of that name in OpManagerCache's cache manager, so that both
 * classes read and write one store for a name; a name ehcache.xml does not list gets the default settings.
 */
public class ITOMCacheUtil {

	private static ITOMCacheUtil cacheUtil = null;

	private ITOMCacheUtil() {
	}

	public static synchronized ITOMCacheUtil getInstance() {
		if (cacheUtil == null) {
			cacheUtil = new ITOMCacheUtil();
		}
		return cacheUtil;
	}

	private Ehcache getCache(String cacheName) {
		return OpManagerCache.getInstance().getCacheManager().addCacheIfAbsent(cacheName);
	}

	public void put(String cacheName, Object key, Object value) {
		if (key == null || value == null) {
			return;
		}
		getCache(cacheName).put(new Element(key, value));
	}

	public Object get(String cacheName, Object key) {
		Element element = key == null ? null : getCache(cacheName).get(key);
		return element == null ? null : element.getObjectValue();
	}

	public boolean remove(String cacheName, Object key) {
		return key != null && getCache(cacheName).remove(key);
	}

	public void removeAll(String cacheName) {
		getCache(cacheName).removeAll();
	}
}
