// Stand-in for the host framework's threshold utility (com.adventnet.nms.poll.ThresholdUtil): the
// table of the threshold objects by name, the one the PollAPI stand-in keeps its thresholds in.
package com.adventnet.nms.poll;

import java.util.Hashtable;

public class ThresholdUtil
{
    public static final Hashtable<String, ThresholdObject> threshHash = new Hashtable<>();
}
