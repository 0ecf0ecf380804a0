/*
 * Reads and writes workflows (run books): it builds persistence queries over the RunBook table and
 * its task, schedule and notification-profile tables, and turns the results into DataObjects, maps
 * and nested Properties for callers. Workflows are created, renamed and deleted here, and each of
 * those changes is announced to ComponentObservable as a map of COMPID, NAME, COMPONENT and
 * OPERATION. Devices reach a workflow in two ways: through a schedule (RBTaskSchedule to
 * RBTaskScheduleVsElement by MOID) or through a notification profile (RunBookNotification to
 * ProfileAssociation by device name). Several methods read or write both paths. Task graphs are
 * rebuilt recursively from association and hierarchy rows, and external devices get unmanaged
 * topology objects plus rows in two ID tables. All callers share one instance obtained from
 * getInstance.
 */
package com.adventnet.me.opmanager.server.rba;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.OpManagerTags;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.util.ComponentObservable;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.NotificationUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.service.tpiservice.handler.ServiceNowTPIHandler;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.httpclient.NameValuePair;
import org.json.JSONObject;

/**
 * Holds no per-call state besides the shared instance, so every result depends only on the
 * arguments and the database.
 */
public class RunBookUtil {
	
	/**
	 * Shared instance, created on the first getInstance call and reused afterwards.
	 */
	private static RunBookUtil util=null;
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private  RunBookUtil(){
		
	}
	
	public static RunBookUtil getInstance(){
		// The instance is built lazily on first request; every later call returns the same object.
		if(util==null){
			util=new RunBookUtil();
		}
		return util;	
	}
	
	/**
	 * Method to get the entire workflow DO
	 * @param rbID - Workflow ID
	 * @return DataObject
	 * @throws DataAccessException
	 */
	public DataObject getWorkflowViewDO(Long rbID) throws DataAccessException {
		// Loads one workflow with every row getWorkFlowTaskDetails reads: task associations with
		// their hierarchy, display, additional-property, variable and device rows, plus the task
		// definition, evaluator, tag and supported-device rows that getWorkflowDO leaves out. The
		// association join is inner, so a workflow with no task associations yields an empty
		// DataObject.
		SelectQuery sq=new SelectQueryImpl(new Table("RunBook"));
		sq.addSelectColumn(new Column("RunBook","*"));
		sq.addSelectColumn(new Column("RunBookTaskAssociation","*"));
		sq.addSelectColumn(new Column("RunBookTaskAssocMainTask","*"));
		sq.addSelectColumn(new Column("RunBookTaskHierarchy","*"));
		sq.addSelectColumn(new Column("RunBookEvalTaskHierarchy","*"));
		sq.addSelectColumn(new Column("RBTaskAssocDisplayProp","*"));
		sq.addSelectColumn(new Column("RBTaskAssocAdditionalProp","*"));
		sq.addSelectColumn(new Column("RBTaskAssocVariables","*"));
		sq.addSelectColumn(new Column("RBTaskVsElement","*"));
		sq.addSelectColumn(new Column("RunBookEvaluatorTask","*"));
		sq.addSelectColumn(new Column("RunBookTaskDefinition","*"));
		sq.addSelectColumn(new Column("ManagedObject","*"));	
		sq.addSelectColumn(new Column("RunBookTag","*"));
		sq.addSelectColumn(new Column("RBTaskSupportedDevices","*"));
		sq.addJoin(new Join("RunBook","RunBookTaskAssociation",new String[]{"RBID"},new String[]{"RBID"},Join.INNER_JOIN));
		sq.addJoin(new Join("RunBookTaskAssociation","RunBookTaskDefinition",new Criteria(new Column("RunBookTaskAssociation","TASKID"),new Column("RunBookTaskDefinition","TASKID"),QueryConstants.EQUAL),Join.LEFT_JOIN));
		sq.addJoin(new Join("RunBookTaskAssociation","RunBookEvaluatorTask",new Criteria(new Column("RunBookTaskAssociation","TASKID"),new Column("RunBookEvaluatorTask","TASKID"),QueryConstants.EQUAL),Join.LEFT_JOIN)); 
		sq.addJoin(new Join("RunBookTaskAssociation","RunBookTaskAssocMainTask",new String[]{"ASSOCID"},new String[]{"ASSOCID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("RunBookTaskAssociation","RunBookTaskHierarchy",new Criteria(new Column("RunBookTaskAssociation","ASSOCID"),new Column("RunBookTaskHierarchy","ASSOCID"),QueryConstants.EQUAL),Join.LEFT_JOIN));
		sq.addJoin(new Join("RunBookTaskAssociation","RunBookEvalTaskHierarchy",new Criteria(new Column("RunBookTaskAssociation","ASSOCID"),new Column("RunBookEvalTaskHierarchy","ASSOCID"),QueryConstants.EQUAL),Join.LEFT_JOIN));
		sq.addJoin(new Join("RunBookTaskAssociation","RBTaskAssocDisplayProp",new Criteria(new Column("RunBookTaskAssociation","ASSOCID"),new Column("RBTaskAssocDisplayProp","ASSOCID"),QueryConstants.EQUAL),Join.LEFT_JOIN));
		sq.addJoin(new Join("RunBookTaskAssociation","RBTaskAssocAdditionalProp",new Criteria(new Column("RunBookTaskAssociation","ASSOCID"),new Column("RBTaskAssocAdditionalProp","ASSOCID"),QueryConstants.EQUAL),Join.LEFT_JOIN));
		sq.addJoin(new Join("RunBookTaskAssociation","RBTaskAssocVariables",new Criteria(new Column("RunBookTaskAssociation","ASSOCID"),new Column("RBTaskAssocVariables","ASSOCID"),QueryConstants.EQUAL),Join.LEFT_JOIN));
		sq.addJoin(new Join("RunBookTaskAssociation","RBTaskVsElement",new Criteria(new Column("RunBookTaskAssociation","ASSOCID"),new Column("RBTaskVsElement","ASSOCID"),QueryConstants.EQUAL),Join.LEFT_JOIN));
		// A task's device is reached through its RBTaskVsElement link row, not directly from the
		// association row.
		sq.addJoin(new Join("RBTaskVsElement","ManagedObject",new Criteria(new Column("RBTaskVsElement","MOID"),new Column("ManagedObject","MOID"),QueryConstants.EQUAL),Join.LEFT_JOIN));
		sq.addJoin(new Join("RunBookTaskDefinition","RunBookTag",new Criteria(new Column("RunBookTag","TASKID"),new Column("RunBookTaskDefinition","TASKID"),QueryConstants.EQUAL),Join.INNER_JOIN));
		sq.addJoin(new Join("RunBookTag","RBTaskSupportedDevices",new Criteria(new Column("RBTaskSupportedDevices","TASKID"),new Column("RunBookTag","TASKID"),QueryConstants.EQUAL),Join.LEFT_JOIN));
		// Restricts every joined row to the single workflow rbID.
		sq.setCriteria(new Criteria(new Column("RunBook","RBID"),rbID,QueryConstants.EQUAL));
		
		return DataAccess.get(sq);
		
	}
	
	/**
	 * Method to get workflow DO
	 * @param rbID - Workflow ID
	 * @return DataObject
	 * @throws DataAccessException
	 */
	public DataObject getWorkflowDO(Long rbID) throws DataAccessException {
		// Lighter variant of getWorkflowViewDO without task definition, evaluator, tag and
		// supported-device rows; getWfMap feeds it to getTaskDetails, which reads only the tables
		// selected here.
		SelectQuery sq=new SelectQueryImpl(new Table("RunBook"));
		sq.addSelectColumn(new Column("RunBook","*"));
		sq.addSelectColumn(new Column("RunBookTaskAssociation","*"));
		sq.addSelectColumn(new Column("RunBookTaskAssocMainTask","*"));
		sq.addSelectColumn(new Column("RunBookTaskHierarchy","*"));
		sq.addSelectColumn(new Column("RunBookEvalTaskHierarchy","*"));
		sq.addSelectColumn(new Column("RBTaskAssocDisplayProp","*"));
		sq.addSelectColumn(new Column("RBTaskAssocAdditionalProp","*"));
		sq.addSelectColumn(new Column("RBTaskAssocVariables","*"));
		sq.addSelectColumn(new Column("RBTaskVsElement","*"));
		sq.addSelectColumn(new Column("ManagedObject","*"));
		sq.addJoin(new Join("RunBook","RunBookTaskAssociation",new String[]{"RBID"},new String[]{"RBID"},Join.INNER_JOIN));
		sq.addJoin(new Join("RunBookTaskAssociation","RunBookTaskAssocMainTask",new String[]{"ASSOCID"},new String[]{"ASSOCID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("RunBookTaskAssociation","RunBookTaskHierarchy",new Criteria(new Column("RunBookTaskAssociation","ASSOCID"),new Column("RunBookTaskHierarchy","ASSOCID"),QueryConstants.EQUAL),Join.LEFT_JOIN));
		sq.addJoin(new Join("RunBookTaskAssociation","RunBookEvalTaskHierarchy",new Criteria(new Column("RunBookTaskAssociation","ASSOCID"),new Column("RunBookEvalTaskHierarchy","ASSOCID"),QueryConstants.EQUAL),Join.LEFT_JOIN));
		sq.addJoin(new Join("RunBookTaskAssociation","RBTaskAssocDisplayProp",new Criteria(new Column("RunBookTaskAssociation","ASSOCID"),new Column("RBTaskAssocDisplayProp","ASSOCID"),QueryConstants.EQUAL),Join.LEFT_JOIN));
		sq.addJoin(new Join("RunBookTaskAssociation","RBTaskAssocAdditionalProp",new Criteria(new Column("RunBookTaskAssociation","ASSOCID"),new Column("RBTaskAssocAdditionalProp","ASSOCID"),QueryConstants.EQUAL),Join.LEFT_JOIN));
		sq.addJoin(new Join("RunBookTaskAssociation","RBTaskAssocVariables",new Criteria(new Column("RunBookTaskAssociation","ASSOCID"),new Column("RBTaskAssocVariables","ASSOCID"),QueryConstants.EQUAL),Join.LEFT_JOIN));
		sq.addJoin(new Join("RunBookTaskAssociation","RBTaskVsElement",new Criteria(new Column("RunBookTaskAssociation","ASSOCID"),new Column("RBTaskVsElement","ASSOCID"),QueryConstants.EQUAL),Join.LEFT_JOIN));
		sq.addJoin(new Join("RBTaskVsElement","ManagedObject",new Criteria(new Column("RBTaskVsElement","MOID"),new Column("ManagedObject","MOID"),QueryConstants.EQUAL),Join.LEFT_JOIN));
		sq.setCriteria(new Criteria(new Column("RunBook","RBID"),rbID,QueryConstants.EQUAL));
		
		return DataAccess.get(sq);
	}
	
	/**
	 * returns all the workflows for specific tagID
	 * @param tagID
	 * @return DataObject
	 */
	public DataObject getWorkflowsDO(Long tagID) {
		try {
			// The inner join to the tag mapping leaves out workflows that have no tag row.
			SelectQuery sq=new SelectQueryImpl(new Table("RunBook")); 
			sq.addSelectColumn(new Column("RunBook","*"));
			sq.addSelectColumn(new Column("OPMANAGERTAGS","*"));
			sq.addSelectColumn(new Column("TAGSTOMODULEMAP","*"));
			sq.addJoin(new Join("RunBook","TAGSTOMODULEMAP",new String[]{"RBID"},new String[]{"TAGGERID"},Join.INNER_JOIN));
			sq.addJoin(new Join("TAGSTOMODULEMAP","OPMANAGERTAGS",new String[]{"TAGID"},new String[]{"TAGID"},Join.INNER_JOIN));
			sq.setCriteria(new Criteria(new Column("TAGSTOMODULEMAP","MODULENAME"),"Workflow",QueryConstants.EQUAL));
			sq.setCriteria(new Criteria(new Column("OPMANAGERTAGS","TAGID"),tagID,QueryConstants.EQUAL));
			// Sorted by NAME ascending, an order getAllWfs keeps when building its list.
			sq.addSortColumn(new SortColumn("RunBook","NAME",true));
			return DataAccess.get(sq);
		} catch (Exception ex) {
			// Failures are logged and reported as null rather than thrown, so callers must check
			// for null.
			OpManagerLogger.RBA_ERR.logException(ex, 1);
			return null;
		}
	}
	
	/**
	 * returns all the workflows 
	 * @return
	 */
	public DataObject getWorkflowsDO() {
		try {
			// Every workflow row with no joins, sorted by NAME.
			SelectQuery sq=new SelectQueryImpl(new Table("RunBook")); 
			sq.addSelectColumn(new Column("RunBook","*"));
			sq.addSortColumn(new SortColumn("RunBook","NAME",true));
			return DataAccess.get(sq);
		} catch (Exception ex) {
			OpManagerLogger.RBA_ERR.logException(ex, 1);
			return null;
		}
	}
	
	/**
	 * Method to get workflow DO
	 * @param wfID - Workflow ID
	 * @return DataObject
	 * @throws DataAccessException
	 */
	public DataObject getWfDO(Long wfID) throws DataAccessException {
		// Left joins keep the workflow row even when it has no notification-profile link or
		// schedule.
		SelectQuery sq=new SelectQueryImpl(new Table("RunBook"));
		sq.addSelectColumn(new Column("RunBook","*"));
		sq.addSelectColumn(new Column("RunBookNotification","*"));
		sq.addSelectColumn(new Column("RBTaskSchedule","*"));
		sq.addJoin(new Join("RunBook","RunBookNotification",new String[]{"RBID"},new String[]{"RBID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("RunBook","RBTaskSchedule",new String[]{"RBID"},new String[]{"RBID"},Join.LEFT_JOIN));
		sq.setCriteria(new Criteria(new Column("RunBook","RBID"),wfID,QueryConstants.EQUAL));
		
		return DataAccess.get(sq);
	}
	
	/**
	 * Method to get workflow DO for specific name
	 * @param wfName- Workflow name
	 * @return DataObject
	 * @throws DataAccessException
	 */
	public DataObject getWfDOForName(String wfName) throws DataAccessException {
		// Exact match on NAME; an empty DataObject means no workflow has that name.
		SelectQuery sq=new SelectQueryImpl(new Table("RunBook"));
		sq.addSelectColumn(new Column("RunBook","*"));
		sq.setCriteria(new Criteria(new Column("RunBook","NAME"),wfName,QueryConstants.EQUAL));
		
		return DataAccess.get(sq);
	}
	
	/**
	 * Returns whether some workflow already uses the name. When wfID is given, that workflow's own
	 * row is excluded, so saving an existing workflow under its unchanged name does not count as a
	 * clash. A non-numeric wfID throws NumberFormatException out of the method, because only
	 * DataAccessException is caught; a database failure is logged and reported as false.
	 */
	public boolean isWorkflowNameExists(String name,String wfID){
		try{
			if(wfID==null)
				return !DataAccess.get("RunBook",new Criteria(new Column("RunBook","NAME"),name,QueryConstants.EQUAL,false)).isEmpty();
			else 
				return !DataAccess.get("RunBook",new Criteria(new Column("RunBook","NAME"),name,QueryConstants.EQUAL,false).and(new Criteria(new Column("RunBook","RBID"),new Long(wfID),QueryConstants.NOT_EQUAL))).isEmpty();
		}
		catch(DataAccessException dae){
			OpManagerLogger.RBA_ERR.logException(dae, 1);
			return false;
		}
	}
	
	/**
	 * Used for new workflows, where no row needs to be excluded.
	 */
	public boolean isWorkflowNameExists(String name){
		
		return isWorkflowNameExists(name,null);
	}
	
	/**
	 * Method to get all associated workflows, both schedule based and profile based
	 * @param deviceName
	 * @return Map(wfName->wfProperties)
	 */
	public Map<String,Properties> getAssociatedWorkflows(String deviceName){
		// Schedule entries go in first and profile entries are merged over them, so a workflow
		// reachable both ways appears once, with its profile-based properties. Both maps are
		// TreeMaps keyed by workflow name, so the result is ordered by name.
		Map<String,Properties> map=getAssociatedSchedules(deviceName);
		map.putAll(getAssociatedProfiles(deviceName));
		return map;
	}
	
	/**
	 * returns the type of trigger selected for the particular workflow
	 * @param wfID
	 * @return Integer
	 * @throws DataAccessException
	 */
	public Integer getTriggerType(Long wfID) throws DataAccessException {
		// Null when no workflow has wfID; otherwise the stored TRIGGERTYPE, which this class reads
		// as 0 schedule, 1 notification, 2 both and 3 device misses poll.
		DataObject dataObj=DataAccess.get("RunBook",new Criteria(new Column("RunBook","RBID"),wfID,QueryConstants.EQUAL,true));
		if(!dataObj.isEmpty()){
			return (Integer)dataObj.getRow("RunBook").get("TRIGGERTYPE");
		}
		return null;
	}
	
	/**
	 * Method to get workflowDO based on workflow type
	 * @param wfType
	 * @return DataObject
	 * @throws DataAccessException
	 */
	public DataObject getWfDOForType(Integer wfType) throws DataAccessException {
		// associateDeviceToDefaultWf passes 0 here to find the default workflow.
		return DataAccess.get("RunBook",new Criteria(new Column("RunBook","WORKFLOWTYPE"),wfType,QueryConstants.EQUAL));
	}
	
	/**
	 * Method to associate device to default workflow
	 * @param opmObj
	 */
	public void associateDeviceToDefaultWf(OpManagerObject opmObj) {
		try {
			// Workflow type 0 marks the default workflow; when none exists the device is left
			// unassociated.
			DataObject dataObj=getWfDOForType(0);
			if(dataObj.isEmpty()){
				return;
			}
			Row rbRow=dataObj.getRow("RunBook");
			Long wfID=(Long)rbRow.get("RBID");
			// Unboxing means a null TRIGGERTYPE throws here, and the catch at the end only logs
			// it.
			int triggerType=(Integer)rbRow.get("TRIGGERTYPE");
			// A workflow still on trigger 3 is converted into a notification workflow. Its trigger
			// becomes 1, and a GLOBAL criterion, a notification profile and the links for this
			// device are created in one update. The local triggerType stays 3, so neither branch
			// below runs on this call.
			if(triggerType==3){//device miss poller
				
				//changing trigger type
				rbRow.set("TRIGGERTYPE",1);
				rbRow.set("TRIGGERDESCRIPTION",NmsUtil.GetString("webclient.notifprofile.criteriaDesc.devicemissespolls"));
				dataObj.updateRow(rbRow);
				
				// The criterion row is filled from the table's column list, so every column apart
				// from the four named ones gets "no", including any column added to
				// ProfileCriteria.
				TableDefinition tableDefn = MetaDataUtil.getTableDefinitionByName("ProfileCriteria");
				List<String> list=tableDefn.getColumnNames();
				
				//Adding global criteria row 
				Row critRow=new Row("ProfileCriteria");
				// Example: CRITERIANAME becomes GLOBAL and STATUSPOLL becomes 3. CRITERIAID and
				// CRITERIADESCRIPTION are left unset, and each remaining column is set to no.
				critRow.set("CRITERIANAME", "GLOBAL");
				critRow.set("STATUSPOLL","3");
				for (String columnName : list) {
					if(!(columnName.equals("CRITERIAID")||columnName.equals("CRITERIANAME")||columnName.equals("CRITERIADESCRIPTION")||columnName.equals("STATUSPOLL")))
						critRow.set(columnName,"no");
				}
				dataObj.addRow(critRow);
				
				//Adding profile row
				Row notifRow=new Row("NotificationProfile");
				// The profile name is derived from the workflow ID, e.g. Workflow_15 for RBID 15.
				notifRow.set("PROFILENAME","Workflow_"+wfID);
				notifRow.set("ACTIONNAME","Run Book");
				dataObj.addRow(notifRow);
				
				//adding rb notif profile row
				Row rbNotifRow=new Row("RunBookNotification");
				// The link rows take PROFILEID and CRITERIAID from the new rows in the same
				// DataObject, so all four rows are written together by the single update below.
				rbNotifRow.set("PROFILEID",notifRow.get("PROFILEID"));
				rbNotifRow.set("RBID",new Long(wfID));
				dataObj.addRow(rbNotifRow);
				
				//adding profile association Row
				Row profAssocRow=new Row("ProfileAssociation");
				profAssocRow.set("PROFILEID",notifRow.get("PROFILEID"));
				profAssocRow.set("CRITERIAID",critRow.get("CRITERIAID"));
				profAssocRow.set("AGENT",opmObj.getName());
				dataObj.addRow(profAssocRow);
				
				DataAccess.update(dataObj);
				// The association row is read back after the update so that the key is built from
				// the stored IDs, in the form PROFILEID:CRITERIAID, e.g. 42:7.
				profAssocRow=dataObj.getRow("ProfileAssociation");
				String selectedKey=(profAssocRow.get("PROFILEID")).toString()+":"+(profAssocRow.get("CRITERIAID").toString());
				
				//Appending to Notification Profile
				NotificationUtil.appendNotificationForDevice(opmObj.getName(),selectedKey,false);
			}
			
			// Schedule-triggered workflows gain the device as a target of their schedule; only the
			// first RBTaskSchedule row of the workflow is used.
			if(triggerType==0||triggerType==2){ //Schedule or Schedule&Notification
				
				DataObject schedDO=getWfTaskSchedDO(wfID);
				Row row=new Row("RBTaskScheduleVsElement");
				row.set("SCHED_TASK_ID",schedDO.getFirstValue("RBTaskSchedule","SCHED_TASK_ID"));
				row.set("MOID",Long.valueOf(opmObj.getMoID()));
				dataObj.addRow(row);
				DataAccess.update(dataObj);
			}
			
			if(triggerType==1||triggerType==2){//Notification or Schedule&Notification
				
				// getProfileDO inner-joins ProfileAssociation and ManagedObject, so the profile
				// and criterion IDs copied here come from the first device association the
				// workflow already has.
				DataObject profileDO=getProfileDO(wfID);
				
				//adding profile association Row
				Row profAssocRow=new Row("ProfileAssociation");
				profAssocRow.set("PROFILEID",profileDO.getFirstValue("NotificationProfile","PROFILEID"));
				profAssocRow.set("CRITERIAID",profileDO.getFirstValue("ProfileCriteria","CRITERIAID"));
				profAssocRow.set("AGENT",opmObj.getName());
				dataObj.addRow(profAssocRow);
				DataAccess.update(dataObj);
			}
		} catch (Exception ex) {
			// Every failure in this method is logged and swallowed, so callers cannot tell whether
			// the device was associated.
			OpManagerLogger.RBA_ERR.logException(ex, 1);
		}
		
	}
	
	/**
	 * Method to get all associated devices for a workflow
	 * @param wfID
	 * @return Map(moID->deviceDisplayName)
	 * @throws DataAccessException
	 */
	public Map<String,String> getAssocDevicesForCriteria(Long wfID) throws DataAccessException {
		// Collects the devices linked through the workflow's notification profile, matching
		// ProfileAssociation.AGENT to the device NAME.
		SelectQuery sq=new SelectQueryImpl(new Table("RunBook"));
		sq.addSelectColumn(new Column("RunBook","*"));
		sq.addSelectColumn(new Column("RunBookNotification","*"));
		sq.addSelectColumn(new Column("ProfileAssociation","*"));
		sq.addSelectColumn(new Column("ProfileCriteria","*"));
		sq.addSelectColumn(new Column("ManagedObject","*"));
		sq.addJoin(new Join("RunBook","RunBookNotification",new String[]{"RBID"},new String[]{"RBID"},Join.INNER_JOIN));
		sq.addJoin(new Join("RunBookNotification","ProfileAssociation",new String[]{"PROFILEID"},new String[]{"PROFILEID"},Join.INNER_JOIN));
		sq.addJoin(new Join("ProfileAssociation","ProfileCriteria",new Criteria(new Column("ProfileAssociation","CRITERIAID"),new Column("ProfileCriteria","CRITERIAID"),QueryConstants.EQUAL),Join.INNER_JOIN));
		sq.addJoin(new Join("ProfileAssociation","ManagedObject",new Criteria(new Column("ProfileAssociation","AGENT"),new Column("ManagedObject","NAME"),QueryConstants.EQUAL),Join.INNER_JOIN));
		sq.setCriteria(new Criteria(new Column("ProfileCriteria","CRITERIANAME"),"GLOBAL",QueryConstants.EQUAL));
		sq.setCriteria(new Criteria(new Column("RunBook","RBID"),wfID,QueryConstants.EQUAL));
		sq.addSortColumn(new SortColumn("ManagedObject","DISPLAYNAME",true));
		
		DataObject dataObj=DataAccess.get(sq);
		Iterator<Row> ite;
		Row moRow;
		// The LinkedHashMap keeps the DISPLAYNAME order of the query, keyed by MOID so each device
		// appears once.
		Map<String,String> map=new LinkedHashMap<String,String>();
		if(!dataObj.isEmpty()){
			ite=(Iterator<Row>)dataObj.getRows("ManagedObject");
			while(ite.hasNext()){
				moRow=ite.next();
				map.put((moRow.get("MOID")).toString(),(moRow.get("DISPLAYNAME")).toString());
			}
		}
		return map;
	}
	
	/**
	 * Method to get all associated devices for a workflow
	 * @param wfID
	 * @return Map(moID->deviceDisplayName)
	 * @throws DataAccessException
	 */
	public Map<String,String> getAssocDevicesForSchedule(Long wfID) throws DataAccessException {
		// Collects the devices targeted by the workflow's schedules through
		// RBTaskScheduleVsElement; the inner joins drop link rows whose MOID has no ManagedObject.
		SelectQuery sq=new SelectQueryImpl(new Table("RunBook"));
		sq.addSelectColumn(new Column("RunBook","*"));
		sq.addSelectColumn(new Column("RBTaskSchedule","*"));
		sq.addSelectColumn(new Column("RBTaskScheduleVsElement","*"));
		sq.addSelectColumn(new Column("ManagedObject","*"));
		sq.addJoin(new Join("RunBook","RBTaskSchedule",new String[]{"RBID"},new String[]{"RBID"},Join.INNER_JOIN));
		sq.addJoin(new Join("RBTaskSchedule","RBTaskScheduleVsElement",new String[]{"SCHED_TASK_ID"},new String[]{"SCHED_TASK_ID"},Join.INNER_JOIN));
		sq.addJoin(new Join("RBTaskScheduleVsElement","ManagedObject",new Criteria(new Column("RBTaskScheduleVsElement","MOID"),new Column("ManagedObject","MOID"),QueryConstants.EQUAL),Join.INNER_JOIN));
		sq.setCriteria(new Criteria(new Column("RunBook","RBID"),wfID,QueryConstants.EQUAL));
		sq.addSortColumn(new SortColumn("ManagedObject","DISPLAYNAME",true));
		
		DataObject dataObj=DataAccess.get(sq);
		Iterator<Row> ite;
		Row moRow;
		// Same MOID to DISPLAYNAME shape and ordering as getAssocDevicesForCriteria.
		Map<String,String> map=new LinkedHashMap<String,String>();
		if(!dataObj.isEmpty()){
			ite=(Iterator<Row>)dataObj.getRows("ManagedObject");
			while(ite.hasNext()){
				moRow=ite.next();
				map.put((moRow.get("MOID")).toString(),(moRow.get("DISPLAYNAME")).toString());
			}
		}
		return map;
	}
	
	/**
	 * Method to get default Workflow name
	 * @return
	 */
	public String getDefaultWorkflowName() {
		// Picks an unused name: the localized untitled base on its own when no workflow name
		// starts with it, otherwise the base plus a number.
		String untitled=NmsUtil.GetString("webclient.workflow.untitledwf");
		ResultSet rs=null;
		int count=0;
		try {
			// Counts every name that begins with the base. A query failure is logged and leaves
			// count at 0, which makes the plain base the result.
			rs=NmsUtil.relapi.query("select count(RBID) from RunBook where NAME like '"+untitled+"%'");
			if(rs.next()){
				count=rs.getInt(1);
			}
		} catch (Exception e) {
			OpManagerLogger.RBA_ERR.logException(e, 1);
		}finally{
			if(rs!=null){
				try{
					rs.close();
				}
				catch(Exception e){
				}
			}
		}
		// Post-increment: a count of 0 returns the base, and any other count moves to count+1
		// before the checks below.
		if(count++==0){
			return untitled;
		}
		int i=0;
		// Each taken candidate is replaced by count*2+1, at most seven times. Example with three
		// matching names: count becomes 4, so base 4 is tried, then 9, then 19. The name check
		// runs before i++ < 7, so the loop stops after the seventh replacement whatever the next
		// check returns.
		while(isWorkflowNameExists(untitled+" "+count)&&i++<7){
			count=count*2+1;
		}
		return untitled+" "+count;
	}
	
	/**
	 * Method to get work flow DataObject
	 * @param wfID
	 * @return
	 * @throws DataAccessException
	 */
	public DataObject getWorkflowForID(Long wfID) throws DataAccessException {
		return DataAccess.get("RunBook",new Criteria(new Column("RunBook","RBID"),wfID,QueryConstants.EQUAL));
	}
	
	/**
	 * 
	 * @param wfID
	 * @return
	 * @throws DataAccessException
	 */
	public String getWfName(Long wfID) throws DataAccessException {
		// Assumes the workflow exists: with no row, getRow gives nothing to read NAME from and the
		// call fails instead of returning null.
		return DataAccess.get("RunBook",new Criteria(new Column("RunBook","RBID"),wfID,QueryConstants.EQUAL)).getRow("RunBook").get("NAME").toString();
	}
	
	private Long getWfIDForName(String name) throws DataAccessException {
		// Same assumption as getWfName; getWorkFlowMap(String) relies on its catch block when the
		// name is unknown.
		return (Long)DataAccess.get("RunBook",new Criteria(new Column("RunBook","NAME"),name,QueryConstants.EQUAL)).getRow("RunBook").get("RBID");
	}
	
	/**
	 * Method to get Map of parameters from Map(param->String[])
	 * @param map
	 * @return Map(param->String value)
	 */
	public Map getParamsAsMap(Map map){
		// Collapses request-style parameter arrays. A single-element array becomes its one string,
		// and any other length keeps the array. Example: {a:[x], b:[y,z]} becomes {a:x, b:[y,z]},
		// and an empty array stays an array. Values must be String arrays.
		Map rbSchedMap=new HashMap(map.size());
		Iterator<Map.Entry> ite=map.entrySet().iterator();
		Map.Entry<String, String[]> entry;
		while(ite.hasNext()){
			entry=ite.next();
			if(entry.getValue().length==1)
				rbSchedMap.put(entry.getKey(),entry.getValue()[0]);
			else
				rbSchedMap.put(entry.getKey(),entry.getValue());
		}
		return rbSchedMap;
	}
	
	public void updateWorkflow(Map<String,String> wfProp) throws DataAccessException {
		// Expects the keys wfID, wfName, wfDesc, triggerType and triggerDesc. A missing wfDesc or
		// triggerType throws before anything is written.
		DataObject rbDO = DataAccess.get("RunBook", new Criteria(new Column("RunBook", "RBID"),
				wfProp.get("wfID"), QueryConstants.EQUAL, false));
		Map<String,String> workFlowMap = new HashMap<String,String>(4);
		Row rbRow = rbDO.getRow("RunBook");
		// The old name is kept so that observers hear only about an actual rename.
		String oldName = rbRow.get("NAME").toString();
		rbRow.set("NAME", wfProp.get("wfName"));

		String description = wfProp.get("wfDesc");
		// A description that trims to empty is stored as the localized not-given text.
		description = description.trim();
		rbRow.set("DESCRIPTION",
				description.equals("") ? NmsUtil.GetString("webclient.workflow.descnotgiven") : description);

		// triggerType must parse as an int, or NumberFormatException stops the update before
		// DataAccess.update.
		rbRow.set("TRIGGERTYPE", Integer.parseInt(wfProp.get("triggerType")));
		rbRow.set("TRIGGERDESCRIPTION", wfProp.get("triggerDesc"));
		rbDO.updateRow(rbRow);
		DataAccess.update(rbDO);
		// Observers receive a WORKFLOW UPDATE event only for a rename; a change to the description
		// or trigger alone sends nothing.
		if (!oldName.equals(wfProp.get("wfName"))) {
			workFlowMap.put("COMPID", wfProp.get("wfID").toString());
			workFlowMap.put("NAME", wfProp.get("wfName").toString());
			workFlowMap.put("COMPONENT", "WORKFLOW");
			workFlowMap.put("OPERATION", "UPDATE");
			ComponentObservable.getInstance().notifyObservers(workFlowMap);
		}	
	}
	
	public Long addWorkflow(Map wfProp) throws DataAccessException {
		Map<String,String> workFlowMap = new HashMap<String,String>(4);
		// wfProp holds wfName, wfDesc, triggerType, workflowType, triggerDesc and userID; both
		// type values are parsed from their toString form.
		DataObject rbDO = DataAccess.constructDataObject();

		Row rbRow = new Row("RunBook");
		rbRow.set("NAME", wfProp.get("wfName"));

		String description = wfProp.get("wfDesc").toString();
		description = description.trim();
		rbRow.set("DESCRIPTION",
				description.equals("") ? NmsUtil.GetString("webclient.workflow.descnotgiven") : description);

		rbRow.set("TRIGGERTYPE", Integer.parseInt(wfProp.get("triggerType").toString()));
		rbRow.set("WORKFLOWTYPE", Integer.parseInt(wfProp.get("workflowType").toString()));
		rbRow.set("TRIGGERDESCRIPTION", wfProp.get("triggerDesc"));
		rbDO.addRow(rbRow);

		// DataAccess.add returns the stored DataObject, and the RBID assigned to the new row is
		// read from it.
		rbDO = DataAccess.add(rbDO);
		Long wfid = (Long) rbDO.getRow("RunBook").get("RBID");

		workFlowMap.put("COMPID", wfid.toString());
		workFlowMap.put("NAME", wfProp.get("wfName").toString());
		workFlowMap.put("COMPONENT", "WORKFLOW");
		workFlowMap.put("OPERATION", "ADD");
		//Mapping the workflow to the given user
		try {
			// Mapping the creator is best effort: a failure is printed and the new workflow stays.
			// userID must be a Long, or the cast fails inside this try.
			rbDO = DataAccess.constructDataObject();
			rbRow = new Row("RunBookUserMapping");
			rbRow.set("RUNBOOKID", wfid);
			rbRow.set("USERID", (Long) wfProp.get("userID"));
			rbDO.addRow(rbRow);
			rbDO = DataAccess.add(rbDO);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The ADD event is sent after the mapping attempt, whether or not the mapping succeeded.
		ComponentObservable.getInstance().notifyObservers(workFlowMap);
		return wfid;
	}	
	
	public boolean deleteWorkflow(Long wfID) {
		try {
			Map<String,String> workFlowMap = new HashMap<String,String>(3);
			// Criteria are removed first because deleteCriteria finds them by joining from the
			// RunBook row; once that row is deleted the join returns nothing.
			deleteCriteria(wfID);
			DataAccess.delete("RunBook", new Criteria(new Column("RunBook", "RBID"), wfID, QueryConstants.EQUAL));		
			// Tags are cleared only after the workflow row is gone. A DataAccessException at any
			// of these steps returns false and sends no DELETE event.
			OpManagerTags.getInstance().deleteTag(wfID, "Workflow");
			workFlowMap.put("OPERATION", "DELETE");
			workFlowMap.put("COMPONENT", "WORKFLOW");
			workFlowMap.put("COMPID", wfID.toString());
			ComponentObservable.getInstance().notifyObservers(workFlowMap);
            return true;
		} catch (DataAccessException dae) {
			OpManagerLogger.RBA_ERR.logException(dae, 1);
		    return false;
		}
	}
	
	/**
	 * Method to delete the profile criteria associated with the Workflow
	 * @param wfID
	 * @return
	 */
	public boolean deleteCriteria(Long wfID) {
		try {
			// Follows RunBook to RunBookNotification to ProfileAssociation to ProfileCriteria, so
			// only criteria reached through this workflow's profile associations are loaded.
			SelectQuery sq=new SelectQueryImpl(new Table("RunBook"));
			sq.addSelectColumn(new Column("RunBook","*"));
			sq.addSelectColumn(new Column("RunBookNotification","*"));
			sq.addSelectColumn(new Column("ProfileAssociation","*"));
			sq.addSelectColumn(new Column("ProfileCriteria","*"));
			sq.addJoin(new Join("RunBook","RunBookNotification",new String[]{"RBID"},new String[]{"RBID"},Join.INNER_JOIN));
			sq.addJoin(new Join("RunBookNotification","ProfileAssociation",new String[]{"PROFILEID"},new String[]{"PROFILEID"},Join.INNER_JOIN));
			sq.addJoin(new Join("ProfileAssociation","ProfileCriteria",new Criteria(new Column("ProfileAssociation","CRITERIAID"),new Column("ProfileCriteria","CRITERIAID"),QueryConstants.EQUAL),Join.INNER_JOIN));
			sq.setCriteria(new Criteria(new Column("RunBook","RBID"),wfID,QueryConstants.EQUAL));
			
			DataObject dataObj=DataAccess.get(sq);
			if(!dataObj.isEmpty()){
				// A null Criteria marks every loaded ProfileCriteria row for deletion, and the
				// update then removes them. An empty result is treated as success.
				dataObj.deleteRows("ProfileCriteria", (Criteria)null);
				DataAccess.update(dataObj);
			}
            return true;
		} catch (DataAccessException dae) {
			OpManagerLogger.RBA_ERR.logException(dae, 1);
		    return false;
		}
	}
	
	/**
	 * Method to get All Services
	 * @return Map(displayName->serviceName)
	 */
	public Map<String,String> getAllServices(){
		String query=null;
		ResultSet rs=null;
		// The TreeMap is keyed by display name, so the output is sorted by name, and when both
		// tables use one display name the row read last supplies the service name.
		Map<String,String> servicesMap=new TreeMap<String,String>();
		try {
			// union all merges configured task services with known service definitions; repeated
			// names collapse through the map key.
			query="select displayname,servicename from RBTaskAssocNTServices union all (select name,servicename from NTServicesDefinition)";
			rs=NmsUtil.relapi.query(query);
			while(rs.next()){
				servicesMap.put(rs.getString(1), rs.getString(2));
			}
		} catch (Exception ex) {
			OpManagerLogger.RBA_ERR.logException(ex, 1);
		}finally{
			try{
				if(rs!=null)rs.close();
			}
			catch(Exception e){
				
			}
		}
		return servicesMap;
	}
	
	/**
	 * Method to get All Services with duplicates differentiated separately
	 * @return Vector[Properties(fullDisplayName, serviceName, name)]
	 */
	public Vector getAllServicesByUniqueDispName() {
		String query = null;
		Vector toReturn = new Vector();
		// For each service row, the query adds isDuplicateName = 'true' when its display name,
		// compared in lower case, belongs to more than one distinct (display name, service name)
		// pair across both tables.
		query="select distinct temp2.displayname,temp2.servicename, case when dupname is null then 'false' else 'true' end as isDuplicateName from " +
		"(select displayname,servicename from RBTaskAssocNTServices union all (select name,servicename from NTServicesDefinition)) as temp2 " +
		"left join " +
		"(select lower(displayname) as dupname "+
		" from (select distinct temp.displayname,temp.servicename " +
		"from (select displayname,servicename from RBTaskAssocNTServices union all (select name,servicename from NTServicesDefinition)) as temp) as temp1 " +
		"group by lower(displayname) having count(*) >1) as dnts on lower(temp2.displayname)=dnts.dupname";
		
		ResultSet rs = null;
		Statement stmt = null;
		Properties ntServicsDetails = null;
		String displayName = null;
		String serviceName = null;
		try {
			stmt = ConnectionPool.getInstance().getConnection().createStatement();
			rs = stmt.executeQuery(query);
			
			while(rs.next()){
				ntServicsDetails = new Properties();
				displayName = rs.getString("displayname");
				serviceName = rs.getString("serviceName");
				
				// Rows that hold the ${Alarm.ServiceName} variable instead of a service name are
				// skipped.
				if("${Alarm.ServiceName}".equals(serviceName))
					continue;
				
				// A duplicated display name is told apart by appending the service name, e.g.
				// Spooler with service spooler2 becomes Spooler[spooler2]; unique names are kept
				// as they are.
				if("true".equals(rs.getString("isDuplicateName"))){
					ntServicsDetails.setProperty("fullDisplayName", displayName+"["+serviceName+"]");
				}else{
					ntServicsDetails.setProperty("fullDisplayName", displayName);
				}
				ntServicsDetails.setProperty("serviceName",serviceName);
				ntServicsDetails.setProperty("name", displayName);
				toReturn.add(ntServicsDetails);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try{
				if(rs!=null)rs.close();
			}
			catch(Exception e){
				
			}
			try {
				if(stmt!=null){
					stmt.close();
				}
			} catch (Exception e) {
			}
		}
		return toReturn;
	}
	
	/**
	 * Method to get Filtered Devices by Filter ID
	 * @param filterID
	 * @return Map(moID->deviceDisplayName)
	 */
	public Map getFilteredDevices(String filterID){
		
		// Returns device key to display name, in the order the query or IT360 result delivers
		// them. The filterID picks the source: the vm_, iv_, bv_ and group_ forms pass the text
		// after the prefix, ESXServer and VirtualMachine pick a VMware query, and anything else
		// must be a number.
		LinkedHashMap map=new LinkedHashMap();
		ResultSet rs=null;
		boolean isIT360 = IT360Util.isIT360;
		String query = null;
		if (filterID.startsWith("vm_")) {
			query = VMwareUtil.getAllMonitoredVMwareServersQuery();
		} else if (filterID.startsWith("iv_")) {
			// Example: iv_42 passes 42, and group_7 passes 7 because group_ is six characters
			// long.
			query = OpmCommonUtil.getIVQuery(filterID.substring(3));
		} else if (filterID.startsWith("bv_")) {
			query = OpmCommonUtil.getBVQuery(filterID.substring(3));
		} else if (filterID.startsWith("group_")) {
			query = OpmCommonUtil.getLogicalGroupQuery(filterID.substring(6));
		} else if (filterID.equals("ESXServer")) {
			query = VMwareUtil.getAllMonitoredVMwareServersQuery("HostSystem");
		} else if (filterID.equals("VirtualMachine")) {
			query = VMwareUtil.getAllMonitoredVMwareServersQuery("VirtualMachine");
		} else {
			// A non-numeric filterID that matched none of the forms above throws
			// NumberFormatException to the caller, since it is outside the try.
			int filterIDVal = Integer.parseInt(filterID);
			// In IT360 mode, filters 1, 2 and 5 are answered wholly by IT360 and returned at once.
			// Filter 4 takes IT360's set for 5 and then continues as local filter 3, whose rows
			// are added to the same map, overwriting equal keys.
			if (isIT360
					&& (filterIDVal == 1 || filterIDVal == 2 || filterIDVal == 5 || filterIDVal == 4)) {
				Properties deviceProps = new Properties();
				if (filterIDVal == 4) {
					deviceProps = IT360Util.getFilteredDevices("5");
				} else {
					deviceProps = IT360Util.getFilteredDevices(filterID);
				}
				if (deviceProps != null && !deviceProps.isEmpty()) {
					map = new LinkedHashMap(deviceProps);
				}
				if (filterIDVal != 4) {
					return map;
				}
				filterID = "3";
			}
			query = OpmCommonUtil.getFilterQuery(Integer.parseInt(filterID));
		}
		try {
			// A query failure is printed, and the map gathered so far is returned.
			rs=NmsUtil.relapi.query(query);
			while(rs.next()){
				map.put(rs.getString(1),rs.getString(2));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try{
				if(rs!=null)rs.close();
			}
			catch(Exception e){
				
			}
		}
		return map;
	}
	
	
	public Map getWindowsDevices(){
		// Filter ID 1 is the same one customizeTaskForSetup checks against isWinServer.
		return getFilteredDevices(String.valueOf(1));
	}
	
	//Method to get all tasks along with their tags
	public DataObject getAllTasksDO(){
		try {
			// Starts from OpManagerTag, so tasks come grouped by tag, sorted by TAGID and then by
			// task NAME. The left joins keep tasks that have no evaluator or supported-device row.
			// Returns null after logging on failure.
			SelectQuery sq=new SelectQueryImpl(new Table("OpManagerTag")); 
			sq.addSelectColumn(new Column("OpManagerTag","*"));
			sq.addSelectColumn(new Column("RunBookTag","*"));
			sq.addSelectColumn(new Column("RunBookTaskDefinition","*"));
			sq.addSelectColumn(new Column("RunBookEvaluatorTask","*"));
			sq.addSelectColumn(new Column("RBTaskSupportedDevices","*"));
			sq.addJoin(new Join("OpManagerTag","RunBookTag",new String[]{"TAGID"},new String[]{"TAGID"},Join.INNER_JOIN));
			sq.addJoin(new Join("OpManagerTag","RunBookTaskDefinition",new Criteria(new Column("OpManagerTag","TAGID"),new Column("RunBookTag","TAGID"),QueryConstants.EQUAL).and(new Column("RunBookTag","TASKID"),new Column("RunBookTaskDefinition","TASKID"),QueryConstants.EQUAL),Join.INNER_JOIN));
			sq.addJoin(new Join("OpManagerTag","RunBookEvaluatorTask",new Criteria(new Column("OpManagerTag","TAGID"),new Column("RunBookTag","TAGID"),QueryConstants.EQUAL).and(new Column("RunBookTag","TASKID"),new Column("RunBookEvaluatorTask","TASKID"),QueryConstants.EQUAL),Join.LEFT_JOIN));
			sq.addJoin(new Join("OpManagerTag","RBTaskSupportedDevices",new Criteria(new Column("OpManagerTag","TAGID"),new Column("RunBookTag","TAGID"),QueryConstants.EQUAL).and(new Column("RunBookTag","TASKID"),new Column("RBTaskSupportedDevices","TASKID"),QueryConstants.EQUAL),Join.LEFT_JOIN));
			sq.addSortColumn(new SortColumn("OpManagerTag","TAGID",true));
			sq.addSortColumn(new SortColumn("RunBookTaskDefinition","NAME",true));
			
			return DataAccess.get(sq);
		} catch (Exception e) {
			OpManagerLogger.RBA_ERR.logException(e, 1);
		}
		return null;
	}
	
	/**
	 * Method to retrieve all associated wfs(schedule based) for the device
	 * @param deviceName(moID)
	 * @return Map(wfName->properties)
	 */
	public Map<String,Properties> getAssociatedSchedules(String deviceName){
		Map<String,Properties> assocSchedules=new TreeMap<String,Properties>();
		ResultSet rs=null;
		PreparedStatement ps=null;
		try {
			// The device is matched by ManagedObject.NAME through the schedule link rows, and its
			// name is bound as a parameter.
			String qry="Select rb.RBID,rb.NAME,rb.DESCRIPTION,rb.TRIGGERDESCRIPTION,rb.TRIGGERTYPE from ManagedObject mo inner join RBTaskScheduleVsElement rbse on mo.MOID=rbse.MOID inner join RBTaskSchedule rbts on rbse.SCHED_TASK_ID=rbts.SCHED_TASK_ID inner join RunBook rb on rbts.RBID=rb.RBID where mo.NAME= ?";
			
			ps=NmsUtil.relapi.getConnection().prepareStatement(qry);
			ps.setString(1,deviceName);
			rs=ps.executeQuery();
			while(rs.next()){
				Properties prop=new Properties();
				prop.put("wfID",rs.getString(1));
				prop.put("wfName",rs.getString(2));
				prop.put("wfDesc",rs.getString(3));
				prop.put("triggerDesc",rs.getString(4));
				// getInt yields 0 for a SQL NULL, so a missing TRIGGERTYPE shows as 0.
				prop.put("triggerType",String.valueOf(rs.getInt(5)));
				// Keyed by workflow name in a TreeMap, so results are ordered by name and a name
				// seen twice keeps its last row.
				assocSchedules.put(rs.getString(2),prop);
			}
		} catch (Exception ex) {
			OpManagerLogger.RBA_ERR.logException(ex, 1);
		}finally{
			try{
				if(rs!=null)rs.close();
				if(ps!=null)ps.close();
			}
			catch(Exception e){
				
			}
		}
		return assocSchedules;
		
	}
	
	/**
	 * Keys the result by MOID.
	 */
	public HashMap<String,String> getScheduledDevices(long schedID){
		return getScheduledDevices(schedID,false);
	}
	
	/**
	 * Method to get the devices of a scheduled task
	 * @param schedID - schedule task ID
	 * @param isMONameNeeded - key the map by MO name instead of MO ID
	 * @return scheduledDevices - MoId or name -> displayName 
	 */
	public HashMap<String,String> getScheduledDevices(long schedID,boolean isMONameNeeded){
		HashMap<String,String> schedDevices=new HashMap<String,String>();
		ResultSet rs=null;
		try {
			String qry="select mo.MOID, mo.NAME, mo.DISPLAYNAME from RBTaskSchedule as rt inner join RBTaskScheduleVsElement as rtse on rt.SCHED_TASK_ID=rtse.SCHED_TASK_ID inner join ManagedObject as mo on rtse.MOID=mo.MOID where rt.SCHED_TASK_ID="+schedID;
			rs=NmsUtil.relapi.query(qry);
			while(rs.next()){
				// With isMONameNeeded the key is the MO NAME, otherwise the MOID. The value is
				// DISPLAYNAME either way, and a repeated key keeps the last row.
				if(isMONameNeeded){
					schedDevices.put(rs.getString(2),rs.getString(3));
				}else{
					schedDevices.put(rs.getString(1),rs.getString(3));
				}
				
			}
		} catch (Exception ex) {
			OpManagerLogger.RBA_ERR.logException(ex, 1);
		}finally{
			try{
				if(rs!=null)rs.close();
			}
			catch(Exception e){
				
			}
		}
		return schedDevices;
	}
	
	public boolean removeAssociatedSchedule(Long wfID,Long moID) throws DataAccessException {
		try{
			// A workflow with no schedule has nothing to remove, which is reported as false.
			Long schedID=getSchedIDForWfID(wfID);
			if(schedID==null){
				return false;
			}
			// Deletes only the link between this device and this schedule; the device and schedule
			// rows stay.
			Criteria crit=new Criteria(new Column("RBTaskScheduleVsElement","MOID"),moID,QueryConstants.EQUAL).and(new Column("RBTaskScheduleVsElement","SCHED_TASK_ID"),schedID,QueryConstants.EQUAL);
			DataAccess.delete(crit);
			return true;
		}
		catch(DataAccessException dte){
			OpManagerLogger.RBA_ERR.logException(dte, 1);
			return false;
		}
	}
	
	public Long getSchedIDForWfID(Long wfID) throws DataAccessException {
		DataObject dataObj=DataAccess.get("RBTaskSchedule",new Criteria(new Column("RBTaskSchedule","RBID"),wfID,QueryConstants.EQUAL));
		if(!dataObj.isEmpty()){
			// Only the first schedule row is used when a workflow has several.
			return (Long)dataObj.getRow("RBTaskSchedule").get("SCHED_TASK_ID");
		}
		return null;
	}
	
	public DataObject getWfTaskSchedDO(Long wfID) throws DataAccessException {
		return DataAccess.get("RBTaskSchedule",new Criteria(new Column("RBTaskSchedule","RBID"),wfID,QueryConstants.EQUAL));
	}
	
	/**
	 * Method to get associated profiles (Profile based) for the device
	 * @param deviceName
	 * @return DataObject
	 * @throws DataAccessException
	 */
	private DataObject getAssociatedProfilesDO(String deviceName) throws DataAccessException {
		// Selects profiles whose action is Run Book and whose association AGENT is the device
		// name, together with their criteria and owning workflow rows.
		SelectQuery sq = new SelectQueryImpl(new Table("NotificationProfile"));
        sq.addSelectColumn(new Column("NotificationProfile", "*"));
        sq.addSelectColumn(new Column("ProfileAssociation", "*"));
        sq.addSelectColumn(new Column("ProfileCriteria", "*"));
        sq.addSelectColumn(new Column("RunBookNotification", "*"));
        sq.addSelectColumn(new Column("RunBook", "*"));
        sq.addJoin(new Join("NotificationProfile", "ProfileAssociation", new String[] { "PROFILEID" }, new String[] { "PROFILEID" }, Join.INNER_JOIN));
        sq.addJoin(new Join("ProfileAssociation", "ProfileCriteria", new String[] { "CRITERIAID" }, new String[] { "CRITERIAID" }, Join.INNER_JOIN));
        sq.addJoin(new Join("NotificationProfile", "RunBookNotification", new String[] { "PROFILEID" }, new String[] { "PROFILEID" }, Join.INNER_JOIN));
        sq.addJoin(new Join("RunBookNotification", "RunBook", new String[] { "RBID" }, new String[] { "RBID" }, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("NotificationProfile", "ACTIONNAME"), "Run Book", QueryConstants.EQUAL)
        		.and(new Column("ProfileAssociation","AGENT"),deviceName,QueryConstants.EQUAL));
        return DataAccess.get(sq);
	}
	
	public Vector getAssociatedWfProfiles(String deviceName){
		Vector profileVec = new Vector();
		try {
			DataObject dataObj=getAssociatedProfilesDO(deviceName);
			if(!dataObj.isEmpty()){
				Properties prop;
				Row notifRow;
				// Builds one Properties per notification profile; the criterion comes from the
				// first ProfileAssociation linked to that profile row in this DataObject.
				Iterator<Row> ite=(Iterator<Row>)dataObj.getRows("NotificationProfile");
				while(ite.hasNext()){
					notifRow=ite.next();
					prop=new Properties();
					prop.setProperty("profileId",(String)notifRow.get("PROFILEID").toString()); 
					prop.setProperty("profileName",(String)notifRow.get("PROFILENAME").toString());
					prop.setProperty("actionName",(String)notifRow.get("ACTIONNAME").toString());
					Row critRow=dataObj.getRow("ProfileCriteria",dataObj.getRow("ProfileAssociation", notifRow));
					prop.setProperty("criteriaId",(String)critRow.get("CRITERIAID").toString());
					profileVec.add(prop);
				}
			}
		} catch (Exception ex) {
			OpManagerLogger.RBA_ERR.logException(ex, 1);
		}
		return profileVec;
	}
	
	/**
	 * Method to get all Profile associates for a particular device
	 * @param deviceName
	 * @return Map(wfName->Properties)
	 */
	public Map<String,Properties> getAssociatedProfiles(String deviceName){
		Map<String,Properties> assocProfiles=new TreeMap<String,Properties>();
		try {
			DataObject dataObj=getAssociatedProfilesDO(deviceName);
			if (!dataObj.isEmpty()) {
				Row notifRow;
				Properties activityProp = null;
				Iterator<Row> ite=(Iterator<Row>) dataObj.getRows("NotificationProfile");
				while(ite.hasNext()){
					notifRow= ite.next();
					activityProp = new Properties();
					// The workflow row is reached through the profile's RunBookNotification link.
					Row rbRow = dataObj.getRow("RunBook",dataObj.getRow("RunBookNotification", notifRow));
					activityProp.setProperty("wfID", rbRow.get("RBID").toString());
					String wfName= (String)rbRow.get("NAME");
					activityProp.setProperty("wfName", wfName);
					activityProp.setProperty("wfDesc",rbRow.get("DESCRIPTION").toString());
					Row critRow=dataObj.getRow("ProfileCriteria", dataObj.getRow("ProfileAssociation", notifRow));
					// A criterion's own description takes precedence; otherwise the workflow's
					// trigger description is shown.
					if(critRow.get("CRITERIADESCRIPTION")!=null)
						activityProp.setProperty("triggerDesc",critRow.get("CRITERIADESCRIPTION").toString());
					else
						activityProp.setProperty("triggerDesc",rbRow.get("TRIGGERDESCRIPTION").toString());
					activityProp.setProperty("triggerType", rbRow.get("TRIGGERTYPE").toString());
					// In a TreeMap keyed by workflow name, two profiles of the same workflow
					// collapse into the one read last.
					assocProfiles.put(wfName,activityProp);
				}
			}
		} catch (Exception ex) {
			OpManagerLogger.RBA_ERR.logException(ex, 1);
		}
		return assocProfiles;
	}
	
	
	/**
	 * Method to get ProfileDO for a wfId
	 * @param wfID
	 * @return DataObject
	 * @throws DataAccessException
	 */
	public DataObject getProfileDO(Long wfID) throws DataAccessException {
		// A null device name skips the AGENT filter, so every associated device is included.
		return getProfileDO(wfID, null);
	}
	
	/**
	 * Method to get ProfileDO for a device and wfId
	 * @param deviceName
	 * @param wfID
	 * @return DataObject
	 * @throws DataAccessException
	 */
	public DataObject getProfileDO(Long wfID, String deviceName) throws DataAccessException {
		SelectQuery sq=new SelectQueryImpl(new Table("RunBook"));
		sq.addSelectColumn(new Column("RunBook","*"));
		sq.addSelectColumn(new Column("RunBookNotification","*"));
		sq.addSelectColumn(new Column("NotificationProfile","*"));
		sq.addSelectColumn(new Column("ProfileAssociation","*"));
		sq.addSelectColumn(new Column("ManagedObject","*"));
		sq.addSelectColumn(new Column("ProfileCriteria","*"));
		sq.addSelectColumn(new Column("NotificationTimeWindow","*"));
		sq.addSelectColumn(new Column("DelayedNotificationDetails","*"));
		sq.addSelectColumn(new Column("RecurringNotificationDetails","*"));
		sq.addJoin(new Join("RunBook","RunBookNotification",new String[]{"RBID"},new String[]{"RBID"},Join.INNER_JOIN));
		sq.addJoin(new Join("RunBookNotification","NotificationProfile",new String[]{"PROFILEID"},new String[]{"PROFILEID"},Join.INNER_JOIN));
		sq.addJoin(new Join("NotificationProfile","ProfileAssociation",new String[]{"PROFILEID"},new String[]{"PROFILEID"},Join.INNER_JOIN));
		// The inner joins to ManagedObject and ProfileCriteria drop associations whose agent has
		// no MO or whose criterion row is missing.
		sq.addJoin(new Join("ProfileAssociation","ManagedObject",new String[]{"AGENT"},new String[]{"NAME"},Join.INNER_JOIN));
		sq.addJoin(new Join("ProfileAssociation","ProfileCriteria",new String[]{"CRITERIAID"},new String[]{"CRITERIAID"},Join.INNER_JOIN));
		sq.addJoin(new Join("NotificationProfile","NotificationTimeWindow",new String[]{"PROFILEID"},new String[]{"PROFILEID"},Join.LEFT_JOIN));
		// Delay and recurrence rows are linked by ProfileAssociation.ID and are optional.
		sq.addJoin(new Join("ProfileAssociation","DelayedNotificationDetails",new String[]{"ID"},new String[]{"ASSOCIATIONID"},Join.LEFT_JOIN));
		sq.addJoin(new Join("ProfileAssociation","RecurringNotificationDetails",new String[]{"ID"},new String[]{"ASSOCIATIONID"},Join.LEFT_JOIN));
		Criteria crit = new Criteria(new Column("NotificationProfile","ACTIONNAME"),"Run Book",QueryConstants.EQUAL).and(new Column("RunBook","RBID"),wfID,QueryConstants.EQUAL);		
		// The AGENT filter is added only when a device name is given.
		sq.setCriteria(deviceName != null ? crit.and(new Criteria(new Column("ProfileAssociation","AGENT"),deviceName,QueryConstants.EQUAL)) : crit);
		
		return DataAccess.get(sq);
		
	}
	
	/**
	 * Method to get Profile DO for profile based workflows
	 * @param wfID
	 * @return DataObject
	 * @throws DataAccessException
	 */
	public DataObject getProfileDOForWfID(Long wfID) throws DataAccessException {
		SelectQuery sq=new SelectQueryImpl(new Table("RunBook"));
		sq.addSelectColumn(new Column("RunBook","*"));
		sq.addSelectColumn(new Column("RunBookNotification","*"));
		sq.addSelectColumn(new Column("NotificationProfile","*"));
		sq.addSelectColumn(new Column("ProfileAssociation","*"));
		sq.addJoin(new Join("RunBook","RunBookNotification",new String[]{"RBID"},new String[]{"RBID"},Join.INNER_JOIN));
		sq.addJoin(new Join("RunBookNotification","NotificationProfile",new String[]{"PROFILEID"},new String[]{"PROFILEID"},Join.INNER_JOIN));
		// The left join keeps profiles that have no device association yet.
		sq.addJoin(new Join("NotificationProfile","ProfileAssociation",new String[]{"PROFILEID"},new String[]{"PROFILEID"},Join.LEFT_JOIN));
		sq.setCriteria(new Criteria(new Column("RunBook","RBID"),wfID,QueryConstants.EQUAL));
		return DataAccess.get(sq);
	}
	
	public DataObject getDeviceProfileDO(Long wfID,String deviceName) throws DataAccessException {
		// Like getProfileDO for one device, but it also requires a Node row with the device NAME
		// and adds the profile's time-window rows.
		SelectQuery sq=new SelectQueryImpl(new Table("RunBook"));
		sq.addSelectColumn(new Column("RunBook","*"));
		sq.addSelectColumn(new Column("RunBookNotification","*"));
		sq.addSelectColumn(new Column("NotificationProfile","*"));
		sq.addSelectColumn(new Column("ProfileAssociation","*"));
		sq.addSelectColumn(new Column("ManagedObject","*"));
		sq.addSelectColumn(new Column("ProfileCriteria","*"));
		sq.addSelectColumn(new Column("Node","*"));
		sq.addSelectColumn(new Column("NotificationTimeWindow","*"));
		sq.addJoin(new Join("RunBook","RunBookNotification",new String[]{"RBID"},new String[]{"RBID"},Join.INNER_JOIN));
		sq.addJoin(new Join("RunBookNotification","NotificationProfile",new String[]{"PROFILEID"},new String[]{"PROFILEID"},Join.INNER_JOIN));
		sq.addJoin(new Join("NotificationProfile","ProfileAssociation",new String[]{"PROFILEID"},new String[]{"PROFILEID"},Join.INNER_JOIN));
		sq.addJoin(new Join("ProfileAssociation","ManagedObject",new String[]{"AGENT"},new String[]{"NAME"},Join.INNER_JOIN));
		sq.addJoin(new Join("ProfileAssociation","ProfileCriteria",new String[]{"CRITERIAID"},new String[]{"CRITERIAID"},Join.INNER_JOIN));
		sq.addJoin(new Join("ManagedObject","Node",new String[]{"NAME"},new String[]{"NAME"},Join.INNER_JOIN));
		sq.addJoin(new Join("NotificationProfile","NotificationTimeWindow",new String[]{"PROFILEID"},new String[]{"PROFILEID"},Join.LEFT_JOIN));
		sq.setCriteria(new Criteria(new Column("NotificationProfile","ACTIONNAME"),"Run Book",QueryConstants.EQUAL).and(new Column("RunBook","RBID"),wfID,QueryConstants.EQUAL).and(new Column("ProfileAssociation","AGENT"),deviceName,QueryConstants.EQUAL));		
		
		return DataAccess.get(sq);
	}
	
	
	public void addProfile(String rbID,String profileID) throws Exception {
		// Links an existing profile to a workflow. Both IDs must parse as Long, or
		// NumberFormatException is thrown before any write.
		DataObject dataObj=DataAccess.constructDataObject();
		Row npRow=new Row("RunBookNotification");
		npRow.set("PROFILEID",new Long(profileID));
		npRow.set("RBID", new Long(rbID));
		dataObj.addRow(npRow);
		dataObj=DataAccess.add(dataObj);
	}

	
	/**
	 * returns a string having all the tags related to the Workflow module
	 * @return String
	 * @throws DataAccessException
	 */
	public String getTagsAsString() throws DataAccessException {
		// Backslashes are doubled, so a tag written a\b is returned as a\\b.
		String tags=OpManagerTags.getInstance().getAllTags("Workflow");
		//escape the backslashes in the tag names
		return tags.replace("\\", "\\\\");
	}
	
	/**
	 * returns all the wfs for a particular tagID
	 * @param tagID, if this arg is null then all workflows would be returned
	 * @return List of Map's
	 * @throws DataAccessException
	 */
	public List getAllWfs(String tagID) throws DataAccessException {
		// A null tagID lists every workflow; otherwise tagID must parse as a Long.
		DataObject dataObj=tagID==null?getWorkflowsDO():getWorkflowsDO(new Long(tagID));
		List list=new ArrayList();
		if(!dataObj.isEmpty()){
			
			Map wfDetails=null;
			Iterator<Row> ite=(Iterator<Row>)dataObj.getRows("RunBook");
			while(ite.hasNext()){

				Row rbRow= ite.next();
				wfDetails=new HashMap();
				wfDetails.put("wfID",rbRow.get("RBID"));
				wfDetails.put("wfName",rbRow.get("NAME"));
				// DESCRIPTION must be non-null, since toString is called on it.
				String wfDesc=(String)rbRow.get("DESCRIPTION").toString();
				wfDetails.put("wfDesc",wfDesc);
				// Descriptions over 50 characters are cut to their first 50 plus "...", so a
				// 60-character text becomes 53 characters.
				wfDetails.put("wfTrimDesc",wfDesc.length()>50?wfDesc.substring(0,50)+"...":wfDesc);
				wfDetails.put("triggerType", rbRow.get("TRIGGERTYPE"));
				wfDetails.put("triggerDesc", rbRow.get("TRIGGERDESCRIPTION"));
				
				list.add(wfDetails);
			}
		}
		return list;
	}
	
	/**
	 * Method to send popup msg to target windows box 
	 * @param reqProp - expects "message" and "ipAddress" properties
	 * @return
	 * @throws Exception
	 */
	public Properties sendPopup(Properties reqProp)	throws Exception{
		// reqProp must contain message and ipAddress; a missing message fails at the replace call.
		Properties resProp=new Properties();
		String msg="",ipAddress="";
		msg=reqProp.getProperty("message");
		ipAddress=reqProp.getProperty("ipAddress");
		// Each double quote becomes backslash-quote, so He said "hi" becomes He said \"hi\".
		msg=msg.replace("\"","\\\"");
		OpManagerLogger.RBA_OUT.log("message :"+msg,4);
		OpManagerLogger.RBA_OUT.log("ipAddress :"+ipAddress,4);
		// cmd is only a formatted display string taken from the resource bundle; the process below
		// is built separately from argument strings.
		resProp.setProperty("cmd",MessageFormat.format(NmsUtil.GetString("webclient.wf.popupmsg.cmd"),ipAddress,msg));

		// Runs msg.exe to all sessions (*) on the host named after /server:, with the message as
		// its own argument. stderr is merged into stdout so that one stream holds all output.
		ProcessBuilder pb = new ProcessBuilder("msg.exe", "*", "/server:" + ipAddress, msg);
		pb.redirectErrorStream(true);
		Process p = pb.start();
		// Waits for the process to exit before reading its output.
		int exitCode = p.waitFor();
		StringBuilder buffer = new StringBuilder();
		Scanner s = null;

		try {
			s = new Scanner(new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8")));
			// Lines are joined with newline separators and no trailing newline.
			if (s.hasNextLine()) {
				buffer.append(s.nextLine());
			}
			while (s.hasNextLine()) {
				buffer.append("\n").append(s.nextLine());
			}
		} finally {
			// Closing the Scanner also closes the reader over the process output.
			s.close();
		}
		String cmdOutput = buffer.toString();
		resProp.put("cmdOutput", buffer.toString());
		// exitCode is stored as an Integer through put, so getProperty returns null for it; read
		// it with get.
		resProp.put("exitCode", exitCode);
		OpManagerLogger.RBA_OUT.log("sendPopup respProp : " + resProp, 4);
		return resProp;
	}
	
	
	/**
	 * Returns one map per log entry for a single execution, or an empty list on failure.
	 */
	public List<Map> getLoggedDetails(long moID,long rbID,long executionID){
		ArrayList<Map> list=new ArrayList<Map>();
		ResultSet rs=null;
		try {
			// The exec, task-log and log-detail tables in use are read from RBDynamicTables at
			// call time.
			String execTable=RBDynamicTables.rbook_exec.currentTable;
			String taskLog=RBDynamicTables.task_log.currentTable;
			String logDetails=RBDynamicTables.log_details.currentTable;
			// The workflow, device and execution filters sit in the last ON clause, so only log
			// rows of that one execution on that device are returned.
			String qry="select rtl.TASKNAME, mo.DISPLAYNAME,ld.LOGTIME,ld.LOGSEVERITY,ld.LOGMESSAGE from "+execTable+" as rbe INNER JOIN "+taskLog+" as rtl ON rbe.EXECUTIONID=rtl.EXECUTIONID INNER JOIN "+logDetails+" as ld ON ld.LOGID=rtl.LOGID INNER JOIN ManagedObject as mo ON rbe.MOID=mo.MOID and rbe.RBID="+rbID+" and rbe.MOID="+moID+" and rbe.EXECUTIONID="+executionID;
			rs=NmsUtil.relapi.query(qry);
			HashMap<String, String> map;
			while(rs.next()){
				map=new HashMap<String, String>();
				map.put("taskName",rs.getString(1));
				map.put("deviceName",rs.getString(2));
				map.put("logTime",rs.getString(3));
				map.put("logSeverity",rs.getString(4));
				map.put("logMessage",rs.getString(5));
				list.add(map);
			}
		} catch (Exception ex) {
			OpManagerLogger.RBA_ERR.logException(ex, 1);
		}finally{
			try{
				if(rs!=null)rs.close();
			}
			catch(Exception e){
				
			}
		}
		return list;
		
	}
	
	/**
	 * Looks a workflow up by name and returns its name, description, rbID and the expanded task
	 * tree under mainTask, or null when it is missing or on failure.
	 */
	public HashMap getWorkFlowMap(String wfName) {
		HashMap toRet = null;
		try {
			// An unknown name makes getWfIDForName fail; the catch prints the exception and null
			// is returned.
			Long wfId = getWfIDForName(wfName);
			DataObject rbDO = getWorkflowViewDO(wfId);
			if(rbDO.isEmpty()){
				return null;
			}
			toRet = new HashMap(4);
			Row rbRow = rbDO.getRow("RunBook");
			// Workflow and task names pass through NmsUtil.GetString, so stored resource keys come
			// back localized.
			toRet.put("name",NmsUtil.GetString((String)rbRow.get("NAME")));
			toRet.put("description",(String)rbRow.get("DESCRIPTION"));
			toRet.put("rbID",(Long)rbRow.get("RBID"));
			
			// The entry task is the association row linked to the RunBookTaskAssocMainTask row,
			// and the whole graph is expanded from it.
			Row mainTask = rbDO.getRow("RunBookTaskAssociation",rbDO.getRow("RunBookTaskAssocMainTask"));
			Properties taskList = getWorkFlowTaskDetails(rbDO, mainTask);
			toRet.put("mainTask", taskList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return toRet;	
	}
	
	/**
	 * Same as the name-based overload, starting from the ID; an empty DataObject gives null.
	 */
	public HashMap getWorkFlowMap(Long wfId) {
		HashMap toRet = null;
		try {
			DataObject rbDO = getWorkflowViewDO(wfId);
			if(rbDO.isEmpty()){
				return null;
			}
			toRet = new HashMap(4);
			Row rbRow = rbDO.getRow("RunBook");
			toRet.put("name",NmsUtil.GetString((String)rbRow.get("NAME")));
			toRet.put("description",(String)rbRow.get("DESCRIPTION"));
			toRet.put("rbID",(Long)rbRow.get("RBID"));
			
			Row mainTask = rbDO.getRow("RunBookTaskAssociation",rbDO.getRow("RunBookTaskAssocMainTask"));
			Properties taskList = getWorkFlowTaskDetails(rbDO, mainTask);
			toRet.put("mainTask", taskList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return toRet;	
	}
	
	/**
	 * Recursively turns one task association, and everything reachable from it, into nested
	 * Properties. Each level holds associationID, name and taskID, plus child Properties under
	 * success, abort and failure for NEXTTASK, ABORTTASK and FAILTASK, with the target IDs under
	 * nextTask, abortTask and failureTask. rbDO must come from getWorkflowViewDO, because
	 * definition and tag rows are read here. No visited set is kept, so the links must form no
	 * loop, and a branch reached from two tasks is expanded once for each.
	 */
	public Properties getWorkFlowTaskDetails(DataObject rbDO, Row assocRow) throws Exception {
		Properties assocProp=new Properties();
		Row temp;
		assocProp.setProperty("associationID",assocRow.get("ASSOCID").toString());
		assocProp.setProperty("name",NmsUtil.GetString(assocRow.get("NAME").toString()));
		assocProp.setProperty("taskID",assocRow.get("TASKID").toString());
		
		// isCheck is true exactly when an evaluator row exists for the task.
		if ((temp=rbDO.getRow("RunBookEvaluatorTask", assocRow)) != null) {
			assocProp.setProperty("isCheck", "true");
		}
		else{
			assocProp.setProperty("isCheck", "false");
		}
		
		if ((temp=rbDO.getRow("RunBookTaskDefinition", assocRow)) != null) {
			assocProp.setProperty("iconName",temp.get("ICONNAME").toString());
			assocProp.setProperty("dialogId", temp.get("CREATEDIALOGID").toString());
			// Assumes a tag row exists for each defined task; filterid is added only when the tag
			// has a supported-device row.
			Row runBookTagRow = rbDO.getRow("RunBookTag", temp);
			assocProp.put("tagid", runBookTagRow.get("TAGID"));
			Row rbSupRow = rbDO.getRow("RBTaskSupportedDevices", runBookTagRow);
			if(rbSupRow != null){
				assocProp.put("filterid", rbSupRow.get("FILTERID"));
			}
		}
		
		if((temp=rbDO.getRow("RBTaskAssocDisplayProp",assocRow)) != null){
			// Canvas position, present only when a display row exists.
			assocProp.setProperty("x", temp.get("XCOORD").toString());
			assocProp.setProperty("y", temp.get("YCOORD").toString());
		}
		
		if((temp = rbDO.getRow("RunBookTaskHierarchy",assocRow))!=null){
			Row temp1;
			Properties tempProp;
			Object tempVal;
			if((tempVal=temp.get("NEXTTASK"))!=null){
				// The target association is found by ASSOCID among the rows already in rbDO, and
				// next() assumes it is there.
				temp1 = (Row)(rbDO.getRows("RunBookTaskAssociation", new Criteria(new Column("RunBookTaskAssociation","ASSOCID"), tempVal.toString(), QueryConstants.EQUAL))).next();
				assocProp.put("success", tempProp=getWorkFlowTaskDetails(rbDO,temp1));
				assocProp.put("nextTask", tempProp.get("associationID"));
			}
			if((tempVal=temp.get("ABORTTASK"))!=null){
				temp1 = (Row)(rbDO.getRows("RunBookTaskAssociation", new Criteria(new Column("RunBookTaskAssociation","ASSOCID"), tempVal.toString(), QueryConstants.EQUAL))).next();
				assocProp.put("abort", tempProp=getWorkFlowTaskDetails(rbDO,temp1));
				assocProp.put("abortTask", tempProp.get("associationID"));
			}
		}
		if((temp = rbDO.getRow("RunBookEvalTaskHierarchy",assocRow))!=null){
			Row temp1;
			Properties tempProp;
			
			// FAILTASK must be set whenever an eval hierarchy row exists, since toString is called
			// on it.
			temp1 = (Row)(rbDO.getRows("RunBookTaskAssociation", new Criteria(new Column("RunBookTaskAssociation","ASSOCID"), temp.get("FAILTASK").toString(), QueryConstants.EQUAL))).next();
			assocProp.put("failure", tempProp=getWorkFlowTaskDetails(rbDO,temp1));
			assocProp.put("failureTask", tempProp.get("associationID"));
		}
		// Free-form task properties are copied after the fixed keys, so a PROPNAME equal to an
		// earlier key such as name replaces it.
		Iterator<Row> addnIt = rbDO.getRows("RBTaskAssocAdditionalProp", assocRow);
		while(addnIt.hasNext()){
			temp = addnIt.next();
			assocProp.put(temp.get("PROPNAME"), temp.get("PROPVALUE"));
		}
		
		String itemName = "";
		// For task names containing ServiceNow with a servicenowItem other than none or empty, the
		// item's name is looked up and stored as itemName when non-empty.
		if( assocProp.getProperty("name").contains("ServiceNow") ) {
			if(assocProp.getProperty("servicenowItem") != null && !assocProp.getProperty("servicenowItem").equals("none") && !assocProp.getProperty("servicenowItem").equals("")) {
				itemName = ServiceNowTPIHandler.getItemName(assocProp.getProperty("servicenowItem"));
				if(itemName != null && !itemName.equals("")) {
					assocProp.setProperty("itemName", itemName);
				}
			}
		}

		if((temp = rbDO.getRow("RBTaskVsElement",assocRow))!=null){
			Row managedObjRow = rbDO.getRow("ManagedObject", temp);
			if(managedObjRow != null){
				assocProp.put("moID", managedObjRow.get("MOID").toString());
				assocProp.put("deviceDisplayName", managedObjRow.get("DISPLAYNAME").toString());
			}
		}

		// The data source for this TASKID adds its task-specific fields last.
		RBTDataSourceCache.getDataSource((Long)assocRow.get("TASKID")).loadTask(rbDO,assocProp);
		return assocProp;
	}
	
	/**
	 * Method to get workflow details in terms of map
	 * @param wfID
	 * @return Map with the workflow details 
	 * @throws Exception
	 */
	public Map getWfMap(long wfID) throws Exception {
		// Returns an empty map, not null, for an unknown or task-less workflow.
		Map map=new LinkedHashMap();
			DataObject rbDO=getWorkflowDO(wfID);
			if(rbDO.isEmpty()){
				return map;
			}
			Row rbRow=rbDO.getRow("RunBook");
			map.put("name",rbRow.get("NAME"));
			map.put("description",rbRow.get("DESCRIPTION"));
			// Uses getTaskDetails, which needs only the tables getWorkflowDO loads.
			Row mainTask = rbDO.getRow("RunBookTaskAssociation",rbDO.getRow("RunBookTaskAssocMainTask"));
			Properties taskList = getTaskDetails(rbDO, mainTask);
			map.put("mainTask", taskList);
		return map;
	}
	
	private void includeTaskName(Properties taskList, DataObject dataObj) throws DataAccessException {
		// Iterates over a clone because taskList is changed inside the loop; changing a Hashtable
		// while iterating it directly would throw ConcurrentModificationException.
		Properties prop=(Properties) taskList.clone();
		Iterator<Map.Entry<Object, Object>> ite=prop.entrySet().iterator();
		Map.Entry entry;
		while(ite.hasNext()){
			entry=ite.next();
			Object key=entry.getKey();
			Object value=entry.getValue();
			if(value instanceof Properties ){
				// Recurses into nested branch Properties, so every level of the tree is converted.
				includeTaskName((Properties)value,dataObj);
			}
			else{
				if(key.toString().equals("taskID")){
					// Replaces taskID with taskName from the matching RunBookTaskDefinition row;
					// dataObj must hold that row for every task ID in the tree.
					Row taskDefRow=(Row)(dataObj.getRows("RunBookTaskDefinition",new Criteria(new Column("RunBookTaskDefinition","TASKID"),value,QueryConstants.EQUAL))).next();
					taskList.put("taskName",taskDefRow.get("NAME"));
					taskList.remove(key);
				}
			}
		}			
		
	}
	
	/**
	 * Method to get task details for displaying in GUI, called recursively
	 * @param rbDO
	 * @param assocRow
	 * @return Configured task as properties
	 * @throws Exception
	 */
	public Properties getTaskDetails(DataObject rbDO, Row assocRow) throws Exception {
		// Recursive twin of getWorkFlowTaskDetails for GUI display. It keeps the raw NAME and
		// skips the isCheck, icon, dialog, tag and ServiceNow lookups. It follows the same
		// success, abort and failure links, so it works on the lighter DataObject from
		// getWorkflowDO.
		Properties assocProp=new Properties();
		Row temp;
		assocProp.setProperty("associationID",assocRow.get("ASSOCID").toString());
		assocProp.setProperty("name",assocRow.get("NAME").toString());
		assocProp.setProperty("taskID",assocRow.get("TASKID").toString());
		
		if((temp = rbDO.getRow("RBTaskAssocDisplayProp",assocRow))!=null){
			assocProp.setProperty("x", temp.get("XCOORD").toString());
			assocProp.setProperty("y", temp.get("YCOORD").toString());
		}
		
		if((temp = rbDO.getRow("RunBookTaskHierarchy",assocRow))!=null){
			Row temp1;
			Properties tempProp;
			Object tempVal;
			if((tempVal=temp.get("NEXTTASK"))!=null){
				temp1 = (Row)(rbDO.getRows("RunBookTaskAssociation", new Criteria(new Column("RunBookTaskAssociation","ASSOCID"), tempVal.toString(), QueryConstants.EQUAL))).next();
				assocProp.put("success", tempProp=getTaskDetails(rbDO,temp1));
				assocProp.put("nextTask", tempProp.get("associationID"));
			}
			if((tempVal=temp.get("ABORTTASK"))!=null){
				temp1 = (Row)(rbDO.getRows("RunBookTaskAssociation", new Criteria(new Column("RunBookTaskAssociation","ASSOCID"), tempVal.toString(), QueryConstants.EQUAL))).next();
				assocProp.put("abort", tempProp=getTaskDetails(rbDO,temp1));
				assocProp.put("abortTask", tempProp.get("associationID"));
			}
		}
		if((temp = rbDO.getRow("RunBookEvalTaskHierarchy",assocRow))!=null){
			Row temp1;
			Properties tempProp;
			
			temp1 = (Row)(rbDO.getRows("RunBookTaskAssociation", new Criteria(new Column("RunBookTaskAssociation","ASSOCID"), temp.get("FAILTASK").toString(), QueryConstants.EQUAL))).next();
			assocProp.put("failure", tempProp=getTaskDetails(rbDO,temp1));
			assocProp.put("failureTask", tempProp.get("associationID"));
		}
		// Additional properties are applied after the fixed keys and may replace them.
		Iterator<Row> addnIt = rbDO.getRows("RBTaskAssocAdditionalProp", assocRow);
		while(addnIt.hasNext()){
			temp = addnIt.next();
			assocProp.put(temp.get("PROPNAME"), temp.get("PROPVALUE"));
		}
		
		if((temp = rbDO.getRow("RBTaskVsElement",assocRow))!=null){
			Row managedObjRow = rbDO.getRow("ManagedObject", temp);
			if(managedObjRow != null){
				assocProp.put("moID", managedObjRow.get("MOID").toString());
				assocProp.put("deviceDisplayName", managedObjRow.get("DISPLAYNAME").toString());
			}
		}
		RBTDataSourceCache.getDataSource((Long)assocRow.get("TASKID")).loadTask(rbDO,assocProp);
		return assocProp;
	}
	
	/**
	 * Method to get Profile id and name of a Workflow
	 * @param wfID
	 * @return DataObject
	 * @throws DataAccessException
	 */
	public DataObject getProfileId(Long wfID) throws DataAccessException {
		// Profile link and profile rows of the workflow; the inner joins make the result empty
		// when the workflow has no profile.
		SelectQuery sq=new SelectQueryImpl(new Table("RunBook"));
		sq.addSelectColumn(new Column("RunBook","*"));
		sq.addSelectColumn(new Column("RunBookNotification","*"));
		sq.addSelectColumn(new Column("NotificationProfile","*"));
		sq.addJoin(new Join("RunBook","RunBookNotification",new String[]{"RBID"},new String[]{"RBID"},Join.INNER_JOIN));
		sq.addJoin(new Join("RunBookNotification","NotificationProfile",new String[]{"PROFILEID"},new String[]{"PROFILEID"},Join.INNER_JOIN));
		sq.setCriteria(new Criteria(new Column("RunBook","RBID"),wfID,QueryConstants.EQUAL));
		return DataAccess.get(sq);
	}

	public void addDummyMOForExternalDevice(String[] selectedDevices) {
		// Null props makes the callee fetch device names from IT360.
		addDummyMOForExternalDevice(selectedDevices,null);
	}
	
	/**
	 * adding the dummy Externalmo
	 * @param selectedDevices
	 * @param deviceProps 
	 */
	public void addDummyMOForExternalDevice(String[] selectedDevices, Properties deviceProps) {
		// Without caller-supplied names, the names for the IDs come from IT360's SER device set.
		if(deviceProps == null || deviceProps.isEmpty()){
			deviceProps = IT360Util.getFilteredDevices("SER");
		}
		// Each ID is handled in its own try, so one failure is printed and the loop moves on.
		for (String devID : selectedDevices) {
			PreparedStatement ps=null;
			try {
				Properties p = new Properties();
                p.put("moID", devID);
                // An ID already present in the topology is skipped, leaving the existing object
                // untouched.
                Vector v = NmsWrapperUtil.getTopoAPI().getObjectNamesWithProps(p, false);
				if(v !=null && !v.isEmpty()){
					continue;
				}
				ManagedObject mo = new ManagedObject();
				Properties moProps = new Properties();
				String deviceName = null;
				// When no name is known for the ID, the object is added with only its ID and flags
				// set.
				if(deviceProps != null && !deviceProps.isEmpty()){
					deviceName = deviceProps.getProperty(devID);
					if(deviceName != null){
						moProps.put("name",deviceName);
						mo.setName(deviceName);
						mo.setDisplayName(deviceName);
					}
				}
				moProps.put("moID",devID);
				// These objects are added as unmanaged and not to be discovered.
				moProps.put("managed","false");
				moProps.put("discover","false");
				mo.setProperties(moProps);
				boolean isDeviceAdded = NmsWrapperUtil.getTopoAPI().addObject(mo);
            	// The ID is written to MANAGEDOBJECTID and ExternalRBDeviceMapperTable only after
            	// the topology accepts the object; isExternalMO later reads the second table. A
            	// non-numeric ID fails at Long.parseLong.
            	if(isDeviceAdded){
					String query1 = "insert into MANAGEDOBJECTID values (" + Long.parseLong(devID) + ")";
                    String query2 = "insert into ExternalRBDeviceMapperTable values (" + Long.parseLong(devID) + ")";
                    ps=NmsUtil.relapi.getPreparedStatement(query1);
                    NmsUtil.relapi.executeUpdate(ps);
                    ps=NmsUtil.relapi.getPreparedStatement(query2);
                    NmsUtil.relapi.executeUpdate(ps);
                    
				}
	        }catch(Exception e){
	        	e.printStackTrace();
	        }finally{
	    			try {
						if (ps != null)
						ps.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
	    	}
		}
	}
	
	/*
	    Adds a dummy MO for the external device
	*/
	public String addDummyMOForExternalDevice(String devID) {
		// An empty Properties triggers the IT360 name lookup in the two-argument version.
		return addDummyMOForExternalDevice(devID,new Properties());
	}
	
	/**
	 * Unlike the array version, this does not check whether the ID already exists. Returns the
	 * name used, or null when none was found for devID.
	 */
	public String addDummyMOForExternalDevice(String devID, Properties deviceProps) {
		
		PreparedStatement ps=null;
		String deviceName=null;
		try {
			if(deviceProps == null || deviceProps.isEmpty()){
				deviceProps = IT360Util.getFilteredDevices("SER");
			}
            
				
				ManagedObject mo = new ManagedObject();
				Properties moProps = new Properties();
				
				if(deviceProps != null && !deviceProps.isEmpty()){
					deviceName = deviceProps.getProperty(devID);
					if(deviceName != null){
						moProps.put("name",deviceName);
						mo.setName(deviceName);
						mo.setDisplayName(deviceName);
					}
				}
				moProps.put("moID",devID);
				moProps.put("managed","false");
				moProps.put("discover","false");
				mo.setProperties(moProps);
				boolean isDeviceAdded = NmsWrapperUtil.getTopoAPI().addObject(mo);
            	if(isDeviceAdded){ 

					String query1 = "insert into MANAGEDOBJECTID values (" + Long.parseLong(devID) + ")";
                    String query2 = "insert into ExternalRBDeviceMapperTable values (" + Long.parseLong(devID) + ")";
                    ps=NmsUtil.relapi.getPreparedStatement(query1);
                    NmsUtil.relapi.executeUpdate(ps);
                    ps=NmsUtil.relapi.getPreparedStatement(query2);
                    NmsUtil.relapi.executeUpdate(ps);
				}
			
        }catch(Exception e){
        	e.printStackTrace();
        }finally{
    			try {
					if (ps != null)
					ps.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
    	}
		return deviceName;
	}
	

	
	/*
	    Adds a dummy MO for the external device if it is not present already
	*/
	
	public void addDummyMOForExternalDevice(String devID, String deviceName) {
		// Does nothing when an object with this moID exists; otherwise adds one, using the given
		// name as both name and display name.
		PreparedStatement ps=null;
		try {
			
			Properties p = new Properties();
			p.put("moID", devID);
			Vector v = NmsWrapperUtil.getTopoAPI().getObjectNamesWithProps(p, false);
			if(v !=null && !v.isEmpty()){
			}
            else{
                ManagedObject mo = new ManagedObject();
                Properties moProps = new Properties();
                
                moProps.put("moID",devID);
                moProps.put("managed","false");
                moProps.put("discover","false");
                moProps.put("name",deviceName);
                mo.setName(deviceName);
                mo.setDisplayName(deviceName);
                mo.setProperties(moProps);
                boolean isDeviceAdded = NmsWrapperUtil.getTopoAPI().addObject(mo);
            if(isDeviceAdded){ 

                            String query1 = "insert into MANAGEDOBJECTID values (" + Long.parseLong(devID) + ")";
                            String query2 = "insert into ExternalRBDeviceMapperTable values (" + Long.parseLong(devID) + ")";
                            ps=NmsUtil.relapi.getPreparedStatement(query1);
                            NmsUtil.relapi.executeUpdate(ps);
                            ps=NmsUtil.relapi.getPreparedStatement(query2);
                            NmsUtil.relapi.executeUpdate(ps);
                    }
		}
        }catch(Exception e){
        	e.printStackTrace();
        }finally{
    			try {
					if (ps != null)
					ps.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
    	}
	}
	
	/*
         Check If external device
    */
    
        public boolean isExternalMO(String moID) {
            
            // Null IDs are not external. A non-numeric ID fails inside the try, is printed, and
            // gives false.
            boolean isExtMO = false;
            if(moID == null) {
                return isExtMO;
            }

            ResultSet rs=null;
            PreparedStatement ps=null;
            try{
                // A row for the ID in ExternalRBDeviceMapperTable, written by the
                // addDummyMOForExternalDevice methods, marks the device as external.
                String query = "select EXTMOID from ExternalRBDeviceMapperTable where EXTMOID="+Long.parseLong(moID);
                ps=NmsUtil.relapi.getPreparedStatement(query);
                rs=NmsUtil.relapi.executeQuery(ps);
                // Found in extMO table
                if(rs.next()){
                    isExtMO = true;
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                    OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs,ps);
            }
            return isExtMO;
            
        }
     
	public JSONObject getExternalMODetails(String moID, String deviceName) {
	
		JSONObject deviceInfo = null;
		try {
			// Asks IT360 for device details using the action, device name, MOID and APM API key.
			// Returns null for an empty answer or any failure, including a reply that is not a
			// JSON object.
			NameValuePair[] params = new NameValuePair[4];
			String apiKey = IT360Util.getAPMAPIKey();
			params[0] = new NameValuePair("ACTION","GET_DEVICE_DETAILS");
			params[1] = new NameValuePair("DEVICENAME",deviceName);
			params[2] = new NameValuePair("MOID",""+moID);
			params[3] = new NameValuePair("apikey",apiKey);
			
			String resp = IT360Util.apiCall(params);
			if(resp !=null && !resp.equals("")){
				deviceInfo = new JSONObject(resp);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return deviceInfo;
	
	}
		
		
/**
	 * deleting the dummy Externalmo
	 * @param deviceName
	 */
	public Properties deleteDummyMOForExternalDevice(String deviceName) {
		// Empty Properties means no device was deleted; DEVICE_DELETED becomes true once the
		// topology object is removed.
		Properties resultProps = new Properties();
        try {
			if(deviceName != null){
				ManagedObject mo = NmsWrapperUtil.getTopoAPI().getByName(deviceName);
				if(mo != null){
					// The moID is read before deletion, while the object is still in hand, and is
					// then used to remove the device's database details.
					String moID= mo.getProperties().getProperty("moID");
					NmsWrapperUtil.getTopoAPI().deleteObjectAndSubElements(deviceName);
					resultProps.setProperty("DEVICE_DELETED","true");
					// If this step fails, DEVICE_DELETED is already set, so the caller still sees
					// true.
					MODBUtil.getInstance().deleteMODetails(new Long(moID));
				}
			}
        }catch(Exception e){
        	e.printStackTrace();
        }
		return resultProps;
	}
	
	 //Returns the user mapped to the workflow
	public Long getWFUserMappingID(Long rbID){
		// Returns the USERID of the first mapping row for the workflow, or null when none exists
		// or the query fails.
		Long userID = null;
		try {
			SelectQuery queryImpl = new SelectQueryImpl(new Table("RunBookUserMapping"));
			queryImpl.addSelectColumn(new Column("RunBookUserMapping", "*"));
		    Criteria cri = new Criteria(new Column("RunBookUserMapping", "RUNBOOKID"),rbID, QueryConstants.EQUAL);
		    queryImpl.setCriteria(cri);
		    DataObject dObj = DataAccess.get(queryImpl);
		    if(dObj.isEmpty()){
		    	return null;
		    }
		    Row r=dObj.getFirstRow("RunBookUserMapping");
		    userID = (Long) r.get("USERID");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return userID;
		
	}
	
	public DataObject getDeviceSpecificProfileDO(Long wfID,String deviceName) throws DataAccessException {
		// Same as getDeviceProfileDO without the NotificationTimeWindow rows.
		SelectQuery sq=new SelectQueryImpl(new Table("RunBook"));
		sq.addSelectColumn(new Column("RunBook","*"));
		sq.addSelectColumn(new Column("RunBookNotification","*"));
		sq.addSelectColumn(new Column("NotificationProfile","*"));
		sq.addSelectColumn(new Column("ProfileAssociation","*"));
		sq.addSelectColumn(new Column("ManagedObject","*"));
		sq.addSelectColumn(new Column("ProfileCriteria","*"));
		sq.addSelectColumn(new Column("Node","*"));
		sq.addJoin(new Join("RunBook","RunBookNotification",new String[]{"RBID"},new String[]{"RBID"},Join.INNER_JOIN));
		sq.addJoin(new Join("RunBookNotification","NotificationProfile",new String[]{"PROFILEID"},new String[]{"PROFILEID"},Join.INNER_JOIN));
		sq.addJoin(new Join("NotificationProfile","ProfileAssociation",new String[]{"PROFILEID"},new String[]{"PROFILEID"},Join.INNER_JOIN));
		sq.addJoin(new Join("ProfileAssociation","ManagedObject",new String[]{"AGENT"},new String[]{"NAME"},Join.INNER_JOIN));
		sq.addJoin(new Join("ProfileAssociation","ProfileCriteria",new String[]{"CRITERIAID"},new String[]{"CRITERIAID"},Join.INNER_JOIN));
		sq.addJoin(new Join("ManagedObject","Node",new String[]{"NAME"},new String[]{"NAME"},Join.INNER_JOIN));
		sq.setCriteria(new Criteria(new Column("NotificationProfile","ACTIONNAME"),"Run Book",QueryConstants.EQUAL).and(new Column("RunBook","RBID"),wfID,QueryConstants.EQUAL).and(new Column("ProfileAssociation","AGENT"),deviceName,QueryConstants.EQUAL));		
		return DataAccess.get(sq);		
	}

	public boolean customizeTaskForSetup(Row rbTaskRow) {
		// Returns false only for a row whose FILTERID is 1 when isWinServer reports false. A null
		// row returns true, and a row with a null FILTERID fails on toString.
		if (rbTaskRow != null && "1".equals(rbTaskRow.get("FILTERID").toString()) && !OpManagerUtil.getInstance().isWinServer()) {
			return false;
		}
		return true;
	}
}
