package com.adventnet.me.opmanager.server.statuspoll;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import com.adventnet.me.opmanager.server.util.DownDevices;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.Ping;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.server.cache.DeviceCache;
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

    private final DebounceCheck debounceCheck = new DebounceCheck();

    /**
     * Pings the device and turns the answer into the poll result ("severity", "responseTime" in ms
     * or -1, and the request/response times): a failed ping counts towards the debounce levels and
     * gives a severity only when a level is reached for the first time; an answer after a failure
     * gives clear (5). -1 means no change.
     */
    public Properties getTestProps(OpManagerObject obj, TopoAPI api)
    {
        long reqSentTime = System.currentTimeMillis();
        boolean isUp = Ping.ping(obj.getIpAddress(), 0);
        long respRecTime = System.currentTimeMillis();
        Properties p = new Properties();
        p.put("reqSentTime", Long.valueOf(reqSentTime));
        p.put("respRecTime", Long.valueOf(respRecTime));
        p.put("totalOffset", Long.valueOf(0));
        p.put("reqSent", Integer.valueOf(1));
        long responseTime = Math.max(1, respRecTime - reqSentTime);
        p.setProperty("responseTime", isUp ? String.valueOf(responseTime) : "-1");
        p.setProperty("severity", String.valueOf(checkStatus(obj, api, isUp)));
        return p;
    }

    /** The status poll of a device monitored through its agent: up when the agent was heard from lately. */
    public Properties getAgentAvailProps(OpManagerObject obj, TopoAPI api)
    {
        boolean isUp = AgentUtil.getAgentAvailProps(obj.getName());
        Properties p = new Properties();
        p.setProperty("responseTime", isUp ? "1" : "-1");
        p.setProperty("severity", String.valueOf(checkStatus(obj, api, isUp)));
        return p;
    }

    private int checkStatus(OpManagerObject obj, TopoAPI api, boolean isUp)
    {
        int prevDebCount = obj.getDebounceCount();
        int prevState = obj.getState();
        DevicePollingConfigurations pollConfig = null;
        int severity = -1;
        if (!isUp)
        {
            int debCountBeforeUpdate = prevDebCount;
            if (prevDebCount == -1)
            {
                updateDeviceStatus(obj, pollConfig);
                debCountBeforeUpdate = obj.getDebounceCount();
            }
            severity = debounceCheck.checkDebounce(obj, false, pollConfig);
            int count = obj.getDebounceCount();
            if (count == DevicePollingConfigurations.attentionPollCount || count == DevicePollingConfigurations.troublePollCount || count == DevicePollingConfigurations.criticalPollCount)
            {
                if (debCountBeforeUpdate >= DevicePollingConfigurations.criticalPollCount && DevicePollingConfigurations.criticalPollCount != -1)
                {
                    severity = -1;
                }
            }
            else
            {
                severity = -1;
            }
            if (severity != -1 || prevDebCount == -1)
            {
                obj.setState(2);
            }
        }
        else
        {
            if (prevDebCount != 0 || prevState != 1)
            {
                if (obj.getStatus() == 1)
                {
                    updateIpAddress(obj);
                }
                if (prevDebCount == -1)
                {
                    DownDevices.getInstance().removeDependentUnavailable(obj.getName());
                }
                if (prevDebCount != 0 || obj.getStatus() != 5)
                {
                    severity = 5;
                }
                obj.setDebounceCount(0);
                obj.setState(1);
            }
        }
        if (obj.getDebounceCount() != prevDebCount || obj.getState() != prevState)
        {
            try
            {
                api.updateObject(obj, false, false);
            }
            catch (Exception ex)
            {
                OpManagerLogger.printLog(1, "DevicePoller :: unable to update " + obj.getName() + " :: " + ex.getMessage());
            }
        }
        return severity;
    }

    /**
     * A debounce count of -1 marks a device whose parent was down (not polled on its own): its
     * count is set back from the status it holds, so that the debounce goes on from that level.
     */
    public void updateDeviceStatus(OpManagerObject obj, DevicePollingConfigurations pollConfig)
    {
        int attention = DevicePollingConfigurations.attentionPollCount;
        int trouble = DevicePollingConfigurations.troublePollCount;
        int critical = DevicePollingConfigurations.criticalPollCount;
        if (pollConfig != null)
        {
            attention = pollConfig.getAttentionPollCount();
            trouble = pollConfig.getTroublePollCount();
            critical = pollConfig.getCriticalPollCount();
        }
        int count = 0;
        switch (obj.getStatus())
        {
            case 1:
                count = critical;
                break;
            case 2:
                count = trouble;
                break;
            case 3:
                count = attention;
                break;
        }
        obj.setDebounceCount(Math.max(count, 0));
    }

    /**
     * A device that was down answers again: its DNS name is looked up, and when it now resolves to
     * another address the device and its polls take the new one.
     */
    public void updateIpAddress(OpManagerObject obj)
    {
        String dnsName = obj.getDnsName();
        String oldIp = obj.getIpAddress();
        if (dnsName == null || dnsName.equals(oldIp))
        {
            return;
        }
        try
        {
            String newIp = InetAddress.getByName(dnsName).getHostAddress();
            if (newIp != null && !newIp.equals(oldIp))
            {
                obj.setIpAddress(newIp);
                TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                api.updateObject(obj, false, true);
                OpManagerLogger.printLog(3, "DevicePoller: " + obj.getName() + " moved from " + oldIp + " to " + newIp);
            }
        }
        catch (Exception ex)
        {
            OpManagerLogger.printLog(1, "DevicePoller :: unable to resolve " + dnsName + " :: " + ex.getMessage());
        }
    }

    /**
     * One member (primary or secondary) of a high-availability pair was polled: when its state
     * changed from the one the cache holds, an alarm is raised for it (1 down, 5 up again) and that
     * severity is returned; 0 when nothing changed.
     */
    public int alertCheckforHADevices(OpManagerObject obj, DeviceCache deviceCache, boolean isUp, boolean isPrimary)
    {
        int prevState = isPrimary ? deviceCache.getPrimaryState() : deviceCache.getSecondaryState();
        int state = isUp ? 1 : 2;
        if (prevState == state)
        {
            return 0;
        }
        int severity = isUp ? 5 : 1;
        String member = isPrimary ? obj.getIpAddress() : deviceCache.getSecondaryIP();
        String entity = obj.getName() + (isPrimary ? "_HAPrimary" : "_HASecondary");
        String msg = (isPrimary ? "Primary" : "Secondary") + " device " + member + " of the high availability pair is " + (isUp ? "up" : "down");
        OpManagerServerUtil.generateEvent(obj.getName(), severity, entity, obj.getCategory(), msg, "HA_DEVICE_STATUS", obj.getDisplayName(), "HA Device Status");
        return severity;
    }
}
