package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.NotificationFilter;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.service.tpiservice.handler.JiraTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.WebhookTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.Webhook;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.WebhookProps;
import com.adventnet.me.opmanager.service.tpiservice.opmimplementation.dao.WebhookDao;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.nms.authentication.UserConfigAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Database operations on notification profiles and templates. Each public method catches its own
 * exceptions and reports failure through its return value.
 */
public class NotificationHandler {

    private final String webhook = "Webhook";
    /**
     * This is the same map object as OpManagerServerUtil.auditOperations. It maps audit keys to
     * operation IDs, whose values are cast to Long when auditing.
     */
    Map auditOperations = OpManagerServerUtil.auditOperations;

    /**
     * Deletes the templates whose IDs are in profileIds and audits each one. Users without admin
     * access can delete only rows they own. Returns true even when nothing matched. Returns false
     * only on an exception, which can occur after rows were already deleted.
     */
    public boolean deleteNotificationTemplates(String[] profileIds, Long userID, String userName) {
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("NotificationProfile"));
            sqi.addSelectColumn(new Column("NotificationProfile", "PROFILEID"));
            sqi.addSelectColumn(new Column("NotificationProfile", "PROFILENAME"));
            sqi.addJoin(new Join("NotificationProfile", "NotificationTemplateDetails", new String[]{"PROFILEID"}, new String[]{"TEMPLATEID"}, 2));
            Criteria crit = new Criteria(new Column("NotificationTemplateDetails", "TEMPLATEID"), profileIds, 8);
            if (!ITOMAAAUtil.checkUserPermission(userID, "adminAccess")) {
                crit = crit.and(new Criteria(new Column("NotificationTemplateDetails", "USERID"), userID, 0));
            }
            sqi.setCriteria(crit);
            // The rows are read before the delete so their names and IDs are still available for
            // the audit entries.
            DataObject notifDO = DataAccess.get(sqi);
            if (notifDO != null && !notifDO.isEmpty()) {
                List<Long> templateIdList = new ArrayList<Long>();
                // This uses the same criteria as the select, so the user restriction also applies
                // to the delete.
                DataAccess.delete(crit);
                Iterator ite = notifDO.getRows("NotificationProfile");
                while (ite.hasNext()) {
                    Row notifRow = (Row) ite.next();
                    Long profileID = (Long) notifRow.get("PROFILEID");
                    templateIdList.add(profileID);
                    String desc = (String) notifRow.get("PROFILENAME") + " - " + NmsUtil.GetString("webclient.admin.notificationtemplate.delete.success");
                    AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.removenotification"), desc, 3, "-1", userName);
                    NotificationUtil.auditNotificationProfileChanges(profileID, desc, "NP_BULKDELETE", true);
                }
                if (!templateIdList.isEmpty()) {
                    // Only IDs that were actually found are passed on. An empty match skips the
                    // NFA call.
                    deleteNotificationTemplateAssociation(templateIdList.toArray(new Long[templateIdList.size()]));
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void deleteNotificationTemplateAssociation(Long[] templateIds) {
        NetFlowExtendedUtil.getInstance().deleteNotificationTemplateMappingInNFA(templateIds);
    }

    /**
     * For a Webhook action, the WebHookSettings row is looked up by profile ID and removed before
     * the profile row. Returns false on any exception.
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

    public boolean updateProfile(Properties notifProp, String profiletype, long profileID) {
        boolean flag = true;
        try {
            DataObject data = getProfileDO(profileID);
            // getProfileDOToUpdate edits this DataObject in place and returns null when an
            // exception escapes it. The JIRA fields, the SDP MSP mapping and the webhook settings
            // are written directly, so those changes stay even if the update below fails.
            data = getProfileDOToUpdate(data, profiletype, notifProp);
            DataAccess.update(data);
            // The filter action is refreshed only after the database update succeeds.
            NotificationFilter.getInstance().updateFilterAction(profiletype, profileID + "");
        } catch (Exception e) {
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Applies notifProp to the rows already loaded in data and returns the same object. The caller
     * still has to persist it.
     */
    public DataObject getProfileDOToUpdate(DataObject data, String profiletype, Properties notifProp) {
        try {
            Row notifRow = data.getRow("NotificationProfile");
            notifRow.set("PROFILENAME", notifProp.getProperty("name"));
            data.updateRow(notifRow);
            Row row1 = null;
            int intCase = getProfileTypeID(profiletype);
            // Type IDs not handled here, such as 9, change only the profile name.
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
                    // The timeout is always reset to 60000, whatever the input holds.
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
                    // This try keeps a ticket failure from nulling the whole result, so the new
                    // profile name is still returned. A missing productName throws here and skips
                    // the LogTicket update.
                    try {
                        if (notifProp.getProperty("productName").equals("JIRA")) {
                            // Old DF fields are removed before the new ones are added, so fields
                            // dropped from the form do not linger. PROFILEID must be a String in
                            // notifProp.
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

                            // The extra mapping is written only for SDPMSPRESTAPI on an MSP
                            // central server. PROFILEID must be a numeric string, or parsing
                            // throws and is caught below.
                            if ((notifProp.getProperty("productName").equals("SDPMSPRESTAPI")) && (NmsUtil.isMSPCentral)) {
                                Map<String, String> propsMap = new HashMap<String, String>();
                                propsMap.put("customerId", notifProp.getProperty("customerId"));
                                propsMap.put("probeId", notifProp.getProperty("probeId"));
                                propsMap.put("openStatusName", notifProp.getProperty("openStatusName"));
                                propsMap.put("closeStatusName", notifProp.getProperty("closeStatusName"));
                                Row row = new Row("OPMSDPMSPLogTicket");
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
                    // Without a gateway the stored GATEWAYTYPEID is kept. A non-numeric value
                    // throws and the method returns null.
                    if (gateway != null) {
                        row1.set("GATEWAYTYPEID", Integer.parseInt(gateway));
                    }
                    data.updateRow(row1);
                    break;

                case 7: //for Web Alarm profile type
                    try {
                        row1 = data.getRow("WebAlarmProfile");
                        row1.set("SOUNDFILE", notifProp.getProperty("soundFile"));
                        data.updateRow(row1);

                        Row row2 = data.getRow("NotificationProfile");
                        Long profileId = (Long) row2.get("PROFILEID");
                        // The mappings are replaced wholesale. Every row for this profile is
                        // removed, then rebuilt from selUserIds and selRoleIds. An empty array
                        // leaves no mapping of that kind.
                        data.deleteRows("WebAlarmProfileUserMapping", new Criteria(new Column("WebAlarmProfileUserMapping", "PROFILEID"), profileId, 0));
                        data.deleteRows("WebAlarmProfileRoleMapping", new Criteria(new Column("WebAlarmProfileRoleMapping", "PROFILEID"), profileId, 0));

                        // If either ID string does not parse, the catch below swallows it and data
                        // is still returned, so the mappings removed above are saved without
                        // replacements.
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
                    // The user may be given as name\domain and is split at the last backslash:
                    // ops\lab gives name "ops" and domain "lab". If there is no backslash, or that
                    // lookup returns -1, the whole string is looked up with domain "NULL". A null
                    // user throws and the method returns null.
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
                    // Port, facility and severity must be integer strings. A missing or malformed
                    // value throws and the method returns null.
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
                    // COMMUNITY keeps its stored value when none is given. CREDENTIALID falls back
                    // to "0".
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
                    // Values other than true or false leave RECEIVERID and RECEIVERTYPE as stored.
                    // A missing ischannel throws and the method returns null.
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
                        // Header entries all get the type "header", while custom entries carry
                        // their own type. Each object needs these keys, or getString throws.
                        WebhookProps prop = new WebhookProps("header", object.getString("key"), object.getString("value"));
                        props.add(prop);
                    }
                    for (int i = 0; i < Webhookcustoms.length(); i++) {
                        JSONObject object = Webhookcustoms.getJSONObject(i);
                        WebhookProps prop = new WebhookProps(object.getString("type"), object.getString("key"), object.getString("value"));
                        props.add(prop);
                    }
                    Webhook webhook = new Webhook(Long.valueOf(Long.parseLong(webhookId)), url, methodType, userAgent, Integer.parseInt(timeOut), props);
                    // The webhook settings are saved here directly, not through data, so they
                    // persist even if DataAccess.update later fails. A malformed header or custom
                    // array, or a non-numeric timeout, throws before this call: the webhook is
                    // left unchanged and the method returns null.
                    WebhookTPIHandler.getInstance().updateWebhook(webhook);

                    // row1 carries no new values. WEBHOOKID stays the same and the webhook itself
                    // was updated above.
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
        // Results are keyed by device name, so a repeated name keeps only its last outcome. An
        // exception, for example from the display-name lookup, stops the loop and returns the
        // entries built so far.
        Properties resProps = new Properties();
        DeviceDetailsUtil deviceDetailsUtil = new DeviceDetailsUtil();
        Vector urlVec = deviceDetailsUtil.getURLs();

        try {

            for (int i = 0; i < deviceList.length; i++) {
                String deviceName = deviceList[i];
                String dispName = OpManagerDBUtil.getInstance().getDisplayName(deviceName);
                String type = "";
                // Names found in the URL list are labelled URL, and everything else Device.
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
        boolean flag = false;
        try {
            // Removes every ProfileAssociation row for this agent, whatever profile it belongs to.
            // Returns true even if no row matched.
            DataAccess.delete(new Criteria(new Column("ProfileAssociation", "AGENT"), deviceName, 0));
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }
}
