package com.adventnet.me.opmanager.server.statuspoll;

import java.util.Enumeration;
import java.util.Vector;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;

/**
 * Status polling of devices.
 */
public class DevicePoller
{
    public DevicePoller()
    {
    }

    /**
     * The device's DNS name changed from oldDnsName to newDnsName: its polls that reach it by the old
     * name reach it by the new one.
     */
    public static void updatePolledData(String deviceName, String oldDnsName, String newDnsName)
    {
        if (newDnsName == null || newDnsName.equals(oldDnsName))
        {
            return;
        }
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        Vector polls = pollAPI.getPollsForAgent(deviceName);
        if (polls == null)
        {
            return;
        }
        Enumeration en = polls.elements();
        while (en.hasMoreElements())
        {
            PolledData pd = (PolledData) en.nextElement();
            if (oldDnsName == null || oldDnsName.equalsIgnoreCase(pd.getDnsName()))
            {
                pd.setDnsName(newDnsName);
                pollAPI.modifyPoll(pd);
            }
        }
        OpManagerLogger.printLog(3, "DevicePoller: polls of " + deviceName + " now use the DNS name " + newDnsName);
    }
}
