package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.sms.SMSUtility;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.alertdb.AlertFilterAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.server.recurring.RecurringDBUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Singleton that looks up the notification profiles associated with devices and alerts. Query
 * methods log or print failures and return what they hold at that point instead of throwing.
 */
public class NotificationHandler {

    private TopoAPI topoAPI = null;
    private PollAPI pollAPI = null;
    private AlertAPI alertAPI = null;
    private LogUser notificationLog = LogMgr.getLogUser("NOTIFLOGS");

    private static NotificationHandler notificationHandler;

    private AlertFilterAPI alertFilterAPI = null;
    private Hashtable actions = new Hashtable();

    /**
     * Statement IDs from initPrepareStmt. Every fetchPreparedStatement on one of them must be
     * matched by returnPreparedStatement in a finally block.
     */
    private static int psForProfileIds;
    private static int psForDeviceSpecificProfileIds;
    private static int psToGetAssociatedAgent;
    private static int psToGetAssociatedProfile;
    private static int psToCheckProfile;
    private static int psToCheckProfileName;
    private static int psToGetAutoCreatedProfileName;
    private static int psToGetProfileName;
    private static int psToGetAssocID;

    private final String send_email = "Send Email";
    private final String run_sys_command = "Run System Command";
    private final String run_program = "Run Program";
    private final String send_sms = "Send SMS";
    private final String log_a_ticket = "Log a Ticket";
    private final String send_modem_sms = "Send Modem SMS";
    private final String web_alarm = "Web Alarm";
    private final String run_book = "Run Book";
    private final String send_tweet = "Send Tweet";
    private final String send_syslog = "Send SysLog";
    private final String send_trap = "Send Trap";
    private final String chat = "Chat";
    private final String sdpondemand = "SDPOnDemand";
    private final String webhook = "Webhook";
    private final String log_a_ticket_df = "LogaTicketDynamicFields";

    private Properties profileTableProp = null;
    private final String[] allTableName = {"EMailProfile", "SMSProfile", "ModemSMSProfile", "RunCommandProfile",
            "RunProgramProfile", "LogTicket", "WebAlarmProfile", "TwitterProfile", "RunBookNotification",
            "SYSLOGPROFILE", "TRAPPROFILE", "ChatIntegration", "SDPOnDemandTickets", "NPWebHookMapping",
            "LogaTicketDynamicFields"};
    private String ONE_POLL = "ONE POLL";
    private String ONE_POLL_CLEAR = "ONE-POLL-CLEAR";
    private String THREE_POLL = "THREE POLL";
    private String THREE_POLL_CLEAR = "THREE-POLL-CLEAR";
    private String DEVICE_DOWN = "DEVICE DOWN";
    private String DEVICE_DOWN_CLEAR = "DEVICE-DOWN-CLEAR";
    private final int clearSeverity;

    Map auditOperations = OpManagerServerUtil.auditOperations;

    CriteriaUtil util;
    CriteriaDBUtil dbUtil;

    private ThreadPoolExecutor scheduler;
    private ScheduledThreadPoolExecutor nfaDelayScheduler;
    private boolean isMultiThreadingEnabled = false;

    public static final short NO_PC_ANY = -1;
    public static final short PC_IPSLA = 1;
    public static final short PC_INTF = 2;

    /**
     * Any exception here is only logged and ends setup at that step, so fields assigned after the
     * failing step keep their default values.
     */
    public NotificationHandler() {
        clearSeverity = OpManagerUtil.getInstance().getClearSeverity();
        try {
            if (topoAPI == null) {
                topoAPI = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
            }
            if (pollAPI == null) {
                pollAPI = (PollAPI) OpManagerServerUtil.getAPI("PollAPI");
            }
            if (alertFilterAPI == null) {
                alertFilterAPI = (AlertFilterAPI) NmsUtil.getAPI("AlertFilterAPI");
            }
            if (alertAPI == null) {
                alertAPI = (AlertAPI) NmsUtil.getAPI("AlertAPI");
            }
            profileTableProp = getProfileTableMapping();
            initPrepareStmt();

            util = CriteriaUtil.getInstance();
            dbUtil = CriteriaDBUtil.getInstance();
            // Asynchronous sending uses a pool sized by the NP_EMAIL configuration entry
            String synchronousParam = NmsUtil.getParameter("NOTIFICATION_SEND_EMAIL_SYNCHRONOUS");
            // Only the exact value "false" enables the pooled mode. A missing or different value
            // leaves scheduler null and isMultiThreadingEnabled false.
            if (synchronousParam != null && synchronousParam.equals("false")) {
                // NP_EMAIL must map to an Integer, or the cast throws into the catch below. Both
                // pools get the same size from it.
                scheduler = (ThreadPoolExecutor) Executors.newFixedThreadPool(((Integer) OpmCommonUtil.getInstance().readTheConfFile().get("NP_EMAIL")).intValue());
                nfaDelayScheduler = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(((Integer) OpmCommonUtil.getInstance().readTheConfFile().get("NP_EMAIL")).intValue());
                isMultiThreadingEnabled = true;
            } else {
                // In synchronous mode only the delay scheduler exists, with a single thread.
                nfaDelayScheduler = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
            }

        } catch (Exception e) {
            notificationLog.log("NotificationHandler init "+e.getMessage(), 1);
        }
    }

    /**
     * Registers each statement text once per construction. The static IDs are overwritten if
     * another instance is built.
     */
    private void initPrepareStmt() {
        String stmtGetProfileName = new String("SELECT PROFILENAME FROM NotificationProfile WHERE PROFILEID=?");

        psToGetProfileName = NmsUtil.relapi.getPreparedStatementID(stmtGetProfileName);

        // The != test in WHERE also drops associations with no matching ProfileCriteria row,
        // because a NULL CRITERIANAME never compares as true.
        String stmtGetDeviceSpecificProfileIds = new String("SELECT PROFILEID FROM ProfileAssociation LEFT JOIN ProfileCriteria on ProfileAssociation.CRITERIAID=ProfileCriteria.CRITERIAID WHERE CRITERIANAME != 'GLOBAL' and AGENT=?");

        psForDeviceSpecificProfileIds = NmsUtil.relapi.getPreparedStatementID(stmtGetDeviceSpecificProfileIds);


        String stmtGetProfileId = new String("SELECT PROFILEID FROM ProfileAssociation WHERE AGENT=?");

        psForProfileIds = NmsUtil.relapi.getPreparedStatementID(stmtGetProfileId);

        // COALESCE falls back to the agent name when the node has no DNS name or no Node row
        // exists.
        String stmtGetAssociatedAgent = new String("SELECT AGENT,COALESCE(DNSNAME,AGENT) FROM ProfileAssociation p LEFT JOIN Node n ON p.AGENT=n.NAME WHERE PROFILEID=?");

        psToGetAssociatedAgent = NmsUtil.relapi.getPreparedStatementID(stmtGetAssociatedAgent);

        // Inner joins drop associations whose profile or criteria row is missing. Run Book
        // profiles are excluded.
        String stmtAssoProfile = new String("SELECT PROFILENAME,ACTIONNAME,STATUS, ProfileAssociation.CRITERIAID, AGENT,ProfileAssociation.PROFILEID,ProfileCriteria.CRITERIANAME FROM NotificationProfile, ProfileCriteria,ProfileAssociation WHERE ProfileAssociation.PROFILEID=NotificationProfile.PROFILEID AND ProfileCriteria.CRITERIAID=ProfileAssociation.CRITERIAID AND ACTIONNAME!='Run Book' AND AGENT=?");

        psToGetAssociatedProfile = NmsUtil.relapi.getPreparedStatementID(stmtAssoProfile);

        String stmtToCheckProfile = "select * from ProfileAssociation where AGENT=? AND PROFILEID=?";

        psToCheckProfile = NmsUtil.relapi.getPreparedStatementID(stmtToCheckProfile);

        String stmtToGetAssocID = "select ID from ProfileAssociation where AGENT=?";

        psToGetAssocID = NmsUtil.relapi.getPreparedStatementID(stmtToGetAssocID);

        String stmtToCheckProfileName = "select * from NotificationProfile where PROFILENAME = ?";

        // Descending order puts the greatest matching name, in string order, in the first row.
        String stmtToGetAutoCreatedProfileName = "select PROFILENAME from NotificationProfile where PROFILENAME like ? ORDER BY PROFILENAME DESC";

        psToCheckProfileName = NmsUtil.relapi.getPreparedStatementID(stmtToCheckProfileName);

        psToGetAutoCreatedProfileName = NmsUtil.relapi.getPreparedStatementID(stmtToGetAutoCreatedProfileName);
    }

    /**
     * Synchronized, so concurrent first calls still build only one instance.
     */
    public static synchronized NotificationHandler getInstance() {
        if (notificationHandler == null) {
            notificationHandler = new NotificationHandler();
        }
        return notificationHandler;
    }

    /**
     * A null request yields an empty Properties with no NOTIFICATION entry.
     */
    public Properties getNotifications(Properties reqProps) {
        Properties resProps = new Properties();
        if (reqProps != null) {
            String objName = reqProps.getProperty("ObjectName");
            resProps.put("NOTIFICATION", NotificationUtil.getNotificationProps(objName));
        }
        return resProps;
    }

    public void assignNotifications(Properties reqProps) {
        if (reqProps != null) {
            String objectName = (String) reqProps.get("OBJECT_NAME");
            Hashtable notActions = (Hashtable) reqProps.get("NOTIFICATIONS");
            NotificationUtil.assignNotifications(objectName, notActions);
        }
    }

    /**
     * Returns an empty Vector when nothing matches or the query fails.
     */
    public Vector getAssociatedProfileIds(String objectName) {
        Vector v = new Vector();
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(psForProfileIds);

        ResultSet rs = null;
        try {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, objectName);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            while (rs.next()) {
                v.add(rs.getString(1));
            }
        } catch (Exception e) {
            notificationLog.log("Exception while getting Associated ProfileIds " + e.getMessage(), 1);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return v;
    }

    public Vector getDeviceSpecificProfileIds(String objectName) {
        Vector v = new Vector();
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(psForDeviceSpecificProfileIds);

        ResultSet rs = null;
        try {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, objectName);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            while (rs.next()) {
                v.add(rs.getString(1));
            }
        } catch (Exception e) {
            notificationLog.log("Exception while getting Device specific ProfileIds " + e.getMessage(), 1);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return v;
    }

    /**
     * The ID for this statement is looked up from its text on every call, not cached in a field.
     * Profiles are returned in result order, and skipped rows add nothing.
     */
    public Vector getAssociatedProfile(Alert alert) {
        Vector v = new Vector();
        String prepStmt = "SELECT NotificationProfile.PROFILENAME, NotificationProfile.ACTIONNAME,NotificationProfile.STATUS,ProfileAssociation.ID,ProfileAssociation.CRITERIAID,ProfileAssociation.PROFILEID FROM NotificationProfile,ProfileAssociation WHERE ProfileAssociation.PROFILEID=NotificationProfile.PROFILEID AND ACTIONNAME!='Run Book' AND AGENT=?";
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(NmsUtil.relapi.getPreparedStatementID(prepStmt));
        ResultSet rs = null;
        try {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, alert.getSource());
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            RecurringDBUtil recurUtil = RecurringDBUtil.getInstance();
            while (rs.next()) {
                Properties p = new Properties();
                long assocID = rs.getLong("ID");
                Long profileId = rs.getLong("PROFILEID");
                String actionName = rs.getString("ACTIONNAME");
                String profileName = rs.getString("PROFILENAME");
                // The disabled check comes first. A clear alert therefore still cancels pending
                // recurring and delayed runs for this association and entity before the profile is
                // skipped.
                if (!rs.getBoolean("STATUS")) {
                    String message = "";
                    if (alert.getSeverity() == SeverityInfo.getInstance().getClear()) {
                        recurUtil.removeFromRunnable(assocID, alert.getEntity());
                        message = "and recurring/delay ";
                    }
                    String logMsg = NmsUtil.GetString("webclient.admin.qcw.notif.type") + ": " + NmsUtil.GetString(actionName) + " ," + NmsUtil.GetString("webclient.profileaction.skipreason.disableprofile") + alert.getEntity();
                    new PersistLogs().addNotificationLog(alert.getSource(), profileId, LogVariables.getInstance().info, logMsg, alert.getEntity());
                    notificationLog.log("ProfileName :" + profileName + " has been disabled. So skipping profile " + message + "action for Entity :" + alert.getEntity() + " of Device :" + alert.getSource() + " for this profile. AssociationId:" + assocID, 1);
                    continue;
                }
                // When a delay trigger is configured, the clear is not returned here, so no
                // profile action runs for it through this list.
                if (alert.getSeverity() == SeverityInfo.getInstance().getClear() && recurUtil.isDelayConfigured(assocID, alert.getEntity())) {
                    String logMsg = NmsUtil.GetString("webclient.admin.qcw.notif.type") + ": " + NmsUtil.GetString(actionName) + " ," + NmsUtil.GetString("webclient.profileaction.skipreason.delayconfigured") + alert.getEntity();
                    new PersistLogs().addNotificationLog(alert.getSource(), profileId, LogVariables.getInstance().info, logMsg, alert.getEntity());
                    notificationLog.log("Skipping Notification Profile :" + profileName + " for clear alert (Entity :" + alert.getEntity() + ") of device " + alert.getSource() + " as delay trigger is configured. AssociationId:" + assocID, 1);
                    continue;
                }
                p.setProperty("profileName", profileName);
                p.setProperty("actionName", actionName);
                // All values are stored as strings, for example CRITERIAID 12 becomes "12".
                p.setProperty("criteriaId", rs.getLong("CRITERIAID") + "");
                p.setProperty("profileId", profileId + "");
                v.add(p);
            }
        } catch (Exception e) {
            notificationLog.log("Exception while getting Associated Profile for deivce " + alert.getSource() + " : " + e.getMessage(), 1);
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return v;
    }

    /**
     * Unlike the alert variant, disabled profiles are kept here and reported through "status".
     */
    public Vector getAssociatedProfile(String objectName) {
        Vector v = new Vector();
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(psToGetAssociatedProfile);

        ResultSet rs = null;
        try {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, objectName);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            Map<String, String> profileIdVsGatewayType = SMSUtility.getInstance().getSMSProileIdVsGatewayType();
            while (rs.next()) {
                String profileid = rs.getString("PROFILEID");
                String profileType = rs.getString("ACTIONNAME");
                Properties p = new Properties();
                p.setProperty("profileName", rs.getString("PROFILENAME"));
                p.setProperty("status",rs.getBoolean("STATUS")+"");
                p.setProperty("actionName", rs.getString("ACTIONNAME"));
                p.setProperty("actionDisplayName", NmsUtil.GetString(rs.getString("ACTIONNAME")));
                // Modem SMS uses the gateway type only when the map has an entry. Otherwise it
                // falls through to the final branch and gets the localized action name.
                if ("Send Modem SMS".equalsIgnoreCase(profileType) && profileIdVsGatewayType.get(profileid) != null) {
                    p.setProperty("profileLabel", profileIdVsGatewayType.get(profileid));
                } else if ("Send SMS".equalsIgnoreCase(profileType)) {
                    p.setProperty("profileLabel", NmsUtil.GetString("Send Email based SMS"));
                } else {
                    p.setProperty("profileLabel", NmsUtil.GetString(profileType));
                }
                String image = getImage(getProfileTableName(rs.getString("ACTIONNAME")));
                if (image != null) {
                    p.setProperty("imageUrl", image);
                }
                p.setProperty("criteriaId", rs.getLong("CRITERIAID") + "");
                // Stored as a Boolean, so getProperty("isGlobal") returns null and callers must
                // use get. A null CRITERIANAME throws, ending the loop with the rows collected so
                // far.
                p.put("isGlobal", rs.getString("CRITERIANAME").equalsIgnoreCase("GLOBAL"));
                p.setProperty("profileId", rs.getLong("PROFILEID")+"");
                v.add(p);
            }
        } catch (Exception e) {
            notificationLog.log("Exception while getting Associated Profile for deivce " + objectName + " : " + e.getMessage(), 1);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return v;
    }

    /**
     * Returns null if the query fails before the list is created. Returns an empty list when the
     * device has no associations.
     */
    public List<Long> getProfileAssocIdForDevice(String source) {
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(psToGetAssocID);
        ResultSet rs = null;
        List<Long> assocIdList = null;
        try {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, source);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            assocIdList = new ArrayList<>();
            while (rs.next()) {
                assocIdList.add(rs.getLong("ID"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return assocIdList;
    }

    public List<Long> getProfileAssocIdForProfileIds(String profileIds) {
        return getProfileAssocIdForProfileIds(profileIds, null);
    }

    /**
     * profileIds is a comma-separated list without spaces, for example "3,7" gives [3, 7]. A
     * non-numeric or empty item throws, is printed, and the method returns null.
     */
    public List<Long> getProfileAssocIdForProfileIds(String profileIds, String deviceName) {
        List<Long> assocIdList = null;
        try {
            List<Long> idList = new ArrayList<>();
            for (String profId : profileIds.split(",")) {
                idList.add(Long.parseLong(profId));
            }
            SelectQuery sq = new SelectQueryImpl(new Table("ProfileAssociation"));
            sq.addSelectColumn(new Column("ProfileAssociation", "*"));
            Criteria criteria = new Criteria(new Column("ProfileAssociation", "PROFILEID"), idList.toArray(new Long[idList.size()]), 8);
            // A null deviceName matches associations of every device.
            if (deviceName != null) {
                criteria = criteria.and(new Criteria(new Column("ProfileAssociation", "AGENT"), deviceName, 0));
            }
            sq.setCriteria(criteria);
            DataObject dObj = DataAccess.get(sq);
            // No matching rows gives null, not an empty list.
            if (!dObj.isEmpty()) {
                assocIdList = new ArrayList<>();
                Iterator itr = dObj.getRows("ProfileAssociation");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    assocIdList.add((Long) row.get("ID"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return assocIdList;
    }

    /**
     * Returns null when the table has no image entry. getAssociatedProfile(String) then omits
     * "imageUrl".
     */
    private String getImage(String action) {
        return (String) getProfileImagesMap().get(action);
    }
}
