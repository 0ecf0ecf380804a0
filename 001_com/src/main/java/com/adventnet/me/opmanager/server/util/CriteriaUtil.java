/*
 * Caches notification-rule lookups read from the CriteriaOptions table and answers whether an
 * incoming alarm matches a notification criterion. Construction registers three pooled prepared
 * statements and then loads every row into criteriaProp, a map from task to a map of alarm code to
 * rule id. The same loads fill ruleIdProp, a reverse map from rule id to alarm code that
 * getAlarmCode reads. checkRuleAndNotify chooses the matching style by task type: it parses the
 * alarm code string, then compares the result with the lists that CriteriaDBUtil returns for one
 * criteria id. The other helpers build per-device rule maps, report NT-service alarm codes that
 * have more than one rule, map selected days, and pick a localized description for a criteria.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.availability.AvailabilityReportConstants;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class CriteriaUtil 
{

    /**
     * Lazily created shared instance that getInstance returns; the constructor is public, so other
     * instances can also exist.
     */
    private static CriteriaUtil criteriaUtil = null;
    /**
     * Task name to a nested Properties of alarm code to rule id (as a string), built by
     * getRulesList and replaced as a whole by updateRules.
     */
    private Properties criteriaProp = null;
    /**
     * Rule id to alarm code, filled by every rule-loading method except getAllNTRulesList and
     * getDuplicatesInCriteriaOptions; entries are added or overwritten and never removed, so a
     * later load adds to what earlier loads put here.
     */
    private Properties ruleIdProp = new Properties();
    
    /**
     * Ids of statements registered with NmsUtil.relapi in initialize; they are static, so each new
     * instance registers again and overwrites them.
     */
    private static int prepareStmtForGetAllServicesForAlarmCodeFromDev;
    private static int prepareStmtForGetAllServicesForAlarmCode;
    private static int prepareStmtToGetDuplicatedServices;
    
    
	    public CriteriaUtil()
	    {
	    	// initialize runs first so the statement ids exist before any method fetches them; the
	    	// full rule cache is loaded right after.
	    	initialize();
	    	criteriaProp = (Properties) getRulesList();
	    }
	    
	    /**
	     * Synchronized so that two threads making the first call cannot both see null and build
	     * two instances.
	     */
	    public static synchronized CriteriaUtil getInstance()
	    {
	        if(criteriaUtil == null)
	            criteriaUtil = new CriteriaUtil();
	        return criteriaUtil;
	    }
	    
	    
  /**
   * Registers SQL once and keeps only the returned ids; callers later fetch a wrapper by id and
   * must hand it back with returnPreparedStatement.
   */
  private void initialize() {
    	// Joins the NT service rows of one device (bound by its moid) to their definitions, and
    	// keeps only NTSERVICES criteria whose alarm code equals the definition id written as
    	// text.
    	String sqlStringForGetAllServicesForAlarmCodeFromDev="select co.RULEID,co.TASK,co.ALARMCODE from CriteriaOptions co,NTServices nts,ntServicesDefinition ntd where ntd.ID=nts.ntServiceID and co.ALARMCODE=(CAST(ntd.ID AS VARCHAR)) and co.task ='NTSERVICES' and nts.deviceMoid=?";
		prepareStmtForGetAllServicesForAlarmCodeFromDev=NmsUtil.relapi.getPreparedStatementID(sqlStringForGetAllServicesForAlarmCodeFromDev);
		
    	String sqlStringForGetAllServicesForAlarmCode="select RULEID,TASK,ALARMCODE from CriteriaOptions where task ='NTSERVICES'";
		prepareStmtForGetAllServicesForAlarmCode=NmsUtil.relapi.getPreparedStatementID(sqlStringForGetAllServicesForAlarmCode);
		
    	// Selects every NTSERVICES alarm code that occurs more than once, ordered by alarm code
    	// and then by rule id from highest to lowest.
    	String sqlStringToGetDuplicatedServices="select ALARMCODE,RULEID FROM CriteriaOptions co WHERE co.task='NTSERVICES' and co.ALARMCODE in (select alarmcode FROM CriteriaOptions where task='NTSERVICES' group by alarmcode,task having count(*)>1) order by alarmcode,ruleid desc";
		prepareStmtToGetDuplicatedServices=NmsUtil.relapi.getPreparedStatementID(sqlStringToGetDuplicatedServices);
	}
	    
    
    /**
     * Rebuilds the task map from the database; because ruleIdProp is only added to, rule ids that
     * were deleted still resolve through getAlarmCode.
     */
    public void updateRules()
    {
    	criteriaProp = getRulesList();
    }
    
	    /**
	     * Reads every CriteriaOptions row into a new task map; on any SQL error the stack trace is
	     * printed and the rows read so far are returned.
	     */
	    public Properties getRulesList()
	    {
	       Statement stmt = null;
	       ResultSet rs = null;
		   Properties retProp = new Properties();
	    	try
	        {
	    		stmt = NmsUtil.relapi.getConnectionPool().getConnection().createStatement();
				String query = "select RULEID,TASK,ALARMCODE from CriteriaOptions";
				rs = stmt.executeQuery(query);
				Properties p = null;
				// Groups rows by TASK; for example rows (5, STATUSPOLL, A) and (9, STATUSPOLL, B)
				// give {STATUSPOLL={A=5, B=9}}, and a repeated alarm code within one task keeps
				// the rule id of the last row read.
				while (rs.next())
				{
					p = (Properties)retProp.get(rs.getString("TASK"));
					if (p == null)
					{
						p = new Properties();
						retProp.put(rs.getString("TASK"), p);
					}
					p = (Properties)retProp.get(rs.getString("TASK"));
					// The rule id is read as a long and then turned into a string, so lookups
					// through getRuleID return decimal text such as "5".
					p.put(rs.getString("ALARMCODE"), rs.getLong("RULEID") +"");
					// Fills the reverse map as a side effect, which makes getAlarmCode work after
					// this load.
					ruleIdProp.setProperty(rs.getLong("RULEID") +"", rs.getString("ALARMCODE"));
					retProp.put(rs.getString("TASK"), p);
				}
	        }
	    	catch (Exception e)
	    	{
	          e.printStackTrace();
	        }
	        finally
	        {
	            try
	            {
                    if(stmt != null){
                       stmt.close();
                    }
                    if(rs != null){
                       rs.close();
                    }
	            }
	            catch(Exception e)
	            {
	            }
	        }       
	    	return retProp;
	    }

	    /*This method returns rules with alarmcode based on Services Monitor.
	     * */
	    public Properties getServiceRulesList(String devName)
	    {
	       PreparedStatement stmt = null;
	       ResultSet rs = null;
	       // Joins on alarm code equal to the managed object type for the services whose target
	       // name equals devName; the result has the same task to alarm code to rule id shape as
	       // getRulesList.
	       String query = "select co.RULEID,co.TASK,co.ALARMCODE from CriteriaOptions co,InetService inet,ManagedObject mo where inet.name=mo.name and co.ALARMCODE=mo.type and inet.targetname=?";
		   Properties retProp = new Properties();
	    	try
	        {
	    		stmt = NmsUtil.relapi.getConnectionPool().getConnection().prepareStatement(query);
	    		stmt.setString(1, devName);
	    		rs = stmt.executeQuery();
	    		Properties p = null;
				while (rs.next())
				{
					p = (Properties)retProp.get(rs.getString("TASK"));
					if (p == null)
					{
						p = new Properties();
						retProp.put(rs.getString("TASK"), p);
					}
					// Same key and value order as getRulesList, unlike getNTRulesList, which keys
					// its inner map by rule id.
					p.put(rs.getString("ALARMCODE"), rs.getLong("RULEID") +"");
					ruleIdProp.setProperty(rs.getLong("RULEID") +"", rs.getString("ALARMCODE"));
					retProp.put(rs.getString("TASK"), p);
				}
	        }
	    	catch (Exception e)
	    	{
	          e.printStackTrace();
	        }
	        finally
	        {
	            try
	            {
                    if(stmt != null){
                       stmt.close();
                    }
                    if(rs != null){
                       rs.close();
                    }
	            }
	            catch(Exception e)
	            {
	                e.printStackTrace();
	            }
	        }       
	    	return retProp;
	    }
	    
		/**
		 * <p>
		 * get all services (for a particular device) name along with the ruleId as a Properties object<br>
		 * key  :-> ruleId, value :-> alarmCode (servicename)
		 * @param String devName
		 * @return a Properties object
		 */
	    public Properties getNTRulesList(String devName)
	    {
	       ResultSet rs = null;
	       // The pooled statement is fetched before the try, and the finally block hands it back
	       // whether the query succeeds or fails.
	       PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetAllServicesForAlarmCodeFromDev);
		   Properties retProp = new Properties();
		   
		   // The device name is mapped to its managed object id through MODBUtil, and that id is
		   // bound as the only query parameter.
		   long devMoid = MODBUtil.getInstance().getMoID(devName);
		   
		   try {
			   PreparedStatement preparedStmt=ps.getPreparedStatement();
			   preparedStmt.setLong(1, devMoid);
			   
			   rs = NmsUtil.relapi.executeQuery(preparedStmt); 
	    		Properties p = null;
	    		String ruleID="", task="", alarmCode="";
				while (rs.next())
				{
					ruleID=rs.getString("RULEID");
					task=rs.getString("TASK");
					alarmCode=rs.getString("ALARMCODE");
					
					p = (Properties)retProp.get(task);
					if (p == null)
					{
						p = new Properties();
						retProp.put(task, p);
					}
					// Here the inner map is rule id to alarm code, the reverse of the getRulesList
					// layout, so getNTRulesList(task, devName) gives back rule ids as keys.
					p.put(ruleID, alarmCode);
					ruleIdProp.setProperty(ruleID, alarmCode);
					retProp.put(task, p);
				}
	       } catch(Exception e) {
	          e.printStackTrace();
	       }finally {
			   if(rs != null) {
				   try {
					   rs.close();
				   } catch (Exception e) {}
			   }
			   NmsUtil.relapi.returnPreparedStatement(ps);
		   }
	    	return retProp;
	    }
	    
	    /**
		 * <p>
		 * get all services name regardless to any devices along with the ruleId as a Properties object<br>
		 * key  :-> ruleId, value :-> alarmCode (servicename)
		 * @return a Properties object
		 */
	    public Properties getAllNTRulesList()
	    {
	       ResultSet rs = null;
	       // Runs with no parameters and fills a flat map of rule id to alarm code with no task
	       // level, since the query already limits rows to NTSERVICES.
	       PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetAllServicesForAlarmCode);
		   Properties retProp = new Properties();
		   
		   try {
			   PreparedStatement preparedStmt=ps.getPreparedStatement();
			   
			   rs = NmsUtil.relapi.executeQuery(preparedStmt); 
	    		String ruleID="", alarmCode="";
				while (rs.next())
				{
					ruleID=rs.getString("RULEID");
					alarmCode=rs.getString("ALARMCODE");
					retProp.put(ruleID, alarmCode);
				}
	       } catch(Exception e) {
	          e.printStackTrace();
	       }finally {
			   if(rs != null) {
				   try {
					   rs.close();
				   } catch (Exception e) {}
			   }
			   NmsUtil.relapi.returnPreparedStatement(ps);
		   }
	    	return retProp;
	    }
	    
		/**
		 * <p>
		 * Method to get the duplicated servicename from CriteriaOptions Table.<br>
		 * @return Map with service name as key and the list of rule-id as value.
		 */
	    public Map<String,ArrayList<String>> getDuplicatesInCriteriaOptions()
	    {
	       ResultSet rs = null;
	       // Builds a map from alarm code to the rule ids of its duplicate rows; the query order
	       // keeps each list from highest to lowest id, for example {Spooler=[7, 3]}.
	       PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetDuplicatedServices);
		   Map<String,ArrayList<String>> toRet = new HashMap<String,ArrayList<String>>(); 
		   
		   try {
			   PreparedStatement preparedStmt=ps.getPreparedStatement();
			   
			   rs = NmsUtil.relapi.executeQuery(preparedStmt); 
	    		String  alarmCode="",ruleID="";
				while (rs.next())
				{
					alarmCode=rs.getString("ALARMCODE");
					ruleID=rs.getString("RULEID");
					
					ArrayList<String> alarVsRulesList=toRet.get(alarmCode);
					if(alarVsRulesList==null){
						alarVsRulesList=new ArrayList<String>();
					}
					alarVsRulesList.add(ruleID);
					// The put runs on every row, so a list that was just created is stored, and
					// putting an existing list again changes nothing.
					toRet.put(alarmCode, alarVsRulesList);
					
				}
	       } catch(Exception e) {
	          e.printStackTrace();
	       }finally {
			   if(rs != null) {
				   try {
					   rs.close();
				   } catch (Exception e) {}
			   }
			   NmsUtil.relapi.returnPreparedStatement(ps);
		   }
	    	return toRet;
	    }


	    /**
	     * Reads only from the reverse map, so it returns null until a load has seen this rule id.
	     */
	    public String getAlarmCode(String ruleid)
	    {
	    	return ruleIdProp.getProperty(ruleid);
	    }
	    
	    /**
	     * Returns the cached alarm code to rule id map for one task, or null when no row had that
	     * task at the last load.
	     */
	    public Properties getRulesList(String task)
	    {
	    	return (Properties)criteriaProp.get(task);
	    }

	    /**
	     * Runs the device query on each call instead of using the cache, and returns the map for
	     * one task, or null when the device has none.
	     */
	    public Properties getServiceRulesList(String task, String devName)
	    {
	       Properties criteriaServProp = (Properties) getServiceRulesList(devName);
	    	return (Properties)criteriaServProp.get(task);
	    }

	    /**
	     * Also queries on each call; the returned map is keyed by rule id, as built in
	     * getNTRulesList(String).
	     */
	    public Properties getNTRulesList(String task, String devName)
	    {
	       Properties criteriaNTProp = (Properties) getNTRulesList(devName);
	    	return (Properties)criteriaNTProp.get(task);
	    }
	    
	    /**
	     * Precondition: the task must have had at least one row at the last load, or p is null and
	     * the next call throws; a missing alarm code gives null.
	     */
	    public String getRuleID(String alarmCode, String task)
	    {
	        Properties p =(Properties) criteriaProp.get(task);
	        return p.getProperty(alarmCode);
	    }
	    
	    /**
	     * Delegates straight to CriteriaDBUtil; nothing about the criteria is cached here.
	     */
	    public  Properties getCriteria(long criteriaID)
	    {
	         return CriteriaDBUtil.getInstance().getCriteria(criteriaID);
	    }

	    /**
	     * Splits ac on commas, whatever seperator is, and pulls one part out of each token as the
	     * seperator decides.
	     */
	    public Vector getAlarmCodeAsVector(String ac,String seperator)
	    {
	        Vector v = new Vector();
	        StringTokenizer stk = new StringTokenizer(ac,",");
	        while(stk.hasMoreElements())
	        {
	            String tempStr = (String)stk.nextElement();
	            if(tempStr.equals("")){
	                continue;
	            }
	            else if(seperator.equals("=")){
	                // Keeps the text before the first '=', so "cpu=80,mem=90" gives [cpu, mem]; a
	                // token without '=' makes substring throw.
	                v.addElement(tempStr.substring(0,tempStr.indexOf(seperator)));
	            }else if(seperator.equals("Trap-")){
	                // Skips the five characters of "Trap-" after its last occurrence, so
	                // "dev_Trap-linkDown" gives linkDown.
	                v.addElement(tempStr.substring(tempStr.lastIndexOf(seperator)+5,tempStr.length()));
	            }else if(ac.startsWith("WINNT-SERVICE") || ac.startsWith("SERVICE")){
	                v.addElement(tempStr.substring(tempStr.indexOf(seperator)+1,tempStr.length()));
	            }else{
	                // Default branch keeps the text after the last separator, so "dev1_CPU" with
	                // "_" gives CPU; a token without the separator comes back whole, because -1 +
	                // 1 is 0.
	                v.addElement(tempStr.substring(tempStr.lastIndexOf(seperator)+1,tempStr.length()));
	            }
	        }
	        return v;
	    }
	    
	    /**
	     * Looks up the STATUSPOLL rule id for the alarm code and tests whether the rule string
	     * contains it as a substring; a missing rule id makes contains throw.
	     */
	    public boolean checkStatusPollAndNotify(String alarmCode, String rule)
	    {
	        boolean flag = false;
	        String type = "STATUSPOLL";
	        String ruleId = getRuleID(alarmCode,type);
	        if(rule.contains(ruleId))
	        {
	            flag = true;
	        }
	        return flag;
	    }

		/**
		 * Returns true at the first event type that matches the entity; a null vector or no match
		 * gives false.
		 */
		public boolean checkVirtualDeviceRuleAndNotify(String alertEntity,
				Vector eventTypeVec) {
			if (eventTypeVec == null) 
			{
				return Boolean.FALSE;
			}
			int count = eventTypeVec.size();
			for (int i = 0; i < count; i++) 
			{
				// Elements are turned to text with toString, so Integer and String entries compare
				// the same way.
				String eventType = (String) eventTypeVec.get(i).toString();
				if(eventType.equals("2"))
				{
					if(alertEntity.equals("VMware"))
					{
						return Boolean.TRUE;
					}
				}
				else if(eventType.equals("1"))
				{
					// Needs both the text THRESHOLD and one of the three listed names somewhere in
					// alertEntity; for example "VMware_THRESHOLD" matches type "1", while type "2"
					// needs alertEntity to equal the name exactly.
					if ((alertEntity.indexOf("THRESHOLD") != -1)
							&& ((alertEntity.indexOf("VMware") != -1)
									|| (alertEntity.indexOf("HyperV") != -1) || (alertEntity
									.indexOf("Xen") != -1))) 
					{
							return Boolean.TRUE;
					}
				}
			}
			return Boolean.FALSE;
		}

	    /**
	     * Checks whether alarm code ac is covered by the criteria with the given id, using a
	     * lookup chosen by type; unknown types return false, and any exception (bad id, missing
	     * rule, bad substring) is printed and the flag so far is returned.
	     */
	    public boolean checkRuleAndNotify(String type,String ac,String criteriaID)
	    {
	        boolean flag = false;
	        try
	        {
	            if(type.equals("SERVICES"))
	            {
	                // The criteria id is parsed as a long here, and the rule ids stored for the
	                // criteria are loaded under ServiceRuleList.
	                Vector servVec = CriteriaDBUtil.getInstance().getServicesList(CriteriaDBUtil.getInstance().getServicesListDO(Long.parseLong(criteriaID),"ServiceRuleList"),"ServiceRuleList");
                    // Alarm code parts are turned into rule ids through the cached task map, and
                    // the first one found in the stored list gives true.
                    Vector v = getAlarmCodeAsVector(ac,"_");
                    Enumeration en = v.elements();
                    while(en.hasMoreElements())
                    {
                        String alarmCode = (String)en.nextElement();
	        	        String ruleId = getRuleID(alarmCode,type);
                        if(ruleId!=null && servVec.contains(ruleId))
                        {
                            flag = true;
                            break;
                        }
                    }
	            }
	            else if(type.equals("PRINTERMONITOR"))
	            {
	                Vector servVec = CriteriaDBUtil.getInstance().getServicesList(CriteriaDBUtil.getInstance().getServicesListDO(Integer.parseInt(criteriaID),"PrinterRuleList"),"PrinterRuleList");
                    Vector v = getAlarmCodeAsVector(ac,"_");
                    Enumeration en = v.elements();
                    while(en.hasMoreElements())
                    {
                        String alarmCode = (String)en.nextElement();
	        	        String ruleId = getRuleID(alarmCode,type);
                        if(ruleId!=null && servVec.contains(ruleId))
                        {
                            flag = true;
                            break;
                        }
                    }
	            }
	            else if(type.equals("UPSMONITOR"))
	            {
	                Vector servVec = CriteriaDBUtil.getInstance().getServicesList(CriteriaDBUtil.getInstance().getServicesListDO(Integer.parseInt(criteriaID),"UPSRuleList"),"UPSRuleList");
                    Vector v = getAlarmCodeAsVector(ac,"_");
                    Enumeration en = v.elements();
                    while(en.hasMoreElements())
                    {
                        String alarmCode = (String)en.nextElement();
	        	        String ruleId = getRuleID(alarmCode,type);
                        if(ruleId!=null && servVec.contains(ruleId))
                        {
                            flag = true;
                            break;
                        }
                    }
	            }
	            else if(type.equals("INTF"))
	            {
	                // For interfaces the stored list is compared directly with the text after the
	                // last underscore of ac, with no rule id lookup.
	                Vector intfVec = CriteriaDBUtil.getInstance().getIntfList(CriteriaDBUtil.getInstance().getDataObject("InterfaceRuleList","CRITERIAID",Long.parseLong(criteriaID)));
	                String intf = ac.substring(ac.lastIndexOf("_")+1,ac.length());

	                
	                if(intfVec.contains(intf))
	                {
	                    flag = true;
	                }
	            }
	            else if(type.equals("PROCESSMONITOR"))
	            {
	                Vector processMonitorVec = CriteriaDBUtil.getInstance().getProcessMonitorList(CriteriaDBUtil.getInstance().getDataObject("ProcessMonitorRuleList","CRITERIAID",Long.parseLong(criteriaID)));
	                // The suffix is trimmed before the compare, which the INTF branch does not do.
	                String processMonitor = ac.substring(ac.lastIndexOf("_")+1,ac.length()).trim();

	                
	                if(processMonitorVec.contains(processMonitor))
	                {
	                    flag = true;
	                }
	            }
	            else if(type.equals("SCRIPTMONITOR"))
	            {
	                Vector scriptMonitorVec = CriteriaDBUtil.getInstance().getScriptMonitorList(CriteriaDBUtil.getInstance().getDataObject("ScriptMonitorRuleList","CRITERIAID",Long.parseLong(criteriaID)));
	                String scriptMonitor = ac.substring(ac.lastIndexOf("_")+1,ac.length()).trim();
	                if(scriptMonitorVec.contains(scriptMonitor))
	                {
	                    flag = true;
	                }
	            }

	            else if(type.equals("FILEMONITOR") || type.equals("FOLDERMONITOR"))
	            {
	                Vector fileMonitorVec = CriteriaDBUtil.getInstance().getFileMonitorsList(CriteriaDBUtil.getInstance().getDataObject("FileMonitorRuleList","CRITERIAID",Long.parseLong(criteriaID)));
	                String fileMonitor = ac.substring(ac.lastIndexOf("_")+1,ac.length()).trim();

	                
	                if(fileMonitorVec.contains(fileMonitor))
	                {
	                    flag = true;
	                }
	            }
	            
	            else if(type.equals("NTSERVICES"))
	            {
	                // Same rule id matching as SERVICES, but against the NTSERVICES part of the
	                // cache and the NTServiceRuleList rows.
	                Vector servVec = CriteriaDBUtil.getInstance().getServicesList(CriteriaDBUtil.getInstance().getServicesListDO(Long.parseLong(criteriaID),"NTServiceRuleList"),"NTServiceRuleList");
                    Vector v = getAlarmCodeAsVector(ac,"_");
                    Enumeration en = v.elements();
                    while(en.hasMoreElements())
                    {
                        String alarmCode = (String)en.nextElement();
	        	        String ruleId = getRuleID(alarmCode,type);
                        if(ruleId!=null && servVec.contains(ruleId))
                        {
                            flag = true;
                            break;
                        }
                    }
	            }
	            else if(type.equals("ADSERVICE"))
	            {
	                // These branches compare the stored rule entries directly with the parsed
	                // parts of ac; blank entries are skipped so they can never match.
	                String[] rules = CriteriaDBUtil.getInstance().getRuleList(CriteriaDBUtil.getInstance().getDataObject("ADServiceRuleList","CRITERIAID",Long.parseLong(criteriaID)),"ADServiceRuleList");

	                Vector v = getAlarmCodeAsVector(ac,"_");
	                for(int i=0; i<rules.length; i++)
	                {
	                    if(!rules[i].equals("") && v.contains(rules[i]))
	                    {
	                        flag = true;
	                        break;
	                    }
	                }	                
	            }
	            
	            else if(type.equals("ADMONITOR"))
	            {
	                String[] rules = CriteriaDBUtil.getInstance().getRuleList(CriteriaDBUtil.getInstance().getDataObject("ADMonitorRuleList","CRITERIAID",Long.parseLong(criteriaID)),"ADMonitorRuleList");
	                Vector v = getAlarmCodeAsVector(ac,"_");
	                for(int i=0; i<rules.length; i++)
	                {
	                    if(!rules[i].equals("") && v.contains(rules[i]))
	                    {
	                        flag = true;
	                        break;
	                    }
	                }	                
	            }
	            
	            else if(type.equals("EXCHANGESERVICE"))
	            {
	                String[] rules = CriteriaDBUtil.getInstance().getRuleList(CriteriaDBUtil.getInstance().getDataObject("ExchangeServiceRuleList","CRITERIAID",Long.parseLong(criteriaID)),"ExchangeServiceRuleList");
	                Vector v = getAlarmCodeAsVector(ac,"_");
	                for(int i=0; i<rules.length; i++)
	                {
	                    if(!rules[i].equals("") && v.contains(rules[i]))
	                    {
	                        flag = true;
	                        break;
	                    }
	                }	                
	            }
	            
	            else if(type.equals("EXCHANGEMONITOR"))
	            {
	                String[] rules = CriteriaDBUtil.getInstance().getRuleList(CriteriaDBUtil.getInstance().getDataObject("ExchangeMonitorRuleList","CRITERIAID",Long.parseLong(criteriaID)),"ExchangeMonitorRuleList");
	                Vector v = getAlarmCodeAsVector(ac,"_");
	                for(int i=0; i<rules.length; i++)
	                {
	                    if(!rules[i].equals("") && v.contains(rules[i]))
	                    {
	                        flag = true;
	                        break;
	                    }
	                }	                
	            }
	            
	            else if(type.equals("MSSQLSERVICE"))
	            {
	                String[] rules = CriteriaDBUtil.getInstance().getRuleList(CriteriaDBUtil.getInstance().getDataObject("MSSQLServiceRuleList","CRITERIAID",Long.parseLong(criteriaID)),"MSSQLServiceRuleList");
	                Vector v = getAlarmCodeAsVector(ac,"_");
	                for(int i=0; i<rules.length; i++)
	                {
	                	if(!rules[i].equals("") && v.contains(rules[i]))
	                	{
	                		flag = true;
	                		break;
	                	}
	                }	                
	            }
	            
	            else if(type.equals("MSSQLMONITOR"))
	            {
	                String[] rules = CriteriaDBUtil.getInstance().getRuleList(CriteriaDBUtil.getInstance().getDataObject("MSSQLMonitorRuleList","CRITERIAID",Long.parseLong(criteriaID)),"MSSQLMonitorRuleList");
	                Vector v = getAlarmCodeAsVector(ac,"_");
	                for(int i=0; i<rules.length; i++)
	                {
	                    if(!rules[i].equals("") && v.contains(rules[i]))
	                    {
	                        flag = true;
	                        break;
	                    }
	                }	                
	            }

	            
	            else if(type.equals("EVENTLOG"))
	            {
	                // Event log rules are matched by rule id: each parsed part is turned into an
	                // EVENTLOG rule id and looked up in the stored vector.
	                Vector rules = CriteriaDBUtil.getInstance().getRuleListVec(CriteriaDBUtil.getInstance().getDataObject("EventLogRuleList","CRITERIAID",Long.parseLong(criteriaID)),"EventLogRuleList");
	                Vector v = getAlarmCodeAsVector(ac,"_");
                    Enumeration en = v.elements();
                    while(en.hasMoreElements())
                    {
                        String alarmCode = (String)en.nextElement();
	        	        String ruleId = getRuleID(alarmCode,type);
                        if(ruleId!=null && rules.contains(ruleId))
                        {
                            flag = true;
                            break;
                        }
                    }
	            }
	            else if(type.equals("SYSLOG"))
	            {
	                Vector rules = CriteriaDBUtil.getInstance().getRuleListVec(CriteriaDBUtil.getInstance().getDataObject("SysLogNotifyRuleList","CRITERIAID",Long.parseLong(criteriaID)),"SysLogNotifyRuleList");
	                // Syslog compares the trimmed text after the last underscore directly with the
	                // stored rule list.
	                String rule = ac.substring(ac.lastIndexOf("_")+1,ac.length()).trim();                

	                if(rules.contains(rule))
	                {
	                    flag = true;
	                }
	            }
	            
	            else if(type.equals("THRESHOLD"))
	            {
	                Vector intfVec = CriteriaDBUtil.getInstance().getMonitorsList(CriteriaDBUtil.getInstance().getDataObject("ThresholdRuleList","CRITERIAID",Long.parseLong(criteriaID)));
	                // Threshold and URL take everything after the first underscore, so
	                // "dev_cpu_load" gives cpu_load, unlike the last-underscore rule used above.
	                String intf = ac.substring(ac.indexOf("_")+1,ac.length());

	                
	                if(intfVec.contains(intf))
	                {
	                    flag = true;
	                }
	            }

                else if(type.equals("URL"))
                {
                    Vector urlVec = CriteriaDBUtil.getInstance().getURLRuleList(CriteriaDBUtil.getInstance().getDataObject("URLRuleList","CRITERIAID",Long.parseLong(criteriaID)));
                    String url = ac.substring(ac.indexOf("_")+1,ac.length());

                    
                    if(urlVec.contains(url))
                    {
                        flag = true;
                    }
                }
                else if(type.equals("IPSLAMONITOR"))
                {
                	Vector ipslaVec = CriteriaDBUtil.getInstance().getIPSLARuleList(CriteriaDBUtil.getInstance().getDataObject("IPSLAMonitorRuleList", "CRITERIAID",Long.parseLong(criteriaID)));
                	// Takes the text between the first and last underscore, so "dev_42_rtt" gives
                	// 42; with only one underscore the begin index passes the end, substring
                	// throws, and the catch returns false.
                	String ipslaId = ac.substring(ac.indexOf("_") + 1, ac.lastIndexOf("_"));
                			
                	if(ipslaVec.contains(ipslaId))
                	{
                		flag=true;
                	}
                }
	            else if(type.equals("TRAP"))
	            {
	                String[] traps = CriteriaDBUtil.getInstance().getTrapNameList(CriteriaDBUtil.getInstance().getDataObject("TrapRuleList","CRITERIAID",Long.parseLong(criteriaID)));
	                // Each token of ac becomes the text after its last "Trap-", and any stored
	                // trap name equal to one of them gives true.
	                Vector v = getAlarmCodeAsVector(ac,"Trap-");
	                ac.substring(ac.indexOf("Trap-")+5);
	                for(int i=0; i<traps.length; i++)
	                {
	                    if(v.contains(traps[i]))
	                    {
	                        flag = true;
	                        break;
	                    }
	                }	                
	            }
	        }
	        catch(Exception e)
	        {
	            e.printStackTrace();
	        }
	        return flag;
	    }

		/**
		 * Returns one Boolean per entry of DAYS_VALUES, in the same order, true where that value
		 * is found in daysSelected; checkStrInArray gives -1 when the value is absent.
		 */
		public Boolean[] getDaysArr(String[] daysSelected) {
			Boolean[] newArray = new Boolean[AvailabilityReportConstants.DAYS_VALUES.length];

			for (int i = 0; i < AvailabilityReportConstants.DAYS_VALUES.length; i++) {
				newArray[i] = (OpManagerUtil.getInstance().checkStrInArray(daysSelected, AvailabilityReportConstants.DAYS_VALUES[i]) != -1);
			}
			return newArray;
		}
		
	    /**
	     * Picks the first flag in the fixed order below whose value is "true" and returns its
	     * localized text, or the not-available text if none is set.
	     */
	    public String getCriteriaDescription(Properties prop) {

		String criteriaDesc = NmsUtil.GetString("webclient.general.notavailable");

		// Each checked key must be present up to the first "true" one, since getProperty returns
		// null for a missing key and equals on it throws.
		if (prop.getProperty("devicemissespolls").equals("true")) {
			criteriaDesc = NmsUtil.GetString("webclient.notifprofile.criteriaDesc.devicemissespolls");
		}
		 else if (prop.getProperty("INTF").equals("true")) {
			 criteriaDesc = NmsUtil.GetString("webclient.notifprofile.criteriaDesc.intfhasproblems");
		}
		 else if (prop.getProperty("SERVICE").equals("true")) {
			 criteriaDesc = NmsUtil.GetString("webclient.notifprofile.criteriaDesc.servicedown");
		}
		 else if (prop.getProperty("WINSERVICE").equals("true")) {
			 criteriaDesc = NmsUtil.GetString("webclient.notifprofile.criteriaDesc.winservicedown");
		}
		 else if (prop.getProperty("TRAP").equals("true")) {
			 criteriaDesc = NmsUtil.GetString("webclient.notifprofile.criteriaDesc.trapreceived");
		}
		 else if (prop.getProperty("THRESHOLD").equals("true")) {
			 criteriaDesc = NmsUtil.GetString("webclient.notifprofile.criteriaDesc.threshold");
		}
		 else if (prop.getProperty("URL").equals("true")) {
			 criteriaDesc = NmsUtil.GetString("webclient.notifprofile.criteriaDesc.urldown");
		}
		 else if (prop.getProperty("PROCESSMONITOR").equals("true")) {
			 criteriaDesc = NmsUtil.GetString("webclient.notifprofile.criteriaDesc.processdown");
		}
		 else if (prop.getProperty("EVENTLOG").equals("true")) {
			 criteriaDesc = NmsUtil.GetString("webclient.notifprofile.criteriaDesc.eventloggeneratesalarm");
		}
		 else if (prop.getProperty("SYSLOG").equals("true")) {
			 criteriaDesc = NmsUtil.GetString("webclient.notifprofile.criteriaDesc.sysloggeneratesalarm");
		}
		 else if (prop.getProperty("EXCHANGEMONITOR").equals("true")) {
			 criteriaDesc = NmsUtil.GetString("webclient.notifprofile.criteriaDesc.exchangedown");
		}
		 else if (prop.getProperty("ADMONITOR").equals("true")) {
			 criteriaDesc = NmsUtil.GetString("webclient.notifprofile.criteriaDesc.addown");
		}
		 else if (prop.getProperty("MSSQLMONITOR").equals("true")) {
			 criteriaDesc = NmsUtil.GetString("webclient.notifprofile.criteriaDesc.mssqldown");
		}
		 else if (prop.getProperty("SCRIPTMONITOR").equals("true")) {
			 criteriaDesc = NmsUtil.GetString("webclient.notifprofile.criteriaDesc.scriptmondown");
		}
		 else if (prop.getProperty("FILEMONITOR").equals("true")) {
			 criteriaDesc = NmsUtil.GetString("webclient.notifprofile.criteriaDesc.filemonitor");
		}
		 else if (prop.getProperty("FOLDERMONITOR").equals("true")) {
			 criteriaDesc = NmsUtil.GetString("webclient.notifprofile.criteriaDesc.foldermonitor");
		}
		 else if (prop.getProperty("VIRTUALDEVICEMONITOR").equals("true")) {
			 criteriaDesc = NmsUtil.GetString("webclient.notifprofile.criteriaDesc.virtualdevice");
		}
		 else if (prop.getProperty("PRINTERMONITOR").equals("true")) {
			 criteriaDesc = NmsUtil.GetString("webclient.notifprofile.criteriaDesc.printermonitor");
		}
		 else if (prop.getProperty("CLEAR").equals("true")) {
			 criteriaDesc = NmsUtil.GetString("webclient.notifprofile.criteriaDesc.clearalarm");
		}
		else if (prop.getProperty("HARDWAREMONITOR").equals("true")) {
			criteriaDesc = NmsUtil.GetString("webclient.admin.notification.criteria.hardwaremonitor");
		}
		return criteriaDesc;
	}

        /**
         * Unlike checkStatusPollAndNotify, this needs exact equality between the HARDWAREMONITOR
         * rule id and rule; an alarm code without such a rule gives null and the equals call
         * throws.
         */
        public boolean checkHardwareAndNotify(String alarmCode, String rule) {
		boolean flag = false;
		String type = "HARDWAREMONITOR";
		String ruleId = getRuleID(alarmCode, type);
		if(ruleId.equals(rule)){
			flag=true;
		}
		return flag;
	}
}
