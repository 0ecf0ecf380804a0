// Stand-in for the host poll engine's RunPoll: the engine is told that polls were added at a time, so it
// takes them into its next round. The poll stand-in reads the polls afresh each round: only the time is kept.
package com.adventnet.nms.poll;

public class RunPoll
{
    private static long newPollTime = 0;

    public static void notifySchedulerAboutNewPoll(long time)
    {
        newPollTime = time;
    }
}
