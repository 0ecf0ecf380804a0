/*
 * Looks up, tests and links VMware host credentials for the virtual server monitoring code. Stored
 * credentials are read either through the persistence DataObject API or through raw SQL, and every
 * read path decrypts the stored password with decryptPassword before filling a VMwareHostCredInfo.
 * checkWebService opens or reuses a session through VMWareSessionHandler, then isSupportedVersion
 * reads the ServiceContent cached for the device; testCredential chains a lookup by name, that
 * check and getErrorMessage to turn a result code into a localized message. Other methods maintain
 * the VICredentialMap link between a managed object and a credential, notify the watchdog when a
 * link changes, and resolve which node's DNS name serves as agent for a virtual host or machine.
 */
package com.calvodex.opmanager.vservers.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerPasswordDecoder;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDBackgroundActions;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.me.opmanager.watchdog.dc.Protocols;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.vservers.discovery.VIDiscoveryUtil;
import com.calvodex.opmanager.vservers.poll.vmware.VMWareSessionHandler;
import com.calvodex.opmanager.vservers.poll.vmware.VMwareHostCredInfo;
import com.calvodex.opmanager.vservers.reports.VMMonitorQueryGenerator;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Holds no instance state, only static fields; the singleton gives callers access to the instance
 * methods, while many helpers are static and need no instance.
 */
public class VICredentialUtil
{
    /**
     * Created lazily by getInstance, whose synchronized modifier keeps two threads from building
     * separate instances.
     */
    private static VICredentialUtil viCredInstance = null;
    /**
     * Result codes produced by checkWebService and read back by getErrorMessage. Both methods
     * compare or assign the literal strings rather than these constants, so a value changed here
     * alone no longer matches them.
     */
    public static final String VALID_LOGIN = "SUCCESS";
    public static final String LOGIN_ERR = "VM-100";
    public static final String REMOTE_ERR = "VM-101";
    public static final String UNKNOWN_ERR = "VM-102";
    public static final String VERSION_ERR = "VM-104";

    private VICredentialUtil() {
    }

    public static synchronized VICredentialUtil getInstance() {
        if (VICredentialUtil.viCredInstance == null) {
            VICredentialUtil.viCredInstance = new VICredentialUtil();
        }
        return VICredentialUtil.viCredInstance;
    }

    /**
     * Finds a credential by its CredentialManager name. Every failure, including one from the
     * query or from getVMwareCredObjects, is printed and turned into null, so despite the throws
     * clause callers get null both for an unknown name and for an error.
     */
    public VMwareHostCredInfo getVMwareHostCredentialUsingCredName(final String credName) throws DataAccessException, Exception {
        try {
            final SelectQuery selQ = new SelectQueryImpl(new Table("CredentialManager"));
            selQ.addSelectColumn(new Column("CredentialManager", "*"));
            selQ.addSelectColumn(new Column("VICredential", "*"));
            // Pairs each CredentialManager row with its VICredential row by CREDENTIALID and
            // CRED_ID; getVMwareCredObjects needs both tables in the result to attach a name to
            // the VMware fields.
            selQ.addJoin(new Join("CredentialManager", "VICredential", new String[] { "CREDENTIALID" }, new String[] { "CRED_ID" }, 2));
            final Criteria selCrit = new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credName, 0);
            selQ.setCriteria(selCrit);
            final List<VMwareHostCredInfo> vmwareCredList = getVMwareCredObjects(DataAccess.get(selQ));
            // When several credentials match, only the first one built is returned.
            if (!vmwareCredList.isEmpty() && vmwareCredList.size() > 0) {
                return vmwareCredList.get(0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Resolves the credential mapped to the device whose Node.DNSNAME equals dnsName, walking from
     * VICredentialMap to the credential tables and through ManagedObject to Node. A device with no
     * mapping and any error both give null.
     */
    public VMwareHostCredInfo getVMwareHostCredential(final String dnsName) {
        try {
            final SelectQuery selQ = new SelectQueryImpl(new Table("VICredentialMap"));
            selQ.addSelectColumn(new Column("VICredential", "*"));
            selQ.addSelectColumn(new Column("CredentialManager", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));
            selQ.addSelectColumn(new Column("Node", "*"));
            selQ.addJoin(new Join("VICredentialMap", "VICredential", new String[] { "CREDENTIALID" }, new String[] { "CRED_ID" }, 2));
            selQ.addJoin(new Join("VICredentialMap", "CredentialManager", new String[] { "CREDENTIALID" }, new String[] { "CREDENTIALID" }, 2));
            selQ.addJoin(new Join("VICredentialMap", "ManagedObject", new String[] { "MOID" }, new String[] { "MOID" }, 2));
            // ManagedObject and Node are joined on NAME, so the DNS name filter finds only managed
            // objects that have a Node row of the same name.
            selQ.addJoin(new Join("ManagedObject", "Node", new String[] { "NAME" }, new String[] { "NAME" }, 2));
            final Criteria selCrit = new Criteria(new Column("Node", "DNSNAME"), dnsName, 0);
            selQ.setCriteria(selCrit);
            final List<VMwareHostCredInfo> vmwareCredList = getVMwareCredObjects(DataAccess.get(selQ));
            if (!vmwareCredList.isEmpty() && vmwareCredList.size() > 0) {
                return vmwareCredList.get(0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Same join chain as getVMwareHostCredential but filtered on ManagedObject.NAME instead of the
     * DNS name; being static, it needs no singleton instance.
     */
    public static VMwareHostCredInfo getVMwareHostCredUsingMOName(final String serverMO) {
        try {
            final SelectQuery selQ = new SelectQueryImpl(new Table("VICredentialMap"));
            selQ.addSelectColumn(new Column("VICredential", "*"));
            selQ.addSelectColumn(new Column("CredentialManager", "*"));
            selQ.addSelectColumn(new Column("ManagedObject", "*"));
            selQ.addSelectColumn(new Column("Node", "*"));
            selQ.addJoin(new Join("VICredentialMap", "VICredential", new String[] { "CREDENTIALID" }, new String[] { "CRED_ID" }, 2));
            selQ.addJoin(new Join("VICredentialMap", "CredentialManager", new String[] { "CREDENTIALID" }, new String[] { "CREDENTIALID" }, 2));
            selQ.addJoin(new Join("VICredentialMap", "ManagedObject", new String[] { "MOID" }, new String[] { "MOID" }, 2));
            selQ.addJoin(new Join("ManagedObject", "Node", new String[] { "NAME" }, new String[] { "NAME" }, 2));
            final Criteria selCrit = new Criteria(new Column("ManagedObject", "NAME"), serverMO, 0);
            selQ.setCriteria(selCrit);
            final List<VMwareHostCredInfo> vmwareCredList = getVMwareCredObjects(DataAccess.get(selQ));
            if (!vmwareCredList.isEmpty() && vmwareCredList.size() > 0) {
                return vmwareCredList.get(0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Builds one VMwareHostCredInfo per VICredential row in the DataObject and pairs it with the
     * CredentialManager row of the same id to pick up its name. A VICredential row without that
     * partner row is skipped, so the list can be shorter than the VICredential row count. Null or
     * empty input returns Collections.EMPTY_LIST, which is immutable, so callers must not add to
     * the result.
     */
    private static List<VMwareHostCredInfo> getVMwareCredObjects(final DataObject vmwareCredDO) throws DataAccessException, Exception {
        if (vmwareCredDO != null && !vmwareCredDO.isEmpty()) {
            final List<VMwareHostCredInfo> vmwareCredList = new ArrayList<VMwareHostCredInfo>();
            final Iterator credIterator = vmwareCredDO.getRows("VICredential");
            while (credIterator.hasNext()) {
                final Row viCredRow = (Row)credIterator.next();
                final VMwareHostCredInfo vmwareCred = new VMwareHostCredInfo();
                final Long credId = (Long)viCredRow.get("CRED_ID");
                vmwareCred.setCredentialID(credId);
                vmwareCred.setUserName((String)viCredRow.get("USERNAME"));
                // decryptPassword hands back the stored text unchanged if decryption throws.
                vmwareCred.setPassword(decryptPassword((String)viCredRow.get("PASSWORD")));
                vmwareCred.setProtocol((String)viCredRow.get("PROTOCOL"));
                // The casts expect the persistence layer to return Integer and Boolean objects for
                // these columns; any other type throws ClassCastException, which the public lookup
                // methods catch and turn into null.
                vmwareCred.setPort((Integer)viCredRow.get("PORT"));
                vmwareCred.setTimeOut((Integer)viCredRow.get("TIMEOUT"));
                vmwareCred.setRetries((Integer)viCredRow.get("RETRIES"));
                vmwareCred.setAutoVMDiscovery((Boolean)viCredRow.get("VM_DISCOVERY"));
                // Filters the rows already held in this DataObject for the matching credential id
                // instead of querying again.
                final Criteria nameMatch = new Criteria(new Column("CredentialManager", "CREDENTIALID"), credId, 0);
                final Iterator credIter = vmwareCredDO.getRows("CredentialManager", nameMatch);
                if (credIter.hasNext()) {
                    final Row credRow = (Row)credIter.next();
                    final String credName = (String)credRow.get("CREDENTIALNAME");
                    vmwareCred.setCredentialName(credName);
                    vmwareCredList.add(vmwareCred);
                }
            }
            return vmwareCredList;
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Runs a raw SQL query whose rows carry both CredentialManager and VICredential columns and
     * maps each row to a credential with its password decrypted. An exception is logged and ends
     * the loop, so the caller gets the rows read before it, possibly none; the result set is
     * closed in the finally block either way.
     */
    private static List<VMwareHostCredInfo> getVMwareHostCredObject(final String qry) {
        final List<VMwareHostCredInfo> viCredLst = new ArrayList<VMwareHostCredInfo>();
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(qry));
            while (rs.next()) {
                final VMwareHostCredInfo vHostCred = new VMwareHostCredInfo();
                vHostCred.setCredentialID(rs.getLong("CREDENTIALID"));
                vHostCred.setCredentialName(rs.getString("CREDENTIALNAME"));
                vHostCred.setUserName(rs.getString("USERNAME"));
                vHostCred.setPassword(decryptPassword(rs.getString("PASSWORD")));
                vHostCred.setProtocol(rs.getString("PROTOCOL"));
                // JDBC getInt and getBoolean return 0 and false for SQL NULL, whereas the
                // DataObject path passes the column objects through unchanged.
                vHostCred.setPort(rs.getInt("PORT"));
                vHostCred.setTimeOut(rs.getInt("TIMEOUT"));
                vHostCred.setRetries(rs.getInt("RETRIES"));
                vHostCred.setAutoVMDiscovery(rs.getBoolean("VM_DISCOVERY"));
                viCredLst.add(vHostCred);
            }
        }
        catch (Exception e) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Exception occured while getting VMWare credentials from DB : qry : " + qry, e);
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        return viCredLst;
    }

    /**
     * Returns the raw VICredential row for one id; unlike the lookup methods, nothing here runs
     * the PASSWORD column through decryptPassword.
     */
    public DataObject getCredentialDO(final Long credId) throws DataAccessException {
        final SelectQuery query = new SelectQueryImpl(new Table("VICredential"));
        query.addSelectColumn(new Column("VICredential", "*"));
        final Criteria cri = new Criteria(new Column("VICredential", "CRED_ID"), credId, 0);
        query.setCriteria(cri);
        return DataAccess.get(query);
    }

    /**
     * Reports whether automatic VM discovery is on for the credential mapped to the host with this
     * DNS name. The flag starts as true, so a host with no mapping or a failing query counts as
     * enabled; when several rows match, the last one read decides.
     */
    public static boolean isVMDiscoveryEnabledForHost(final String hostDNSName) {
        // The inner select maps the host's MOID to its credential id through VICredentialMap; the
        // outer join then reads VM_DISCOVERY from that credential.
        final String query = "select CRED_ID, VM_DISCOVERY from (select ManagedObject.MOID as MOID,CREDENTIALID as CRED from ManagedObject JOIN VICredentialMap on ManagedObject.MOID=VICredentialMap.MOID LEFT JOIN Node ON ManagedObject.NAME=Node.NAME where Node.DNSNAME=?) as table1 JOIN VICredential on table1.CRED=VICredential.CRED_ID";
        ResultSet rset = null;
        boolean autoVMDiscEnabled = true;
        try {
            final PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setString(1, hostDNSName);
            rset = ps.executeQuery();
            while (rset.next()) {
                autoVMDiscEnabled = rset.getBoolean("VM_DISCOVERY");
            }
        }
        catch (Exception e) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Exception occured while checking status for autoVM Discovery for the host " + hostDNSName, e);
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rset, null);
        }
        return autoVMDiscEnabled;
    }

    /**
     * Same check as isVMDiscoveryEnabledForHost, keyed directly by credential id. A null id
     * returns true without touching the database, and a missing row or failing query also leaves
     * the default true.
     */
    public static boolean isVMDiscoveryEnabledForCredentialID(final Long credID) {
        if (credID == null) {
            return Boolean.TRUE;
        }
        // credID is a Long, so the appended text is a plain number.
        final String query = "select VM_DISCOVERY from VICredential where CRED_ID=" + credID;
        ResultSet rset = null;
        boolean autoVMDiscEnabled = true;
        try {
            rset = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            while (rset.next()) {
                autoVMDiscEnabled = rset.getBoolean("VM_DISCOVERY");
            }
        }
        catch (Exception e) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Exception occured while checking status for autoVM Discovery for the credential with credential id " + credID, e);
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rset, null);
        }
        return autoVMDiscEnabled;
    }

    /**
     * Instance entry point over the static delete; any exception from it reaches the caller.
     */
    public void cleanVICredential(final String devName) throws Exception {
        deleteVICredentialFromDB(devName);
    }

    /**
     * Removes only the VICredentialMap link for the managed object with this name; the
     * VICredential and CredentialManager rows stay in place. Failures are thrown to the caller
     * rather than logged.
     */
    public static void deleteVICredentialFromDB(final String devName) throws Exception {
        // If no managed object has this name the subquery yields no MOID, the comparison matches
        // no row and nothing is deleted.
        final String delQuery = "DELETE FROM VICredentialMap where MOID=(select MOID from ManagedObject mo where mo.NAME=?)";
        final PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(delQuery);
        ps.setString(1, devName);
        ps.executeUpdate();
    }

    /**
     * Encrypts through OpManagerPasswordDecoder. If encryption throws, the error is logged and the
     * input comes back unchanged, so the result alone does not show whether encryption happened.
     */
    public static String encryptPassword(final String pwd) {
        final OpManagerPasswordDecoder opmPWDDec = new OpManagerPasswordDecoder();
        String enPwd = pwd;
        try {
            enPwd = opmPWDDec.encrypt(pwd);
        }
        catch (Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Exception occured while encrypting password ", ex);
        }
        return enPwd;
    }

    /**
     * Counterpart of encryptPassword: a failure is logged and the caller receives the stored text
     * itself in place of the password.
     */
    public static String decryptPassword(final String pwd) {
        final OpManagerPasswordDecoder opmPWDDec = new OpManagerPasswordDecoder();
        String dePwd = pwd;
        try {
            dePwd = opmPWDDec.decrypt(pwd);
        }
        catch (Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Exception occured while decrypting password", ex);
        }
        return dePwd;
    }

    /**
     * Tests whether a web service session can be obtained for devName and returns a result code.
     * With newCred false the service cached for the device is reused and one is opened only if
     * none exists; for a new credential getVimService is always called, its third argument taken
     * from toUpdate. A null service gives VM-102, an unsupported host version VM-104, a rejected
     * login VM-100, a remote failure VM-101 and any other exception VM-102.
     */
    public static String checkWebService(final String devName, final VMwareHostCredInfo vHostCred, final boolean toUpdate, final boolean newCred) {
        String result = "SUCCESS";
        try {
            VimPortType service = null;
            if (!newCred) {
                service = VMWareSessionHandler.getInstance().getVimServiceIfExists(devName);
                if (service == null) {
                    service = VMWareSessionHandler.getInstance().getVimService(devName, vHostCred, Boolean.TRUE.booleanValue());
                }
            }
            else if (!toUpdate) {
                service = VMWareSessionHandler.getInstance().getVimService(devName, vHostCred, Boolean.FALSE.booleanValue());
            }
            else {
                service = VMWareSessionHandler.getInstance().getVimService(devName, vHostCred, Boolean.TRUE.booleanValue());
            }
            if (service == null) {
                result = "VM-102";
            }
            else if (!isSupportedVersion(devName)) {
                result = "VM-104";
            }
        }
        catch (InvalidLogin ilEX) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] InvalidLogin Exception occured while checking the webservice : provided username/password is wrong for device : " + devName, ilEX);
            result = "VM-100";
        }
        catch (RemoteException rEX) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] RemoteException occured while checking the webservice : some communication problem occured for device : " + devName, rEX);
            result = "VM-101";
        }
        catch (Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Exception occured while checking the webservice for device : " + devName, ex);
            result = "VM-102";
        }
        return result;
    }

    /**
     * Decides whether the host behind deviceName runs version 4.0 or later from the about.version
     * string of the cached ServiceContent. Only the first two dot-separated parts are kept: 6.7.0
     * becomes 6.7, parsed as 6.7, not below 4.0, so true; 3.5.0 gives 3.5 and false. A missing
     * ServiceContent, about block or version, or a version that does not parse as a float, counts
     * as supported.
     */
    public static boolean isSupportedVersion(final String deviceName) {
        final ServiceContent sc = VMWareSessionHandler.getInstance().getServiceContent(deviceName);
        if (sc != null) {
            final AboutInfo deviceInfo = sc.about;
            if (deviceInfo != null) {
                final String hostVersion = deviceInfo.version;
                if (hostVersion != null) {
                    // A version without dots splits into one part, so 7 stays 7 and parses as 7.0.
                    final String[] hostVersionArray = hostVersion.split("\\.");
                    if (hostVersionArray != null) {
                        String versionJoined = "";
                        for (int i = 0; i < hostVersionArray.length && i < 2; ++i) {
                            if (i == 1) {
                                versionJoined = versionJoined + "." + hostVersionArray[i];
                            }
                            else {
                                versionJoined += hostVersionArray[i];
                            }
                        }
                        // Side effect: every call that reaches here writes the trimmed version
                        // into a static field of VIDiscoveryUtil, so the last device checked wins,
                        // even if its version then fails to parse.
                        VIDiscoveryUtil.hostVersion = versionJoined;
                        try {
                            // The comparison is numeric, so 10.0 passes, and exactly 4.0 passes
                            // too because 4.0 is not greater than 4.0.
                            if (4.0f > Float.valueOf(versionJoined)) {
                                OpManagerLogger.printLog(1, "[vimonitor.exception] Not supported host version for : " + deviceName + " is : " + hostVersion + " : Full name : " + deviceInfo.fullName);
                                return Boolean.FALSE;
                            }
                        }
                        catch (NumberFormatException npe) {
                            OpManagerLogger.printErr(1, "[vimonitor.exception] Host version received for : " + deviceName + " as : " + hostVersion + " : Full name : " + deviceInfo.fullName, npe);
                        }
                    }
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Drops both the connection and the ServiceContent that VMWareSessionHandler keeps for this
     * device, so neither cached object is left for the next session lookup by that name.
     */
    public static void clearServiceCache(final String devName) {
        VMWareSessionHandler.getInstance().removeServerConnection(devName);
        VMWareSessionHandler.getInstance().removeServiceContent(devName);
    }

    /**
     * Links the managed object named hName to credId by inserting a VICredentialMap row, then, if
     * the watchdog is enabled, reports a credential association for the VI web service protocol.
     * Any failure, including the MOID lookup, is logged and swallowed; a watchdog error after the
     * insert leaves the new row in place.
     */
    public void addVICredentialMap(final String hName, final Long credId) {
        try {
            final Long esxMOID = MODBUtil.getInstance().getIdForMOName(hName);
            final DataObject dataObject = DataAccess.constructDataObject();
            final Row viCredRow = new Row("VICredentialMap");
            viCredRow.set("MOID", esxMOID);
            viCredRow.set("CREDENTIALID", credId);
            dataObject.addRow(viCredRow);
            DataAccess.add(dataObject);
            if (FailedPDUtil.isWatchDogEnabled()) {
                FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(hName, Protocols.VIWEBSERVICE, true, "_CredentialAssociated"));
            }
        }
        catch (Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Exception occured while adding the credential vs mo mapping host : " + hName + " : credId : " + credId, ex);
        }
    }

    /**
     * Points the VICredentialMap row for moID at credID; only the first row returned is changed.
     * The watchdog is told with the MOID, while addVICredentialMap passes the host name. Returns
     * true after the update, and also when DataAccess.get returns null and nothing is written;
     * returns false after logging any exception.
     */
    public boolean updateVICredential(final Long moID, final Long credID) {
        try {
            final Criteria criteria = new Criteria(new Column("VICredentialMap", "MOID"), moID, 0);
            final DataObject dObj = DataAccess.get("VICredentialMap", criteria);
            if (dObj != null) {
                final Iterator iter = dObj.getRows("VICredentialMap");
                Row updateRow = null;
                if (iter.hasNext()) {
                    updateRow = (Row)iter.next();
                    updateRow.set("CREDENTIALID", credID);
                }
                dObj.updateRow(updateRow);
                DataAccess.update(dObj);
            }
            if (FailedPDUtil.isWatchDogEnabled()) {
                FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(moID, Protocols.VIWEBSERVICE, true, "_CredentialUpdated"));
            }
            return Boolean.TRUE;
        }
        catch (Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Exception occured while updating VICredential Mappping for this device of MOID " + moID, ex);
            return Boolean.FALSE;
        }
    }

    /**
     * Lists the names of all credentials whose CredentialManager TYPE is VMware. A failing query
     * is logged and the names read so far are returned; the capacity of 15 only sizes the vector
     * initially.
     */
    public Vector<String> getAllVICredentials() {
        final Vector<String> credVec = new Vector<String>(15);
        final String qry = "select CREDENTIALNAME from CredentialManager where TYPE='VMware';";
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(qry));
            while (rs.next()) {
                final String credName = rs.getString("CREDENTIALNAME");
                credVec.add(credName);
            }
        }
        catch (Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Exception occured while getting all credNames ", ex);
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        return credVec;
    }

    /**
     * Loads full credentials for several names with one IN query. Each name passes through
     * VMMonitorDBUtil.escapeSpecialCharacters and is wrapped in single quotes, with a comma only
     * between names, so names a and b give in ('a','b'). A failing query is logged in
     * getVMwareHostCredObject and yields an empty or partial list.
     */
    public static List<VMwareHostCredInfo> getCredentialDetails(final String[] credNames) {
        final String qry = "select * from CredentialManager cm join VICredential vi on cm.CREDENTIALID=vi.CRED_ID where CREDENTIALNAME in (";
        final StringBuilder orgQry = new StringBuilder(qry);
        for (int len = credNames.length, i = 0; i < len; ++i) {
            orgQry.append("'");
            orgQry.append(VMMonitorDBUtil.escapeSpecialCharacters(credNames[i]));
            orgQry.append("'");
            if (i < len - 1) {
                orgQry.append(",");
            }
        }
        orgQry.append(");");
        return getVMwareHostCredObject(orgQry.toString());
    }

    /**
     * Chooses the agent lookup by the entity type of the managed object: HostSystem goes to
     * getVHostAgentDNSName, VirtualMachine to getVMachineAgentDNSName, and a null or any other
     * type yields null.
     */
    public static String getAgentDNSNameForVirtualDevice(final String vdMOName) {
        final String entityType = VIEntityUtil.getEntityTypeFromMOName(vdMOName);
        if (entityType == null) {
            return null;
        }
        if (entityType.equals("HostSystem")) {
            return getVHostAgentDNSName(vdMOName);
        }
        if (entityType.equals("VirtualMachine")) {
            return getVMachineAgentDNSName(vdMOName);
        }
        return null;
    }

    /**
     * Finds the DNS name of the node that acts as agent for a virtual host. The query unions two
     * row sets: the host's own ManagedObject and Node, and the vCenter managed object that
     * VHostProps links to the host through VCenterProps. The loop takes the first row that
     * qualifies: an ESXServer row whose MONITORED_FROM_MGMT_SERVER is 0 or null, or a row of any
     * other type whose flag is 1. No qualifying row, an empty result or a query error gives null.
     */
    public static String getVHostAgentDNSName(final String vhMOName) {
        String selParams = "SELECT Node.NAME AS \"AGENT_NAME\", Node.DNSNAME AS \"AGENT_DNSNAME\", ";
        // The loop below reads this column as an Integer and compares it with 0 and 1.
        selParams += VMMonitorQueryGenerator.getInstance().castBooleanColumnAsInteger("MONITORED_FROM_MGMT_SERVER", "MONITORED_FROM_MGMT_SERVER");
        selParams += ", ManagedObject.TYPE AS \"TYPE\" ";
        final String whereCondition = " WHERE ManagedObject.NAME = ?";
        final String vhostQry = " FROM ManagedObject JOIN Node ON ManagedObject.NAME=Node.NAME JOIN VIEntityMOMap ON VIEntityMOMap.MO_ID = ManagedObject.MOID JOIN VHostProps ON VHostProps.VHOST_ID=VIEntityMOMap.ENTITY_ID " + whereCondition;
        final String vcenterQry = " FROM VCenterProps JOIN VHostProps ON VCenterProps.VCENTER_ID=VHostProps.VCENTER_ID JOIN ManagedObject ON ManagedObject.MOID=VCenterProps.MOID  JOIN Node ON Node.NAME=ManagedObject.NAME WHERE VHostProps.VHOST_ID = (SELECT ENTITY_ID FROM ManagedObject JOIN Node ON ManagedObject.NAME=Node.NAME JOIN VIEntityMOMap ON VIEntityMOMap.MO_ID = ManagedObject.MOID " + whereCondition + ")";
        final String unionAll = " UNION ALL ";
        final StringBuilder executeQry = new StringBuilder(selParams);
        executeQry.append(vhostQry);
        executeQry.append(unionAll);
        executeQry.append(selParams);
        executeQry.append(vcenterQry);
        final List agentProps;
        try {
            final PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(executeQry.toString());
            // Both halves of the union end in the same WHERE ManagedObject.NAME = ? text, so the
            // name is bound once for each placeholder.
            ps.setString(1, vhMOName);
            ps.setString(2, vhMOName);
            agentProps = MODBUtil.getInstance().executeQueryAsPreparedStmt(ps);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        if (agentProps.size() == 0) {
            return null;
        }
        HashMap agentMap = null;
        String agtType = null;
        Integer mgmtFromAgt = 0;
        String agtDNSName = null;
        // Example: an ESXServer row with flag 0 returns the host's own DNS name at once; with flag
        // 1 that row is skipped, and a non-ESXServer row with flag 1 supplies its DNS name
        // instead.
        for (int k = 0; k < agentProps.size(); ++k) {
            agentMap = (HashMap)agentProps.get(k);
            agtType = (String)agentMap.get("TYPE");
            agtDNSName = null;
            if ("ESXServer".equals(agtType)) {
                mgmtFromAgt = (Integer)agentMap.get("MONITORED_FROM_MGMT_SERVER");
                if (mgmtFromAgt == null || mgmtFromAgt == 0) {
                    agtDNSName = (String)agentMap.get("AGENT_DNSNAME");
                    return agtDNSName;
                }
                continue;
            }
            else {
                mgmtFromAgt = (Integer)agentMap.get("MONITORED_FROM_MGMT_SERVER");
                if (mgmtFromAgt != null && mgmtFromAgt == 1) {
                    agtDNSName = (String)agentMap.get("AGENT_DNSNAME");
                    return agtDNSName;
                }
                continue;
            }
        }
        return null;
    }

    /**
     * Applies the same selection rules as getVHostAgentDNSName, but the virtual machine is first
     * resolved to its host through VMProperties, so the candidates are that host and the vCenter
     * linked to it, never the machine's own node. Errors and empty results give null.
     */
    public static String getVMachineAgentDNSName(final String vmMOName) {
        String selParams = "SELECT Node.NAME AS \"AGENT_NAME\", Node.DNSNAME AS \"AGENT_DNSNAME\", ";
        selParams += VMMonitorQueryGenerator.getInstance().castBooleanColumnAsInteger("MONITORED_FROM_MGMT_SERVER", "MONITORED_FROM_MGMT_SERVER");
        selParams += ", ManagedObject.TYPE AS \"TYPE\" ";
        final String whereCondition = " WHERE ManagedObject.NAME = ?";
        // The subquery returns the VHOST_ID of the virtual machine named by the parameter; the
        // outer part selects the ManagedObject and Node that VIEntityMOMap links to that host.
        final String vmQry = " FROM ManagedObject JOIN Node ON ManagedObject.NAME=Node.NAME JOIN VIEntityMOMap ON VIEntityMOMap.MO_ID = ManagedObject.MOID JOIN VHostProps ON VHostProps.VHOST_ID=VIEntityMOMap.ENTITY_ID WHERE VHostProps.VHOST_ID = (SELECT VHOST_ID FROM ManagedObject JOIN Node ON ManagedObject.NAME=Node.NAME JOIN VIEntityMOMap ON VIEntityMOMap.MO_ID = ManagedObject.MOID JOIN VMProperties ON VMProperties.VM_ID=VIEntityMOMap.ENTITY_ID " + whereCondition + ")";
        final String vcenterQry = " FROM VCenterProps JOIN VHostProps ON VCenterProps.VCENTER_ID=VHostProps.VCENTER_ID JOIN ManagedObject ON ManagedObject.MOID=VCenterProps.MOID JOIN Node ON Node.NAME=ManagedObject.NAME WHERE VHostProps.VHOST_ID = (SELECT VHOST_ID FROM ManagedObject JOIN Node ON ManagedObject.NAME=Node.NAME JOIN VIEntityMOMap ON VIEntityMOMap.MO_ID = ManagedObject.MOID JOIN VMProperties ON VMProperties.VM_ID=VIEntityMOMap.ENTITY_ID " + whereCondition + ")";
        final String unionAll = " UNION ALL ";
        PreparedStatement ps = null;
        try {
            final StringBuilder executeQry = new StringBuilder(selParams);
            executeQry.append(vmQry);
            executeQry.append(unionAll);
            executeQry.append(selParams);
            executeQry.append(vcenterQry);
            ps = ConnectionPool.getInstance().getPreparedStatement(executeQry.toString());
            ps.setString(1, vmMOName);
            ps.setString(2, vmMOName);
            final List agentProps = MODBUtil.getInstance().executeQueryAsPreparedStmt(ps);
            if (agentProps.size() == 0) {
                return null;
            }
            HashMap agentMap = null;
            String agtType = null;
            Integer mgmtFromAgt = 0;
            String agtDNSName = null;
            for (int k = 0; k < agentProps.size(); ++k) {
                agentMap = (HashMap)agentProps.get(k);
                agtType = (String)agentMap.get("TYPE");
                agtDNSName = null;
                if ("ESXServer".equals(agtType)) {
                    mgmtFromAgt = (Integer)agentMap.get("MONITORED_FROM_MGMT_SERVER");
                    if (mgmtFromAgt == null || mgmtFromAgt == 0) {
                        agtDNSName = (String)agentMap.get("AGENT_DNSNAME");
                        return agtDNSName;
                    }
                    continue;
                }
                else {
                    mgmtFromAgt = (Integer)agentMap.get("MONITORED_FROM_MGMT_SERVER");
                    if (mgmtFromAgt != null && mgmtFromAgt == 1) {
                        agtDNSName = (String)agentMap.get("AGENT_DNSNAME");
                        return agtDNSName;
                    }
                    continue;
                }
            }
            return null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Maps a checkWebService result code, or the literal EXISTING_ACTIVE, to a localized message;
     * any other code, VM-104 included, leaves the empty string. msg must not be null, since equals
     * is called on it.
     */
    public String getErrorMessage(final String msg) {
        String result = "";
        if (msg.equals("SUCCESS")) {
            result = NmsUtil.GetString("webclient.vimonitor.editinfo.test.success");
        }
        else if (msg.equals("VM-100")) {
            result = NmsUtil.GetString("webclient.vimonitor.editinfo.invalid");
        }
        else if (msg.equals("VM-101")) {
            result = NmsUtil.GetString("webclient.vimonitor.editinfo.remoteerr");
        }
        else if (msg.equals("VM-102")) {
            result = NmsUtil.GetString("webclient.vimonitor.editinfo.unknownerr");
        }
        else if (msg.equals("EXISTING_ACTIVE")) {
            result = NmsUtil.GetString("webclient.vimonitor.editinfo.existingactive");
        }
        return result;
    }

    /**
     * Looks up the stored credential by name, tests it against dnsName and returns the localized
     * message for the outcome. An unknown name passes a null credential on to checkWebService; an
     * exception escaping here is printed and gives null.
     */
    public String testCredential(final String dnsName, final String credName, final boolean toUpdate, final boolean newCred) {
        try {
            final VMwareHostCredInfo credInst = this.getVMwareHostCredentialUsingCredName(credName);
            final String testResult = checkWebService(dnsName, credInst, toUpdate, newCred);
            return this.getErrorMessage(testResult);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
