// Stand-in for the host framework's poll of several values (instances) in one request.
package com.adventnet.nms.poll;

public class MultiplePolledData extends PolledData
{
    public MultiplePolledData()
    {
        isMultiplePolledData = true;
    }
}
