package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.VMwareAPIUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

// Lookups for names and entities, the vCenter and child credential updates and cache handling,
// and the periodic checks and syncing of VMware VM disk partition details.
public class VMwareUtil {

	public String getMONameFromMOID(Long moid) {
		String moName = "";
		try {
			VMwareDBUtil.getInstance();
			DataObject dObj = VMwareDBUtil.getMONameDOFromMOID(moid);
			if (dObj.isEmpty() == false) {
				Row r = dObj.getRow("ManagedObject");
				if (r != null) {
					moName = (String) r.get("NAME");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			VirtualLogger.printErr(1, "Exception in getting moname DO for moid = " + moid, ex);
		}
		return moName;
	}

	public static Map getvCenterInfo (long moID) {
		Map vCenterMap = new HashMap();
		try {
			List vmCountsList = VMwareDBUtil.getInstance().getEntitiesCountOfVM(moID);
			DataObject vcDO = VMwareDBUtil.getInstance().getVCenterMappedEntityOpmDO(moID);
			if(vcDO != null && !vcDO.isEmpty()) {
				Row vcenterRow = vcDO.getRow("VwVCENTERPROPS");				
				if (vcenterRow != null) {
					vCenterMap.put("VCENTER_OS", (String) vcenterRow.get("VCENTER_OS"));
					vCenterMap.put("VCENTER_BUILD_NUMBER", (String) vcenterRow.get("VCENTER_BUILD_NUMBER"));
					vCenterMap.put("VCENTER_VERSION", (String) vcenterRow.get("VCENTER_VERSION"));
					vCenterMap.put("INSTANCE_UUID", (String) vcenterRow.get("INSTANCE_UUID"));
					// Concatenating with "" turns a null column into the text "null" rather than a
					// null value.
					vCenterMap.put("LASTUPDATEDTIME", vcenterRow.get("LAST_UPDATED_TIME")+"");
					vCenterMap.put("UPDATE_INTERVAL", vcenterRow.get("SCAN_INTERVAL")+"");
					vCenterMap.put("PRODUCT_TYPE", (String) vcenterRow.get("PRODUCT_TYPE"));
				}
				// The first two entries of the count list are total VMs and monitored VMs. They
				// are only set when the vCenter DO has rows.
				vCenterMap.put("NoOfVm", vmCountsList.get(0));
				vCenterMap.put("MonitoringVm", vmCountsList.get(1));
			}			
		} catch (Exception ex) {
			VirtualLogger.printErr(1,"exception in getting vCenter details for moid " + moID, ex);
		}
		return vCenterMap;
	}

	public List getExistingEntityIdsForUUIDs(List uuids, List instance_uuids, Long vCenterID) {
		List<Long> entityIdsToDelete = null;
		try {
			VMwareDBUtil.getInstance();
			DataObject dObj = VMwareDBUtil.getEntityIdsDOForUUIDs(uuids, instance_uuids, vCenterID);
			// getEntityIdsDOForUUIDs results are dereferenced before the null check. The method
			// returns null, not an empty list, when nothing matches or an exception occurs.
			if (dObj.isEmpty() == false && dObj != null) {
				entityIdsToDelete = new ArrayList<>();
				final Iterator<Row> entityRowIter = dObj.getRows("VwENTITYMOMAPPING");
				while (entityRowIter.hasNext()) {
					final Row entityRow = entityRowIter.next();
					if (entityRow != null) {
						entityIdsToDelete.add((Long) entityRow.get("ENTITY_ID"));
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			VirtualLogger.printErr(1, "Exception in getting entityIdsToDelete DO for uuid = " + uuids + " instance_uuid = " + instance_uuids, ex);
		}
		return entityIdsToDelete;
	}


	public String getVcNameForDsMoid(Long dsMoid){
		String vcNameQuery = "select mo.NAME from ManagedObject mo inner join VwVCENTERPROPS vc on mo.MOID=vc.MOID inner join VwENTITYMOMAPPING ve on vc.VCENTER_ID=ve.VCENTER_ID where ve.MOID=?";
		return VirtualizationUtil.getMoNameForViQuery(vcNameQuery, dsMoid);
	}

	public String getVcNameForDsMoName(String dsMoName) {
		String vcNameQuery = "select mo.NAME from ManagedObject mo inner join VwVCENTERPROPS vc on mo.MOID=vc.MOID inner join VwENTITYMOMAPPING ve on vc.VCENTER_ID=ve.VCENTER_ID where ve.MOID=(select MOID from ManagedObject where TYPE='VMware-Datastore' and NAME=?)";
		return VirtualizationUtil.getMoNameForViQuery(vcNameQuery, dsMoName);
	}

	public String getVcNameForEntity(Long entityId) {
		String vcNameQuery = "select mo.NAME from ManagedObject mo inner join VwVCENTERPROPS vc on mo.MOID=vc.MOID inner join VwENTITYMOMAPPING ve on vc.VCENTER_ID=ve.VCENTER_ID where ve.ENTITY_ID=?";
		return VirtualizationUtil.getMoNameForViQuery(vcNameQuery, entityId);
	}

	public String gethostNameForVM(Long vmId) {
		String hostNameQuery = "select mo.NAME from ManagedObject mo inner join VwENTITYMOMAPPING ve on mo.MOID=ve.MOID inner join VwVMProps vwvm on ve.ENTITY_ID=vwvm.VHOST_ID where vwvm.VM_ID=?";
		return VirtualizationUtil.getMoNameForViQuery(hostNameQuery, vmId);
	}
   
	public void updatevCenterChildCredentials(final Long vCenterID, List credNames) {
		List<Long> currentChildCredentials = new ArrayList<>();
		List<Long> existingChildCredentials = new ArrayList<>();
		List<String> currentChildCredentialsNames = new ArrayList<>();
		Map<String,List> credentialMap = null;
		try {
			existingChildCredentials = VMwareDBUtil.getInstance().getvCenterChildCredentials(vCenterID);
			credentialMap = VMwareDBUtil.getInstance().getCredentialIDsForCredNames(credNames);
			if(credentialMap != null && credentialMap.containsKey("credentialIDs")) {
				currentChildCredentials = credentialMap.get("credentialIDs");
			}
			if(credentialMap != null && credentialMap.containsKey("credentialNames")) {
				currentChildCredentialsNames = credentialMap.get("credentialNames");
			}
			// populate the childCredentialsMap cache
			VMwareConstants.childCredentialsMap.put(vCenterID, currentChildCredentialsNames);

			// The DB rows are brought in line with the current IDs. IDs that are new are added and
			// IDs no longer present are removed. A list with no difference leads to no DB call.
			List toAddList = new ArrayList();
			toAddList.addAll(currentChildCredentials);
			toAddList.removeAll(existingChildCredentials);
			if (toAddList != null && toAddList.size() > 0) {
				VMwareDBUtil.getInstance().addvCenterChildCredentials(vCenterID, toAddList);
			}
			List toRemoveList = new ArrayList();
			toRemoveList.addAll(existingChildCredentials);
			toRemoveList.removeAll(currentChildCredentials);
			if (toRemoveList != null && toRemoveList.size() > 0) {
				VMwareDBUtil.getInstance().removevCenterChildCredentials(vCenterID, toRemoveList);
			}
		} catch (Exception ex) {
			VirtualLogger.printErr(1, "Exception in iterating/fetching/updating childCredentialsID Dataset", ex);
		}
	}

	public void populateCache() {
		try {
			VMwareDBUtil.getInstance().populatechildCredentialsCache();
		} catch (Exception ex) {
			VirtualLogger.printErr(1, "Exception in populating cache during startup", ex);
		}
	}

	public void removeFromCache(Long vcenterID) {
		try {
			if(VMwareConstants.childCredentialsMap.containsKey(vcenterID)) {
				VMwareConstants.childCredentialsMap.remove(vcenterID);
				VirtualLogger.printLog(1,"Successfully removed "+vcenterID+" vcenterID from cache ");
			} else{
				VirtualLogger.printLog(1,"No such vcenterID is present in cache to be removed... "+vcenterID);
			}
		} catch (Exception ex) {
			VirtualLogger.printErr(1, "Exception in removing " +vcenterID+ " from cache during parentDeletion ", ex);
		}
	}

	public void removeFromCache(String[] credArray) {
		try {
			List<String> credList = Arrays.asList(credArray);
			for (Map.Entry<Long, List> childCredmap : VMwareConstants.childCredentialsMap.entrySet()) {
				Long vcenterID = childCredmap.getKey();
				List<String> chilCredList = childCredmap.getValue();
				// Entries are changed in place through each cached list, so that list must be
				// mutable. The put writes back the same list under the same key.
				chilCredList.removeAll(credList);
				VMwareConstants.childCredentialsMap.put(vcenterID, chilCredList);
			}
		} catch (Exception ex) {
			VirtualLogger.printErr(1, "Exception in removing credentialList from cache during credential deletion ", ex);
		}
	}

	public String[] get_WMI_SNMP_CLI_Credentials() {
		Vector<String> credVector=new Vector<String>();
		try {
			final FillCredentialDetails obj = new FillCredentialDetails();
			final Map credMap = obj.getCredentialsByType();
			// All three credential types must be present in the map. If any is missing, an
			// exception is logged and the credentials collected so far are returned.
			credVector.addAll((Vector)credMap.get("snmp"));
			credVector.addAll((Vector)credMap.get("windows"));
			credVector.addAll((Vector)credMap.get("linux"));
		} catch(Exception ex) {
			VirtualLogger.printErr(1, "Exception in fetching the wmi,snmp,cli credentials from DB", ex);
		}
		return (String[])credVector.toArray(new String[0]);
	}

    public static Map<String, String> checkIfESXParentPresent(String uuid, String mgmtServerIP) {
        DataObject dObj=null;
        Map<String,String> parentInfo=null;
        try{
            SelectQueryImpl selQ=new SelectQueryImpl(new Table("VwHOSTPROPS"));
            selQ.addSelectColumn(new Column("ManagedObject", "NAME"));
            selQ.addSelectColumn(new Column("ManagedObject", "OWNERNAME"));
            selQ.addSelectColumn(new Column("ManagedObject", "DISPLAYNAME"));
            // Matches are required on host UUID, a vCenter of product type vpx with API type
            // VirtualCenter, and a management server IP. Only the first matching ManagedObject row
            // is read.
            Criteria crit=new Criteria(new Column("VwHOSTPROPS", "UUID"), (Object)uuid, 0);
            Criteria vcCrit=new Criteria(new Column("VwVCENTERPROPS", "PRODUCT_TYPE"),(Object)"vpx",0).and(new Criteria(new Column("VwVCENTERPROPS", "VCENTER_APITYPE"),(Object)"VirtualCenter",0)); //No I18N
            Criteria ipCrit=new Criteria(new Column("TopoObject", "IPADDRESS"),(Object)mgmtServerIP,0);
            selQ.setCriteria(crit.and(vcCrit.and(ipCrit)));
            selQ.addJoin(new Join("VwHOSTPROPS", "VwVCENTERPROPS",new String[] {"VCENTER_ID"},new String[] {"VCENTER_ID"}, 2));
            selQ.addJoin(new Join("VwVCENTERPROPS", "ManagedObject",new String[] {"MOID"},new String[] {"MOID"},2));
			selQ.addJoin(new Join("ManagedObject", "TopoObject",new String[] {"NAME"},new String[] {"NAME"},2));
            dObj = DataAccess.get(selQ);
            if(dObj != null && dObj.isEmpty() == false) {
                	parentInfo=new HashMap<>();
                	Iterator<Row> iter = dObj.getRows("ManagedObject");
                	if(iter.hasNext()) {
                    	Row moRow = (Row)iter.next();
                    	parentInfo.put("DISPLAYNAME", (String)moRow.get("DISPLAYNAME")); // No I18N
                    	parentInfo.put("NAME", (String)moRow.get("NAME")); // No I18N                    
					}
            }
        }
        catch(Exception e){
            VirtualLogger.printErr(1,"checkIfESXParentPresent:: Exception while checking if parent present for ESX Discovery ", e);
        }
        // The result is null when no parent matches or when the query fails.
        return parentInfo;
    }
    
    //Add vmware vm details for the report
    public static List getAllVMList(Long customerSiteId) {
		        PreparedStatement ps=null;
                ResultSet rs=null;
                List<List> reptData = new ArrayList<>();
                String siteAppendClause = "";
                // The site filter is appended after the business-view filter. The statement has
                // one parameter only when a site id is given.
                if(customerSiteId!=null){
                    siteAppendClause = " WHERE ManagedObject.SITEID=?";
                   }
                String vmQuery = "SELECT ManagedObject.NAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS, VwVMProps.VM_POWERSTATE,VwVMProps.NUM_VCPU, VwVMProps.MEMORY_MB, VEM.ENTITY_NAME as VHOST_NAME "
                                        + "FROM VwENTITYMOMAPPING JOIN VwVMPROPS ON VwENTITYMOMAPPING.ENTITY_ID=VwVMPROPS.VM_ID "
                                        + "JOIN VwENTITYMOMAPPING VEM ON VEM.ENTITY_ID=VwVMProps.VHOST_ID "
                                        + "JOIN ManagedObject ON VwENTITYMOMAPPING.MOID=ManagedObject.MOID "
                                        + "JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", APIUtil.getInstance().getUserName()) + siteAppendClause;
                try {                      
                    List<String> vmData = new ArrayList<>();
                    ps = ConnectionPool.getInstance().getPreparedStatement(vmQuery);
                    if(customerSiteId!=null){
                        ps.setLong(1,customerSiteId);
                        }
                    rs = ps.executeQuery();
                    while(rs.next()){
                        vmData = new ArrayList<>();
                        vmData.add(rs.getString("DISPLAYNAME"));
                        vmData.add(rs.getString("NAME"));             
                        vmData.add(rs.getString("IPADDRESS"));
                        // A null power state throws here, which ends the whole report loop. The
                        // rows gathered so far are still returned.
                        if(rs.getString("VM_POWERSTATE").equalsIgnoreCase("poweredOff")){
                            vmData.add(NmsUtil.GetString("webclient.reports.vmwarevm.poweredoff"));
                            }
                        else if(rs.getString("VM_POWERSTATE").equalsIgnoreCase("poweredOn")){
                            vmData.add(NmsUtil.GetString("webclient.reports.vmwarevm.poweredon"));
                            }
                        else if(rs.getString("VM_POWERSTATE").equalsIgnoreCase("suspended")){
                            vmData.add(NmsUtil.GetString("webclient.reports.vmwarevm.suspended"));
                            }
                        else{
                            vmData.add(rs.getString("VM_POWERSTATE"));
                            }
                        int no_of_VCPU =rs.getInt("NUM_VCPU");
                        vmData.add(Integer.toString(no_of_VCPU));
                        int mem_mb =Integer.valueOf(rs.getInt("MEMORY_MB"));
                        // Integer division reports whole GB, for example 3584 MB gives 3. Under
                        // 1024 MB the value is shown in MB with a unit label, for example 512
                        // [MB].
                        int mem_gb=(mem_mb)/(1024);
                        if(mem_gb!=0){
                            vmData.add(Integer.toString(mem_gb));
                            }
                        else{
                            vmData.add(Integer.toString(mem_mb)+" ["+NmsUtil.GetString("webclient.map.filefoldermonitor.units.megabyte")+"]");
                            }
                        vmData.add(rs.getString("VHOST_NAME"));
                        reptData.add(vmData);
                    }
                } catch (Exception e) {
                    VirtualLogger.printErr(1, "API exception -> getAllVMList -> Problem in getting All Monitored VM Details ", e);
                } finally {
                    if (rs != null) {
                        try {
                            rs.close();
                            rs = null;
                        } catch (Exception se) {
                            se.printStackTrace();
                        }
                    }
                }
                return reptData;
    }
    
    public void checkForDiskPartitionChanges(String targetDev) {
        String parentMOName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
        Map<String, Object> lastUpdatedDiskMap = VMwareConstants.parentLastUpdateMap.get(parentMOName);
        // This is the first call for this parent since the map was last cleared. Unless the
        // discovery type is 1, details are synced right away, and then timing starts from now with
        // no change flagged.
        if(lastUpdatedDiskMap == null) {
	        if(VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) != 1) {
	        	syncVMwareVMDiskDetails(parentMOName);
	        }
            lastUpdatedDiskMap = new HashMap<>();
            resetLastUpdatedDiskMap(lastUpdatedDiskMap);
            VMwareConstants.parentLastUpdateMap.put(parentMOName, lastUpdatedDiskMap);
        }
        else {
            // previousScheduleTime is always set by resetLastUpdatedDiskMap, so this unboxing
            // cannot see null once the map was created below.
            long previousScheduleTime = (long) lastUpdatedDiskMap.get("previousScheduleTime");
            long hoursElapsed = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - previousScheduleTime);
            // A negative elapsed time, for example after the clock is set back, or more than 48
            // hours both fall to the else branch, which syncs if a change was flagged and then
            // restarts the window.
            if(hoursElapsed >= 0 && hoursElapsed <= 48) {
                // Hours are truncated, so this branch only fires during the run that lands in the
                // 48th hour, for example 48h10m. If no check runs in that hour, the next run is
                // past 48 and the else branch does the sync instead.
                if(hoursElapsed == 48 && (boolean) lastUpdatedDiskMap.get("isAnyVMDiskChanged")) {
                    syncVMwareVMDiskDetails(parentMOName);
                    resetLastUpdatedDiskMap(lastUpdatedDiskMap);
                }
                else if(hoursElapsed >= 24 && !((boolean) lastUpdatedDiskMap.get("isAnyVMDiskChanged"))) {
                    boolean isVMwareVMDiskChanged = checkForVMwareVMDiskChanges(parentMOName);
                    if(isVMwareVMDiskChanged) {
                        lastUpdatedDiskMap.put("isAnyVMDiskChanged", true);
                    }
                    else {
                        resetLastUpdatedDiskMap(lastUpdatedDiskMap);
                    }
                }
            }
            else {
                if(((boolean) lastUpdatedDiskMap.get("isAnyVMDiskChanged"))) {
                    syncVMwareVMDiskDetails(parentMOName);
                }
                resetLastUpdatedDiskMap(lastUpdatedDiskMap);
            }
        }
    }

    /**
     * This starts a new window by recording the current time and clearing the change flag.
     */
    private void resetLastUpdatedDiskMap(Map<String, Object> lastUpdatedDiskMap) {
        lastUpdatedDiskMap.put("previousScheduleTime", System.currentTimeMillis());
        lastUpdatedDiskMap.put("isAnyVMDiskChanged", false);
    }

    private boolean checkForVMwareVMDiskChanges(String parentMOName) {
        boolean isSyncRequired = false;
        try {
            Map<String, Map<String, Object>> existingDiskDetails = VMwareDBUtil.getInstance().getDiskDetailsFromDBForParent(parentMOName);
            Map<String, Object> vmwareVMDiskDetailsFromDB = existingDiskDetails.get("diskDetails");
            Map<String, Object> uuidVsEntityName = existingDiskDetails.get("uuidVsEntityName");
            Map<String, Vector<Vector<String>>> environmentDiskDetails = VMwareAPIUtil.getDiskDetailsFromEnvironmentForParent(parentMOName, vmwareVMDiskDetailsFromDB, uuidVsEntityName);
            // A sync is reported as needed when either map has entries, not only when they differ.
            // A non-empty DB disk map alone returns true. An exception leaves the result false.
            if((vmwareVMDiskDetailsFromDB != null && !vmwareVMDiskDetailsFromDB.isEmpty()) || (environmentDiskDetails != null && !environmentDiskDetails.isEmpty())) {
                isSyncRequired = true;
            }
            else {
                isSyncRequired = false;
            }
        }
        catch(Exception e) {
            VirtualLogger.printErr(1, "Issue with fetching Disk details from DB ", e);
        }
        return isSyncRequired;
    }

    private void syncVMwareVMDiskDetails(String parentMOName) {
        try {
            Map<String, Map<String, Object>> existingDiskDetails = VMwareDBUtil.getInstance().getDiskDetailsFromDBForParent(parentMOName);
            Map<String, Object> vmwareVMDiskDetailsFromDB = existingDiskDetails.get("diskDetails");
            Map<String, Object> uuidVsEntityName = existingDiskDetails.get("uuidVsEntityName");
            Map<String, Object> vmToPDKeys = existingDiskDetails.get("vmToPDKeys");
            Map<String, Object> uuidVsMOName = existingDiskDetails.get("uuidVsMOName");
            Map<String, Vector<Vector<String>>> environmentDiskDetails = VMwareAPIUtil.getDiskDetailsFromEnvironmentForParent(parentMOName, vmwareVMDiskDetailsFromDB, uuidVsEntityName);
            // Partition instances are added only for disks reported by the environment. An empty
            // or null result adds nothing and changes nothing in the DB.
            if(environmentDiskDetails != null && !environmentDiskDetails.isEmpty()) {
                addPDForVMwareDisk(environmentDiskDetails, parentMOName, uuidVsMOName);
            }
        }
        catch(Exception e) {
            VirtualLogger.printErr(1, "Issue with syncing Disk details between DB and environment ", e);
        }
    }

    private void addPDForVMwareDisk(Map<String, Vector<Vector<String>>> environmentDiskDetails, String parentMOName, Map<String, Object> uuidVsMOName) {
        try {
            String[] graphArr = {"VMware-vmPartitionDetails"};//No I18N
            List graphDetails = GraphInfoDBUtil.getInstance().getGraphDetails(graphArr);
            // Only the first graph definition is used. Its parentObj is overwritten with this
            // parent before each VM's instances are added.
            Properties graphProp = (Properties)graphDetails.get(0);
            graphProp.setProperty("parentObj", parentMOName);
            APIUtil apiUtil = APIUtil.getInstance();
            for (String uuid : environmentDiskDetails.keySet()) {
                Vector<Vector<String>> diskDetails = environmentDiskDetails.get(uuid);
                // The MO name comes from the DB map by UUID. A UUID with no entry there passes a
                // null moName to addMultipleInstances.
                String moName = (String)uuidVsMOName.get(uuid);
                apiUtil.addMultipleInstances(diskDetails, moName, graphProp);
            }
        }
        catch(Exception e){
            VirtualLogger.printErr(1, "Exception while adding new Disks PD in DB ", e);
        }
    }
}
