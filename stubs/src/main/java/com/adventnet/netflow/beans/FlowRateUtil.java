// Stand-in for the flow analyzer's flow-rate statistics (a sibling product, not installed): no
// flows are received.
package com.adventnet.netflow.beans;

import java.util.ArrayList;
import java.util.List;

public class FlowRateUtil
{
    private static final FlowRateUtil INSTANCE = new FlowRateUtil();

    public static FlowRateUtil getInstance() { return INSTANCE; }

    public List getFlowRate(long startTime, long endTime) { return new ArrayList(); }
}
