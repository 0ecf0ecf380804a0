/*
 * Turns the host's virtual-switch array into per-vswitch values together with their NIC team
 * values. After resolving the host id, it loops over each HostVirtualSwitch. For each one it finds
 * or creates a vswitch id, runs a VNICTeamConverter on the switch's NIC order policy and merges
 * that converter's whole result into this provider's values. It then records the switch's parent
 * host, id, name and team id. deleteStaleEntries receives the ids of vswitches that already
 * existed.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.dataproviders.DefaultIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VSwitchIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VSwitchNICTeamIdProvider;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;
import com.vmware.vim25.ArrayOfHostVirtualSwitch;
import com.vmware.vim25.HostNetworkPolicy;
import com.vmware.vim25.HostNicOrderPolicy;
import com.vmware.vim25.HostNicTeamingPolicy;
import com.vmware.vim25.HostVirtualSwitch;
import com.vmware.vim25.HostVirtualSwitchSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VSwitchInfoConverter extends AbstractDataProvider{

    public VSwitchInfoConverter() {
        primaryPropKey = "hostsystem.config.network.vswitch";
    }

    @Override
    public Map getValues(String propKey) {
        // Same host-id resolution as the port-group path: device property first, then the stored
        // property map found by the host's unique key, with a write-back into the raw properties
        // on success.
        Long hostId = (Long)getDeviceProp("VHOST_ID");
        if(hostId==null){
            String entType = "HostSystem";
            Map hostRawProp = getDeviceProp();
            String hostKey = VMWareAPIUtil.getEntityUniqueKey(entType, hostRawProp);
            Map hostDBProp = getDeviceDBPropMap(hostKey);
            if(hostId==null && hostDBProp.containsKey("VHOST_ID")){
                hostId = (Long)hostDBProp.get("VHOST_ID");
                hostRawProp.put("VHOST_ID", hostId);
            }
            if(hostId==null){
                OpManagerLogger.printErr(1,"[vimonitor.exception] VNICTeamConverter.updateNicTeamState() invalid hostId for "+hostDBProp+" : hostKey : "+hostKey,null);
                return Collections.EMPTY_MAP;
            }
        }
        ArrayOfHostVirtualSwitch vswitchArrObj = (ArrayOfHostVirtualSwitch)getDeviceProp("hostsystem.config.network.vswitch");
        if(vswitchArrObj==null){
            return Collections.EMPTY_MAP;
        }
        HostVirtualSwitch [] vswitchArr = vswitchArrObj.getHostVirtualSwitch();
        if(vswitchArr==null){
            return Collections.EMPTY_MAP;
        }
        VSwitchIdProvider vswitchIdProv = VSwitchIdProvider.getInstance();
        // One criteria map serves every switch: vhost_id holds the Long host id and vswitch_name
        // is replaced on each pass.
        Map criteriaMap = new HashMap(3);
        criteriaMap.put("vhost_id", hostId);
        // Binds the vswitch id provider to this host, passing the host id as a string.
        setIdProvider(vswitchIdProv, hostId+"");
        List curVSwitchList = new ArrayList(2);
        for(HostVirtualSwitch vswitch : vswitchArr){
            String vswitchName = vswitch.getName();
            criteriaMap.put("vswitch_name", vswitchName);
            long vswitchId = vswitchIdProv.getIdIfExist(criteriaMap);
            boolean alreadyExist=true;
            // A result of -1 means the switch is new and an id is allocated. On failure the switch
            // is skipped entirely. Only ids that already existed are added to curVSwitchList.
            if(vswitchId==-1){
                try{
                    vswitchId = vswitchIdProv.getNewId(criteriaMap);
                    alreadyExist=false;
                }catch(Exception e){
                    OpManagerLogger.printErr(1,"[vimonitor.exception] Could not create a new vswitch : name -> "+vswitchName+" : Host Name : "+getTargetDeviceName(), e);
                    continue;
                }                
            }else{
                curVSwitchList.add(new Long(vswitchId));
            }
            HostVirtualSwitchSpec spec = vswitch.getSpec();
            HostNetworkPolicy policy = spec.getPolicy();
            HostNicTeamingPolicy nicTeaming = policy.getNicTeaming();

            HostNicOrderPolicy nicOrder = nicTeaming.getNicOrder();

            // Both keys carry the vswitch id.
            Map nicTeamIdCriteriaMap = new HashMap(3);
            nicTeamIdCriteriaMap.put("uplink_id", vswitchId+"");
            nicTeamIdCriteriaMap.put("vswitch_id", vswitchId+"");
            VNICTeamConverter nicTeamConverter = new VNICTeamConverter(templateKey, deviceRawProp, deviceParsedProp, deviceDBProp, nicTeamIdCriteriaMap);

            DefaultIdProvider nicTeamIdProvider = VSwitchNICTeamIdProvider.getInstance();
            // The lookup runs before nicTeamConverter.getValues, so it shows whether a team record
            // existed before this pass.
            long verifyNicTeamId = nicTeamIdProvider.getIdIfExist(nicTeamIdCriteriaMap);
            boolean nicTeamAlreadExist = true;
            if(verifyNicTeamId==-1){
               nicTeamAlreadExist = false;
            }
           
            nicTeamConverter.setDataObject(nicOrder);
            Map nicTeamInfo = nicTeamConverter.getValues(propKey);
            Long nicTeamId = (Long)getFirstVal(nicTeamInfo,"nicTeamIdRef");

            // The NIC team converter's values are merged into this provider's map, so team data
            // returns alongside the vswitch values.
            updateValMap(nicTeamInfo);          

            updateValMap("vswitchParentId", hostId, alreadyExist);
            updateValMap("vswitchId", new Long(vswitchId), alreadyExist);
            updateValMap("vswitchName", vswitchName, alreadyExist);           
            // Choosing the team id: if the lookup found a record, that id is used, for example 42.
            // Otherwise nicTeamIdRef from the converter is used, or -1 when it gave none, for
            // example lookup -1 and converter 57 gives 57.
            if(!nicTeamAlreadExist){
                if(nicTeamId==null){
                    nicTeamId=-1L;
                }
                updateValMap("vswitchNicTeamId",nicTeamId,alreadyExist);
            }else{
                updateValMap("vswitchNicTeamId",new Long(verifyNicTeamId),alreadyExist);
            }
                    
        }
        // Receives only pre-existing vswitch ids; ids allocated during this pass are not in the
        // list.
        deleteStaleEntries("vswitchId", curVSwitchList);
        return dataMap;
    }

    public String[] getSupportedPropKeys() {
        // Lists the vswitch keys along with policy id keys that this method does not itself write.
        String[] vSwitchProp = new String[]{"vswitchParentId", "vswitchName", "vswitchId",
                                            "securityPolicyId", "trafficShapingId","failoverPolicyId","vswitchNicTeamId"};
        return vSwitchProp;
    }
}
