package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.NotificationFilter;
import com.adventnet.me.opmanager.server.NotificationThread;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.WebhookTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.Webhook;
import com.adventnet.me.opmanager.service.tpiservice.model.webhook.WebhookProps;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertActionInformer;
import com.adventnet.nms.authentication.UserConfigAPI;
import com.adventnet.nms.eventdb.FilterAction;
import com.adventnet.nms.eventdb.SendEmail;
import com.adventnet.nms.eventdb.SendEmailNotification;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds notification profile rows, tests profiles by firing a sample alert, and removes
 * notification templates. The actions table caches the last FilterAction built by testProfile for
 * each profile name.
 */
public class NotificationHandler {
    private Hashtable actions = new Hashtable<>();
    private final String webhook = "Webhook";


    /**
     * Stores only the NotificationProfile row, with no type-specific child rows and no
     * filter-action update. Exceptions reach the caller.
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
     * Returns false on any exception. A failure after DataAccess.add leaves the stored rows in
     * place, so false does not mean nothing was written. On success, profileID is written back
     * into notifProp for the caller.
     */
    public boolean addProfile(Properties notifProp) {
        boolean flag = true;
        try {
            String profiletype = notifProp.getProperty("profileType");
            DataObject data = DataAccess.constructDataObject();
            Row row = new Row("NotificationProfile");
            row.set("PROFILENAME", notifProp.getProperty("name"));
            row.set("ACTIONNAME", profiletype);
            // Child rows copy PROFILEID from this row before it is stored, and go into the same
            // DataObject so one DataAccess.add stores them together. getDO returns null when
            // building them fails; the next line then throws and the method returns false.
            data = getDO(data, profiletype, notifProp, row);
            data.addRow(row);
            DataObject retDO = DataAccess.add(data);
            // The MSP ticket mapping is written only for the SDPMSPRESTAPI product on an MSP
            // central server. It uses the row sent for storing, not the returned one.
            if (notifProp.containsKey("productName") && notifProp.getProperty("productName") != null && notifProp.getProperty("productName").equals("SDPMSPRESTAPI") && NmsUtil.isMSPCentral) {
                Map<String, String> propsMap = new HashMap<String, String>();
                propsMap.put("customerId", notifProp.getProperty("customerId"));
                propsMap.put("probeId", notifProp.getProperty("probeId"));
                propsMap.put("openStatusName", notifProp.getProperty("openStatusName"));
                propsMap.put("closeStatusName", notifProp.getProperty("closeStatusName"));
                SDPTPIHandler.getInstance().updateSDPMSPNPMapping(propsMap, row);

            }
            // The PROFILEID in effect after the add is read from the returned DataObject, not from
            // the row that was built.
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
     * Sends a fixed sample alert through a FilterAction built from prop, without storing anything.
     * Returns "success" when the action leaves no notes on the alert, or else the notes text.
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
            String className = getActionClassName(type);
            Class cls = Class.forName(className);
            FilterAction obj = (FilterAction) cls.newInstance();
            obj.setProperties(prop);
            // Each test replaces the cached action for this profile name. If building the action
            // fails, the lookup below gets whatever was cached before for that name, or null.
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
     * Like testProfile, but sends the sample alert straight through SendEmailNotification, so
     * profileType must name a SendEmail action.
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
        SendEmail mailAction = (SendEmail) obj;
        Properties rebrandProps = RebrandingUtil.getInstance().getRebrandProps();
        Properties mailProps = new Properties();
        String fromEMailId = mailAction.getProperties().getProperty("fromAddress");
        // A blank or missing sender falls back to the rebranded notificationMailId. Only in that
        // case does mailProps carry a value; otherwise it stays empty.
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
     * Adds the type-specific child rows for one profile to data and returns it. Returns null if
     * any step throws, for example a missing required property or a non-numeric value. A type with
     * no case here adds no child row and returns data unchanged.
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
                    row1.set("CCADDRESS", notifProp.getProperty("ccAddress", ""));
                    row1.set("SUBJECT", notifProp.getProperty("subject"));
                    row1.set("MESSAGE", notifProp.getProperty("message"));
                    row1.set("MAILFORMAT", notifProp.getProperty("MAILFORMAT"));
                    row1.set("PROFILEID", row.get("PROFILEID"));
                    data.addRow(row1);
                    break;

                case 3:
                    row1 = new Row("RunProgramProfile");
                    // The timeout is fixed at 60000 and does not come from notifProp.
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
                    // productName must be set for this type; a null value throws here and makes
                    // the method return null.
                    if (notifProp.getProperty("productName").equals("JIRA")) {
                        Enumeration<String> enums = (Enumeration<String>) notifProp.propertyNames();
                        while (enums.hasMoreElements()) {
                            String key = enums.nextElement();
                            // Requiring more than three characters keeps substring(0, 4) in range.
                            // Every key such as "JOP_priority" is stored whole as one dynamic
                            // field, and its value must be a JSON object with "type" and "value".
                            if (key.length() > 3 && key.substring(0, 4).equals("JOP_")) {
                                String valueObject = notifProp.getProperty(key);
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
                    String gateway = notifProp.getProperty("gateway");
                    // The gateway is optional, but when given it must parse as an int.
                    if (gateway != null) {
                        row1.set("GATEWAYTYPEID", Integer.parseInt(gateway));
                    }
                    row1.set("PROFILEID", row.get("PROFILEID"));
                    data.addRow(row1);
                    break;

                case 7:
                    row1 = new Row("WebAlarmProfile");
                    row1.set("SOUNDFILE", notifProp.getProperty("soundFile"));
                    row1.set("PROFILEID", row.get("PROFILEID"));
                    data.addRow(row1);
                    // Both selUserIds and selRoleIds must hold JSON array text. An empty array
                    // adds no mapping rows.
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
                    // A user written as "name\domain" is split at the last backslash, so
                    // "ops\corp" looks up "ops" in "corp". Without a backslash, or when that
                    // lookup gives -1, the whole string is looked up with the domain "NULL".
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
                    // Port, facility and severity must all be integer strings; any other value
                    // throws and the method returns null.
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
                    // The community is set only when given. The credential id defaults to "0".
                    if (notifProp.getProperty("community") != null) {
                        row1.set("COMMUNITY", notifProp.getProperty("community"));
                    }
                    row1.set("VARBIND", notifProp.getProperty("varbind"));
                    row1.set("PROFILEID", row.get("PROFILEID"));
                    row1.set("CREDENTIALID", notifProp.getProperty("credentialId", "0"));
                    data.addRow(row1);
                    break;
                case 12:
                    row1 = new Row("ChatIntegration");
                    row1.set("PROFILEID", row.get("PROFILEID"));
                    row1.set("PRODUCTNAME", notifProp.getProperty("productName"));
                    row1.set("SUBJECT", notifProp.getProperty("subject"));
                    row1.set("MESSAGE", notifProp.getProperty("message"));
                    String result = notifProp.getProperty("ischannel");
                    // ischannel must be present. A value other than "true" or "false" leaves
                    // RECEIVERID and RECEIVERTYPE unset.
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
                    // Header entries are always typed "header". Custom entries carry their own
                    // "type", and every entry needs "key" and "value".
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
                    // The timeout must parse as an int. The webhook is stored through its handler
                    // here, before the profile rows are added, because its id is needed for
                    // WEBHOOKID.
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
     * The profile id is used as the template id. The steps run in this order: template rows, then
     * associations, then the filter action. A failure part way returns false and leaves the
     * earlier deletions in effect.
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
}
