/*
 * Filter action that records an alert as a web alarm row for each user and pushes a sound notice
 * to those users' open browser sessions. runAction gathers the configured users plus every member
 * of the configured roles and moves users who already muted this entity into a separate list. It
 * then deletes the old rows for the entity and creates a fresh row for each user, carrying over
 * the mute flag. A prepared statement registered once in the static initializer maps an alert
 * entity to its managed object id and source. Other public methods delete or mute rows for one
 * user or for all users.
 */
package com.adventnet.me.opmanager.server.eventdb;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.me.opmanager.server.FilterAction;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.server.pns.PNSProvider;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.json.JSONObject;

public class WebAlarm extends FilterAction {    
    private String soundFile = "";
    /**
     * Set only through setProperties as Long arrays; runAction iterates both, so both must be set
     * before it runs.
     */
    private Long[] userIds;
    private Long[] roleIds;
    private long profileID;
    private LogUser notificationLogs = LogMgr.getLogUser("NOTIFLOGS");

    /**
     * Id of the statement registered in initialize; createWebAlarm fetches it from the pool and
     * returns it on each call.
     */
    private static int pSIDGetMOIDSource;
    static{
    	initialize();
    }
   
    private static void initialize(){
    	PureServerUtils.getDatabaseName();
    	// Joins the alert with its source managed object by name; the single parameter is the
    	// alert entity.
    	String sqlStrGetMOIDSource = new String("select mo.moid,a.source from ManagedObject mo, Alert a where a.entity=? and mo.name=a.source;");
    	pSIDGetMOIDSource = NmsUtil.relapi.getPreparedStatementID(sqlStrGetMOIDSource);
    	
    }
    
    public static final String ADMINISTRATOR_USERS = "-1";
    public static final String OPERATOR_USERS = "-2";
    public static final String GUEST_USERS = "-3";
    
    public Alert runAction(Alert alt) {
		try {
			isErrorLogged = false;
			long pID = profileID;
			String entityName = alt.getEntity();
			ArrayList<Long> uIDS = new ArrayList<>();
			ArrayList<Long> mUIDs = new ArrayList<>();
			// Role members are appended after the users selected directly, and the list is not
			// deduplicated.
			uIDS.addAll(Arrays.asList(userIds));
			for(long roleId : roleIds) {
				uIDS.addAll(ITOMAAAUtil.getUserIdsForRole(Long.valueOf(roleId)));
			}
			// Must run before clearOldEntries, because it reads the MUTE rows that clearing
			// deletes, so the mute state can carry over to the new rows.
			checkMutedAlarms(entityName, uIDS, mUIDs);
			clearOldEntries(uIDS, entityName, pID);
			Properties prop = getSoundFileProps(entityName);
			// For NFA alarms the entity-to-object lookup is skipped, and each user is filtered by
			// showWebAlarmForNFAAlert on the source.
			boolean isNFAAlert = NetFlowExtendedUtil.getInstance()
					.isAlarmFromNFA((String) (String) alt.getProperties().get("ALARMCODE"));
			int i;
			for (i = 0; i < uIDS.size(); i++) {
				if (!isNFAAlert || NetFlowExtendedUtil.getInstance()
						.showWebAlarmForNFAAlert(alt.getProperties().getProperty("source"), uIDS.get(i).longValue())) {
					createWebAlarm(uIDS.get(i), entityName, pID, false, prop, isNFAAlert);
				}
			}
			// Users who had muted the entity get a new row with MUTE true and receive no push.
			for (int k = 0; k < mUIDs.size(); k++) {
				if (!isNFAAlert || NetFlowExtendedUtil.getInstance()
						.showWebAlarmForNFAAlert(alt.getProperties().getProperty("source"), mUIDs.get(k).longValue())) {
					createWebAlarm(mUIDs.get(k), entityName, pID, true, prop, isNFAAlert);
				}
			}

		} catch (Exception ex) {
        	notificationLogs.log(NmsUtil.GetString("Exception occured while executing Web Alarm action. Please verify the settings for the same:")+ex, 1);
			addErrorLog(alt,ex);
			ex.printStackTrace();
        }
        return alt;
    }
    
    /**
     * Deletes the entity's rows that belong either to this profile or to any listed user:
     * (PROFILEID = pID AND ENTITY) OR (USERID IN uIDS AND ENTITY). Returns false after logging if
     * the delete throws.
     */
    public boolean clearOldEntries(List<Long> uIDS, String entityName, long pID){
    	try {
	        Criteria entityCr = new Criteria(new Column("WebAlarms","ENTITY"),entityName,QueryConstants.EQUAL);	        
	        Criteria cr = new Criteria(new Column("WebAlarms","PROFILEID"),new Long(pID),QueryConstants.EQUAL);
	        cr = cr.and(entityCr);
	        
	        Criteria cr1 = new Criteria(new Column("WebAlarms","USERID"),uIDS.toArray(new Long[uIDS.size()]),QueryConstants.IN);
	        cr1 = cr1.and(entityCr);
	        
	        cr = cr.or(cr1);	        
	        DataAccess.delete(cr);	        
    	} catch(Exception ex) {
        	notificationLogs.log(NmsUtil.GetString("Exception occured while clearing Web Alarm old entries. Please verify the settings for the same:")+ex, 1);
        	ex.printStackTrace();
    		return false;
    	}
        return true;
    }
    
    /**
     * Builds one WebAlarms row, looks up the object id and source unless the alarm is NFA, and
     * pushes the sound notice to each live session of this user unless muted. Only then does it
     * store the row. Returns false after logging on any exception; finally closes the result set
     * and returns the pooled statement.
     */
    private boolean createWebAlarm(Long userId, String entityName, long pID, boolean mute, Properties prop, boolean isNFAAlert) {
    	PreparedStatementWrapper psw = NmsUtil.relapi.fetchPreparedStatement(pSIDGetMOIDSource);
    	ResultSet rs=null;
        String source="";
    	try {
            DataObject data = DataAccess.constructDataObject();
            Row row = new Row("WebAlarms");
            row.set("USERID",userId);
            row.set("ENTITY",entityName);
            row.set("PROFILEID", new Long(pID));
			row.set("MUTE", Boolean.valueOf(mute));
			if (!isNFAAlert) {
				PreparedStatement preparedStmt = psw.getPreparedStatement();
				preparedStmt.setString(1, entityName);
				rs = NmsUtil.relapi.executeQuery(preparedStmt);
				// Only the first match is used; with none, MOID stays unset and source stays
				// empty.
				if(rs.next()){
					row.set("MOID", new Long(rs.getLong(1)));
					source=rs.getString(2);
				}
			}

			// Each websocket session carries its HTTP session under httpSession. A muted alarm
			// skips every session.
			for (Object sess : PNSProvider.getAllSessions().values()) {
				Session session = (Session) sess;
				HttpSession httpSession = (HttpSession) session.getUserProperties().get("httpSession");
              	if (!((String) httpSession.getAttribute("userId")).equals(userId.toString()) || mute) {
					continue;
				}
				// Customer sessions get the notice only when the alarm source is in their
				// bvSourceVec; NFA alerts skip this check.
				if(!isNFAAlert && httpSession.getAttribute("isCustomer") != null && "true".equals(httpSession.getAttribute("isCustomer"))) {
					Vector bvSourceVec = (Vector) httpSession.getAttribute("bvSourceVec"); 
					if(!bvSourceVec.contains(source)) {
						continue;
					}
				}
				Properties notifObj = new Properties();
				// The payload is the sound properties under playSoundForWebAlarm, converted to
				// JSON.
				notifObj.put("playSoundForWebAlarm",prop);
				JSONObject dataObj = APIUtil.getInstance().propertiesToJSONObject(notifObj);
				PNSProvider.sendToSession(session, dataObj.toString());
			}
            // The row is stored after the pushes, so an exception during a push leaves no row.
            data.addRow(row);
            DataAccess.update(data);
        } catch(Exception ex) {
        	notificationLogs.log(NmsUtil.GetString("Exception occured while executing createWebAlarm. Please verify the settings for the same:")+ex, 1);
        	ex.printStackTrace();
        	addErrorLog(source,entityName,ex);
        	return false;
	}finally{
		// Errors while closing are swallowed and do not change the return value.
		try{
				if(rs!=null){
					rs.close();
				}
				if(psw!=null){
					NmsUtil.relapi.returnPreparedStatement(psw);
				}
			}catch(Exception ee){
				
			}
		
	}
        return true;
    }
    
    /**
     * Moves users that already have a muted row for the entity from uIDS into mUIDS, changing both
     * lists in place. On failure, the lists stay as filled so far.
     */
    public void checkMutedAlarms(String entity,List<Long> uIDS, List<Long> mUIDS) {
    	try {
    		DataObject dObj = DataAccess.get("WebAlarms", new Criteria(new Column("WebAlarms","USERID"),uIDS.toArray(new Long[uIDS.size()]),QueryConstants.IN).and(new Criteria(new Column("WebAlarms","ENTITY"),entity,QueryConstants.EQUAL)).and(new Criteria(new Column("WebAlarms","MUTE"), Boolean.valueOf(true), QueryConstants.EQUAL)));
    		Iterator it = dObj.getRows("WebAlarms");
    		while(it.hasNext()) {
    			Row row = (Row) it.next();
    			mUIDS.add((Long) row.get("USERID"));
    		}
    		uIDS.removeAll(mUIDS);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    
    /**
     * A userId of "all" drops the user filter and deletes the entity's rows for everyone; each
     * entity is deleted in its own call.
     */
    public void deleteWebAlarmEntries(String userId, ArrayList entityNames){
        try{
            for(int i =0; i<entityNames.size(); i++){
              Criteria cr = new Criteria(new Column("WebAlarms","ENTITY"),entityNames.get(i),QueryConstants.EQUAL);
    	      if (!"all".equals(userId))
    		      cr = cr.and(new Column("WebAlarms","USERID"),userId,QueryConstants.EQUAL);
    	      DataAccess.delete(cr);
            }
        }catch(Exception ex){
        	notificationLogs.log(NmsUtil.GetString("Exception occured while executing deleteWebAlarmEntries. Please verify the settings for the same:")+ex, 1);
        	ex.printStackTrace();
        }
    }
    
    /**
     * Selects rows the same way as deleteWebAlarmEntries but sets MUTE true, so checkMutedAlarms
     * later routes these users to muted rows.
     */
    public void muteWebAlarms(String userId, ArrayList entityNames){
        try{
            for(int i =0; i<entityNames.size(); i++){
              Criteria cr = new Criteria(new Column("WebAlarms","ENTITY"),entityNames.get(i),QueryConstants.EQUAL);
    	      if (!"all".equals(userId))
    		      cr = cr.and(new Column("WebAlarms","USERID"),userId,QueryConstants.EQUAL);
            UpdateQueryImpl muteWebAlarm = new UpdateQueryImpl("WebAlarms");
            muteWebAlarm.setUpdateColumn("MUTE", true);
            muteWebAlarm.setCriteria(cr);
            DataAccess.update(muteWebAlarm);
            }
        }catch(Exception ex){
        	notificationLogs.log(NmsUtil.GetString("Exception occured while executing muteWebAlarms. Please verify the settings for the same:")+ex, 1);
        	ex.printStackTrace();
        }
    }   	

    /**
     * The user and role ids are stored as Long arrays and profileID as a string, matching the
     * casts and parse in setProperties.
     */
    public Properties getProperties() {
        Properties p =new Properties();
        p.put("soundFile",soundFile);
        p.put("selUserIds", userIds);
        p.put("selRoleIds", roleIds);
        p.put("profileID",profileID+"");
        p.put("name",profileName);
        return p;
    }
    /**
     * The key type sets the inherited name, while name sets profileName. A failed cast or parse is
     * printed and only that key is skipped, leaving the earlier value.
     */
    public void setProperties(Properties p) {
        Enumeration e =p.propertyNames();
        while(e.hasMoreElements()) {
            String nam=(String)e.nextElement();
            try {
	            if (nam.equals("soundFile"))
	                soundFile = (String)p.get(nam);
                else if (nam.equals("selUserIds"))
                    userIds                      = (Long[])p.get(nam);
                else if (nam.equals("selRoleIds"))
                	roleIds                      = (Long[])p.get(nam);
	            else if (nam.equals("profileID"))
	                profileID                      = Long.parseLong((String)p.get(nam));
	            else if (nam.equals("type"))
                    name         = (String) p.get(nam);
	            else if (nam.equals("name"))
	                profileName                      = (String)p.get(nam);      
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * The sound path is relative to PureUtils.rootDir. When the configured file is absent but the
     * default exists, the default path is used; if neither exists, the configured path is kept.
     */
    private Properties getSoundFileProps(String entityName) {
    	Properties prop = new Properties();
        try {
	        prop.put("entity", entityName);
            prop.put("soundFile", soundFile);
            File file = new File(PureUtils.rootDir + soundFile);
            File defaultSoundFile = new File(PureUtils.rootDir + FileConstants.DEFAULTSOUND_FILE);

            if (!file.exists() && defaultSoundFile.exists()) {
            	notificationLogs.log("The soundfile "+soundFile+ " specified doesn't exists. So alerting with default sound file", 1);
                prop.put("soundFile", FileConstants.DEFAULTSOUND_FILE);
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
        return prop;
    }
}
