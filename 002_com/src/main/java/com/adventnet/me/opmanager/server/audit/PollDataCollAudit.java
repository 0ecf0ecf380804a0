package com.adventnet.me.opmanager.server.audit;

import java.util.Properties;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.nms.poll.PolledData;

/**
 * Audit of the data collection of the polls. When the monitor statistics setting (MONSTATS) is
 * "true", each collection handed to checkThresholdAndWrite is written to the MONSTATS log with the
 * time it took.
 */
public class PollDataCollAudit {

    private static PollDataCollAudit audit = null;
    private static final LogUser MONSTATS_LOG = LogMgr.getLogUser("MONSTATS");
    private final Properties monitorLogSettings = new Properties();

    private PollDataCollAudit() {
    }

    public static synchronized PollDataCollAudit getInstance() {
        if (audit == null) {
            audit = new PollDataCollAudit();
        }
        return audit;
    }

    public void setMonitorLog(String key, String value) {
        monitorLogSettings.setProperty(key, value);
    }

    /** Writes the poll, its agent and the collection time (now - storeTime) when MONSTATS is on. */
    public void checkThresholdAndWrite(PolledData pd, long currentTime, long storeTime, Boolean isSuccess) {
        if (pd == null || !"true".equalsIgnoreCase(monitorLogSettings.getProperty("MONSTATS"))) {
            return;
        }
        MONSTATS_LOG.log(pd.getId() + "\t" + pd.getName() + "\t" + pd.getAgent() + "\t" + pd.getOid()
                + "\t" + (currentTime - storeTime) + " ms\t" + (Boolean.TRUE.equals(isSuccess) ? "success" : "failure"), 1);
    }

    /** The same for a poll run of a device (its agent and category) when MONSTATS is on. */
    public void checkThresholdAndWrite(com.adventnet.nms.poll.PollingInfo pInfo, long currentTime, long storeTime, Boolean isSuccess) {
        if (pInfo == null || !"true".equalsIgnoreCase(monitorLogSettings.getProperty("MONSTATS"))) {
            return;
        }
        MONSTATS_LOG.log(pInfo.getAgent() + "\t" + pInfo.getCategory() + "\t" + (currentTime - storeTime) + " ms\t"
                + (Boolean.TRUE.equals(isSuccess) ? "success" : "failure"), 1);
    }
}
