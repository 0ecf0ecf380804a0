/*
 * Keeps mail server settings in the MailServer table and exposes them as Properties keyed by
 * settings id. loadMailServerSettings reads every row into a Hashtable that maps Integer ids to
 * Properties. getMailServerSettings, updateMailServerSettings and deleteMailServerSettings decide
 * whether an id exists by looking in NmsUtil.mailServerDetailsHash rather than in the table. An
 * update for an unknown id is passed to the private add path, and each add, update or delete
 * writes an audit entry through AuditUtil. None of these methods writes to that shared map, so it
 * shows their changes only after it is rebuilt.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This class handles the operation pertaining to settings of MailServer.
 * It talks to the database to add/update/delete the MailServer.
 */

public class RelationalMailServer {

    /**
     * Single shared instance, created lazily by getInstance; the constructor is private, so every
     * caller goes through that method.
     */
    private static RelationalMailServer handler = null;
    /**
     * Maps audit keys to operation ids; a key that is not in the map yields the text "null" as
     * OPERATIONID, because the lookup result is concatenated with an empty string.
     */
    Map auditOperations = OpManagerServerUtil.auditOperations;

    private RelationalMailServer() {
    }
    /**
     * Returns the shared instance, creating it on first use.
     */
    public static RelationalMailServer getInstance() {
        if (handler == null) {
            handler = new RelationalMailServer();
        }
        return handler;
    }
    /**
     * This method gets the particular mail server settings based on its key
     * and returns that as <code>Propeties</code>
     * 
     * @param  settId mail server id
     * @return <code>Properties</code>, or null if no such settings exist
     * @see <code>Properties</code>
     */
    public Properties getMailServerSettings(int settId) {
        // The map is keyed by Integer, so the int id autoboxes to match; for example, id 2 finds
        // the Properties loaded for SETTINGSID 2.
        if (NmsUtil.mailServerDetailsHash.containsKey(settId)) {
            return (Properties) NmsUtil.mailServerDetailsHash.get(settId);
        }
        return null;
    }
    /**
     * This method adds a particular mail server settings into the database based on properties.
     * 
     * @param  props the settings of mail server
     * @return boolean value for success status
     * @see <code>Properties</code>
     */
    private boolean addMailServerSettings(final Properties props) {
        if (props == null) {
            return false;
        }
        Properties auditProps = new Properties();
        try {
            // A missing settingsId defaults to 1, which also selects the primary wording of the
            // audit description below.
            String settId = props.getProperty("settingsId","1");
            String serverName = props.getProperty("mailservername","");
            String serverPort = props.getProperty("mailserverport","");
            String strAuth = props.getProperty("requiresauth","no");
            String mailuserName = props.getProperty("mailusername","");
            String mailpassword = props.getProperty("mailpassword","");
            String emailid = props.getProperty("emailid","");            
    		String fromemailid = props.getProperty("fromemailid","");
            String securemode = props.getProperty("securemode","");
            String timeout = props.getProperty("timeout","");
            String tlsMode = props.getProperty("tlsMode", "off");
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addmailserversettings") + "");
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("MOID", -1);

            DataObject data = com.adventnet.persistence.DataAccess.constructDataObject();
            Row row = new Row("MailServer");
            row.set("SETTINGSID", settId);
            row.set("MAILSERVERNAME", serverName);
            row.set("MAILSERVERPORT", serverPort);
            row.set("AUTHENTICATE", strAuth);
            row.set("AUTHUSERNAME", mailuserName);
            // A blank user name forces an empty stored password, so this path never stores a
            // password without a user.
            if("".equals(mailuserName))
            {
            	mailpassword = "";
            }
            row.set("AUTHPASSWORD", mailpassword);            
            row.set("TOEMAILID", emailid);
            // New rows start with status 0; updateMailServerSettings does not touch this column.
            row.set("MAILSERVERSTATUS", Integer.valueOf(0));
            row.set("FROMEMAILID", fromemailid);
            row.set("SSLENABLED", securemode);
            row.set("TIMEOUT", timeout);
            row.set("TLSENABLED", tlsMode);
            data.addRow(row);
            // Any failure up to this point, including while building the row, is caught below,
            // audited as a failure and reported as false.
            DataAccess.add(data);
            String mesg = NmsUtil.GetString("webclient.admin.mailsettings.success");
            // Id "1" gets the primary description and any other id gets the secondary one, each
            // followed by the success text.
            if(settId.equals("1"))
            {
                auditProps.put("DESCRIPTION",  NmsUtil.GetString("webclient.audit.mailsettings.primary")+mesg);
            }
            else
            {
                auditProps.put("DESCRIPTION",  NmsUtil.GetString("webclient.audit.mailsettings.secondary")+mesg);
            }
            auditProps.put("LEVEL", 3);
        } catch (Exception e) {
            e.printStackTrace();
            auditProps.put("DESCRIPTION",  NmsUtil.GetString("webclient.audit.mailsettings.failure"));
            auditProps.put("LEVEL", 1);

            return false;
        } finally {
            // Runs on both success and failure, so each call with non-null props writes exactly
            // one audit entry; a null argument returns before the try and is not audited.
            AuditUtil.getInstance().auditEntry(auditProps);
        }
        return true;
    }
    /**
     * This method updates the existing mail server settings based on properties.
     * Settings that do not exist yet are added instead.
     * 
     * @param  props the settings of mail server
     * @return boolean value for success status
     * @see <code>Properties</code>
     */
    public boolean updateMailServerSettings(final Properties props) {
        Properties auditProps = new Properties();
        // Set when the call is handed to addMailServerSettings, which writes its own audit entry;
        // the finally block then skips its own entry, so the operation is audited once.
        boolean addMailChk = false;
        if (props == null) {
            return false;
        }
        try {
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.updatemailserversettings") + "");
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("MOID", -1);
            // There is no default here, so a missing id makes Integer.parseInt throw, and the call
            // ends as a failed update with a failure audit.
            String settId = props.getProperty("settingsId");
            if (!NmsUtil.mailServerDetailsHash.containsKey(Integer.parseInt(settId))) {
                    addMailChk = true;
                // The finally block still runs after this return, but addMailChk is already true,
                // so it adds no second audit entry.
                return addMailServerSettings(props);
            }
            UpdateQuery uquery = new UpdateQueryImpl("MailServer");
            String mailserver = props.getProperty("mailservername","");
            String securemode = props.getProperty("securemode","");
            String port = props.getProperty("mailserverport","");
            String auth = props.getProperty("requiresauth","no");
            String authuser = props.getProperty("mailusername","");
            String authpass = props.getProperty("mailpassword","");
            String tomailid = props.getProperty("emailid","");
            String fromemailid = props.getProperty("fromemailid","");            
            String timeout = props.getProperty("timeout","");
            String tlsMode = props.getProperty("tlsMode","off");
            // Parsing makes a blank or non-numeric timeout throw, so such input is rejected as a
            // failed update before anything is written.
            int timeOutInMillis = Integer.parseInt(timeout) * 1000;
            uquery.setUpdateColumn("MAILSERVERNAME", mailserver);
            uquery.setUpdateColumn("MAILSERVERPORT", port);
            uquery.setUpdateColumn("AUTHENTICATE", auth);
            uquery.setUpdateColumn("AUTHUSERNAME", authuser);
            // The password column changes only when a non-empty password arrives with auth "on";
            // otherwise the stored password is kept, so a form that leaves the password blank does
            // not wipe it.
            if (authpass != null && !authpass.equalsIgnoreCase("") && auth.equals("on")) {
                uquery.setUpdateColumn("AUTHPASSWORD", authpass);
            }
			// This check comes after the one above, so a blank user name wins: the column is set
			// to empty even if a new password was supplied.
			if("".equals(authuser))
            {
            	uquery.setUpdateColumn("AUTHPASSWORD", "");
            }
            
            uquery.setUpdateColumn("TOEMAILID", tomailid);
            uquery.setUpdateColumn("FROMEMAILID", fromemailid);
            uquery.setUpdateColumn("SSLENABLED", securemode);
            uquery.setUpdateColumn("TIMEOUT", timeout);
            uquery.setUpdateColumn("TLSENABLED", tlsMode);
            // The criteria on SETTINGSID picks the row to change, using the id string taken from
            // props.
            uquery.setCriteria(new Criteria(new Column("MailServer", "SETTINGSID"), settId, 0));
            DataAccess.update(uquery);
            String mesg = NmsUtil.GetString("webclient.audit.mailsettings.update.success");
            if(settId.equals("1"))
            {
                auditProps.put("DESCRIPTION",  NmsUtil.GetString("webclient.audit.mailsettings.primary")+mesg);
            }
            else
            {
                auditProps.put("DESCRIPTION",  NmsUtil.GetString("webclient.audit.mailsettings.secondary")+mesg);
            }
            auditProps.put("LEVEL", 3);
        } catch (Exception e) {
            e.printStackTrace();
            auditProps.put("DESCRIPTION",  NmsUtil.GetString("webclient.audit.mailsettings.update.failure"));
            auditProps.put("LEVEL", 1);

            return false;
        } finally {
                if (!addMailChk) {
                        AuditUtil.getInstance().auditEntry(auditProps);
                }
        }
        return true;
    }
    /**
     * This method deletes the mail server settings based on its key.
     * 
     * @param  settId mail server id
     * @return boolean value for success status
     */
    public boolean deleteMailServerSettings(int settId) {
        try {
            // Unknown ids are skipped without error, so the method still returns true when nothing
            // was deleted.
            if (NmsUtil.mailServerDetailsHash.containsKey(settId)) {
                DataAccess.delete(new Criteria(new Column("MailServer", "SETTINGSID"), Integer.valueOf(settId), 0));
                // The audit step has its own catch, so a failed audit does not turn a completed
                // delete into a false result.
                try {
                    Properties auditProps = new Properties();
                    auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.deletemailserversettings") + "");
                    auditProps.put("TIME", System.currentTimeMillis() + "");
                    auditProps.put("MOID", -1);
                    // The description always uses the secondary wording, whatever the id.
                    auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.mailsettings.secondary") + NmsUtil.GetString("webclient.api.admin.deletemailserver.success"));
                    auditProps.put("LEVEL", 3);
                    AuditUtil.getInstance().auditEntry(auditProps);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        
            return false;
        } 
            return true;
    }    
    /**
     * This method loads all mail server settings from database into a Hash.
     * 
     * @param  none
     * @return <code>Hashtable</code>
     * @see <code>Properties</code>
     */
    public static Map loadMailServerSettings() {
        Map mailServerDetails = new Hashtable();
        try {
            int mailServertimeOut = 10000;
            SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("MailServer"));
            selectQuery.addSelectColumn(new Column("MailServer", "*"));
            // Rows are read in SETTINGSID order, but the resulting Hashtable does not keep that
            // order.
            selectQuery.addSortColumn(new SortColumn("MailServer","SETTINGSID",true));
            DataObject dataObj = DataAccess.get(selectQuery);
            Iterator itr = dataObj.getRows("MailServer");
            // Properties is a Hashtable and rejects null values. A null id, port or timeout, or a
            // null name, user, password or to-address, makes this row throw and ends the loop, and
            // the rows converted before it are still returned.
            while (itr.hasNext()) {
                Row rs = (Row) itr.next();
                Properties mailServerProps = new Properties();
                int settingsId = ((Integer) rs.get("SETTINGSID")).intValue();
                String mailserver = (String) rs.get("MAILSERVERNAME");
                int mailport = ((Integer) rs.get("MAILSERVERPORT")).intValue();
                String auth = (String) rs.get("AUTHENTICATE");
                String authuser = (String) rs.get("AUTHUSERNAME");
                String authpass = (String) rs.get("AUTHPASSWORD");                
                String email = (String) rs.get("TOEMAILID");
                String fromemail = (String) rs.get("FROMEMAILID");
                String securemode = (String) rs.get("SSLENABLED");            
                String tlsMode = (String) rs.get("TLSENABLED");
                // TIMEOUT is read as an Integer and exposed as a string of seconds; for example,
                // 30 stays "30".
                String timeout = ((Integer) rs.get("TIMEOUT"))+"";
                int timeOutInMillis = Integer.parseInt(timeout) * 1000;                
                if(timeOutInMillis > mailServertimeOut ){
                	mailServertimeOut = timeOutInMillis;
                }                
                // Both a null column and the literal text "null" become an empty from-address.
                if(fromemail == null || fromemail.equalsIgnoreCase("null"))
                	fromemail = "";
                mailServerProps.put("settingsId", ""+settingsId);
                mailServerProps.put("mailservername", mailserver);
                mailServerProps.put("mailserverport", "" + mailport);
                // Stored flags use "on", but the loaded Properties carry "true" or "false";
                // anything other than "on" reads as false, and only the auth value is trimmed
                // first.
                if (auth != null && auth.trim().equals("on")) {
                    mailServerProps.put("requiresauth", "true");
                } else {
                    mailServerProps.put("requiresauth", "false");
                }
                mailServerProps.put("mailusername", authuser);
                mailServerProps.put("mailpassword", authpass);  
                mailServerProps.put("emailid", email);
                mailServerProps.put("fromemailid", fromemail);
                mailServerProps.put("timeout", timeout);
                if (securemode != null && securemode.equals("on")) {
                    mailServerProps.put("securemode", "true");
                } else {
                    mailServerProps.put("securemode", "false");
                }
                if (tlsMode != null && tlsMode.equals("on")) {
                    mailServerProps.put("tlsMode", "true");
                } else {
                    mailServerProps.put("tlsMode", "false");
                }                
                mailServerDetails.put(new Integer(settingsId), mailServerProps);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        } 
        return mailServerDetails;
    }
}
