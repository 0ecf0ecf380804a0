// Stand-in for the host framework's poll manager flags and its poll id sequence.
package com.adventnet.nms.poll;

import java.util.concurrent.atomic.AtomicLong;

public class PollMgr
{
    public static boolean isWMIPoll = false;
    public static boolean simulatePing = false;
    public static boolean isSPOLL = false;
    /** Set when the VI web service polls store their own collected data (not through StoreData). */
    public static boolean isVIWebservicePoll = false;
    private static final AtomicLong nextPollId = new AtomicLong(System.currentTimeMillis() % 1000000L * 1000L);

    public static long getNextPollId() { return nextPollId.incrementAndGet(); }

    /**
     * Applies the poll's thresholds (by name, from the threshold table) to the collected value: a
     * "max" threshold is crossed above its value, "min" below it, "equals" at it; a crossed one sets
     * its severity as the poll's previous severity and counts a failure; a value back past the rearm
     * value clears it (5). The other arguments (the collected data and its time) are not needed here.
     */
    public void applyThresholds(long value, Object collected, Object time, PolledData pd)
    {
        for (Object n : pd.getThresholdNames()) {
            ThresholdObject to = ThresholdUtil.threshHash.get(String.valueOf(n));
            if (to == null) {
                continue;
            }
            String kind = to.getKind() == null ? "max" : to.getKind();
            boolean crossed = kind.equals("min") ? value < to.getThresholdValue() : kind.equals("equals") ? value == to.getThresholdValue() : value > to.getThresholdValue();
            boolean rearmed = kind.equals("min") ? value >= to.getRearmValue() : kind.equals("equals") ? value != to.getThresholdValue() : value <= to.getRearmValue();
            if (crossed) {
                pd.setFailureCount(Math.min(pd.getFailureCount() + 1, pd.getFailureThreshold()));
                if (pd.getFailureCount() >= pd.getFailureThreshold()) {
                    pd.setPreviousSeverity(to.getSeverity());
                }
                return;
            }
            if (rearmed) {
                pd.setFailureCount(0);
                pd.setPreviousSeverity(5);
            }
        }
    }
}
