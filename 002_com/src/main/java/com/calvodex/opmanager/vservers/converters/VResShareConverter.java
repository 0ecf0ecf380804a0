/*
 * Builds one resource-share record for a virtual machine from its CPU and memory allocation
 * properties. getValues needs a parent id already present as resShareParentId in this provider's
 * values, and finds or creates a resource-share id keyed by that parent as entity_id. It maps each
 * share-level string to a code through the "vresShareAllocation" table of VMWareConstantsUtil and
 * writes twelve values with updateValMap. getSupportedPropKeys lists ten of them, leaving out the
 * two id values.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.dataproviders.DefaultIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VResShareIdProvider;
import com.calvodex.opmanager.vservers.vmware.VMWareConstantsUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VResShareConverter extends AbstractDataProvider{

    public VResShareConverter() {
        primaryPropKey = "virtualmachine.summary.config.uuid";
    }

    @Override
    public Map getValues(String propKey) {
        // The parent id must already be among this provider's values. If it is missing, or reading
        // it throws (for example a failed cast to Long), the current value map is returned
        // unchanged.
        long parentId=0;
        try{
            if(getFirstVal("resShareParentId") == null){
                    OpManagerLogger.printLog(1,"[vimonitor.exception] couldn't fetch Parent ID for VM ResourceShare getFirstVal(resShareParentId) is null...");
                    return getValMap();
            } else{
                     // The Long is unboxed into the primitive parentId, which is then boxed again
                     // for the criteria map and for entityId.
                     parentId = (Long)getFirstVal("resShareParentId");
            }           
        }catch(Exception ex){
            OpManagerLogger.printLog(1,"[vimonitor.exception] couldn't fetch Parent ID for VM ResourceShare");
            return getValMap();
        }
        Map criteriaMap = new HashMap(10);
        criteriaMap.put("entity_id", new Long(parentId));
        DefaultIdProvider resShareIdProvider = VResShareIdProvider.getInstance();
        // A result of -1 means no record exists for this parent, so a new id is allocated. If
        // allocation fails, an empty map is returned instead of getValMap().
        long vresShareId = resShareIdProvider.getIdIfExist(criteriaMap);
        boolean alreadyExist = true;
        if (vresShareId == -1) {
            try{
                vresShareId = resShareIdProvider.getNewId(criteriaMap);
                alreadyExist = false;
            }catch(Exception ex){
               OpManagerLogger.printLog(1,"[vimonitor.exception] could not create new id for vm ResourceShare -> "+criteriaMap);
               return Collections.EMPTY_MAP;
            }

        }
        //CPU allocaton props
        Long cpuLimit = (Long)getDeviceProp("virtualmachine.config.cpuAllocation.limit");
        // CPU and memory follow the same shape: limit, reservation, expandable flag, share level
        // and share count, each read straight from the VM configuration properties.
        Long cpuReservMHz = (Long)getDeviceProp("virtualmachine.config.cpuAllocation.reservation");
        Boolean cpuReservExpandable = (Boolean)getDeviceProp("virtualmachine.config.cpuAllocation.expandableReservation");
        // The share level is turned into text with toString and used as the lookup key in the
        // constants table, which yields the Integer code stored as cpuAllocatedSharesLevel.
        String cpuShareLevelStr = getDeviceProp("virtualmachine.config.cpuAllocation.shares.level").toString();
        Integer cpuShareCount = (Integer)getDeviceProp("virtualmachine.config.cpuAllocation.shares.shares");
        Integer cpuShareLevel = (Integer)VMWareConstantsUtil.getValue("vresShareAllocation", cpuShareLevelStr);

        //Memory allocation props
        Long memLimit = (Long) getDeviceProp("virtualmachine.config.memoryAllocation.limit");
        Long memReservMB = (Long) getDeviceProp("virtualmachine.config.memoryAllocation.reservation");
        Boolean memReservExpandable = (Boolean) getDeviceProp("virtualmachine.config.memoryAllocation.expandableReservation");
        String memShareLevelStr = getDeviceProp("virtualmachine.config.memoryAllocation.shares.level").toString();
        Integer memShareCount = (Integer) getDeviceProp("virtualmachine.config.memoryAllocation.shares.shares");
        // The memory share level uses the same "vresShareAllocation" table, so CPU and memory
        // levels share one code set.
        Integer memShareLevel = (Integer) VMWareConstantsUtil.getValue("vresShareAllocation", memShareLevelStr);

        //props put into val map
        updateValMap("vresShareId", new Long(vresShareId), alreadyExist);
        // Both id values and all ten allocation values carry the single alreadyExist flag from the
        // id lookup above.
        updateValMap("entityId", new Long(parentId), alreadyExist);
        updateValMap("cpuAllocationLimit",cpuLimit,alreadyExist);
        updateValMap("cpuReservationMHz",cpuReservMHz,alreadyExist);
        updateValMap("cpuReservationExpandable",cpuReservExpandable,alreadyExist);
        updateValMap("cpuAllocatedSharesLevel",cpuShareLevel,alreadyExist);
        updateValMap("cpuAllocatedShares",cpuShareCount,alreadyExist);
        updateValMap("memoryAllocationLimit",memLimit,alreadyExist);
        updateValMap("memoryReservationMB",memReservMB,alreadyExist);
        updateValMap("memReservationExpandable",memReservExpandable,alreadyExist);
        updateValMap("memAllocatedSharesLevel",memShareLevel,alreadyExist);
        updateValMap("memAllocatedShares",memShareCount,alreadyExist);
        
        // Returns the accumulated map from getValMap().
        return getValMap();
    }

   public String[] getSupportedPropKeys() {
        // The names match the allocation keys written in getValues, without vresShareId and
        // entityId.
        String[]  resourceAllocProps = new String []{ "cpuAllocationLimit",
                                                      "cpuReservationMHz",
                                                      "cpuReservationExpandable",
                                                      "cpuAllocatedSharesLevel",
                                                      "cpuAllocatedShares",
                                                      "memoryAllocationLimit",
                                                      "memoryReservationMB",
                                                      "memReservationExpandable",
                                                      "memAllocatedSharesLevel",
                                                      "memAllocatedShares"};
        return  resourceAllocProps;
   }
}
