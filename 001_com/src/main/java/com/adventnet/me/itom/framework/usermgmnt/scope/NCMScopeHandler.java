/*
 * Decides, with one method per kind of object, whether the user behind the current API call may
 * reach the object or objects whose ids arrive as the parameter value in ScopeValidationData. Each
 * check gets the current user id or login id from APIUtil. It then fetches the ids that user may
 * reach from NCMUserMgmtUtil, NCMScopeUtil, RESTApiQueryUtil or a direct query, and tests the
 * requested ids against them. A null parameter value lets the request through, and several checks
 * also pass at once for an admin server user. A caught exception is logged and becomes a refusal.
 * The request and response arguments are never read.
 */
package com.adventnet.me.itom.framework.usermgmnt.scope;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.ncm.api.NCMScopeUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class  NCMScopeHandler{

	private static final Logger LOGGER = Logger.getLogger(NCMScopeHandler.class.getName());

	/**
	 * Single resource id: Long.valueOf throws NumberFormatException on a value such as "abc",
	 * which the catch turns into false; otherwise NCMUserMgmtUtil's per-user resource test
	 * decides.
	 */
	public boolean isResourceAvailableForUser(ScopeValidationData scopeData,HttpServletRequest request,HttpServletResponse response)throws Exception{ 
		 try{
			 // The admin lookup runs before the null test, so if it throws, even a request without
			 // the parameter is refused.
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
			 if(scopeData.getParamValue() == null || isAdminServer){
				 return true;
			 }
			 Long resourceID = Long.valueOf(scopeData.getParamValue());
			 return NCMUserMgmtUtil.getInstance().isResourceAvailableForUser(APIUtil.getInstance().getUserId(),resourceID);
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"### Exception in isResourceAvailableForUser : ",e);
		}
		// Reached only after an exception, so any failed lookup denies access.
		return false;
	}
	

	 
	/**
	 * Multi-id variant: removes the user's resource ids from the requested list and passes only
	 * when nothing is left. For example, a request of [5, 7] against user resources {5, 9} leaves
	 * [7], so the result is false. An empty request list passes.
	 */
	public boolean isResourcesAvailableForUser(ScopeValidationData scopeData,HttpServletRequest request,HttpServletResponse response)throws Exception{ 
		 try{
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
			 if(scopeData.getParamValue() == null || isAdminServer){
				 return true;
			 }
			 // The cast needs getAsLongList to hand back an ArrayList; any other List type raises
			 // ClassCastException and ends in false.
			 ArrayList resourceIds = (ArrayList) RESTApiQueryUtil.getInstance().getAsLongList(scopeData.getParamValue());
			 LinkedHashMap userResource = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(APIUtil.getInstance().getUserId());
			 // The map's keys are the resource ids, so only the key set takes part in the
			 // comparison.
			 ArrayList userResourceList = new ArrayList(userResource.keySet());
			 if (resourceIds == null || userResourceList == null)
			 {
				 return true;
			 }
			 resourceIds.removeAll(userResourceList);
			 if (resourceIds.size() <= 0)
			 {
				 return true;
			 }
			 else
				 return false;
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"### Exception in isResourceAvailableForUser : ",e);
		}
		return false;
	}

	/**
	 * A single configlet audit id passes only when the user's audit list holds an equal Long,
	 * because contains compares with equals.
	 */
	public boolean isConfigletAuditAvailableForUser(ScopeValidationData scopeData,HttpServletRequest request,HttpServletResponse response)throws Exception{ 
		 try{
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
			 if(scopeData.getParamValue() == null || isAdminServer){
				 return true;
			 }
			 Long executionID = Long.valueOf(scopeData.getParamValue());
			 ArrayList execList = NCMScopeUtil.getInstance().getUserConfigletAudits(APIUtil.getInstance().getUserId());
			 if(execList.contains(executionID)){
				 return true;
			 }
			 return false;
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"### Exception while checking configlet audits for user : ",e);
		}
		return false;
	} 

	/**
	 * Parses every entry with new Long, so one non-numeric entry makes the whole check throw and
	 * return false. Unlike the single-id variant, there is no admin shortcut.
	 */
	public boolean isConfigletAuditsAvailableForUser(ScopeValidationData scopeData,HttpServletRequest request,HttpServletResponse response)throws Exception{ 
		 try{
			 if(scopeData.getParamValue() == null){
				 return true;
			 }
			 String[] executionIdsStr = RESTApiQueryUtil.getInstance().getAsStringArray(scopeData.getParamValue());
			 ArrayList execList = NCMScopeUtil.getInstance().getUserConfigletAudits(APIUtil.getInstance().getUserId());
			 if(executionIdsStr == null){
				 return true;
			 }
			 int len = executionIdsStr.length;
			 Long[] executionIds = new Long[len];
			 for(int i = 0; i < len; i++){
				 executionIds[i] = new Long(executionIdsStr[i]);
			 }
			 // Arrays.asList gives a fixed-size list that rejects removeAll, so it is copied into
			 // an ArrayList before the subtraction below.
			 ArrayList execIDList = new ArrayList(Arrays.asList(executionIds));
			 if(execIDList == null || execList == null){
				 return true;
			 }
			 execIDList.removeAll(execList);
			 if(execIDList.size() <= 0){
				 return true;
			 }else{
				 return false;
			 }
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"### Exception while checking configlet audits for user : ",e);
		}
		return false;
	} 
 
	/**
	 * Configlet scope is keyed by login name, not user id: login id is turned into a login name,
	 * that into the associated configlets, and then the requested ids are subtracted as in
	 * isResourcesAvailableForUser.
	 */
	public boolean isConfigletsAllowedForUser(ScopeValidationData scopeData,HttpServletRequest request,HttpServletResponse response)throws Exception{ 
		 try{
			 if(scopeData.getParamValue() == null){
				 return true;
			 }
			 ArrayList tempList = (ArrayList)RESTApiQueryUtil.getInstance().getAsLongList(scopeData.getParamValue());
			 ArrayList userConfigletList = RESTApiQueryUtil.getInstance().getAssociatedConfigletsForUser(NCMUserMgmtUtil.getInstance().getLoginName(APIUtil.getInstance().getLoginId()));
			 if(tempList == null || userConfigletList == null){
				 return true;
			 }
			 tempList.removeAll(userConfigletList);
			 if(tempList.size() <= 0){
				 return true;
			 }
			 return false;
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"### Exception while checking configlet audits for user : ",e);
		}
		return false;
	}
	
	/**
	 * A single configlet id passes when the user's configlet list contains it, or when that list
	 * is null.
	 */
	public boolean isConfigletAllowedForUser(ScopeValidationData scopeData,HttpServletRequest request,HttpServletResponse response)throws Exception{ 
		 try{
			 if(scopeData.getParamValue() == null){
				 return true;
			 }
			 Long configletID =  Long.valueOf(scopeData.getParamValue());
			 ArrayList userConfigletList = RESTApiQueryUtil.getInstance().getAssociatedConfigletsForUser(NCMUserMgmtUtil.getInstance().getLoginName(APIUtil.getInstance().getLoginId()));
			 if(configletID == null || userConfigletList == null || userConfigletList.contains(configletID)){
				 return true;
			 }
			 return false;
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"### Exception while checking configlet audits for user : ",e);
		}
		return false;
	}
	
	/**
	 * Resolves the configlet name to a TEMPLATE_ID by an exact-match query on NCMTemplate, then
	 * applies the same membership test as isConfigletAllowedForUser. When several templates share
	 * the name, getFirstValue uses only one of them.
	 */
	public boolean isConfigletNameAllowedForUser(ScopeValidationData scopeData,HttpServletRequest request,HttpServletResponse response)throws Exception{ 
		 try{
			 String configletName =  scopeData.getParamValue();
			 if(configletName == null){
				 return true;
			 }
			 SelectQuery sq = new SelectQueryImpl(new Table("NCMTemplate"));
			 sq.addSelectColumn(new Column("NCMTemplate","TEMPLATE_ID"));
			 sq.addSelectColumn(new Column("NCMTemplate","TEMPLATE_NAME"));
			 // 0 is the equality comparator
			 Criteria cri=new Criteria(new Column("NCMTemplate","TEMPLATE_NAME"),configletName,0);
			 sq.setCriteria(cri);
			 Persistence persistence=NCMLookupUtil.getInstance().getPersistence();
			 DataObject dObj=persistence.get(sq);
			 Long configletID = null;
			 // A name with no matching template yields no NCMTemplate rows, and the check then
			 // passes.
			 if(dObj !=null && dObj.containsTable("NCMTemplate")){
				 configletID= (Long)dObj.getFirstValue("NCMTemplate","TEMPLATE_ID");
			 }else{
				 return true;
			 }
			 ArrayList userConfigletList = RESTApiQueryUtil.getInstance().getAssociatedConfigletsForUser(NCMUserMgmtUtil.getInstance().getLoginName(APIUtil.getInstance().getLoginId()));
			 if(configletID == null || userConfigletList == null || userConfigletList.contains(configletID)){
				 return true;
			 }
			 return false;
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"### Exception while checking configlet audits for user : ",e);
		}
		return false;
	}
	
	/**
	 * The admin test comes first here, so admins pass whatever the parameter holds.
	 */
	public boolean isScheduleAllowedForUser(ScopeValidationData scopeData,HttpServletRequest request,HttpServletResponse response)throws Exception{ 
		 try{
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
			 if(isAdminServer){
				 return true;
			 }
			 String scheduleIDStr = scopeData.getParamValue();
			 // The literal "new" is accepted before parsing; Long.valueOf would otherwise throw on
			 // it and the request would be refused.
			 if(scheduleIDStr == null || scheduleIDStr.equals("new")){
				 return true;
			 }
			 Long scheduleID = Long.valueOf(scheduleIDStr);
			 ArrayList userSchedules = NCMScopeUtil.getInstance().getSchedulesForUser(APIUtil.getInstance().getUserId());
			 if(userSchedules.contains(scheduleID)){
				 return true;
			 }
			 return false;
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"### Exception in isScheduleAllowedForUser ",e);
		}
		return false;
	}
	
	/**
	 * Change rules have no admin shortcut. If getChangeRulesForUser returns null, contains throws
	 * and the catch returns false.
	 */
	public boolean isChangeRuleAllowedForUser(ScopeValidationData scopeData,HttpServletRequest request,HttpServletResponse response)throws Exception{ 
		 try{
			 String ruleIDStr = scopeData.getParamValue();
			 if(ruleIDStr == null){
				 return true;
			 }
			 Long ruleID = Long.valueOf(ruleIDStr);
			 ArrayList userChangeRules = NCMScopeUtil.getInstance().getChangeRulesForUser(APIUtil.getInstance().getUserId());
			 if(userChangeRules.contains(ruleID)){
				 return true;
			 }
			 return false;
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"### Exception in isScheduleAllowedForUser ",e);
		}
		return false;
	}
	
	/**
	 * A draft is checked through its resource: the draft id is mapped to a resource id, and the
	 * user's access to that resource decides.
	 */
	public boolean isDraftAllowedForUser(ScopeValidationData scopeData,HttpServletRequest request,HttpServletResponse response)throws Exception{ 
		 try{
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
			 if(isAdminServer){
				 return true;
			 }
			 String draftIDStr = scopeData.getParamValue();
			 if(draftIDStr == null){
				 return true;
			 }
			 Long draftID = Long.valueOf(draftIDStr);
			 Long resourceID = NCMScopeUtil.getInstance().getResourceForDraft(draftID);
			 return NCMUserMgmtUtil.getInstance().isResourceAvailableForUser(APIUtil.getInstance().getUserId(), resourceID);
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"### Exception in isDraftAllowedForUser ",e);
		}
		return false;
	}
	
	/**
	 * Bulk draft check: the drafts' resource ids, minus the user's resources, must come out empty.
	 * Several drafts on one resource each add their resource to the list, and each copy is removed
	 * by removeAll.
	 */
	public boolean isDraftDeleteAllowed(ScopeValidationData scopeData,HttpServletRequest request,HttpServletResponse response)throws Exception{ 
		 try{
			 if(scopeData.getParamValue()==null){
				 return true;
			 }
			 long[] draftArr = RESTApiQueryUtil.getInstance().getAslongArray(scopeData.getParamValue());  
			 ArrayList resList = NCMScopeUtil.getInstance().getResourcesForDrafts(draftArr);
			 LinkedHashMap userResource = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(APIUtil.getInstance().getUserId());
			 ArrayList userResourceList = new ArrayList(userResource.keySet());
			 if (resList == null || userResourceList == null)
			 {
				 return true;
			 }
			 resList.removeAll(userResourceList);
			 if (resList.size() <= 0)
			 {
				 return true;
			 }
			 else
				 return false;
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"### Exception in isDraftAllowedForUser ",e);
		}
		return false;
	}
	
	/**
	 * Requested custom terminal device ids, minus the user's custom terminal devices, must come
	 * out empty; a null from either side passes.
	 */
	public boolean isCustomDevicesAllowedForUser(ScopeValidationData scopeData,HttpServletRequest request,HttpServletResponse response)throws Exception{ 
		 try{
			 if(scopeData.getParamValue()==null){
				 return true;
			 }
			 ArrayList devList = (ArrayList) RESTApiQueryUtil.getInstance().getAsLongList(scopeData.getParamValue());
			 ArrayList userDevList = NCMScopeUtil.getInstance().getCustomTerminalDevicesForUser(APIUtil.getInstance().getUserId());
			 if(devList == null || userDevList == null){
				 return true;
			 }
			 devList.removeAll(userDevList);
			 if(devList.size() <= 0){
				 return true;
			 }
			 return false;
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"### Exception in isCustomDeviceAllowedForUser ",e);
		}
		return false;
	}
	
	/**
	 * A single custom terminal device id passes for admins, for a null device list, or when the
	 * list contains the id.
	 */
	public boolean isCustomDeviceAllowedForUser(ScopeValidationData scopeData,HttpServletRequest request,HttpServletResponse response) throws Exception { 
		 try{
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
			 if(scopeData.getParamValue() == null || isAdminServer ){
				 return true;
			 }
			 Long deviceID = Long.valueOf(scopeData.getParamValue());
			 ArrayList userDevList = NCMScopeUtil.getInstance().getCustomTerminalDevicesForUser(APIUtil.getInstance().getUserId());
			 if(deviceID == null || userDevList == null || userDevList.contains(deviceID)){
				 return true;
			 }
			 return false;
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"### Exception in isCustomDeviceAllowedForUser ",e);
		}
		return false;
	}
	
	
	/**
	 * A resource policy is checked through the resource it belongs to; when no resource is found
	 * for the policy id, the check passes.
	 */
	public boolean isResPolicyAvailableForUser(ScopeValidationData scopeData,HttpServletRequest request,HttpServletResponse response) throws Exception {
		 try{
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
			 if(scopeData.getParamValue() == null || isAdminServer ){
				 return true;
			 }
			 Long resPolicyID = Long.valueOf(scopeData.getParamValue());
			 Long resourceID = NCMScopeUtil.getInstance().getResourceFromResPolicy(resPolicyID);
			 if(resourceID == null){
					return true;
			 }
			 return NCMUserMgmtUtil.getInstance().isResourceAvailableForUser(APIUtil.getInstance().getUserId(), resourceID);
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"### Exception in isResPolicyAvailableForUser ",e);
		}
		return false;
	}
	
	
	/**
	 * Approves an operation from the operation audit table. The order of tests matters: admin
	 * passes, operator is refused, an unknown audit id passes, and then the operation name and
	 * status choose which resource test applies.
	 */
	public boolean isDevOperationApprovedForUser(ScopeValidationData scopeData,HttpServletRequest request,HttpServletResponse response)throws Exception{ 
		 try{
			 boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
			 if(scopeData.getParamValue() == null || isAdminServer){
				 return true;
			 }
			 // operator users are rejected before the audit row is looked up
			 if(NCMUserMgmtUtil.getInstance().isOperator(APIUtil.getInstance().getUserId())){
				 return false;
			 }
			 Long operationID = (Long.valueOf(scopeData.getParamValue()));
			 // A row holding only OPERATION_AUDIT_ID serves as the key for fetching that single
			 // audit record.
			 Row auditRow = new Row("NCMOperationAudit");
			 auditRow.set("OPERATION_AUDIT_ID",operationID);
			 DataObject auditDO = NCMLookupUtil.getInstance().getPersistence().get("NCMOperationAudit", auditRow);
			 // if the data object does not contain the data then return true
			 if(auditDO == null || !auditDO.containsTable("NCMOperationAudit")){
				 return true;
			 }
			 auditRow = auditDO.getFirstRow("NCMOperationAudit");
			 String operationName = (String) auditRow.get("OPERATIONNAME");
			 String operationStatus = (String) auditRow.get("OPERATIONSTATUS");
			 // Going through String.valueOf accepts any numeric column type. A null RESOURCEID
			 // becomes "null", which fails parsing and makes the check return false.
			 Long resourceID = Long.valueOf(String.valueOf(auditRow.get("RESOURCEID")));
			 // Failed backups and script executions are allowed for anyone who can reach the
			 // device, power users included, because this branch is tested before the power-user
			 // refusal.
			 if((operationName.equalsIgnoreCase("Backup") && operationStatus.equalsIgnoreCase("Failure"))|| operationName.equalsIgnoreCase("Script Execution") ){
				 return NCMUserMgmtUtil.getInstance().isResourceAvailableForUser(APIUtil.getInstance().getUserId(),resourceID);
			 }
			 else if(NCMUserMgmtUtil.getInstance().isPowerUser(APIUtil.getInstance().getUserId())){
				 return false;
			 }
			 else if(operationName.equalsIgnoreCase("SSH Access") || operationName.equalsIgnoreCase("TELNET Access")){
				 return NCMUserMgmtUtil.getInstance().isResourceAvailableForUser(APIUtil.getInstance().getUserId(), resourceID);
			 }
			 else if(operationName.contains("Custom Terminal Device")){
				 ArrayList customResourceMap = RESTApiQueryUtil.getInstance().getUserResourcesForTerminal(APIUtil.getInstance().getUserId());
				 return customResourceMap.contains(resourceID);
			 }
			 else
				 return true;
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"### Exception in isDevOperationApprovedForUser : ",e);
		}
		return false;
	}

}
