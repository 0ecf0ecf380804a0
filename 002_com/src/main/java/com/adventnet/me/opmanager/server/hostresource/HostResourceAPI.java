package com.adventnet.me.opmanager.server.hostresource;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;

/**
 * The host-resource monitors of devices: the polls a device's resources are collected with, by the
 * protocol (WMI, SNMP, CLI) that collects them.
 */
public class HostResourceAPI
{
    private static HostResourceAPI hrAPI = null;

    private HostResourceAPI()
    {
    }

    public static synchronized HostResourceAPI getInstance()
    {
        if (hrAPI == null)
        {
            hrAPI = new HostResourceAPI();
        }
        return hrAPI;
    }

    /**
     * The credential the host resources of the device (of the given device type) are read with: the
     * WMI credential for Windows devices; other devices are read over CLI, whose credentials are not
     * mapped here (null).
     */
    public HRDetails getObject(String deviceName, String deviceType)
    {
        if (deviceType != null && deviceType.toLowerCase().indexOf("windows") == -1)
        {
            return null;
        }
        return getHRDetails(deviceName);
    }

    /**
     * The Windows (WMI) credential mapped to the device, or null when it has none. The stored
     * password is decrypted; one that does not decrypt is taken as it is.
     */
    public HRDetails getHRDetails(String deviceName)
    {
        java.sql.PreparedStatement ps = null;
        try
        {
            ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getPreparedStatement("select cc.USERNAME, cc.PASSWORD from WMICredentialMap wm join CommonCredential cc on cc.CREDENTIALID=wm.CREDENTIALID join ManagedObject mo on mo.MOID=wm.MOID where mo.NAME=?");
            ps.setString(1, deviceName);
            java.sql.ResultSet rs = ps.executeQuery();
            if (!rs.next())
            {
                return null;
            }
            String password = rs.getString(2);
            try
            {
                password = new com.adventnet.me.opmanager.server.util.OpManagerPasswordDecoder().decrypt(password);
            }
            catch (Exception e)
            {
                OpManagerLogger.printLog(4, "The WMI password of " + deviceName + " is taken as stored");
            }
            java.util.Properties props = new java.util.Properties();
            props.setProperty("userName", rs.getString(1));
            props.setProperty("passWord", password == null ? "" : password);
            props.setProperty("agentName", deviceName);
            HRDetails hrd = new HRDetails();
            hrd.setProperties(props);
            return hrd;
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "Exception while reading the WMI credential of " + deviceName, e);
            return null;
        }
        finally
        {
            try
            {
                if (ps != null)
                {
                    ps.close();
                }
            }
            catch (Exception e)
            {
                OpManagerLogger.printErr(1, "Exception while closing the statement", e);
            }
        }
    }

    /**
     * Stores the Windows credential (userName, passWord) of the host agentName as a credential of
     * the type given (CredentialManager, CommonCredential) and maps it to the device (WMICredentialMap).
     */
    public void addObject(java.util.Properties hostProps, String type) throws Exception
    {
        String deviceName = hostProps.getProperty("agentName");
        Long moID = com.adventnet.me.opmanager.server.util.MODBUtil.getInstance().getIdForMOName(deviceName);
        if (moID == null)
        {
            throw new Exception("No device " + deviceName + " to add the host resource credential to");
        }
        java.sql.Connection con = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection();
        try (java.sql.PreparedStatement cm = con.prepareStatement("INSERT INTO CredentialManager (CREDENTIALNAME, TYPE, DESCRIPTION) VALUES (?, ?, ?) RETURNING CREDENTIALID");
             java.sql.PreparedStatement cc = con.prepareStatement("INSERT INTO CommonCredential (CREDENTIALID, USERNAME, PASSWORD) VALUES (?, ?, ?)");
             java.sql.PreparedStatement map = con.prepareStatement("INSERT INTO WMICredentialMap (MOID, CREDENTIALID) VALUES (?, ?) ON CONFLICT (MOID) DO UPDATE SET CREDENTIALID = EXCLUDED.CREDENTIALID"))
        {
            cm.setString(1, deviceName + "_" + type);
            cm.setString(2, type);
            cm.setString(3, "Host resource credential of " + deviceName);
            java.sql.ResultSet rs = cm.executeQuery();
            rs.next();
            long credentialID = rs.getLong(1);
            cc.setLong(1, credentialID);
            cc.setString(2, hostProps.getProperty("userName"));
            String password = hostProps.getProperty("passWord");
            cc.setString(3, password == null ? null : new com.adventnet.me.opmanager.server.util.OpManagerPasswordDecoder().encrypt(password));
            cc.executeUpdate();
            map.setLong(1, moID);
            map.setLong(2, credentialID);
            map.executeUpdate();
        }
    }

    /**
     * The device's polls collected through the protocol.
     */
    private static List<PolledData> getPolls(PollAPI pollAPI, String deviceName, String protocol) throws Exception
    {
        List<PolledData> matching = new ArrayList<PolledData>();
        Vector polls = pollAPI.getPollsForAgent(deviceName);
        if (polls != null)
        {
            Enumeration en = polls.elements();
            while (en.hasMoreElements())
            {
                PolledData pd = (PolledData) en.nextElement();
                if (protocol.equalsIgnoreCase(pd.getProtocol()))
                {
                    matching.add(pd);
                }
            }
        }
        return matching;
    }

    /**
     * Removes the device's host-resource polls collected through the protocol.
     */
    public void deleteObject(String deviceName, String protocol)
    {
        try
        {
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            for (PolledData pd : getPolls(pollAPI, deviceName, protocol))
            {
                pollAPI.removePoll(pd.getKey());
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "Exception while removing the " + protocol + " host resources of " + deviceName, e);
        }
    }

    /**
     * Puts the changed credential (userName, passWord) of the host agentName into its host-resource
     * polls collected through the protocol; nothing when no device is named.
     */
    public void updateObject(java.util.Properties hostProps, String protocol)
    {
        String deviceName = hostProps.getProperty("agentName");
        if (deviceName == null)
        {
            return;
        }
        try
        {
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            for (PolledData pd : getPolls(pollAPI, deviceName, protocol))
            {
                pd.setUserName(hostProps.getProperty("userName"));
                if (hostProps.getProperty("passWord") != null)
                {
                    pd.setUserProperty("passWord", hostProps.getProperty("passWord"));
                }
                pollAPI.modifyPoll(pd, false);
            }
        }
        catch (Exception e)
        {
            OpManagerLogger.printErr(1, "Exception while updating the " + protocol + " credential of " + deviceName, e);
        }
    }
}
