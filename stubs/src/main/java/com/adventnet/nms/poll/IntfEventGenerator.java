// Stand-in for the host framework's interface event generator: whether it raises an alarm when an
// interface's traffic exceeds its bandwidth (set by the program's system settings).
package com.adventnet.nms.poll;

public class IntfEventGenerator
{
    public static boolean raiseAlarmForBandwithExceed = false;
}
