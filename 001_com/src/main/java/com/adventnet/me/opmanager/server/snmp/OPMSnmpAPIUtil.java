package com.adventnet.me.opmanager.server.snmp;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Map;

/**
 * The SNMP polling settings kept from the actual SNMP polls made (the count of the last data
 * collection rate window), for the SNMP session to size its requests by.
 */
public class OPMSnmpAPIUtil
{
    private static OPMSnmpAPIUtil snmpAPIUtil = null;
    private volatile int lastSnmpPolls = 0;

    public static synchronized OPMSnmpAPIUtil getInstance()
    {
        if (snmpAPIUtil == null)
        {
            snmpAPIUtil = new OPMSnmpAPIUtil();
        }
        return snmpAPIUtil;
    }

    /** Keeps the SNMP (and bulk SNMP) polls of the window. */
    public void updateSnmpPollingProps(Map<String, Integer> actualPolls)
    {
        int polls = 0;
        for (String protocol : new String[]{"SNMP", "SNMP_BULK"})
        {
            Integer count = actualPolls.get(protocol);
            polls += count == null ? 0 : count;
        }
        lastSnmpPolls = polls;
        OpManagerLogger.DAIO_ERR.log("OPMSnmpAPIUtil:: SNMP polls of the last window : " + polls, 3);
    }

}
