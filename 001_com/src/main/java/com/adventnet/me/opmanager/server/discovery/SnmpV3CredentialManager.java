/*
 * Applies changed SNMP v3 credential settings to the devices mapped to that credential, away from
 * the caller's thread. Callers enqueue a Properties change. The singleton's constructor starts one
 * daemon thread that takes changes in arrival order, finds the mapped managed object ids, resolves
 * each one by name to its topology object and writes v3 and the new settings into it. Changes are
 * applied one at a time.
 */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Carries a changed SNMP v3 credential over to the devices it is mapped to (SNMPCredentialMap):
 * each change (CREDENTIALID, NEWPROPS with the new settings, JOBID) is queued and one background
 * thread writes the user, context, port, timeout and retries into each device.
 */
public class SnmpV3CredentialManager
{
    private static SnmpV3CredentialManager v3CredManager = null;

    /**
     * Unbounded, so add never blocks; the updater thread is its only consumer.
     */
    private final LinkedBlockingQueue<Properties> credentialsToBeUpdated = new LinkedBlockingQueue<Properties>();

    private SnmpV3CredentialManager()
    {
        // Created in the constructor, so the thread starts on the first getInstance call.
        Thread updater = new Thread("SnmpV3CredentialUpdater")
        {
            public void run()
            {
                while (true)
                {
                    try
                    {
                        updateDevices(credentialsToBeUpdated.take());
                    }
                    catch (InterruptedException ie)
                    {
                        // An interrupt ends the loop, and changes still queued are then never
                        // applied.
                        return;
                    }
                    catch (Exception ex)
                    {
                        // Any other failure, such as a non-numeric port, is logged and the loop
                        // moves on to the next change. Devices already updated for the failed
                        // change keep their new settings.
                        OpManagerLogger.printErr(1, "SnmpV3CredentialManager :: unable to update the devices of a v3 credential", ex);
                    }
                }
            }
        };
        updater.setDaemon(true);
        updater.start();
    }

    public static synchronized SnmpV3CredentialManager getInstance()
    {
        if (v3CredManager == null)
        {
            v3CredManager = new SnmpV3CredentialManager();
        }
        return v3CredManager;
    }

    public void addToV3CredentialsToBeUpdated(Properties props)
    {
        credentialsToBeUpdated.add(props);
    }

    private void updateDevices(Properties props) throws Exception
    {
        // Accepts any value whose string form parses as a long; anything else throws
        // NumberFormatException.
        Long credentialID = Long.valueOf(String.valueOf(props.get("CREDENTIALID")));
        Properties newProps = (Properties) props.get("NEWPROPS");
        List<Long> moIDs = new ArrayList<Long>();
        // The ids are collected fully first, so the statement is closed before any topology update
        // begins.
        PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement("SELECT MOID FROM SNMPCredentialMap WHERE CREDENTIALID=?");
        try
        {
            ps.setLong(1, credentialID);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                moIDs.add(rs.getLong(1));
            }
        }
        finally
        {
            ps.close();
        }
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        for (Long moID : moIDs)
        {
            String deviceName = MODBUtil.getInstance().getMONameForId(moID);
            ManagedObject mo = (deviceName == null) ? null : topoAPI.getByName(deviceName);
            // instanceof is also false for null, so an unknown id, a missing device or one that is
            // not a TopoObject is skipped.
            if (!(mo instanceof TopoObject))
            {
                continue;
            }
            TopoObject obj = (TopoObject) mo;
            obj.setVersion("v3");
            // User and context are set even when absent, to null. Port, timeout and retries change
            // only when given, so missing keys keep the device's old values.
            obj.setUserName(newProps.getProperty("username"));
            obj.setContextName(newProps.getProperty("contextname"));
            if (newProps.getProperty("port") != null)
            {
                obj.setSnmpport(Integer.parseInt(newProps.getProperty("port")));
            }
            if (newProps.getProperty("timeout") != null)
            {
                obj.setSnmpTimeout(Integer.parseInt(newProps.getProperty("timeout")));
            }
            if (newProps.getProperty("retries") != null)
            {
                obj.setSnmpRetries(Integer.parseInt(newProps.getProperty("retries")));
            }
            topoAPI.updateObject(obj, true, true);
            OpManagerLogger.printLog(3, "SnmpV3CredentialManager :: job " + props.getProperty("JOBID") + " :: v3 credential " + credentialID + " applied to " + deviceName);
        }
    }
}
