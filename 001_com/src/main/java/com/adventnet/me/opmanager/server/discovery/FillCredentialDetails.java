/*
 * Persists and reads device credentials used by discovery. Each credential has one
 * CredentialManager row holding its name, description and TYPE, plus one or more per-type detail
 * rows keyed by CREDENTIALID: SNMP v1/v2, SNMP v3, Linux prompts, common username/password, VI,
 * UCS, SAN storage and NXCREDENTIALS. updateCredentials is the entry point. It handles the master
 * row first, then dispatches on credentialType to the detail writers, and for a new credential
 * adds the whole DataObject at the end. On update, the detail writers save their changes directly
 * and then push the new values to devices mapped through the SNMP, CLI or WMI credential map
 * tables. The remaining methods list credential names by type, delete credentials together with
 * their SSH key files, and find the devices or credentials linked through the map tables.
 */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.util.BulkOperationsUtil;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.OpManagerPasswordDecoder;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.flow.util.NetFlowPersistenceRemote;
import com.adventnet.netflow.snmp.SNMPCredentialBean;
import com.adventnet.netflow.snmp.SNMPCredentialManager;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import com.calvodex.opmanager.server.restapi.RESTAPIUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Holds no per-credential state between calls; each method builds its own queries and DataObjects,
 * and the only field is a shared CredentialsUtil handle.
 */
public class FillCredentialDetails {

    /**
     * Shared CredentialsUtil singleton. It loads an existing CredentialManager DataObject by name
     * when updating, and loads the CommonCredential rows when changes are pushed to host-resource
     * monitoring.
     */
    private CredentialsUtil cuHandle = CredentialsUtil.getInstance();

    public void updateCredentials(Properties prop, String todo) throws DataAccessException, Exception {
        String credentialName = prop.getProperty("credentialName");
        boolean update = false;
        DataObject credentialDO = DataAccess.constructDataObject();
        // The comparison is exact and case-sensitive, so a value such as "Update" takes the create
        // path.
        if (todo.equals("update")) {
            credentialDO = cuHandle.getCredentialManagerDO(credentialName);
            update = true;
        }
        // The master row must be handled before any detail writer, because every writer reads
        // CREDENTIALID from the CredentialManager row inside credentialDO.
        addToCredentialManager(credentialDO, prop,update);
        String credentialType = prop.getProperty("credentialType");
        
        // The exact "SNMP v3" test comes first because startsWith("SNMP") would also match it.
        // Every other SNMP-prefixed type goes to the v1/v2 table.
        if (credentialType.equals("SNMP v3")) {
            addToSnmpV3CredentialDetails(credentialDO, prop,update);
        }else if (credentialType.startsWith("SNMP")) {
            addToSnmpCredentialDetails(credentialDO, prop,update);
        }

        // This chain is separate from the SNMP one, so SNMP types pass through it without
        // matching. LINUX writes two detail rows (prompts plus username/password), WINDOWS writes
        // only the username/password row, and a type matching no branch gets only the master row.
        if (credentialType.equalsIgnoreCase("LINUX")) {
            addToLinuxPromptDetails(credentialDO, prop,update);
            addToCommonCredential(credentialDO, prop,update);
        }        
        else if (credentialType.equalsIgnoreCase("WINDOWS")) {
            addToCommonCredential(credentialDO, prop,update);
        } else if (credentialType.equalsIgnoreCase("VMware") || credentialType.equalsIgnoreCase("Citrix")) {        	
        	addVICredential(credentialDO, prop, update);       	
        } else if(credentialType.equalsIgnoreCase("UCS")){
        	addUCSCredential(credentialDO,prop,update);        	
        } else if(credentialType.equalsIgnoreCase("CLI")){
        	addOpStorCLICredential(credentialDO,prop,update);
        } else if(credentialType.equalsIgnoreCase("SMI")){
        	addOpStorSMICredential(credentialDO,prop,update);
        }else if(credentialType.equalsIgnoreCase("NetAppAPI")){
            addOpStorNetAppAPICredential(credentialDO,prop,update);
        }else if (credentialType.equalsIgnoreCase("StorageAPI")) {
            addOpStorStorageAPICredential(credentialDO, prop, update);
        }else if(credentialType.equalsIgnoreCase(NutanixConstants.nutanix_CRED_TYPE)) {
        	addNutanixCredential(credentialDO,prop,update);
        }
        // Only the create path adds the DataObject. On update every writer has already saved its
        // own changes through UpdateQuery or DataAccess.update, so nothing is left to add.
        if (update != true) {
            DataAccess.add(credentialDO);
        }

        // Runs after the add, so the master row exists before the credential is mapped to the
        // given managed object. MOID must be a decimal string or new Long throws
        // NumberFormatException.
        if (prop.getProperty("MOID") != null) {
            Row credRow = credentialDO.getRow("CredentialManager");
            Long credentialID = (Long) credRow.get("CREDENTIALID");
            BulkOperationsUtil.getInstance().updateWMICredentialMap(new Long(prop.getProperty("MOID")), credentialID);
        }
        // Refreshes the in-memory SNMP cache. For types other than the two SNMP ones the helper
        // returns without doing anything.
        loadSNMPMemoryCache(credentialDO, prop,credentialType);
    }
    
    /**
     * Builds an SNMPCredentialBean from the master row plus the raw request properties and stores
     * it in the SNMPCredentialManager cache. snmpType is the request's credentialType, matched
     * ignoring case, so "SNMP v3" matches the "SNMP V3" branch. Any other type returns early,
     * including SNMP variants that addToCredentialManager normalized to "SNMP v1/v2" in the
     * database. Every failure is printed and swallowed, for example a missing numeric property, so
     * a cache error never undoes the database write done by updateCredentials.
     */
    private void loadSNMPMemoryCache(DataObject credentialDO, Properties prop, String snmpType){
    	try{
    		SNMPCredentialBean credBean = null;
        	if("SNMP v1/v2".equalsIgnoreCase(snmpType)){
        		Row row = credentialDO.getRow("CredentialManager");
        		credBean = new SNMPCredentialBean((Long)row.get("CREDENTIALID"),
        				(String)row.get("CREDENTIALNAME"),(String)row.get("DESCRIPTION"),(String)row.get("TYPE"));
                
                credBean.setReadCommunity(prop.getProperty("readCommunity"));
                credBean.setWriteCommunity(prop.getProperty("writeCommunity"));
                credBean.setVersion("v1/v2");
                // port, timeout and retries must be decimal strings; a null or non-numeric value
                // throws and leaves the cache entry unchanged.
                credBean.setPort(Long.valueOf(prop.getProperty("port")));
                credBean.setTimeOut(Integer.valueOf(prop.getProperty("timeout")));
                credBean.setRetries(Integer.valueOf(prop.getProperty("retries")));
        	}else if("SNMP V3".equalsIgnoreCase(snmpType)){
        		Row row = credentialDO.getRow("CredentialManager");
        		credBean = new SNMPCredentialBean((Long)row.get("CREDENTIALID"),
        				(String)row.get("CREDENTIALNAME"),(String)row.get("DESCRIPTION"),(String)row.get("TYPE"));
                
                credBean.setUserName(prop.getProperty("username"));
                credBean.setContextName(prop.getProperty("contextname"));
                credBean.setPort(Long.valueOf(prop.getProperty("port")));
                credBean.setAuthProto(prop.getProperty("authProtocol"));
                credBean.setAuthPass(prop.getProperty("authPwd"));
                credBean.setPrivProto(prop.getProperty("privProtocol"));
                credBean.setPrivPass(prop.getProperty("privPwd"));
                // securityLevel is not a form field. addToSnmpV3CredentialDetails or
                // changeInCredentialProps writes it into prop as "0", "1" or "3" before this runs.
                // If an update finds no SNMPV3CREDENTIALDETAILS row and the caller did not supply
                // the value, parseInt(null) throws and the cache is left as it was.
                credBean.setSecLevel(Integer.parseInt(prop.getProperty("securityLevel")));
                credBean.setTimeOut(Integer.valueOf(prop.getProperty("timeout")));
                credBean.setRetries(Integer.valueOf(prop.getProperty("retries")));
        	}else{
        		return;
        	}
        	
        	// Reached only after one of the two branches has built a bean; the early return keeps
        	// a null bean out of the cache.
        	SNMPCredentialManager.getInstance().set(credBean);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

    /**
     * Normalizes the stored TYPE so every SNMP variant other than the exact "SNMP v3" becomes
     * "SNMP v1/v2". getCredentials, getCredentialsByType and loadSNMPMemoryCache match against
     * that value. On create it only adds a row to credentialDO for the caller to persist. On
     * update it writes DESCRIPTION and TYPE straight to the database.
     */
    public void addToCredentialManager(DataObject credentialDO, Properties prop,boolean update) throws DataAccessException {
        String credentialName = prop.getProperty("credentialName");
        String desc = prop.getProperty("description");
        String type = prop.getProperty("credentialType");
        // Assigning the same value back keeps "SNMP v3" away from the startsWith branch, which
        // would otherwise rename it to "SNMP v1/v2".
        if (type.equals("SNMP v3")) {
            type = "SNMP v3";
        } else if (type.startsWith("SNMP")) {
            type = "SNMP v1/v2";
        }
        if (update != true) {
            Row credentialManagerRow = new Row("CredentialManager");
            credentialManagerRow.set("CREDENTIALNAME", credentialName);
            credentialManagerRow.set("DESCRIPTION", desc);
            credentialManagerRow.set("TYPE", type);
            credentialDO.addRow(credentialManagerRow);
        } else {
            UpdateQuery credmanupdate = new UpdateQueryImpl("CredentialManager");
            credmanupdate.setUpdateColumn("DESCRIPTION", desc);
            credmanupdate.setUpdateColumn("TYPE", type);
            // The update row is matched by CREDENTIALNAME, so the name itself cannot be changed
            // through this path.
            Criteria updateCriteria = new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credentialName, QueryConstants.EQUAL);
            credmanupdate.setCriteria(updateCriteria);
            DataAccess.update(credmanupdate);
        }
    }

    /**
     * Writes the v1/v2 detail row. port, timeout and retries are parsed with Integer.valueOf, so
     * each must be a decimal string, or NumberFormatException is thrown before this table is
     * touched. On update the new values are then pushed to every mapped device.
     */
    public void addToSnmpCredentialDetails(DataObject credentialDO, Properties prop,boolean update) throws DataAccessException {        
        String version = prop.getProperty("version");
        // VERSION is always stored as "v1/v2"; the version property read above has no effect on
        // the row.
        version = "v1/v2";
        String readCommunity = prop.getProperty("readCommunity");
        String writeCommunity = prop.getProperty("writeCommunity");
        String port = prop.getProperty("port");
        String timeout = prop.getProperty("timeout");
        String retries = prop.getProperty("retries");
        if (update != true) {
            Row snmpCredentialDetailsRow = new Row("SnmpCredentialDetails");
            // Links the detail row to the master row already in credentialDO.
            // addToCredentialManager must have added that row first, or there is no
            // CredentialManager row to read the ID from.
            snmpCredentialDetailsRow.set("CREDENTIALID", credentialDO.getRow("CredentialManager").get("CREDENTIALID"));
            snmpCredentialDetailsRow.set("READCOMMUNITY", readCommunity);
            snmpCredentialDetailsRow.set("WRITECOMMUNITY", writeCommunity);
            snmpCredentialDetailsRow.set("VERSION", version);
            snmpCredentialDetailsRow.set("PORT", Integer.valueOf(port));
            snmpCredentialDetailsRow.set("TIMEOUT", Integer.valueOf(timeout));
            snmpCredentialDetailsRow.set("RETRIES", Integer.valueOf(retries));
            credentialDO.addRow(snmpCredentialDetailsRow);
        } else {
            UpdateQuery snmpUpdate = new UpdateQueryImpl("SnmpCredentialDetails");
            snmpUpdate.setUpdateColumn("READCOMMUNITY", readCommunity);
            snmpUpdate.setUpdateColumn("WRITECOMMUNITY", writeCommunity);
            snmpUpdate.setUpdateColumn("VERSION", version);
            snmpUpdate.setUpdateColumn("PORT", Integer.valueOf(port));
            snmpUpdate.setUpdateColumn("TIMEOUT", Integer.valueOf(timeout));
            snmpUpdate.setUpdateColumn("RETRIES", Integer.valueOf(retries));
            Long id = (Long) credentialDO.getRow("CredentialManager").get("CREDENTIALID");
            Criteria snmpCriteria = new Criteria(new Column("SnmpCredentialDetails", "CREDENTIALID"), id, QueryConstants.EQUAL);
            snmpUpdate.setCriteria(snmpCriteria);
            DataAccess.update(snmpUpdate);
            // Runs after the update, so the SnmpCredentialDetails values it reads back are the new
            // community, port, timeout and retries.
            doSnmpMOupdateChanges(credentialDO, prop);
        }
    }

    private void addV1CredentialToNFA(Properties prop, boolean update) {
        try {
            com.adventnet.persistence.DataObject dobj = NetFlowPersistenceRemote.getPersistence().constructDataObject();
            Row snmpConnectionRow;
            snmpConnectionRow = new Row("Snmp_Connection");
            snmpConnectionRow.set("SNMP_TYPE", "V1");
            snmpConnectionRow.set("SNMP_STRING", "Notgiven");
            snmpConnectionRow.set("COMMUNITY", prop.getProperty("readCommunity"));
            String wComm = prop.getProperty("writeCommunity") != null ? prop.getProperty("writeCommunity") : "";
            snmpConnectionRow.set("WRITECOMMUNITY", wComm);
            snmpConnectionRow.set("SNMP_PORT", prop.getProperty("port"));
            dobj.addRow(snmpConnectionRow);
            NetFlowPersistenceRemote.getPersistence().add(dobj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates or updates the SNMPV3CREDENTIALDETAILS row, deriving the security level from the
     * protocols. authProtocol "None" gives level 0; an auth protocol with privProtocol "None"
     * gives level 1; both set gives level 3. For example, authProtocol "MD5" with privProtocol
     * "None" stores AUTHPROTOCOL MD5, SECURITYLEVEL 1 and no privacy columns. The level is also
     * written into prop as securityLevel for loadSNMPMemoryCache.
     */
    public void addToSnmpV3CredentialDetails(DataObject credentialDO, Properties prop,boolean update) throws DataAccessException {
        if (update != true) {
            Row snmpCredentialDetailsRow = new Row("SNMPV3CREDENTIALDETAILS");
            snmpCredentialDetailsRow.set("CREDENTIALID", credentialDO.getRow("CredentialManager").get("CREDENTIALID"));
            snmpCredentialDetailsRow.set("USERNAME", prop.getProperty("username"));
            String tempValHolder = "";
            // The assignment inside the test leaves CONTEXTNAME unset when the property is absent;
            // any present value is stored as given.
            if ((tempValHolder = prop.getProperty("contextname")) != null) {
                snmpCredentialDetailsRow.set("CONTEXTNAME", tempValHolder);
            }
            String port = prop.getProperty("port");
            snmpCredentialDetailsRow.set("PORT", Integer.valueOf(port));
            snmpCredentialDetailsRow.set("TIMEOUT", Integer.valueOf(prop.getProperty("timeout")));
            snmpCredentialDetailsRow.set("RETRIES", Integer.valueOf(prop.getProperty("retries")));

            // authProtocol must be present, or equals throws NullPointerException. Privacy is
            // considered only when authentication is on; with "None" here, privProtocol is not
            // read at all.
            if (!(tempValHolder = prop.getProperty("authProtocol")).equals("None")) {
                snmpCredentialDetailsRow.set("AUTHPROTOCOL", tempValHolder);
                // A missing or blank password leaves the column unset instead of storing an empty
                // value; the same rule applies to privPwd below.
                if ((tempValHolder = prop.getProperty("authPwd")) != null && !tempValHolder.equals("")) {
                    snmpCredentialDetailsRow.set("AUTHPASSWORD", tempValHolder);
                }
                if (!(tempValHolder = prop.getProperty("privProtocol")).equals("None")) {
                    snmpCredentialDetailsRow.set("PRIVPROTOCOL", tempValHolder);
                    if ((tempValHolder = prop.getProperty("privPwd")) != null && !tempValHolder.equals("")) {
                        snmpCredentialDetailsRow.set("PRIVPASSWORD", tempValHolder);
                    }
                    snmpCredentialDetailsRow.set("SECURITYLEVEL", new Integer(3));
                    prop.setProperty("securityLevel", "3");
                } else {
                    snmpCredentialDetailsRow.set("SECURITYLEVEL", new Integer(1));
                    prop.setProperty("securityLevel", "1");
                }
            } else {
                snmpCredentialDetailsRow.set("SECURITYLEVEL", new Integer(0));
                prop.setProperty("securityLevel", "0");
            }
            credentialDO.addRow(snmpCredentialDetailsRow);
        } else {
            String credentialName = prop.getProperty("credentialName");            
            // On update nothing is written unless some column differs from the stored row.
            // changeInCredentialProps also fills securityLevel in prop as a side effect.
            if(changeInCredentialProps(credentialName, prop)){
                Long credID = (Long) credentialDO.getRow("CredentialManager").get("CREDENTIALID");
                // The table is written first. Then a job is queued with SnmpV3CredentialManager
                // carrying the credential ID, the full new properties under NEWPROPS, and JOBID
                // "0". What the job does with devices is decided by that manager.
                updateV3CredentialTable(credID, prop);
                Properties props = new Properties();
                props.put("CREDENTIALID", credentialDO.getRow("CredentialManager").get("CREDENTIALID"));
                props.put("NEWPROPS", prop);
                props.setProperty("JOBID", "0");
                SnmpV3CredentialManager.getInstance().addToV3CredentialsToBeUpdated(props);
            }
        }
    }

    /**
     * Writes the prompts, protocol, port and CLI timeout for a LINUX credential and can install an
     * uploaded key file. portNumber and cliTimeout must parse as integers. A fileId names an
     * upload at temp/<fileId>.txt under the root directory; it is copied into the ssh config
     * directory as credential_<fileId>.txt, the upload is deleted, and that name is stored in
     * FILENAME. For example, fileId "42" copies temp/42.txt to ssh/credential_42.txt.
     */
    public void addToLinuxPromptDetails(DataObject credentialDO, Properties prop,boolean update) throws DataAccessException {
        String prompt = prop.getProperty("prompt");
        String loginprompt = prop.getProperty("loginPrompt");
        String passwordprompt = prop.getProperty("passwordPrompt");
        String protocol = prop.getProperty("protocol");
        // trim() runs before anything else, so a missing portNumber throws NullPointerException
        // here, before any row is built.
        String portNumber = prop.getProperty("portNumber").trim();
        String fileId = prop.getProperty("fileId");
        String cliTimeout = prop.getProperty("cliTimeout");

        if (update != true) {
            Row linuxPromptDetailsRow = new Row("LinuxPromptDetails");
            linuxPromptDetailsRow.set("CREDENTIALID", credentialDO.getRow("CredentialManager").get("CREDENTIALID"));
            linuxPromptDetailsRow.set("PROMPT", prompt);
            linuxPromptDetailsRow.set("LOGINPROMPT", loginprompt);
            linuxPromptDetailsRow.set("PASSWORDPROMPT", passwordprompt);
            linuxPromptDetailsRow.set("PROTOCOL", protocol);
            linuxPromptDetailsRow.set("PORTNUMBER", Integer.valueOf(portNumber));

            linuxPromptDetailsRow.set("TIMEOUT", Integer.valueOf(cliTimeout));

            if (fileId != null) {
                String fileName = "credential_" + fileId + ".txt";
                String srcFileName = PureUtils.rootDir + File.separator + "temp" + File.separator + fileId + ".txt";
                String destFileName = FileConstants.CONF_DIR + "ssh" + File.separator + fileName;
                // Validation runs before the copy. A fileId that resolves outside either
                // directory, for example through ".." segments, throws IllegalArgumentException,
                // and nothing is copied or written.
                checkKeyFileLocation(fileId, srcFileName, destFileName);
                // The temp upload is deleted only after the copy call returns, so a failed copy
                // leaves the upload in place.
                OpmCommonUtil.getInstance().copyFile(srcFileName, destFileName, true);
                File tmpFile = new File(srcFileName);
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                linuxPromptDetailsRow.set("FILENAME", fileName);
            }
            credentialDO.addRow(linuxPromptDetailsRow);
        } else {
            UpdateQuery linUpdate = new UpdateQueryImpl("LinuxPromptDetails");
            linUpdate.setUpdateColumn("PROMPT", prompt);
            linUpdate.setUpdateColumn("LOGINPROMPT", loginprompt);
            linUpdate.setUpdateColumn("PASSWORDPROMPT", passwordprompt);
            linUpdate.setUpdateColumn("PROTOCOL", protocol);
            linUpdate.setUpdateColumn("PORTNUMBER", Integer.valueOf(portNumber));
            linUpdate.setUpdateColumn("TIMEOUT", Integer.valueOf(cliTimeout));
            Long id = (Long) credentialDO.getRow("CredentialManager").get("CREDENTIALID");

            // On update there are three cases. A null fileId clears FILENAME. An empty fileId
            // leaves the stored file name unchanged. A non-empty fileId copies the new file and
            // replaces the name.
            if (fileId != null) {
                if (!fileId.equals("")) {
                    String fileName = "credential_" + fileId + ".txt";
                    String srcFileName = PureUtils.rootDir + File.separator + "temp" + File.separator + fileId + ".txt";
                    String destFileName = FileConstants.CONF_DIR + "ssh" + File.separator + fileName;
                    checkKeyFileLocation(fileId, srcFileName, destFileName);
                    OpmCommonUtil.getInstance().copyFile(srcFileName, destFileName, true);
                    File tmpFile = new File(srcFileName);
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                    linUpdate.setUpdateColumn("FILENAME", fileName);
                }
            }else{
                linUpdate.setUpdateColumn("FILENAME", null);
            }
            Criteria linCriteria = new Criteria(new Column("LinuxPromptDetails", "CREDENTIALID"), id, QueryConstants.EQUAL);
            linUpdate.setCriteria(linCriteria);
            DataAccess.update(linUpdate);
        }
    }

    /**
     * Both paths must resolve inside their expected directories. If either check fails, an
     * IllegalArgumentException naming the fileId is thrown, and it propagates out of
     * updateCredentials.
     */
    private void checkKeyFileLocation(String fileId, String srcFileName, String destFileName) {
        if (!isInsideDir(PureUtils.rootDir + File.separator + "temp", srcFileName)
                || !isInsideDir(FileConstants.CONF_DIR + "ssh", destFileName)) {
            throw new IllegalArgumentException("Invalid fileId: " + fileId);
        }
    }

    /**
     * Compares canonical paths, so ".", ".." and symbolic links are resolved before the prefix
     * test. A trailing separator is appended to the base, so a sibling such as temp2 does not pass
     * as inside temp, and the base directory itself does not count as inside. An IOException
     * during canonicalization is treated as outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stores USERNAME and PASSWORD as given for LINUX and WINDOWS credentials. On update it writes
     * by CREDENTIALID and then pushes the values to mapped devices. That push rereads the stored
     * rows, which is why it must follow the update.
     */
    public void addToCommonCredential(DataObject credentialDO, Properties prop,boolean update)throws DataAccessException,Exception {
        String username = prop.getProperty("username");
        String password = prop.getProperty("password");
        if (update != true) {
            Row commoncredentialRow = new Row("CommonCredential");
            commoncredentialRow.set("CREDENTIALID", credentialDO.getRow("CredentialManager").get("CREDENTIALID"));
            commoncredentialRow.set("USERNAME", username);
            commoncredentialRow.set("PASSWORD", password);
            credentialDO.addRow(commoncredentialRow);
        } else {
             UpdateQuery commonupdate = new UpdateQueryImpl("CommonCredential");
             commonupdate.setUpdateColumn("USERNAME", username);
             commonupdate.setUpdateColumn("PASSWORD", password);
             Long id = (Long) credentialDO.getRow("CredentialManager").get("CREDENTIALID");
             Criteria commoncriteria = new Criteria(new Column("CommonCredential", "CREDENTIALID"), id, QueryConstants.EQUAL);
             commonupdate.setCriteria(commoncriteria);
             DataAccess.update(commonupdate);
             dononSnmpHRTableupdate(credentialDO,prop);
        }
    }

    /**
     * Returns true when no CredentialManager row matches the name, meaning the name is still free
     * to use.
     */
    public boolean checkName(String credentialName) throws DataAccessException {
        SelectQuery nameQuery = new SelectQueryImpl(new Table("CredentialManager"));
        nameQuery.addSelectColumn(new Column("CredentialManager", "*"));
        Criteria namecriteria = new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credentialName, QueryConstants.EQUAL, false);
        nameQuery.setCriteria(namecriteria);
        DataObject namedo = DataAccess.get(nameQuery);
        return namedo.isEmpty();
    }

    /**
     * Unfiltered listing; passing null skips the SNMP v3 filter in the overload.
     */
    public Vector getCredentialTable() throws DataAccessException {
        return getCredentialTable(null);
    }

    /**
     * Lists credentials sorted by name, as one Properties per credential with credentialName,
     * desc, type, enable and credentialId. When NmsUtil.isVMManagerPlus is set, only three TYPE
     * values are kept. A credType of exactly "SNMP v3" filters to that type, and any other
     * non-null credType is ignored.
     */
    public Vector getCredentialTable(String credType) throws DataAccessException {
        Vector tableVect = new Vector();
        Properties prop;

        SelectQuery credentialManRow = new SelectQueryImpl(new Table("CredentialManager"));
        credentialManRow.addSelectColumn(new Column("CredentialManager", "*"));
        if(NmsUtil.isVMManagerPlus) {
        	Criteria credCriteria1 = new Criteria(new Column("CredentialManager", "TYPE"), "VMware", QueryConstants.EQUAL,false);
            Criteria credCriteria2 = new Criteria(new Column("CredentialManager", "TYPE"), "Windows", QueryConstants.EQUAL,false);
            Criteria credCriteria3 = new Criteria(new Column("CredentialManager", "TYPE"), "Citrix", QueryConstants.EQUAL,false);
        	Criteria credCriteria4 = credCriteria1.or(credCriteria2.or(credCriteria3));
        	credentialManRow.setCriteria(credCriteria4);
        }
        // setCriteria is called again, so this filter takes the place of the three-type
        // restriction when both apply.
        if ( credType != null && "SNMP v3".equals(credType) ){
        	credentialManRow.setCriteria(new Criteria(new Column("CredentialManager", "TYPE"), credType, QueryConstants.EQUAL,false));
        }
        credentialManRow.addSortColumn(new SortColumn("CredentialManager", "CREDENTIALNAME", true));
        DataObject credDO = DataAccess.get(credentialManRow);
        Iterator ite = credDO.getRows("CredentialManager");
        while (ite.hasNext()) {
            prop = new Properties();
            Row credrow = (Row) ite.next();
            String credentialname = (String) credrow.getOriginalValue("CREDENTIALNAME");
            String desc = (String) credrow.getOriginalValue("DESCRIPTION");
            String type = (String) credrow.getOriginalValue("TYPE");
            // RESTAPI rows report the model returned by RESTAPIUtil as their type, so the returned
            // map must contain "model". One model value is skipped entirely and never appears in
            // the list.
            if(type.equals("RESTAPI")) {
            	Map<String, Object> restCredMap =  RESTAPIUtil.getInstance().getRESTAPICredentialDetails(credentialname);
            	type = (String) restCredMap.get("model");
            	if(type.equals("MERAKI")) {
            		continue;
            	}
            }
            String credId = String.valueOf(credrow.getOriginalValue("CREDENTIALID"));

            prop.setProperty("credentialName", credentialname);
            prop.setProperty("desc", desc);
            prop.setProperty("type", type);
            // enable is "true" for every listed row.
            prop.setProperty("enable", "true");
            prop.setProperty("credentialId", credId);
            tableVect.addElement(prop);
        }
        return tableVect;
    }

    /**
     * Returns only the names of credentials in one family, chosen by the lower-cased type: "snmp"
     * (v1/v2 rows only, not v3), "windows" or "linux". Any other type adds no criteria and returns
     * every credential name. type must be non-null.
     */
    public Vector getCredentials(String type) throws DataAccessException {
        Vector tableVect = new Vector();

        SelectQuery credentialManRow = new SelectQueryImpl(new Table("CredentialManager"));
        credentialManRow.addSelectColumn(new Column("CredentialManager", "*"));
        if (type.toLowerCase().equals("snmp")) {
        	Criteria credCriteria = new Criteria(new Column("CredentialManager", "TYPE"), "SNMP v1/v2", QueryConstants.EQUAL,false);
        	credentialManRow.setCriteria(credCriteria);
        } else if (type.toLowerCase().equals("windows")) {
        	Criteria credCriteria = new Criteria(new Column("CredentialManager", "TYPE"), "Windows", QueryConstants.EQUAL,false);
        	credentialManRow.setCriteria(credCriteria);
        } else if (type.toLowerCase().equals("linux")) {
        	Criteria credCriteria = new Criteria(new Column("CredentialManager", "TYPE"), "LINUX", QueryConstants.EQUAL,false);
        	credentialManRow.setCriteria(credCriteria);
        }

        DataObject credDO = DataAccess.get(credentialManRow);
        Iterator ite = credDO.getRows("CredentialManager");
        while (ite.hasNext()) {
            Row credrow = (Row) ite.next();
            String credentialName = (String) credrow.getOriginalValue("CREDENTIALNAME");
            tableVect.addElement(credentialName);
        }
        return tableVect;
    }

    /**
     * Groups every credential name into three Vectors: snmp holds both v1/v2 and v3, plus windows
     * and linux. Other types are dropped. All three keys are always present, possibly holding
     * empty Vectors.
     */
    public HashMap getCredentialsByType() throws DataAccessException {
        HashMap credMap = new HashMap();
        String credentialName;
        SelectQuery credentialManRow = new SelectQueryImpl(new Table("CredentialManager"));
        credentialManRow.addSelectColumn(new Column("CredentialManager", "*"));
        DataObject credDO = DataAccess.get(credentialManRow);
        Vector snmpVec = new Vector();
        Vector cliVec = new Vector();
        Vector winVec = new Vector();
        Iterator ite = credDO.getRows("CredentialManager");
        while (ite.hasNext()) {
            Row credrow = (Row) ite.next();
            credentialName = (String) credrow.getOriginalValue("CREDENTIALNAME");
            String type = (String) credrow.getOriginalValue("TYPE");
            if (type.equalsIgnoreCase("SNMP v1/v2") || type.equalsIgnoreCase("SNMP v3")) {
                snmpVec.addElement(credentialName);
            } else if (type.equalsIgnoreCase("Windows")) {
                winVec.addElement(credentialName);
            } else if (type.equalsIgnoreCase("LINUX")) {
                cliVec.addElement(credentialName);
            }
        }
        credMap.put("snmp", snmpVec);
        credMap.put("windows", winVec);
        credMap.put("linux", cliVec);

        return credMap;
    }

    /**
     * The SSH key file is removed before the delete, because checkAndremoveFile finds the file
     * name through the LinuxPromptDetails row joined to the master row. The delete then removes
     * master rows by name. The SNMP cache entry is dropped per name, and the whole array is
     * finally handed to the VMwareUtil cache.
     */
    public void delete(String[] todel) throws DataAccessException {
        for (int i = 0; i < todel.length; i++) {
            String credName = todel[i];
            checkAndremoveFile(credName);
            
            Criteria delcriteria = new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credName, QueryConstants.EQUAL);
            DataAccess.delete(delcriteria);
            
            //delete Creds from Memory cache
            SNMPCredentialManager.getInstance().delete(credName);
        }
        VMwareUtil.getInstance().removeFromCache(todel);
    }

    /**
     * The inner join returns nothing for credentials without prompt details, so only a credential
     * with a LinuxPromptDetails row and a non-empty FILENAME touches the disk. Errors are printed
     * and ignored, so a lookup failure never stops the delete.
     */
    private void checkAndremoveFile(String credName) {
        try {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("CredentialManager"));
            sql.addSelectColumn(new Column("CredentialManager", "*"));
            sql.addSelectColumn(new Column("LinuxPromptDetails", "*"));
            sql.addJoin(new Join("CredentialManager", "LinuxPromptDetails", new String[] { "CREDENTIALID" }, new String[] { "CREDENTIALID" }, Join.INNER_JOIN));
            Criteria criteria = new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credName, QueryConstants.EQUAL);
            sql.setCriteria(criteria);
            DataObject dObj = DataAccess.get(sql);
            if (!dObj.isEmpty()) {
                String fileName = (String) dObj.getFirstValue("LinuxPromptDetails", "FILENAME");
                if (fileName != null && !fileName.equals("")) {
                    deleteFile(fileName);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the path as rootDir/conf/ssh/<fileName>. addToLinuxPromptDetails writes under
     * FileConstants.CONF_DIR plus "ssh", and the two must name the same directory for the key to
     * be found. A missing file is skipped without error.
     */
    private void deleteFile(String fileName) {
        try {
            String sshdir = PureUtils.rootDir + File.separator + "conf" + File.separator + "ssh" + File.separator + fileName;
            File file = new File(sshdir);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds one DiscoveryAdvancedSettings row named USERVALUE, holding the SNMP port, retries and
     * timeout as raw property strings. It only ever adds; clearDiscoveryAdvancedTable deletes by
     * the same name, so calling it first leaves a single USERVALUE row.
     */
    public void setDiscoveryAdvancedTable(Properties prop) throws DataAccessException {
        DataObject discAdvDO = DataAccess.constructDataObject();
        Row discAdvRow = new Row("DiscoveryAdvancedSettings");
        discAdvRow.set("NAME", "USERVALUE");
        discAdvRow.set("SNMPPORT", prop.getProperty("port"));
        discAdvRow.set("RETRIES", prop.getProperty("retries"));
        discAdvRow.set("TIMEOUT", prop.getProperty("timeout"));
        discAdvDO.addRow(discAdvRow);
        DataAccess.add(discAdvDO);
    }

    /**
     * Returns the names of credentials whose TYPE matches "Linux" or "WINDOWS" (the two criteria
     * joined by OR), in query order.
     */
    public Vector getNonSnmpNames() throws DataAccessException {
        Vector credVector = new Vector();

        SelectQuery credQuery = new SelectQueryImpl(new Table("CredentialManager"));
        credQuery.addSelectColumn(new Column("CredentialManager", "*"));
        Criteria credCriteria = new Criteria(new Column("CredentialManager", "TYPE"), "Linux", QueryConstants.EQUAL);
        credCriteria = credCriteria.or(new Criteria(new Column("CredentialManager", "TYPE"), "WINDOWS", QueryConstants.EQUAL));

        credQuery.setCriteria(credCriteria);

        DataObject credDO = DataAccess.get(credQuery);
        Iterator ite = credDO.getRows("CredentialManager");
        while (ite.hasNext()) {
            Row credrow = (Row) ite.next();
            String credentialname = (String) credrow.getOriginalValue("CREDENTIALNAME");
            credVector.addElement(credentialname);
        }
        return credVector;
    }

    /**
     * Removes every DiscoveryAdvancedSettings row named USERVALUE, pairing with
     * setDiscoveryAdvancedTable.
     */
    public void clearDiscoveryAdvancedTable() throws DataAccessException {
        Criteria deleteCriteria = new Criteria(new Column("DiscoveryAdvancedSettings", "NAME"), "USERVALUE", QueryConstants.EQUAL);
        DataAccess.delete(deleteCriteria);
    }

    /**
     * Returns null when no credential has that name; if several rows match, the first one's ID is
     * returned.
     */
    public Long getCredentialID(String credentialName) throws DataAccessException {
        SelectQuery credManager = new SelectQueryImpl(new Table("CredentialManager"));
        credManager.addSelectColumn(new Column("CredentialManager", "*"));
        Criteria credCriteria = new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credentialName, QueryConstants.EQUAL);
        credManager.setCriteria(credCriteria);
        DataObject credManDO = DataAccess.get(credManager);
        if (credManDO.isEmpty()) {
            return null;
        } else {
            return (Long) credManDO.getFirstValue("CredentialManager", "CREDENTIALID");
        }
    }

    /**
     * Resolves the name to an ID through getCredentialID, then returns the SnmpCredentialDetails
     * rows for that ID, which may be empty.
     */
    public DataObject getSnmpDO(String credentialName) throws DataAccessException {
        SelectQuery snmpQuery = new SelectQueryImpl(new Table("SnmpCredentialDetails"));
        snmpQuery.addSelectColumn(new Column("SnmpCredentialDetails", "*"));
        Criteria snmpCriteria = new Criteria(new Column("SnmpCredentialDetails", "CREDENTIALID"), getCredentialID(credentialName), QueryConstants.EQUAL);
        snmpQuery.setCriteria(snmpCriteria);
        return DataAccess.get(snmpQuery);
    }

    /**
     * Joins the v3 detail row with its master row, so the result holds both tables.
     * changeInCredentialProps reads the first SNMPV3CREDENTIALDETAILS row from it.
     */
    public DataObject getSnmpV3DO(String credentialName) throws DataAccessException {
        SelectQuery snmpQuery = new SelectQueryImpl(new Table("SNMPV3CREDENTIALDETAILS"));
        snmpQuery.addSelectColumn(new Column("CredentialManager", "*"));
        snmpQuery.addSelectColumn(new Column("SNMPV3CREDENTIALDETAILS", "*"));
        snmpQuery.addJoin(new Join("SNMPV3CREDENTIALDETAILS", "CredentialManager", new String[] { "CREDENTIALID" }, new String[] { "CREDENTIALID" }, Join.INNER_JOIN));
        Criteria snmpCriteria = new Criteria(new Column("SNMPV3CREDENTIALDETAILS", "CREDENTIALID"), getCredentialID(credentialName), QueryConstants.EQUAL);
        snmpQuery.setCriteria(snmpCriteria);
        return DataAccess.get(snmpQuery);
    }

    /**
     * Same name-to-ID lookup as getSnmpDO, returning the CommonCredential rows.
     */
    public DataObject getWinDO(String credentialName) throws DataAccessException {
        SelectQuery winQuery = new SelectQueryImpl(new Table("CommonCredential"));
        winQuery.addSelectColumn(new Column("CommonCredential", "*"));
        Criteria winCriteria = new Criteria(new Column("CommonCredential", "CREDENTIALID"), getCredentialID(credentialName), QueryConstants.EQUAL);
        winQuery.setCriteria(winCriteria);
        return DataAccess.get(winQuery);
    }

    /**
     * Same name-to-ID lookup, returning the LinuxPromptDetails rows.
     */
    public DataObject getLinDO(String credentialName) throws DataAccessException {
        SelectQuery linQuery = new SelectQueryImpl(new Table("LinuxPromptDetails"));
        linQuery.addSelectColumn(new Column("LinuxPromptDetails", "*"));
        Criteria linCriteria = new Criteria(new Column("LinuxPromptDetails", "CREDENTIALID"), getCredentialID(credentialName), QueryConstants.EQUAL);
        linQuery.setCriteria(linCriteria);
        return DataAccess.get(linQuery);
    }

    /**
     * Pushes the stored v1/v2 settings to every managed object mapped through SNMPCredentialMap.
     * The inner join gives an empty result when no device is mapped, and the first
     * SnmpCredentialDetails row supplies the values for all devices. The keys passed to
     * BulkOperationsUtil (snmpport, community, writeCommunity, snmpTimeout, snmpRetries, version)
     * differ from the form keys. Each value comes from the stored row through toString, so a null
     * column throws.
     */
    public void doSnmpMOupdateChanges(DataObject credentialDO, Properties prop) throws DataAccessException {

        Long id = (Long) credentialDO.getRow("CredentialManager").get("CREDENTIALID");

        SelectQuery snmpmapQuery = new SelectQueryImpl(new Table("SNMPCredentialMap"));
        snmpmapQuery.addSelectColumn(new Column("SNMPCredentialMap", "*"));
        snmpmapQuery.addSelectColumn(new Column("SnmpCredentialDetails", "*"));
        snmpmapQuery.addJoin(new Join("SNMPCredentialMap", "SnmpCredentialDetails", new String[] { "CREDENTIALID" }, new String[] { "CREDENTIALID" }, Join.INNER_JOIN));
        Criteria snmpmapCriteria = new Criteria(new Column("SNMPCredentialMap", "CREDENTIALID"), id, QueryConstants.EQUAL);
        snmpmapQuery.setCriteria(snmpmapCriteria);
        DataObject snmpmapDO = DataAccess.get(snmpmapQuery);
        if (!snmpmapDO.isEmpty()) {
            Row credRow = (Row) snmpmapDO.getRows("SnmpCredentialDetails").next();
            Row snmpmapRow;
            Iterator ite = snmpmapDO.getRows("SNMPCredentialMap");
            while (ite.hasNext()) {
                snmpmapRow = (Row) ite.next();
                // Unboxed to a primitive long, so a null MOID would throw NullPointerException
                // here.
                long moID = (Long) snmpmapRow.getOriginalValue("MOID");
                String deviceName = getNameFromManagedObject(moID);
                // A managed object with no name, or one whose lookup failed, is skipped rather
                // than updated.
                if (deviceName != null && !"".equals(deviceName)) {
                    Properties moSnmpProps = new Properties();
                    moSnmpProps.setProperty("snmpport", credRow.getOriginalValue("PORT").toString());
                    moSnmpProps.setProperty("community", credRow.getOriginalValue("READCOMMUNITY").toString());
                    moSnmpProps.setProperty("writeCommunity", credRow.getOriginalValue("WRITECOMMUNITY").toString());
                    moSnmpProps.setProperty("snmpTimeout", credRow.getOriginalValue("TIMEOUT").toString());
                    moSnmpProps.setProperty("snmpRetries", credRow.getOriginalValue("RETRIES").toString());
                    moSnmpProps.setProperty("version", credRow.getOriginalValue("VERSION").toString());
                    BulkOperationsUtil.getInstance().updateSnmpPropForMOandChildElements(deviceName, moSnmpProps);
                }
            }
        }
    }

    /**
     * Expects the ID to exist; the first CREDENTIALNAME value is converted with toString.
     */
    public String getCredentialName(long credentialID) throws DataAccessException {
        SelectQuery credManagerQuery = new SelectQueryImpl(new Table("CredentialManager"));
        credManagerQuery.addSelectColumn(new Column("CredentialManager", "*"));
        Criteria credManagerCriteria = new Criteria(new Column("CredentialManager", "CREDENTIALID"), new Long(credentialID), QueryConstants.EQUAL);
        credManagerQuery.setCriteria(credManagerCriteria);
        DataObject credManagerDO = DataAccess.get(credManagerQuery);
        return credManagerDO.getFirstValue("CredentialManager", "CREDENTIALNAME").toString();
    }

    /**
     * Returns the Name column of the first matching ManagedObject row, or null when nothing
     * matches or the query fails. Failures are printed, not thrown, and the ResultSet is closed in
     * finally. moID is a primitive long, so the concatenated text holds only digits.
     */
    public String getNameFromManagedObject(long moID) {
        String query = "Select Name from ManagedObject where MOID =" + moID;
        ResultSet rs = null;
        String name = null;
        try {
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            if(rs.next()){
                name = rs.getString(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try { if (rs != null) {rs.close();} } catch (Exception e) {}
        }
        return name;
    }

    /**
     * Pushes updated credentials to host-resource monitoring for each mapped device. LINUX walks
     * CLICredentialMap and calls HostResourceAPI.updateObject with "CLI"; WINDOWS walks
     * WMICredentialMap and calls it with "WMI"; other types do nothing. Credential details are
     * reread from the database for every device, so this must run after CommonCredential has been
     * updated.
     */
    public void dononSnmpHRTableupdate(DataObject credentialDO, Properties prop)
            throws DataAccessException,
            Exception {
        String credentialType = prop.getProperty("credentialType");
        Long id = (Long) credentialDO.getRow("CredentialManager").get("CREDENTIALID");

        if (credentialType.equalsIgnoreCase("LINUX")) {
            SelectQuery clicredmapQuery = new SelectQueryImpl(new Table("CLICredentialMap"));
            clicredmapQuery.addSelectColumn(new Column("CLICredentialMap", "*"));
            Criteria clicredCriteria = new Criteria(new Column("CLICredentialMap", "CREDENTIALID"), id, QueryConstants.EQUAL);
            clicredmapQuery.setCriteria(clicredCriteria);
            DataObject clicredmapDO = DataAccess.get(clicredmapQuery);
            Iterator ite = clicredmapDO.getRows("CLICredentialMap");
            while (ite.hasNext()) {
                Row climapRow = (Row) ite.next();
                long moID = (Long) climapRow.getOriginalValue("MOID");
                String deviceName = getNameFromManagedObject(moID);
                Properties hrProp = new Properties();
                // Reloads the credential by resolving the ID back to its name on every device. If
                // several CommonCredential rows exist, the loop keeps the values of the last one.
                DataObject commonCredentialDO = cuHandle.getCommonCredentialDO(getCredentialName(id));
                Row commoncredRow;
                Iterator iterate = commonCredentialDO.getRows("CommonCredential");
                while (iterate.hasNext()) {
                    commoncredRow = (Row) iterate.next();
                    String userName = commoncredRow.getOriginalValue("USERNAME").toString();
                    String password = commoncredRow.getOriginalValue("PASSWORD").toString();
                    hrProp.setProperty("userName", userName);
                    hrProp.setProperty("passWord", password);
                }
                // Loads the master row through the name again; credID should equal id and selects
                // the prompt details.
                DataObject credManagerDO = cuHandle.getCredentialManagerDO(getCredentialName(id));
                long credID = (Long) credManagerDO.getFirstValue("CredentialManager", "CREDENTIALID");
                DataObject linuxPromptDO = getLinuxPromptDO(credID);
				// cli is true only when prompt details exist for a named device.
                boolean cli = false;
                if (!linuxPromptDO.isEmpty() && deviceName != null && !"".equals(deviceName)) {
                    cli = true;
                    String prompt = (String) linuxPromptDO.getFirstValue("LinuxPromptDetails", "PROMPT");
                    String loginPrompt = (String) linuxPromptDO.getFirstValue("LinuxPromptDetails", "LOGINPROMPT");
                    String passwordPrompt = (String) linuxPromptDO.getFirstValue("LinuxPromptDetails", "PASSWORDPROMPT");
                    String protocol = (String) linuxPromptDO.getFirstValue("LinuxPromptDetails", "PROTOCOL");
                    String port = String.valueOf(linuxPromptDO.getFirstValue("LinuxPromptDetails", "PORTNUMBER"));

                    hrProp.setProperty("prompt", prompt);
                    hrProp.setProperty("loginPrompt", loginPrompt);
                    hrProp.setProperty("passWordPrompt", passwordPrompt);
                    hrProp.setProperty("protocol", protocol);
                    hrProp.setProperty("port", port);
                    hrProp.setProperty("agentName", deviceName);
                }

                // Called for every mapped device, even when cli stayed false; in that case hrProp
                // carries only userName and passWord.
                HostResourceAPI.getInstance().updateObject(hrProp, "CLI");
            }
        } else if (credentialType.equalsIgnoreCase("WINDOWS")) {
            SelectQuery wmicredmapQuery = new SelectQueryImpl(new Table("WMICredentialMap"));
            wmicredmapQuery.addSelectColumn(new Column("WMICredentialMap", "*"));
            Criteria clicredCriteria = new Criteria(new Column("WMICredentialMap", "CREDENTIALID"), id, QueryConstants.EQUAL);
            wmicredmapQuery.setCriteria(clicredCriteria);
            DataObject wmicredmapDO = DataAccess.get(wmicredmapQuery);
            Iterator ite = wmicredmapDO.getRows("WMICredentialMap");
            while (ite.hasNext()) {
                Row wmimapRow = (Row) ite.next();
                long moID = (Long) wmimapRow.getOriginalValue("MOID");
                String deviceName = getNameFromManagedObject(moID);
                // Unlike the LINUX branch, a device without a name is skipped entirely and no
                // update is sent for it.
                if (deviceName != null && !"".equals(deviceName)) {
                    Properties hrProp = new Properties();
                    DataObject commonCredentialDO = cuHandle.getCommonCredentialDO(getCredentialName(id));
                    String userName = (String) commonCredentialDO.getFirstValue("CommonCredential", "USERNAME");
                    String password = (String) commonCredentialDO.getFirstValue("CommonCredential", "PASSWORD");
                    hrProp.setProperty("userName", userName);
                    hrProp.setProperty("passWord", password);
                    hrProp.setProperty("agentName", deviceName);
                    HostResourceAPI.getInstance().updateObject(hrProp, "WMI");
                }
            }
        }
    }

    /**
     * Returns the LinuxPromptDetails rows for one credential ID, possibly empty.
     */
    public DataObject getLinuxPromptDO(long credID) throws DataAccessException {
        SelectQuery linuxpromptQuery = new SelectQueryImpl(new Table("LinuxPromptDetails"));
        linuxpromptQuery.addSelectColumn(new Column("LinuxPromptDetails", "*"));
        Criteria linuxCriteria = new Criteria(new Column("LinuxPromptDetails", "CREDENTIALID"), new Long(credID), QueryConstants.EQUAL);
        linuxpromptQuery.setCriteria(linuxCriteria);
        DataObject linuxpromptDO = DataAccess.get(linuxpromptQuery);
        return linuxpromptDO;
    }

    /**
     * Returns a Properties whose "list" and "displayList" entries are parallel Vectors of device
     * Name and DisplayName, in result order. credentialType picks the map table ignoring case:
     * snmp, windows, the two VI types, or the NX map. Anything else, linux included, falls back to
     * CLICredentialMap. Query failures are printed and yield empty lists instead of an exception.
     */
    public Properties getCredMapDevices(long credentialID, String credentialType) throws DataAccessException {

        Properties p = new Properties();
        Vector names = new Vector();
        Vector displayNames = new Vector();
        ResultSet rs = null;
        StringBuffer queryString = new StringBuffer();
        if (credentialType.equalsIgnoreCase("snmp")) {
            queryString = new StringBuffer("select ManagedObject.Name,ManagedObject.DisplayName from ManagedObject,SNMPCredentialMap where SNMPCredentialMap.CREDENTIALID=" + credentialID);
            queryString.append(" and SNMPCredentialMap.MOID=ManagedObject.MOID");
        } else if (credentialType.equalsIgnoreCase("windows")) {
            queryString = new StringBuffer("select ManagedObject.Name,ManagedObject.DisplayName from ManagedObject,WMICredentialMap where WMICredentialMap.CREDENTIALID=" + credentialID);
            queryString.append(" and WMICredentialMap.MOID=ManagedObject.MOID");
        } else if(credentialType.equalsIgnoreCase("vmware") || credentialType.equalsIgnoreCase("citrix")) {
        	queryString = new StringBuffer("select ManagedObject.Name,ManagedObject.DisplayName from ManagedObject,VICredentialMap where VICredentialMap.CREDENTIALID=" + credentialID);
            queryString.append(" and VICredentialMap.MOID=ManagedObject.MOID");
        }else if (credentialType.equalsIgnoreCase("Nutanix")){
        	// The NX map keys the credential by CRED_ID rather than CREDENTIALID.
        	queryString = new StringBuffer("select ManagedObject.Name,ManagedObject.DisplayName from ManagedObject,NXCREDENTIALMAP where NXCREDENTIALMAP.CRED_ID=" + credentialID);
        	queryString.append(" and NXCREDENTIALMAP.MOID=ManagedObject.MOID");
        }else {
        	queryString = new StringBuffer("select ManagedObject.Name,ManagedObject.DisplayName from ManagedObject,CLICredentialMap where CLICredentialMap.CREDENTIALID=" + credentialID);
            queryString.append(" and CLICredentialMap.MOID=ManagedObject.MOID");
        }
        try {
            rs = NmsUtil.relapi.query(queryString.toString());
            while(rs.next()){
                String name = rs.getString(1);
                String displayName = rs.getString(2);
                names.add(name);
                displayNames.add(displayName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try { if (rs != null) {rs.close();} } catch (Exception e) {}
        }
        p.put("list", names);
        p.put("displayList", displayNames);

        return p;
    }
    
    /**
     * Returns true only when an SNMPV3CREDENTIALDETAILS row exists and at least one column would
     * change; a credential with no v3 row returns false. It clones the stored row, applies the new
     * values with the same security-level rule used on create, and compares the clone with the
     * original. Whenever the row exists, securityLevel is set in prop.
     */
    private boolean changeInCredentialProps(String credentialName, Properties prop) throws DataAccessException{
        DataObject dObj = getSnmpV3DO(credentialName);
        if(!dObj.isEmpty()){
            // credential exists, check if anything is changed
            Row oldCred = (Row)dObj.getRows("SNMPV3CREDENTIALDETAILS").next();
            // Comparing a modified clone with the original means columns not set below, such as
            // CREDENTIALID, always count as unchanged.
            Row newCred = (Row)oldCred.clone();

            newCred.set("USERNAME", prop.getProperty("username"));
            String port = prop.getProperty("port");
            newCred.set("PORT", Integer.valueOf(port));
            newCred.set("TIMEOUT", Integer.valueOf(prop.getProperty("timeout")));
            newCred.set("RETRIES", Integer.valueOf(prop.getProperty("retries")));
            
            newCred.set("CONTEXTNAME", prop.getProperty("contextname"));

            String tempValHolder = prop.getProperty("authProtocol");
            newCred.set("AUTHPROTOCOL", tempValHolder);
            if (!tempValHolder.equals("None")) {
                newCred.set("AUTHPASSWORD", prop.getProperty("authPwd"));
                String tempValHolder1 = prop.getProperty("privProtocol");
                newCred.set("PRIVPROTOCOL", tempValHolder1);
                if (!tempValHolder1.equals("None")) {
                    newCred.set("PRIVPASSWORD", prop.getProperty("privPwd"));
                    newCred.set("SECURITYLEVEL", new Integer(3));
                    prop.setProperty("securityLevel", "3");
                } else {
                    newCred.set("SECURITYLEVEL", new Integer(1));
                    prop.setProperty("securityLevel", "1");
                }
            } else {
                newCred.set("SECURITYLEVEL", new Integer(0));
                prop.setProperty("securityLevel", "0");
            }
            // Row.equals decides the result; one differing column, for example RETRIES going from
            // 1 to 2, is enough to return true.
            return !oldCred.equals(newCred);
        }
        return false;
    }
    
    /**
     * Writes every v3 column by CREDENTIALID. A protocol of "None" is stored as null, and the
     * password of a disabled layer is cleared. For example, authProtocol SHA with privProtocol
     * None clears PRIVPASSWORD and stores level 1. Failures are printed and not rethrown, so the
     * caller still queues its update job.
     */
    private void updateV3CredentialTable(Long credentialID,Properties newProps){
        try{
        UpdateQuery snmpUpdate = new UpdateQueryImpl("SNMPV3CREDENTIALDETAILS");
        snmpUpdate.setUpdateColumn("USERNAME", newProps.getProperty("username"));
        snmpUpdate.setUpdateColumn("CONTEXTNAME", newProps.getProperty("contextname"));
        snmpUpdate.setUpdateColumn("PORT", Integer.valueOf(newProps.getProperty("port")));
        snmpUpdate.setUpdateColumn("TIMEOUT", Integer.valueOf(newProps.getProperty("timeout")));
        snmpUpdate.setUpdateColumn("RETRIES", Integer.valueOf(newProps.getProperty("retries")));

        String authProtocol = newProps.getProperty("authProtocol");
        snmpUpdate.setUpdateColumn("AUTHPROTOCOL", authProtocol.equals("None") ? null : authProtocol);
        String privProtocol = newProps.getProperty("privProtocol");
        snmpUpdate.setUpdateColumn("PRIVPROTOCOL", privProtocol.equals("None") ? null : privProtocol);
        if (!authProtocol.equals("None")) {
            snmpUpdate.setUpdateColumn("AUTHPASSWORD", newProps.getProperty("authPwd"));
            if (!privProtocol.equals("None")) {
                snmpUpdate.setUpdateColumn("SECURITYLEVEL", new Integer(3));
                snmpUpdate.setUpdateColumn("PRIVPASSWORD", newProps.getProperty("privPwd"));
            } else {
                snmpUpdate.setUpdateColumn("PRIVPASSWORD", null);
                snmpUpdate.setUpdateColumn("SECURITYLEVEL", new Integer(1));
            }
        } else {
            snmpUpdate.setUpdateColumn("AUTHPASSWORD", null);
            snmpUpdate.setUpdateColumn("SECURITYLEVEL", new Integer(0));
        }
        Criteria snmpCriteria = new Criteria(new Column("SNMPV3CREDENTIALDETAILS", "CREDENTIALID"), credentialID,
                QueryConstants.EQUAL);
        snmpUpdate.setCriteria(snmpCriteria);
        DataAccess.update(snmpUpdate);
        }catch(Exception e){e.printStackTrace();}
    }

	/**
	 * Upserts the SNMPCredentialMap entry for one managed object. With no existing row it inserts
	 * a MOID and CREDENTIALID pair; otherwise it points every row for that MOID at the new
	 * credential. Errors are printed and swallowed.
	 */
	public void doSNMPGlobalrelatedChanges(Long credentialID, long moID) {
		try{
			SelectQuery snmpcredmapquery = new SelectQueryImpl(new Table("SNMPCredentialMap"));
        	snmpcredmapquery.addSelectColumn(new Column("SNMPCredentialMap","*"));
        	Criteria snmpcredCriteria = new Criteria(new Column("SNMPCredentialMap","MOID"),new Long(moID),QueryConstants.EQUAL);
        	snmpcredmapquery.setCriteria(snmpcredCriteria);
        	DataObject snmpcredmapDO = DataAccess.get(snmpcredmapquery);
        	if(snmpcredmapDO.isEmpty()){
        		DataObject addSnmpCredMapDO = DataAccess.constructDataObject();
        		Row addSnmpCredMapRow = new Row("SNMPCredentialMap");
        		addSnmpCredMapRow.set("MOID",new Long(moID));
        		addSnmpCredMapRow.set("CREDENTIALID",credentialID);
        		addSnmpCredMapDO.addRow(addSnmpCredMapRow);
        		DataAccess.add(addSnmpCredMapDO);
        	}else{
        		UpdateQuery snmpcredmapUpdate = new UpdateQueryImpl("SNMPCredentialMap");
        		snmpcredmapUpdate.setUpdateColumn("CREDENTIALID",credentialID);
        		Criteria updateCriteria = new Criteria(new Column("SNMPCredentialMap","MOID"),new Long(moID),QueryConstants.EQUAL);
        		snmpcredmapUpdate.setCriteria(updateCriteria);
        		DataAccess.update(snmpcredmapUpdate);
        	}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
    /**
     * Returns all credential names in query order. On any failure it returns the preset
     * single-element array, not an empty one.
     */
    public String[] getAllCredentials() throws DataAccessException{
    	String[] snmpCredentials={""};	
    	try{
	    	SelectQuery credManager = new SelectQueryImpl(new Table("CredentialManager"));
	    	credManager.addSelectColumn(new Column("CredentialManager","*"));
	    	DataObject credManDO = DataAccess.get(credManager);
	    	ArrayList snmpCred=new ArrayList();
            for(Iterator credIterator = credManDO.getRows("CredentialManager");credIterator.hasNext();){
                Row credRow = (Row)credIterator.next();
                String credentialName = (String)credRow.getOriginalValue("CREDENTIALNAME");
                snmpCred.add(credentialName);
            }
            snmpCredentials = (String[])snmpCred.toArray(new String[snmpCred.size()]);
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    	return snmpCredentials;
    }
    
    /**
     * Collects the names of credentials linked to one managed object from seven map tables. UNION
     * merges duplicate rows across tables, so a credential mapped twice appears once. Column 2 of
     * each SELECT is CREDENTIALNAME. On failure it logs and returns null rather than an empty
     * array.
     */
    public String[] getAssociatedMappingCredentials(long moid) throws DataAccessException{
        String credentialMapQuery = getSelectQuery("SNMPCredentialMap","CREDENTIALID",moid)+" union "+
        		getSelectQuery("WMICredentialMap","CREDENTIALID",moid) +" union "+
        		getSelectQuery("CLICredentialMap","CREDENTIALID",moid) +" union "+
        		getSelectQuery("VICredentialMap","CREDENTIALID",moid)+" union "+
                getSelectQuery("NXCREDENTIALMAP","CRED_ID",moid);
        credentialMapQuery = credentialMapQuery+" union "+getSelectQuery("RESTAPICREDENTIALMAP","CREDENTIALID",moid)+" union "+getSelectQuery("DEVICECHILDCREDENTIALS","CREDENTIALID",moid);
        String credentialArray[] = null;
        ResultSet resultSet = null;
        try{
        	OpManagerLogger.printLog(4,">>> Query to get the associated credentials ::: "+credentialMapQuery);
            resultSet = NmsUtil.relapi.query(credentialMapQuery);
            List checkList = new ArrayList();
            while (resultSet.next()) {
                checkList.add(resultSet.getString(2));
            }
            credentialArray = (String[])checkList.toArray(new String[checkList.size()]);
        }catch(Exception ex){
            OpManagerLogger.printLog(1, "Exception while getting associated credentials."+ex.getMessage());
            ex.printStackTrace();
        }finally{
        	try { if (resultSet != null) {resultSet.close();}}catch (Exception e){e.printStackTrace();}
        }
        return credentialArray;
    }
    
    /**
     * Builds one SELECT of CREDENTIALID and CREDENTIALNAME for a map table. Although written as a
     * left join, the WHERE test on MOID drops credentials with no map row, so only mapped ones
     * return. The column parameter exists because the NX map uses CRED_ID. MOID is unqualified, so
     * it must resolve only to the map table's column.
     */
    private String getSelectQuery(String credentialMapTable,String columnName,long moid){
        StringBuffer selQuery = new StringBuffer("select CredentialManager.CREDENTIALID,CREDENTIALNAME from "
                + "CredentialManager left join "+credentialMapTable+" on "
                + "CredentialManager.CREDENTIALID="+credentialMapTable+"."+columnName+" where MOID="+moid);
        return selQuery.toString();
    }
    
    /**
     * Stores the VICredential row, passing the password through OpManagerPasswordDecoder.encrypt
     * first. autovmdiscovery must be present or equalsIgnoreCase throws; any value other than
     * "false", in any case, enables VM discovery. On update the existing row is loaded by CRED_ID,
     * changed in memory and saved with DataAccess.update. RETRIES is written only on create.
     */
    public void addVICredential(DataObject cdObj, Properties props, boolean update) throws Exception {
    	OpManagerPasswordDecoder opmPWDDec = new OpManagerPasswordDecoder();
        String username = props.getProperty("username");
        String password = props.getProperty("password");
        String protocol = props.getProperty("protocol");
        String port = props.getProperty("port");
        String timeout = props.getProperty("timeout");
        String retries = props.getProperty("retries");
        String discvm = props.getProperty("autovmdiscovery");
        boolean autoVMDiscovery = true;
        if (discvm.equalsIgnoreCase("false")) {
            autoVMDiscovery = false;
        }
        if (update) {
        	Long id = (Long) cdObj.getRow("CredentialManager").get("CREDENTIALID");
        	Criteria criteria = new Criteria(new Column("VICredential","CRED_ID"), id, QueryConstants.EQUAL);
        	DataObject dataObject = DataAccess.get("VICredential", criteria);
        	// The null check and the iterator guard make a missing row a silent no-op on update
        	// rather than an error.
        	if (dataObject != null) {
            	Iterator iter = dataObject.getRows("VICredential");
            	Row toUpdate = null;
            	if (iter.hasNext()) {
            		toUpdate = (Row) iter.next();
            		if (toUpdate != null) {
            			toUpdate.set("USERNAME",username);
            	    	toUpdate.set("PASSWORD",opmPWDDec.encrypt(password));
            	    	toUpdate.set("PROTOCOL",protocol);
            	    	toUpdate.set("PORT",new Integer(port));
            	    	toUpdate.set("TIMEOUT",new Integer(timeout));
            	    	toUpdate.set("VM_DISCOVERY",Boolean.valueOf(autoVMDiscovery));
            	    	dataObject.updateRow(toUpdate);
            	    	DataAccess.update(dataObject);
            		}
            	} 
            }
        	return;
        }
        Row viCredRow = new Row("VICredential");
        viCredRow.set("CRED_ID", cdObj.getRow("CredentialManager").get("CREDENTIALID"));
        viCredRow.set("USERNAME", username);
        viCredRow.set("PASSWORD", opmPWDDec.encrypt(password));
        viCredRow.set("PROTOCOL", protocol);
        viCredRow.set("PORT", new Integer(port));
        viCredRow.set("TIMEOUT", new Integer(timeout));
        viCredRow.set("RETRIES", new Integer(retries));
        viCredRow.set("VM_DISCOVERY", Boolean.valueOf(autoVMDiscovery));
        cdObj.addRow(viCredRow);
    }
    
    /**
     * Groups the given names by stored TYPE into Vectors, one key per recognized type. The key is
     * present only when at least one name falls into it. Names are joined into one OR criteria;
     * for example {"a","b","c"} becomes name=a OR name=b OR name=c. Unknown names and other types,
     * such as UCS or StorageAPI, are left out. A null or empty array returns an empty map without
     * querying.
     */
    public HashMap getCredentialsListByType(String[] credNames) throws DataAccessException {
        HashMap credMap = new HashMap();
        if(credNames == null || credNames.length == 0)
        {
        	return credMap;
        }
        String credentialName;
        SelectQuery credentialManRow = new SelectQueryImpl(new Table("CredentialManager"));
        credentialManRow.addSelectColumn(new Column("CredentialManager", "*"));
        Criteria credCrit = new Criteria(new Column("CredentialManager","CREDENTIALNAME"),credNames[0],QueryConstants.EQUAL);
        for(int k=1; k<credNames.length; k++){
        	Criteria orCrit = new Criteria(new Column("CredentialManager","CREDENTIALNAME"),credNames[k],QueryConstants.EQUAL);
        	if(k != 0){
        		credCrit = credCrit.or(orCrit);
        	}
        }
        credentialManRow.setCriteria(credCrit);
        DataObject credDO = DataAccess.get(credentialManRow);
        Vector snmpVec = new Vector();
        Vector cliVec = new Vector();
        Vector winVec = new Vector();
        Vector vmwareVec = new Vector();
        Vector citrixVec = new Vector();
        Vector cliOpStorVec = new Vector();
        Vector smiOpStorVec = new Vector();
        Vector netAppAPIOpStorVec= new Vector();
        Vector nutanixVec = new Vector();
        Iterator ite = credDO.getRows("CredentialManager");
        while (ite.hasNext()) {
            Row credrow = (Row) ite.next();
            credentialName = (String) credrow.getOriginalValue("CREDENTIALNAME");
            String type = (String) credrow.getOriginalValue("TYPE");
            if (type.equalsIgnoreCase("SNMP v1/v2") || type.equalsIgnoreCase("SNMP v3")) {
                snmpVec.addElement(credentialName);
            } else if (type.equalsIgnoreCase("Windows")) {
                winVec.addElement(credentialName);
            } else if (type.equalsIgnoreCase("LINUX")) {
                cliVec.addElement(credentialName);
            }else if (type.equalsIgnoreCase("VMware")) {
            	vmwareVec.addElement(credentialName);
            }else if (type.equalsIgnoreCase("Citrix")) {
            	citrixVec.addElement(credentialName);
            }else if (type.equalsIgnoreCase("CLI")) {
            	cliOpStorVec.addElement(credentialName);
            }else if (type.equalsIgnoreCase("SMI")) {
            	smiOpStorVec.addElement(credentialName);
            }else if (type.equalsIgnoreCase("NetAppAPI")) {
            	netAppAPIOpStorVec.addElement(credentialName);
            }else if (type.equalsIgnoreCase(NutanixConstants.nutanix_CRED_TYPE)) {
            	nutanixVec.addElement(credentialName);
            }
        }
        if(snmpVec.size() != 0){
        	credMap.put("snmp", snmpVec);
        }
        if(winVec.size() != 0){
        	credMap.put("windows", winVec);
        }
        if(cliVec.size() != 0){
        	credMap.put("linux", cliVec);
        }
        if(vmwareVec.size() != 0){
        	credMap.put("vmware", vmwareVec);
        }
        if(citrixVec.size() != 0){
        	credMap.put("citrix", citrixVec);
        }
        if(cliOpStorVec.size() != 0){
        	credMap.put("CLI", cliOpStorVec);
        }
        if(smiOpStorVec.size() != 0){
        	credMap.put("SMI", smiOpStorVec);
        }
        if(netAppAPIOpStorVec.size() != 0){
        	credMap.put("NetAppAPI", netAppAPIOpStorVec);
        }
        if(nutanixVec.size() != 0){
        	credMap.put("nutanix", nutanixVec);
        }

        return credMap;
    }
    
    /**
     * Same shape as addVICredential, for UCSCredential, and the password is also encrypted. The
     * update path takes the first row without checking, so it needs an existing row; with none,
     * the iterator's next() throws NoSuchElementException. RETRIES is written only on create.
     */
    private void addUCSCredential(DataObject dataObj, Properties props, boolean update) throws Exception {
    	OpManagerPasswordDecoder opmPWDDec = new OpManagerPasswordDecoder();
    	String username = props.getProperty("username");
        String password = props.getProperty("password");
        String protocol = props.getProperty("protocol");
        String port = props.getProperty("port");
        String timeout = props.getProperty("timeout");
        String retries = props.getProperty("retries");
        if(update){
        	Long id = (Long) dataObj.getRow("CredentialManager").get("CREDENTIALID");
        	DataObject dataObject = DataAccess.get("UCSCredential", new Criteria(new Column("UCSCredential","CRED_ID"),id, QueryConstants.EQUAL));
        	Row toUpdate = (Row)dataObject.getRows("UCSCredential").next();
    		toUpdate.set("USERNAME",username);
        	toUpdate.set("PASSWORD",opmPWDDec.encrypt(password));
        	toUpdate.set("PROTOCOL",protocol);
        	toUpdate.set("PORT",Integer.valueOf(port));
        	toUpdate.set("TIMEOUT",Integer.valueOf(timeout));
        	dataObject.updateRow(toUpdate);
        	DataAccess.update(dataObject);
        	return;
        }
        Row row = new Row("UCSCredential");
        row.set("CRED_ID", dataObj.getRow("CredentialManager").get("CREDENTIALID"));
        row.set("USERNAME",username);
        row.set("PASSWORD",opmPWDDec.encrypt(password));
        row.set("PROTOCOL",protocol);
        row.set("PORT",Integer.valueOf(port));
        row.set("TIMEOUT",Integer.valueOf(timeout));
        row.set("RETRIES",Integer.valueOf(retries));
        dataObj.addRow(row);
    }
    
    /**
     * Writes SANCLICredentialDetails with the password as given. On update a missing or empty
     * password keeps the stored one, so a form may omit it. timeout must parse as an integer, and
     * update needs an existing row or next() throws.
     */
    private void addOpStorCLICredential(DataObject dataObj, Properties props, boolean update) throws Exception {
        String username = props.getProperty("username");
        String password = props.getProperty("password");
        String prompt = props.getProperty("prompt");
        String timeout = props.getProperty("timeout");
        if(update){
        	Long id = (Long) dataObj.getRow("CredentialManager").get("CREDENTIALID");
        	DataObject dataObject = DataAccess.get("SANCLICredentialDetails", new Criteria(new Column("SANCLICredentialDetails","CREDENTIALID"),id, QueryConstants.EQUAL));
        	Row toUpdate = (Row)dataObject.getRows("SANCLICredentialDetails").next();
    		toUpdate.set("USERNAME",username);
    		if(password != null && !"".equals(password)){
    			toUpdate.set("PASSWORD",password);
    		}
    		toUpdate.set("PROMPT", prompt);
    		toUpdate.set("TIMEOUT",Integer.valueOf(timeout));
        	dataObject.updateRow(toUpdate);
        	DataAccess.update(dataObject);
        	return;
        }
        Row row = new Row("SANCLICredentialDetails");
        row.set("CREDENTIALID", dataObj.getRow("CredentialManager").get("CREDENTIALID"));
        row.set("USERNAME",username);
        row.set("PASSWORD",password);
        row.set("PROMPT", prompt);
        row.set("TIMEOUT",Integer.valueOf(timeout));
        dataObj.addRow(row);
    }
    
    /**
     * Writes SANSMICredentialDetails. SMISERVERIP is rewritten on every update, and PORT and SSL
     * are stored as the raw strings. A missing or empty password keeps the stored one on update,
     * which also needs an existing row.
     */
    private void addOpStorSMICredential(DataObject dataObj, Properties props, boolean update) throws Exception {
        String username = props.getProperty("username");
        String password = props.getProperty("password");
        String port =  props.getProperty("port");
        String ssl = props.getProperty("ssl");
        String namespace = props.getProperty("namespace");
        String timeout = props.getProperty("timeout");
        if(update){
        	Long id = (Long) dataObj.getRow("CredentialManager").get("CREDENTIALID");
        	DataObject dataObject = DataAccess.get("SANSMICredentialDetails", new Criteria(new Column("SANSMICredentialDetails","CREDENTIALID"),id, QueryConstants.EQUAL));
        	Row toUpdate = (Row)dataObject.getRows("SANSMICredentialDetails").next();
        	toUpdate.set("SMISERVERIP", props.getProperty("smiServerIP"));
    		toUpdate.set("USERNAME",username);
    		if(password != null && !"".equals(password)){
    			toUpdate.set("PASSWORD",password);
    		}
    		toUpdate.set("PORT", port);
            toUpdate.set("SSL", ssl);
            toUpdate.set("NAMESPACE",namespace);
    		toUpdate.set("TIMEOUT",Integer.valueOf(timeout));
        	dataObject.updateRow(toUpdate);
        	DataAccess.update(dataObject);
        	return;
        }
        Row row = new Row("SANSMICredentialDetails");
        row.set("SMISERVERIP", props.getProperty("smiServerIP"));
        row.set("CREDENTIALID",dataObj.getRow("CredentialManager").get("CREDENTIALID"));
        row.set("USERNAME",username);
        row.set("PASSWORD",password);
        row.set("PORT", port);
        row.set("SSL", ssl);
        row.set("NAMESPACE",namespace);
        row.set("TIMEOUT",Integer.valueOf(timeout));
        dataObj.addRow(row);
    }
    
    /**
     * Writes SANNETAPPAPICredentialDetails with PORT as the raw string. It follows the same
     * password-keeping and existing-row rules as the other storage writers.
     */
    private void addOpStorNetAppAPICredential(DataObject dataObj, Properties props, boolean update) throws Exception {
        String username = props.getProperty("username");
        String password = props.getProperty("password");
        String port =  props.getProperty("port");
        String timeout = props.getProperty("timeout");
        if(update){
        	Long id = (Long) dataObj.getRow("CredentialManager").get("CREDENTIALID");
        	DataObject dataObject = DataAccess.get("SANNETAPPAPICredentialDetails", new Criteria(new Column("SANNETAPPAPICredentialDetails","CREDENTIALID"),id, QueryConstants.EQUAL));
        	Row toUpdate = (Row)dataObject.getRows("SANNETAPPAPICredentialDetails").next();
    		toUpdate.set("USERNAME",username);
    		if(password != null && !"".equals(password)){
    			toUpdate.set("PASSWORD",password);
    		}
    		toUpdate.set("PORT", port);
    		toUpdate.set("TIMEOUT",Integer.valueOf(timeout));
        	dataObject.updateRow(toUpdate);
        	DataAccess.update(dataObject);
        	return;
        }
        Row row = new Row("SANNETAPPAPICredentialDetails");
        row.set("CREDENTIALID",dataObj.getRow("CredentialManager").get("CREDENTIALID"));
        row.set("USERNAME",username);
        row.set("PASSWORD",password);
        row.set("PORT", port);
        row.set("TIMEOUT",Integer.valueOf(timeout));
        dataObj.addRow(row);
    }
    
    /**
     * Writes SANStorageAPICredentialDetails, with PORT and SSL as raw strings. On update the
     * password is replaced only when a non-empty one is given.
     */
    private void addOpStorStorageAPICredential(DataObject dataObj, Properties props, boolean update) throws Exception {
        String username = props.getProperty("username");
        String password = props.getProperty("password");
        String port = props.getProperty("port");
        String ssl = props.getProperty("ssl");
        String timeout = props.getProperty("timeout");
        if (update) {
            Long id = (Long) dataObj.getRow("CredentialManager").get("CREDENTIALID");
            DataObject dataObject = DataAccess.get("SANStorageAPICredentialDetails",
                new Criteria(new Column("SANStorageAPICredentialDetails", "CREDENTIALID"), id, QueryConstants.EQUAL));
            Row toUpdate = (Row) dataObject.getRows("SANStorageAPICredentialDetails").next();
            toUpdate.set("USERNAME", username);
            if(password != null && !"".equals(password)){
                toUpdate.set("PASSWORD",password);
            }
            toUpdate.set("PORT", port);
            toUpdate.set("SSL", ssl);
            toUpdate.set("TIMEOUT", Integer.valueOf(timeout));
            dataObject.updateRow(toUpdate);
            DataAccess.update(dataObject);
            return;
        }
        Row row = new Row("SANStorageAPICredentialDetails");
        row.set("CREDENTIALID", dataObj.getRow("CredentialManager").get("CREDENTIALID"));
        row.set("USERNAME", username);
        row.set("PASSWORD", password);
        row.set("PORT", port);
        row.set("SSL", ssl);
        row.set("TIMEOUT", Integer.valueOf(timeout));
        dataObj.addRow(row);
    }

    /**
     * Writes the NXCREDENTIALS row keyed by CRED_ID, with the password as given. port and timeout
     * must parse as integers. On update, a missing row leaves the table untouched, as in
     * addVICredential.
     */
    public void addNutanixCredential(DataObject cdObj, Properties props, boolean update) throws Exception {
        String username = props.getProperty("username");
        String password = props.getProperty("password");
        String protocol = props.getProperty("protocol");
        String port = props.getProperty("port");
        String timeout = props.getProperty("timeout");

        if (update) {
            Long id = (Long) cdObj.getRow("CredentialManager").get("CREDENTIALID");
            Criteria criteria = new Criteria(new Column("NXCREDENTIALS", "CRED_ID"), id, QueryConstants.EQUAL);
            DataObject dataObject = DataAccess.get("NXCREDENTIALS", criteria);
            if (dataObject != null) {
                Iterator iter = dataObject.getRows("NXCREDENTIALS");
                Row toUpdate = null;
                if (iter.hasNext()) {
                    toUpdate = (Row) iter.next();
                    if (toUpdate != null) {
                        toUpdate.set("USERNAME", username);
                        toUpdate.set("PASSWORD", password);
                        toUpdate.set("PROTOCOL", protocol);
                        toUpdate.set("PORT", new Integer(port));
                        toUpdate.set("TIMEOUT", new Integer(timeout));
                        dataObject.updateRow(toUpdate);
                        DataAccess.update(dataObject);
                    }
                }
            }
            return;
        }

        Row nxCredRow = new Row("NXCREDENTIALS");
        nxCredRow.set("CRED_ID", cdObj.getRow("CredentialManager").get("CREDENTIALID"));
        nxCredRow.set("USERNAME", username);
        nxCredRow.set("PASSWORD", password);
        nxCredRow.set("PROTOCOL", protocol);
        nxCredRow.set("PORT", new Integer(port));
        nxCredRow.set("TIMEOUT", new Integer(timeout));
        cdObj.addRow(nxCredRow);
    }
}
