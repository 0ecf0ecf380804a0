package com.adventnet.me.opmanager.server.audit;

import com.adventnet.nms.util.NmsUtil;

/**
 * Settings of the polling statistics and of poll simulation (e.g. WMI_PD_SIMULATION, WMI_PDSIM_HOST),
 * as given in the server parameters.
 */
public class PollingStatsUtil
{
    private static PollingStatsUtil util = null;

    private PollingStatsUtil()
    {
    }

    public static synchronized PollingStatsUtil getInstance()
    {
        if (util == null)
        {
            util = new PollingStatsUtil();
        }
        return util;
    }

    public String getProperty(String key)
    {
        return NmsUtil.getParameter(key);
    }
}
