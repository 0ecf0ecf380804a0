// Stand-in for the flow analyzer's report period helper (a sibling product): the bounds of a period
// ending now, as epoch milliseconds in text: [start, end, period, granularity].
package com.adventnet.netflow.beans;

import java.util.Vector;

public class ReportDetailsBean
{
    public Vector getStartEndTime(Object timeFrame, String timeZone)
    {
        long end = System.currentTimeMillis();
        long length = "Daily".equalsIgnoreCase(String.valueOf(timeFrame)) ? 24L * 3600000 : "Weekly".equalsIgnoreCase(String.valueOf(timeFrame)) ? 7L * 24 * 3600000
                : "Monthly".equalsIgnoreCase(String.valueOf(timeFrame)) ? 30L * 24 * 3600000 : 3600000L;
        Vector toRet = new Vector();
        toRet.add(String.valueOf(end - length));
        toRet.add(String.valueOf(end));
        toRet.add(String.valueOf(timeFrame));
        toRet.add(length > 24L * 3600000 ? "hourly" : "minute");
        return toRet;
    }
}
