package com.adventnet.me.opmanager.server.syslog;

import com.adventnet.ncm.devicemgmt.syslog.service.SyslogServer;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 *
 * This class is used in processing SysLog operations, like managing rules, forwarders
 * and formatting SysLog messages.
 **/
public class SysLogProcessUtil
{
	private Vector sysLogFwdDetails = null;
	private String sysLogFwdStatus = null;
	//Map from standard syslog severity codes to alarm severity codes
	private Map sevMap = null;
	private static SysLogProcessUtil handle = null;
	private Thread listenerThread = null;
	/**
	 * These labels are resolved once, when the class loads. The getter methods resolve them again
	 * on each call instead.
	 */
	static String alertseverityList[] =	{ NmsUtil.GetString("webclient.admin.syslogrules.critical"),
	 									  NmsUtil.GetString("webclient.admin.syslogrules.trouble"),
	   									  NmsUtil.GetString("webclient.admin.syslogrules.attention"),
	  									  NmsUtil.GetString("webclient.admin.syslogrules.ignoretheevent") };

	/**
	 * Keep this array in the same order and length as alertseverityList, because
	 * getSysLogAlertSeverityMap pairs the two by index.
	 */
	static String alertseverityListVal[] =	{ "Critical",
												"Trouble",
	   											"Attention",
												"Or ignore the event"};

	static String severityTypes[]  =  { NmsUtil.GetString("webclient.admin.syslogrules.emergency"),
										NmsUtil.GetString("webclient.admin.syslogrules.alert"),
										NmsUtil.GetString("webclient.admin.syslogrules.critical"),
										NmsUtil.GetString("webclient.admin.syslogrules.error"),
										NmsUtil.GetString("webclient.admin.syslogrules.warning"),
										NmsUtil.GetString("webclient.admin.syslogrules.notice"),
										NmsUtil.GetString("webclient.admin.syslogrules.information"),
										NmsUtil.GetString("webclient.admin.syslogrules.debug")};

	private SysLogProcessUtil()
	{
		setSysLogForwarderDetails();
		loadSeverityMapping();
	}

	/**
	 *
	 *	Singleton method
	 */
	public static synchronized SysLogProcessUtil getInstance()
	{
		if (handle == null)
		{
			handle = new SysLogProcessUtil();
		}
		return handle;
	}
	public static String[]getAlertSeverityList(){
		return new String[] { NmsUtil.GetString("webclient.admin.syslogrules.critical"),
							  NmsUtil.GetString("webclient.admin.syslogrules.trouble"),
							  NmsUtil.GetString("webclient.admin.syslogrules.attention"),
							  NmsUtil.GetString("webclient.admin.syslogrules.ignoretheevent")
							  };
	}

	public static String[]getAlertSeverityValList()
	{
		// Returns the shared static array, so any change a caller makes to it is seen everywhere.
		return alertseverityListVal;
	}
	public static String[]getSeverityTypes(){
		return new String[] { NmsUtil.GetString("webclient.admin.syslogrules.emergency"),
							  NmsUtil.GetString("webclient.admin.syslogrules.alert"),
							  NmsUtil.GetString("webclient.admin.syslogrules.critical"),
							  NmsUtil.GetString("webclient.admin.syslogrules.error"),
							  NmsUtil.GetString("webclient.admin.syslogrules.warning"),
							  NmsUtil.GetString("webclient.admin.syslogrules.notice"),
							  NmsUtil.GetString("webclient.admin.syslogrules.information"),
							  NmsUtil.GetString("webclient.admin.syslogrules.debug")
							  };
	}
	public static String getAlertSeverity(int alertseverity)
	{
		String severity = "";
		// Only 1 to 3 map to alarm names. Any other value, including 0 and -1, falls through to
		// the ignore choice, matching the order of alertseverityListVal.
		switch(alertseverity){
		case 1:
			severity = "Critical";
			break;
		case 2:
			severity = "Trouble";
			break;
		case 3:
			severity = "Attention";
			break;
		default:
			severity = "Or ignore the event";
		}
		return severity;


	}
	/*
	 *	Method used to get the Severity of the alert
	 *	@param - name of the severity like Critical, Notice, Trouble etc.
	 * 	@return - severity in int
	 */
	public static int getAlertSeverityinInt(String alertFromClient)
	{
		// uses SeverityInfo class
		int severity = SeverityInfo.getInstance().getValue(alertFromClient);

		// SeverityInfo returns -1 for an unknown name. That becomes 0, and getAlertSeverity turns
		// 0 back into "Or ignore the event".
		if(severity == -1)
		{
			severity = 0;
		}
		return severity;
	}

	/*
	 *	Method used to convert the severity string list into ArrayList
	 *
	 */
	public static ArrayList convertSeverityStringIntoList(String[] stringSeverityArr) {
		ArrayList arrlst=new ArrayList();

		for(int i=0;i<stringSeverityArr.length;i++){
			// A null array or a null element throws here. Upper-casing uses the default locale.
			arrlst.add(stringSeverityArr[i].toUpperCase());

		}
		return arrlst;


	}


	/**
	 * 	Converts the passed String array into comma separated String
	 * 	@param strArr - String array
	 *	@return String - comma seperated Strings (for Severities & Port)
	 */
	public String convertToString(String strArr[]) {
		StringBuffer sb = new StringBuffer();
		// Every element gets a trailing comma, including the last, so {"514","1514"} becomes
		// "514,1514,". An empty array gives "".
		for (int i = 0; i < strArr.length; i++)	{
			sb.append(strArr[i]);
			sb.append(",");
		}
		return sb.toString();
	}

	/**
	 * 	Method to get the SysLog Forwarder details from DB and
	 *	set this into the SysLogProcessUtil class.
	 *
	 */
	public void setSysLogForwarderDetails() {
		sysLogFwdDetails = SysLogDBUtil.getInstance().getSysLogForwarderDetails();
		// This passes the current field back in, so the status is read from the database only
		// while it is still null. After the first load, a reload of forwarder details keeps the
		// cached status.
		setSysLogForwardStatus(sysLogFwdStatus);
	}

	/**
	 * 	Method used to get SysLog forwarder details
	 * 	@return Vector
	 */
	public Vector getSysLogForwardDetails() {
		return sysLogFwdDetails;
	}

	/**
	 *	Method used to set SysLogForwarder status
	 * 	@param status SysLog Forwarding status; read from DB when null
	 */
	public void setSysLogForwardStatus(String status) {
		// Null means "not supplied", and the value is then taken from the database. Any non-null
		// string, including an empty one, is stored as it is.
		if (status == null)	status = SysLogDBUtil.getInstance().getSysLogForwardStatus();
		sysLogFwdStatus = status;
	}

	/**
	 *	method to return SysLog forwarding status
	 * 	@return String
	 */
	public String getSysLogForwardStatus() {
		return sysLogFwdStatus;
	}

	/**
	 * 	This method is used to convert the Syslog message into the standard syslog
	 * 	message format.
	 *
	 * @param resName Name of the Resource
	 * @return  Returns the formatted SyslogMessage
	 */
	public String convertToSysLogMsg(long time, String resName, String msg) {
		// since the facility and severity are unknown, default values are used here
		return convertToSysLogMsg(1, 5, time, resName, msg);

	}
	/**
	 * 	This method is used to convert the syslog event into the standard syslog
	 * 	message format.
	 *
	 *	@param facility
	 *	@param severity
	 *	@param time
	 *	@param resName
	 *	@param msg
	 *	@return	Returns formatted <b>SyslogMessage</b>
	 */
	public String convertToSysLogMsg(int facility, int severity, long time, String resName, String msg) {
		// Syslog PRI value: facility times 8 plus severity, so (1, 5) gives 13 and (4, 2) gives
		// 34. Severity must stay within 0..7 or it bleeds into the next facility's range.
		int priority = (facility * 8 ) + severity;
		return convertToSysLogMsg(priority, time, resName, msg);
	}

	/**
	 *	This method is used to convert the syslog message into the standard syslog
	 * 	message format.
	 * 	@param	priority  value ( Facility number multiplied with 8 and Severity no added)
	 * 	@param 	time
	 * 	@param 	resName
	 *	@param 	msg
	 * 	@return String
	 */
	public String convertToSysLogMsg(int priority, long time, String resName, String msg) {
		StringBuffer sysLogMsg = new StringBuffer();
		String spaceStr = " ";
		try	{
			// The message is laid out as "<PRI>MMM dd HH:mm:ss host msg", for example "<13>Mar 05
			// 14:02:09 router1 link down". A null resName or msg is appended as the text "null".
			sysLogMsg.append("<");
			sysLogMsg.append(priority+"");
			sysLogMsg.append(">");
			Date modDate = new Date(time);
			// The timestamp carries no year or zone and is formatted in the JVM's default locale
			// and time zone. A new formatter is built per call because SimpleDateFormat is not
			// thread-safe.
			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm:ss");
			StringBuffer timeStamp = new StringBuffer(sdf.format(modDate));
			sysLogMsg.append(timeStamp);
			sysLogMsg.append(spaceStr);
			sysLogMsg.append(resName);
			sysLogMsg.append(spaceStr);
			sysLogMsg.append(msg);
		}
		catch (Exception e) {
			// Any failure is only printed, and whatever was appended so far is still returned, so
			// a caller can receive a partial message.
			e.printStackTrace();
		}
		return sysLogMsg.toString();
	}

	/**
	 *	Method to load SysLog severity mapping into map
	 *
	*/
	private void loadSeverityMapping() {
		// Keys are syslog severity codes as strings, and values are alarm severity codes. Code "0"
		// (emergency) has no entry, so lookups for it return null. Several codes deliberately
		// share one alarm level: 3 and 4 both map to 4, and 5 and 6 both map to 6.
		sevMap = new HashMap();
		sevMap.put("1", 2);//ALERT
		sevMap.put("2", 3);//CRITICAL
		sevMap.put("3", 4);//Error
		sevMap.put("4", 4);//Warning
		sevMap.put("5", 6);//Notice
		sevMap.put("6", 6);//Information
		sevMap.put("7", 7);//DEBUG
	}

	/**
	 *	Method used to return syslog severity map
	 * 	@return Map
	 */
	public Map getSysLogSeverityMap() {
		return sevMap;
	}

	/**
	 * 	Method to getting syslog facility
	 * 	@return facility map
	 */
	public Map getSysLogFacilityMap() {
		return SysLogDBUtil.getInstance().getSysLogFacilitiesMap();
	}

	/**
	 *
	 * 	Method to getting syslog Severity Type
	 * 	@return severity map
	 */
	public Map getSysLogSeverityTypeMap() {
		Map severityMap = new LinkedHashMap();
		for(int i=0;i<severityTypes.length;i++){
			// Each label maps to itself. The insertion order follows syslog severity from
			// emergency down to debug.
			severityMap.put(severityTypes[i],severityTypes[i]);
		}
		return severityMap;
	}
	public Map getSysLogAlertSeverityMap(){
		Map alertSeverityMap = new LinkedHashMap();
		for(int i=0;i<alertseverityListVal.length;i++){
			// Pairs stored values with display labels by index. The LinkedHashMap keeps the
			// critical-to-ignore order for display.
			alertSeverityMap.put(alertseverityListVal[i],alertseverityList[i]);
		}
		return alertSeverityMap;
	}
	/*
	 *	method is help to checking the ruleName is exist or not
	 *	@param "String" name to check
	 * 	@return boolean value
	 */
	public boolean isSysLogRuleExists(String ruleName) {
		try {
			DataObject ruledo = SysLogDBUtil.getInstance().CheckForRuleNames(ruleName);
			// A null DataObject would throw here and be reported as "not found" by the catch
			// below.
			if(ruledo.isEmpty()) {
				return false;
			}
			else {
				return true;

			}
		}
		catch(Exception ee)	{
			ee.printStackTrace();
			return false;
		}
	}

	/*******************
	 *	Deletes the rule with the given name
	 *	@param ruleName  is the name of the rule to delete
 	 *******************/
	public boolean deleteSysLogRule(String ruleName) {
 		try {
			if(ruleName == null || ruleName.trim().equals("")) return false;
			return SysLogDBUtil.getInstance().deleteSysLogRule(ruleName);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Method used to add a new SysLog Rule
	 * @param requestParames Map of request variables
	 * @return boolean . 'True' on success
	 */
	public boolean addSysLogRule(Map requestParames) {
		SysLogObject ruleObj=new SysLogObject();
		ruleObj.setRuleName((String)requestParames.get("ruleName"));
		ruleObj.setDescription((String)requestParames.get("description"));
		//set fid id
		String facilityname=((String)requestParames.get("facilityName"));
		Map syslogfacilitiesMap= SysLogDBUtil.getInstance().getFacilities();
		// The facility ID is the map key, stored as a string.
		ruleObj.setFacilityID(getKeyForValue(syslogfacilitiesMap, facilityname));

		String[] severityArray=((String[])requestParames.get("severityList"));


		// A missing "severityList" throws a NullPointerException here.
		ruleObj.setSeverityList(convertSeverityStringIntoList(severityArray));
		ruleObj.setMatchString((String)requestParames.get("matchString"));
		// An unknown or missing severity name becomes 0, which means ignore the event.
		ruleObj.setAlertSeverity(getAlertSeverityinInt(((String)requestParames.get("alertSeverity"))));
		ruleObj.setAlarmMessage((String)requestParames.get("alarmMessage"));

		Integer consecutiveTime = (Integer)requestParames.get("consecutiveTime");
		if(consecutiveTime != null) {
			ruleObj.setConsecutiveTime(consecutiveTime);
		}

		Integer timeInterval = (Integer)requestParames.get("timeInterval");
		if(timeInterval != null) {
			ruleObj.setTimeInterval(timeInterval);
		}

		Boolean isRearmSelected = (Boolean)requestParames.get("isRearmSelected");
		if((isRearmSelected != null) && isRearmSelected)  {
			String rearmFacilityName = ((String)requestParames.get("rearmFacilityName"));
			ruleObj.setRearmFacilityID(getKeyForValue(syslogfacilitiesMap, rearmFacilityName));

			// When re-arm is selected, "rearmSeverityList" must be present, or the conversion
			// throws.
			String[] rearmSeverityArray = ((String[])requestParames.get("rearmSeverityList"));
			ruleObj.setRearmSeverityList(convertSeverityStringIntoList(rearmSeverityArray));

			ruleObj.setRearmMatchString((String)requestParames.get("rearmMatchString"));
		}

		// The rule is written to the table first, so the in-memory list receives an object that
		// already carries its database ID.
		Long ruleid = SysLogDBUtil.getInstance().addSysLogRuleIntoTable(ruleObj);
		ruleObj.setRuleID(ruleid);
		// This always returns true. A failure only shows up if one of the calls above throws.
		SysLogDBUtil.getInstance().addSysLogObjectIntoList(ruleObj);
		return true;
	}

	/**
	 * Method used to update existing SysLog Rule
	 * @param requestParames Map of request variables
	 * @return boolean . 'True' on success
	 */
	public boolean updateSysLogRule(Map requestParames) {
		String ruleName = (String)requestParames.get("ruleName");
		long ruleId = getRuleId(ruleName);
		if(ruleId == -1) return false;
		SysLogObject ruleObj=new SysLogObject();
		// The rule object is built from the request only. Fields that are absent stay at their
		// SysLogObject defaults and are not read from the stored rule.
		updateRuleObject(requestParames, ruleObj);
		ruleObj.setRuleID(ruleId);
		boolean updated = SysLogDBUtil.getInstance().updateSysLogRuleIntoTable(ruleId, ruleObj);
		if(updated) {
			// The in-memory list is refreshed only after the table update succeeds.
			SysLogDBUtil.getInstance().addSysLogObjectIntoList(ruleObj);
			return true;
		}
		return false;
	}

	/**
	 * method for set the values into the SysLog object.(SysLogObject)
	 * @param requestParames Map of request variables
	 * @param ruleObj SysLogObject obj is updated with values in this method
	 */
	private void updateRuleObject(Map requestParames,SysLogObject ruleObj) {
		String ruleName = (String)requestParames.get("ruleName");
		if(ruleName != null) {
			ruleObj.setRuleName(ruleName);
		}
		String description = (String)requestParames.get("description");
		if(description != null) {
			ruleObj.setDescription(description);
		}

		//set fid id
		String facilityname = ((String)requestParames.get("facilityName"));
		Map syslogfacilitiesMap = SysLogDBUtil.getInstance().getFacilities();
		if(facilityname != null) {
			ruleObj.setFacilityID(getKeyForValue(syslogfacilitiesMap, facilityname));
		}

		String[] severityArray = ((String[])requestParames.get("severityList"));
		if(severityArray != null) {
			ruleObj.setSeverityList(convertSeverityStringIntoList(severityArray));
		}

		String matchString = (String)requestParames.get("matchString");
		if(matchString != null) {
			ruleObj.setMatchString(matchString);
		}
		String alertSeverity = (String)requestParames.get("alertSeverity");
		if(alertSeverity != null) {
			ruleObj.setAlertSeverity(getAlertSeverityinInt(alertSeverity));
		}
		String alarmMessage = (String)requestParames.get("alarmMessage");
		if(alarmMessage != null) {
			ruleObj.setAlarmMessage(alarmMessage);
		}

		Integer consecutiveTime = (Integer)requestParames.get("consecutiveTime");
		// The time interval is taken only together with a consecutive count. Without a count, the
		// consecutive time is reset to 0 and the interval is left unset.
		if(consecutiveTime != null) {
			ruleObj.setConsecutiveTime(consecutiveTime);

			ruleObj.setTimeInterval((Integer)requestParames.get("timeInterval"));
		}
		else {
			ruleObj.setConsecutiveTime(0);
		}

		Boolean isRearmSelected = (Boolean)requestParames.get("isRearmSelected");
        if((isRearmSelected != null) && isRearmSelected)  {
			String rearmFacilityName = ((String)requestParames.get("rearmFacilityName"));
			ruleObj.setRearmFacilityID(getKeyForValue(syslogfacilitiesMap, rearmFacilityName));

			String[] rearmSeverityArray = ((String[])requestParames.get("rearmSeverityList"));
			ruleObj.setRearmSeverityList(convertSeverityStringIntoList(rearmSeverityArray));

			String rearmMatchString = (String)requestParames.get("rearmMatchString");
			if(rearmMatchString != null) {
				ruleObj.setRearmMatchString(rearmMatchString);
			}
		}
	}

	public Map viewSysLogRule(String ruleName) throws DataAccessException {
		DataObject ruleDO = SysLogDBUtil.getInstance().getSysLogRuleObject(ruleName);
		if(ruleDO != null) {
			Map sysLogMap = new HashMap();

			Row ruleRow = ruleDO.getRow("SYSLOGRULESLIST");
			if(ruleRow != null) {
				sysLogMap.put("ruleName",(String)ruleRow.get("RULENAME"));
				sysLogMap.put("description",(String)ruleRow.get("DESCRIPTION"));
				// A null FACILITYID or ALERTSEVERITY throws here. The facilities map is keyed by
				// the ID as a string.
				int facilityId = ((Integer)ruleRow.get("FACILITYID")).intValue();
				Map syslogfacilitiesMap= SysLogDBUtil.getInstance().getFacilities();
				sysLogMap.put("facilityName", (String)syslogfacilitiesMap.get(facilityId+""));
				sysLogMap.put("matchString",(String)ruleRow.get("MATCHSTRING"));
				sysLogMap.put("alertSeverity",getAlertSeverity(((Integer)ruleRow.get("ALERTSEVERITY")).intValue()));
				sysLogMap.put("alarmMessage",(String)ruleRow.get("ALARMMESSAGE"));
				StringBuilder selSeverities = new StringBuilder();
				setRuleSeverities(selSeverities,ruleRow);
				sysLogMap.put("selSeverities", selSeverities.toString());

				Row reArmRow = ruleDO.getRow("SYSLOGREARMRULES");
				if(reArmRow != null) {
					int rearmFacilityId = ((Integer)reArmRow.get("REARMFACILITYID")).intValue();
					sysLogMap.put("rearmFacilityName", (String)syslogfacilitiesMap.get(rearmFacilityId+""));
					sysLogMap.put("rearmMatchString",(String)reArmRow.get("REARMMATCHSTRING"));
					StringBuilder selRearmSeverities = new StringBuilder();
					setRearmSeverities(selRearmSeverities, reArmRow);
					sysLogMap.put("selRearmSeverities", selRearmSeverities.toString());
				}

				Row advanceRow =ruleDO.getRow("SYSLOGADVANCERULES");
				if(advanceRow != null) {
					// Concatenation turns a null column into the text "null".
					sysLogMap.put("consecutiveTime", advanceRow.get("CONSECUTIVETIME")+"");
					sysLogMap.put("timeInterval", advanceRow.get("TIMEINTERVAL")+"");
				}

				return sysLogMap;
			}
		}
		return null;
	}

	public Long getRuleId(String ruleName) {
		long ruleId = -1;
		try	{
			DataObject ruleDO = SysLogDBUtil.getInstance().CheckForRuleNames(ruleName);
			// -1 is the "not found" value, and it is also returned when the lookup throws.
			// updateSysLogRule relies on it.
			if(!(ruleDO == null || ruleDO.isEmpty())) {
				ruleId = (Long)ruleDO.getFirstValue("SYSLOGRULESLIST","RULEID");
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return ruleId;
	}

 	public String getKeyForValue(Map syslogfacilitiesMap,String facilityname) {
		Set ref=syslogfacilitiesMap.keySet();
		for (Iterator it = ref.iterator(); it.hasNext();) {
		    String o = it.next().toString();
		    Object value=syslogfacilitiesMap.get(o);
		    // This compares map values with equals, so the facility name must match exactly. An
		    // unmatched or null name falls back to key "0". A null value stored in the map would
		    // throw.
		    if(value.equals(facilityname))
		    {
		    	return o;
		    }
		}
		return "0";
	}

	void setRuleSeverities(StringBuilder selSeverities,Row ruleRow){
		String spliter = ",";
	    // Each flag column must be non-null, or unboxing throws. Names are joined with trailing
	    // commas, except that Debug has none, so the output can end with a comma. Information is
	    // listed before Notice.
	    if((Boolean)ruleRow.get("EMERGENCY")) {
			selSeverities.append("Emergency");
			selSeverities.append(spliter);
		}

	    if((Boolean)ruleRow.get("ALERT")) {
			selSeverities.append("Alert");
			selSeverities.append(spliter);
		}
	    if((Boolean)ruleRow.get("CRITICAL")) {
			selSeverities.append("Critical");
			selSeverities.append(spliter);
		}
	    if((Boolean)ruleRow.get("ERROR")) {
			selSeverities.append("Error");
			selSeverities.append(spliter);
		}
	    if((Boolean)ruleRow.get("WARNING")) {
			selSeverities.append("Warning");
			selSeverities.append(spliter);
		}
	    if((Boolean)ruleRow.get("INFORMATION")) {
			selSeverities.append("Information");
			selSeverities.append(spliter);
		}
	    if((Boolean)ruleRow.get("NOTICE")) {
			selSeverities.append("Notice");
			selSeverities.append(spliter);
        }
	    if((Boolean)ruleRow.get("DEBUG")) {
		 	selSeverities.append("Debug");
        }
	}

	void setRearmSeverities(StringBuilder selRearmSeverities,Row ruleRow){
		String spliter = ",";
	    if((Boolean)ruleRow.get("REARMEMERGENCY")) {
			selRearmSeverities.append("Emergency");
			selRearmSeverities.append(spliter);
		}

	    if((Boolean)ruleRow.get("REARMALERT")) {
			selRearmSeverities.append("Alert");
			selRearmSeverities.append(spliter);
		}
	    if((Boolean)ruleRow.get("REARMCRITICAL")) {
			selRearmSeverities.append("Critical");
			selRearmSeverities.append(spliter);
		}
	    if((Boolean)ruleRow.get("REARMERROR")) {
			selRearmSeverities.append("Error");
			selRearmSeverities.append(spliter);
		}
	    if((Boolean)ruleRow.get("REARMWARNING")) {
			selRearmSeverities.append("Warning");
			selRearmSeverities.append(spliter);
		}
	    if((Boolean)ruleRow.get("REARMINFORMATION")) {
			selRearmSeverities.append("Information");
			selRearmSeverities.append(spliter);
		}
	    if((Boolean)ruleRow.get("REARMNOTICE")) {
			selRearmSeverities.append("Notice");
			selRearmSeverities.append(spliter);
        }
	 	if((Boolean)ruleRow.get("REARMDEBUG")) {
		 	selRearmSeverities.append("Debug");
        }
	}

	/**
	 * Method used to configure the port for listener.
	 * @param portStr to be Configured
	 * @return String(Port-status)
	 */
	public String setSysLogPort(String portStr[]) {
		// The ports are stored first, and forwarder details are reloaded, before the listener is
		// asked for the port status.
		SysLogDBUtil.getInstance().addSysLogPortInDB(portStr);
		setSysLogForwarderDetails();
		return SysLogListener.getInstance().checkForPortStatus(portStr, true);
	}

	/**
	 * Starts the syslog listener at server start on the ports stored for it. Its reader thread
	 * starts once a port is bound, so a later call after a port was set starts it then.
	 */
	public synchronized void startSysLogListener() {
		SysLogListener listener = SysLogListener.getInstance();
		String status = listener.checkForPortStatus(SysLogDBUtil.getInstance().getSysLogPort(), false);
		NmsLogMgr.OPMMISC.log("SysLogProcessUtil: syslog listener ports: " + status, 1);
		if (listenerThread == null && !SyslogServer.portVsChannel.isEmpty()) {
			listenerThread = new Thread(listener, "SysLogListener");
			listenerThread.setDaemon(true);
			listenerThread.start();
		}
	}

	/**
	 * method used to return the Port numbers that are assigned to syslogListener
	 * @return String comma separated ports
	 */
	public String getSysLogPort() {
		return convertToString(SysLogDBUtil.getInstance().getSysLogPort());
	}

	/**
	 * Method getFlowRate - getter method for Flow rate of syslogListener
	 * @return String flow rate
	 */
	public String getFlowRate() {
		return SysLogListener.getInstance().getSysLogFlowRate();
	}

	/**
	 * Method to return a Map contains Syslog forwarder details
	 * @return Map
	 */
	public Map listSysLogForwarders() {
		Vector syslogFwdList = SysLogDBUtil.getInstance().getSysLogForwardUIDetails();
		// This goes through the singleton rather than this instance, so it reads the shared cached
		// status.
		String status = SysLogProcessUtil.getInstance().getSysLogForwardStatus();
		Map syslogFwdMap = new HashMap();
		syslogFwdMap.put("forwarders", syslogFwdList);
		syslogFwdMap.put("status", status);
		return syslogFwdMap;
	}

	/**
	 * Method for start SysLog Forwarder
	 * @return boolean . 'True' on success
	 */
	public boolean startSyslogForwarder() {
		return SysLogDBUtil.getInstance().changeForwardStatus("true");
	}

	/**
	 * Method for Stop SysLog Forwarder
	 * @return boolean . 'True' on success
	 */
	public boolean stopSyslogForwarder() {
		return SysLogDBUtil.getInstance().changeForwardStatus("false");
	}

	/**
	 * Method used to add new SysLog forwarder
	 * @param destHost Host of forwarder
	 * @param destPort destination Port
	 * @return boolean . 'True' on success
	 */
	public boolean addSysLogForwarder(String destHost,Integer destPort) {
		// A null destPort becomes the text "null", and parseLong then throws a
		// NumberFormatException.
		return SysLogDBUtil.getInstance().addSysLogForward(destHost,Long.parseLong(destPort+""));
	}

	/**
	 * Method used to delete SysLog forwarder
	 * @param destHost Host of forwarder
	 * @param destPort destination Port
 	 * @return boolean . 'True' on success
	 */
	public boolean deleteSysLogForwarder(String destHost,Integer destPort) {
		return SysLogDBUtil.getInstance().deleteSysLogForward(destHost,Long.parseLong(destPort+""));
	}

	/**
	 * Method used to update SysLog Forwarder
	 * @param prevDestHost current host of the forwarder
	 * @param prevDestPot current port of the forwarder
	 * @param newDestHost new host of the forwarder
	 * @param newDestPort new port of the forwarder
	 * @return boolean . 'True' on success
	 */
	public boolean updateSysLogForwarder(String prevDestHost ,int prevDestPot ,String newDestHost ,int newDestPort) {
		Properties props = new Properties();
		// Properties.setProperty throws on a null host, because Hashtable rejects null values.
		props.setProperty("destHost", newDestHost );
		props.setProperty("destPort",newDestPort+"");
		props.setProperty("editDestHost",prevDestHost);
		props.setProperty("editDestPort",prevDestPot+"");
		return  SysLogDBUtil.getInstance().updateSysLogForward(props);
	}
}
