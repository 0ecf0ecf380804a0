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

    /** A plain number (optional sign, digits, optional decimal part), as a poll expression writes it. */
    public static final java.util.regex.Pattern NUMBERPATTERN = java.util.regex.Pattern.compile("-?\\d+(\\.\\d+)?");

    private static OpManagerUtil opmUtil = null;
    private Properties uiProps = null;

    /** Whether the web client shows a pop-up for each new alarm pushed to it (off unless set). */
    public static boolean isAlertPopupEnabled = false;

    /** Set once the JVM heap settings in the server's JVM configuration were raised after an out-of-memory error. */
    public static Boolean jvmConf = Boolean.FALSE;

    private OpManagerUtil() {
    }

    public static synchronized OpManagerUtil getInstance() {
        if (opmUtil == null) {
            opmUtil = new OpManagerUtil();
        }
        return opmUtil;
    }

    /** Whether a managed object has the name, or its TopoObject the IP address (as NetworkDiscovery.isDeviceExist). */
    public boolean isDeviceExist(String moName, String ipAddress) {
        java.util.ArrayList values = new java.util.ArrayList(java.util.Arrays.asList(moName, ipAddress));
        java.util.ArrayList<Integer> types = new java.util.ArrayList<Integer>(java.util.Arrays.asList(TopoDBUtil.STRING, TopoDBUtil.STRING));
        return TopoDBUtil.getInstance().execAndReturnCount("select count(*) from ManagedObject mo left join TopoObject t on t.NAME=mo.NAME where mo.NAME=? or t.IPADDRESS=?", values, types) > 0;
    }

    /** Where the integrated application monitor (the AppManager plugin) answers: protocol, host and port; empty when none is set. */
    public Properties getAPMInfo() {
        Properties info = new Properties();
        Properties plugin = com.adventnet.me.opmanager.server.api.APIUtil.getInstance().getPluginProps("AppManager");
        if (plugin != null && plugin.getProperty("HOST") != null) {
            info.setProperty("protocol", plugin.getProperty("PROTOCOL", "http"));
            info.setProperty("host", plugin.getProperty("HOST"));
            info.setProperty("port", plugin.getProperty("port"));
        }
        return info;
    }

    /** The vendor name of the device (its vendor ID in VENDORDETAILS), or null. */
    public static String getVendorName(String deviceName) {
        java.sql.PreparedStatement ps = null;
        java.sql.ResultSet rs = null;
        try {
            com.adventnet.nms.topodb.TopoAPI topoAPI = (com.adventnet.nms.topodb.TopoAPI) com.adventnet.nms.util.NmsUtil.getAPI("TopoAPI");
            com.adventnet.nms.topodb.ManagedObject mo = topoAPI.getByName(deviceName);
            if (!(mo instanceof com.adventnet.me.opmanager.topodb.OpManagerObject) || ((com.adventnet.me.opmanager.topodb.OpManagerObject) mo).getVendorID() == null) {
                return null;
            }
            ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("select NAME from VENDORDETAILS where VENDORID=?");
            ps.setLong(1, ((com.adventnet.me.opmanager.topodb.OpManagerObject) mo).getVendorID());
            rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            OpManagerLogger.printErr(4, "OpManagerUtil: cannot read the vendor of " + deviceName, e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return null;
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

    /** A graph or polled-data name in the form its rows store it: the graph tables here keep names as given. */
    public String encodeString(String name) {
        return name;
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

    /**
     * After devices are deleted (deletedCount of them) the licence's managed device and interface
     * counts are read again, and the session is told whether the device count still exceeds the licence.
     */
    public void setOPMLicenseInSession(javax.servlet.http.HttpSession session, int deletedCount) {
        LicenseUtil.getManagedDeviceIntfCount();
        session.setAttribute("ISDEVICE_COUNT_EXCEEDED", String.valueOf(LicenseUtil.ISDEVICE_COUNT_EXCEEDED));
    }

    /** After storage devices are deleted (deletedDiskCount disks): the session gets the storage disks now managed. */
    public void setStorageInSession(javax.servlet.http.HttpSession session, int deletedDiskCount) {
        session.setAttribute("managedDiskCount", String.valueOf(com.me.opmanager.extranet.utils.common.LicenseQueryUtil.getManagedStorageDiskCount()));
    }

    /** The build of the installed server (BuildDetails.CURRENT_BUILD_VERSION); null when not recorded. */
    public String getBuildNumber() {
        return OpManagerDBUtil.getInstance().executeQuery("select CURRENT_BUILD_VERSION from BuildDetails");
    }

    /** The base build the installed one was upgraded from (BuildDetails). */
    public String getBuildVersion() {
        return OpManagerDBUtil.getInstance().executeQuery("select BASE_BUILD_VERSION from BuildDetails");
    }

    /**
     * Mails the message through the primary mail server (mailservername, mailserverport, and
     * mailusername/mailpassword when requiresauth): plain text, or htmlMessage alone for type "HTML",
     * both for "BOTH"; the file at attachmentPath is attached when given. The sender is fromAddress,
     * else the server's fromemailid. Throws when no mail server is set or the mail is not sent.
     */
    public void sendMail(String message, String htmlMessage, String type, String[] ccAddresses, String subject, String[] toAddresses, String fromAddress, String attachmentPath) throws Exception {
        final Properties server = MailServerHandler.getPrimaryMailServer();
        if (server == null || server.getProperty("mailservername") == null) {
            throw new Exception("No mail server is configured");
        }
        sendMail(server, message, htmlMessage, type, ccAddresses, subject, toAddresses, fromAddress, attachmentPath);
    }

    /** As sendMail, through the given mail server (the keys of the primary mail server's settings). */
    public void sendMail(final Properties server, String message, String htmlMessage, String type, String[] ccAddresses, String subject, String[] toAddresses, String fromAddress, String attachmentPath) throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", server.getProperty("mailservername"));
        props.put("mail.smtp.port", server.getProperty("mailserverport", "25"));
        props.put("mail.smtp.connectiontimeout", "30000");
        props.put("mail.smtp.timeout", "30000");
        boolean auth = "true".equals(server.getProperty("requiresauth"));
        props.put("mail.smtp.auth", String.valueOf(auth));
        javax.mail.Session session = javax.mail.Session.getInstance(props, !auth ? null : new javax.mail.Authenticator() {
            protected javax.mail.PasswordAuthentication getPasswordAuthentication() {
                return new javax.mail.PasswordAuthentication(server.getProperty("mailusername"), server.getProperty("mailpassword"));
            }
        });
        javax.mail.internet.MimeMessage mail = new javax.mail.internet.MimeMessage(session);
        String from = fromAddress != null && !fromAddress.trim().equals("") ? fromAddress : server.getProperty("fromemailid");
        if (from != null && !from.trim().equals("")) {
            mail.setFrom(new javax.mail.internet.InternetAddress(from.trim()));
        }
        for (String to : toAddresses) {
            mail.addRecipient(javax.mail.Message.RecipientType.TO, new javax.mail.internet.InternetAddress(to.trim()));
        }
        if (ccAddresses != null) {
            for (String cc : ccAddresses) {
                mail.addRecipient(javax.mail.Message.RecipientType.CC, new javax.mail.internet.InternetAddress(cc.trim()));
            }
        }
        mail.setSubject(subject, "UTF-8");
        javax.mail.internet.MimeMultipart content = new javax.mail.internet.MimeMultipart("mixed");
        javax.mail.internet.MimeBodyPart body = new javax.mail.internet.MimeBodyPart();
        if ("BOTH".equals(type) && htmlMessage != null) {
            javax.mail.internet.MimeMultipart alternative = new javax.mail.internet.MimeMultipart("alternative");
            javax.mail.internet.MimeBodyPart text = new javax.mail.internet.MimeBodyPart();
            text.setText(message, "UTF-8");
            javax.mail.internet.MimeBodyPart html = new javax.mail.internet.MimeBodyPart();
            html.setContent(htmlMessage, "text/html; charset=UTF-8");
            alternative.addBodyPart(text);
            alternative.addBodyPart(html);
            body.setContent(alternative);
        } else if ("HTML".equals(type) && htmlMessage != null) {
            body.setContent(htmlMessage, "text/html; charset=UTF-8");
        } else {
            body.setText(message, "UTF-8");
        }
        content.addBodyPart(body);
        if (attachmentPath != null && !attachmentPath.trim().equals("") && new File(attachmentPath).isFile()) {
            javax.mail.internet.MimeBodyPart attachment = new javax.mail.internet.MimeBodyPart();
            attachment.attachFile(new File(attachmentPath));
            content.addBodyPart(attachment);
        }
        mail.setContent(content);
        javax.mail.Transport.send(mail);
        OpManagerLogger.printLog(3, "OpManagerUtil: mail \"" + subject + "\" sent");
    }

    /** A rate in bits per second as bps, Kbps, Mbps or Gbps with two decimals. */
    public String formatIfSpeed(double bps) {
        String[] units = {"bps", "Kbps", "Mbps", "Gbps"};
        int u = 0;
        while (bps >= 1000 && u < units.length - 1) {
            bps = bps / 1000;
            u++;
        }
        return String.format("%.2f %s", bps, units[u]);
    }

    /** The index of the string in the array, or -1 when it is not there (or the array is null). */
    public int checkStrInArray(String[] array, String str) {
        for (int i = 0; array != null && i < array.length; i++) {
            if (array[i] != null && array[i].equals(str)) {
                return i;
            }
        }
        return -1;
    }

    /** The name of the probe (RegionalServerInfo) with that id; null when it is not known. */
    public String getProbeName(Long probeId) throws Exception {
        try (java.sql.PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("select NAME from RegionalServerInfo where STARTID=?")) {
            ps.setLong(1, probeId);
            java.sql.ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** userName and domainName ("NULL" for none) of the login; empty when there is no such login. */
    public Properties getUserDetails(String userName) throws Exception {
        Properties details = new Properties();
        try (java.sql.PreparedStatement ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getConnection().prepareStatement("select NAME, DOMAINNAME from AaaLogin where NAME=?")) {
            ps.setString(1, userName);
            java.sql.ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                details.setProperty("userName", rs.getString(1));
                String domain = rs.getString(2);
                details.setProperty("domainName", domain == null || domain.equals("-") ? "NULL" : domain);
            }
        }
        return details;
    }

    /** Hides the prompts to add devices once devices have been added. */
    public void handleAddDeviceMsgs() {
        com.adventnet.me.opmanager.message.MessageProvider.getInstance().hideMessageForAction("ADD_DEVICE_ACTION");
    }

    /** Hides the prompts to discover interfaces once interfaces have been added. */
    public void handleInterfaceMsgs() {
        com.adventnet.me.opmanager.message.MessageProvider.getInstance().hideMessageForAction("DISCOVER_INTERFACE_ACTION");
    }

    /** Hands a newly discovered device on to the configuration (NCM) and address (IPAM) modules as asked. */
    public void notifyUpdateToOtherModule(com.adventnet.nms.topodb.TopoObject newMO, boolean addToNCM, boolean addToIPAM) {
        OPMCommonTopoListener.getInstance().addDevicesToOtherModules(newMO, String.valueOf(addToNCM), String.valueOf(addToIPAM));
    }

    /** Whether the server runs on Windows (the Windows-only add-on monitors and run book tasks). */
    public boolean isWinServer() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("win");
    }

    /** The user's name as shown with its domain ("DOMAIN\\user"); the plain name for a local user (no domain, or "-"). */
    public String getUserNameWithDomainName(String userName, String domainName) {
        return (domainName == null || domainName.isEmpty() || "-".equals(domainName) || "null".equalsIgnoreCase(domainName)) ? userName : domainName + "\\" + userName;
    }
}
