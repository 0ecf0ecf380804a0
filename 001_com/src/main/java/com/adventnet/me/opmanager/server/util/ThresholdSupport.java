package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ThresholdObject;
import com.adventnet.nms.poll.ThresholdUtil;
import com.adventnet.nms.util.NmsUtil;

import java.util.Properties;

/**
 * The threshold objects of the polls: looked up in memory (the poll engine's table) or through the
 * PollAPI, and the thresholds set on the polls of a device.
 */
public class ThresholdSupport {

    private static ThresholdSupport thresholdSupport = null;

    private ThresholdSupport() {
    }

    public static synchronized ThresholdSupport getInstance() {
        if (thresholdSupport == null) {
            thresholdSupport = new ThresholdSupport();
        }
        return thresholdSupport;
    }

    private static PollAPI getPollAPI() {
        return (PollAPI) NmsUtil.getAPI("PollAPI");
    }

    /** The threshold object of that name, or null. */
    public ThresholdObject getRequiredThresholdObject(String name) {
        ThresholdObject to = ThresholdUtil.threshHash.get(name);
        if (to == null) {
            to = getPollAPI().getThresholdObject(name);
        }
        return to;
    }

    /** The properties of the threshold object of that name (empty when there is none). */
    public Properties getThresholdObjectProps(String name) {
        ThresholdObject to = getRequiredThresholdObject(name);
        return to == null ? new Properties() : to.getProperties();
    }

    /** The names of the thresholds set on the polls matching the criteria (e.g. agent and name), each to the poll's name. */
    public Properties getMulThresholdProp(Properties criteria) {
        Properties thresholds = new Properties();
        for (Object o : getPollAPI().getObjects("PolledData", criteria)) {
            PolledData pd = (PolledData) o;
            for (Object threshName : pd.getThresholdNames()) {
                thresholds.put(String.valueOf(threshName), pd.getName());
            }
        }
        return thresholds;
    }

    public boolean deleteThresholdObject(String name) {
        boolean deleted = getPollAPI().deleteThresholdObject(name);
        OpManagerLogger.printLog(4, "ThresholdSupport: threshold " + name + (deleted ? " deleted" : " not found"));
        return deleted;
    }

    public void removeThresholdObjectFromMemory(String name) {
        ThresholdUtil.threshHash.remove(name);
    }
}
