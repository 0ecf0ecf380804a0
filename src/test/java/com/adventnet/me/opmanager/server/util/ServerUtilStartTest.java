package com.adventnet.me.opmanager.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import testsupport.TestServer;

class ServerUtilStartTest
{
    // At the start, OpManagerServerUtil reads conf/oidType.data and conf/seed.file and loads the system settings
    // (GenerateThreadDump's first delay among them).
    @Test
    void settingsAndSeedLoadAtStart() throws Exception
    {
        TestServer.start();
        assertEquals("600000", String.valueOf(OpManagerServerUtil.systemSettingsProps.get("THREADDUMP_DELAY_TIME")));
        assertEquals("161", OpManagerServerUtil.getDiscoveryParameters().getProperty("SNMP_PORTS"));
        // the host's discovery parameters, which the UPS and inventory pollers read their SNMP timeout and retries from
        assertEquals("5", ((com.adventnet.nms.topodb.TopoAPI) com.adventnet.nms.util.NmsUtil.getAPI("TopoAPI")).getDiscoveryParameters().getProperty("SNMP_TIMEOUT"));
    }
}
