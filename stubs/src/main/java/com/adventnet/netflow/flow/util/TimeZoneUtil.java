// Stand-in for the flow analyzer's time-zone helper (a sibling product): whether the ID names a
// time zone the JVM knows.
package com.adventnet.netflow.flow.util;

import java.util.Arrays;
import java.util.TimeZone;

public class TimeZoneUtil
{
    public static boolean checkForTimeZone(String timeZoneID)
    {
        return timeZoneID != null && Arrays.asList(TimeZone.getAvailableIDs()).contains(timeZoneID);
    }
}
