package com.adventnet.me.opmanager.server.service;

import com.adventnet.nms.severity.SeverityInfo;

/**
 * Settings of the Windows-service monitoring: the severity of its information events.
 */
public class NTServicesUtil
{
    private static NTServicesUtil util = null;

    private NTServicesUtil()
    {
    }

    public static synchronized NTServicesUtil getInstance()
    {
        if (util == null)
        {
            util = new NTServicesUtil();
        }
        return util;
    }

    public int getInfoSeverity()
    {
        return SeverityInfo.getInstance().getValue("Info");
    }
}
