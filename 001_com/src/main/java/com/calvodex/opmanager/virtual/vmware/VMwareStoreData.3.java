package com.calvodex.opmanager.virtual.vmware;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwEntityObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwResourcePoolObject;
import com.calvodex.opmanager.virtual.vmware.etypes.VwVAppObject;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns inventory maps keyed by MOR id into new rows in vmwareDO and queued update and delete
 * queries. It records each MOR's database id and parent MOR in the two maps.
 */
public class VMwareStoreData {

    private Object vCenterIdObj = null;
    private Map<String,Object> entityMORVsIdMap=new HashMap<String,Object>(50);
    private Map<String,String> entityMORVsParentMap=new HashMap<String, String>(50);
    private List<UpdateQueryImpl> updateQueriesList = Collections.EMPTY_LIST;
    DataObject vmwareDO = new WritableDataObject();

    /**
     * Syncs resource pools with VwRESOURCEPOOLPROPS. A MOR already mapped in VwENTITYMOMAPPING is
     * updated in place. An unmapped MOR gets a new mapping row and a new props row.
     */
    private void updateResourcePoolEntities(Map<String,VwEntityObject> poolObjects) throws  Exception {
        DataObject poolDO=null;
        List<Long> existPoolList = Collections.EMPTY_LIST;

        // When the vCenter id is still a generated value, the stored-pool lookup is skipped.
        // poolDO stays null, so every pool in the map takes the insert path below.
        if (!isUniqueValueGenerator(vCenterIdObj)) {
            poolDO = VMwareDBUtil.getInstance().getVCenterPoolPropsDO((Long) vCenterIdObj);
            existPoolList = new ArrayList<Long>(10);
            if (poolDO != null && !poolDO.isEmpty()) {
                Iterator it = poolDO.getRows("VwRESOURCEPOOLPROPS");
                while (it.hasNext()) {
                    Object id = ((Row) it.next()).get("POOL_ID");
                    existPoolList.add((Long) id);
                }
            }
        }
        for(Iterator poolObjIter=poolObjects.keySet().iterator();poolObjIter.hasNext();)    {
            final String morId=(String)poolObjIter.next();
            VwResourcePoolObject poolObj=(VwResourcePoolObject)poolObjects.get(morId);
            poolObj.getEntityStatus();
            Object poolIdObj=null; String poolName=null;
            if (poolDO != null && !poolDO.isEmpty()) {
                // A pool counts as known only if its MOR id matches ENTITY_REFID. Only the first
                // matching row is used.
                Criteria morCrit=new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_REFID"),morId,0);
                Iterator poolIter=poolDO.getRows("VwENTITYMOMAPPING",morCrit);
                if(poolIter.hasNext()) {
                    Row entRow=(Row)poolIter.next();
                    poolIdObj=entRow.get("ENTITY_ID");
                    poolName=(String)entRow.get("ENTITY_NAME");
                }
            }
            // These counts stay 0 when a list is empty, so the update query below always writes
            // both columns. The insert path leaves the columns unset instead.
            int noOfSubpools=0,noOfVMs=0;
            if(!poolObj.getResourcePoolMORList().isEmpty())
                noOfSubpools=poolObj.getResourcePoolMORList().size();
            if(!poolObj.getVirtualMachineMORList().isEmpty())
                noOfVMs=poolObj.getVirtualMachineMORList().size();
            // Values are cast directly from the property map. A value of another type throws
            // ClassCastException. A missing key passes null through to the column.
            Map props=poolObj.getMObjectProperties();
            // An unknown MOR gets a new id from updateEntityMOMappingTable. If no id comes back,
            // the pool is skipped and gets no props row.
            if(poolIdObj==null)   {
                poolIdObj=updateEntityMOMappingTable(morId,poolObj);
                if(poolIdObj==null) continue;
                Row poolProps=new Row("VwRESOURCEPOOLPROPS");
                poolProps.set("POOL_ID",poolIdObj);
                if(!poolObj.getVirtualMachineMORList().isEmpty())
                    poolProps.set("NO_OF_VMS",poolObj.getVirtualMachineMORList().size());
                if(!poolObj.getResourcePoolMORList().isEmpty())
                    poolProps.set("NO_OF_SUBPOOLS",poolObj.getResourcePoolMORList().size());
                poolProps.set("CPU_RESERVED",(Long)props.get("cpuReservation"));
                poolProps.set("CPU_EXPANDABLE",(Boolean)props.get("cpuExpandable"));
                poolProps.set("CPU_LIMIT",(Long)props.get("cpuLimit"));
                poolProps.set("CPU_OVERHEAD_LIMIT",(Long)props.get("cpuOverheadLimit"));
                poolProps.set("MEM_RESERVED",(Long)props.get("memReservation"));
                poolProps.set("MEM_EXPANDABLE",(Boolean)props.get("memExpandable"));
                poolProps.set("MEM_LIMIT",(Long)props.get("memLimit"));
                poolProps.set("MEM_OVERHEAD_LIMIT",(Long)props.get("memOverheadLimit"));
                poolProps.set("STATUS",poolObj.getEntityStatus());
                vmwareDO.addRow(poolProps);
                // A newly inserted pool leaves the loop here, before the two maps below are
                // filled.
                continue;
            }
            else {
                // ENTITY_NAME is rewritten only when the stored name is null or differs, so an
                // unchanged name adds no query.
                if(poolName==null || !poolName.equals(poolObj.getEntityName())) {
                    UpdateQueryImpl entUpdt=new UpdateQueryImpl("VwENTITYMOMAPPING");
                    Criteria entCrit=new Criteria(new Column("VwENTITYMOMAPPING","ENTITY_ID"),(Long)poolIdObj,0);
                    entUpdt.setCriteria(entCrit);
                    entUpdt.setUpdateColumn("ENTITY_NAME",poolObj.getEntityName());

                    updateQueriesList.add(entUpdt);
                }
                // The cast to Long selects remove(Object), so the pool id itself is removed, not
                // the element at that index. Whatever remains after the loop is a stored pool that
                // no longer appears in the inventory.
                existPoolList.remove((Long) poolIdObj);
                // The props update is always queued for a known pool, even when no value changed.
                UpdateQueryImpl entUpdt=new UpdateQueryImpl("VwRESOURCEPOOLPROPS");
                Criteria entCrit=new Criteria(new Column("VwRESOURCEPOOLPROPS","POOL_ID"),(Long)poolIdObj,0);
                entUpdt.setCriteria(entCrit);

                entUpdt.setUpdateColumn("NO_OF_VMS",noOfVMs);
                entUpdt.setUpdateColumn("NO_OF_SUBPOOLS",noOfSubpools);
                entUpdt.setUpdateColumn("CPU_RESERVED",(Long)props.get("cpuReservation"));
                entUpdt.setUpdateColumn("CPU_EXPANDABLE",(Boolean)props.get("cpuExpandable"));
                entUpdt.setUpdateColumn("CPU_LIMIT",(Long)props.get("cpuLimit"));
                entUpdt.setUpdateColumn("CPU_OVERHEAD_LIMIT",(Long)props.get("cpuOverheadLimit"));
                entUpdt.setUpdateColumn("MEM_RESERVED",(Long)props.get("memReservation"));
                entUpdt.setUpdateColumn("MEM_EXPANDABLE",(Boolean)props.get("memExpandable"));
                entUpdt.setUpdateColumn("MEM_LIMIT",(Long)props.get("memLimit"));
                entUpdt.setUpdateColumn("MEM_OVERHEAD_LIMIT",(Long)props.get("memOverheadLimit"));
                entUpdt.setUpdateColumn("STATUS",poolObj.getEntityStatus());
                updateQueriesList.add(entUpdt);
            }
            // Only pools that already had a mapping row reach this point.
            entityMORVsParentMap.put(morId,poolObj.getParentMORId());
            entityMORVsIdMap.put(morId,poolIdObj);
        }
        // Leftover ids are queued for deletion from VwENTITYMOMAPPING by ENTITY_ID. When the
        // vCenter id is a generated value, the list is empty and nothing is queued.
        addToDeleteQueryList(existPoolList, "VwENTITYMOMAPPING", "ENTITY_ID");
    }
    /**
     * Same flow as updateResourcePoolEntities, applied to vApps and VwVirtualAppProps. vApps also
     * carry state, suspended flag and instance UUID, but no VM or subpool counts.
     */
    private void updateVirtualAppProperties(Map<String,VwEntityObject> vAppObjects) throws Exception {
        DataObject poolDO = null;
        List<Long> existPoolList = Collections.EMPTY_LIST;

        // A generated vCenter id skips the lookup, so every vApp is inserted as new.
        if (!isUniqueValueGenerator(vCenterIdObj)) {
            poolDO = VMwareDBUtil.getInstance().getVCenterVAppPropsDO((Long) vCenterIdObj);
            existPoolList = new ArrayList<Long>(10);
            if (poolDO != null && !poolDO.isEmpty()) {
                Iterator it = poolDO.getRows("VwVirtualAppProps");
                while (it.hasNext()) {
                    Object id = ((Row) it.next()).get("VAPP_ID");
                    existPoolList.add((Long) id);
                }
            }
        }

        for(Iterator poolObjIter=vAppObjects.keySet().iterator();poolObjIter.hasNext();)    {
            final String morId=(String)poolObjIter.next();
            VwVAppObject poolObj=(VwVAppObject)vAppObjects.get(morId);
            poolObj.getEntityStatus();
            Object poolIdObj=null; String poolName=null;
            if (poolDO != null && !poolDO.isEmpty()) {
                // A vApp is matched to its stored mapping by MOR id through ENTITY_REFID. Only the
                // first matching row is used.
                Criteria morCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_REFID"), morId, 0);
                Iterator poolIter = poolDO.getRows("VwENTITYMOMAPPING", morCrit);
                if (poolIter.hasNext()) {
                    Row entRow = (Row) poolIter.next();
                    poolIdObj = entRow.get("ENTITY_ID");
                    poolName = (String) entRow.get("ENTITY_NAME");
                }
            }
            Map props=poolObj.getMObjectProperties();
            if(poolIdObj==null)   {
                // If no id comes back for a new vApp, it is skipped and gets no VwVirtualAppProps
                // row.
                poolIdObj=updateEntityMOMappingTable(morId,poolObj);
                if(poolIdObj==null) continue;
                Row poolProps=new Row("VwVirtualAppProps");
                poolProps.set("VAPP_ID",poolIdObj);
                poolProps.set("VAPP_STATE",(String)props.get("vAppState"));
                poolProps.set("SUSPENDED",(Boolean)props.get("suspended"));
                poolProps.set("INSTANCE_UUID",(String)props.get("instanceUuid"));
                poolProps.set("CPU_RESERVED",(Long)props.get("cpuReservation"));
                poolProps.set("CPU_EXPANDABLE",(Boolean)props.get("cpuExpandable"));
                poolProps.set("CPU_LIMIT",(Long)props.get("cpuLimit"));
                poolProps.set("CPU_OVERHEAD_LIMIT",(Long)props.get("cpuOverheadLimit"));
                poolProps.set("MEM_RESERVED",(Long)props.get("memReservation"));
                poolProps.set("MEM_EXPANDABLE",(Boolean)props.get("memExpandable"));
                poolProps.set("MEM_LIMIT",(Long)props.get("memLimit"));
                poolProps.set("MEM_OVERHEAD_LIMIT",(Long)props.get("memOverheadLimit"));
                poolProps.set("STATUS",poolObj.getEntityStatus());
                vmwareDO.addRow(poolProps);
                // A newly inserted vApp skips the map updates at the end of the loop.
                continue;
            }
            else {
                // The name update is queued only when the stored name is null or differs from the
                // inventory name.
                if (poolName == null || !poolName.equals(poolObj.getEntityName())) {
                    UpdateQueryImpl entUpdt = new UpdateQueryImpl("VwENTITYMOMAPPING");
                    Criteria entCrit = new Criteria(new Column("VwENTITYMOMAPPING", "ENTITY_ID"), (Long) poolIdObj, 0);
                    entUpdt.setCriteria(entCrit);
                    entUpdt.setUpdateColumn("ENTITY_NAME", poolObj.getEntityName());

                    updateQueriesList.add(entUpdt);
                }
                // The Long cast keeps this call on remove(Object). Ids still in the list after the
                // loop belong to vApps that are gone from the inventory.
                existPoolList.remove((Long) poolIdObj);
                UpdateQueryImpl entUpdt=new UpdateQueryImpl("VwVirtualAppProps");
                Criteria entCrit=new Criteria(new Column("VwVirtualAppProps","VAPP_ID"),(Long)poolIdObj,0);
                entUpdt.setCriteria(entCrit);

                entUpdt.setUpdateColumn("VAPP_STATE",(String)props.get("vAppState"));
                entUpdt.setUpdateColumn("SUSPENDED",(Boolean)props.get("suspended"));
                entUpdt.setUpdateColumn("INSTANCE_UUID",(String)props.get("instanceUuid"));
                entUpdt.setUpdateColumn("CPU_RESERVED",(Long)props.get("cpuReservation"));
                entUpdt.setUpdateColumn("CPU_EXPANDABLE",(Boolean)props.get("cpuExpandable"));
                entUpdt.setUpdateColumn("CPU_LIMIT",(Long)props.get("cpuLimit"));
                entUpdt.setUpdateColumn("CPU_OVERHEAD_LIMIT",(Long)props.get("cpuOverheadLimit"));
                entUpdt.setUpdateColumn("MEM_RESERVED",(Long)props.get("memReservation"));
                entUpdt.setUpdateColumn("MEM_EXPANDABLE",(Boolean)props.get("memExpandable"));
                entUpdt.setUpdateColumn("MEM_LIMIT",(Long)props.get("memLimit"));
                entUpdt.setUpdateColumn("MEM_OVERHEAD_LIMIT",(Long)props.get("memOverheadLimit"));
                entUpdt.setUpdateColumn("STATUS",poolObj.getEntityStatus());
                updateQueriesList.add(entUpdt);
            }
            entityMORVsParentMap.put(morId,poolObj.getParentMORId());
            entityMORVsIdMap.put(morId,poolIdObj);
        }
        // Stale vApp ids are deleted from VwENTITYMOMAPPING, the same table used for pools.
        addToDeleteQueryList(existPoolList, "VwENTITYMOMAPPING", "ENTITY_ID");
    }
}
