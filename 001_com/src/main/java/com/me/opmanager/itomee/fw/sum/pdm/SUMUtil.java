package com.me.opmanager.itomee.fw.sum.pdm;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.sum.SUMConstants;
import com.me.opmanager.itomee.fw.sum.SmartUpdateLogger;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * Central side of the smart update: the upgrade pack (PPM) kept in SUM_DIR, the probes' upgrade
 * settings and status (ProbeUpgradeDetails, the parallel download limit in SystemSettings), and the
 * start of the update service that applies the pack.
 */
public class SUMUtil {

    public static final String DOWNLOAD_LIMIT = "PPM_PARALLEL_DOWNLOAD_LIMIT";
    private static SUMUtil sumUtil = null;
    private Properties topBand = new Properties();

    private SUMUtil() {
    }

    public static synchronized SUMUtil getInstance() {
        if (sumUtil == null) {
            sumUtil = new SUMUtil();
        }
        return sumUtil;
    }

    /** Whether the server's disk has at least the given GB free. */
    public boolean checkDiskSpace(double gb) {
        return new File(PureUtils.rootDir).getUsableSpace() >= gb * 1024 * 1024 * 1024;
    }

    public void createDirs(String dir) {
        new File(dir).mkdirs();
    }

    /** Deletes the files directly in dir. */
    public void deleteFiles(String dir) {
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    f.delete();
                }
            }
        }
    }

    /** The name of the upgrade pack uploaded to SUM_DIR, or null when there is none. */
    public String getPPMName() {
        File[] files = new File(SUMConstants.SUM_DIR).listFiles((d, name) -> name.toLowerCase().endsWith(".ppm"));
        return (files == null || files.length == 0) ? null : files[0].getName();
    }

    /**
     * Starts the update service for the uploaded pack (in SUM_DIR): once the server has stopped it runs the updater
     * (on this server's class path) over the server's root, then starts the server again.
     */
    public void startUpgrade(String ppmName) throws Exception {
        SmartUpdateLogger.getLogger().info("Starting the update service for " + ppmName);
        // The service runs in bin/: the server's class path, as started from elsewhere, is handed to it absolute.
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator)).map(p -> new File(p).getAbsolutePath()).collect(Collectors.joining(File.pathSeparator));
        Process service = new ProcessBuilder(SUMConstants.JAVA_HOME, "-Dserver.dir=" + PureUtils.rootDir, "-cp", classPath, "com.me.opmanager.itomee.fw.sum.SmartUpdateService",
                "-localPort", String.valueOf(NmsUtil.getWebServerPort()), "-isSSLEnabled", "false", "-isProbe", "false",
                "-UpdClassPath", classPath).directory(new File(SUMConstants.BIN_DIR).isDirectory() ? new File(SUMConstants.BIN_DIR) : null).redirectErrorStream(true).start();
        new Thread(() -> {
            try {
                String output = new String(service.getInputStream().readAllBytes());
                int exitValue = service.waitFor();
                if (exitValue != 0) {
                    SmartUpdateLogger.getLogger().severe("The update service for " + ppmName + " exited with " + exitValue + ": " + output);
                }
            } catch (Exception e) {
                SmartUpdateLogger.getLogger().log(Level.SEVERE, "The update service for " + ppmName + " could not be followed", e);
            }
        }).start();
        topBand.setProperty("status", "upgradeStarted");
        topBand.setProperty("ppmName", ppmName);
    }

    /** Each probe (its OpmeeHandler details) with its PPM, status and auto-download setting. */
    public List getProbeInfo() throws Exception {
        Map<Long, Properties> details = new HashMap<Long, Properties>();
        try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT PROBEID, AUTODOWNLOAD, PPMNAME, STATUS FROM ProbeUpgradeDetails"); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Properties p = new Properties();
                p.setProperty("autoDownload", String.valueOf(rs.getBoolean(2)));
                p.setProperty("ppmName", rs.getString(3) == null ? "" : rs.getString(3));
                p.setProperty("status", rs.getString(4) == null ? "" : rs.getString(4));
                details.put(rs.getLong(1), p);
            }
        }
        List gridData = new ArrayList();
        for (Object o : OpmeeHandler.getInstance().getProbeList()) {
            Map probe = new HashMap((Map) o);
            Properties p = details.get(Long.valueOf(String.valueOf(probe.get("PROBEID"))));
            probe.put("autoDownload", p == null ? "true" : p.getProperty("autoDownload"));
            probe.put("ppmName", p == null ? "" : p.getProperty("ppmName"));
            probe.put("status", p == null ? "" : p.getProperty("status"));
            gridData.add(probe);
        }
        return gridData;
    }

    /** Reads the pack waiting in SUM_DIR and the parallel download limit into the top-band details. */
    public void initStatus() throws Exception {
        topBand = new Properties();
        String ppmName = getPPMName();
        topBand.setProperty("ppmName", ppmName == null ? "" : ppmName);
        topBand.setProperty("status", ppmName == null ? "noPPM" : "ppmUploaded");
        String limit = getDownloadLimit();
        if (limit != null) {
            topBand.setProperty("downloadLimit", limit);
        }
    }

    public Properties getTopBandMessage() {
        return topBand;
    }

    private String getDownloadLimit() throws Exception {
        try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT PROPVAL FROM SystemSettings WHERE PROPNAME=?")) {
            ps.setString(1, DOWNLOAD_LIMIT);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** Saves the parallel download limit when given, else the probe's auto-download setting. */
    public boolean saveDetails(String parallelDownloadLimit, long probeID, boolean isAutoDownload) throws Exception {
        Connection c = NmsUtil.relapi.getConnection();
        PreparedStatement ps;
        if (parallelDownloadLimit != null) {
            ps = c.prepareStatement("INSERT INTO SystemSettings (PROPNAME, PROPVAL) VALUES (?, ?) ON CONFLICT (PROPNAME) DO UPDATE SET PROPVAL=EXCLUDED.PROPVAL");
            ps.setString(1, DOWNLOAD_LIMIT);
            ps.setString(2, String.valueOf(Integer.parseInt(parallelDownloadLimit)));
        } else {
            ps = c.prepareStatement("INSERT INTO ProbeUpgradeDetails (PROBEID, AUTODOWNLOAD) VALUES (?, ?) ON CONFLICT (PROBEID) DO UPDATE SET AUTODOWNLOAD=EXCLUDED.AUTODOWNLOAD");
            ps.setLong(1, probeID);
            ps.setBoolean(2, isAutoDownload);
        }
        try {
            return ps.executeUpdate() == 1;
        } finally {
            ps.close();
        }
    }
}
