package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;

/**
 * Data collection of a device: turns a graph's properties (CustomGraphInfoParser, GraphConstants keys)
 * into a poll of the device registered with the PollAPI.
 */
public class DataCollectionForDevice
{
    private static DataCollectionForDevice dcDevice = null;

    // Where a domain controller keeps its directory database unless moved.
    private static final String DEFAULT_AD_STORE_FILE = "C:\\Windows\\NTDS\\ntds.dit";

    private DataCollectionForDevice()
    {
    }

    public static synchronized DataCollectionForDevice getInstance()
    {
        if (dcDevice == null)
        {
            dcDevice = new DataCollectionForDevice();
        }
        return dcDevice;
    }

    /**
     * Adds a poll of the graph described by graphProps (TIMEINTERVAL in minutes) for the device.
     * Returns false when the poll exists already or cannot be added.
     */
    public boolean addGraphForDevice(String deviceName, Properties graphProps)
    {
        try
        {
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            String graphName = graphProps.getProperty(GraphConstants.GRAPHNAME);
            PolledData pd = new PolledData();
            pd.setName(graphName);
            pd.setPolicyName(graphProps.getProperty("policyName", graphName));
            pd.setAgent(deviceName);
            pd.setDnsName(deviceName);
            pd.setOid(graphProps.getProperty(GraphConstants.OID, graphName));
            pd.setProtocol(graphProps.getProperty(GraphConstants.PROTOCOLNAME, "SNMP"));
            pd.setCommunity(graphProps.getProperty("community"));
            pd.setSnmpVersion(graphProps.getProperty("snmpVersion"));
            if (graphProps.getProperty("port") != null)
            {
                pd.setPort(Integer.parseInt(graphProps.getProperty("port")));
            }
            if (graphProps.getProperty(GraphConstants.TIMEINTERVAL) != null)
            {
                pd.setPeriod(Integer.parseInt(graphProps.getProperty(GraphConstants.TIMEINTERVAL)) * 60);
            }
            if (graphProps.getProperty(GraphConstants.GRAPHID) != null)
            {
                pd.setGraphID(graphProps.getProperty(GraphConstants.GRAPHID));
            }
            pd.setStatsEnabled(true);
            pd.setActive(true);
            return pollAPI.addPoll(pd);
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "Exception while adding the graph " + graphProps + " for the device " + deviceName, e);
        }
        return false;
    }

    /**
     * The path with each backslash doubled, as WQL string literals need it.
     */
    public static String appendSlash(String path)
    {
        if (path == null)
        {
            return null;
        }
        return path.replace("\\", "\\\\");
    }

    /**
     * The directory database file of the domain controller machineName.
     */
    public static String getADStoreFilePath(String machineName)
    {
        return DEFAULT_AD_STORE_FILE;
    }

    /**
     * The polls of the device, one entry per poll (key: name_id): name, id, DISPLAYNAME and
     * THRESHOLDENABLED of each.
     */
    public Properties getAllDataCollPropsAssociatedWithAgent(String agent)
    {
        Properties all = new Properties();
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        java.util.Vector polls = pollAPI.getPollsForAgent(agent);
        for (int i = 0; polls != null && i < polls.size(); i++)
        {
            PolledData pd = (PolledData) polls.get(i);
            Properties p = new Properties();
            p.setProperty("name", pd.getName());
            p.setProperty("id", String.valueOf(pd.getId()));
            p.setProperty("DISPLAYNAME", pd.getUserProperty("DISPLAYNAME") != null ? pd.getUserProperty("DISPLAYNAME") : pd.getName());
            p.setProperty("THRESHOLDENABLED", String.valueOf(pd.getThreshold()));
            all.put(pd.getName() + "_" + pd.getId(), p);
        }
        return all;
    }

    /**
     * Changes the device's polls of the given graphs (GRAPHNAME; TIMEINTERVAL in minutes,
     * FAILURETHRESHOLD) and, when THRESHOLDENABLED, sets on each the thresholds of its
     * "thresholdSet" (threshold properties as ThresholdObject.getProperties gives them) under
     * THRESHOLDNAME. Returns false when a poll cannot be changed.
     */
    public boolean editAssociationsForDevice(String deviceName, java.util.Vector<Properties> graphs)
    {
        boolean edited = true;
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        for (Properties graphProps : graphs)
        {
            Properties match = new Properties();
            match.setProperty("agent", deviceName);
            match.setProperty("name", graphProps.getProperty(GraphConstants.GRAPHNAME));
            for (Object o : pollAPI.getObjects("PolledData", match))
            {
                PolledData pd = (PolledData) o;
                if (graphProps.getProperty(GraphConstants.TIMEINTERVAL) != null)
                {
                    pd.setPeriod(Integer.parseInt(graphProps.getProperty(GraphConstants.TIMEINTERVAL)) * 60);
                }
                if (graphProps.getProperty("FAILURETHRESHOLD") != null)
                {
                    pd.setFailureThreshold(Integer.parseInt(graphProps.getProperty("FAILURETHRESHOLD")));
                }
                if ("true".equals(graphProps.getProperty(GraphConstants.THRESHOLDENABLED)) && graphProps.get("thresholdSet") != null)
                {
                    java.util.Vector names = new java.util.Vector();
                    for (Object t : (java.util.Set) graphProps.get("thresholdSet"))
                    {
                        Properties th = (Properties) t;
                        com.adventnet.nms.poll.ThresholdObject to = new com.adventnet.nms.poll.ThresholdObject(graphProps.getProperty(GraphConstants.THRESHOLDNAME));
                        to.setKind(th.getProperty("kind", "max"));
                        to.setThresholdType(th.getProperty("thresholdType", "long"));
                        to.setThresholdValue(Long.parseLong(th.getProperty("thresholdValue")));
                        to.setRearmValue(Long.parseLong(th.getProperty("rearmValue", th.getProperty("thresholdValue"))));
                        to.setSeverity(Integer.parseInt(th.getProperty("severity", "1")));
                        to.setCategory(th.getProperty("category"));
                        to.setMessage(th.getProperty("message"));
                        to.setClrMessage(th.getProperty("clrMessage"));
                        pollAPI.addThresholdObject(to);
                        names.add(to.getName());
                    }
                    pd.setThresholdNames(names);
                    pd.setThreshold(true);
                }
                edited &= pollAPI.modifyPoll(pd, true);
            }
        }
        return edited;
    }

    /**
     * As getAllDataCollPropsAssociatedWithAgent, each poll also with its policyName (the graph it draws), oid
     * and type: "node" for a poll of the device itself, "interface" for one of an object under it.
     */
    public Properties getAllDataCollPropsAssociatedWithAgent_New(String agent, String userName, String category)
    {
        Properties all = getAllDataCollPropsAssociatedWithAgent(agent);
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        java.util.Vector polls = pollAPI.getPollsForAgent(agent);
        for (int i = 0; polls != null && i < polls.size(); i++)
        {
            PolledData pd = (PolledData) polls.get(i);
            Properties p = (Properties) all.get(pd.getName() + "_" + pd.getId());
            if (pd.getPolicyName() != null)
            {
                p.setProperty("policyName", pd.getPolicyName());
            }
            if (pd.getOid() != null)
            {
                p.setProperty("oid", pd.getOid());
            }
            p.setProperty("type", pd.getParentObj() == null || pd.getParentObj().equalsIgnoreCase(agent) ? "node" : "interface");
        }
        return all;
    }

    /** The instances the device (nameOfTheMO) collects for the graph (graphName): the names of its polls of that policy. */
    public java.util.Vector getInstanceForDevice(Properties prop)
    {
        java.util.Vector instances = new java.util.Vector();
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        java.util.Vector polls = pollAPI.getPollsForAgent(prop.getProperty("nameOfTheMO"));
        for (int i = 0; polls != null && i < polls.size(); i++)
        {
            PolledData pd = (PolledData) polls.get(i);
            if (prop.getProperty("graphName") != null && prop.getProperty("graphName").equals(pd.getPolicyName()))
            {
                instances.add(pd.getName());
            }
        }
        return instances;
    }
}
