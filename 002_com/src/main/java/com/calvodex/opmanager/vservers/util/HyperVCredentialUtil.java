package com.calvodex.opmanager.vservers.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.util.OpManagerPasswordDecoder;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>This is to provide the HyperV VM credential for the device name
 * </p> <p>
 * Note: To get the credential info, during valid usecases for an
 * VI device, initialize this class only once which will cache all the
 * VI credential info from DB to Map. Use the stored map to get the VI
 * credential info for further credential related usecases by accessing
 * this class
 * </p>
 */
public class HyperVCredentialUtil {


    private static final String HYPERV_CRED_TABLE    = "HyperVCredential";

    /**
     * Stores all the VI credential (HostName vs. Credential Info Map) info in local map
     */
    private static Map<String, Map<String, String>> devNameVsCredentialMap = null;

    private static HyperVCredentialUtil singletonInstance = null;

    private HyperVCredentialUtil() { }

    /**
     * To get the instance of this Virtual infra basic util. Cache the VI
     * credential info from DB while initializing the instance
     */
    public synchronized static HyperVCredentialUtil getInstance() {
        // The cache is filled once, together with the first instance; later DB changes reach it
        // only through the cache methods below.
        if(singletonInstance == null) {
            singletonInstance = new HyperVCredentialUtil();
            devNameVsCredentialMap = cacheAllHyperVCredentialFromDB();
        }
        return singletonInstance;
    }

    /**
     * Device names held in the local cache, for logging without the stored passwords
     */
    private static Object cachedDeviceNames() {
        // Only the keys are returned so that log lines never carry decrypted passwords.
        return devNameVsCredentialMap == null ? null : devNameVsCredentialMap.keySet();
    }

    /**
     * Returns the HyperV credentialID in string format
     */
    public String getCredentialId(String deviceName) {
        // Throws NullPointerException when the device has no cached entry, since
        // getHyperVCredential then returns null.
        return getHyperVCredential(deviceName).get("credId");
    }

    /**
     * Returns the HyperV credentialName in string format
     */
    public String getCredentialName(String deviceName) {
        return getHyperVCredential(deviceName).get("credName");
    }

    /**
     * Returns the HyperV user name in string format
     */
    public String getUserName(String deviceName) {
        String value= null;
        	// Logs only device names from the cache, never the credential values.
        	HyperVLogger.printLog( 4,"CREDENTIAL CACHE : "+cachedDeviceNames() );
        	HyperVLogger.printLog( 4,"CREDENTIAL MAP FOR DEVICE NAME : "+deviceName );
        	Map<String,String> tempMap = getHyperVCredential(deviceName);
            value= tempMap.get("userName");
            HyperVLogger.printLog( 4,"CREDENTIAL NPE IS NOT THROWN : " );
        
        return value;
    }

    /**
     * Returns the HyperV password in string format
     */
    public String getPassword(String deviceName) {
        return getHyperVCredential(deviceName).get("password");
    }

    /**
     * Gets the VI credential info from the local cache
     */
    public Map<String, String> getHyperVCredential(String deviceName) {
    	// Keys are lower-cased on insert, so the lookup lower-cases too; a null deviceName or a
    	// cache not yet built by getInstance throws NullPointerException.
    	Map<String, String> credentialMap= devNameVsCredentialMap.get(deviceName.toLowerCase());
    	return credentialMap;
    }

    /**
     * Gets credId, credName, userName, password and device name from DB for Input entityId
     */
    public HashMap<String, String> getHyperVCredential(Long entityId)
    {
    	SelectQuery selectQuery = new SelectQueryImpl(new Table(HYPERV_CRED_TABLE));
    	// Operator 0 is equality, so only the row for this entity is read.
    	Criteria criteria1 = new Criteria(new Column(HYPERV_CRED_TABLE, "ENTITY_ID"), (Object)entityId, 0);
    	selectQuery.setCriteria(criteria1);
    	Criteria criteria = new Criteria(new Column(HYPERV_CRED_TABLE, "ENTITY_ID"), (Object)new Column("VHostProps", "VHOST_ID"), 0);
    	// Join type 2 with ENTITY_ID = VHOST_ID adds the host DNS name to each credential row.
    	selectQuery.addJoin(new Join(HYPERV_CRED_TABLE, "VHostProps", criteria, 2));
    	selectQuery.addSelectColumn(new Column(HYPERV_CRED_TABLE, "*"));
    	selectQuery.addSelectColumn(new Column("VHostProps", "VHOST_DNS_NAME"));
    	RelationalAPI relApi = RelationalAPI.getInstance();
    	DataSet ds = null;
    	Connection conn = null;
    	try {
    		conn = relApi.getConnection();
    		ds = relApi.executeQuery(selectQuery, conn);
    		if (ds != null && ds.next()) {
    			HashMap<String, String> viCredInfo = new HashMap<String, String>();
    			// Indexes are positional: 1 CRED_ID, 2 CRED_NAME, 4 USERNAME, 5 PASSWORD, 6
    			// VHOST_DNS_NAME; column 3 is skipped here but read as entityId in the full cache
    			// load.
    			String credId = ds.getValue(1).toString();
    			viCredInfo.put("credId", credId);
    			String credName = ds.getValue(2).toString();
    			viCredInfo.put("credName", credName);
    			String usrName = ds.getValue(4).toString();
    			viCredInfo.put("userName", usrName);
    			String pwd = ds.getValue(5).toString();
    			// Stored passwords are encrypted, so the returned map holds the decrypted text.
    			viCredInfo.put("password", decryptPassword(pwd));
    			String devName = ds.getValue(6).toString();
    			viCredInfo.put("deviceName", devName);
    			return viCredInfo;
    		}
    		// Null both when no row matches and when the query fails, so callers cannot tell the
    		// two apart.
    		return null;
    	}
    	catch (Exception e) {
    		HyperVLogger.printErr(4, "Exception in getHyperVCredentialFromDB method :: " + e.getMessage(), e);
    		e.printStackTrace();
    		return null;
    	}
    	finally {
    		// The dataset is closed before the connection it was read from.
    		if (ds != null) {
    			try {
    				ds.close();
    			} catch (Exception ex) {
    			}
    		}
    		if (conn != null) {
    			try {
    				conn.close();
    			} catch (Exception ex) {
    				ex.printStackTrace();
    			}
    		}
    	}
    }

    /**
     * Gets all the VI credential from DB and puts in a local map with key
     * as hostName, value as credential info map
     */
    private static Map<String, Map<String, String>> cacheAllHyperVCredentialFromDB() {
        // Any failure below is logged and an empty or partial map is returned, so the cache is
        // never null after this call.
        Map resultMap = new HashMap(15);
        SelectQuery selectQuery = new SelectQueryImpl(new Table(HYPERV_CRED_TABLE));
        Criteria criteria = new Criteria(new Column(HYPERV_CRED_TABLE, "ENTITY_ID"), (Object)new Column("VHostProps", "VHOST_ID"), 0);
        selectQuery.addJoin(new Join(HYPERV_CRED_TABLE, "VHostProps", criteria, 2));
        selectQuery.addSelectColumn(new Column(HYPERV_CRED_TABLE, "*"));
        selectQuery.addSelectColumn(new Column("VHostProps", "VHOST_DNS_NAME"));
        RelationalAPI relApi = RelationalAPI.getInstance();
        try
        {
        	// The SQL is built here only to be logged; a construction failure does not stop the
        	// query below.
        	String qry  = relApi.getSelectSQL(selectQuery);	
        	HyperVLogger.printLog( 4,"print cred query >> " +  qry  );
        }
        catch ( QueryConstructionException ex )
        {
        	HyperVLogger.printErr( 4," testing", ex );
        }
        
        DataSet ds = null;
        Connection conn = null;
        try {
            conn = relApi.getConnection();
            ds = relApi.executeQuery(selectQuery, conn);
            if (ds != null) {
            	while (ds.next()) {
            		HashMap<String, String> viCredInfo = new HashMap<String, String>();
            		String credId = ds.getValue(1).toString();
            		viCredInfo.put("credId", credId);
            		String credName = ds.getValue(2).toString();
            		viCredInfo.put("credName", credName);
            		String entityId = ds.getValue(3).toString();
            		viCredInfo.put("entityId", entityId);
            		String usrName = ds.getValue(4).toString();
            		viCredInfo.put("userName", usrName);
            		String pwd = ds.getValue(5).toString();
            		viCredInfo.put("password", decryptPassword(pwd));
            		String devName = ds.getValue(6).toString();
            		// Keys are lower-cased so lookups ignore case; a later row with the same DNS
            		// name replaces the earlier one.
            		if (devName != null)
            			resultMap.put(devName.toLowerCase(), viCredInfo);
            	}
            }
        } 
        catch (Exception e) {
        	HyperVLogger.printErr(4, "Exception in cacheAllHyperVCredentialFromDB method :: " 
        			+ e.getMessage(), e);
        	e.printStackTrace();
        } finally {
        	if (ds != null) {
            	try {
            		ds.close();
            	} catch (Exception e) {

            	}
            }
            if (conn != null) {
            	try {
            		conn.close();
            	} catch (Exception e) {

            	}
            }
        }
        return resultMap;
    }

    /**
     * Caches the given credential info in local map
     */
    public void cacheHyperVCredentialInfo(String deviceName, String credName,
            String usrName, String pwd) {
        // Builds the cache if getInstance has not run yet.
        if (devNameVsCredentialMap == null) {
            devNameVsCredentialMap = cacheAllHyperVCredentialFromDB();
        }
        Map<String, String> viCredInfo = devNameVsCredentialMap.get(deviceName.toLowerCase());
        if (viCredInfo == null) {
            viCredInfo = new HashMap<String, String>();
        }
        // Null arguments leave the existing value in place, so a partial update keeps the other
        // fields.
        if (credName != null) {
            viCredInfo.put("credName", credName);
        }
        if (usrName != null) {
            viCredInfo.put("userName", usrName);
        }
        if (pwd != null) {
            // The cache holds the plain password, matching what the DB loaders put after
            // decrypting.
            viCredInfo.put("password", pwd);
        }
        devNameVsCredentialMap.put(deviceName.toLowerCase(), viCredInfo);
    }

    /**
     * Add credential into DB and Local Map for the given HostName
     */
    public Long addHyperVCredential(String deviceName, String credName, 
    		String usrName, String pwd) throws Exception {
    	HyperVLogger.printLog(4, "CREDENTIAL INFO B4 ADDING DEVICE MAP : "+cachedDeviceNames() );
    	HyperVLogger.printLog(4, "CREDENTIAL INFO WHILE ADDING DEVICE : "+deviceName );
    	// The row is written first; the cache is updated only if the insert did not throw.
    	Long credIdObj = storeHyperVCredential(credName, usrName, pwd);
        cacheHyperVCredentialInfo(deviceName, credName, usrName, pwd);
        HyperVLogger.printLog(4, "CREDENTIAL INFO AFTER ADDING DEVICE MAP : "+cachedDeviceNames());
        return credIdObj;
    }

    /**
     * Stores the given credential info to DB
     */
    public Long storeHyperVCredential(String credName, String usrName,
                                   String pwd) throws Exception {
        DataObject dataObject = DataAccess.constructDataObject();
        Row viCredRow = new Row(HYPERV_CRED_TABLE);
        viCredRow.set("CRED_NAME", credName);
        viCredRow.set("USERNAME", usrName);
        // Only the encrypted form is written to the PASSWORD column.
        viCredRow.set("PASSWORD", encryptPassword(pwd));
        dataObject.addRow(viCredRow);
        DataAccess.add(dataObject);
        // CRED_ID is read back from the row after DataAccess.add, which fills in the generated
        // key.
        Long credIdObj = new Long(viCredRow.get("CRED_ID") + "");
        return credIdObj;
    }
    
    /**
     * Update VI credential in DB for given Input entityId
     */
    public boolean updateHyperVCredential(Long entityId, String usrName, String pwd) throws Exception {
    	boolean needToUpdate = false;
    	Criteria criteria = new Criteria(new Column(HYPERV_CRED_TABLE, "ENTITY_ID"),
    			(Object)entityId, 0);
    	DataObject dataObject = DataAccess.get(HYPERV_CRED_TABLE, criteria);
    	Iterator iter = dataObject.getRows(HYPERV_CRED_TABLE);
    	Row updateRow = null;
    	if (iter.hasNext()) {
    		updateRow = (Row) iter.next();
    		String oldUsrName = (String)updateRow.get("USERNAME");
    		// The user name changes only when both old and new values are non-null and differ.
    		if (usrName != null && oldUsrName != null 
    				&& !oldUsrName.equals(usrName)) {
    			updateRow.set("USERNAME", usrName);
    			needToUpdate = true;
    		}
    		String oldPWD= (String) updateRow.get("PASSWORD");
    		// The stored value is compared with the plain new password, so the two can differ even
    		// when the password is unchanged and it is then encrypted and rewritten.
    		if (pwd != null && oldPWD != null && !oldPWD.equals(pwd)) {
    			updateRow.set("PASSWORD", encryptPassword(pwd));
    			needToUpdate = true;
    		}
    		// The DB is written only when a field actually changed; the return value reports this.
    		if (needToUpdate) {
    			dataObject.updateRow(updateRow);
    			DataAccess.update(dataObject);
    		}
    	}
    	return needToUpdate;
    }

    /**
     * Update entityID for given credential id
     */
    public void updateHyperVCredential(String devName, Object credId, Long entityId)
    		throws Exception {
    	Criteria criteria = new Criteria(new Column(HYPERV_CRED_TABLE, "CRED_ID"), credId, 0);
    	DataObject dataObject = DataAccess.get(HYPERV_CRED_TABLE, criteria);
    	Iterator iter = dataObject.getRows(HYPERV_CRED_TABLE);
    	Row updateRow = null;
    	if (iter.hasNext()) {
    		updateRow = (Row) iter.next();
    		updateRow.set("ENTITY_ID", entityId);
    	}
    	dataObject.updateRow(updateRow);
    	DataAccess.update(dataObject);
    }

    /**
     * Changes the entityId in the credential table to the given vhostID.
     */
    public void updateHyperVCredential(String devName, Long credId) throws Exception {
        // The credential is re-pointed at whichever host currently has this DNS name.
        Long vhostID = VIEntityUtil.getVHostIDFromDNSName(devName);
        Criteria criteria = new Criteria(new Column(HYPERV_CRED_TABLE, "CRED_ID"), 
        		credId, 0);
        
        //get Credentials Information
        DataObject dObj = DataAccess.get(HYPERV_CRED_TABLE, criteria);
        
        if(dObj != null){
        	Iterator iter = dObj.getRows(HYPERV_CRED_TABLE);
        	Row updateRow = null;
        	if (iter.hasNext()) {
        		updateRow = (Row) iter.next();
        		updateRow.set("ENTITY_ID", vhostID);
        	}
        	dObj.updateRow(updateRow);
        	DataAccess.update(dObj);
        }
    }

    /**
     * Delete credential for given DeviceName From DB and local cache
     */
    public void cleanHyperVCredential(String devName) throws Exception {
        // DB first, so a failed delete leaves the cache entry in place.
        deleteHyperVCredentialFromDB(devName);
        removeCredentialFromCache(devName);
    }

    /**
     * Delete credential from DB for given DeviceName
     */
    public void deleteHyperVCredentialFromDB(String devName) throws Exception {
        // quotes are doubled so the name stays inside the SQL literal
        String safeDevName = devName == null ? null : devName.replace("'", "''");
        // The join limits the delete to credentials whose entity is a host with this DNS name.
        String delQuery = "DELETE HyperVCredential FROM " + 
        HYPERV_CRED_TABLE + " INNER JOIN VHostProps ON " +
        HYPERV_CRED_TABLE + ".ENTITY_ID=VHostProps.VHOST_ID"
                          + " WHERE VHostProps.VHOST_DNS_NAME='" + safeDevName + "';";
        NmsUtil.relapi.execute(delQuery);
    }

    /**
     * Removes the credential info of given device from local map
     */
    public void removeCredentialFromCache(String devName)
        throws Exception {
        // Throws NullPointerException if the cache was never built or devName is null.
        devNameVsCredentialMap.remove(devName.toLowerCase());
    }
    
    /**
     * On failure the input is returned as given, so the caller gets the unencrypted text.
     */
    public static String encryptPassword(String pwd) {
		OpManagerPasswordDecoder opmPWDDec = new OpManagerPasswordDecoder();
		String enPwd = pwd;
		try {
			enPwd = opmPWDDec.encrypt(pwd);
		} catch (Exception ex) {
			HyperVLogger.printErr(4, "Exception occured while encrypting password ", ex);
			ex.printStackTrace();
		}
		return enPwd;
	}	

	/**
	 * On failure the stored text is returned unchanged instead of throwing.
	 */
	public static String decryptPassword(String pwd) {
		OpManagerPasswordDecoder opmPWDDec = new OpManagerPasswordDecoder();
		String dePwd = pwd;
		try {
			dePwd = opmPWDDec.decrypt(pwd);
		} catch (Exception ex) {
			HyperVLogger.printErr(4, "Exception occured while decrypting password ", ex);
			ex.printStackTrace();
		}
		return dePwd;
	}
}
