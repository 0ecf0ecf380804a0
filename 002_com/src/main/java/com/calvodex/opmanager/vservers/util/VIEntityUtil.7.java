package com.calvodex.opmanager.vservers.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.vservers.relational.ExtendedDataObject;
import com.calvodex.opmanager.vservers.reports.VMMonitorQueryGenerator;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class VIEntityUtil {
  private static TopoAPI topoAPI = null;
  public static HashMap<String,String> hyperVHostType = new HashMap<String,String>();
  
  /**
   * Each constant names its properties table, id column and name column. entityMap looks up
   * constants by enum name and is filled once when the class loads.
   */
  public enum Entity{
    VHOST_PROPS("VHostProps","VHOST_ID","VHOST_NAME"),VM_PROPS("VMProperties","VM_ID","VM_NAME"),VDATA_PROPS("VDatastoreProps","VDATASTORE_ID","DATASTORE_NAME");
    private final String specificTable,entityID,entityName;
    private static Map<String,Entity> entityMap=new ConcurrentHashMap<String,Entity>(10);
    static{
      for(Entity en:values()){
        entityMap.put(en.name(),en);
      }
    }
    Entity(String tableName,String entityID,String entityName){
      this.specificTable=tableName;
      this.entityID = entityID;
      this.entityName = entityName;
    } 
    public String getTableName(){
      return specificTable;
    }
    public String getEntityID() {
      return entityID;
    }

    public String getEntityName() {
      return entityName;
    }
    
  }

  /**
   * Returns null for a blank name, when nothing is found, or on error. Errors are logged. Only the
   * first row is used.
   */
  public static Long getVCenterIDFromDNSName(String vcDNSName) {
      if (isNullOrBlank(vcDNSName) || isNullOrBlank(vcDNSName)) {
          return null;
      }
      Long vcId=null;
      try {
          String qry = "SELECT VCENTER_ID FROM ManagedObject JOIN VCenterProps ON ManagedObject.MOID = VCenterProps.MOID JOIN Node ON ManagedObject.NAME=Node.NAME WHERE Node.DNSNAME = ?";
          PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(qry);
          ps.setString(1, vcDNSName);

          List vcList = IPSLADBUtil.executeVIQuery(ps);
          if (vcList != null && vcList.size() > 0) {
              Properties vcProp = (Properties) vcList.get(0);
              vcId = (Long) vcProp.get("VCENTER_ID");
          }
      } catch(Exception ex) {
          OpManagerLogger.printErr(1, "[vimonitor.exception] Unable to get VcenterID for vcDNSName:" + vcDNSName, ex);
      }
      return vcId;
  }

  /**
   * Looks up by MO name instead of DNS name. It returns null on a blank name, when no row is
   * found, or on any exception.
   */
  public static Long getVCenterIDFromMOName(String vcMOName) {
    if(isNullOrBlank(vcMOName) || isNullOrBlank(vcMOName)) {
      return null;
    }
    PreparedStatement ps = null;
    try {
      String qry = "SELECT VCENTER_ID FROM ManagedObject JOIN VCenterProps ON ManagedObject.MOID = VCenterProps.MOID WHERE ManagedObject.NAME =?";
      ps = ConnectionPool.getInstance().getPreparedStatement(qry);
      ps.setString(1,vcMOName);

      List vcList = VMMonitorDBUtil.executeQueryAsPreparedStatement(ps);
      Long vcId=null;
      if(vcList != null && vcList.size() > 0) {
        Properties vcProp = (Properties) vcList.get(0);
        vcId = (Long) vcProp.get("VCENTER_ID");
      }
      return vcId;
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }
  
 /**
  * Needs both names to be present. The VM name is bound after escaping special characters, while
  * the host name is bound as given. When several rows match, only the first is used.
  */
 public static Long getVmIdForVM(String vmName,String hostName) {
      if(isNullOrBlank(vmName) || isNullOrBlank(hostName)) {
          return null;
      }
      Long vmID=null;
      try {
          String qry="SELECT vm.VM_ID FROM VMProperties AS vm JOIN VHostProps ON vm.VHOST_ID=VHostProps.VHOST_ID WHERE VHostProps.VHOST_NAME=? AND vm.VM_NAME=?";
          PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(qry);
          ps.setString(1, hostName);
          ps.setString(2,VMMonitorDBUtil.escapeSpecialCharacters(vmName));
          List vmList = IPSLADBUtil.executeVIQuery(ps);

          if (vmList != null && vmList.size() > 0) {
              Properties vmProp = (Properties) vmList.get(0);
              vmID = (Long) vmProp.get("VM_ID");
          }
      } catch(Exception ex) {
          OpManagerLogger.printErr(1, "[vimonitor.exception] Unable to get vmID for vmName:" + vmName, ex);
      }
      return vmID;
  }

 /**
  * Builds detail rows for VMs reported as migrated. Keys of the map are agent DNS names and each
  * value is a list of Properties holding VM_NAME, SRC_HOST and DEST_HOST. Returns null for a null
  * or empty map; otherwise returns the list, which may be empty.
  */
 public static java.util.List <Map> constructMigratedVMDetails(HashMap migratedVMProps) {
     if(migratedVMProps==null || migratedVMProps.size()==0) {
        return null;
     }
     String vmDetailsQry = VMMonitorQueryGenerator.getInstance().qryForAllVMDetails();
     Iterator migratedVMProp =null;
     String existAgtDNS=null;
     migratedVMProp = migratedVMProps.keySet().iterator();

     // Each VM adds one "(vh.VHOST_NAME = ? AND vm.VM_NAME = ?)" group joined by OR, and two
     // parameters in that order: source host, then VM name. Two VMs give four placeholders bound
     // as srcHost1, vmName1, srcHost2, vmName2.
     vmDetailsQry = vmDetailsQry+" WHERE ";

     ArrayList destHostList=new ArrayList();
     List<String> qryParams = new ArrayList<String>();
     List <Map> toReturn=new ArrayList();
     try{
         while(migratedVMProp.hasNext()) {
             existAgtDNS = (String) migratedVMProp.next();
             ArrayList vmPropsList = (ArrayList)migratedVMProps.get(existAgtDNS);
             if(vmPropsList==null) continue;
             // Set after the first group so that " OR " goes only between groups, never before the
             // first one.
             boolean qryInitiated = Boolean.FALSE;
             for(int k=0;k<vmPropsList.size();k++) {

                 if(qryInitiated) {
                     vmDetailsQry = vmDetailsQry+" OR ";
                 }
                 Properties vmProp = (Properties)vmPropsList.get(k);
                 String vmName = vmProp.getProperty("VM_NAME");
                 String srcHost = vmProp.getProperty("SRC_HOST");
                 String destHost = vmProp.getProperty("DEST_HOST");
                 destHostList.add(destHost);
                 vmDetailsQry = vmDetailsQry+" (vh.VHOST_NAME = ?";
                 vmDetailsQry = vmDetailsQry+" AND vm.VM_NAME = ?)";
                 qryParams.add(srcHost);
                 qryParams.add(vmName);
                 qryInitiated = Boolean.TRUE;
             }
             // Placeholders are bound from qryParams by position (p+1), so the order of qryParams
             // must match the order of the "?" marks in the text.
             PreparedStatement vmDetailsStmt = ConnectionPool.getInstance().getPreparedStatement(vmDetailsQry);
             for(int p=0;p<qryParams.size();p++) {
                 vmDetailsStmt.setString(p+1, qryParams.get(p));
             }
             List vmRows = IPSLADBUtil.executeVIQuery(vmDetailsStmt);
             List<Map> vmsList = new ArrayList<Map>();
             if(vmRows != null) {
                 for(Object vmRow : vmRows) {
                     // Each row is copied into a new HashMap so that destination keys can be put
                     // into it without changing the list returned by the query.
                     vmsList.add(new HashMap((Map)vmRow));
                 }
             }
             boolean isAgentVC = isVirtualCenter(existAgtDNS);
             String vmName = null;
             HashMap<Long,Long> updateVHostID = new HashMap<Long,Long>();
             HashMap destHostProps=null;
             // Properties of all destination hosts fetched in one call
             destHostProps = getVHostPropsFromVHostNameList((ArrayList)destHostList);

             for(Map vmDetailsInDB : vmsList) {
                 vmName = (String)vmDetailsInDB.get("VM_NAME");
                 for(int k=0;k<vmPropsList.size();k++) {
                     Properties vProp = (Properties)vmPropsList.get(k);
                     String evtVMName = vProp.getProperty("VM_NAME");
                     String dHost= vProp.getProperty("DEST_HOST");
                     HashMap dProps=null;
                     Long dHostId=null;
                     if(destHostProps!=null) {
                         dProps = (HashMap)destHostProps.get(dHost);
                         dHostId = dProps != null ? (Long)dProps.get("VHOST_ID") : null;
                     }
                     // A row is matched only when the event VM name equals the stored name and the
                     // destination host is known. A VM whose destination host has no stored
                     // properties is left in vmPropsList and is removed below.
                     if(evtVMName.equals(vmName) && dProps != null) {
                         // For a vCenter agent only the VM's host id is updated;
                         // otherwise the destination host details are added to the result
                        if(isAgentVC) {
                             Long vmId = (Long)vmDetailsInDB.get("VM_ID");
                             updateVHostID.put(vmId, dHostId);
                        } else {
                             vmDetailsInDB.put("DEST_HOST_ENTITY_NAME",dHost);
                             String vhDNSName = (String)dProps.get("VHOST_DNS_NAME");
                             vmDetailsInDB.put("DEST_HOST_DNS_NAME",vhDNSName);
                             vmDetailsInDB.put("AGENT_DNS_NAME",vhDNSName);
                             // Concatenating with "" stores the id as a string. A missing id
                             // becomes the text "null".
                             vmDetailsInDB.put("DEST_HOST_ENTITY_ID",dHostId+"");
                             String dHostVersion = (String)dProps.get("VHOST_VERSION");
                             vmDetailsInDB.put("DEST_HOST_VERSION",dHostVersion);
                             toReturn.add(vmDetailsInDB);
                        }
                         // The matched entry is taken out of vmPropsList so it is not matched
                         // again, and so that whatever remains afterwards counts as unmatched. The
                         // break is needed because the list has just been changed during the loop.
                         vmPropsList.remove(vProp);
                         break;
                     }
                 }
             }
             // Host id updates for vCenter agents are written together, once per agent, after
             // every row has been matched.
             if(updateVHostID!=null && updateVHostID.size()>0) {
                updateNewHostIDForVMs(updateVHostID);
             }
             // Entries still in vmPropsList had no matching row or no known destination host. They
             // are deleted, or marked as orphaned, against their source host.
             for(int j=0;j<vmPropsList.size();j++) {
                  Properties orpVMProps = (Properties)vmPropsList.get(j);
                  String orpVMName = orpVMProps.getProperty("VM_NAME");
                  String prevHostName = orpVMProps.getProperty("SRC_HOST");
                  deleteVirtualMachine(orpVMName, prevHostName, existAgtDNS, isAgentVC);
              }
         }
     }
     catch(Exception exp){
          OpManagerLogger.printLog(1,"[vimonitor.info] constructMigratedVMDetails Failed For Migration Related Events ::: Better Rediscover The Hosts available in this map :"+migratedVMProps);
     }
     return toReturn;
 }

    /**
     * Writes one VHOST_ID update for each VM_ID key in the map, then logs the whole map.
     */
    private static void updateNewHostIDForVMs(HashMap<Long, Long> updateVHostID) {
        Iterator item = updateVHostID.keySet().iterator();
        while (item.hasNext()) {
            Long vmId = (Long) item.next();
            Long destVHostId = updateVHostID.get(vmId);
            VMMonitorDBUtil.updateVHostIDForVM(vmId,destVHostId);
        }
        OpManagerLogger.printLog(1,"[vimonitor.info] Updated New VHostID's for The VM's: "+updateVHostID);
    }

    /**
     * Does nothing when vmId is null or negative. The TopoAPI handle is looked up once and kept in
     * a static field. The VIEntity data is removed even when no MO exists under that name.
     */
    public static void deleteRemovedVMMO(String vmMOName,Long vmId){
        if(vmId==null || vmId < 0){
            return;
        }
        OpManagerLogger.printLog(1,"[vimonitor.info] deleteRemovedVMFromInventory "+vmMOName);
        OpManagerObject opmObj = null;
        if (topoAPI == null) {
            topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        }
        try{
            opmObj = (OpManagerObject) topoAPI.getByName(vmMOName);
            if(opmObj!=null){
                topoAPI.deleteObject(opmObj, Boolean.TRUE.booleanValue(), Boolean.TRUE.booleanValue());
            }
            VIEntityUtil.deleteVIEntityInfo(vmId);
        }
        catch(Exception ex){
               OpManagerLogger.printErr(1,"[vimonitor.exception] Error occured while deleting the VM MO with vmid : "+vmId,ex);
        }
    }

    /**
     * Does nothing when there is no agent DNS name. Otherwise it deletes the VM, or marks it as
     * orphaned, using the agent type.
     */
    public static void checkAndUpdateVMInventoryProp (String vmName, String vHostName, String existingAgtDNS) {

        if(isNullOrBlank(existingAgtDNS)) {
            return ;
        }
        boolean isAgentVC = isVirtualCenter(existingAgtDNS);

        deleteVirtualMachine(vmName, vHostName, existingAgtDNS, isAgentVC);

    }

    /**
     * Looks up the VM by name under the named host. The LEFT JOINs keep VMs that have no mapped
     * MO, and in that case NAME comes back null. Such VMs are removed from VIEntity directly. VMs
     * that have an MO are instead marked for delete and their polling is switched off. When
     * several rows match, only the first is used.
     */
    private static void deleteVirtualMachine(String vmName, String vHostName, String agentDNSName, boolean isAgentVC) {
        if(isNullOrBlank(vHostName) || isNullOrBlank(vmName) ) {
            return;
        }
        String qry="SELECT ManagedObject.NAME, VMProperties.VM_ID FROM VMProperties LEFT JOIN VIEntityMOMap ON VMProperties.VM_ID=VIEntityMOMap.ENTITY_ID LEFT JOIN ManagedObject ON ManagedObject.MOID=VIEntityMOMap.MO_ID WHERE VM_NAME = ? AND VHOST_ID IN (SELECT VHOST_ID FROM VHostProps WHERE VHOST_NAME = ?)";
       if(isAgentVC){
           OpManagerLogger.printLog(1,"[vimonitor.info] "+vmName+" is monitored using vCenter and it will be updated as Orphaned/Removed from VIEntity..."); 
       }
        
        PreparedStatement stmt = null;
        try {
           stmt = ConnectionPool.getInstance().getPreparedStatement(qry);
           stmt.setString(1, vmName);
           stmt.setString(2, vHostName);
           List vmList = IPSLADBUtil.executeVIQuery(stmt);
           Long vmID=null;
           if(vmList!=null && vmList.size()>0) {
              Properties vmProp = (Properties)vmList.get(0);
              vmID = (Long)vmProp.get("VM_ID");
              String vmMOName = (String)vmProp.get("NAME");
              if(vmMOName==null){
                  OpManagerLogger.printLog(1,"[vimonitor.info] "+vmName+" don't have MO hence going to remove from VIEntity table...");
                  deleteVIEntityInfo(vmID);
              }
              else  {
                   updateVMAsOrphaned(vmID, vmMOName, agentDNSName);
              }
           }
        } catch(Exception exp) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured while deleting virtual machine : "+vmName,exp);
        } 
    }
    
    private static void updateVMAsOrphaned( Long vmId, String vmMOName, String agentDNSName) {
        try {
            // The criteria matches VM_ID equal to vmId. It is used both to read the row and as the
            // update criteria.
            Criteria criteria = new Criteria(new Column("VMProperties", "VM_ID"), vmId, 0);
            DataObject dataObject = DataAccess.get("VMProperties", criteria);
            if (dataObject != null) {
                Iterator iter = dataObject.getRows("VMProperties");
                Row updateRow = null;
                // The flag is set only when a VMProperties row exists for vmId.
                if (iter.hasNext()) {
                    updateRow = (Row) iter.next();
                    if (updateRow != null) {
                        ExtendedDataObject exDataObject = new ExtendedDataObject();
                        UpdateQueryImpl updateQry = new UpdateQueryImpl("VMProperties");
                        updateQry.setCriteria(criteria);
                        updateQry.setUpdateColumn("MARKED_FOR_DELETE", Boolean.TRUE);
                        exDataObject.updateRow(updateQry);
                        exDataObject.add();
                    }
                }
            }
        }catch(Exception ex) {
             OpManagerLogger.printErr(1, "[vimonitor.exception] MARKING ORPHANED FAILED For VM_ID: " + vmId, ex);
        }
        // Polling is deactivated even when marking the row failed or no row was found.
        List dnsNameList = new ArrayList();
        dnsNameList.add(agentDNSName);
        List parentObjList = new ArrayList();
        parentObjList.add(vmMOName);
        // Deactivate the polled data of the orphaned VM
        activateVIPolledData(dnsNameList,parentObjList,"VIWebService",Boolean.FALSE.booleanValue());
    }

 /**
  * Returns MO rows of the given entity type whose names are in the comma-separated list. Any type
  * other than "VirtualMachine" or "HostSystem" gives an empty Vector.
  */
 public static Vector getVMwareMOFromList(String entityType, String moNameList) throws Exception {
     Vector toRet = new Vector();
     if(entityType == null || !(entityType.equals("VirtualMachine") || entityType.equals("HostSystem"))) {
         return toRet;
     }
     String[] list = null;
     if(moNameList != null && !"".equals(moNameList)) {
         list = moNameList.split(",");
     }
     StringBuffer qry = new StringBuffer();
     qry.append("select OpManagerObject.NAME from VIEntityMOMap join VIEntity on VIEntity.ENTITY_ID = VIEntityMOMap.ENTITY_ID join ManagedObject on VIEntityMOMap.MO_ID = ManagedObject.MOID join OpManagerObject on OpManagerObject.NAME = ManagedObject.NAME where VIEntity.ENTITY_TYPE =?");
     // One "?" is added per listed name, and the type takes parameter 1, so the names are bound
     // from index 2 on. For "a,b" the clause is "in (?,?)", bound at indexes 2 and 3.
     qry.append(" AND ManagedObject.NAME in (");
     if(list != null && list.length > 0) {
         qry.append("?");
         for(int i = 1; i < list.length; i++) {
              qry.append(",?");
         }
     }
     qry.append(")");
     PreparedStatement stmt = null;
     stmt = ConnectionPool.getInstance().getPreparedStatement(qry.toString());
     stmt.setString(1, entityType);
     int index = 2;
     for(String deviceName : list) {
         stmt.setString(index++, deviceName);
     }
     List<Properties> propList = IPSLADBUtil.executeVIQuery(stmt);
     for(Properties prop : propList) {
         toRet.add(prop);
     }
     return toRet;
 }

    /**
     * Wraps each comma-separated token in single quotes: "a,b" becomes "'a','b'". Empty tokens are
     * skipped by StringTokenizer, and empty input gives "".
     */
    private static String getINclass(String args) {
        StringTokenizer strToken = new StringTokenizer(args, ",");
        StringBuffer toReturn = new StringBuffer();
        if(strToken.hasMoreTokens()) {
            toReturn.append("'").append(strToken.nextElement()).append("'");
        }
        while(strToken.hasMoreTokens()) {
            toReturn.append(",").append("'").append(strToken.nextElement()).append("'");
        }
        return toReturn.toString();
    }

    /**
     * A null or blank id is replaced by -1. An id that is not a number throws inside the try, so
     * the method returns false. False is also returned when no mapped MO is found.
     */
    public static boolean isHyperVServer( String hostId ) {
        boolean isHyperV = false;
        hostId = ( hostId == null || hostId.trim().equals("") ) ? "-1" : hostId;
        try {
            String qry = "SELECT TYPE FROM VIEntityMOMap JOIN ManagedObject ON ManagedObject.MOID=VIEntityMOMap.MO_ID WHERE ENTITY_ID=?";
            PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(qry);
            ps.setLong(1, Long.parseLong(hostId));
            List list = IPSLADBUtil.executeVIQuery(ps);
            String type = "";
            // TYPE stays "" when no row matches, which is not equal to "HyperVServer".
            if(list.size() > 0){
                Properties prop = (Properties)list.get(0);
                type = (String)prop.get("TYPE");
            }
            isHyperV = type != null && type.equalsIgnoreCase( "HyperVServer" );
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isHyperV;
    }
    
    /**
     * Looks the host up by VHOST_DNS_NAME, not by host name. On error the names collected so far
     * are returned.
     */
    public static List getAllVMs(String hostName){
        List vmsList=new ArrayList();
        ResultSet rs=null;
        try{
              String vmListQry="select VM_NAME from VMProperties, VHostProps where VHostProps.VHOST_ID=VMProperties.VHOST_ID and VHostProps.VHOST_DNS_NAME=?";
              PreparedStatement ps=NmsUtil.relapi.getPreparedStatement(vmListQry);
              ps.setString(1, hostName);
              rs=NmsUtil.relapi.executeQuery(ps);
              while(rs.next()){
                vmsList.add(rs.getString("VM_NAME"));
              }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            // Only the ResultSet is passed for closing; the statement argument is null.
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        return vmsList;
    }

    public static List getAllVMsInCluster(String hostName){
        List vmsList=new ArrayList();
        ResultSet rs=null;
        try{
              String vmListQry="select VM_NAME from MSCluster where VHOST_NAME=?";
              PreparedStatement ps=NmsUtil.relapi.getPreparedStatement(vmListQry);
              ps.setString(1, hostName);
              rs=NmsUtil.relapi.executeQuery(ps);
              while(rs.next()){
                vmsList.add(rs.getString("VM_NAME"));
              }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        return vmsList;
    }
    
    /**
     * Inserts one (hostName, vmName) row per list entry in a single batch. Returns true only when
     * the batch ran without an exception. The pooled statement is returned in every case.
     */
    public static boolean addVmsListClusterTable(String hostName,List vmsList){
        boolean added = false;
        // The insert lists no columns, so the values must follow MSCluster's column order: host
        // first, then VM.
        String insertQuery = new String("insert into MSCluster values(?,?)");
        int insertQueryId = NmsUtil.relapi.getPreparedStatementID(insertQuery);
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(insertQueryId);
        try{
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            Iterator itr = vmsList.iterator();
            while(itr.hasNext()){
                String vmName = (String)itr.next();
                preparedStmt.setString(1, hostName);
                preparedStmt.setString(2, vmName);
                preparedStmt.addBatch();
            }
            preparedStmt.executeBatch();
            added = true;
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return added;
    }
    /**
     * Deletes the (hostName, vmName) pairs in one batch. The result and the statement handling are
     * the same as for the insert.
     */
    public static boolean deleteVmsListFromClusterTable(String hostName,List vmsList){
        boolean deleted = false;
        String deleteQry = "delete from MSCluster where VHOST_NAME=? and VM_NAME=?";
        int deleteQryID = NmsUtil.relapi.getPreparedStatementID(deleteQry);
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(deleteQryID);
        try{
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            Iterator itr = vmsList.iterator();
            while(itr.hasNext()){
                String vmName = (String)itr.next();
                preparedStmt.setString(1, hostName);
                preparedStmt.setString(2, vmName);
                preparedStmt.addBatch();
            }
            preparedStmt.executeBatch();
            deleted = true;
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return deleted;
    }
    /**
     * Rebuilds the shared hyperVHostType map from scratch, keyed by IP address with VHOST_TYPE as
     * the value. The map is cleared first, so a failed query leaves it empty or partly filled. The
     * same static instance is returned.
     */
    private static Map getHyperVHostType() throws SQLException {
      String query = "";
      ResultSet rs = null;
      hyperVHostType.clear();
      try {
          query = "SELECT tobj.IPAddress, VHOST_TYPE FROM ManagedObject mo JOIN VIEntityMOMap vie ON mo.MOID = vie.MO_ID JOIN VHostProps ON ENTITY_ID = VHOST_ID JOIN TopoObject tobj ON mo.NAME = tobj.NAME WHERE TYPE ='HyperVServer'";
          rs =NmsUtil.relapi.query(query);
          while(rs.next()){
            hyperVHostType.put(rs.getString(1), rs.getString(2));
          }
      } catch (Exception ex) {
          OpManagerLogger.printErr(1, "[vimonitor.exception] Exception occured while retrieving the host type for Hyper-V Host \n Query being executed is :: "+query, null);
      } finally{
          if(rs != null){
             rs.close();
          }
      }
      return hyperVHostType;
    }
}
