package com.adventnet.me.opmanager.server.statuspoll;

import com.adventnet.me.opmanager.topodb.OpManagerObject;

/**
 * Counts a device's failed status polls in a row (its debounce count) and tells the severity the
 * count has reached: attention (3), trouble (2), critical (1), or -1 below the first level. The
 * count stops at the critical level; a poll that answers sets it back to 0 and gives clear (5).
 */
public class DebounceCheck
{
    public DebounceCheck()
    {
    }

    public int checkDebounce(OpManagerObject obj, boolean isUp, DevicePollingConfigurations pollConfig)
    {
        if (isUp)
        {
            obj.setDebounceCount(0);
            return 5;
        }
        int attention = DevicePollingConfigurations.attentionPollCount;
        int trouble = DevicePollingConfigurations.troublePollCount;
        int critical = DevicePollingConfigurations.criticalPollCount;
        if (pollConfig != null)
        {
            attention = pollConfig.getAttentionPollCount();
            trouble = pollConfig.getTroublePollCount();
            critical = pollConfig.getCriticalPollCount();
        }
        int count = Math.max(obj.getDebounceCount(), 0) + 1;
        int max = Math.max(critical, Math.max(trouble, attention));
        if (max > 0 && count > max)
        {
            count = max;
        }
        obj.setDebounceCount(count);
        if (critical != -1 && count >= critical)
        {
            return 1;
        }
        if (trouble != -1 && count >= trouble)
        {
            return 2;
        }
        if (attention != -1 && count >= attention)
        {
            return 3;
        }
        return -1;
    }
}
