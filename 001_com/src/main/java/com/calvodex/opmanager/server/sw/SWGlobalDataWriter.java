/*
 * Writes source records fetched for the global modules into local tables, dispatching on
 * swDO.moduleName to one routine per module. Each routine reads the rows under the data1 key of
 * swDO.swData and prefixes each name with SW_. It then looks that name up in the target table, so
 * a record that already exists is logged and skipped, and a migration can be run again. Per-record
 * failures are caught and logged inside each routine, so one bad row does not stop the rest. Only
 * an unknown module name or a failure outside those loops reaches writeData's handler, which logs
 * it and rethrows.
 */
package com.calvodex.opmanager.server.sw;

import com.adventnet.me.opmanager.server.util.CustomFieldsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class SWGlobalDataWriter extends SWDataWriter {

    @Override
    public void writeData(SWDataObject swDO) throws Exception {
        try {
            SWConstants.GlobalModules moduleName = SWConstants.GlobalModules.valueOf(swDO.moduleName);
            switch (moduleName) {
            case CREDENTIAL:
                writeCredential(swDO);
                break;
            case CUSTOMPROPS:
                writeCustomFields(swDO);
                break;
            case SYSLOG:
                writeSysLogRules(swDO);
                break;
            case TRAP:
                writeTrapParser(swDO);
                break;
            case USERS:
                writeUsers(swDO);
                break;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while migrating : " + swDO.moduleName);
            throw ex;
        }
    }

    // Doubles single quotes so a value can be placed inside an SQL string literal
    private static String escapeQuote(String value){
        // For example, it's becomes it''s, and a null value stays null.
        return value == null ? null : value.replace("'", "''");
    }

    @SuppressWarnings("unchecked")
    private void writeCredential(SWDataObject swDO) throws Exception {
        // Credential rows arrive one per property, so they are grouped by credential before any
        // credential is added. Each grouped map then goes to addCredential, which handles its own
        // errors.
        Map<String, Object> credentialData = swDO.swData;
        List<Map<String, String>> credList = (List<Map<String, String>>) credentialData.get("data1");
        Map<String, Map<String, String>> credData = doArrangeCredentialData(credList);
        for(Map.Entry<String, Map<String, String>> credOutput : credData.entrySet()){
            addCredential(credOutput.getValue());
        }
    }


    /**
     * Groups property rows by credentialid. Each row's keyname/value pair is added to the pairs
     * collected so far for that id, those pairs are merged into the current row, and the current
     * row replaces the stored one. Example: rows (id 5, Community, public) and (id 5, Version, 2)
     * leave one map for id 5 holding the row columns plus Community=public and Version=2. Rows
     * with a null credentialid are grouped under the null key.
     */
    private Map<String, Map<String, String>> doArrangeCredentialData(List<Map<String, String>> credList) throws Exception{
        Map<String, Map<String, String>> tempData = new HashMap<>();
        for(Map<String, String> tempMap : credList){
            String credentialId = tempMap.get("credentialid");
            Map<String, String> credData = tempData.get(credentialId);
            credData = credData == null ? new HashMap<>() : credData;
            String keyName = tempMap.get("keyname");
            String value = tempMap.get("value");
            credData.put(keyName, value);
            tempMap.putAll(credData);
            tempData.put(credentialId, tempMap);
        }
        return tempData;
    }

    private void addCredential(Map<String, String> credOutput){
        try{
            // Existence is checked on the SW_-prefixed name, which matches the name the add
            // methods store.
            String credentialName = "SW_"+credOutput.get("credentialname");
            String query = "select credentialname from CredentialManager where credentialname ='" + escapeQuote(credentialName) + "'";
            Map<String,String> data = migrationUtil.queryData(query); 
            if(!data.isEmpty()){
                logger.log(Level.INFO,"SW Credential already exists : "+credentialName);
                return;
            }
            // The credential type is chosen by which property keys are present, checked in this
            // order. Community means SNMP v1/v2, else Context means SNMP v3, else both Username
            // and Password mean a Windows credential. A credential with none of these keys is
            // skipped without a log entry.
            if(credOutput.containsKey("Community")){
                addSNMPV2Credential(credOutput);
            } else if(credOutput.containsKey("Context")){
                addSNMPV3Credential(credOutput);
            } else if(credOutput.containsKey("Username") && credOutput.containsKey("Password")){
                addWMICredential(credOutput);
            }
        } catch (Exception ex){
            logger.log(Level.SEVERE,"Error while writting credential : ",ex);
        }
    }

    private void addSNMPV2Credential(Map<String, String> credOutput) throws Exception{
        DataObject dObj = new WritableDataObject();
        Row credRow = new Row("CredentialManager");
        String credential = "SW_"+credOutput.get("credentialname");
        credRow.set("CREDENTIALNAME", credential);
        credRow.set("DESCRIPTION", "SW Credential");
        credRow.set("TYPE", "SNMP v1/v2");
        dObj.addRow(credRow);
        // CREDENTIALID is read from the row held in dObj after addRow, so the detail row carries
        // the same value. Both rows are then written by one DataAccess.add call.
        Object credentialId = dObj.getRow("CredentialManager").get("CREDENTIALID");

        Row credDetailsRow = new Row("SnmpCredentialDetails");
        credDetailsRow.set("CREDENTIALID", credentialId);
        // The single Community value fills both the read and write communities; port, timeout and
        // retries are fixed at 161, 5 and 0.
        credDetailsRow.set("READCOMMUNITY", credOutput.get("Community"));
        credDetailsRow.set("WRITECOMMUNITY", credOutput.get("Community"));
        credDetailsRow.set("VERSION", "v1/v2");
        credDetailsRow.set("PORT", 161);
        credDetailsRow.set("TIMEOUT", 5);
        credDetailsRow.set("RETRIES", 0);
        dObj.addRow(credDetailsRow);
        DataAccess.add(dObj);
        logger.log(Level.INFO,"SW Snmp V2 credential migrated successfully : " + credential);
    }

    private void addSNMPV3Credential(Map<String, String> credOutput) throws Exception{
        DataObject dObj = new WritableDataObject();
        String credential = "SW_"+credOutput.get("credentialname");
        Row credRow = new Row("CredentialManager");
        credRow.set("CREDENTIALNAME", credential);
        credRow.set("DESCRIPTION", "SW Credential");
        credRow.set("TYPE", "SNMP v3");
        dObj.addRow(credRow);
        Object credentialId = dObj.getRow("CredentialManager").get("CREDENTIALID");
        Row credDetailsRow = new Row("SNMPV3CREDENTIALDETAILS");
        credDetailsRow.set("CREDENTIALID", credentialId);
        credDetailsRow.set("USERNAME", credOutput.get("UserName"));
        credDetailsRow.set("CONTEXTNAME", credOutput.get("Context"));
        String auth = credOutput.get("AuthenticationType");
        credDetailsRow.set("AUTHPROTOCOL", auth);
        credDetailsRow.set("AUTHPASSWORD", credOutput.get("AuthenticationPassword"));
        String priv = credOutput.get("PrivacyType");
        // Any privacy type containing DES maps to DES, and every other non-null type maps to AES.
        // For example, DES56 gives DES and AES256 gives AES.
        priv = priv == null ? null : (priv.indexOf("DES") > -1 ? "DES" : "AES");
        credDetailsRow.set("PRIVPROTOCOL", priv);
        credDetailsRow.set("PRIVPASSWORD", credOutput.get("PrivacyPassword"));
        // No auth type gives level 0, auth without privacy gives 1, and auth with privacy gives 3.
        // For example, AuthenticationType MD5 with no PrivacyType yields level 1; a privacy type
        // without auth still gives 0.
        int securityLevel = auth == null ? 0 : (priv == null ? 1 : 3);
        credDetailsRow.set("SECURITYLEVEL", securityLevel);
        credDetailsRow.set("PORT", 161);
        credDetailsRow.set("TIMEOUT", 5);
        credDetailsRow.set("RETRIES", 0);
        dObj.addRow(credDetailsRow);
        DataAccess.add(dObj);

        logger.log(Level.INFO,"SW Snmp V3 credential migrated successfully : " + credential);
    }

    private void addWMICredential(Map<String, String> credOutput) throws Exception{
        DataObject dObj = new WritableDataObject();
        String credential = "SW_"+credOutput.get("credentialname");
        Row credRow = new Row("CredentialManager");
        credRow.set("CREDENTIALNAME", credential);
        credRow.set("DESCRIPTION", "SW WMI Credential");
        credRow.set("TYPE", "Windows");
        dObj.addRow(credRow);
        Object credentialId = dObj.getRow("CredentialManager").get("CREDENTIALID");
        Row credDetailsRow = new Row("CommonCredential");
        credDetailsRow.set("CREDENTIALID", credentialId);
        credDetailsRow.set("USERNAME", credOutput.get("Username"));
        credDetailsRow.set("PASSWORD", "<DEFAULT_PASSWORD>");
        dObj.addRow(credDetailsRow);
        DataAccess.add(dObj);
        logger.log(Level.INFO,"SW WMI credential migrated successfully : " + credential);

    }


    @SuppressWarnings("unchecked")
    private void writeSysLogRules(SWDataObject swDO){
        Map<String, Object> swData = swDO.swData;
        List<Map<String, String>> ruleList = (List<Map<String, String>>) swData.get("data1");
        // The default description, alert severity and alarm message are loaded once and shared by
        // every rule. alertseverity must be a numeric string, or parseInt throws and each rule is
        // logged and skipped.
        Map<String, Object> defaultProps = migrationUtil.getDefaultSysLogProps();
        String ruleName = null;
        // Each rule has its own try block, so a failure is logged with the rule name and the loop
        // moves on to the next rule.
        for (Map<String, String> sysLogRule : ruleList){
            try {
                ruleName = "SW_"+sysLogRule.get("rulename");
                String query = "select rulename from SYSLOGRULESLIST where rulename ='" + escapeQuote(ruleName) + "'";
                Map<String,String> data = migrationUtil.queryData(query); 
                if(data.isEmpty()){
                    DataObject dObj = new WritableDataObject();
                    Row sysLogRow = new Row("SYSLOGRULESLIST");
                    sysLogRow.set("RULENAME", ruleName);
                    sysLogRow.set("DESCRIPTION", defaultProps.get("description"));
                    sysLogRow.set("FACILITYID", 0);
                    sysLogRow.set("MATCHSTRING", sysLogRule.get("messagetypes"));
                    sysLogRow.set("ALERTSEVERITY", Integer.parseInt((String)defaultProps.get("alertseverity")));
                    sysLogRow.set("ALARMMESSAGE", defaultProps.get("alarmmessage"));
                    // All eight severity flags start false, so only those listed by the source
                    // rule end up true.
                    sysLogRow.set("EMERGENCY",false);
                    sysLogRow.set("ALERT",false);
                    sysLogRow.set("CRITICAL",false);
                    sysLogRow.set("ERROR",false);
                    sysLogRow.set("WARNING",false);
                    sysLogRow.set("NOTICE",false);
                    sysLogRow.set("INFORMATION",false);
                    sysLogRow.set("DEBUG",false);
                    String severities = sysLogRule.get("severities");
                    // Severities is a comma-separated list of codes 1 to 8, mapped in order from
                    // EMERGENCY to DEBUG, and unknown codes are ignored. Example: "2,4" sets ALERT
                    // and ERROR. Codes are compared exactly, so " 4" with a leading space matches
                    // nothing. A null severities value throws, and the rule is logged and skipped.
                    String[] severityStr = severities.split(",");
                    for(String severity : severityStr){
                        if(severity.equals("1")){
                            sysLogRow.set("EMERGENCY",true);
                        } else if(severity.equals("2")){
                            sysLogRow.set("ALERT",true);
                        } else if(severity.equals("3")){
                            sysLogRow.set("CRITICAL",true);
                        }else if(severity.equals("4")){
                            sysLogRow.set("ERROR",true);
                        }else if(severity.equals("5")){
                            sysLogRow.set("WARNING",true);
                        }else if(severity.equals("6")){
                            sysLogRow.set("NOTICE",true);
                        }else if(severity.equals("7")){
                            sysLogRow.set("INFORMATION",true);
                        }else if(severity.equals("8")){
                            sysLogRow.set("DEBUG",true);
                        } 
                    }
                    dObj.addRow(sysLogRow);
                    DataAccess.add(dObj);
                    logger.log(Level.INFO,"Syslog rule migrated successfully : "+ruleName);
                } else {
                    logger.log(Level.INFO,"SW SysLogRule already exists : "+ruleName);
                }
            } catch (Exception ex){
                logger.log(Level.SEVERE,"Error while migrating syslog rule : "+ruleName, ex);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void writeUsers(SWDataObject swDO){
        Map<String, Object> swData = swDO.swData;
        // Each account row supplies the account id as the user name and the allowadmin flag as the
        // role. addUser catches its own errors, so one failing account does not stop the others.
        List<Map<String, String>> users = (List<Map<String, String>>) swData.get("data1");
        for(Map<String, String> usersMap : users){
            String userName = usersMap.get("accountid");
            String role = usersMap.get("allowadmin");
            addUser(userName, role);
        }
    }

    private void addUser(String userName, String role){
        try{
            // The steps run in this order because each needs the one before. The password row is
            // inserted first, then read back to get its userid, which the group, configuration and
            // tab rows all reference.
            userName = "SW_"+userName;
            String escapedName = escapeQuote(userName);
            String query = "select username from UserPasswordTable where username ='" + escapedName + "'";
            Map<String,String> data = migrationUtil.queryData(query); 
            if(!data.isEmpty()){
                logger.log(Level.INFO,"SW User already exists : "+userName);
                return;
            }
            String insertQuery1 = "insert into UserPasswordTable (USERNAME, PASSWORD, OWNERNAME, DOMAINNAME, SIPENABLED) values ('"+escapedName+"','<DEFAULT_PASSWORD>','NULL','NULL','false')";
            migrationUtil.executeQuery(insertQuery1);
            Map<String, String> userData = migrationUtil.queryData("select * from UserPasswordTable where username='"+escapedName+"'");
            // parseLong throws NumberFormatException if the read-back row has no userid; that is
            // caught and logged like any other failure.
            Long userId = Long.parseLong(userData.get("userid"));
            String insertQuery2 = "insert into UserGroupTable (USERID, USERNAME, GROUPNAME, OWNERNAME) values ("+userId+",'"+escapedName+"','Operators','NULL')"; 
            String insertQuery3 = "insert into UserGroupTable (USERID, USERNAME, GROUPNAME, OWNERNAME) values ("+userId+",'"+escapedName+"','Administrators','NULL')"; 
            String insertQuery4 = "insert into UserConfTable (USERID, USERNAME, OWNERNAME, STATUS, PASSWORDEXPIRYTIME, USEREXPIRYTIME, PASSWORDAGE, USERAGE) values ("+userId+",'"+escapedName+"','NULL','enabled',0,0,0,0)";
            List<String> queries = new ArrayList<>(3);
            queries.add(insertQuery2);
            // Every user joins Operators, and allowadmin equal to Y in any case also adds
            // Administrators. A null allowadmin throws here after the password row has been
            // inserted, and the error is only logged.
            if(role.equalsIgnoreCase("Y")){
                queries.add(insertQuery3);
            }
            queries.add(insertQuery4);
            migrationUtil.executeQueries(queries);
            DataObject dObj = new WritableDataObject();
            Row row = new Row("TabUserDefinition");
            row.set("USERNAME", userName);
            row.set("TABDEFINITIONID", 1L);
            row.set("USERID", userId);
            dObj.addRow(row);
            DataAccess.add(dObj);
            logger.log(Level.INFO,"User migrated successfully : "+userName);
        } catch (Exception ex){
            logger.log(Level.SEVERE,"Error while migrating user : "+userName, ex);
        }


    }

    @SuppressWarnings("unchecked")
    private void writeTrapParser(SWDataObject swDO) {
        Map<String, Object> swData = swDO.swData;
        List<Map<String, String>> trapParsers = (List<Map<String, String>>) swData.get("data1");
        // Trap defaults are loaded once, and each value is cast to its column's type. A default
        // stored with a different type throws ClassCastException, and that rule is logged and
        // skipped.
        Map<String, Object> defaultProps = migrationUtil.getDefaultTrapProps();
        String ruleName = null;
        for(Map<String, String> trapParser : trapParsers){
            try{
                // The existence check on the SW_ name keeps a repeated rule name or a rerun from
                // adding a second parser.
                ruleName = "SW_"+trapParser.get("rulename");
                String query = "select name from TrapParsers where name ='" + escapeQuote(ruleName) + "'";
                Map<String,String> data = migrationUtil.queryData(query); 
                if(data.isEmpty()){
                    DataObject dObj = new WritableDataObject();
                    Row row = new Row("TrapParsers");
                    row.set("NAME", ruleName);
                    row.set("DESCRIPTION", (String)defaultProps.get("description"));
                    row.set("TEXTDEFN", (String)defaultProps.get("textdefn"));
                    row.set("SOURCEDEFN", (String)defaultProps.get("sourcedefn"));
                    row.set("STATUS", (Boolean)defaultProps.get("status"));
                    row.set("TYPE", (Integer)defaultProps.get("type"));
                    row.set("SEVERITY", (Integer)defaultProps.get("severity"));
                    row.set("ENTITY", (String)defaultProps.get("entity"));
                    row.set("CATEGORY", (String)defaultProps.get("category"));
                    dObj.addRow(row);
                    DataAccess.add(dObj);
                    logger.log(Level.INFO,"Trap rule migrated successfully : "+ruleName);
                } else {
                    logger.log(Level.INFO,"SW Trap Parser already exists : "+ruleName);
                }
            } catch (Exception ex){
                logger.log(Level.SEVERE,"Error while migrating trap rule : "+ruleName,ex);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void writeCustomFields(SWDataObject swDO){
        Map<String, Object> swData = swDO.swData;
        List<Map<String, String>> customFields = (List<Map<String, String>>) swData.get("data1");
        String customFieldName = null;
        for(Map<String, String> customField : customFields){
            try{
                customFieldName = "SW_"+customField.get("name");
                String query = "select fieldname from CustomFieldsDefinition where fieldname ='" + escapeQuote(customFieldName) + "'";
                Map<String,String> data = migrationUtil.queryData(query); 
                if(data.isEmpty()){
                    // maxlength must parse as an integer, or the field is logged and skipped. Zero
                    // or negative lengths become 200, so -1 gives a 200-character text field.
                    int maxLength = Integer.parseInt(customField.get("maxlength"));
                    String targetEntity = customField.get("targetentity");
                    // Interface properties get object type 2; everything else, including node
                    // properties, gets 1.
                    int objectType = targetEntity.equals("Orion.NPM.InterfacesCustomProperties") ? 2 : 1;
                    maxLength = maxLength <= 0 ? 200 : maxLength;
                    // Every migrated field is created as Text, whatever the source columntype is.
                    CustomFieldsUtil.getInstance().addNewField(customFieldName, "Text", maxLength, "SW_CustomeFiled",objectType);
                    logger.log(Level.INFO,"CustomField migrated successfully : "+customFieldName);
                } else {
                    logger.log(Level.INFO,"SW Custom field already exists : "+customFieldName);
                }
            } catch (Exception ex){
                logger.log(Level.SEVERE,"Error while migrating CustomField : "+customFieldName, ex);
            }
        }
    }
}
