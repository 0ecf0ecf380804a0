// Stand-in for the host framework's collected values of one poll over a period, oldest first.
package com.adventnet.nms.poll;

public class CollectedData
{
    private final long[] times;
    private final Double[] values;

    public CollectedData(long[] times, Double[] values)
    {
        this.times = times;
        this.values = values;
    }

    public long[] getTimes() { return times; }
    public Double[] getValues() { return values; }
}
