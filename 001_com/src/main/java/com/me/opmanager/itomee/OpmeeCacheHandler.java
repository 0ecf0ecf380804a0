package com.me.opmanager.itomee;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A small id-to-name cache (probe ids to probe names and the like), safe to share between threads.
 */
public class OpmeeCacheHandler {

    private final ConcurrentHashMap<Long, String> cache = new ConcurrentHashMap<Long, String>();

    public void put(long id, String name) {
        if (name == null) {
            cache.remove(id);
        } else {
            cache.put(id, name);
        }
    }

    public String get(Long id) {
        return id == null ? null : cache.get(id);
    }

    public void clear() {
        cache.clear();
    }
}
