package com.adventnet.me.itom.framework.fos;

import com.adventnet.nms.util.NmsUtil;

/**
 * The framework's failover module, as set in the server parameters: whether it is on (FOS_ENABLED),
 * the virtual IP address the primary and standby servers share (FOS_VIRTUAL_IP) and their hosts.
 */
public class ITOMFosUtil
{
    private static ITOMFosUtil fosUtil = null;

    private ITOMFosUtil()
    {
    }

    public static synchronized ITOMFosUtil getInstance()
    {
        if (fosUtil == null)
        {
            fosUtil = new ITOMFosUtil();
        }
        return fosUtil;
    }

    public boolean isMickeyFosEnabled()
    {
        return "true".equalsIgnoreCase(NmsUtil.getParameter("FOS_ENABLED"));
    }

    /**
     * The host name of the primary (isPrimary true: FOS_PRIMARY_HOST) or the standby server
     * (FOS_STANDBY_HOST) of the failover pair, or null when not configured.
     */
    public String getFosHostName(boolean isPrimary)
    {
        return NmsUtil.getParameter(isPrimary ? "FOS_PRIMARY_HOST" : "FOS_STANDBY_HOST");
    }

    /**
     * The shared virtual IP address, or null when failover has none configured.
     */
    public String getVirtualIP()
    {
        return NmsUtil.getParameter("FOS_VIRTUAL_IP");
    }
}
