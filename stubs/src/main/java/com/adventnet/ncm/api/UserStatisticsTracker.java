// Stand-in for the configuration-manager add-on's usage statistics (a sibling product, not installed here): counts kept in memory.
package com.adventnet.ncm.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserStatisticsTracker
{
    private static final UserStatisticsTracker INSTANCE = new UserStatisticsTracker();
    private final Map<String, String> stats = new ConcurrentHashMap<String, String>();

    public static UserStatisticsTracker getInstance() { return INSTANCE; }

    public String getNCMClientStatistics(String name) { return stats.getOrDefault(name, "0"); }

    public void updateNCMClientStatistics(String name, String value) { stats.put(name, value); }

    public void addOrIncrementNCMClientStatistics(String name) { stats.merge(name, "1", (a, b) -> String.valueOf(Long.parseLong(a) + 1)); }
}
