package com.adventnet.me.opmanager.server.util;

import java.util.List;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;

/**
 * Server helpers: text replacement and the web client's settings.
 */
public class OpManagerUtil {

    private static OpManagerUtil opmUtil = null;
    private Properties uiProps = null;

    private OpManagerUtil() {
    }

    public static synchronized OpManagerUtil getInstance() {
        if (opmUtil == null) {
            opmUtil = new OpManagerUtil();
        }
        return opmUtil;
    }

    // The alarm severities by their OpManager names: Critical, Trouble (Major), Attention (Minor), Warning, Clear, Info.
    public int getCriticalSeverity() {
        return com.adventnet.nms.severity.SeverityInfo.getInstance().getValue("Critical");
    }

    public int getTroubleSeverity() {
        return com.adventnet.nms.severity.SeverityInfo.getInstance().getValue("Major");
    }

    public int getAttentionSeverity() {
        return com.adventnet.nms.severity.SeverityInfo.getInstance().getValue("Minor");
    }

    public int getWarningSeverity() {
        return com.adventnet.nms.severity.SeverityInfo.getInstance().getValue("Warning");
    }

    public int getClearSeverity() {
        return com.adventnet.nms.severity.SeverityInfo.getInstance().getValue("Clear");
    }

    public int getInfoSeverity() {
        return com.adventnet.nms.severity.SeverityInfo.getInstance().getValue("Info");
    }

    /** Replaces every match of the pattern in the text by the replacement, taken literally. */
    public String findAndReplaceAll(String text, String pattern, String replacement) {
        if (text == null) {
            return null;
        }
        return text.replaceAll(pattern, Matcher.quoteReplacement(replacement == null ? "" : replacement));
    }

    /** The web client's settings (conf/uiproperties.conf under the server home), read once. */
    public synchronized Properties getUIProps() {
        if (uiProps == null) {
            uiProps = new Properties();
            File file = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "uiproperties.conf");
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    uiProps.load(in);
                } catch (Exception e) {
                    OpManagerLogger.printErr(4, "OpManagerUtil: cannot read " + file, e);
                }
            }
        }
        return uiProps;
    }

    /** A speed in bits per second in its largest unit, e.g. 1500000 as "1.5 Mbps". */
    public String getFormattedIfSpeed(double speed) {
        String[] units = {"bps", "Kbps", "Mbps", "Gbps", "Tbps"};
        int unit = 0;
        while (Math.abs(speed) >= 1000 && unit < units.length - 1) {
            speed = speed / 1000;
            unit++;
        }
        return com.adventnet.me.opmanager.server.report.ReportUtil.getGraphDecimalFormat(speed) + " " + units[unit];
    }

    public String getFormattedIfSpeed(float speed) {
        return getFormattedIfSpeed((double) speed);
    }

    public String getFormattedIfSpeed(long speed) {
        return getFormattedIfSpeed((double) speed);
    }

    /** Keeps the widget's response in the report cache, dropped when one of the tables it read changes. */
    public void addWidgetIDAssociatedWithTable(Long widgetID, OpmanagerReportCache reportCache, Object response, List tableNames) {
        reportCache.addIdToCache(widgetID, response, tableNames == null ? new java.util.ArrayList<String>() : new java.util.ArrayList<String>(tableNames));
    }

    /**
     * The small icon of a device type: the stored image name when the type has one, else the
     * type's own icon, under the web client's device icon folder.
     */
    public String getTypeSmallIcon(String type, String imageName) {
        String icon = imageName != null && !imageName.trim().equals("") ? imageName.trim() : String.valueOf(type).toLowerCase().replace(' ', '_') + ".png";
        return "/webclient/common/images/deviceicons/small/" + icon;
    }

    /** Deletes the file, or the directory with all it holds; true when nothing is left. */
    public boolean deleteDirectory(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child.getPath());
            }
        }
        return file.delete() || !file.exists();
    }
}
