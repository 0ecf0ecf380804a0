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
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.service.NTServicesDBUtil;
import com.adventnet.me.opmanager.server.service.ServicesUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.server.FilterAction;
import com.adventnet.nms.server.FilterObject;
import java.util.Enumeration;
import java.util.HashMap;
import com.adventnet.me.opmanager.service.tpiservice.handler.JiraTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.WebhookTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.Webhook;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.WebhookProps;
import com.adventnet.nms.authentication.UserConfigAPI;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.NotificationFilter;
import com.adventnet.me.opmanager.server.NotificationThread;
import com.adventnet.nms.alertdb.AlertActionInformer;
import com.adventnet.me.opmanager.server.SendEmail;
import com.adventnet.nms.eventdb.SendEmailNotification;
import com.adventnet.ds.query.Join;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.WebhookDao;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.persistence.DataAccessException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.StringTokenizer;
import com.adventnet.la.util.nf.FwaAlertUtil;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.server.eventdb.ChatFilter;
import com.adventnet.me.opmanager.server.eventdb.SDPODFilter;
import com.adventnet.me.opmanager.server.eventdb.SendSysLog;
import com.adventnet.me.opmanager.server.eventdb.SendTrap;
import com.adventnet.me.opmanager.server.eventdb.SendTweet;
import com.adventnet.me.opmanager.server.eventdb.WebhookAction;
import com.adventnet.me.opmanager.server.eventdb.servicedesk.LogaTicket;
import com.adventnet.nms.alertdb.FaultMgr;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.me.opmanager.server.FilterCommand;
import com.adventnet.nms.eventdb.SendSMS;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorUtil;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.process.ProcessThresholdEventGenerator;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import java.math.BigDecimal;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;
import com.adventnet.ds.query.QueryConstants;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationHandler {

    /**
     * Service handles looked up once in the constructor. releaseResources sets them back to null,
     * and in this class only alertFilterAPI is read afterwards, by getConfiguredNotifications.
     */
    private TopoAPI topoAPI = null;
    private PollAPI pollAPI = null;
    private AlertAPI alertAPI = null;
    private LogUser notificationLog = LogMgr.getLogUser("NOTIFLOGS");

    /**
     * Lazily created singleton, guarded by the synchronized getInstance. releaseResources clears
     * it, so the next getInstance call builds a fresh handler and registers its statements again.
     */
    private static NotificationHandler notificationHandler;

    private AlertFilterAPI alertFilterAPI = null;
    /**
     * FilterAction objects built by testProfile, keyed by profile name. A second test with the
     * same name replaces the earlier entry, and nothing in this class removes entries.
     */
    private Hashtable actions = new Hashtable();

    /**
     * IDs of statements registered with NmsUtil.relapi in initPrepareStmt. Each lookup fetches a
     * wrapper by ID, binds its parameters and returns the wrapper in a finally block. The fields
     * are static, so constructing another handler registers the statements again and overwrites
     * the IDs for all code that reads them.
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

    /**
     * Action names as stored in NotificationProfile.ACTIONNAME. They are the same literals used as
     * keys in getProfileTableMapping and tested in getProfileTypeID; deleteProfile compares
     * against webhook.
     */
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

    /**
     * Maps each action name to its child-table name. It is built by getProfileTableMapping in the
     * constructor and read by getProfileTableName, and it stays null if an API lookup before it
     * throws.
     */
    private Properties profileTableProp = null;
    /**
     * The fifteen child-table names, the same set as the values of getProfileTableMapping.
     */
    private final String[] allTableName = {"EMailProfile", "SMSProfile", "ModemSMSProfile", "RunCommandProfile",
            "RunProgramProfile", "LogTicket", "WebAlarmProfile", "TwitterProfile", "RunBookNotification",
            "SYSLOGPROFILE", "TRAPPROFILE", "ChatIntegration", "SDPOnDemandTickets", "NPWebHookMapping",
            "LogaTicketDynamicFields"};
    /**
     * Status-poll alarm codes that checkAndNotify compares with equals, so an incoming code must
     * match exactly, spaces and hyphens included.
     */
    private String ONE_POLL = "ONE POLL";
    private String ONE_POLL_CLEAR = "ONE-POLL-CLEAR";
    private String THREE_POLL = "THREE POLL";
    private String THREE_POLL_CLEAR = "THREE-POLL-CLEAR";
    private String DEVICE_DOWN = "DEVICE DOWN";
    private String DEVICE_DOWN_CLEAR = "DEVICE-DOWN-CLEAR";
    /**
     * Clear severity, read once at construction. notify compares against it to let clear alerts
     * bypass the recurring/delay check, while other methods ask SeverityInfo each time.
     */
    private final int clearSeverity;

    /**
     * Shared map from OpManagerServerUtil of audit resource keys to operation IDs, read when
     * building audit entries.
     */
    Map auditOperations = OpManagerServerUtil.auditOperations;

    CriteriaUtil util;
    CriteriaDBUtil dbUtil;

    /**
     * scheduler exists only when asynchronous email is configured, and isMultiThreadingEnabled is
     * set in the same step, so handleSendEmailAction submits to it only when it was created.
     * nfaDelayScheduler is created in both configurations and holds delayed NFA emails.
     */
    private ThreadPoolExecutor scheduler;
    private ScheduledThreadPoolExecutor nfaDelayScheduler;
    private boolean isMultiThreadingEnabled = false;

    /**
     * Monitor filter codes. getOprPagetConst returns PC_IPSLA or NO_PC_ANY, and
     * getProfileFilterCriteria and setAddQueryTable switch on PC_IPSLA and PC_INTF.
     */
    public static final short NO_PC_ANY = -1;
    public static final short PC_IPSLA = 1;
    public static final short PC_INTF = 2;

    /**
     * The final clearSeverity is assigned before the try, so it is set exactly once whatever
     * follows. The rest runs in one try, in this order: APIs, the action-to-table map, statement
     * IDs, criteria helpers and executors. An exception stops at the failing step and is logged,
     * the later fields stay null, and getInstance still returns the object.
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
            // Only the exact text false turns on pooled sending. A missing parameter or any other
            // value keeps email sending inline and gives the NFA delay queue a single thread.
            if (synchronousParam != null && synchronousParam.equals("false")) {
                // Both pools take their size from the NP_EMAIL entry, which must be present and an
                // Integer. Otherwise the cast or the unboxing throws, the catch logs it and
                // neither executor is created.
                scheduler = (ThreadPoolExecutor) Executors.newFixedThreadPool(((Integer) OpmCommonUtil.getInstance().readTheConfFile().get("NP_EMAIL")).intValue());
                nfaDelayScheduler = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(((Integer) OpmCommonUtil.getInstance().readTheConfFile().get("NP_EMAIL")).intValue());
                isMultiThreadingEnabled = true;
            } else {
                nfaDelayScheduler = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
            }

        } catch (Exception e) {
            notificationLog.log("NotificationHandler init "+e.getMessage(), 1);
        }
    }

    /**
     * Registers each SQL text once and keeps the returned ID. The statements take positional
     * parameters, which the lookup methods bind in the order the placeholders appear.
     */
    private void initPrepareStmt() {
        String stmtGetProfileName = new String("SELECT PROFILENAME FROM NotificationProfile WHERE PROFILEID=?");

        psToGetProfileName = NmsUtil.relapi.getPreparedStatementID(stmtGetProfileName);

        // With the LEFT JOIN, an association with no ProfileCriteria row has a NULL criteria name.
        // In SQL, NULL != 'GLOBAL' is not true, so such associations are left out along with the
        // GLOBAL ones.
        String stmtGetDeviceSpecificProfileIds = new String("SELECT PROFILEID FROM ProfileAssociation LEFT JOIN ProfileCriteria on ProfileAssociation.CRITERIAID=ProfileCriteria.CRITERIAID WHERE CRITERIANAME != 'GLOBAL' and AGENT=?");

        psForDeviceSpecificProfileIds = NmsUtil.relapi.getPreparedStatementID(stmtGetDeviceSpecificProfileIds);


        String stmtGetProfileId = new String("SELECT PROFILEID FROM ProfileAssociation WHERE AGENT=?");

        psForProfileIds = NmsUtil.relapi.getPreparedStatementID(stmtGetProfileId);

        // COALESCE supplies the display name: DNSNAME when the Node row has one, otherwise the
        // agent name itself, which also covers the case where no Node row matches.
        String stmtGetAssociatedAgent = new String("SELECT AGENT,COALESCE(DNSNAME,AGENT) FROM ProfileAssociation p LEFT JOIN Node n ON p.AGENT=n.NAME WHERE PROFILEID=?");

        psToGetAssociatedAgent = NmsUtil.relapi.getPreparedStatementID(stmtGetAssociatedAgent);

        // Lists the device's associations with their criteria names but without Run Book profiles.
        // getAssociatedProfile(String) reads these columns by name.
        String stmtAssoProfile = new String("SELECT PROFILENAME,ACTIONNAME,STATUS, ProfileAssociation.CRITERIAID, AGENT,ProfileAssociation.PROFILEID,ProfileCriteria.CRITERIANAME FROM NotificationProfile, ProfileCriteria,ProfileAssociation WHERE ProfileAssociation.PROFILEID=NotificationProfile.PROFILEID AND ProfileCriteria.CRITERIAID=ProfileAssociation.CRITERIAID AND ACTIONNAME!='Run Book' AND AGENT=?");

        psToGetAssociatedProfile = NmsUtil.relapi.getPreparedStatementID(stmtAssoProfile);

        String stmtToCheckProfile = "select * from ProfileAssociation where AGENT=? AND PROFILEID=?";

        psToCheckProfile = NmsUtil.relapi.getPreparedStatementID(stmtToCheckProfile);

        String stmtToGetAssocID = "select ID from ProfileAssociation where AGENT=?";

        psToGetAssocID = NmsUtil.relapi.getPreparedStatementID(stmtToGetAssocID);

        String stmtToCheckProfileName = "select * from NotificationProfile where PROFILENAME = ?";

        // Prefix search for auto-named copies. getAutoCreatedProfileNames appends the % wildcard,
        // and the descending order puts the highest name, in the database's string order, first.
        String stmtToGetAutoCreatedProfileName = "select PROFILENAME from NotificationProfile where PROFILENAME like ? ORDER BY PROFILENAME DESC";

        psToCheckProfileName = NmsUtil.relapi.getPreparedStatementID(stmtToCheckProfileName);

        psToGetAutoCreatedProfileName = NmsUtil.relapi.getPreparedStatementID(stmtToGetAutoCreatedProfileName);
    }

    /**
     * Creates the handler on first use. The constructor swallows its own errors, so a partly
     * initialised handler is still cached and returned.
     */
    public static synchronized NotificationHandler getInstance() {
        if (notificationHandler == null) {
            notificationHandler = new NotificationHandler();
        }
        return notificationHandler;
    }

    /**
     * Returns an empty Properties for a null request. Otherwise the NOTIFICATION key holds what
     * NotificationUtil gives for the ObjectName property.
     */
    public Properties getNotifications(Properties reqProps) {
        Properties resProps = new Properties();
        if (reqProps != null) {
            String objName = reqProps.getProperty("ObjectName");
            resProps.put("NOTIFICATION", NotificationUtil.getNotificationProps(objName));
        }
        return resProps;
    }

    /**
     * Reads OBJECT_NAME and the NOTIFICATIONS table from the request and hands both to
     * NotificationUtil. A null request does nothing.
     */
    public void assignNotifications(Properties reqProps) {
        if (reqProps != null) {
            String objectName = (String) reqProps.get("OBJECT_NAME");
            Hashtable notActions = (Hashtable) reqProps.get("NOTIFICATIONS");
            NotificationUtil.assignNotifications(objectName, notActions);
        }
    }

    /**
     * Returns one PROFILEID string per ProfileAssociation row for the agent, in result order. A
     * query error is logged and whatever was read so far is returned.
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
            // Returning the wrapper in finally hands the pooled statement back even after an
            // error, so later calls can fetch it again by the same ID.
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return v;
    }

    /**
     * Same shape as getAssociatedProfileIds, but only for associations whose criteria are not
     * named GLOBAL.
     */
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
     * Builds the profile list used when an alert arrives for its source device. The statement text
     * is registered on every call rather than kept in a field. Each row is either skipped, with a
     * notification log entry persisted, or returned as Properties holding profileName, actionName,
     * criteriaId and profileId. The association ID is used for recurring-task work but is not
     * returned.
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
                // STATUS false marks a disabled profile. This check comes before the delay check,
                // so for a clear alert on a disabled profile, any pending recurring or delayed
                // task for that association and entity is removed before the row is skipped.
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
                // A clear alert is not passed on when the association has a delay trigger
                // configured for this entity. The check runs only for clear severity.
                if (alert.getSeverity() == SeverityInfo.getInstance().getClear() && recurUtil.isDelayConfigured(assocID, alert.getEntity())) {
                    String logMsg = NmsUtil.GetString("webclient.admin.qcw.notif.type") + ": " + NmsUtil.GetString(actionName) + " ," + NmsUtil.GetString("webclient.profileaction.skipreason.delayconfigured") + alert.getEntity();
                    new PersistLogs().addNotificationLog(alert.getSource(), profileId, LogVariables.getInstance().info, logMsg, alert.getEntity());
                    notificationLog.log("Skipping Notification Profile :" + profileName + " for clear alert (Entity :" + alert.getEntity() + ") of device " + alert.getSource() + " as delay trigger is configured. AssociationId:" + assocID, 1);
                    continue;
                }
                p.setProperty("profileName", profileName);
                p.setProperty("actionName", actionName);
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
     * Lists every association of the device for display, disabled profiles included, with status
     * given as the text true or false. isGlobal is stored with put as a Boolean, so getProperty
     * returns null for it and callers must read it with get.
     */
    public Vector getAssociatedProfile(String objectName) {
        Vector v = new Vector();
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(psToGetAssociatedProfile);

        ResultSet rs = null;
        try {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, objectName);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            // Loaded once before the loop: modem SMS profile IDs mapped to their gateway type
            // names.
            Map<String, String> profileIdVsGatewayType = SMSUtility.getInstance().getSMSProileIdVsGatewayType();
            while (rs.next()) {
                String profileid = rs.getString("PROFILEID");
                String profileType = rs.getString("ACTIONNAME");
                Properties p = new Properties();
                p.setProperty("profileName", rs.getString("PROFILENAME"));
                p.setProperty("status",rs.getBoolean("STATUS")+"");
                p.setProperty("actionName", rs.getString("ACTIONNAME"));
                p.setProperty("actionDisplayName", NmsUtil.GetString(rs.getString("ACTIONNAME")));
                // Label choice: a Send Modem SMS profile whose ID is in the gateway map shows that
                // gateway type, and Send SMS shows the localized Send Email based SMS text. Any
                // other action, or a modem profile without a gateway entry, shows its localized
                // action name.
                if ("Send Modem SMS".equalsIgnoreCase(profileType) && profileIdVsGatewayType.get(profileid) != null) {
                    p.setProperty("profileLabel", profileIdVsGatewayType.get(profileid));
                } else if ("Send SMS".equalsIgnoreCase(profileType)) {
                    p.setProperty("profileLabel", NmsUtil.GetString("Send Email based SMS"));
                } else {
                    p.setProperty("profileLabel", NmsUtil.GetString(profileType));
                }
                // imageUrl is set only for tables present in getProfileImagesMap. An action with
                // no mapped table gives a null table name and so no image.
                String image = getImage(getProfileTableName(rs.getString("ACTIONNAME")));
                if (image != null) {
                    p.setProperty("imageUrl", image);
                }
                p.setProperty("criteriaId", rs.getLong("CRITERIAID") + "");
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
     * Returns all association IDs for the source device. The list is created only after the query
     * has run, so an error before that returns null, while a device with no associations returns
     * an empty list.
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
     * Parses the comma-separated IDs and selects their associations, optionally limited to one
     * device. The input must have no spaces: 3,7 parses both IDs, but in 3, 7 the second part
     * keeps its leading space, Long.parseLong throws, and the method returns null. It also returns
     * null when no row matches, and returns a list only when at least one row does.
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
            if (deviceName != null) {
                criteria = criteria.and(new Criteria(new Column("ProfileAssociation", "AGENT"), deviceName, 0));
            }
            sq.setCriteria(criteria);
            DataObject dObj = DataAccess.get(sq);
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
     * Looks the table name up in a map rebuilt on each call. A null or unknown table gives null.
     */
    private String getImage(String action) {
        return (String) getProfileImagesMap().get(action);
    }

	/**
	 * Handles each filter whose enable criterion is the text false. It collects that filter's
	 * first action's properties, its ACTION criterion and its ALARM_CODE criterion, each keyed by
	 * the action's name, so two filters with the same first action name keep only the later one.
	 * Nothing is added when alertFilterAPI is null.
	 */
	public Properties getConfiguredNotifications(Properties reqProps) {
		Properties resProps = new Properties();
		try {
			FilterObject[] filterList = null;
			if (alertFilterAPI != null) {
				try {
					filterList = alertFilterAPI.getCompleteList();
				} catch (Exception e) {
					notificationLog.log(
							"Exception while getting FilterObject list  : " + e,
							1);
				}
				Properties filterActions = new Properties();
				Properties actionType = new Properties(); // Map for action types
				Properties alarmCode = new Properties(); // Map for alarm code
				// If getCompleteList failed, filterList is still null here. The resulting
				// exception goes to the outer catch, which returns resProps still empty.
				int filterlength = filterList.length;
				for (int count = 0; count < filterlength; count++) {
					Properties filterCriteria = filterList[count].criteria;
					// Every filter's criteria must contain enable. A missing entry throws and ends
					// the whole scan through the outer catch.
					if (((String) filterCriteria.get("enable")).equals("false")) {
						FilterAction[] action = filterList[count].actions;
						filterActions.put(action[0].name, action[0].getProperties());
						actionType.put(action[0].name,
								(String) filterCriteria.get("ACTION")); // ACTIONTYPE
						alarmCode.put(action[0].name,
								(String) filterCriteria.get("ALARM_CODE")); // Alarm Code Critearia
					}
				}
				resProps.put("actions", filterActions);
				resProps.put("actionType", actionType);
				resProps.put("alarmCode", alarmCode);
				resProps.put("SUPPORTED_SERVICES", getSupportedServices());
				// MAILSERVER_PROPS is always an empty table here.
				resProps.put("MAILSERVER_PROPS", new Hashtable());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resProps;
	}

	/**
	 * Maps profile ID to profile name for reports, for one device when a name is given or across
	 * all associations otherwise. A profile associated with several devices appears once, because
	 * the ID is the key. The statement comes from ConnectionPool and is closed in finally, unlike
	 * the relapi wrappers used elsewhere.
	 */
	public Properties getProfileListForReport(String deviceName) {
		Properties returnProps = new Properties();
		PreparedStatement preparedStmt = null;
		ResultSet rs = null;
		try {
			String stmtToGetProfileListForDevice = null;
			if(deviceName != null && !deviceName.equals("")) {
				// The user-specific filter fragment is placed between the join and WHERE exactly
				// as returned, with no separator added. The device name is bound as a parameter.
				stmtToGetProfileListForDevice = "SELECT NotificationProfile.PROFILEID,PROFILENAME FROM NotificationProfile INNER JOIN ProfileAssociation on NotificationProfile.PROFILEID=ProfileAssociation.PROFILEID " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ProfileAssociation.AGENT", APIUtil.getInstance().getUserName()) + "WHERE ACTIONNAME!='Run Book' AND AGENT=?";
				preparedStmt = ConnectionPool.getInstance().getPreparedStatement(stmtToGetProfileListForDevice);
				preparedStmt.setString(1, deviceName);
			} else {
				stmtToGetProfileListForDevice = "SELECT NotificationProfile.PROFILEID,PROFILENAME FROM NotificationProfile INNER JOIN ProfileAssociation on NotificationProfile.PROFILEID=ProfileAssociation.PROFILEID " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ProfileAssociation.AGENT", APIUtil.getInstance().getUserName()) + "WHERE ACTIONNAME!='Run Book'";
				preparedStmt = ConnectionPool.getInstance().getPreparedStatement(stmtToGetProfileListForDevice);
			}
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			while (rs.next()) {
				returnProps.setProperty(rs.getLong("PROFILEID") + "", rs.getString("PROFILENAME"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {if (rs != null) {rs.close();}} catch (Exception ex) {}
			try {if (preparedStmt != null) {preparedStmt.close();}} catch (Exception ex) {}
		}
		return returnProps;
	}

	public Properties getSupportedServices() {
		return ServicesUtil.getInstance().getSupportedServices();
	}

	/**
	 * Seeds SERVICES rule options only when none exist yet, then refreshes the profile rules. Once
	 * any SERVICES option is stored, later calls do nothing.
	 */
	public void updateServicesList() {
		if (checkAndInsertServices("SERVICES")) {
	    		Properties p = getSupportedServices();
			insertServicesList(p);
			// Updating Rules for Profiles
			CriteriaUtil.getInstance().updateRules();
		}
	}

	public void updateNTServicesList() {
		if (checkAndInsertServices("NTSERVICES")) {
			Vector v = new Vector();
			v = NTServicesDBUtil.getInstance().getAllServices();
			insertNTServicesList(v);
			// Updating Rules for Profiles
			CriteriaUtil.getInstance().updateRules();
		}
	}

	public void updateEventLogRules() {
		if (checkAndInsertServices("EVENTLOG")) {
			Vector p = EventLogDBUtil.getInstance().getAllEventLogRuleNameList();
			insertEventLogRules(p);
			// Updating Rules for Profiles
			CriteriaUtil.getInstance().updateRules();
		}
	}

	/**
	 * Returns true when the rule list for the task is null or empty, meaning it should be seeded.
	 * An exception while reading also returns true, so seeding is still attempted.
	 */
	private boolean checkAndInsertServices(String str) {
		boolean flag = true;
		try {
			if (CriteriaUtil.getInstance().getRulesList(str) != null && CriteriaUtil.getInstance().getRulesList(str).size() > 0) {
				flag = false;
			}
		} catch (Exception e) {
			notificationLog.log("Exception while inserting rule " + str + " : " + e, 1);
		}
		return flag;
	}

	/**
	 * Adds one CriteriaOptions row per service key under task SERVICES, in a single add. Unlike
	 * insertNTServicesList, it does not skip values already stored.
	 */
	public void insertServicesList(Properties supportedServices) {
		try {
			DataObject data = DataAccess.constructDataObject();
			Enumeration e = supportedServices.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				Row row = new Row("CriteriaOptions"); // No I18N
				row.set("TASK", "SERVICES"); // No I18N
				row.set("ALARMCODE", key); // No I18N
				data.addRow(row);
			}
			DataAccess.add(data);
		} catch (Exception e) {
			notificationLog.log("Exception while inserting Service List : " + e, 1);
		}
	}

	/**
	 * Adds only NT service names not already among the stored alarm codes, and calls add only when
	 * at least one is new. For example, stored [A, B] and incoming [B, C] adds just C.
	 */
	public void insertNTServicesList(Vector supportedServices) {
		try {
			DataObject data = DataAccess.constructDataObject();
			List existingCriterias = APIDBUtil.getInstance().getAlarmCodeForNTServices();
			OpManagerLogger.printLog(4, "insertNTServicesList"+" - ExistingCriteria(s) in DB->"+ existingCriterias +", EntriesToBeAdded->"+ supportedServices);
			boolean isNewCriteria = false;
			Enumeration e = supportedServices.elements();
			while (e.hasMoreElements()) {
				String newCriteria = (String) e.nextElement();
				if(!existingCriterias.contains(newCriteria)) {
					isNewCriteria = true;
					Row row = new Row("CriteriaOptions"); // No I18N
					row.set("TASK", "NTSERVICES"); // No I18N
					row.set("ALARMCODE", newCriteria); // No I18N
					data.addRow(row);
				}
			}
			if(isNewCriteria) {
				DataAccess.add(data);
			}
		} catch (Exception e) {
			notificationLog.log("Exception while inserting NT Service rule  : " + e, 1);
		}
	}

	/**
	 * Adds one EVENTLOG CriteriaOptions row per rule name in one add, without checking for
	 * existing ones.
	 */
	public void insertEventLogRules(Vector supportedServices) {
		try {
			DataObject data = DataAccess.constructDataObject();
			Enumeration e = supportedServices.elements();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				Row row = new Row("CriteriaOptions"); // No I18N
				row.set("TASK", "EVENTLOG"); // No I18N
				row.set("ALARMCODE", key); // No I18N
				data.addRow(row);
			}
			DataAccess.add(data);
		} catch (Exception e) {
			notificationLog.log("Exception while inserting Event Log rule  : " + e, 1);
		}
	}
	
	/**
	 * @param profileId
	 * @param criteriaId
	 * @param deviceNameList
	 * @return ProfileAssociationID mapped to the device name<assocId, devicename>
	 */
	public Map<Long, String> bulkAssociateProfileToDevices(final long profileId, final String profileName, long criteriaId,
			List<String> deviceNameList, String operation) {
		// Builds all association rows in memory and adds them in one call at the end. Each device
		// gets its own try, so one bad device is marked FAILED in the audit map without stopping
		// the rest. The returned map and the audit statuses are filled while the rows are built,
		// before that single add runs.
		Map<Long, String> assocIdDevMap = new HashMap<>();
		final Map<String, String> auditDeviceList = new HashMap<>();
		String username = null;
		String clientAddress = null;
		try {
			DataObject dataObj = DataAccess.constructDataObject();
			for (String deviceName : deviceNameList) {
				try {
					Row row = new Row("ProfileAssociation"); // No I18N
					row.set("PROFILEID", new Long(profileId)); // No I18N
					row.set("CRITERIAID", new Long(criteriaId)); // No I18N
					row.set("AGENT", deviceName); // No I18N
					// generateValues fills the row's ID now, so the ID can serve as the map key
					// before anything is written.
					DataAccess.generateValues(row);
					dataObj.addRow(row);
					assocIdDevMap.put((Long) row.get("ID"), deviceName);
					// The status text has the form STATUS_millis, for example SUCCESS_12345.
					// addProfileAssocAudit splits it on the underscore, reads the time from the
					// second part and tests the text for SUCCESS.
					auditDeviceList.put(deviceName, "SUCCESS_" + System.currentTimeMillis());
				} catch (Exception ex) {
					notificationLog.log("Exception while associating profile to device " + deviceName + "  : " + ex,
							1);
					auditDeviceList.put(deviceName, "FAILED_" + System.currentTimeMillis());
					ex.printStackTrace();
				}
			}
			// The add is skipped when every device failed, so an empty DataObject is never
			// written.
			if (!dataObj.isEmpty()) {
				DataAccess.add(dataObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!auditDeviceList.isEmpty()) {
				try {
					// The user name and client address are read from the caller's thread-local
					// here, because a ThreadLocal value set on this thread is not visible in the
					// new thread that writes the audit. Without those properties, no audit is
					// written and only a log line records it.
					Properties threadLocalProps = (Properties) APIThreadLocal.get();
					if(threadLocalProps != null) {
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								addProfileAssocAudit(auditDeviceList, profileName, profileId, threadLocalProps .getProperty("USERNAME"), threadLocalProps.getProperty("clientAddress"), getDescriptionForNPAudit(profileName, operation));
							}
						});
						thread.start(); 
					} 
					else {
						notificationLog.log("Audit log failed as threadLocal props is null. Failed to update audit for Notification Profile, profileID" + profileId, 1);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		return assocIdDevMap;
	}

	/**
	 * Picks the success and failure texts by operation. NP_ADD and NP_UPDATE have their own
	 * success messages and anything else uses the generic one; every text starts with the profile
	 * name.
	 */
	private Map<String, String> getDescriptionForNPAudit(String profileName, String operation) {
		Map<String, String> toRet = new HashMap<>();
		switch(operation) {
			case "NP_ADD":
				toRet.put("SUCCESS", profileName + " " + NmsUtil.GetString("webclient.admin.notification.update.adSuccess"));
				toRet.put("FAILURE", profileName + " " + NmsUtil.GetString("webclient.audit.notification.add.failure"));
			break;
			case "NP_UPDATE":
				toRet.put("SUCCESS", profileName + " " + NmsUtil.GetString("webclient.admin.notification.update.modSuccess"));
				toRet.put("FAILURE", profileName + " " + NmsUtil.GetString("webclient.credential.profile.edit.failed")); //No I18N
			break;
			default:
				toRet.put("SUCCESS", profileName + " " + NmsUtil.GetString("webclient.admin.notifprofiles.add.success"));
				toRet.put("FAILURE", profileName + " " + NmsUtil.GetString("webclient.credential.profile.edit.failed")); //No I18N
		}
		return toRet;
	}

	/**
	 * Writes one audit entry per device in a single bulk call. The device's MOID comes from the
	 * profile's device map when present and from MODBUtil otherwise. LEVEL and DESCRIPTION depend
	 * on whether the status text contains SUCCESS.
	 */
	private void addProfileAssocAudit(Map<String, String> auditDeviceList, String profileName, long profileId, String username, String clientAddress, Map<String, String> descriptionMap) {
		try {
			List<Properties> auditPropsList = new ArrayList<>();
			String operationId = auditOperations.get("webclient.audit.associatenotification")+"";
			Map<String, Long> returnMap = APIDBUtil.getInstance().getMoIDDeviceMapForProfile(profileId);
			for (Map.Entry<String, String> auditDevices : auditDeviceList.entrySet()) {
				Properties auditProps = new Properties();
				auditProps.put("OPERATIONID", operationId);
				if (username != null) {
					auditProps.put("USERNAME", username);
				}
				if (clientAddress != null) {
					auditProps.put("CLIENTADDRESS", clientAddress);
				}
				String value = auditDevices.getValue();
				auditProps.put("TIME", value.split("_")[1]);
				String deviceName = auditDevices.getKey();
				Long moID = returnMap.get(deviceName);
				if(moID != null) {
					auditProps.put("MOID", moID+"");
				}
				else {
					auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");
				}
				if (value.contains("SUCCESS")) {
					auditProps.put("DESCRIPTION", descriptionMap.get("SUCCESS"));
					auditProps.put("LEVEL", 3);
				}
				else {
					auditProps.put("DESCRIPTION", descriptionMap.get("FAILURE"));
					auditProps.put("LEVEL", 1);
				}
				auditPropsList.add(auditProps);
			}
			AuditUtil.getInstance().addBulkAuditEntry(auditPropsList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds one association and returns its generated ID, or 0 on failure. The audit entry is
	 * prepared before the try and written in finally, so it is recorded both when the return
	 * succeeds and when the catch runs. Only the catch replaces the success description and level.
	 */
	public long associateProfileToDevice(long profileId, long criteriaId,
			String deviceName, String operation) {
		Properties auditProps = new Properties();
		auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.associatenotification") + "");
		auditProps.put("TIME", System.currentTimeMillis() + "");
		auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");
		try {
			DataObject data = DataAccess.constructDataObject();
			Row row = new Row("ProfileAssociation"); // No I18N
			row.set("PROFILEID", new Long(profileId)); // No I18N
			row.set("CRITERIAID", new Long(criteriaId)); // No I18N
			row.set("AGENT", deviceName); // No I18N
			data.addRow(row);
			// The description is the profile name, a dash, then the operation's message.
			// getProfileName runs another query, and a missing profile puts null at the start of
			// the text.
			String description = getProfileName(profileId) + " - ";
			switch(operation) {
				case "NP_ADD": description += NmsUtil.GetString("webclient.admin.notification.update.adSuccess"); break;
				case "NP_UPDATE": description += NmsUtil.GetString("webclient.admin.notification.update.modSuccess"); break;
				default: description +=  NmsUtil.GetString("webclient.admin.notifprofiles.add.success");
			}
			auditProps.put("DESCRIPTION", description);
			auditProps.put("LEVEL", 3);
			// The ID is read from the DataObject returned by add, which carries the generated key.
			return ((Long) DataAccess.add(data).getFirstValue("ProfileAssociation", "ID")).longValue(); // No I18N
		} catch (Exception e) {
			notificationLog.log("Exception while associating profile to device " + deviceName + "  : " + e, 1);
			auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.notification.add.failure"));
			auditProps.put("LEVEL", 1);
			e.printStackTrace();
		} finally {
			AuditUtil.getInstance().auditEntry(auditProps);
		}
		return 0;
	}

	/**
	 * Rewrites the criteria ID of an existing profile-device association. Returns false when no
	 * such row exists or on any error, including a null result from getAssociatedProfileDO.
	 */
	public boolean updateAssociatedProfileToDevice(long profileId,
			long criteriaId, String deviceName) {
		boolean flag = false;
		try {
			DataObject data = getAssociatedProfileDO(profileId, deviceName);
			Row row = data.getRow("ProfileAssociation"); // No I18N
			if (row != null) {
				// PROFILEID and AGENT are set to the values the row was selected by, so only
				// CRITERIAID can change.
				row.set("PROFILEID", new Long(profileId)); // No I18N
				row.set("CRITERIAID", new Long(criteriaId)); // No I18N
				row.set("AGENT", deviceName); // No I18N
				data.updateRow(row);
				DataAccess.update(data);
				flag = true;
			}
		} catch (Exception e) {
			notificationLog.log("Exception while updating profile to device " + deviceName + "  : " + e, 1);
		}
		return flag;
	}

	/**
	 * Like updateAssociatedProfileToDevice but without a row check: a missing association throws
	 * on the null row, and the method returns 0 instead of the ID.
	 */
	public long updateProfileCriteriaToDevice(long profileId, long criteriaId,
			String deviceName) {
		try {
			DataObject data = getAssociatedProfileDO(profileId, deviceName);
			Row row = data.getRow("ProfileAssociation"); // No I18N
			row.set("CRITERIAID", new Long(criteriaId)); // No I18N
			data.updateRow(row);
			return ((Long) DataAccess.update(data).getFirstValue(
					"ProfileAssociation", "ID")).longValue(); // No I18N
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns null for an action name the mapping does not know.
	 */
	private String getProfileTableName(String actionName) {
		return profileTableProp.getProperty(actionName);
	}

	/**
	 * Returns the mapping of notification action names to their profile
	 * table names.
	 * 
	 * @return Properties profileTableMapping
	 */
	private Properties getProfileTableMapping() {
		// getProfile uses the value to pick which child row to read, and getAssociatedProfile and
		// getMonitoringNotificationList use it to find an image.
		Properties p = new Properties();
		p.setProperty("Send Email", "EMailProfile"); // No I18N
		p.setProperty("Send SMS", "SMSProfile"); // No I18N
		p.setProperty("Send Modem SMS", "ModemSMSProfile"); // No I18N
		p.setProperty("Run Program", "RunProgramProfile"); // No I18N
		p.setProperty("Run System Command", "RunCommandProfile"); // No I18N
		p.setProperty("Log a Ticket", "LogTicket"); // No I18N
		p.setProperty("Web Alarm", "WebAlarmProfile"); // No I18N
		p.setProperty("Send Tweet", "TwitterProfile"); // No I18N
		p.setProperty("Run Book", "RunBookNotification");
		p.setProperty("Send SysLog", "SYSLOGPROFILE"); // No I18N
		p.setProperty("Send Trap", "TRAPPROFILE"); // No I18N
		p.setProperty("Chat", "ChatIntegration");
		p.setProperty("SDPOnDemand", "SDPOnDemandTickets");
		p.setProperty("Webhook", "NPWebHookMapping");
		p.setProperty("LogaTicketDynamicFields", "LogaTicketDynamicFields");
		return p;
	}


	/**
	 * Maps profile ID to action name for every NotificationProfile row. Returns null on error and
	 * an empty result when there are no profiles.
	 */
	public Properties getAllProfileList() {
		try {
			Properties resProp = new Properties();
			DataObject data = DataAccess.get("NotificationProfile", (Criteria) null);
			Iterator itr = data.getRows("NotificationProfile");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				resProp.setProperty(row.get("PROFILEID") + "", (String) row.get("ACTIONNAME"));
			}
			return resProp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the class name from the first ProfileTask row for the action, or null when none
	 * matches. testProfile and testEmailorEmailSMSProfile load that class by reflection.
	 */
	public String getActionClassName(String type) {
		try {
			String resStr = null;
			Criteria idCriteria = new Criteria(new Column("ProfileTask", "ACTIONNAME"), type, 0);
			DataObject data = DataAccess.get("ProfileTask", idCriteria);
			Iterator itr = data.getRows("ProfileTask");
			if (itr.hasNext()) {
				Row row = (Row) itr.next();
				resStr = (String) row.get("CLASSNAME");
			}
			return resStr;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the profile with its related rows through the Profile personality; getProfile,
	 * deleteProfile and updateProfile then navigate the result. The ID is passed as text.
	 */
	public DataObject getProfileDO(long profileID) {
		try {
			Criteria idCriteria = new Criteria(new Column("NotificationProfile", "PROFILEID"), profileID + "", 0);
			return (DataAccess.getForPersonality("Profile", idCriteria));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the name from the last row read, or null when there is no such profile or the query
	 * fails.
	 */
	public String getProfileName(long profileId)
	{
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(psToGetProfileName);
		ResultSet rs = null;
		String profileName = null;
		try
		{
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setLong(1, profileId);
			rs = NmsUtil.relapi.executeQuery(preparedStmt);

			while (rs.next())
			{
				profileName = rs.getString(1);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return profileName;
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{

				}
			}
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return profileName;
	}

	/**
	 * Turns a stored profile back into the Properties shape used by the profile screens, or
	 * returns null when the profile is missing or anything fails. The type case from
	 * getProfileTypeID decides which child-row columns are copied. SDPOnDemand profiles are
	 * reported as type Log a Ticket but are still read through their own case.
	 */
	public Properties getProfile(long profileID) {
		try {
			DataObject data = getProfileDO(profileID);
			if (data == null || (data != null && data.isEmpty()))
				return null;

			Properties notifProp = new Properties();
			notifProp.setProperty("profileID", profileID + "");
			Row row = data.getRow("NotificationProfile");
			String actionName = (String) row.get("ACTIONNAME");
			String profileName = (String) row.get("PROFILENAME");
			notifProp.setProperty("name", profileName);
			if(actionName.equals("SDPOnDemand")){
				notifProp.setProperty("type", "Log a Ticket");
			}else{
			notifProp.setProperty("type", actionName);
			}
			notifProp.setProperty("isTemplate",NotificationUtil.isNotificationTemplate(profileID)+"");
			// The child row of the mapped table under this profile row. For an action with no
			// mapped table, the table name is null.
			Row childRow = data.getRow(getProfileTableName(actionName), row);
			int intCase = getProfileTypeID(actionName);
			switch (intCase) {
			case 1:
				notifProp.setProperty("toAddress", (String) childRow.get("TOADDRESS"));
				notifProp.setProperty("fromAddress", (String) childRow.get("FROMADDRESS"));
				notifProp.setProperty("subject", (String) childRow.get("SUBJECT"));
				notifProp.setProperty("message", (String) childRow.get("MESSAGE"));
				// SMS profiles always report the EMAIL_SMS format rather than a stored column.
				notifProp.setProperty("MAILFORMAT", "EMAIL_SMS");
				break;

			case 2:
				notifProp.setProperty("toAddress", (String) childRow.get("TOADDRESS"));
				notifProp.setProperty("fromAddress", (String) childRow.get("FROMADDRESS"));
				// ccAddress is left out when the stored value is null or empty; getDO stores an
				// empty string when none was given.
				if (childRow.get("CCADDRESS") != null && !((String) childRow.get("CCADDRESS")).equals("")) {
					notifProp.setProperty("ccAddress", (String) childRow.get("CCADDRESS"));
				}
				notifProp.setProperty("message", (String) childRow.get("MESSAGE"));
				notifProp.setProperty("subject", (String) childRow.get("SUBJECT"));
				notifProp.setProperty("MAILFORMAT", (String) childRow.get("MAILFORMAT"));
				break;

			case 3:
				notifProp.setProperty("append", (String) childRow.get("APPEND"));
				notifProp.setProperty("errappend", (String) childRow.get("ERRAPPEND"));
				notifProp.setProperty("sysprogram", (String) childRow.get("COMMAND"));
				notifProp.setProperty("sysarguments", (String) childRow.get("ARGS"));
				// command joins program and arguments with one space, alongside the two separate
				// keys; for example, COMMAND run.sh and ARGS -v give run.sh -v.
				notifProp.setProperty("command",
						(String) childRow.get("COMMAND") + " " + (String) childRow.get("ARGS"));
				notifProp.setProperty("timeout", childRow.get("TIMEOUT") + "");

				break;

			case 4:
				notifProp.setProperty("append", (String) childRow.get("APPEND"));
				notifProp.setProperty("errappend", (String) childRow.get("ERRAPPEND"));
				notifProp.setProperty("command", (String) childRow.get("COMMAND"));
				notifProp.setProperty("timeout", childRow.get("TIMEOUT") + "");
				break;
			case 5:
				// For the one product whose ticket fields are dynamic, each stored field becomes a
				// property named by its KEY, whose value is JSON text holding type and value. Only
				// message and subject are added after that, and the break inside the if leaves the
				// switch. Other products fall through to the fixed ticket columns.
				if (childRow.get("PRODUCTNAME") != null) {
					notifProp.setProperty("productName", (String) childRow.get("PRODUCTNAME"));
				}
				if("JIRA".equals(notifProp.getProperty("productName"))) {
				    Iterator<Row> rows =JiraTPIHandler.getInstance().getDFFields(notifProp.getProperty("profileID"));
				    while (rows.hasNext()) {
				        Row rowJira = (Row) rows.next();
				        String key = (String) rowJira.get("KEY");
				        JSONObject valueObject = new JSONObject();
				        valueObject.put("type", rowJira.get("TYPE"));
				        valueObject.put("value", rowJira.get("VALUE"));
                        notifProp.setProperty(key, valueObject.toString());
                    }
                    notifProp.setProperty("message", (String) childRow.get("MESSAGE"));
                    notifProp.setProperty("subject", (String) childRow.get("SUBJECT"));
				    break;
				}
				notifProp.setProperty("message", (String) childRow.get("MESSAGE"));
				notifProp.setProperty("subject", (String) childRow.get("SUBJECT"));
				notifProp.setProperty("ticketCategory", (String) childRow.get("TICKETCATEGORY"));
				notifProp.setProperty("ticketSubCategory", (String) childRow.get("TICKETSUBCATEGORY"));
				notifProp.setProperty("ticketItem", (String) childRow.get("TICKETITEM"));
				// itemName is always empty.
				notifProp.setProperty("itemName", "");
				notifProp.setProperty("ticketGrpTech",(String) childRow.get("TICKETGROUP"));
				notifProp.setProperty("ticketTechnician",(String) childRow.get("TICKETTECHNICIAN"));
				notifProp.setProperty("ticketPriority",(String) childRow.get("TICKETPRIORITY"));
				if (childRow.get("TICKETCLOSENOTES") != null) {
					notifProp.setProperty("ticketCloseNotes", (String) childRow.get("TICKETCLOSENOTES"));
				}
				if (childRow.get("PRODUCTNAME") != null) {
					notifProp.setProperty("productName", (String) childRow.get("PRODUCTNAME"));
				}
				// The customer, probe and status mappings are added only on an MSP central server,
				// only for the MSP product value, and only when the handler returns a non-empty
				// result.
				if ((childRow.get("PRODUCTNAME") != null) && (childRow.get("PRODUCTNAME").equals("SDPMSPRESTAPI")) && (NmsUtil.isMSPCentral)) {
					Properties properties = SDPTPIHandler.getInstance().getMappedCustomerForProfile(profileID);
					if((properties != null) && (!properties.isEmpty())) {
						notifProp.setProperty("customerId", String.valueOf(properties.getProperty("customerId")));
						notifProp.setProperty("probeId", String.valueOf(properties.getProperty("probeId")));
						notifProp.setProperty("openStatusName", properties.getProperty("openStatusName"));
						notifProp.setProperty("closeStatusName", properties.getProperty("closeStatusName"));
					}
				}
				break;
			case 6:
				notifProp.setProperty("toNumber", (String) childRow.get("MOBILENO"));
				notifProp.setProperty("message", (String) childRow.get("MESSAGE"));
				// The gateway ID is converted to text by concatenation.
				notifProp.setProperty("gatewayTypeId",childRow.get("GATEWAYTYPEID")+"");
				break;
			case 7:
				notifProp.setProperty("soundFile", (String) childRow.get("SOUNDFILE"));
				// User and role IDs come from the mapping rows under this profile row and are
				// stored with put as Long arrays, so getProperty returns null for them. getDO
				// expects the same keys as JSON array text instead.
				Iterator usersItr = data.getRows("WebAlarmProfileUserMapping", row);
				List<Long> selectedUserIds = new ArrayList<Long>();
				while (usersItr.hasNext()) {
					Row user = (Row) usersItr.next();
					long userId = (Long) user.get("USER_ID");
					selectedUserIds.add(userId);
				}
				Iterator rolesItr = data.getRows("WebAlarmProfileRoleMapping", row);
				List<Long> selectedRoleIds = new ArrayList<Long>();
				while (rolesItr.hasNext()) {
					Row role = (Row) rolesItr.next();
					long roleId = (Long) role.get("ROLE_ID");
					selectedRoleIds.add(roleId);
				}
				notifProp.put("selUserIds", selectedUserIds.toArray(new Long[0]));
				notifProp.put("selRoleIds", selectedRoleIds.toArray(new Long[0]));
				break;
			case 8:
				notifProp.setProperty("user", (String) childRow.get("USERNAME"));
				// The user name is read again from the user configuration by ID. A DOMAINNAME of
				// the literal text NULL means no domain; otherwise the name is shown as user,
				// backslash, domain, for example user1 and DOM give user1\DOM. getDO splits that
				// format again.
				String userId = ((Long) childRow.get("USERID")) + "";

				UserConfigAPI userConfigAPI1 = (UserConfigAPI) NmsUtil.getAPI("UserConfigAPI");
				Properties userProps = userConfigAPI1.getUserDetailsForUserId(userId); 
				String domainName = userProps.getProperty("DOMAINNAME");
				if (domainName.equals("NULL")) {
					notifProp.setProperty("user", userProps.getProperty("USERNAME"));
				} else {
					notifProp.setProperty("user", userProps.getProperty("USERNAME") + "\\" + domainName);
				}

				notifProp.setProperty("message", (String) childRow.get("MESSAGE"));
				break;
			case 9:
				// The run book ID is put as stored, without conversion to text.
				notifProp.put("rbID", data.getRow("RunBookNotification", row).get("RBID"));
				break;
			case 10:
				notifProp.put("sysLogHost", (String) childRow.get("DESTINATIONHOST"));
				notifProp.put("sysLogPort", childRow.get("DESTINATIONPORT") + "");
				notifProp.put("facility", childRow.get("FACILITY")+"");
				notifProp.put("severity", childRow.get("SEVERITY")+"");
				notifProp.put("variables", childRow.get("VARIABLES")+"");
				break;
			case 11:
				notifProp.put("peername", (String) childRow.get("DESTINATIONHOST"));
				notifProp.put("trap_port", childRow.get("DESTINATIONPORT")+"");
				notifProp.put("version", childRow.get("VERSION")+"");
				notifProp.put("community", (String) childRow.get("COMMUNITY"));
				notifProp.put("varbind", (String) childRow.get("VARBIND"));
				notifProp.setProperty("credentialId", childRow.get("CREDENTIALID")+"");
				break;
			case 12:
				notifProp.setProperty("subject", (String) childRow.get("SUBJECT"));
				notifProp.setProperty("message", (String) childRow.get("MESSAGE"));
				notifProp.setProperty("receiverid", (String) childRow.get("RECEIVERID"));
				notifProp.setProperty("receivertype", (String) childRow.get("RECEIVERTYPE"));
				notifProp.setProperty("productName", (String) childRow.get("PRODUCTNAME"));
				break;
			case 13:
				notifProp.setProperty("subject", (String) childRow.get("SUBJECT"));
				notifProp.setProperty("message", (String) childRow.get("MESSAGE"));
				notifProp.setProperty("ticketCategory", (String) childRow.get("TICKETCATEGORY"));
				notifProp.setProperty("ticketSubCategory", (String) childRow.get("TICKETSUBCATEGORY"));
				notifProp.setProperty("ticketItem", (String) childRow.get("TICKETITEM"));
				notifProp.setProperty("ticketGroup",(String) childRow.get("TICKETGROUP"));
				notifProp.setProperty("ticketSite",(String) childRow.get("TICKETSITE"));
				notifProp.setProperty("ticketTechnician",(String) childRow.get("TICKETTECHNICIAN"));
				notifProp.setProperty("ticketPriority",(String) childRow.get("TICKETPRIORITY"));
				notifProp.setProperty("ticketUrgency",(String) childRow.get("TICKETURGENCY"));
				notifProp.setProperty("ticketImpact",(String) childRow.get("TICKETIMPACT"));
				notifProp.setProperty("ticketCloseNotes", (String) childRow.get("TICKETCLOSENOTES"));
				notifProp.setProperty("productName", (String) childRow.get("PRODUCTNAME"));
				break;
			case 14:
				// Webhook details live in the webhook store, not in the profile rows; only the ID
				// is read from the mapping row. Properties of type header go to the headers JSON
				// array as key and value, and every other type goes to the custom array with its
				// type kept.
				notifProp.setProperty("Webhookid", childRow.get("WEBHOOKID").toString());
				Webhook webhookData = WebhookTPIHandler.getInstance().getWebhook((Long) childRow.get("WEBHOOKID"));
				notifProp.setProperty("Webhookurl", webhookData.getUrl());
				notifProp.setProperty("Webhookmethodtype", webhookData.getMethodType());
				notifProp.setProperty("Webhooktimeout", String.valueOf(webhookData.getTimeOut()));
				notifProp.setProperty("Webhoookuseragent", webhookData.getUserAgent());
				JSONArray headerList = new JSONArray();
				JSONArray customList = new JSONArray();
				for(WebhookProps prop : webhookData.getWebhookProps()) {
					if(prop.getType().equals("header")) {
						JSONObject headerObj = new JSONObject();
						headerObj.put("key", prop.getKey());
						headerObj.put("value", prop.getValue());
						headerList.put(headerObj);
					} else {
						JSONObject customObj = new JSONObject();
						customObj.put("type", prop.getType());
						customObj.put("key", prop.getKey());
						customObj.put("value", prop.getValue());
						customList.put(customObj);
					}
				}
				notifProp.setProperty("Webhookheaders", headerList.toString());
				notifProp.setProperty("Webhookcustom", customList.toString());
				break;
			default:
				break;
			}
			return notifProp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Maps the action name to the case number shared by getProfile, getDO and
	 * getProfileDOToUpdate. The first eleven names must match exactly, while Chat, SDPOnDemand and
	 * Webhook ignore case, so chat gives 12 but send email gives 0. Unknown names, including
	 * LogaTicketDynamicFields, give 0, which no switch handles.
	 */
	private int getProfileTypeID(String profiletype) {
		int intCase = 0;
		if (profiletype.equals("Send SMS")) {
			intCase = 1;
		} else if (profiletype.equals("Send Email")) {
			intCase = 2;
		} else if (profiletype.equals("Run Program")) {
			intCase = 3;
		} else if (profiletype.equals("Run System Command")) {
			intCase = 4;
		} else if (profiletype.equals("Log a Ticket")) {
			intCase = 5;
		} else if (profiletype.equals("Send Modem SMS")) {
			intCase = 6;
		} else if (profiletype.equals("Web Alarm")) {
			intCase = 7;
		} else if (profiletype.equals("Send Tweet")) {
			intCase = 8;
		} else if (profiletype.equals("Run Book")) {
			intCase = 9;
		} else if (profiletype.equals("Send SysLog")) {
			intCase = 10;
		} else if (profiletype.equals("Send Trap")) {
			intCase = 11;
		} else if (profiletype.equalsIgnoreCase("Chat")) {
			intCase = 12;
		} else if (profiletype.equalsIgnoreCase("SDPOnDemand")) {
			intCase = 13;
		} else if(profiletype.equalsIgnoreCase("Webhook")) {
			intCase = 14;
		}
		return intCase;
	}

	/**
	 * Creates a GLOBAL criteria that enables URL alarms, with URL and THRESHOLD set to all, CLEAR
	 * yes and the rest no, and associates each listed profile with the device under it. Returns
	 * true when at least one association got an ID. Blank entries are skipped after trimming, so
	 * an array of 12, a blank and 15 associates 12 and 15. A non-numeric entry throws and makes
	 * the result false, even if earlier entries were associated.
	 */
	public boolean addURLProfile(String profileIDs[], String deviceName) {
		boolean flag = false;
		try {
			Properties criteriaProp = new Properties();
			criteriaProp.setProperty("STATUSPOLL", "no");
			criteriaProp.setProperty("criteriaName", "GLOBAL");
			criteriaProp.setProperty("devicemissespolls", "no");
			criteriaProp.setProperty("SERVICE", "no");
			criteriaProp.setProperty("WINSERVICE", "no");
			criteriaProp.setProperty("THRESHOLD", "all");
			criteriaProp.setProperty("INTF", "no");
			criteriaProp.setProperty("PROCESSMONITOR", "no");
			criteriaProp.setProperty("TRAP", "no");
			criteriaProp.setProperty("ADMONITOR", "no");
			criteriaProp.setProperty("ADSERVICE", "no");
			criteriaProp.setProperty("EXCHANGEMONITOR", "no");
			criteriaProp.setProperty("EXCHANGESERVICE", "no");
			criteriaProp.setProperty("EVENTLOG", "no");
			criteriaProp.setProperty("SYSLOG", "no");
			criteriaProp.setProperty("CLEAR", "yes");
			criteriaProp.setProperty("URL", "all");
			criteriaProp.setProperty("FILEMONITOR", "no");
			criteriaProp.setProperty("FOLDERMONITOR", "no");
			criteriaProp.setProperty("VIRTUALDEVICEMONITOR", "no");
			criteriaProp.setProperty("PRINTERMONITOR", "no");
			criteriaProp.setProperty("UPSMONITOR", "no");
			criteriaProp.setProperty("SCRIPTMONITOR", "no");
			criteriaProp.setProperty("PROBEDOWN", "no");
			criteriaProp.setProperty("AGENTDOWN", "no");
			criteriaProp.setProperty("HARDWAREMONITOR", "no");
			criteriaProp.setProperty("UCSFAULT", "no");
			criteriaProp.setProperty("STORAGEALARM","no");
			long critId = CriteriaDBUtil.getInstance().addURLCriteria(criteriaProp);

			// addURLCriteria returns -1 when it could not create the criteria, and then nothing is
			// associated.
			if (critId != -1) {
				for (int i = 0; i < profileIDs.length; i++) {
					String profileID = profileIDs[i].trim();
					if (profileID.isEmpty() || profileID.length() <= 0) {
						continue;
					}
					if (associateProfileToDevice(Long.parseLong(profileID), critId, deviceName,
							"NP_ASSOCIATE") != 0) {
						flag = true;
					}
				}
			}
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}



    /**
     * Adds only the parent NotificationProfile row, with no child row and no filter action.
     * Failures propagate to the caller.
     */
    public void addProfile(String profileName, String actionName) throws Exception {
        DataObject dataObj = DataAccess.constructDataObject();
        Row npRow = new Row("NotificationProfile");
        npRow.set("PROFILENAME", profileName);
        npRow.set("ACTIONNAME", actionName);
        dataObj.addRow(npRow);
        dataObj = DataAccess.add(dataObj);
    }

    /**
     * Creates a profile from form properties: the parent row plus the type-specific child rows
     * from getDO, added together. After the add, the MSP mapping is stored when it applies and the
     * filter action is registered with the new ID. That ID is also written back into notifProp as
     * profileID, so the caller's object is changed. Any failure returns false.
     */
    public boolean addProfile(Properties notifProp) {
        boolean flag = true;
        try {
            String profiletype = notifProp.getProperty("profileType");
            DataObject data = DataAccess.constructDataObject();
            Row row = new Row("NotificationProfile");
            row.set("PROFILENAME", notifProp.getProperty("name"));
            row.set("ACTIONNAME", profiletype);
            // getDO returns null when building a child row fails. The next line then throws and
            // nothing is added.
            data = getDO(data, profiletype, notifProp, row);
            data.addRow(row);
            DataObject retDO = DataAccess.add(data);
            // The mapping is written only when productName is present and equals the MSP value on
            // an MSP central server. It uses the parent row held from before the add.
            if (notifProp.containsKey("productName") && notifProp.getProperty("productName") != null && notifProp.getProperty("productName").equals("SDPMSPRESTAPI") && NmsUtil.isMSPCentral) {
                Map<String, String> propsMap = new HashMap<String, String>();
                propsMap.put("customerId", notifProp.getProperty("customerId"));
                propsMap.put("probeId", notifProp.getProperty("probeId"));
                propsMap.put("openStatusName", notifProp.getProperty("openStatusName"));
                propsMap.put("closeStatusName", notifProp.getProperty("closeStatusName"));
                SDPTPIHandler.getInstance().updateSDPMSPNPMapping(propsMap, row);

            }
            Row r = retDO.getRow("NotificationProfile");
            NotificationFilter.getInstance().updateFilterAction(profiletype, r.get("PROFILEID") + "");
            notifProp.setProperty("profileID", r.get("PROFILEID") + "");
        } catch (Exception e) {
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }


    /**
     * Test-sends a profile without saving it. A synthetic alert uses placeholder texts such as
     * $message and $deviceName as its values. The action class comes from ProfileTask for the
     * profileType; it gets the form properties and is cached under the profile name. Returns
     * success when the alert comes back without notes, or the notes text otherwise.
     */
    public String testProfile(Properties prop) {
        String message = null;
        Alert alt = new Alert();
        AlertActionInformer altinfo = new AlertActionInformer();
        Properties p = new Properties();
        String alarmCode = "testCode";
        String msg = "$message";
        String category = "$Category";
        String source = "$deviceName";
        String entity = "test_entity_trap";
        int severity = 3;
        String disName = "$displayName";
        long modTime = System.currentTimeMillis();
        long createTime = System.currentTimeMillis();
        p.setProperty("ALARMCODE", alarmCode);
        p.setProperty("message", msg);
        p.setProperty("category", category);
        p.setProperty("source", source);
        p.setProperty("displayName", disName);
        alt.setProperties(p);
        alt.setModTime(modTime);
        alt.setCreateTime(createTime);
        alt.setSeverity(severity);
        altinfo.setAlert(alt);
        altinfo.setOperation(39);
        String type = prop.getProperty("profileType");
        String profileName = prop.getProperty("name");
        try {
            // If the class lookup or instantiation fails, the error is printed and the cache keeps
            // whatever it held for this name before, which the test then uses.
            String className = getActionClassName(type);
            Class cls = Class.forName(className);
            FilterAction obj = (FilterAction) cls.newInstance();
            obj.setProperties(prop);
            actions.put(profileName, obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NotificationThread thread = null;
        thread = new NotificationThread();
        Alert alert = thread.testNotify(alt, (FilterAction) actions.get(profileName));
        if (alert.getNotes() == null) {
            message = "success";
        } else {
            message = alert.getNotes();
        }
        return (message);
    }

    /**
     * Test-sends an email or email-based SMS profile directly through SendEmailNotification,
     * without NotificationThread. It uses the same synthetic alert, and a blank sender is replaced
     * by the rebranded notification address.
     */
    public String testEmailorEmailSMSProfile(Properties prop) {
        String message = null;
        Alert alt = new Alert();
        AlertActionInformer altinfo = new AlertActionInformer();
        Properties p = new Properties();
        String alarmCode = "testCode";
        String msg = "$message";
        String category = "$Category";
        String source = "$deviceName";
        String entity = "test_entity_trap";
        int severity = 3;
        String disName = "$displayName";
        long modTime = System.currentTimeMillis();
        long createTime = System.currentTimeMillis();
        p.setProperty("ALARMCODE", alarmCode);
        p.setProperty("message", msg);
        p.setProperty("category", category);
        p.setProperty("source", source);
        p.setProperty("displayName", disName);
        alt.setProperties(p);
        alt.setModTime(modTime);
        alt.setCreateTime(createTime);
        alt.setSeverity(severity);
        altinfo.setAlert(alt);
        altinfo.setOperation(39);
        String type = prop.getProperty("profileType");
        String profileName = prop.getProperty("name");
        FilterAction obj = null;
        try {
            String className = getActionClassName(type);
            Class cls = Class.forName(className);
            obj = (FilterAction) cls.newInstance();
            obj.setProperties(prop);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The action class for profileType must be a SendEmail. Otherwise this cast, which is
        // outside the try, throws to the caller.
        SendEmail mailAction = (SendEmail) obj;
        Properties rebrandProps = RebrandingUtil.getInstance().getRebrandProps();
        Properties mailProps = new Properties();
        String fromEMailId = mailAction.getProperties().getProperty("fromAddress");
        // setProperties receives a Properties that holds fromAddress only when the sender had to
        // be defaulted.
        if (fromEMailId == null || fromEMailId.trim().equals("")) {
            fromEMailId = rebrandProps.getProperty("notificationMailId");
            mailProps.setProperty("fromAddress", fromEMailId);
        }
        mailAction.setProperties(mailProps);
        SendEmailNotification sendEmailNotifyObj = new SendEmailNotification(alt, mailAction);
        Alert alert = sendEmailNotifyObj.sendEmail();
        if (alert.getNotes() == null) {
            message = "success";
        } else {
            message = alert.getNotes();
        }

        return (message);
    }


    /**
     * Adds the type-specific child rows for a new profile into data; the caller adds the parent
     * row. Each child row copies PROFILEID from the parent row passed in, which has not been added
     * yet. Run Book and unknown types add nothing, and any exception returns null.
     */
    public DataObject getDO(DataObject data, String profiletype, Properties notifProp, Row row) {
        try {
            Row row1 = null;
            int intCase = getProfileTypeID(profiletype);
            switch (intCase) {
                case 1:
                    row1 = new Row("SMSProfile");
                    row1.set("TOADDRESS", notifProp.getProperty("toAddress"));
                    row1.set("FROMADDRESS", notifProp.getProperty("fromAddress"));
                    row1.set("MESSAGE", notifProp.getProperty("message"));
                    row1.set("SUBJECT", notifProp.getProperty("subject"));
                    row1.set("PROFILEID", row.get("PROFILEID"));
                    data.addRow(row1);
                    break;

                case 2:
                    row1 = new Row("EMailProfile");
                    row1.set("TOADDRESS", notifProp.getProperty("toAddress"));
                    row1.set("FROMADDRESS", notifProp.getProperty("fromAddress"));
                    // ccAddress defaults to an empty string when absent.
                    row1.set("CCADDRESS", notifProp.getProperty("ccAddress", ""));
                    row1.set("SUBJECT", notifProp.getProperty("subject"));
                    row1.set("MESSAGE", notifProp.getProperty("message"));
                    row1.set("MAILFORMAT", notifProp.getProperty("MAILFORMAT"));
                    row1.set("PROFILEID", row.get("PROFILEID"));
                    data.addRow(row1);
                    break;

                case 3:
                    row1 = new Row("RunProgramProfile");
                    // The timeout is fixed for program and command profiles and is not read from
                    // the properties.
                    row1.set("TIMEOUT", new Long(60000));
                    row1.set("APPEND", notifProp.getProperty("append"));
                    row1.set("ERRAPPEND", notifProp.getProperty("errappend"));
                    row1.set("COMMAND", notifProp.getProperty("command"));
                    row1.set("ARGS", notifProp.getProperty("arguments"));
                    row1.set("PROFILEID", row.get("PROFILEID"));
                    data.addRow(row1);
                    break;

                case 4:
                    row1 = new Row("RunCommandProfile");
                    row1.set("APPEND", notifProp.getProperty("append"));
                    row1.set("ERRAPPEND", notifProp.getProperty("errappend"));
                    row1.set("TIMEOUT", new Long(60000));
                    row1.set("COMMAND", notifProp.getProperty("command"));
                    row1.set("PROFILEID", row.get("PROFILEID"));
                    data.addRow(row1);
                    break;
                case 5:
                    // productName must be present here; a missing one throws and getDO returns
                    // null. For the dynamic-field product, every property whose name starts with
                    // JOP_ becomes a LogaTicketDynamicFields row, and LogTicket keeps only
                    // product, subject and message.
                    if (notifProp.getProperty("productName").equals("JIRA")) {
                        Enumeration<String> enums = (Enumeration<String>) notifProp.propertyNames();
                        while (enums.hasMoreElements()) {
                            String key = enums.nextElement();
                            // The length test guards the substring call: a three-letter name would
                            // make substring(0, 4) throw.
                            if (key.length() > 3 && key.substring(0, 4).equals("JOP_")) {
                                String valueObject = notifProp.getProperty(key);
                                // The value must be JSON object text. For example,
                                // {"type":"text","value":"x"} gives TYPE text and VALUE x;
                                // malformed text throws and the whole build returns null.
                                JSONObject valueObj = new JSONObject(valueObject);
                                Row rowJira = new Row("LogaTicketDynamicFields");
                                rowJira.set("PROFILEID", row.get("PROFILEID"));
                                rowJira.set("KEY", key);
                                rowJira.set("TYPE", valueObj.get("type") + "");
                                rowJira.set("VALUE", valueObj.get("value") + "");
                                data.addRow(rowJira);
                            }
                        }
                        row1 = new Row("LogTicket");
                        row1.set("PRODUCTNAME", notifProp.getProperty("productName"));
                        row1.set("SUBJECT", notifProp.getProperty("subject"));
                        row1.set("MESSAGE", notifProp.getProperty("message"));
                        row1.set("PROFILEID", row.get("PROFILEID"));
                        data.addRow(row1);
                        break;
                    } else {
                        row1 = new Row("LogTicket");
                        row1.set("SUBJECT", notifProp.getProperty("subject"));
                        row1.set("MESSAGE", notifProp.getProperty("message"));
                        row1.set("TICKETCATEGORY", notifProp.getProperty("ticketCategory"));
                        row1.set("TICKETSUBCATEGORY", notifProp.getProperty("ticketSubCategory"));
                        row1.set("TICKETITEM", notifProp.getProperty("ticketItem"));
                        row1.set("TICKETGROUP", notifProp.getProperty("ticketGrpTech"));
                        row1.set("TICKETTECHNICIAN", notifProp.getProperty("ticketTechnician"));
                        row1.set("TICKETPRIORITY", notifProp.getProperty("ticketPriority"));
                        row1.set("TICKETCLOSENOTES", notifProp.getProperty("ticketCloseNotes"));
                        row1.set("PRODUCTNAME", notifProp.getProperty("productName"));
                        row1.set("PROFILEID", row.get("PROFILEID"));
                        data.addRow(row1);
                        break;
                    }

                case 6:
                    row1 = new Row("ModemSMSProfile");
                    row1.set("MOBILENO", notifProp.getProperty("toNumber"));
                    row1.set("MESSAGE", notifProp.getProperty("message"));
                    // The gateway is optional, but when present it must parse as an int.
                    String gateway = notifProp.getProperty("gateway");
                    if (gateway != null) {
                        row1.set("GATEWAYTYPEID", Integer.parseInt(gateway));
                    }
                    row1.set("PROFILEID", row.get("PROFILEID"));
                    data.addRow(row1);
                    break;

                case 7:
                    row1 = new Row("WebAlarmProfile");
                    row1.set("SOUNDFILE", notifProp.getProperty("soundFile", ""));
                    row1.set("PROFILEID", row.get("PROFILEID"));
                    data.addRow(row1);
                    // selUserIds and selRoleIds must be JSON array text such as [4,9]; each
                    // element gives one mapping row.
                    JSONArray userIds = new JSONArray((String) notifProp.get("selUserIds"));
                    JSONArray roleIds = new JSONArray((String) notifProp.get("selRoleIds"));
                    for (int index = 0; index < userIds.length(); index++) {
                        Row userRow = new Row("WebAlarmProfileUserMapping");
                        userRow.set("USER_ID", userIds.getLong(index));
                        userRow.set("PROFILEID", row.get("PROFILEID"));
                        data.addRow(userRow);
                    }
                    for (int index = 0; index < roleIds.length(); index++) {
                        Row roleMap = new Row("WebAlarmProfileRoleMapping");
                        roleMap.set("ROLE_ID", roleIds.getLong(index));
                        roleMap.set("PROFILEID", row.get("PROFILEID"));
                        data.addRow(roleMap);
                    }
                    break;
                case 8:
                    String user = notifProp.getProperty("user");
                    UserConfigAPI userConfigAPI1 = (UserConfigAPI) NmsUtil.getAPI("UserConfigAPI");
                    long userId = -1;
                    // A user given as name\domain is split at the last backslash, so a\b\c gives
                    // name a\b and domain c. When there is no backslash, or that lookup returns
                    // -1, the whole text is tried with the domain text NULL.
                    int atSymb = user.lastIndexOf("\\");
                    if (atSymb != -1) {
                        String uName = user.substring(0, atSymb) + "";
                        String domainName = user.substring(atSymb + 1, user.length()) + "";
                        userId = userConfigAPI1.getUserIdForUserName(uName, domainName);
                    }
                    if (userId == -1) {
                        userId = userConfigAPI1.getUserIdForUserName(user, "NULL");
                    }
                    row1 = new Row("TwitterProfile");
                    row1.set("USERID", new Long(userId));
                    row1.set("MESSAGE", notifProp.getProperty("message"));
                    row1.set("PROFILEID", row.get("PROFILEID"));
                    data.addRow(row1);
                    break;

                case 10:
                    row1 = new Row("SYSLOGPROFILE");
                    row1.set("DESTINATIONHOST", notifProp.getProperty("sysLogHost"));
                    // Port, facility and severity must be numeric text; a bad value throws and the
                    // build returns null.
                    row1.set("DESTINATIONPORT", Integer.parseInt(notifProp.getProperty("sysLogPort")));
                    row1.set("FACILITY", Integer.parseInt(notifProp.getProperty("facility")));
                    row1.set("SEVERITY", Integer.parseInt(notifProp.getProperty("severity")));
                    row1.set("VARIABLES", notifProp.getProperty("variables"));
                    row1.set("PROFILEID", row.get("PROFILEID"));
                    data.addRow(row1);
                    break;
                case 11:
                    row1 = new Row("TRAPPROFILE");
                    row1.set("DESTINATIONHOST", notifProp.getProperty("peername"));
                    row1.set("DESTINATIONPORT", Integer.parseInt(notifProp.getProperty("trap_port")));
                    row1.set("VERSION", notifProp.getProperty("version"));
                    if (notifProp.getProperty("community") != null) {
                        row1.set("COMMUNITY", notifProp.getProperty("community"));
                    }
                    row1.set("VARBIND", notifProp.getProperty("varbind"));
                    row1.set("PROFILEID", row.get("PROFILEID"));
                    // credentialId defaults to the text 0.
                    row1.set("CREDENTIALID", notifProp.getProperty("credentialId", "0"));
                    data.addRow(row1);
                    break;
                case 12:
                    row1 = new Row("ChatIntegration");
                    row1.set("PROFILEID", row.get("PROFILEID"));
                    row1.set("PRODUCTNAME", notifProp.getProperty("productName"));
                    row1.set("SUBJECT", notifProp.getProperty("subject"));
                    row1.set("MESSAGE", notifProp.getProperty("message"));
                    // ischannel must be present. true makes the receiver a channel and false a
                    // user; any other text leaves RECEIVERID and RECEIVERTYPE unset.
                    String result = notifProp.getProperty("ischannel");
                    if (result.equalsIgnoreCase("true")) {
                        row1.set("RECEIVERID", notifProp.getProperty("receiverid"));
                        row1.set("RECEIVERTYPE", "channel");
                    } else if (result.equalsIgnoreCase("false")) {
                        row1.set("RECEIVERID", notifProp.getProperty("receiverid"));
                        row1.set("RECEIVERTYPE", "user");
                    }
                    data.addRow(row1);
                    break;

                case 13:
                    row1 = new Row("SDPOnDemandTickets");
                    row1.set("PROFILEID", row.get("PROFILEID"));
                    row1.set("SUBJECT", notifProp.getProperty("subject"));
                    row1.set("MESSAGE", notifProp.getProperty("message"));
                    row1.set("TICKETCATEGORY", notifProp.getProperty("ticketCategory"));
                    row1.set("TICKETSUBCATEGORY", notifProp.getProperty("ticketSubCategory"));
                    row1.set("TICKETITEM", notifProp.getProperty("ticketItem"));
                    row1.set("TICKETGROUP", notifProp.getProperty("ticketGrpTech"));
                    row1.set("TICKETSITE", notifProp.getProperty("ticketSite"));
                    row1.set("TICKETTECHNICIAN", notifProp.getProperty("ticketTechnician"));
                    row1.set("TICKETPRIORITY", notifProp.getProperty("ticketPriority"));
                    row1.set("TICKETURGENCY", notifProp.getProperty("ticketUrgency"));
                    row1.set("TICKETIMPACT", notifProp.getProperty("ticketImpact"));
                    row1.set("TICKETCLOSENOTES", notifProp.getProperty("ticketCloseNotes"));
                    row1.set("PRODUCTNAME", notifProp.getProperty("productName"));
                    data.addRow(row1);
                    break;
                // The webhook is created in the webhook store first, and its returned ID is saved
                // in the mapping row; that store write happens before the profile itself is added.
                // Header entries need key and value, custom entries also need type, and the
                // timeout must parse as an int.
                case 14:
                    row1 = new Row("NPWebHookMapping");
                    row1.set("PROFILEID", row.get("PROFILEID"));
                    String url = notifProp.getProperty("Webhookurl");
                    String methodType = notifProp.getProperty("Webhookmethodtype");
                    String userAgent = notifProp.getProperty("Webhookuseragent");
                    String timeOut = notifProp.getProperty("Webhooktimeout");
                    JSONArray webhookheaders = new JSONArray(notifProp.getProperty("Webhookheaders"));
                    JSONArray Webhookcustoms = new JSONArray(notifProp.getProperty("Webhookcustoms"));
                    List<WebhookProps> props = new ArrayList<>();
                    for (int i = 0; i < webhookheaders.length(); i++) {
                        JSONObject object = webhookheaders.getJSONObject(i);
                        WebhookProps prop = new WebhookProps("header", object.getString("key"), object.getString("value"));
                        props.add(prop);
                    }
                    for (int i = 0; i < Webhookcustoms.length(); i++) {
                        JSONObject object = Webhookcustoms.getJSONObject(i);
                        WebhookProps prop = new WebhookProps(object.getString("type"), object.getString("key"), object.getString("value"));
                        props.add(prop);
                    }
                    Webhook webhook = new Webhook(url, methodType, userAgent, Integer.parseInt(timeOut), props);
                    Webhook retWebHook = WebhookTPIHandler.getInstance().addWebhook(webhook);
                    Long webhookId = retWebHook.getId();
                    row1.set("WEBHOOKID", webhookId);
                    data.addRow(row1);
                    break;
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Removes a template's NotificationTemplateDetails row, its NFA mappings and its filter
     * action, but not the NotificationProfile row; deleteNotificationTemplates does delete the
     * profile. Returns false only when an exception is thrown.
     */
    public boolean deleteNotificationTemplate(long profileID) {
        try {
            DataAccess.delete(new Criteria(new Column("NotificationTemplateDetails", "TEMPLATEID"), Long.valueOf(profileID), 0));
            deleteNotificationTemplateAssociation(new Long[]{profileID});

            NotificationFilter.getInstance().deleteFilterAction(profileID + "");
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }



    
    /**
     * Deletes the templates whose IDs are in profileIds, with their profiles (as the single delete
     * does), and audits each one. Users without admin access can delete only rows they own.
     * Returns true even when nothing matched. Returns false on an exception or a profile not
     * deleted, which can occur after rows were already deleted.
     */
    public boolean deleteNotificationTemplates(String[] profileIds, Long userID, String userName) {
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("NotificationProfile"));
            sqi.addSelectColumn(new Column("NotificationProfile", "PROFILEID"));
            sqi.addSelectColumn(new Column("NotificationProfile", "PROFILENAME"));
            // The join limits results to profiles that have a template details row, matching
            // PROFILEID to TEMPLATEID.
            sqi.addJoin(new Join("NotificationProfile", "NotificationTemplateDetails", new String[]{"PROFILEID"}, new String[]{"TEMPLATEID"}, 2));
            Criteria crit = new Criteria(new Column("NotificationTemplateDetails", "TEMPLATEID"), profileIds, 8);
            // Without admin access, only templates whose USERID is the caller's match.
            if (!ITOMAAAUtil.checkUserPermission(userID, "adminAccess")) {
                crit = crit.and(new Criteria(new Column("NotificationTemplateDetails", "USERID"), userID, 0));
            }
            sqi.setCriteria(crit);
            DataObject notifDO = DataAccess.get(sqi);
            boolean deleted = true;
            if (notifDO != null && !notifDO.isEmpty()) {
                List<Long> templateIdList = new ArrayList<Long>();
                // Deletes the matching template details rows with the same criteria before walking
                // the profiles read above. Those rows were already loaded, so the loop still sees
                // them.
                DataAccess.delete(crit);
                Iterator ite = notifDO.getRows("NotificationProfile");
                while (ite.hasNext()) {
                    Row notifRow = (Row) ite.next();
                    Long profileID = (Long) notifRow.get("PROFILEID");
                    templateIdList.add(profileID);
                    NotificationFilter.getInstance().deleteFilterAction(profileID + "");
                    // deleteProfile sits on the left of the && so it runs for every row; deleted
                    // turns false once any profile fails and stays false.
                    deleted = deleteProfile(profileID) && deleted;
                    String desc = (String) notifRow.get("PROFILENAME") + " - " + NmsUtil.GetString("webclient.admin.notificationtemplate.delete.success");
                    // Each template gets two audit records: a general one with MOID -1 under the
                    // given user name, and a profile-change record for the bulk delete.
                    AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.removenotification"), desc, 3, "-1", userName);
                    NotificationUtil.auditNotificationProfileChanges(profileID, desc, "NP_BULKDELETE", true);
                }
                if (!templateIdList.isEmpty()) {
                    deleteNotificationTemplateAssociation(templateIdList.toArray(new Long[templateIdList.size()]));
                }
            }
            return deleted;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void deleteNotificationTemplateAssociation(Long[] templateIds) {
        NetFlowExtendedUtil.getInstance().deleteNotificationTemplateMappingInNFA(templateIds);
    }

    /**
     * Deletes the profile row; for Webhook profiles, the webhook settings row found through
     * WebhookDao is removed first. A missing profile gives a null row, which throws, and the
     * method returns false.
     */
    public boolean deleteProfile(long profileID) {
        boolean flag = true;
        try {
            DataObject data = getProfileDO(profileID);
            Row row = data.getRow("NotificationProfile");
            if (row.get("ACTIONNAME") != null && !row.get("ACTIONNAME").equals("") && (row.get("ACTIONNAME").equals(webhook))) {
                Long todeleteid = WebhookDao.getInstance().getWebhookID((Long) row.get("PROFILEID"));
                DataAccess.delete(new Criteria(new Column("WebHookSettings", "ID"), todeleteid, 0));
            }
            DataAccess.delete(row);
        } catch (Exception e) {
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Loads the profile, applies the form values, writes the result and registers the filter
     * action again. A null from getProfileDOToUpdate makes the update throw, so the method returns
     * false.
     */
    public boolean updateProfile(Properties notifProp, String profiletype, long profileID) {
        boolean flag = true;
        try {
            DataObject data = getProfileDO(profileID);
            data = getProfileDOToUpdate(data, profiletype, notifProp);
            DataAccess.update(data);
            NotificationFilter.getInstance().updateFilterAction(profiletype, profileID + "");
        } catch (Exception e) {
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Applies form values to an already loaded profile: the parent name and the existing child row
     * for the type case. The log-ticket and web-alarm cases have their own try, so a failure there
     * is printed while the rest of the update still goes ahead. An error anywhere else returns
     * null.
     */
    public DataObject getProfileDOToUpdate(DataObject data, String profiletype, Properties notifProp) {
        try {
            Row notifRow = data.getRow("NotificationProfile");
            notifRow.set("PROFILENAME", notifProp.getProperty("name"));
            data.updateRow(notifRow);
            Row row1 = null;
            int intCase = getProfileTypeID(profiletype);
            switch (intCase) {
                case 1: //for SMS profile type
                    row1 = data.getRow("SMSProfile");
                    row1.set("TOADDRESS", notifProp.getProperty("toAddress"));
                    row1.set("FROMADDRESS", notifProp.getProperty("fromAddress"));
                    row1.set("SUBJECT", notifProp.getProperty("subject"));
                    row1.set("MESSAGE", notifProp.getProperty("message"));
                    data.updateRow(row1);
                    break;

                case 2: //for Email profile type
                    row1 = data.getRow("EMailProfile");
                    row1.set("TOADDRESS", notifProp.getProperty("toAddress"));
                    row1.set("FROMADDRESS", notifProp.getProperty("fromAddress"));
                    row1.set("CCADDRESS", notifProp.getProperty("ccAddress", ""));
                    row1.set("SUBJECT", notifProp.getProperty("subject"));
                    row1.set("MESSAGE", notifProp.getProperty("message"));
                    row1.set("MAILFORMAT", notifProp.getProperty("MAILFORMAT"));
                    data.updateRow(row1);
                    break;

                case 3: //for Run Program profile type
                    row1 = data.getRow("RunProgramProfile");
                    row1.set("TIMEOUT", new Long(60000));
                    row1.set("APPEND", notifProp.getProperty("append"));
                    row1.set("ERRAPPEND", notifProp.getProperty("errappend"));
                    row1.set("COMMAND", notifProp.getProperty("command"));
                    row1.set("ARGS", notifProp.getProperty("arguments"));
                    data.updateRow(row1);
                    break;

                case 4: //for Run Command profile type
                    row1 = data.getRow("RunCommandProfile");
                    row1.set("APPEND", notifProp.getProperty("append"));
                    row1.set("ERRAPPEND", notifProp.getProperty("errappend"));
                    row1.set("TIMEOUT", new Long(60000));
                    row1.set("COMMAND", notifProp.getProperty("command"));
                    data.updateRow(row1);
                    break;

                case 5: //for Log Ticket profile type (JIRA or SDP)
                    try {
                        if (notifProp.getProperty("productName").equals("JIRA")) {
                            // This branch changes the dynamic fields directly in the store,
                            // outside data. It reads the profile ID from the upper-case PROFILEID
                            // key, which the caller must set.
                            JiraTPIHandler.getInstance().deleteDFFields(((String) notifProp.get("PROFILEID")));
                            JiraTPIHandler.getInstance().addDFFields(notifProp);
                            row1 = data.getRow("LogTicket");
                            row1.set("SUBJECT", notifProp.getProperty("subject"));
                            row1.set("MESSAGE", notifProp.getProperty("message"));
                            row1.set("PRODUCTNAME", notifProp.getProperty("productName"));
                            data.updateRow(row1);
                        } else {
                            row1 = data.getRow("LogTicket");
                            row1.set("SUBJECT", notifProp.getProperty("subject"));
                            row1.set("MESSAGE", notifProp.getProperty("message"));
                            row1.set("TICKETCATEGORY", notifProp.getProperty("ticketCategory"));
                            row1.set("TICKETSUBCATEGORY", notifProp.getProperty("ticketSubCategory"));
                            row1.set("TICKETITEM", notifProp.getProperty("ticketItem"));
                            row1.set("TICKETGROUP", notifProp.getProperty("ticketGrpTech"));
                            row1.set("TICKETTECHNICIAN", notifProp.getProperty("ticketTechnician"));
                            row1.set("TICKETPRIORITY", notifProp.getProperty("ticketPriority"));
                            row1.set("TICKETCLOSENOTES", notifProp.getProperty("ticketCloseNotes"));
                            row1.set("PRODUCTNAME", notifProp.getProperty("productName"));
                            data.updateRow(row1);

                            if ((notifProp.getProperty("productName").equals("SDPMSPRESTAPI")) && (NmsUtil.isMSPCentral)) {
                                Map<String, String> propsMap = new HashMap<String, String>();
                                propsMap.put("customerId", notifProp.getProperty("customerId"));
                                propsMap.put("probeId", notifProp.getProperty("probeId"));
                                propsMap.put("openStatusName", notifProp.getProperty("openStatusName"));
                                propsMap.put("closeStatusName", notifProp.getProperty("closeStatusName"));
                                Row row = new Row("OPMSDPMSPLogTicket");
                                // A new OPMSDPMSPLogTicket row carries only the profile ID parsed
                                // from PROFILEID, for the mapping call; it is not added to data.
                                row.set("PROFILEID", Long.valueOf(Long.parseLong((String) notifProp.get("PROFILEID"))));
                                SDPTPIHandler.getInstance().updateSDPMSPNPMapping(propsMap, row);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 6: //for Modem SMS profile type
                    row1 = data.getRow("ModemSMSProfile");
                    row1.set("MOBILENO", notifProp.getProperty("toNumber"));
                    row1.set("MESSAGE", notifProp.getProperty("message"));
                    String gateway = notifProp.getProperty("gateway");
                    if (gateway != null) {
                        row1.set("GATEWAYTYPEID", Integer.parseInt(gateway));
                    }
                    data.updateRow(row1);
                    break;

                case 7: //for Web Alarm profile type
                    try {
                        row1 = data.getRow("WebAlarmProfile");
                        row1.set("SOUNDFILE", notifProp.getProperty("soundFile", ""));
                        data.updateRow(row1);

                        Row row2 = data.getRow("NotificationProfile");
                        Long profileId = (Long) row2.get("PROFILEID");
                        // All user and role mappings for the profile are marked deleted in data
                        // and rebuilt from the submitted arrays, so after the update exactly the
                        // submitted set remains.
                        data.deleteRows("WebAlarmProfileUserMapping", new Criteria(new Column("WebAlarmProfileUserMapping", "PROFILEID"), profileId, 0));
                        data.deleteRows("WebAlarmProfileRoleMapping", new Criteria(new Column("WebAlarmProfileRoleMapping", "PROFILEID"), profileId, 0));

                        JSONArray userIds = new JSONArray((String) notifProp.get("selUserIds"));
                        JSONArray roleIds = new JSONArray((String) notifProp.get("selRoleIds"));

                        for (int index = 0; index < userIds.length(); index++) {
                            Row userRow = new Row("WebAlarmProfileUserMapping");
                            userRow.set("USER_ID", Long.valueOf(userIds.getLong(index)));
                            userRow.set("PROFILEID", profileId);
                            data.addRow(userRow);
                        }

                        for (int index = 0; index < roleIds.length(); index++) {
                            Row roleMap = new Row("WebAlarmProfileRoleMapping");
                            roleMap.set("ROLE_ID", Long.valueOf(roleIds.getLong(index)));
                            roleMap.set("PROFILEID", profileId);
                            data.addRow(roleMap);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 8: //for Twitter profile type
                    UserConfigAPI userConfigAPI = (UserConfigAPI) NmsUtil.getAPI("UserConfigAPI");
                    String user = notifProp.getProperty("user");
                    long userId = -1L;
                    int atSymb = user.lastIndexOf("\\");
                    if (atSymb != -1) {
                        String uName = user.substring(0, atSymb) + "";
                        String domainName = user.substring(atSymb + 1, user.length()) + "";
                        userId = userConfigAPI.getUserIdForUserName(uName, domainName);
                    }
                    if (userId == -1) {
                        userId = userConfigAPI.getUserIdForUserName(user, "NULL");
                    }
                    row1 = data.getRow("TwitterProfile");
                    row1.set("USERID", new Long(userId));
                    row1.set("MESSAGE", notifProp.getProperty("message"));
                    data.updateRow(row1);
                    break;

                case 10: //for SysLog Profile type
                    row1 = data.getRow("SYSLOGPROFILE");
                    row1.set("DESTINATIONHOST", notifProp.getProperty("sysLogHost"));
                    row1.set("DESTINATIONPORT", new Integer(notifProp.getProperty("sysLogPort")));
                    row1.set("FACILITY", new Integer(notifProp.getProperty("facility")));
                    row1.set("SEVERITY", new Integer(notifProp.getProperty("severity")));
                    row1.set("VARIABLES", notifProp.getProperty("variables"));
                    data.updateRow(row1);
                    break;

                case 11: //for SNMP Trap Profile type
                    row1 = data.getRow("TRAPPROFILE");
                    row1.set("DESTINATIONHOST", notifProp.getProperty("peername"));
                    row1.set("DESTINATIONPORT", new Integer(notifProp.getProperty("trap_port")));
                    row1.set("VERSION", notifProp.getProperty("version"));
                    if (notifProp.getProperty("community") != null) {
                        row1.set("COMMUNITY", notifProp.getProperty("community"));
                    }
                    row1.set("VARBIND", notifProp.getProperty("varbind"));
                    row1.set("CREDENTIALID", notifProp.getProperty("credentialId", "0"));
                    data.updateRow(row1);
                    break;
                case 12: //for Chat Profile type
                    row1 = data.getRow("ChatIntegration");
                    row1.set("SUBJECT", notifProp.getProperty("subject"));
                    row1.set("MESSAGE", notifProp.getProperty("message"));
                    row1.set("PRODUCTNAME", notifProp.getProperty("productName"));
                    String result = notifProp.getProperty("ischannel");
                    if (result.equalsIgnoreCase("true")) {
                        row1.set("RECEIVERID", notifProp.getProperty("receiverid"));
                        row1.set("RECEIVERTYPE", "channel");
                    } else if (result.equalsIgnoreCase("false")) {
                        row1.set("RECEIVERID", notifProp.getProperty("receiverid"));
                        row1.set("RECEIVERTYPE", "user");
                    }
                    data.updateRow(row1);
                    break;

                case 13: //for SDP(On Demand) profile type
                    row1 = data.getRow("SDPOnDemandTickets");
                    row1.set("SUBJECT", notifProp.getProperty("subject"));
                    row1.set("MESSAGE", notifProp.getProperty("message"));
                    row1.set("TICKETCATEGORY", notifProp.getProperty("ticketCategory"));
                    row1.set("TICKETSUBCATEGORY", notifProp.getProperty("ticketSubCategory"));
                    row1.set("TICKETITEM", notifProp.getProperty("ticketItem"));
                    row1.set("TICKETGROUP", notifProp.getProperty("ticketGrpTech"));
                    row1.set("TICKETSITE", notifProp.getProperty("ticketSite"));
                    row1.set("TICKETTECHNICIAN", notifProp.getProperty("ticketTechnician"));
                    row1.set("TICKETPRIORITY", notifProp.getProperty("ticketPriority"));
                    row1.set("TICKETURGENCY", notifProp.getProperty("ticketUrgency"));
                    row1.set("TICKETIMPACT", notifProp.getProperty("ticketImpact"));
                    row1.set("TICKETCLOSENOTES", notifProp.getProperty("ticketCloseNotes"));
                    row1.set("PRODUCTNAME", notifProp.getProperty("productName"));
                    data.updateRow(row1);
                    break;
                case 14: //for Webhook profile type
                    // The webhook record is updated in its own store under the ID from the mapping
                    // row. The mapping row itself is marked as updated without changes.
                    row1 = data.getRow("NPWebHookMapping");
                    String webhookId = String.valueOf(row1.get("WEBHOOKID"));
                    String url = notifProp.getProperty("Webhookurl");
                    String methodType = notifProp.getProperty("Webhookmethodtype");
                    String userAgent = notifProp.getProperty("Webhookuseragent");
                    String timeOut = notifProp.getProperty("Webhooktimeout");
                    JSONArray webhookheaders = new JSONArray(notifProp.getProperty("Webhookheaders"));
                    JSONArray Webhookcustoms = new JSONArray(notifProp.getProperty("Webhookcustoms"));
                    List<WebhookProps> props = new ArrayList<>();
                    for (int i = 0; i < webhookheaders.length(); i++) {
                        JSONObject object = webhookheaders.getJSONObject(i);
                        WebhookProps prop = new WebhookProps("header", object.getString("key"), object.getString("value"));
                        props.add(prop);
                    }
                    for (int i = 0; i < Webhookcustoms.length(); i++) {
                        JSONObject object = Webhookcustoms.getJSONObject(i);
                        WebhookProps prop = new WebhookProps(object.getString("type"), object.getString("key"), object.getString("value"));
                        props.add(prop);
                    }
                    Webhook webhook = new Webhook(Long.valueOf(Long.parseLong(webhookId)), url, methodType, userAgent, Integer.parseInt(timeOut), props);
                    WebhookTPIHandler.getInstance().updateWebhook(webhook);

                    data.updateRow(row1);
                    break;
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This method is used to delete all the associated profiles for the deviceNames
     * present in the deviceList
     *
     * @param deviceList
     * @param profileId
     * @return Properties
     * @see Properties
     */
    public Properties deleteAssociatedProfiles(String[] deviceList, long profileId) {
        // The URL list is read once before the loop and used to label each entry as URL or Device.
        // Each device is handled on its own, so one failed removal only gives that entry the
        // failure icon and message.
        Properties resProps = new Properties();
        DeviceDetailsUtil deviceDetailsUtil = new DeviceDetailsUtil();
        Vector urlVec = deviceDetailsUtil.getURLs();

        try {

            for (int i = 0; i < deviceList.length; i++) {
                String deviceName = deviceList[i];
                String dispName = OpManagerDBUtil.getInstance().getDisplayName(deviceName);
                String type = "";
                if (urlVec.contains(deviceName)) {
                    type = "URL";
                } else {
                    type = "Device";
                }
                Properties prop = new Properties();
                prop.setProperty("displayName", dispName);
                prop.setProperty("type", type);

                if (deleteAssociatedProfile(profileId, deviceName)) {
                    prop.setProperty("imageIcon", "/webclient/devices/images/status5.gif");
                    prop.setProperty("message", com.adventnet.nms.util.NmsUtil.GetString("webclient.admin.associateprofiles.remove"));
                } else {
                    prop.setProperty("imageIcon", "/webclient/devices/images/status1.gif");
                    prop.setProperty("message", "unable to remove the profile");
                }
                resProps.put(deviceName, prop);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resProps;
    }

    /**
     * This method deletes all the AssociatedProfile for the particular
     * <code>deviceName</code>
     *
     * @param deviceName
     * @return boolean
     */
    public boolean deleteAssociatedProfile(String deviceName) {
        // Deletes every association of the device at once. Unlike the profile-and-device overload,
        // it neither clears recurring tasks nor writes an audit entry.
        boolean flag = false;
        try {
            DataAccess.delete(new Criteria(new Column("ProfileAssociation", "AGENT"), deviceName, 0));
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }


    
    
    
	public boolean deleteAssociatedProfile(long profileId, String deviceName)
    {
		// Removes one association, clears its entry in the recurring runnable cache and audits the
		// outcome. The audit entry is written in finally either way. A missing association throws
		// on the null row, so the failure description is recorded and false is returned.
		boolean flag = false;
    	String desc = null;
    	Properties auditProps = new Properties();
		auditProps.put("OPERATIONID", (Object)auditOperations.get("webclient.audit.removenotification")+"");
		auditProps.put("TIME", System.currentTimeMillis()+"");
		auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName)+"");
    	
        try {
        	
        	DataObject data = getAssociatedProfileDO(profileId,deviceName);
        	Row row = data.getRow("ProfileAssociation");
        	// The ID is taken before the delete because it is needed afterwards to clear the
        	// recurring cache.
        	Long assocId = ((Long) row.get("ID")).longValue();
        	DataAccess.delete(row);
        	// Runs only after a successful delete, so a failed delete leaves the cache entry in
        	// place.
        	RecurringDBUtil.getInstance().removeFromRunnableCache_qcw(assocId,deviceName);
        	
        	flag = true;
        	
        	desc = NmsUtil.GetString("webclient.snapshot.profileremoved")+" - "+getProfileName(profileId);

			auditProps.put("DESCRIPTION", desc);
			auditProps.put("LEVEL", 3);
			
        } catch (Exception e) {
        	
        	desc = NmsUtil.GetString("webclient.audit.notification.remove.failure");

			auditProps.put("DESCRIPTION", desc);
			auditProps.put("LEVEL", 1);
			
            e.printStackTrace();
            
		} finally {

			AuditUtil.getInstance().auditEntry(auditProps);
		}
        
        
        return flag;
    }

    public void deleteAssociatedProfileDevicesList(String[] deviceList)
    {
        try
        {
            // 8 = IN: match any of the given agents
            Criteria criteria = new Criteria(new Column("ProfileAssociation", "AGENT"), deviceList, 8);
            
            // delete the matching ProfileAssociation rows
            DataAccess.delete(criteria);

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Returns all ProfileAssociation rows for the device, or null on error.
	 */
	public DataObject getAssociatedProfileDO(String deviceName) {
		try
		{
			Criteria criteria = new Criteria(new Column("ProfileAssociation", "AGENT"), deviceName, 0);

			DataObject dObj = DataAccess.get("ProfileAssociation", criteria);
			return dObj;
		}
		catch(Exception e)
		{
			e.printStackTrace();			
		}
		return null;
	}
	
	/**
	 * Returns the association rows matching both the profile ID, compared as text, and the device;
	 * null on error.
	 */
	public DataObject getAssociatedProfileDO(long profileID,String deviceName){
		
		 try {
			 	Criteria c1 = new Criteria(new Column("ProfileAssociation", "PROFILEID"), profileID+"", 0);
		    	Criteria c2 = new Criteria(new Column("ProfileAssociation", "AGENT"), deviceName, 0);
		    	DataObject dObj1 = DataAccess.get("ProfileAssociation",c1.and(c2));
		    	return dObj1;
			 
		 } catch (Exception e) {
			e.printStackTrace();
			return null;
		  }
	}

    /**
     * True when at least one association joins this profile and device; false when none does or on
     * error.
     */
    public boolean checkProfile(long profileId, String deviceName) {
    	
    	boolean flag = false;
    	PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(psToCheckProfile);
    	ResultSet rs = null;
    	
    	try {
    		PreparedStatement preparedStmt = ps.getPreparedStatement();
    		preparedStmt.setString(1, deviceName);
    		preparedStmt.setLong(2, profileId);
    		
    		rs = NmsUtil.relapi.executeQuery(preparedStmt);
    		
    		if(rs.next()){
    			flag = true;
    		}	
    	} catch (Exception e) {
			e.printStackTrace();
		} finally {
			
			try {
				if(rs != null) {rs.close();}
			} catch (Exception err) {}
			
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
    	
		return flag;
	}
    
    /**
     * Returns the ID of the first profile with exactly this name, or 0 when there is none or on
     * error.
     */
    public long getProfileID(String profileName) {
    	
    	PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(psToCheckProfileName);
    	ResultSet rs = null;
    	long profileID = 0;
    	
    	try {
    		PreparedStatement preparedStmt = ps.getPreparedStatement();
    		preparedStmt.setString(1, profileName);
    		
    		rs = NmsUtil.relapi.executeQuery(preparedStmt);

    		if(rs.next()){
    			profileID = rs.getLong("PROFILEID");
    		}
    	} catch(Exception e) {
			e.printStackTrace();
		} finally {
			
			try {
				if(rs != null) {rs.close();}
			} catch (Exception err) {}
			
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
    	
		return profileID;
	}
    
	/**
	 * True when a profile with exactly this name exists.
	 */
	public boolean checkProfile(String profileName) {
    	
    	PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(psToCheckProfileName);
    	ResultSet rs = null;
    	boolean flag = false;
    	
    	try {
    		PreparedStatement preparedStmt = ps.getPreparedStatement();
    		preparedStmt.setString(1, profileName);
    		
    		rs = NmsUtil.relapi.executeQuery(preparedStmt);
    		
    		if(rs.next()){
    			flag = true;
    		}
    	} catch (Exception e) {
			e.printStackTrace();
		} finally {
			
			try {
				if(rs != null) {rs.close();}
			} catch (Exception err) {}
			
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
    	
		return flag; 
	}

    public List<String> getAutoCreatedProfileNames(String profileName) {
    	
    	PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(psToGetAutoCreatedProfileName);
    	ResultSet rs = null;
    	List<String> toRet = new ArrayList<String>();
    	
    	try {
    		
    		PreparedStatement preparedStmt = ps.getPreparedStatement();
    		// The name is used as a LIKE prefix, so % and _ inside it also act as wildcards; for
    		// Mail, the results include Mail, Mail_1 and Mailer.
    		preparedStmt.setString(1, profileName+"%");

    		rs = NmsUtil.relapi.executeQuery(preparedStmt);
    
    		while(rs.next()){
    			toRet.add(rs.getString(1));
    		}
    	} catch (Exception e) {
			e.printStackTrace();
		} finally {
			
			try {
				if(rs != null) {rs.close();}
			} catch (Exception err) {}
			
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
    	
		return toRet;
	}
    
    



	/**
	 * Returns two vectors aligned by index: device names and their display names from
	 * psToGetAssociatedAgent. The keys are put only after the loop, so an error leaves the table
	 * empty.
	 */
	public Hashtable getAllDevices(long profileId){
		Hashtable hTable = new Hashtable();
		Vector vDevices = new Vector();
		Vector vDisplay = new Vector();
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(psToGetAssociatedAgent);
		ResultSet rs = null;

		try {
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setLong(1, profileId);

			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			while(rs.next()){

				vDevices.add(rs.getString(1));
				vDisplay.add(rs.getString(2));
			}
			hTable.put("deviceNames", vDevices);
			hTable.put("deviceDisplayNames", vDisplay);
		}catch (Exception e) {
			e.printStackTrace();
		} finally{

			try{
				if(rs != null){rs.close();}
			}catch(Exception err){}

			NmsUtil.relapi.returnPreparedStatement(ps);
		}

		return hTable;
	}
    
	/**
	 * Fills an existing time-window row from the properties without writing it. A blank or missing
	 * start becomes 00:00, and a blank or missing end becomes 23:59. selectedDays must be a
	 * Boolean array of at least seven entries, Sunday first; a shorter one throws.
	 */
	public void updateTimeWindowToProfile(Row row,Properties timeWindowProps) throws DataAccessException{

		String startTime = timeWindowProps.getProperty("startTime");
		String endTime = timeWindowProps.getProperty("endTime");

		row.set("ID",timeWindowProps.get("id"));

		row.set("STARTTIME",(startTime!=null && !startTime.equals(""))?startTime:"00:00");
		row.set("ENDTIME",(endTime!=null && !endTime.equals(""))?endTime:"23:59");

		Boolean[] selectedDays = (Boolean[])(Boolean[])timeWindowProps.get("selectedDays");

		row.set("SUNDAY",selectedDays[0]);
		row.set("MONDAY",selectedDays[1]);
		row.set("TUESDAY",selectedDays[2]);
		row.set("WEDNESDAY",selectedDays[3]);
		row.set("THURSDAY",selectedDays[4]);
		row.set("FRIDAY",selectedDays[5]);
		row.set("SATURDAY",selectedDays[6]);
		
		row.set("PROFILEID",timeWindowProps.get("profileID"));
	}
	
	/**
	 * Sets the same values as updateTimeWindowToProfile, but in a new row added to dataObj, which
	 * the caller writes.
	 */
	public void associateTimeWindowToProfile(DataObject dataObj, Properties timeWindowProps) throws DataAccessException{

		String startTime = timeWindowProps.getProperty("startTime");
		String endTime = timeWindowProps.getProperty("endTime");

		Row row = new Row("NotificationTimeWindow");
		row.set("ID",timeWindowProps.get("id"));

		row.set("STARTTIME",(startTime!=null && !startTime.equals(""))?startTime:"00:00");
		row.set("ENDTIME",(endTime!=null && !endTime.equals(""))?endTime:"23:59");

		Boolean[] selectedDays = (Boolean[])(Boolean[])timeWindowProps.get("selectedDays");

		row.set("SUNDAY",selectedDays[0]);
		row.set("MONDAY",selectedDays[1]);
		row.set("TUESDAY",selectedDays[2]);
		row.set("WEDNESDAY",selectedDays[3]);
		row.set("THURSDAY",selectedDays[4]);
		row.set("FRIDAY",selectedDays[5]);
		row.set("SATURDAY",selectedDays[6]);
		
		row.set("PROFILEID",timeWindowProps.get("profileID"));
		
		dataObj.addRow(row);
	}

	/**
	 * Writes the window at once with the association ID as its ID, which is how later lookups find
	 * it, then tells RecurringDBUtil that the association has a window. Errors propagate, and a
	 * normal return is always true.
	 */
	public boolean associateNotificationTimeWindow(long profileAssociationId,long profileId,
			Properties notifTimeWindowProps) throws Exception{

		String startTime = notifTimeWindowProps.getProperty("startTime");
		String endTime = notifTimeWindowProps.getProperty("endTime");
		DataObject data = DataAccess.constructDataObject();
		Row row = new Row("NotificationTimeWindow");
		row.set("ID",new Long(profileAssociationId));

		row.set("STARTTIME",(startTime!=null && !startTime.equals(""))?startTime:"00:00");
		row.set("ENDTIME",(endTime!=null && !endTime.equals(""))?endTime:"23:59");

		Boolean[] selectedDays = (Boolean[])(Boolean[])notifTimeWindowProps.get("selectedDays");

		row.set("SUNDAY",selectedDays[0]);
		row.set("MONDAY",selectedDays[1]);
		row.set("TUESDAY",selectedDays[2]);
		row.set("WEDNESDAY",selectedDays[3]);
		row.set("THURSDAY",selectedDays[4]);
		row.set("FRIDAY",selectedDays[5]);
		row.set("SATURDAY",selectedDays[6]);
		
		row.set("PROFILEID",Long.valueOf(profileId));
		data.addRow(row);

		DataAccess.add(data);
		// Runs only after the add succeeded.
		RecurringDBUtil.getInstance().updateTimeWindow(profileAssociationId, true);

		return true;
	}
    
	/**
	 * Returns 0 when the profile is not associated with the device, -1 on an error, and otherwise
	 * the first column of the select * on ProfileAssociation. Callers such as getTimeWindowDO and
	 * doesTimeWindowAllowAction treat both 0 and -1 as no association.
	 */
	public long getProfileAssociationId(long profileId,String deviceName){
    	
		long profileAssociationId = 0;
		
		PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(psToCheckProfile);
    	ResultSet rs = null;
		
		try {
    		PreparedStatement preparedStmt = ps.getPreparedStatement();
    		preparedStmt.setString(1, deviceName);
    		preparedStmt.setLong(2, profileId);
    		
    		rs = NmsUtil.relapi.executeQuery(preparedStmt);
    				
    		// Returning here still runs finally, which closes the result set and returns the
    		// statement.
    		if(!rs.next()){
    			return 	profileAssociationId;
    		}
    		
    		profileAssociationId = rs.getLong(1);
    	
    	} catch (Exception e) {
			e.printStackTrace();
			profileAssociationId = -1;
		} finally {
			
			try {
				if(rs != null) {rs.close();}
			} catch (Exception err) {}
			
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
    	
		return profileAssociationId;
	}

    public String getCriteriaID(String profileId, String deviceName) {
    	ResultSet rs = null;
    	
    	try {
    		// profile id must be numeric and quotes in the device name are escaped
    		String safeDeviceName = deviceName == null ? null : deviceName.replace("'", "''");
    		// A non-numeric profile ID throws in Long.parseLong, and the method then returns null.
    		String qry = "Select CRITERIAID from ProfileAssociation where PROFILEID="+Long.parseLong(profileId)+" and AGENT='"+safeDeviceName+"'";
    		rs = NmsUtil.relapi.query(qry);
    		
    		if(rs.next()){
    			return rs.getString(1);
    		}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			
			try {
				if(rs != null) {rs.close();}
			} catch (Exception err) {}
		}
    	
		return null;
	}

	/**
	 * Removes the profile's GLOBAL associations together with their criteria rows in one update,
	 * keeping device-specific associations. profileID must be numeric text.
	 */
	public void deleteAssociatedDevices(String profileID) {
		try {
	    	SelectQuery sq = new SelectQueryImpl(new Table("ProfileAssociation"));
	    	sq.addSelectColumn(new Column("ProfileAssociation", "*"));
	    	sq.addSelectColumn(new Column("ProfileCriteria", "*"));
	    	sq.addJoin(new Join("ProfileAssociation", "ProfileCriteria", new String[]{"CRITERIAID"} , new String[]{"CRITERIAID"}  , 2));
	    	sq.setCriteria(new Criteria(new Column("ProfileAssociation", "PROFILEID"), new Long(profileID), 0).and(new Criteria(new Column("ProfileCriteria", "CRITERIANAME"), "GLOBAL", 0)));
		    DataObject dataObj = DataAccess.get(sq);
		    dataObj.deleteRows("ProfileAssociation", (Row) null);
		    dataObj.deleteRows("ProfileCriteria", (Row) null);
		    DataAccess.update(dataObj);
	    } catch(Exception ex){
	    	ex.printStackTrace();
	    }
	}

	/**
	 * Marks as deleted every ProfileCriteria row joined to any association of the profile, GLOBAL
	 * or not, and writes that in one update. The association rows are not marked here. Returns
	 * false on error.
	 */
	public boolean deleteCriteria(String profileID) {
		try {
	    	SelectQuery sq = new SelectQueryImpl(new Table("ProfileAssociation"));
	    	sq.addSelectColumn(new Column("ProfileAssociation", "*"));
	    	sq.addSelectColumn(new Column("ProfileCriteria", "*"));
	    	sq.addJoin(new Join("ProfileAssociation", "ProfileCriteria", new String[]{"CRITERIAID"} , new String[]{"CRITERIAID"}  , 2));
	    	sq.setCriteria(new Criteria(new Column("ProfileAssociation", "PROFILEID"), new Long(profileID), 0));
		    DataObject dataObj = DataAccess.get(sq);
		    dataObj.deleteRows("ProfileCriteria", (Row) null);
		    DataAccess.update(dataObj);
		    return true;
	    } catch(Exception ex){
	    	ex.printStackTrace();
	    }
	    return false;
	}
	
	/**
	 * Resolves the association first. No association (0) or a lookup error (-1) gives null without
	 * running the window query.
	 */
	public DataObject getTimeWindowDO(long profileId,String deviceName){
		long profileAssociationId = getProfileAssociationId(profileId,deviceName);
		if(profileAssociationId != 0 && profileAssociationId != -1) {
			return getTimeWindowDO(profileAssociationId);
		}			
		return null;
	}
	
	
	public DataObject getTimeWindowDO(long profileAssociationId)
	{
		try
		{
			Criteria timeWindowCriteria = new Criteria(new Column("NotificationTimeWindow", "ID"),new Long(profileAssociationId), 0);
			DataObject dObj = DataAccess.get("NotificationTimeWindow", timeWindowCriteria);
			return dObj;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Deletes the first window row for the association and tells RecurringDBUtil the window is
	 * gone. A null result, meaning no association was found, is only logged; an existing
	 * association without a window does nothing.
	 */
	private void deleteTheTimeWindow(long profileID,String deviceName) throws Exception{

		DataObject data = getTimeWindowDO(profileID,deviceName);
		if(data!=null)
		{
			Row row = data.getRow("NotificationTimeWindow");
			if(row!=null)
			{
				DataAccess.delete(row);
				RecurringDBUtil.getInstance().updateTimeWindow((Long)row.get("ID"), false);
			}
		}
		else
		{
		 NmsLogMgr.OPMMISC.log("Inside NotificationHandler-deleteTheTimeWindow unable to delete timewindow for device :"+deviceName+" profileID:"+profileID,4);
		}
	}

	/**
	 * True when a NotificationTimeWindow row exists for the association found from the two
	 * arguments.
	 */
	public boolean isUpdateForThisTimeWindow(long criteriaId,String deviceName){
		try {
			DataObject dObj = getTimeWindowDO(criteriaId,deviceName);
			if(dObj ==null) {
				return false;
			}
			if(dObj.getRow("NotificationTimeWindow") == null) {
				return false;
			}
			return true;
		} catch (Exception e) {
		 e.printStackTrace();
		 return false;
		}
	}
	
	/**
	 * A profile that is not associated with the device is not limited by any window, so the answer
	 * is true. A lookup error, returned as -1, also gives true.
	 */
	public boolean doesTimeWindowAllowAction(long profileId,String deviceName){
		
		long profileAssociationId = getProfileAssociationId(profileId,deviceName);
		if(profileAssociationId != 0 && profileAssociationId != -1) {
			return doesTimeWindowAllowAction(profileAssociationId);
		}
		return true;
	}
	
    /**
     * No stored window means no restriction, so this returns true. An exception here returns
     * false, which callers read as not allowed.
     */
    public boolean doesTimeWindowAllowAction(long profileAssociationId){
    	try {
    			DataObject dObj = getTimeWindowDO(profileAssociationId);
    			if(dObj==null || dObj.isEmpty()) {
                    return true;
                }
				return doesTimeWindowAllowAction(dObj.getRow("NotificationTimeWindow"));
    	  } catch(Exception ex) {
  		    ex.printStackTrace();
  		    return false;
    }
  }
    /**
     * True only when today's day flag is set and the current time lies strictly between today's
     * start and end. Exceptions, such as a time with no colon, return false.
     */
    public boolean doesTimeWindowAllowAction(Row row){

    	boolean result = false;
    	try{
	    	// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so getOriginalValue receives 4
	    	// for Sunday through 10 for Saturday. The day tested is always the current one.
	    	Calendar startCal = Calendar.getInstance();
	    	// day-of-week columns follow the first three columns of the row
	    	if(!((Boolean)row.getOriginalValue(startCal.get(Calendar.DAY_OF_WEEK)+3)).booleanValue()) {
	    		 return result;
	    	}
	
	    	String startTime = (String)row.get("STARTTIME");
	    	String endTime = (String)row.get("ENDTIME");
	    	
	    	// Times are HH:mm text. The start is set on today's date at second 0 and the end at
	    	// 59.999 seconds, so the default 00:00 to 23:59 covers the whole day, and an end equal
	    	// to the start gives a one-minute window.
	    	startCal.set(Calendar.HOUR_OF_DAY,Integer.parseInt(startTime.substring(0,startTime.indexOf(":"))));
	    	startCal.set(Calendar.MINUTE,Integer.parseInt(startTime.substring(startTime.indexOf(":")+1)));
	    	startCal.set(Calendar.SECOND,0);
	    	startCal.set(Calendar.MILLISECOND,0);
	    	
	    	Calendar endCal = Calendar.getInstance(); 
			endCal.set(Calendar.HOUR_OF_DAY,Integer.parseInt(endTime.substring(0,endTime.indexOf(":"))));
	    	endCal.set(Calendar.MINUTE,Integer.parseInt(endTime.substring(endTime.indexOf(":")+1)));
	    	endCal.set(Calendar.SECOND,59);
	    	endCal.set(Calendar.MILLISECOND,999);
	
	    	Timestamp st = new OpManagerTimeStamp(startCal.getTimeInMillis());
	    	Timestamp et = new OpManagerTimeStamp(endCal.getTimeInMillis());
	    	long currentTime = System.currentTimeMillis();
	    	Timestamp ct = new OpManagerTimeStamp(currentTime);
	    	// Without a midnight crossing, 08:00 to 17:30 at 12:00 gives true. With a crossing,
	    	// 22:00 to 06:00 moves the end to tomorrow 06:00, so 23:00 today gives true.
	    	if(st.compareTo(et)<0)
	    	{
	    		return (ct.after(st) && ct.before(et));
	    	}
	    	else
	    	{
	    		// window crosses midnight: the end falls on the next day
	    		et.setDate(et.getDate()+1);
	    		return (ct.after(st) && ct.before(et));
	    	}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return result;
    }

    
    /**
     * Drops the API handles and the singleton so the next getInstance creates a new handler; the
     * executors are not touched here.
     */
    public void releaseResources(){
		topoAPI = null;
		pollAPI = null;
		alertAPI = null;
		alertFilterAPI = null;
		if(notificationHandler!=null) {
			notificationHandler = null;
        }	
	}



	
		

    // Decides, for one alert code, whether the profile criteria allow a notification and then dispatches it.
    public void checkAndNotify(Alert alert,String ac,String profileID,Long criteriaID,DataObject dataObj)
	{
		// A long else-if chain picks the branch by alarm-code prefix, so the first match wins and
		// the order matters: IF- and PORT_ codes are taken before the later IF_ branch, and
		// THRESHOLD codes naming a virtualization product are handled there rather than in the
		// later branch. Most branches follow one rule: DOWN codes are always considered and UP
		// codes only when CLEAR is yes. A column value of all notifies, no skips, and any other
		// value consults the branch's rule table.
		try
		{
				notificationLog.log("Severity and TimeWindow check has been passed for the ac :" + ac + " entity : "+ alert.getEntity() + " of source :" +
								alert.getSource() + " by profileId :" + profileID, 1);
		
				NotificationFilter nf = NotificationFilter.getInstance();
				NotificationHandler handler = NotificationHandler.getInstance();
				// dataObj must carry this association's ProfileCriteria row and its
				// ProfileAssociation row, whose ID is read before dispatch.
				Row row = dataObj.getRow("ProfileCriteria");
				// CLEAR yes lets the UP or clear variant of a code notify as well.
				boolean clearFlag = row.get("CLEAR").toString().equals("yes");
				boolean canNotify = false;
				String notify = null;
						
				String statusNotify = row.get("STATUSPOLL").toString();
			    // On the standard edition, every branch guarded by notABaseEdition is skipped, as
			    // is the virtual-device check inside THRESHOLD. Codes for skipped branches are
			    // tested against the later branches and finally against the trap check.
			    boolean notABaseEdition = !NmsUtil.isOPMStandardEdition;
				// Status-poll codes with STATUSPOLL not set to no are judged by
				// checkStatusPollAndNotify against the stored value; these raise codes do not
				// depend on CLEAR.
				if ( (ac.equals(ONE_POLL) || ac.equals(THREE_POLL) || ac.equals(DEVICE_DOWN)) && !statusNotify.equals("no"))
			    {		
						canNotify = util.checkStatusPollAndNotify(ac,statusNotify);
				}
				else if (clearFlag && ac.equals(ONE_POLL_CLEAR) && !statusNotify.equals("no"))//ONE-POLL CLEAR
				{		
						// A one-poll clear is allowed when the setting would have notified for the
						// one-poll raise.
						canNotify = util.checkStatusPollAndNotify(ONE_POLL,statusNotify);
				}
				else if (clearFlag && ac.equals(THREE_POLL_CLEAR) && !statusNotify.equals("no")) //THREE-POLL CLEAR
				{		
						// A three-poll clear is allowed when the setting covers either the
						// one-poll or the three-poll raise.
						canNotify = util.checkStatusPollAndNotify(ONE_POLL,statusNotify) || util.checkStatusPollAndNotify(THREE_POLL,statusNotify);	
				}
				else if (ac.equals(DEVICE_DOWN_CLEAR) && clearFlag && !statusNotify.equals("no")) 
				{		
						// A device-down clear needs only CLEAR yes and a status setting other than
						// no.
						canNotify = true;	
				}
				else if (notABaseEdition && ac.startsWith( "AD_SERVICE" )) 
				{
                        if (ac.startsWith( "AD_SERVICE_DOWN" ) || (clearFlag && ac.startsWith( "AD_SERVICE_UP" ))) {
							notify = row.get("ADSERVICE").toString();
	                        if (notify.equals("all")) {
		                        canNotify = true;
	                        } else if (!notify.equals("no")) {
		                        // checkRule1 compares the stored RULEID values with the parts of
		                        // the alarm code split on underscores.
		                        canNotify = checkRule1(criteriaID, "ADServiceRuleList", "RULEID", ac, "_");
	                        }
						}
				}
	            else if (notABaseEdition && ac.startsWith( "AD_THRESHOLD" ))
		        {
		                if (ac.startsWith( "AD_THRESHOLD_DOWN" ) || (clearFlag && ac.startsWith( "AD_THRESHOLD_UP" ))) {
							notify = row.get("ADMONITOR").toString();
							if (notify.equals("all")) {
		                        canNotify = true;
	                        	} else if (!notify.equals("no")) {
		                        canNotify = checkRule1(criteriaID, "ADMonitorRuleList", "POLLEDDATANAME", ac, "_");
								}
				        }
                 }
				else if (notABaseEdition && ac.startsWith( "EXCHANGE_THRESHOLD" )) 
				{
                        if (ac.startsWith( "EXCHANGE_THRESHOLD_DOWN" ) || (clearFlag && ac.startsWith( "EXCHANGE_THRESHOLD_UP" ))) {
							notify = row.get("EXCHANGEMONITOR").toString();
	                        if (notify.equals("all")) {
		                        canNotify = true;
	                        } else if (!notify.equals("no")) {
		                        canNotify = checkRule1(criteriaID, "ExchangeMonitorRuleList", "POLLEDDATANAME", ac, "_");
	                        }
						}
				}
								else if (notABaseEdition && ac.toUpperCase().startsWith( "EXCHANGE_SERVICE" ))
                 {
                         if (ac.toUpperCase().startsWith( "EXCHANGE_SERVICE_DOWN" ) || (clearFlag && ac.toUpperCase().startsWith( "EXCHANGE_SERVICE_UP" ))) {
                            notify = row.get("EXCHANGESERVICE").toString();
                            if (notify.equals("all")) {
                                  canNotify = true;
                             } else if (!notify.equals("no")) {
                                  canNotify = checkRule1(criteriaID, "ExchangeServiceRuleList", "RULEID", ac, "_");
                            }
                      }
               }

	            else if (notABaseEdition && ac.startsWith( "MSSQL_THRESHOLD" )) 
	            {
	            		if (ac.startsWith( "MSSQL_THRESHOLD_DOWN" ) || (clearFlag && ac.startsWith( "MSSQL_THRESHOLD_UP" ))) {
            				notify = row.get("MSSQLMONITOR").toString();
                        	if (notify.equals("all")) {
	                              	canNotify = true;
                             	} else if (!notify.equals("no")) {
	                          		canNotify = checkRule1(criteriaID, "MSSQLMonitorRuleList", "POLLEDDATANAME", ac, "_");
							}
						}
            	}
				else if (notABaseEdition && ac.startsWith( "MSSQL_SERVICE" )) 
	            {
	            	if (ac.startsWith( "MSSQL_SERVICE_DOWN" ) || (clearFlag && ac.startsWith( "MSSQL_SERVICE_UP" ))) {
            				notify = row.get("MSSQLSERVICE").toString();
                        	if (notify.equals("all")) {
	                              	canNotify = true;
                             	} else if (!notify.equals("no")) {
	                          		canNotify = checkRule1(criteriaID, "MSSQLServiceRuleList", "RULEID", ac, "_");
							}
						}
            	} 
				else if(ac.startsWith("WINNT-SERVICE")) 
				{	
					// NT service codes use checkRule, which maps each code part to a rule ID of
					// the NTSERVICES type before comparing.
					if( ac.startsWith("WINNT-SERVICE-DOWN") || (clearFlag && ac.startsWith("WINNT-SERVICE-UP")))
					{
						notify = row.get("WINSERVICE").toString();
	                    if (notify.equals("all")) 
						{
		                    canNotify = true;
						} else if (!notify.equals("no")) {
		                    canNotify = checkRule(criteriaID, "NTServiceRuleList", "RULEID", ac, "_","NTSERVICES");               
		                }
                	}
 					if (canNotify)
                    {
                        // After a positive decision, the service names are taken from the code: it
                        // is split on commas and each part keeps the text after its last
                        // underscore. For WINNT-SERVICE-DOWN_svcA,WINNT-SERVICE-DOWN_svcB, the
                        // ntServices property becomes svcA,svcB.
                        StringTokenizer st = new StringTokenizer(ac, ",");
                        StringBuffer sb = new StringBuffer();
                        while(st.hasMoreTokens()){
                            String t = st.nextToken();
                            sb.append(t.substring(t.lastIndexOf("_")+1, t.length())).append(',');
                        }
                        if(sb.length() > 0){
                            alert.setUserProperty("ntServices",sb.deleteCharAt(sb.length()-1).toString());
                        }                
                    }

				} 
				else if(ac.startsWith("EVENTLOG-ALARM")) 
				{	
					// Event log codes are checked against EventLogRuleList through rule IDs of the
					// EVENTLOG type.
					if( ac.startsWith("EVENTLOG-ALARM-DOWN") || (clearFlag && ac.startsWith("EVENTLOG-ALARM-UP")))
					{
						notify = row.get("EVENTLOG").toString();
	                    if (notify.equals("all")) 
						{
		                    canNotify = true;
						} else if (!notify.equals("no")) {
		                    canNotify = checkRule(criteriaID, "EventLogRuleList", "RULEID", ac, "_","EVENTLOG");               
		                }
                	}
				} 
				else if (ac.startsWith( "SYSLOG-ALARM" )) 
				 {
	                     // Syslog codes compare the text after the last underscore with
	                     // SysLogNotifyRuleList.RULEID.
	                     if (ac.startsWith( "SYSLOG-ALARM-DOWN" ) || (clearFlag && ac.startsWith( "SYSLOG-ALARM-UP" ))) {
	                           notify = row.get("SYSLOG").toString();
							   if (notify.equals("all")) {
	                                canNotify = true;
	                            } else if (!notify.equals("no")) {
	                                canNotify = checkRule3( criteriaID, "SysLogNotifyRuleList", "RULEID", ac, "_" );
	                            }
	                      }
				}
				 else if (notABaseEdition && ac.startsWith( "URL" )) 
				 {
					     // URL codes compare everything after the first underscore with the stored
					     // URL names, so a name may itself contain underscores.
					     if (ac.startsWith( "URL-DOWN" ) || (clearFlag && ac.startsWith( "URL-UP" ))) {
			                 notify = row.get("URL").toString();
							 if (notify.equals("all")) {
								 canNotify = true;
			                 } else if (!notify.equals("no")) {
			                    canNotify = checkRule2( criteriaID, "URLRuleList", "URLNAME", ac, "_" );
			                 }
					    }
				 }
	             else if (ac.startsWith("SERVICE")) 
				 {
				 	// Service codes use checkRule with rule IDs of the SERVICES type.
				 	if (ac.startsWith("SERVICE-DOWN") || (clearFlag && ac.startsWith("SERVICE-UP"))) {
						notify = row.get("SERVICE").toString();
						if (notify.equals("all")) {
						canNotify = true;
						} else if (!notify.equals("no")) {
							canNotify = checkRule(criteriaID, "ServiceRuleList", "RULEID", ac, "_", "SERVICES");
				    	}
					}
				}
				else if (ac.startsWith("IF-") || ac.startsWith("PORT_")) {
			        // Interface up/down codes compare the text after the last underscore with the
			        // stored interface names.
			        if (ac.startsWith("IF-DOWN") || ac.startsWith("PORT_DOWN") || (clearFlag && (ac.startsWith("IF-UP") ||ac.startsWith("PORT_UP")))) {
	                    notify = row.get("INTF").toString();
	                    if (notify.equals("all")) {
	                        canNotify = true;
	                    } else if (!notify.equals("no")) {
	                        canNotify = checkRule3(criteriaID, "InterfaceRuleList", "INTFNAME", ac, "_");
	                    }
	                }
				}
			    else if (ac.startsWith( "THRESHOLD" )) 
			    {
                        // THRESHOLD codes get up to three checks in turn: a virtual-device rule
                        // when the code names one of the three virtualization products, a storage
                        // check by alert category, and the generic threshold rule.
                        int clearSvt = SeverityInfo.getInstance().getClear();
                        int sev = alert.getSeverity();
				        // Severity gate shared by the first two checks: any non-clear alert
				        // passes, and a clear one passes only with CLEAR yes.
				        if ( (notABaseEdition && (ac.indexOf("VMware") != -1 || ac.indexOf("HyperV") != -1 || ac.indexOf("Xen") != -1 )) && 
                            ( (sev != clearSvt) || (clearFlag && (sev == clearSvt)) ) ) 
			            {
	                        notify = row.get("VIRTUALDEVICEMONITOR").toString();
	                        if (notify.equals("all")) 
			                {
	                            canNotify = true;
	                        }
			                else if (!notify.equals("no")) 
	                        {
	                            canNotify = checkRuleForVirtualDeviceMonitor(criteriaID, "VirtualDeviceMonitorRuleList", "MONITORTYPE", ac);
	                        }
	            	    }
						// RAID, FCSwitch and TapeLibrary alerts notify whenever STORAGEALARM is
						// not no, with no rule lookup.
						if ( (alert.getCategory().equals("RAID") || alert.getCategory().equals("FCSwitch") || alert.getCategory().equals("TapeLibrary"))  &&
                        ( (sev != clearSvt) || (clearFlag && (sev == clearSvt))) && !row.get("STORAGEALARM").toString().equals("no")) 
			               {
	                           canNotify = true;
				            }
	                     // A THRESHOLD-DOWN code reaches the generic rule only if nothing above
	                     // allowed it. A THRESHOLD-UP code with CLEAR yes always reaches it, and
	                     // when the column is neither all nor no, checkRule2's answer replaces any
	                     // earlier result.
	                     if ((!canNotify && ac.startsWith("THRESHOLD-DOWN")) || (clearFlag && ac.startsWith("THRESHOLD-UP"))) 
			                 {
								 notify = row.get("THRESHOLD").toString();
	                             if (notify.equals("all")) 
			                     {
	                                 canNotify = true;
	                             } 
			                     else if (!notify.equals("no")) 
	                             {
	                                 canNotify = checkRule2(criteriaID, "ThresholdRuleList", "POLLEDDATA", ac, "_");
	                             }
	                     }
            	}
				 else if(ac.startsWith("DATACOLL")) {
				  	// Data-collection codes use the THRESHOLD column but need only a value other
				  	// than no; no rule table is consulted.
				  	if (ac.startsWith("DATACOLL_DOWN") || (clearFlag && ac.startsWith("DATACOLL_UP"))) {
						notify = row.get("THRESHOLD").toString();
						if (!notify.equals("no")) {
					    	canNotify = true;
						}
				    }
				}
	            else if (ac.startsWith( "IpslaTrap" )) 
	            {
	                notify = row.get("IPSLAMONITOR").toString();
	                // IPSLA codes ending in _1 are always considered, and those ending in _2 only
	                // with CLEAR yes. all passes at once; otherwise the probe-group rules decide.
	                if(!"no".equals(notify) && (ac.endsWith("_1") || (clearFlag && ac.endsWith("_2")))  )
				    {
	                	canNotify = "all".equals(notify) || checkRuleForIPSLAMonitor(criteriaID, "IPSLAMonitorRuleList", "PROBEGROUP_ID", ac);
	                }
                }
			    else if (ac.startsWith( "ProcessMonitor" )) 
	            {
	               notify = row.get("PROCESSMONITOR").toString();
	               if (!notify.equals("no")) 
			       {
	                  boolean flag = false;
	                  // The raise variants store the text after the last underscore as the
	                  // processID user property, for example ProcessMonitor_CPU_DOWN_77 stores 77.
	                  // The clear variants do not set it.
	                  if (ac.startsWith( "ProcessMonitor_2" ) || ac.startsWith( "ProcessMonitor_CPU_DOWN" ) || ac.startsWith( "ProcessMonitor_MEM_DOWN" ) || ac.startsWith( "ProcessMonitor_IC_DOWN" ) ) 
			          {
                          alert.setUserProperty("processID", ac.substring(ac.lastIndexOf("_")+1, ac.length()).trim());
				          flag = true;
		              } 
			          else if (clearFlag && (ac.startsWith( "ProcessMonitor_1" ) || ac.startsWith( "ProcessMonitor_CPU_UP" ) || ac.startsWith( "ProcessMonitor_MEM_UP" ) || ac.startsWith( "ProcessMonitor_IC_UP" ))) 
			          {
				          flag = true;
			          }
	                  if(flag){
		                  if (notify.equals("all")) 
				          {
	                         canNotify = true;
	                      } 
				          else 
	                      {
	                         canNotify = checkRule3(criteriaID, "ProcessMonitorRuleList", "ID", ac, "_");
	                      }
					  }
                   }
	            } else if (ac.startsWith( "SCRIPT" )) 
	            {
	                notify = row.get("SCRIPTMONITOR").toString();
	                // Script codes need SCRIPTMONITOR not set to no and either a DOWN variant, or
	                // an UP variant with CLEAR yes.
	                if (!notify.equals("no") && (ac.startsWith("SCRIPT_DOWN")||ac.startsWith("SCRIPT_THRESHOLD_DOWN") || (clearFlag && (ac.startsWith("SCRIPT_UP") || ac.startsWith("SCRIPT_THRESHOLD_UP"))))) {
	                    if (notify.equals("all")) {
	                        canNotify = true;
	                    } else {
	                        // The criteria name decides how the script rule is matched: for GLOBAL
	                        // criteria the stored ID is matched through GRAPHTOPOLLMAP.
	                        String criteriaName = row.get("CRITERIANAME").toString();
	                        canNotify = checkScriptRuleAndNotify(criteriaName, ac, criteriaID);
	                    }
	                }
	            }
					else if (ac.startsWith("FileMonitor")) {
	                notify = row.get("FILEMONITOR").toString();
	                // Only the listed file checks can pass; a file monitor code for any other
	                // check notifies nothing here.
	                if (!notify.equals("no") && (ac.startsWith("FileMonitor_FileExist_DOWN") || ac.startsWith("FileMonitor_FileChecksum_DOWN") || ac.startsWith("FileMonitor_FileSize_DOWN") || ac.startsWith("FileMonitor_FileModified_DOWN") || ac.startsWith("FileMonitor_FileAge_DOWN") || ac.startsWith("FileMonitor_ErrorMsg_DOWN") || ac.startsWith("FileMonitor_FileContains_DOWN") || (clearFlag && (ac.startsWith("FileMonitor_FileExist_UP") || ac.startsWith("FileMonitor_FileChecksum_UP") || ac.startsWith("FileMonitor_FileSize_UP") || ac.startsWith("FileMonitor_FileModified_UP") || ac.startsWith("FileMonitor_FileAge_UP") || ac.startsWith("FileMonitor_ErrorMsg_UP") || ac.startsWith("FileMonitor_FileContains_UP"))))) {
	                    if (notify.equals("all")) {
	                        canNotify = true;
	                    } else {
	                        canNotify = checkRule3(criteriaID, "FileMonitorRuleList", "ID", ac, "_");
	                    }
	                }
	            }
				else if (ac.startsWith("FolderMonitor")) {
				// Folder codes are matched against the same FileMonitorRuleList table as file
				// codes.
				notify = row.get("FOLDERMONITOR").toString();
				if (!notify.equals("no") && (ac.startsWith("FolderMonitor_FolderExist_DOWN") || ac.startsWith("FolderMonitor_FolderSize_DOWN") || ac.startsWith("FolderMonitor_FileCount_DOWN") || ac.startsWith("FolderMonitor_FileContains_DOWN") || ac.startsWith("FolderMonitor_FolderModified_DOWN") || ac.startsWith("FolderMonitor_FileAge_DOWN") || ac.startsWith("FolderMonitor_FileSize_DOWN") || ac.startsWith("FolderMonitor_ErrorMsg_DOWN") || (clearFlag && (ac.startsWith("FolderMonitor_FolderExist_UP") || ac.startsWith("FolderMonitor_FolderSize_UP") || ac.startsWith("FolderMonitor_FileCount_UP") || ac.startsWith("FolderMonitor_FileContains_UP") || ac.startsWith("FolderMonitor_FolderModified_UP") || ac.startsWith("FolderMonitor_FileAge_UP") || ac.startsWith("FolderMonitor_FileSize_UP") || ac.startsWith("FolderMonitor_ErrorMsg_UP"))))) {
				if (notify.equals("all")) {
				canNotify = true;
				} else {
				canNotify = checkRule3(criteriaID, "FileMonitorRuleList", "ID", ac, "_");
				}
				}
				}
	                else if (ac.startsWith( "PRINTER" )) 
	                {
	                     // Printer codes use checkRule with rule IDs of the PRINTERMONITOR type.
	                     if (ac.startsWith( "PRINTER-DOWN" ) || (clearFlag && ac.startsWith( "PRINTER-UP" ))) {
	                        notify = row.get("PRINTERMONITOR").toString();
	                        if (notify.equals("all")) {
	                            canNotify = true;
	                        } else if (!notify.equals("no")) {
	                            canNotify = checkRule(criteriaID, "PrinterRuleList", "RULEID", ac, "_", "PRINTERMONITOR");
	                        }
	                    }
			        }
	                else if (ac.startsWith("PROBE_DOWN") || ac.startsWith("PROBE_UP")) 
	                {
	                            // Probe codes, raise or clear, notify only when PROBEDOWN is all;
	                            // CLEAR is not consulted.
	                            if (row.get("PROBEDOWN").toString().equals("all"))
	                            {
	                                canNotify = true;
	                            }
	            }
	                else if ((ac.startsWith("UPS-DOWN") || (clearFlag && ac.startsWith("UPS-UP")))) 
			        {
	                    // The CLEAR test is part of this branch's own condition, so an UPS-UP code
	                    // without CLEAR skips it and goes on to the later branches.
	                    notify = row.get("UPSMONITOR").toString();
	                    if (notify.equals("all")) {
	                        canNotify = true;
	                    } else if (!notify.equals("no")) {
	                        canNotify = checkRule(criteriaID, "UPSRuleList", "RULEID", ac, "_", "UPSMONITOR");
	                    }
				    }
	        		else if (ac.startsWith( "IF_" )) 
	        		{
	        			// Utilisation, error and discard codes follow the interface rules, while
	        			// bandwidth-exceeded codes need only BANDWIDTHEXCEEDED not set to no.
	        			if (ac.startsWith("IF_UTIL_DOWN") || ac.startsWith("IF_ERROR_DOWN") ||ac.startsWith("IF_DISCARD_DOWN") || (clearFlag && (ac.startsWith("IF_UTIL_UP") || ac.startsWith("IF_ERROR_UP") ||ac.startsWith("IF_DISCARD_UP")) )) 
	                    {
	                        notify = row.get("INTF").toString();
	                        if (notify.equals("all")) {
	                            canNotify = true;
	                        } else if (!notify.equals("no")) {
	                            canNotify = checkRule3(criteriaID, "InterfaceRuleList", "INTFNAME", ac, "_");
	                        }
	                    }
	                    else if (ac.startsWith( "IF_BANDWIDTH_EXCEEDED" ))
	                    {
	                         if(!row.get("BANDWIDTHEXCEEDED").toString().equals("no"))
				             {
	                               canNotify = true;
				             }
	                    }
	                }
	        		else if (ac.startsWith( "AGENT_" )) 
	                {
	                     // Agent codes notify when AGENTDOWN is not no, with the usual CLEAR gate
	                     // for AGENT_UP.
	                     if((ac.startsWith("AGENT_DOWN") || (clearFlag && ac.startsWith("AGENT_UP"))) && !row.get("AGENTDOWN").toString().equals("no"))
				         {
	                            canNotify = true;
				         }
			        }
	                else if (notABaseEdition && ac.startsWith( "Hardware" )) 
	                {
	                    if ((ac.startsWith("Hardware_Critical") || (clearFlag && ac.startsWith("Hardware_Clear"))) && !row.get("HARDWAREMONITOR").toString().equals("no")) 
				        {
	                        canNotify = true;
	                    }
	                }
	                else if (notABaseEdition && ac.indexOf("VMware") != -1) 
	                {
	                    // Codes containing this name that no earlier prefix caught use the
	                    // virtual-device rules, with the same severity gate as in the THRESHOLD
	                    // branch.
	                    int clearSvt = SeverityInfo.getInstance().getClear();
	                    int sev = alert.getSeverity();
	                    if ((sev != clearSvt) || (clearFlag && (sev == clearSvt))) 
				        {
	                        notify = row.get("VIRTUALDEVICEMONITOR").toString();
	                        if (notify.equals("all")) {
	                            canNotify = true;
	                        } else if (!notify.equals("no")) {
	                            canNotify = checkRuleForVirtualDeviceMonitor(criteriaID, "VirtualDeviceMonitorRuleList", "MONITORTYPE", ac);
	                        }
	                    }
	                }
	                else if(ac.equals("NCM_BACKUP"))
	                {
	                     // NCM backup and configuration codes are compared exactly and need only
	                     // their column not set to no; configuration sync and configuration change
	                     // share NCMCONFIGCHANGES.
	                     if(!(row.get("NCMBACKUP")).toString().equals("no") )
				         {
	                        canNotify = true;
				         }
			        }
	                 else if(ac.equals("NCM_Config Sync") || ac.equals("NCM_ConfigChange"))
	                {
	                     if(!(row.get("NCMCONFIGCHANGES")).toString().equals("no") )
				         {
	                        canNotify = true;
				         }
			        }
	                 else if (ac.equals("NFA_THRESHOLD_VIOLATION")) 
	                 {
	                    // NFA threshold violations and STORAGE_ codes likewise need only their
	                    // column not set to no, with no CLEAR gate.
	                    if (!row.get("NFAALARM").toString().equals("no")) 
				        {
	                        canNotify = true;
	                    }
	                 }
	                else if (notABaseEdition && ac.startsWith( "UCS" ))
                {
                         if(!row.get("UCSFAULT").toString().equals("no"))
                         {
                                canNotify = true;
                         }
                }
			        else if(ac.startsWith( "STORAGE_" ))
			        {
	                    if(!row.get("STORAGEALARM").toString().equals("no"))
				        {
	                           canNotify = true;
				        }
			        }
                   // Fallback for any code no branch allowed. checkTrapCriteria can return true
                   // only for codes starting with Trap-, and the alert must then have a severity
                   // numerically below the clear value, or be clear with CLEAR yes.
                   if (!canNotify) 
                    {
                        boolean val = checkTrapCriteria(ac, criteriaID, row.get("TRAP").toString());
                        if (val) {
                            int clearSev = SeverityInfo.getInstance().getClear();
                            int sev = alert.getSeverity();
                            if (sev < clearSev || (clearFlag && (sev == clearSev))) {
                                canNotify = true;
                            }
                        }
                    }
                    alert.getEntity();

                    if (canNotify) {
                        // The association ID comes from the same dataObj. The profile's registered
                        // filter action is dispatched through notify, which still applies the
                        // recurring/delay check.
                        long assocID = (Long) dataObj.getFirstValue("ProfileAssociation", "ID");
                        handler.notify(nf.getFilterAction(profileID), profileID, Long.valueOf(assocID), alert);
                    }
			}
			catch (Exception ex1)
			{
				ex1.printStackTrace();
			}
	}



/*
 * Matches alarm codes against stored criteria and dispatches an alert to the
 * action type that handles it.
 */
	private boolean checkRuleForVirtualDeviceMonitor(Long criteriaID,
			String tableName, String columnName, String entity) {
		// Collects the stored MONITORTYPE values and lets CriteriaUtil match the alarm code
		// against them; no rows means false.
		boolean flag = false;
		DataObject dataObj;
		try {
			dataObj = DataAccess.get(tableName, new Criteria(new Column(
					tableName, "CRITERIAID"), criteriaID, 0));
			int size = dataObj.size(tableName);
			if (size <= 0) {
				return flag;
			}
			Vector<String> vec = new Vector<String>(size);
			Iterator<Row> ite = dataObj.getRows(tableName);
			while (ite.hasNext()) {
				vec.add(ite.next().get(columnName).toString());
			}
			return util.checkVirtualDeviceRuleAndNotify(entity, vec);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	private boolean checkRuleForIPSLAMonitor(Long criteriaID, String tableName,
			String columnName, String alarmCode) {
		// Expands the stored probe groups to probe IDs and looks for the ID between the first and
		// last underscore of the code, so IpslaTrap_42_1 gives 42. No rule rows means false.
		boolean flag = false;
		DataObject dataObj;
		try {
			dataObj = DataAccess.get(tableName, new Criteria(new Column(
					tableName, "CRITERIAID"), criteriaID, 0));
			int size = dataObj.size(tableName);
			if (size <= 0) {
				return flag;
			}

			Long[] probeGroupIds = new Long[size];
			List<String> list = new ArrayList<String>(size);
			int i = 0;
			Iterator<Row> ite = dataObj.getRows(tableName);
			while (ite.hasNext()) {
				probeGroupIds[i++] = (Long) ite.next().get(columnName);
			}
			Vector<Long> vec = IPSLADBUtil.getInstance().getAllProbeIds(
					probeGroupIds);
			for (Long probeId : vec) {
				list.add(probeId.toString());
			}
			String ipslaId = alarmCode.substring(alarmCode.indexOf("_") + 1,
					alarmCode.lastIndexOf("_"));
			if (list.contains(ipslaId)) {
				flag = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	private boolean checkRule(Long criteriaID, String tableName,
			String columnName, String alarmCode, String seperator, String type) {
		// Splits the alarm code with CriteriaUtil, converts each part to a rule ID of the given
		// type, and returns true at the first ID found among the stored column values. Parts with
		// no rule ID are skipped.
		boolean flag = false;
		DataObject dataObj;
		try {
			dataObj = DataAccess.get(tableName, new Criteria(new Column(
					tableName, "CRITERIAID"), criteriaID, 0));
			int size = dataObj.size(tableName);
			if (size <= 0) {
				return flag;
			}
			List<String> list = new ArrayList<String>(size);
			Iterator<Row> ite = dataObj.getRows(tableName);
			while (ite.hasNext()) {
				list.add(ite.next().get(columnName).toString());
			}
			Vector<String> vec = util.getAlarmCodeAsVector(alarmCode, seperator);
			for(String ac : vec){
				String ruleId = util.getRuleID(ac, type);
				if(ruleId != null && list.contains(ruleId)){
					flag = true;
					break;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	private boolean checkRule1(Long criteriaID, String tableName,
			String columnName, String alarmCode, String seperator) {
		// Compares the raw stored values with the split parts of the code, returning true at the
		// first match; empty stored values never match.
		boolean flag = false;
		DataObject dataObj;
		try {
			dataObj = DataAccess.get(tableName, new Criteria(new Column(
					tableName, "CRITERIAID"), criteriaID, 0));
			int size = dataObj.size(tableName);
			if (size <= 0) {
				return flag;
			}
			String rules[] = new String[size];
			int i = 0;
			Iterator<Row> ite = dataObj.getRows(tableName);
			Row r;
			while (ite.hasNext()) {
				r = ite.next();
				rules[i++] = r.get(columnName) + "";
			}
			Vector vec = util.getAlarmCodeAsVector(alarmCode, seperator);
			for (String rule : rules) {
				if ((!rule.equals("")) && (vec.contains(rule))) {
					flag = true;
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	private boolean checkRule2(Long criteriaID, String tableName,
			String columnName, String alarmCode, String seperator) {
		// Takes everything after the first underscore, trimmed, and looks for it among the stored
		// values, so X_a_b gives a_b. A code without an underscore uses the whole code, since
		// indexOf returns -1.
		boolean flag = false;
		DataObject dataObj;
		try {
			dataObj = DataAccess.get(tableName, new Criteria(new Column(
					tableName, "CRITERIAID"), criteriaID, 0));
			int size = dataObj.size(tableName);
			if (size <= 0) {
				return flag;
			}
			List<String> list = new ArrayList<String>(size);
			Iterator<Row> ite = dataObj.getRows(tableName);
			while (ite.hasNext()) {
				list.add(ite.next().get(columnName).toString());
			}
			String val = alarmCode.substring(alarmCode.indexOf("_") + 1,
					alarmCode.length()).trim();
			if (list.contains(val)) {
				flag = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	private boolean checkRule3(Long criteriaID, String tableName,
			String columnName, String alarmCode, String seperator) {
		// Takes the text after the last underscore, trimmed, and looks for it among the stored
		// values: IF-DOWN_eth0 gives eth0, and ProcessMonitor_CPU_DOWN_77 gives 77.
		boolean flag = false;
		DataObject dataObj;
		try {
			dataObj = DataAccess.get(tableName, new Criteria(new Column(
					tableName, "CRITERIAID"), criteriaID, 0));
			int size = dataObj.size(tableName);
			if (size <= 0) {
				return flag;
			}
			List<String> list = new ArrayList<String>(size);
			Iterator<Row> ite = dataObj.getRows(tableName);
			while (ite.hasNext()) {
				list.add(ite.next().get(columnName).toString());
			}
			String val = alarmCode.substring(
					alarmCode.lastIndexOf("_") + 1, alarmCode.length()).trim();
			if (list.contains(val)) {
				flag = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	/**
	 * Resolves the association from the profile and the alert's source device; 0 for none or -1
	 * for an error is passed on unchanged.
	 */
	public void notify(FilterAction action, String profileID, Alert alert) {
		notify(action, profileID,
				getProfileAssociationId(Long.valueOf(profileID),
						alert.getSource()), alert);
	}

	/**
	 * Runs one profile action for one alert. Non-clear alerts first go through
	 * RecurringDBUtil.checkCriteria; when it reports that the association is waiting on a delay or
	 * recurrence, the method returns without running anything. The branches test the action's
	 * class in order, so the first matching instanceof wins. Afterwards a success log entry is
	 * persisted unless the action flagged an error, and a sent-log entry is always added.
	 */
	public void notify(FilterAction action, String profileID,
			Long assocID, Alert alert) {
		// Reset on every call here; notifyNFAAlert leaves the trigger type as it is.
		action.setTriggerType("");
		if (alert.getSeverity() != clearSeverity) {
			boolean timed_waiting = RecurringDBUtil.getInstance().checkCriteria(
					Long.parseLong(profileID), assocID,
					alert.getSource(), alert.getEntity());
			if(timed_waiting){
				return;
			}
		}

		notificationLog
				.log("No delay configured for the profile :" + profileID + "-"
						+ action.getProperties().getProperty("name")
						+ " proceeding for notification trigger for entity : " + alert.getEntity(), 1);

		if (action instanceof LogaTicket) {
			notificationLog.log("Log A Ticket Notification for "
					+ alert.getSource(), 1);
			LogaTicket logAction = (LogaTicket) action;
			logAction.runAction(alert);
		} else if (action instanceof SendEmail) {
				notificationLog.log("Filter action properties :" + "{subject="+action.getProperties().getProperty("subject")+ ", message="+action.getProperties().getProperty("message")+"}", 4);
				handleSendEmailAction((SendEmail) action, alert);
		} else if (action instanceof ChatFilter) {
			try {
				ChatFilter chatAction = (ChatFilter) action;
				chatAction.actionTrigger(alert, profileID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action instanceof WebhookAction) {
			try {
				WebhookAction webhookAction = (WebhookAction) action;
				webhookAction.actionTrigger(alert, profileID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if (action instanceof SDPODFilter) {
			try {
				SDPODFilter ticketAction = (SDPODFilter) action;
				ticketAction.actionTrigger(alert, profileID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (action instanceof SendSMS) {
			SendSMS smsAction = (SendSMS) action;
			// gatewayTypeId must be numeric text in the action's properties; it is turned into the
			// gateway type name passed to the action.
			String gatewayType = SMSUtility.getInstance().getGatewayTypeName(Integer.parseInt(smsAction.getProperties().getProperty("gatewayTypeId")));
			notificationLog.log("Sending SMS Notification for "
					+ alert.getSource() + " :: GatewayTypeId :: "+smsAction.getProperties().getProperty("gatewayTypeId")+" :: gatewayType :: "+gatewayType, 1);
			smsAction.runAction(alert, gatewayType, profileID);
		} else if (action instanceof SendTweet) {
			SendTweet tweetAction = (SendTweet) action;
			notificationLog.log("Sending Twitter Notification for "
					+ alert.getSource(), 1);
			tweetAction.runAction(alert);
		} else if (action instanceof FilterCommand) {
			FilterCommand runCmd = (FilterCommand) action;
			runCmd.runAction(alert);

			// Push the alert back to the fault manager after the command has run
			FaultMgr fmgr = EventMgr.getFaultMgr();
			try {
				fmgr.updateAlert(alert, "rmiuser", true, false);
			} catch (Exception ex) {
				notificationLog
						.log("Exception while handling alert FilterCommand "
								+ alert.getSource() + " : " + ex, 1);
			}
		} else if (action instanceof SendSysLog) {
			SendSysLog syslogAction = (SendSysLog) action;
			notificationLog.log("Sending SysLog Notification for "
					+ alert.getSource(), 1);
			syslogAction.runAction(alert);
		} else if (action instanceof SendTrap) {
			SendTrap trapAction = (SendTrap) action;
			notificationLog.log("Sending Trap Notification for "
					+ alert.getSource(), 1);
			trapAction.runAction(alert);
		} else {
			action.runAction(alert);
		}

			// The action sets isErrorLogged itself; when it is true, no success entry is written
			// here.
			if(!action.isErrorLogged){
				new PersistLogs().addNotificationLog(alert.getSource(),
					new Long(profileID), LogVariables.getInstance().info, NmsUtil
							.GetString("webclient.admin.qcw.notif.type")
							+ ": "
							+ NmsUtil.GetString(action.name)
							+ " ,"
							+ NmsUtil
									.GetString("webclient.fault.alarm.severity")
							+ ": "
							+ NmsUtil.GetString("widget.status.success")
							+ " "
							+ NmsUtil
									.GetString("webclient.admin.syslogrules.eventmessage")
							+ " " + alert.getMessage(), alert.getEntity());
			}

		NotificationSentLogs.getInstance().addNotifSentLog(new Long(profileID),alert);
	}


	/**
	 * Runs the given action for the alert and updates its notification status.
	 * @param profileID
	 * @param action
	 * @param alert
	 */

	public void notifyNFAAlert(Long profileID, FilterAction action, Alert alert) {
		// Unlike notify, it has no recurring/delay check and no trigger-type reset, and actions
		// without a branch here, such as webhooks, run through the generic runAction. The NFA
		// notification status is updated from isErrorLogged, and success is written to the
		// template log.
		if (action instanceof LogaTicket) {
			notificationLog.log("notifyNFAAlert ::Log A Ticket Notification for "
					+ alert.getSource()+" entity :"+ alert.getEntity(), 1);
			LogaTicket logAction = (LogaTicket) action;
			logAction.runAction(alert);
		} else if (action instanceof SendEmail) {
			notificationLog.log("notifyNFAAlert :: Filter action properties :" + "{subject="+action.getProperties().getProperty("subject")+ ", message="+action.getProperties().getProperty("message")+"}", 1);
			handleSendEmailAction((SendEmail) action, alert);
		} else if (action instanceof ChatFilter) {
			notificationLog.log("notifyNFAAlert ::ChatFilter Notification for "
					+ alert.getSource()+" entity :"+ alert.getEntity(), 1);
			try {
				ChatFilter chatAction = (ChatFilter) action;
				chatAction.actionTrigger(alert, profileID+"");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action instanceof SDPODFilter) {
			notificationLog.log("notifyNFAAlert ::SDPODFilter Notification for "
					+ alert.getSource()+" entity :"+ alert.getEntity(), 1);
			try {
				SDPODFilter ticketAction = (SDPODFilter) action;
				ticketAction.actionTrigger(alert, profileID+"");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}  else if (action instanceof SendSMS) {
			notificationLog.log("notifyNFAAlert ::SendSMS Notification for "
					+ alert.getSource()+" entity :"+ alert.getEntity(), 1);
			SendSMS smsAction = (SendSMS) action;
			String gatewayType = SMSUtility.getInstance().getGatewayTypeName(Integer.parseInt(smsAction.getProperties().getProperty("gatewayTypeId")));
			notificationLog.log("Sending SMS Notification for "
					+ alert.getSource() + " :: GatewayTypeId :: "+smsAction.getProperties().getProperty("gatewayTypeId")+" :: gatewayType :: "+gatewayType, 1);
			smsAction.runAction(alert, gatewayType, profileID+"");
		} else if (action instanceof FilterCommand) {
			notificationLog.log("notifyNFAAlert ::FilterCommand Notification for "
					+ alert.getSource()+" entity :"+ alert.getEntity(), 1);
			FilterCommand runCmd = (FilterCommand) action;
			runCmd.runAction(alert);

			// Push the alert back to the fault manager after the command has run
			FaultMgr fmgr = EventMgr.getFaultMgr();
			try {
				fmgr.updateAlert(alert, "rmiuser", true, false);
			} catch (Exception ex) {
				notificationLog
						.log("Exception while handling alert FilterCommand "
								+ alert.getSource() + " : " + ex, 1);
			}
		} else if (action instanceof SendSysLog) {
			notificationLog.log("notifyNFAAlert ::SendSysLog Notification for "
					+ alert.getSource()+" entity :"+ alert.getEntity(), 1);
			SendSysLog syslogAction = (SendSysLog) action;
			syslogAction.runAction(alert);
		} else if (action instanceof SendTrap) {
			notificationLog.log("notifyNFAAlert ::SendTrap Notification for "
					+ alert.getSource()+" entity :"+ alert.getEntity(), 1);
			SendTrap trapAction = (SendTrap) action;
			trapAction.runAction(alert);
		} else {
			notificationLog.log("notifyNFAAlert :: Notification for "
					+ alert.getSource()+" entity :"+ alert.getEntity(), 1);
			action.runAction(alert);
		}

		FwaAlertUtil.getInstance().updateNotificationStatus(alert.getProperties(), action.isErrorLogged);

			if(!action.isErrorLogged){
				new PersistLogs().addNotificationTemplateLog(alert.getSource(),
					profileID, LogVariables.getInstance().info, NmsUtil
							.GetString("webclient.admin.qcw.notif.type")
							+ ": "
							+ NmsUtil.GetString(action.name)
							+ " ,"
							+ NmsUtil
									.GetString("webclient.fault.alarm.severity")
							+ ": "
							+ NmsUtil.GetString("widget.status.success")
							+ " "
							+ NmsUtil
									.GetString("webclient.admin.syslogrules.eventmessage")
							+ " " + alert.getMessage(), alert.getEntity());
			}
	}
	
	/**
	 * Returns the profile's action name, or an empty string when the profile does not exist or the
	 * query fails.
	 */
	public String getProfileAction(long profileID) throws DataAccessException{
        Row smsRow;
        DataObject smsDO;
        String action ="";
        try {
        	SelectQueryImpl sqi = new SelectQueryImpl(new Table("NotificationProfile"));
        	sqi.addSelectColumn(new Column("NotificationProfile", "*"));
        	sqi.setCriteria(new Criteria(new Column("NotificationProfile", "PROFILEID"),
                    Long.valueOf(profileID), 0));
            smsDO = DataAccess.get(sqi);
            if (!smsDO.isEmpty()) {
                smsRow = smsDO.getRow("NotificationProfile");
                action = (String) smsRow.get("ACTIONNAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return action;
    }
	
	/**
	 * Finds the gateway type name for a modem SMS profile. It starts from gateway ID 1 when the
	 * profile has no row, the read fails or the column is empty, then looks the ID up through
	 * getSMSGatewayType. profileID must be numeric text.
	 */
	public String getSMSGateway(String profileID) {
        Row smsRow;
        DataObject smsDO;
        int gatewayId = 1;
        try {
        	SelectQueryImpl sqi = new SelectQueryImpl(new Table("ModemSMSProfile"));
        	sqi.addSelectColumn(new Column("ModemSMSProfile", "*"));
        	sqi.setCriteria(new Criteria(new Column("ModemSMSProfile", "PROFILEID"),
                    Long.valueOf(Long.parseLong(profileID)), 0));
            smsDO = DataAccess.get(sqi);
            if (!smsDO.isEmpty()) {
                smsRow = smsDO.getRow("ModemSMSProfile");
                gatewayId = (Integer) smsRow.get("GATEWAYTYPEID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getSMSGatewayType(gatewayId);
    }

	private String getSMSGatewayType(int gatewayId) {
		 Row smsRow;
	        DataObject smsDO;
	        // Defaults to Serial Modem when the gateway ID has no row or the query fails.
	        String gatewayType = "Serial Modem";
	        try {
	        	SelectQueryImpl sqi = new SelectQueryImpl(new Table("SMSGatewayTypes"));
	        	sqi.addSelectColumn(new Column("SMSGatewayTypes", "*"));
	        	sqi.setCriteria(new Criteria(new Column("SMSGatewayTypes", "GATEWAYTYPEID"),
	                    Integer.valueOf(gatewayId), 0));
	            smsDO = DataAccess.get(sqi);
	            if (!smsDO.isEmpty()) {
	                smsRow = smsDO.getRow("SMSGatewayTypes");
	                gatewayType = (String) smsRow.get("GATEWAYTYPE");
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return gatewayType;
	}


    /**
     * Sends or queues one email. A blank sender is replaced by the rebranded notification address,
     * and the system property mailserver.retry.once set to true makes the action retry its
     * connection. NFA alerts that have an attachment are queued on the delay pool; others go to
     * the email pool when pooled sending is on, or run inline. The alert is returned at once, so
     * in the queued cases nothing has been sent yet.
     */
    public Alert handleSendEmailAction(SendEmail mailAction, Alert alert) {
        Properties rebrandProps =   RebrandingUtil.getInstance().getRebrandProps();
        Properties mailProps = mailAction.getProperties();
        String fromEMailId = mailAction.getProperties().getProperty("fromAddress");
        if (fromEMailId == null || fromEMailId.trim().equals("")) {
            fromEMailId = rebrandProps.getProperty("notificationMailId");
            mailProps.setProperty("fromAddress", fromEMailId);
        }
        mailAction.setProperties(mailProps);
        if("true".equals(System.getProperty("mailserver.retry.once"))){
        	mailAction.setRetryMailConnection(true);
        }
        String alarmCode = (String) alert.getProperties().get("ALARMCODE");
        boolean isNFAAlert = NetFlowExtendedUtil.getInstance().isAlarmFromNFA(alarmCode);
        if(isNFAAlert && NetFlowExtendedUtil.getInstance().getEmailAttachmentForNFAAlert(alert.getProperties(),true) != null){
            // The delay is 60*3*1000 milliseconds, which is 180000 ms, or three minutes.
            nfaDelayScheduler.schedule(new SendEmailNotification(alert, mailAction), 60*3*1000, TimeUnit.MILLISECONDS);
            //Notification delayed.
            notificationLog.log("handleSendEmailAction :: Notification for "+alert.getSource()+" entity :"+alert.getEntity()+" added into NFA delay thread",1);
        }else{
            // isMultiThreadingEnabled is true only when scheduler was created, so this submit
            // always has a pool.
            if(isMultiThreadingEnabled){
              scheduler.submit(new SendEmailNotification(alert, mailAction));
            }else{
              mailAction.runAction(alert);
            }
        }
        return alert;
    }

    /**
     * Properties-based form of the AD service check: a DOWN code, or an UP code with clearFlag,
     * passes when ADSERVICE is all or CriteriaUtil finds a matching rule for the criteria ID.
     */
    private boolean checkADService(String ac, Properties critProp, boolean clearFlag, String criteriaId) {
        boolean flag = false;
        if (ac.startsWith("AD_SERVICE_DOWN") || (ac.startsWith("AD_SERVICE_UP") && clearFlag)) {
            if (critProp.getProperty("ADSERVICE").equals("all")) {
                flag = true;
            } else if (CriteriaUtil.getInstance().checkRuleAndNotify("ADSERVICE", ac, criteriaId)) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Same pattern as checkADService, for AD threshold codes and the ADMONITOR setting.
     */
    private boolean checkADThrehold(String ac, Properties critProp, boolean clearFlag, String criteriaId) {
        boolean flag = false;
        if (ac.startsWith("AD_THRESHOLD_DOWN") || (ac.startsWith("AD_THRESHOLD_UP") && clearFlag)) {
            if (critProp.getProperty("ADMONITOR").equals("all")) {
                flag = true;
            } else if (CriteriaUtil.getInstance().checkRuleAndNotify("ADMONITOR", ac, criteriaId)) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Only codes starting with Trap- can pass. all accepts any trap; yes compares the trap names
     * stored for the criteria with the parts of the code split on Trap-; any other setting gives
     * false.
     */
    private boolean checkTrapCriteria(String ac, Long criteriaId, String selectedCriteriaStr) {
        boolean condition = false;
        if (ac.startsWith("Trap-") && selectedCriteriaStr.equals("all")) {
            return true;
        } else if (ac.startsWith("Trap-") && selectedCriteriaStr.equals("yes")) {
            String[] traps = dbUtil.getTrapNameList(dbUtil.getDataObject("TrapRuleList", "CRITERIAID", criteriaId));
            Vector v = util.getAlarmCodeAsVector(ac, "Trap-");
            String trapName = ac.substring(ac.indexOf("Trap-") + 5);
            for (int i = 0; i < traps.length; i++) {
                if (v.contains(traps[i])) {
                    condition = true;
                    break;
                }
            }
        }
        return condition;
    }

    
    /**
     * Returns the mobile number from the first SMSSettings row, as originally read, or null when
     * there is no row. Errors propagate.
     */
    public String getSMSMobileNo() throws DataAccessException {

        String mobileNo = null;
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("SMSSettings"));
        sqi.addSelectColumn(new Column("SMSSettings", "*"));
        DataObject smsDO = DataAccess.get(sqi);
        if (!smsDO.isEmpty()) {
            Row smsRow = smsDO.getFirstRow("SMSSettings");
            mobileNo = (String) smsRow.getOriginalValue("MOBILENO");
        }

        return mobileNo;
    }

    /**
     * Maps table name to image path. Tables missing here, such as the chat, webhook and on-demand
     * ticket tables, get no image.
     */
    public HashMap getProfileImagesMap() {
        HashMap profileImagesMap = new HashMap();
        profileImagesMap.put("EMailProfile", "/webclient/devices/images/email_icon.gif");
        profileImagesMap.put("SMSProfile", "/webclient/common/images/email2sms.gif");
        profileImagesMap.put("ModemSMSProfile", "/webclient/devices/images/sms_icon.gif");
        profileImagesMap.put("RunCommandProfile", "/webclient/devices/images/runcmd_icon.gif");
        profileImagesMap.put("RunProgramProfile", "/webclient/devices/images/runprog_icon.gif");
        profileImagesMap.put("LogTicket", "/webclient/devices/images/logaticket_icon.gif");
        profileImagesMap.put("WebAlarmProfile", "/webclient/devices/images/webalarm_icon.gif");
        profileImagesMap.put("TwitterProfile", "/webclient/devices/images/twitter_icon.gif");
        profileImagesMap.put("SYSLOGPROFILE", "/webclient/devices/images/syslog_icon.gif");
        profileImagesMap.put("TRAPPROFILE", "/webclient/devices/images/trap_icon.gif");
        return profileImagesMap;
    }

  /**
   * Returns the agents and display names of the profile's associations as two vectors aligned by
   * index. The join with ManagedObject leaves out agents that have no managed object. The
   * statement comes straight from a pooled connection, and closeResultSetAndStmt closes both it
   * and the result set.
   */
  public HashMap getProfileAssociatedDevices(String profileId){
  HashMap toRet = new HashMap();
  Vector devVec = new Vector();
  Vector dispVec = new Vector();
  // quotes are doubled so the id stays inside the SQL string literal
  String safeProfileId = (profileId == null) ? null : profileId.replace("'", "''");
  String query = "SELECT ProfileAssociation.AGENT,ManagedObject.DISPLAYNAME FROM ProfileAssociation,ManagedObject WHERE ManagedObject.NAME=ProfileAssociation.AGENT AND PROFILEID='"+safeProfileId+"'";
  ResultSet rs = null;
  Statement stmt = null;
  try{
  stmt = ConnectionPool.getInstance().getConnection().createStatement();
  rs =  stmt.executeQuery(query);
  while(rs.next()){
  devVec.add(rs.getString(1));
  dispVec.add(rs.getString(2));
  }
  }catch(Exception ex){
  ex.printStackTrace();
  }finally{
      OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
  }
  toRet.put("devicesList",devVec);
  toRet.put("deviceDisplayList",dispVec);
  return toRet;
  }

/**
 * Builds a text such as value, unit and time for the last polled value behind an alarm, choosing
 * the data table by event type and alarm code. A missing input, a pollid of null or -1, or a
 * server role of 1 gives an empty string. Any exception, including one from a non-numeric pollid,
 * also leaves the result empty.
 */
public String getLastPolledValue(String ac, String sEvntType, String pollid,String sEntity, String sSource) {
      OpManagerLogger.printLog(4, "** ac-"+ac+", et-"+sEvntType+",pollid-"+pollid+",entity-"+sEntity+",source-"+sSource);
      if (pollid == null || sEvntType == null || ac == null || "null".equalsIgnoreCase(pollid) || "-1".equals(pollid)|| NmsUtil.getServerRole() == 1) {
        return "";
      }
      String sTime = "", sRet = "", sQry = "", sUnit = "", sVal = ""; double lVal=0; ResultSet rs = null, rs2 = null;
      String valTable = null;
      Boolean avg_flag = false;
      Boolean performance_or_script_flag = false;
      int cnt = 0;
      try{
        // Parsing and reprinting pollid makes the text spliced into the queries below a plain
        // number; for example, 0042 becomes 42.
        pollid = String.valueOf(Long.parseLong(pollid.trim()));
        // Raw-table branch: threshold and script events, plus file or folder DOWN codes other than
        // the existence, modification and contains checks. The assignment inside the condition
        // records whether the first test matched.
        if( (performance_or_script_flag = (sEvntType.equals("Threshold Down") || sEvntType.equals("Script Down") )) ||
                ( (ac.startsWith("FileMonitor") || ac.startsWith("FolderMonitor"))
                && (ac.contains("DOWN") && !(ac.contains("FileExist") || ac.contains("FileModified") || ac.contains("FolderExist") || ac.contains("FolderModified") || ac.contains("FileContains")))) ) {
                    valTable = ReportUtil.getInstance().getTodayRawTableName("");
                    sQry = "SELECT * FROM "+valTable+" where POLLID = "+pollid+" and ttime = (select max(TTIME) from "+valTable+" where POLLID = "+pollid+" )";
                    // For performance and script events whose entity contains an underscore, only
                    // the instance after the first underscore is read, so entity 42_eth0 reads
                    // instance eth0. CPUUtilization codes, and entities without an underscore,
                    // read every instance.
                    if(performance_or_script_flag && sEntity.contains("_") && !ac.endsWith("CPUUtilization")){ //No I18N
                      String instance_name = sEntity.substring(sEntity.indexOf("_")+1);  //No I18N
                      sQry = sQry + " and INSTANCE = '" + instance_name.replace("'", "''") + "'";
                    }
                    OpManagerLogger.printLog(4,"Performance query is "+sQry);
                    rs = NmsUtil.relapi.query(sQry);
                    // File and folder codes take the first row whose INSTANCE text appears inside
                    // the alarm code and format it at once, so the common formatting at the end is
                    // skipped.
                    if(!performance_or_script_flag){
                        while(rs.next()){
                            OpManagerLogger.printLog(4,"instance is "+rs.getString("INSTANCE"));
                            if(ac.contains(rs.getString("INSTANCE"))){
                               cnt++; sVal = rs.getString("VAL");
                               sTime = ReportUtil.getInstance().formatDefaultTime(new java.util.Date(Long.parseLong(rs.getString("TTIME"))));
                               sRet =  FileMonitorUtil.getInstance().conversionForDisplayFormat(Double.parseDouble(sVal),rs.getString("INSTANCE")) + " at " + sTime;
                               break;
                            }
                        }
                    }else{
                        // Performance rows are summed and counted. All rows share the newest
                        // TTIME, so the time shown is that one.
                        while (rs.next()) {
                          cnt++;
                          lVal += Double.parseDouble(rs.getString("VAL"));
                          sTime = ReportUtil.getInstance().formatDefaultTime(new java.util.Date(Long.parseLong(rs.getString("TTIME"))));
                        }
                        // More than one row marks the value as an average. For example, rows 10
                        // and 15 give 25 over 2, which shows as 12.5 with the decimal numeric
                        // type; otherwise the int cast gives 12.
                        if (cnt > 0) {
                          if (cnt > 1) {
                            avg_flag = true;
                          }
                          String unit_qry = "select YAXISTEXT, NUMERICTYPE from POLLEDDATA pd inner join GRAPHDETAILS gd on pd.POLICYNAME = gd.GRAPHNAME where pd.ID= "+pollid;
                          OpManagerLogger.printLog(4,"Unit query is "+unit_qry);
                          rs = NmsUtil.relapi.query(unit_qry);
                          // Without a graph unit row, Packet_Loss codes use % and everything else
                          // uses ms; the decimal path also requires that row.
                          boolean unitRowFound = rs.next();
                          if(unitRowFound)
                          {
                            sUnit = rs.getString(1);  //No I18N
                          }
                          else if(ac.endsWith("Packet_Loss")){ //No I18N
                            sUnit = "%";  //No I18N
                          }
                          else{
                            sUnit = "ms";  //No I18N
                          }
                          if(unitRowFound && rs.getInt(2) == 3){
                              sVal = ReportUtil.getGraphDecimalFormat(lVal/cnt);
                          }
                          else{
                              sVal = String.valueOf((int) (lVal / cnt));
                          }

                        } else {
                          // With no rows, cnt stays 0, so the final formatting is skipped and the
                          // result is empty.
                          sVal = String.valueOf(lVal);
                        }
                    }
                }
                else if(sEvntType.startsWith("Process Monitor") && ac.contains("DOWN")) {  //No I18N
                    // Process DOWN events read the newest statistics row for the process: CPU as a
                    // percent, memory in the threshold's unit, and instance count as stored.
                    valTable = ProcessMonitorDBUtil.getInstance().getCurrentTable("ProcessStatistics");
                    sQry = "SELECT * FROM "+valTable+" where ID = "+pollid+"  and COLLECTIONTIME = (select max(COLLECTIONTIME) from "+valTable+" where ID = "+pollid+" ) order by COLLECTIONTIME desc";
                    OpManagerLogger.printLog(4, "process query is "+sQry);
                    rs = NmsUtil.relapi.query(sQry);
                    if(rs.next()){
                             cnt++;
                             if(ac.contains("CPU")){
                                 sVal = rs.getString("PCPU");
                                 sUnit = "%";
                             }
                             else if(ac.contains("MEM")){
                                 // Memory uses PMEM when the threshold unit is %, and otherwise
                                 // ABSPMEM converted into that unit. With no threshold row, sVal
                                 // stays empty, the final BigDecimal conversion throws, and the
                                 // result is empty.
                                 Float pmem = rs.getFloat("PMEM");
                                 Float abspmem = rs.getFloat("ABSPMEM");
                                 String process_memtype_qry = "select THRESHOLDUNIT from ProcessMEMThreshold where ID = "+pollid;
                                 OpManagerLogger.printLog(4, "process query is "+process_memtype_qry);
                                 rs2 = NmsUtil.relapi.query(process_memtype_qry);
                                 if(rs2.next()) {
                                     sUnit = rs2.getString(1);
                                     sVal = ("%".equals(sUnit)?pmem.floatValue():ProcessThresholdEventGenerator.getInstance().convertToUnit(abspmem.floatValue(), sUnit))+"";
                                 }
                             }
                             else if(ac.contains("IC")){
                                 sVal = rs.getString("INSTANCECOUNT");
                             }
                             sTime = convertTimeStampFrom_YYMMDD_HHmmss_toDefaultFormat(rs.getString("COLLECTIONTIME"));
                             OpManagerLogger.printLog(4, "a - "+sVal+", strDate2 -"+sTime);
                     }
                 }else if(sEvntType.startsWith("IF_UTIL_DOWN")){ // NO I18N
                     // Interface utilisation builds its own message from the traffic and percent
                     // in each direction, so sRet is set here and the common formatting is
                     // skipped.
                     valTable = IntfDataTableHandler.getInstance().getIfHCRaw();
                     sQry = "SELECT INOCTETS,OUTOCTETS,DELTATIME,COLLECTIONTIME FROM " + valTable + " where id = " + pollid +" and COLLECTIONTIME = (SELECT MAX(COLLECTIONTIME) FROM " + valTable + " where ID=" + pollid + ")";  // NO I18N
                     OpManagerLogger.printLog(4,"Interface query is " + sQry);  // NO I18N
                     rs = NmsUtil.relapi.query(sQry);
                     if(rs.next()){
                         cnt++;
                         IntfTemplatesDBUtil dbUtil = IntfTemplatesDBUtil.getInstance();
                         double inTraffic = dbUtil.calculateValueForTraffic(rs.getLong("INOCTETS"), rs.getLong("DELTATIME"));
                         // Both speeds default to 1 when no interface row is found.
                         long inSpeed = 1;
                         long outSpeed = 1;
                         String sQry2 = "select si.IFSPEEDIN,si.IFSPEEDOUT,MOID from PolledData pd  inner join ManagedObject mo on pd.id = mo.moid inner join SnmpInterface si on mo.name = si.name and moid = " + pollid;
                         OpManagerLogger.printLog(4,"Interface sub query is " + sQry2);  // NO I18N
                         rs2 = NmsUtil.relapi.query(sQry2);
                         if(rs2.next()){
                             inSpeed = rs2.getLong(1);
                             outSpeed = rs2.getLong(2);
                         }
                         double inUtil = dbUtil.calculatePercentForUtilisation(inTraffic, inSpeed);
                         double outTraffic = dbUtil.calculateValueForTraffic(rs.getLong("OUTOCTETS"), rs.getLong("DELTATIME"));
                         double outUtil = dbUtil.calculatePercentForUtilisation(outTraffic, outSpeed);
                         Object[] args = {OpManagerUtil.getInstance().formatIfSpeed(inTraffic),
                                 OpManagerServerUtil.roundOff(inUtil),
                                 OpManagerUtil.getInstance().formatIfSpeed(outTraffic),
                                 OpManagerServerUtil.roundOff(outUtil)
                         };
                         String tmp_str = MessageFormat.format(NmsUtil.GetString("webclient.alarm.interface.utilratemsgSubPart"),args);
                         sTime = convertTimeStampFrom_YYMMDD_HHmmss_toDefaultFormat(rs.getString("COLLECTIONTIME"));
                         sRet = tmp_str + " " + NmsUtil.GetString("webclient.admin.scheduledt.at") + " " + sTime;
                     }
                 }else if(sEvntType.startsWith("IF_ERROR_DOWN") || sEvntType.startsWith("IF_DISCARD_DOWN") ){ // NO I18N
                     // Error or discard rate: the SQL computes errors or discards times 100 over
                     // the sum of the packet counters plus a small constant, 0.001 for errors and
                     // 0.01 for discards, so a zero total cannot divide by zero. The result is
                     // rounded to two places.
                     String tmp_str1 = "", tmp_str2 = "";
                     if( sEvntType.startsWith("IF_ERROR_DOWN")){
                         tmp_str1 = "INERRORS+OUTERRORS";
                         tmp_str2 = "0.001";
                     }else{
                         tmp_str1 = "INDISCARDS+OUTDISCARDS";
                         tmp_str2 = "0.01";
                     }
                     valTable = IntfDataTableHandler.getInstance().getIfHCRaw();
                     sQry = "SELECT COLLECTIONTIME, round((("+tmp_str1+")*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+HCINMCAST+HCOUTMCAST+HCINBCAST+HCOUTBCAST+"+tmp_str2+"),2) as value FROM " + valTable + " where id = " + pollid +" and COLLECTIONTIME = (SELECT MAX(COLLECTIONTIME) FROM " + valTable + " where ID=" + pollid + ")";  // NO I18N
                     OpManagerLogger.printLog(4,"interface error/discard rate query is " + sQry);  // NO I18N
                     rs = NmsUtil.relapi.query(sQry);
                     if(rs.next()){
                         cnt++;
                         sVal = rs.getString("value");
                         sUnit = "%";
                         sTime = convertTimeStampFrom_YYMMDD_HHmmss_toDefaultFormat(rs.getString("COLLECTIONTIME"));
                         OpManagerLogger.printLog(4, "val - "+sVal+", date - "+sTime);
                     }
                 }else {
                     OpManagerLogger.printLog(4, "******************Input did not match any poll finding criteria");
                }
                // Common formatting, used when a value was found and no branch built the text: the
                // value through formatValue, an optional unit, an average label when several rows
                // were averaged, then the localized at and the time, giving for example 12.5 ms
                // (avg) at the poll time.
                if (cnt > 0 && "".equals(sRet)) {
                    sVal = formatValue((new BigDecimal(sVal))).toString();
                    sRet = sRet + sVal + ("".equals(sUnit) ? "" : (" " + sUnit)) + (avg_flag ?(" (" + NmsUtil.GetString("ipsla.reports.avg") + ")"):"") + " " + NmsUtil.GetString("webclient.admin.scheduledt.at") + " " + sTime;
                }
        }
      catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (rs != null) {
          try {
            rs.close();
          } catch(Exception e){
              //Catching this exception to make sure that the other statement is also closed irrespective of exception here
          }
        }
        if (rs2 != null) {
          try {
            rs2.close();
          } catch(Exception e){
              //Catching this exception just to continue with the execution
          }
        }
      }
      OpManagerLogger.printLog(4, "**last poll value is "+sRet);
      return sRet;
    }


    /**
     * BigDecimal and BigInteger values are rounded to at most two decimals, with no grouping and
     * no trailing zeros: 3.14159 gives 3.14, 2.50 gives 2.5 and 1500 stays 1500. Any other value
     * is returned unchanged.
     */
    public Object formatValue(Object val) {
        if (val instanceof BigDecimal || val instanceof BigInteger) {
            DecimalFormat dcformat = new DecimalFormat("##0.#######");dcformat.setMaximumFractionDigits(2);
            dcformat.setGroupingUsed(false);
            String decimalStr = dcformat.format(((Number) val).doubleValue());
            val = new BigDecimal(decimalStr);
        }
        return val;
    }
    
    /**
     * Parses yyyy-MM-dd HH:mm:ss text into the default display format; unparsable text falls back
     * to the current time.
     */
    private String convertTimeStampFrom_YYMMDD_HHmmss_toDefaultFormat(String s) {
        long dt_long = Calendar.getInstance().getTimeInMillis();
        try {
            dt_long = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ReportUtil.getInstance().formatDefaultTime(new Date(dt_long));
    }
    
    /**
     * Returns the criteria name of the first association found for the profile: GLOBAL stays
     * GLOBAL and any other name becomes DEVICESPECIFIC. No association, or an error, gives null.
     */
    public String getProfileType(Long profileID) {
        String profileType = null;
        try {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("ProfileAssociation"));
            sql.addSelectColumn(new Column("ProfileAssociation", "*"));
            sql.addSelectColumn(new Column("ProfileCriteria", "*"));
            Criteria selCrit = new Criteria(new Column("ProfileAssociation", "PROFILEID"), profileID, QueryConstants.EQUAL);
            selCrit = selCrit.and(new Criteria(new Column("ProfileAssociation", "CRITERIAID"), new Column("ProfileCriteria", "CRITERIAID"), QueryConstants.EQUAL));
            sql.addJoin(new Join("ProfileAssociation", "ProfileCriteria", selCrit, Join.INNER_JOIN));
            DataObject dataObject = DataAccess.get(sql);
            String criteriaName = dataObject.getFirstValue("ProfileCriteria", "CRITERIANAME").toString();
            profileType = criteriaName;if (!criteriaName.equals("GLOBAL")) {profileType = "DEVICESPECIFIC";}
            return profileType;
        } catch (Exception e) {e.printStackTrace();}
        return profileType;
    }
    
    /**
     * Takes the script poll ID after the last underscore. For GLOBAL criteria, it matches rules
     * whose graph maps to that poll through GRAPHTOPOLLMAP; otherwise the rule ID must equal it.
     * True when any rule row matches the criteria, false when none does or on error.
     */
    private boolean checkScriptRuleAndNotify(String criteriaName, String ac, Long criteriaID) {
        try {
            String scriptPollID = ac.substring((ac.lastIndexOf("_") + 1), ac.length()).trim();
            SelectQuery sqi = new SelectQueryImpl(new Table("SCRIPTMONITORRULELIST")); 
            sqi.addSelectColumn(new Column("SCRIPTMONITORRULELIST", "*"));
            if("GLOBAL".equalsIgnoreCase(criteriaName)){
                sqi.addJoin(new Join("SCRIPTMONITORRULELIST","GRAPHTOPOLLMAP",new String[] { "ID" },new String[]{ "GRAPHID" },Join.INNER_JOIN));
                sqi.setCriteria(new Criteria(new Column("GRAPHTOPOLLMAP", "POLLID"), Long.valueOf(Long.parseLong(scriptPollID)), QueryConstants.EQUAL).and(new Criteria(new Column("SCRIPTMONITORRULELIST", "CRITERIAID"), criteriaID, QueryConstants.EQUAL)));
            }else{
                sqi.setCriteria(new Criteria(new Column("SCRIPTMONITORRULELIST", "ID"), Long.valueOf(Long.parseLong(scriptPollID)), QueryConstants.EQUAL).and(new Criteria(new Column("SCRIPTMONITORRULELIST", "CRITERIAID"), criteriaID, QueryConstants.EQUAL)));
            }
            DataObject scriptRule = (DataObject)DataAccess.get(sqi);
            if (scriptRule.isEmpty()) {return false;}
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Returns 1, the PC_IPSLA value, for the three IPSLA pages, and -1, the NO_PC_ANY value,
     * otherwise.
     */
    private short getOprPagetConst(String oprPage) {
        if ("IPSLAVoIP".equals(oprPage) || "IPSLAWAN".equals(oprPage) || "IPSLAVideo".equals(oprPage)) {
            return 1;
        }else return -1;
    }
    
    /**
     * For each association of the profile and device, removes the rule row for the device's probe
     * group from IPSLAMonitorRuleList. When no IPSLA rule remains for that criteria, it sets
     * IPSLAMONITOR to no. Returns true unless an exception is thrown.
     */
    private boolean handleIPSLARuleList(SelectQuery sq, long profileID, Map detailsMap) {
        boolean flag = false;
        try {
            String devName = (String) detailsMap.get("deviceName");
            Long probeId = (Long) (detailsMap.get("probeGroupId"));
            Criteria cri = new Criteria(new Column("ProfileAssociation", "PROFILEID"), new Long(profileID), QueryConstants.EQUAL);
            cri = cri.and(new Column("ProfileAssociation", "AGENT"), devName, QueryConstants.EQUAL);
            cri.and(new Column("ProfileCriteria", "IPSLAMONITOR"), "no", QueryConstants.NOT_EQUAL);
            sq.setCriteria(cri);
            DataObject dObj = DataAccess.get(sq);
            Iterator ite = dObj.getRows("ProfileAssociation");
            while (ite.hasNext()) {
                Row row = (Row) ite.next();
                Row aRow = dObj.getRow("ProfileCriteria", row);
                Long criteriaID = Long.parseLong(row.get("CRITERIAID").toString());
                aRow.get("IPSLAMONITOR").toString();
                boolean isRuleDeleted = APIDBUtil.getInstance().deleteFromProfileCritRules(criteriaID, "IPSLAMonitorRuleList", "PROBEGROUP_ID", probeId.toString());
                if (isRuleDeleted) {
                    if (!APIDBUtil.getInstance().hasProfileCriteriaRules(criteriaID, "IPSLAMonitorRuleList", null, null)) {
                        APIDBUtil.getInstance().updateCriteria(criteriaID, "IPSLAMONITOR", "no");
                    }
                }
            }
            flag = Boolean.TRUE;
        } catch(Exception ex) {ex.printStackTrace();}
        return flag;
    }
    
    /**
     * Only IPSLA pages do anything: rule rows are removed for the device's probe group, while the
     * ProfileAssociation rows stay. A device with no monitor details returns true, and any other
     * page returns false with no change.
     */
    public boolean removeAssociationForCriteria(long profileID, String deviceName, String oprPage) {
        boolean flag = Boolean.FALSE;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ProfileAssociation"));
            sq.addSelectColumn(new Column("ProfileAssociation", "*"));
            sq.addSelectColumn(new Column("ProfileCriteria", "*"));
            sq.addJoin(new Join("ProfileAssociation", "ProfileCriteria", new String[]{"CRITERIAID"}, new String[]{"CRITERIAID"}, Join.INNER_JOIN));
            short pcConst = getOprPagetConst(oprPage);
            switch (pcConst) {
                case 1: {
                    Map monitorDetails = IPSLADBUtil.getInstance().getMonitorDetailsMap(deviceName);
                    if(monitorDetails.size()== 0){
                        return Boolean.TRUE;
                    }
                    flag = handleIPSLARuleList(sq, profileID, monitorDetails);
                    break;
                }
            }
        } catch(Exception ex) {ex.printStackTrace();}
        return flag;
    }
    
    /**
     * PC_IPSLA keeps criteria whose IPSLAMONITOR is not no, and PC_INTF those whose INTF is not
     * no. Any other code gives null, meaning no extra filter.
     */
    private Criteria getProfileFilterCriteria(short cri) {
        Criteria crit = null;
        switch(cri) {
            case 1: crit = new Criteria(new Column("ProfileCriteria", "IPSLAMONITOR"), "no", QueryConstants.NOT_EQUAL); break;
            case 2: crit = new Criteria(new Column("ProfileCriteria", "INTF"), "no", QueryConstants.NOT_EQUAL); break;
            }
        return crit;
    }

    /**
     * For PC_IPSLA with a probe group ID, left-joins the rule list and keeps rows whose rule names
     * that probe group or whose criteria allow all IPSLA monitors. Nothing is added when there is
     * no probe group or the query has no criteria yet.
     */
    private void setAddQueryTable(SelectQuery sq, Map detailsMap, short cri) {
        switch (cri) {
            case 1: {
                Long probeId = (Long) (detailsMap.get("probeGroupId"));
                if (probeId != null) {
                    sq.addSelectColumn(new Column("IPSLAMonitorRuleList", "*"));
                    sq.addJoin(new Join("ProfileAssociation", "IPSLAMonitorRuleList", new String[]{"CRITERIAID"}, new String[]{"CRITERIAID"}, Join.LEFT_JOIN));
                    Criteria c1 = new Criteria(new Column("IPSLAMonitorRuleList", "PROBEGROUP_ID"), probeId, QueryConstants.EQUAL).or(new Criteria(new Column("ProfileCriteria", "IPSLAMONITOR"), "all", QueryConstants.EQUAL));
                    Criteria mcrit = sq.getCriteria();
                    if (mcrit != null) {
                        mcrit = mcrit.and(c1);
                        sq.setCriteria(mcrit);
                    }
                }
                break;
            }
        }
    }

    /**
     * Lists non-Run Book profiles for a monitoring screen, filtered by GLOBAL or device-specific
     * criteria per isGlobal, optionally by one action name, by the device from detailsMap when not
     * empty, and by the monitor filter for critConst. Each profile row gives Properties with
     * names, display name, an optional image and, from its association row, the criteria and
     * profile IDs. detailsMap must contain deviceName; an error leaves the vector as filled so
     * far.
     */
    public Vector getMonitoringNotificationList(boolean isGlobal, String filterProfile, Map detailsMap, short critConst) {
        Vector v = new Vector<Properties>();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("NotificationProfile"));
            sq.addSelectColumn(new Column("NotificationProfile", "*"));
            sq.addSelectColumn(new Column("ProfileAssociation", "*"));
            sq.addSelectColumn(new Column("ProfileCriteria", "*"));
            sq.addJoin(new Join("NotificationProfile", "ProfileAssociation", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("ProfileAssociation", "ProfileCriteria", new String[]{"CRITERIAID"}, new String[]{"CRITERIAID"}, Join.LEFT_JOIN));
            Criteria crit = new Criteria(new Column("NotificationProfile", "ACTIONNAME"), "Run Book", QueryConstants.NOT_EQUAL);
            if (filterProfile != null) {crit = crit.and(new Column("NotificationProfile", "ACTIONNAME"), filterProfile, QueryConstants.EQUAL);}
            crit = isGlobal ? crit.and(new Column("ProfileCriteria", "CRITERIANAME"), "GLOBAL", QueryConstants.EQUAL) : 
                crit.and(new Column("ProfileCriteria", "CRITERIANAME"), "GLOBAL", QueryConstants.NOT_EQUAL);
            String devName = detailsMap.get("deviceName").toString();
            if (devName != null && !"".equals(devName)) {crit = crit.and(new Column("ProfileAssociation", "AGENT"), devName, QueryConstants.EQUAL);}
            Criteria pcFilter = getProfileFilterCriteria(critConst);
            if (pcFilter != null) {crit = crit.and(pcFilter);}
            sq.setCriteria(crit);
            setAddQueryTable(sq, detailsMap, critConst);
            DataObject dObj = DataAccess.get(sq);
            Iterator ite = dObj.getRows("NotificationProfile");
            while (ite.hasNext()) {
                Row row = (Row) ite.next();
                Row aRow = dObj.getRow("ProfileAssociation", row);
                aRow.get("CRITERIAID").toString();
                Properties prop = new Properties();
                String profileName = row.get("PROFILENAME").toString();
                String profileType = row.get("ACTIONNAME").toString();
                prop.setProperty("profileName", profileName);
                prop.setProperty("actionName", profileType);
                prop.setProperty("actionDisplayName", NmsUtil.GetString(profileType));
                String image = getImage(getProfileTableName(profileType));
                if (image != null) {prop.setProperty("imageUrl", image);}
                if (aRow != null) {
                    prop.setProperty("criteriaId", aRow.get("CRITERIAID").toString() + "");
                    prop.setProperty("profileId", aRow.get("PROFILEID").toString() + "");
                }
                v.add(prop);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }
}
