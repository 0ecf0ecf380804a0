package com.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.FilterAction;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Properties;

/**
 * The variables of an alarm for notification texts: each $name of the alarm's properties
 * ($message, $source, $entity, $category, ...) and $probeName, the name of the probe the alarm's
 * device belongs to.
 */
public class OpmVariables {
    private final Properties alertProps;

    public OpmVariables(Properties alertProps) {
        this.alertProps = alertProps == null ? new Properties() : alertProps;
    }

    public String replaceOpmVariables(String text) {
        if (text == null) {
            return null;
        }
        String result = text;
        if (result.contains("$probeName")) {
            String probeId = alertProps.getProperty("probeId", alertProps.getProperty("PROBEID"));
            String probeName = "";
            try {
                probeName = probeId == null ? "" : String.valueOf(OpManagerUtil.getInstance().getProbeName(Long.valueOf(probeId)));
            } catch (Exception e) {
                OpManagerLogger.printLog(2, "OpmVariables: no probe name for " + probeId + " : " + e);
            }
            result = result.replace("$probeName", probeName);
        }
        return FilterAction.replaceVariables(result, alertProps);
    }
}
