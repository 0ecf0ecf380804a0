package com.calvodex.opmanager.server.layer2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a layer-2 discovery run of each map has learnt so far that later pollers look up: the IP
 * address of each MAC address seen in the ARP tables.
 */
public class Layer2Cache {

	private static Layer2Cache layer2Cache = null;

	private Map<Long, Map<String, String>> macVsIPMap = new ConcurrentHashMap<>();

	public static synchronized Layer2Cache getInstance() {
		if (layer2Cache == null) {
			layer2Cache = new Layer2Cache();
		}
		return layer2Cache;
	}

	public Map<String, String> getMacVsIPMap(long mapId) {
		return macVsIPMap.computeIfAbsent(mapId, k -> new ConcurrentHashMap<>());
	}

	public void clear(long mapId) {
		macVsIPMap.remove(mapId);
	}
}
