// Stand-in for the host framework's poll of several values (instances) in one request.
package com.adventnet.nms.poll;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.nms.severity.SeverityInfo;

public class MultiplePolledData extends PolledData
{
    /** Previous severity of each instance of a poll, under "pollId\tinstance". */
    private static final Map<String, Integer> instanceSeverity = new ConcurrentHashMap<String, Integer>();

    public MultiplePolledData()
    {
        isMultiplePolledData = true;
    }

    /** After an instance's alarm is cleared or deleted its previous severity is clear again. */
    public void handleAlarmClearAndDelete(long pollId, String instance)
    {
        instanceSeverity.put(pollId + "\t" + instance, SeverityInfo.getInstance().getClear());
    }
}
