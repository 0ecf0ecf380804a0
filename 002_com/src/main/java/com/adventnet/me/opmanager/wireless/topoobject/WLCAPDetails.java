package com.adventnet.me.opmanager.wireless.topoobject;

import java.util.Properties;

/**
 * A stored access point of a wireless controller (a row of APDetails, by column name): its name,
 * addresses, the MAC in dotted decimal that indexes it in the controller's tables, the controller
 * that reports it (REPORTSERVER), and whether it is monitored as a device of its own
 * (ADVANCEMONITORING).
 */
public class WLCAPDetails
{
    private final Properties props = new Properties();

    public WLCAPDetails(Properties apProps)
    {
        props.putAll(apProps);
    }

    public String getName()
    {
        return props.getProperty("NAME");
    }

    public Long getMoID()
    {
        String moId = props.getProperty("MOID");
        return (moId == null) ? null : Long.valueOf(moId);
    }

    public String getIpAddress()
    {
        return props.getProperty("IPADDRESS");
    }

    public String getMacAddress()
    {
        return props.getProperty("MACADDRESS");
    }

    public String getMacInDecimal()
    {
        return props.getProperty("MACINDECIMAL");
    }

    public String getReportServer()
    {
        return props.getProperty("REPORTSERVER");
    }

    public String getOpmObjectAdded()
    {
        return props.getProperty("ADVANCEMONITORING", "false");
    }

    public Properties getProperties()
    {
        return (Properties) props.clone();
    }
}
