package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.alertdb.AlertFilterAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.server.recurring.RecurringDBUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class NotificationHandler 
{

	private TopoAPI topoAPI = null;
	private PollAPI pollAPI = null;
	private AlertAPI alertAPI = null;
	private static NotificationHandler notificationHandler;
    private AlertFilterAPI alertFilterAPI = null;
    
    private static int psToGetAssociatedAgent;
    private static int psToCheckProfile;
    private static int psToCheckProfileName;
    private static int psToGetAutoCreatedProfileName;
    
    Map auditOperations = OpManagerServerUtil.auditOperations;
    
	/**
	 * The audit entry is written in finally, so it is recorded on success and failure alike, with
	 * level 3 for success and 1 for failure. If the cache removal throws after the row delete, the
	 * row stays deleted but false is returned and a failure is audited.
	 */
	public boolean deleteAssociatedProfile(long profileId, String deviceName)
    {
		boolean flag = false;
    	String desc = null;
    	Properties auditProps = new Properties();
		// Concatenating "" turns a missing operation id into the string "null" instead of
		// throwing.
		auditProps.put("OPERATIONID", (Object)auditOperations.get("webclient.audit.removenotification")+"");
		auditProps.put("TIME", System.currentTimeMillis()+"");
		auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName)+"");
    	
        try {
        	
        	DataObject data = getAssociatedProfileDO(profileId,deviceName);
        	Row row = data.getRow("ProfileAssociation");
        	Long assocId = ((Long) row.get("ID")).longValue();
        	DataAccess.delete(row);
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
	 * Returns null when the fetch throws.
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
	
	public DataObject getAssociatedProfileDO(long profileID,String deviceName){
		
		 try {
			 	// The profile id is compared as a string built from the long.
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
     * True when at least one association row matches the device and profile.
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
     * Returns 0 both when the name is unknown and when the query fails.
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

    /**
     * The trailing % lets the bound name act as a prefix pattern. An error or no match yields an
     * empty list, never null.
     */
    public List<String> getAutoCreatedProfileNames(String profileName) {
    	
    	PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(psToGetAutoCreatedProfileName);
    	ResultSet rs = null;
    	List<String> toRet = new ArrayList<String>();
    	
    	try {
    		
    		PreparedStatement preparedStmt = ps.getPreparedStatement();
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
	 * Column 1 fills deviceNames and column 2 fills deviceDisplayNames, so the two vectors stay
	 * aligned by index. On error neither key is present.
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
    
	public void updateTimeWindowToProfile(Row row,Properties timeWindowProps) throws DataAccessException{

		String startTime = timeWindowProps.getProperty("startTime");
		String endTime = timeWindowProps.getProperty("endTime");

		row.set("ID",timeWindowProps.get("id"));

		// Same whole-day defaults as associateNotificationTimeWindow. This method updates the row
		// in place without touching the cache.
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
	
	public void associateTimeWindowToProfile(DataObject dataObj, Properties timeWindowProps) throws DataAccessException{

		String startTime = timeWindowProps.getProperty("startTime");
		String endTime = timeWindowProps.getProperty("endTime");

		Row row = new Row("NotificationTimeWindow");
		row.set("ID",timeWindowProps.get("id"));

		// Same whole-day defaults. The row is only added to dataObj, and the caller must persist
		// it.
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
	 * The window row's ID is the association id, which is the key getTimeWindowDO(long) reads
	 * back. The cache is marked with true only after DataAccess.add succeeds.
	 */
	public boolean associateNotificationTimeWindow(long profileAssociationId,long profileId,
			Properties notifTimeWindowProps) throws Exception{

		String startTime = notifTimeWindowProps.getProperty("startTime");
		String endTime = notifTimeWindowProps.getProperty("endTime");
		DataObject data = DataAccess.constructDataObject();
		Row row = new Row("NotificationTimeWindow");
		row.set("ID",new Long(profileAssociationId));

		// An empty or missing start or end widens the window to the whole day, 00:00 to 23:59.
		row.set("STARTTIME",(startTime!=null && !startTime.equals(""))?startTime:"00:00");
		row.set("ENDTIME",(endTime!=null && !endTime.equals(""))?endTime:"23:59");

		// selectedDays must hold at least 7 entries, Sunday first, so index i matches
		// Calendar.DAY_OF_WEEK i+1. A missing array throws to the caller.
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
		RecurringDBUtil.getInstance().updateTimeWindow(profileAssociationId, true);

		return true;
	}
    
	/**
	 * Returns 0 when no association row exists and -1 when the query fails. The first result
	 * column is taken as the association id. Parameters are bound device name first, then profile
	 * id, the same as in checkProfile.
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
    		// Long.parseLong throws for a non-numeric id, which ends in a null return. Only the
    		// first matching row is read.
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
	 * Deletes only associations whose criteria is named GLOBAL, together with those criteria rows,
	 * in one update.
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
	 * Deletes the ProfileCriteria rows joined to the profile but leaves the ProfileAssociation
	 * rows in place. A non-numeric id or a failed update returns false.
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
	 * Both 0 and -1 mean no usable association, so null is returned.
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
	 * The row is deleted before the recurring cache is told the window is gone (false). A missing
	 * association is only logged.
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
	 * criteriaId is passed on as the profile id of the lookup. False means no window row or a
	 * failed lookup.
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
	 * An unknown association (0) or a failed lookup (-1) both allow the action.
	 */
	public boolean doesTimeWindowAllowAction(long profileId,String deviceName){
		
		long profileAssociationId = getProfileAssociationId(profileId,deviceName);
		if(profileAssociationId != 0 && profileAssociationId != -1) {
			return doesTimeWindowAllowAction(profileAssociationId);
		}
		return true;
	}
	
    /**
     * A missing or empty time window means no restriction, so the action is allowed. An exception
     * here denies it.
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
     * Returns false when today is not a selected day, and true only when now lies strictly between
     * today's start at hh:mm:00.000 and end at hh:mm:59.999. For 09:00-17:30 the window runs from
     * 09:00:00.000 to 17:30:59.999. Any parse or cast failure also returns false.
     */
    public boolean doesTimeWindowAllowAction(Row row){

    	boolean result = false;
    	try{
	    	Calendar startCal = Calendar.getInstance();
	    	// day-of-week columns follow the first three columns of the row
	    	if(!((Boolean)row.getOriginalValue(startCal.get(Calendar.DAY_OF_WEEK)+3)).booleanValue()) {
	    		 return result;
	    	}
	
	    	String startTime = (String)row.get("STARTTIME");
	    	String endTime = (String)row.get("ENDTIME");
	    	
	    	// Times must be "H:MM" or "HH:MM". Without a colon, indexOf gives -1, substring
	    	// throws, and the catch returns false.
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
	    	// Because the end carries 59.999 seconds, equal start and end minutes still take this
	    	// branch. Only an end minute earlier than the start minute, as in 22:00-06:00, reaches
	    	// the next-day branch.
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
     * This also clears the static instance along with the API references.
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
}
