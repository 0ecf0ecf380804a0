/*
 * Hands a pack to probes by writing ProbeUpgradeDetails rows. sendPPMtoProbes first checks that
 * the file is in SUM_DIR, then walks the probes OpmeeHandler caches and marks each one whose auto
 * download is on. retryLastPPMDownload marks a single probe again with the pack name its row
 * already holds. Every mark is an upsert setting PPMNAME, STATUS downloadPending and MODTIME, so a
 * probe's row is created the first time and overwritten afterwards.
 */
package com.me.opmanager.itomee.fw.sum.pdm.central;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.sum.SUMConstants;
import com.me.opmanager.itomee.fw.sum.SmartUpdateLogger;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

/**
 * Hands the upgrade pack uploaded to the central server to its probes: each probe with auto
 * download on is marked in ProbeUpgradeDetails as due to download the pack (the probe fetches it
 * with RegionalPPMDownloadManager and reports its status back).
 */
public class CentralPPMDownloadManager {

    public static final String DOWNLOAD_PENDING = "downloadPending";
    private static CentralPPMDownloadManager manager = null;

    public static synchronized CentralPPMDownloadManager getInstance() {
        if (manager == null) {
            manager = new CentralPPMDownloadManager();
        }
        return manager;
    }

    public void sendPPMtoProbes(String fileName) throws Exception {
        // Checked before any probe is marked, so a missing pack leaves every row untouched; the
        // message text comes from the resource key.
        if (fileName == null || !new File(SUMConstants.SUM_DIR, fileName).isFile()) {
            throw new Exception("PPM Error:" + NmsUtil.GetString("opmee.eeapi.startupdate.filesmissing"));
        }
        for (Object o : OpmeeHandler.getInstance().getProbeList()) {
            long probeID = Long.parseLong(String.valueOf(((Map) o).get("PROBEID")));
            // A probe is skipped only when its row exists and its AUTODOWNLOAD is false.
            if (isAutoDownload(probeID)) {
                markForDownload(probeID, fileName);
            }
        }
    }

    /** Marks the probe to download again the last pack it was given. */
    public void retryLastPPMDownload(long probeID) throws Exception {
        String ppmName = null;
        try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT PPMNAME FROM ProbeUpgradeDetails WHERE PROBEID=?")) {
            ps.setLong(1, probeID);
            try (ResultSet rs = ps.executeQuery()) {
                ppmName = rs.next() ? rs.getString(1) : null;
            }
        }
        // A probe with no row, or with a null PPMNAME, gets the same error as a missing file.
        if (ppmName == null) {
            throw new Exception("PPM Error:" + NmsUtil.GetString("opmee.eeapi.startupdate.filesmissing"));
        }
        markForDownload(probeID, ppmName);
    }

    private boolean isAutoDownload(long probeID) throws Exception {
        try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT AUTODOWNLOAD FROM ProbeUpgradeDetails WHERE PROBEID=?")) {
            ps.setLong(1, probeID);
            try (ResultSet rs = ps.executeQuery()) {
                // No row counts as auto download on, matching the "true" default
                // SUMUtil.getProbeInfo shows for such probes.
                return !rs.next() || rs.getBoolean(1);
            }
        }
    }

    private void markForDownload(long probeID, String ppmName) throws Exception {
        // ON CONFLICT (PROBEID) needs a unique key on PROBEID. The update leaves AUTODOWNLOAD as
        // it was, so marking a probe keeps its setting. MODTIME is in milliseconds since the
        // epoch.
        try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("INSERT INTO ProbeUpgradeDetails (PROBEID, PPMNAME, STATUS, MODTIME) VALUES (?, ?, ?, ?) ON CONFLICT (PROBEID) DO UPDATE SET PPMNAME=EXCLUDED.PPMNAME, STATUS=EXCLUDED.STATUS, MODTIME=EXCLUDED.MODTIME")) {
            ps.setLong(1, probeID);
            ps.setString(2, ppmName);
            ps.setString(3, DOWNLOAD_PENDING);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        }
        SmartUpdateLogger.getLogger().info("PPM " + ppmName + " to be downloaded by probe " + probeID);
    }
}
