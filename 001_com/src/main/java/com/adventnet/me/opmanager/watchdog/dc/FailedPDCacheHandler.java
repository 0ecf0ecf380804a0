package com.adventnet.me.opmanager.watchdog.dc;

import java.util.HashSet;
import java.util.Set;

/**
 * The devices that have suspended (failed) polls, kept for the pollers' quick check; rebuilt from
 * the polls when refereshCache is set (e.g. after a device is deleted).
 */
public class FailedPDCacheHandler {

    public static volatile boolean refereshCache = true;

    private static final Set<String> failedMOs = new HashSet<String>();

    public static synchronized boolean isFailedMOsCacheContains(String moName) {
        if (refereshCache) {
            failedMOs.clear();
            failedMOs.addAll(FailedPDUtil.getInstance().getFailedMOs());
            refereshCache = false;
        }
        return failedMOs.contains(moName);
    }

    static synchronized void addFailedMO(String moName) {
        failedMOs.add(moName);
    }

    static synchronized void removeFailedMO(String moName) {
        failedMOs.remove(moName);
    }
}
