// Stand-in for the flow-analyzer enterprise edition's constants (a sibling product, not installed here): the
// details of this collector, which has no name since this server is no collector of it.
package com.adventnet.nfaee.util;

public class NFAEEConstants
{
    public static final CollectorDetails collDetails = new CollectorDetails();

    public static class CollectorDetails
    {
        private String collectorName;

        public String getCollectorName() { return collectorName; }
    }
}
