// Stand-in for the storage monitoring add-on's report arithmetic (com.me.opstor.utils.SANReportUtil, a
// sibling product): a day's bounds, and the growth of a utilization between two days and its projection.
package com.me.opstor.utils;

import java.math.BigInteger;
import java.util.Calendar;

public class SANReportUtil
{
    /** The first and last millisecond of the day that holds the time. */
    public static long[] findDayStartAndEndTimeInMillis(long time)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long start = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return new long[] {start, cal.getTimeInMillis() - 1};
    }

    /** The growth from past to present in percent of past (0 when past is 0). */
    public static float findPercentGrowthRate(BigInteger present, BigInteger past)
    {
        if (past.signum() == 0) {
            return 0.0f;
        }
        return (float) ((present.doubleValue() - past.doubleValue()) * 100 / past.doubleValue());
    }

    /** The growth a day, spread over the days. */
    public static double findGrowthRatePerDay(double present, double past, int days)
    {
        if (days <= 0) {
            return 0.0;
        }
        return (present - past) / days;
    }

    /** The utilization after the days at the rate a day. */
    public static BigInteger projectUtilizationAtRateAfterDays(BigInteger present, double ratePerDay, int days)
    {
        return BigInteger.valueOf(Math.round(present.doubleValue() + ratePerDay * days));
    }
}
