/*
 * Copies a domain controller's collected properties onto its DCObject, and adds a WMI service poll
 * for each Active Directory service named in the database. setPropertiesForDC takes only the
 * version and the FSMO roles from the map it is given. queryAndSetPropertiesForDC sets nothing; it
 * only logs whether this server runs on Windows. The methods share no state and need no call
 * order.
 */
package com.adventnet.me.opmanager.server.wmi;

import java.util.Iterator;
import java.util.Map;

import com.adventnet.me.opmanager.topodb.DCObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

/**
 * Fills a domain controller's properties: from what an agent collected on it (ADPROPS_WMI: the
 * directory's WMI properties, ADPROPS_FSMO: its operations-master roles), or by querying it over WMI
 * from this server, which only a Windows server can do.
 */
public class DCUtil
{
    public DCUtil()
    {
    }

    public void setPropertiesForDC(DCObject dcObj, Map dcProps)
    {
        Object wmiProps = dcProps.get("ADPROPS_WMI");
        // Without an ADPROPS_WMI Map the version step is skipped; only a Version or VersionNumber
        // key, in any case, is used, and when both are present the one iterated last wins.
        if (wmiProps instanceof Map)
        {
            Iterator it = ((Map) wmiProps).entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry entry = (Map.Entry) it.next();
                // Null values are skipped so toString cannot throw.
                if (entry.getValue() == null)
                {
                    continue;
                }
                String key = entry.getKey().toString();
                if (key.equalsIgnoreCase("Version") || key.equalsIgnoreCase("VersionNumber"))
                {
                    dcObj.setVersionNumber(entry.getValue().toString());
                }
            }
        }
        Object fsmo = dcProps.get("ADPROPS_FSMO");
        // Any non-null FSMO value is stored as its toString text.
        if (fsmo != null)
        {
            dcObj.setFsmoRoles(fsmo.toString());
        }
    }

    public void queryAndSetPropertiesForDC(DCObject dcObj)
    {
        String osName = System.getProperty("os.name");
        // An os.name holding "windows" in any case passes; otherwise dcObj is left untouched.
        if (osName.toLowerCase().indexOf("windows") == -1)
        {
            OpManagerLogger.printLog(1, "Domain controller properties of " + dcObj.getName() + " are read through WMI, which needs a Windows server; not read on " + osName);
            return;
        }
        OpManagerLogger.printLog(1, "No WMI connection to read the domain controller properties of " + dcObj.getName());
    }

    /**
     * Monitors the Active Directory services (ADServicesDefinition) on the domain controller: one
     * WMI service poll each (Win32_Service state of that service); an existing poll is left as it is.
     */
    public void addADServices(String dcName)
    {
        com.adventnet.nms.poll.PollAPI pollAPI = (com.adventnet.nms.poll.PollAPI) com.adventnet.nms.util.NmsUtil.getAPI("PollAPI");
        java.sql.PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        try
        {
            ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("select SERVICENAME from ADServicesDefinition");
            rs = ps.executeQuery();
            int added = 0;
            while (rs.next())
            {
                com.adventnet.nms.poll.PolledData pd = new com.adventnet.nms.poll.PolledData();
                pd.setName("ADService_" + rs.getString(1));
                pd.setAgent(dcName);
                pd.setDnsName(dcName);
                pd.setParentObj(dcName);
                pd.setProtocol("WMI");
                pd.setOid("Win32_Service.Name='" + rs.getString(1) + "'.State");
                // Because of the short-circuit, addPoll runs only when no poll has this key, and
                // only a true result counts: five services, two already polled, give 3 added.
                if (pollAPI.getPolledData(pd.getKey()) == null && pollAPI.addPoll(pd))
                {
                    added++;
                }
            }
            OpManagerLogger.printLog(1, added + " Active Directory service monitors added to " + dcName);
        }
        catch (Exception e)
        {
            // An exception ends the loop; polls already added stay.
            OpManagerLogger.printErr(1, "Cannot add the Active Directory service monitors of " + dcName, e);
        }
        finally
        {
            // Runs on success and on failure, closing the result set and statement.
            com.adventnet.me.opmanager.server.util.OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
    }
}
