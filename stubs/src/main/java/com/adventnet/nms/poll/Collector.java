// Stand-in for the host framework's data collector (com.adventnet.nms.poll.Collector): the poll
// manager that applies thresholds to collected values.
package com.adventnet.nms.poll;

public class Collector
{
    public static PollMgr pollmgr = new PollMgr();
}
