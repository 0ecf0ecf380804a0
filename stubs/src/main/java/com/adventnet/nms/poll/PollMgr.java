// Stand-in for the host framework's poll manager flags and its poll id sequence.
package com.adventnet.nms.poll;

import java.util.concurrent.atomic.AtomicLong;

public class PollMgr
{
    public static boolean isWMIPoll = false;
    public static boolean simulatePing = false;
    public static boolean isSPOLL = false;
    private static final AtomicLong nextPollId = new AtomicLong(System.currentTimeMillis() % 1000000L * 1000L);

    public static long getNextPollId() { return nextPollId.incrementAndGet(); }
}
