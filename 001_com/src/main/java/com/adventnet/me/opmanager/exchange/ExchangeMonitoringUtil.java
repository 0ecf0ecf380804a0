package com.adventnet.me.opmanager.exchange;

import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;

import java.util.Properties;

/**
 * The Active Directory monitors of the Exchange monitoring: their graphs stand in ADGRAPHS, grouped
 * by module.
 */
public class ExchangeMonitoringUtil {

    /** The Active Directory monitor modules: module name to the name it is shown under. */
    public static Properties getADModulesAndDispNamesAsProps() {
        return CustomGraphInfoParser.getInstance().getModulesAndDispNames("ADGRAPHS");
    }
}
