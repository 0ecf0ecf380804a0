// Stand-in for the log-analysis framework's cache (sibling product, not installed): it holds no
// devices, so a device has no display name.
package com.adventnet.la;

public class LaCacheManager
{
    private static final LaCacheManager INSTANCE = new LaCacheManager();

    public static LaCacheManager getInstance() { return INSTANCE; }

    public String getDisplayName(long resourceID) { return null; }

    public Object getFirewallId(String deviceName) { return null; }
}
