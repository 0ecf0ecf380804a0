package com.calvodex.opmanager.hardwaremonitoring.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Vector;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;

/**
 * Hardware monitoring of devices: a device's hardware is monitored through its HardwareMonitoring
 * poll, active while the monitoring is on.
 */
public class HardwareSensorUtil
{
    private static final String HW_POLL = "HardwareMonitoring";

    public static boolean isHWMonitored(Long deviceMoid)
    {
        String deviceName = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = ConnectionPool.getInstance().getConnection().prepareStatement("select NAME from ManagedObject where MOID = ?");
            ps.setLong(1, deviceMoid);
            rs = ps.executeQuery();
            if (rs.next())
            {
                deviceName = rs.getString(1);
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "Exception while reading the device " + deviceMoid, e);
        }
        finally
        {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
        if (deviceName == null)
        {
            return false;
        }
        Enumeration en = getHWPolls(deviceName).elements();
        while (en.hasMoreElements())
        {
            if (((PolledData) en.nextElement()).getActive())
            {
                return true;
            }
        }
        return false;
    }

    public static void enableorDisableHWforDevice(String deviceName, String enable)
    {
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        Enumeration en = getHWPolls(deviceName).elements();
        while (en.hasMoreElements())
        {
            PolledData pd = (PolledData) en.nextElement();
            pd.setActive(Boolean.parseBoolean(enable));
            pollAPI.modifyPoll(pd);
        }
    }

    /**
     * A hardware alarm of the device (its entity starts with the device name and "_Hardware")
     * was cleared or deleted: its hardware polls start again from a clear severity and no failures.
     */
    public static void actionForClearOrDeleteAlarm(String entity)
    {
        if (entity == null || entity.indexOf("_Hardware") == -1)
        {
            return;
        }
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        Enumeration en = getHWPolls(entity.substring(0, entity.indexOf("_Hardware"))).elements();
        while (en.hasMoreElements())
        {
            PolledData pd = (PolledData) en.nextElement();
            pd.setPreviousSeverity(5);
            pd.setFailureCount(0);
            pollAPI.modifyPoll(pd);
        }
    }

    private static Vector getHWPolls(String deviceName)
    {
        Vector hwPolls = new Vector();
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        Vector polls = pollAPI.getPollsForAgent(deviceName);
        if (polls != null)
        {
            Enumeration en = polls.elements();
            while (en.hasMoreElements())
            {
                PolledData pd = (PolledData) en.nextElement();
                if (pd.getName() != null && pd.getName().endsWith(HW_POLL))
                {
                    hwPolls.add(pd);
                }
            }
        }
        return hwPolls;
    }
}
