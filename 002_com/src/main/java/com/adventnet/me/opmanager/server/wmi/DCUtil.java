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
        if (wmiProps instanceof Map)
        {
            Iterator it = ((Map) wmiProps).entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry entry = (Map.Entry) it.next();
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
        if (fsmo != null)
        {
            dcObj.setFsmoRoles(fsmo.toString());
        }
    }

    public void queryAndSetPropertiesForDC(DCObject dcObj)
    {
        String osName = System.getProperty("os.name");
        if (osName.toLowerCase().indexOf("windows") == -1)
        {
            OpManagerLogger.printLog(1, "Domain controller properties of " + dcObj.getName() + " are read through WMI, which needs a Windows server; not read on " + osName);
            return;
        }
        OpManagerLogger.printLog(1, "No WMI connection to read the domain controller properties of " + dcObj.getName());
    }
}
