package com.me.opmanager.server.cache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The last known asset sizes of devices, by device name: index 0 the RAM size, index 1 the hard
 * disk size, as rediscovery stored them.
 */
public class AssetDetailsCache {

    private static AssetDetailsCache assetCache = null;

    private ConcurrentHashMap<String, Long[]> deviceVsSizes = new ConcurrentHashMap<String, Long[]>();

    private AssetDetailsCache() {
    }

    public static synchronized AssetDetailsCache getInstance() {
        if (assetCache == null) {
            assetCache = new AssetDetailsCache();
        }
        return assetCache;
    }

    /** The sizes stored for the device, or null when none are. */
    public Long[] get(String deviceName) {
        return deviceName == null ? null : deviceVsSizes.get(deviceName);
    }

    /** The sizes of a device whose properties changed are dropped, to be stored again by its next rediscovery. */
    public void update(com.adventnet.me.opmanager.topodb.OpManagerObject device, java.util.Vector keysModified) {
        if (keysModified != null && !keysModified.isEmpty()) {
            deviceVsSizes.remove(device.getName());
        }
    }

    public void put(String deviceName, Long[] ramAndHardDiskSize) {
        if (deviceName != null && ramAndHardDiskSize != null) {
            deviceVsSizes.put(deviceName, ramAndHardDiskSize);
        }
    }
}
