// Stand-in for the firewall-analysis product's API helper (a sibling product, not installed): a
// report's time window is left as given, and its resource table gives no values.
package com.adventnet.fa.server.api;

import java.util.Map;

public class FwaApiUtil
{
    private static final FwaApiUtil INSTANCE = new FwaApiUtil();

    public static FwaApiUtil getInstance() { return INSTANCE; }

    public void calculateStartAndEndTime(Map reportContext) { }

    public static Object getValFromResTable(String keyColumn, long key, String valueColumn) { return null; }

    public static Object getValFromResTable(String keyColumn, String key, String valueColumn) { return null; }
}
