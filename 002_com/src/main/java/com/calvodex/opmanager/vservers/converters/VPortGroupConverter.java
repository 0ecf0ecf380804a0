/*
 * Turns the host's port-group array into one set of values per port group. getValues first
 * resolves the host id. For each HostPortGroup it then finds or allocates a port-group id and
 * resolves the id of the port group's vswitch from the host id and vswitch name. It hands the NIC
 * order policy to a VPortGroupNICTeamConverter that shares this provider's template key and
 * property maps. Values build up through updateValMap into dataMap, and deleteStaleEntries then
 * receives the ids of port groups that were found already existing.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.dataproviders.VPortgroupIdProvider;
import com.calvodex.opmanager.vservers.dataproviders.VSwitchIdProvider;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;
import com.vmware.vim25.ArrayOfHostPortGroup;
import com.vmware.vim25.HostNetworkPolicy;
import com.vmware.vim25.HostNicOrderPolicy;
import com.vmware.vim25.HostNicTeamingPolicy;
import com.vmware.vim25.HostPortGroup;
import com.vmware.vim25.HostPortGroupSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VPortGroupConverter extends AbstractDataProvider{

    public VPortGroupConverter() {
        // Sets the raw property this provider is keyed on; getValues reads the same key to fetch
        // the port-group array.
        primaryPropKey = "hostsystem.config.network.portgroup";
    }

    @Override
    public Map getValues(String propKey) {
        // The host id is taken from the device properties when present; otherwise the host's
        // unique key is built from its raw properties and the id is looked up in the stored
        // property map for that key.
        Long hostId = (Long)getDeviceProp("VHOST_ID");
        if(hostId==null){
            String entType = "HostSystem";
            Map hostRawProp = getDeviceProp();
            String hostKey = VMWareAPIUtil.getEntityUniqueKey(entType, hostRawProp);
            Map hostDBProp = getDeviceDBPropMap(hostKey);
            // On a hit the id is written back into the raw property map under VHOST_ID, so the
            // next read through that map finds it without the lookup.
            if(hostId==null && hostDBProp.containsKey("VHOST_ID")){
                hostId = (Long)hostDBProp.get("VHOST_ID");
                hostRawProp.put("VHOST_ID", hostId);
            }
            if(hostId==null){
                OpManagerLogger.printErr(1,"[vimonitor.exception] VPortGroupConverter.getValues() invalid hostId for "+hostDBProp+" : hostKey : "+hostKey,null);
                return Collections.EMPTY_MAP;
            }
        }
        // Three cases end with an empty map before any value is written: unknown host, no
        // port-group array object, or a null inner array.
        ArrayOfHostPortGroup portgrpArrObj = (ArrayOfHostPortGroup)getDeviceProp("hostsystem.config.network.portgroup");
        if(portgrpArrObj==null){
            return Collections.EMPTY_MAP;
        }
        VPortgroupIdProvider vportgroupIdProv = (VPortgroupIdProvider)VPortgroupIdProvider.getInstance();
        // This criteria map is built once and reused: vhost_id stays fixed as a string, while
        // vportgroup_name is overwritten on each pass and must be set before getIdIfExist.
        Map pgrpCriteriaMap = new HashMap(3);
        pgrpCriteriaMap.put("vhost_id", hostId+"");
        // Binds the port-group id provider to this host, passing the host id as a string.
        setIdProvider(vportgroupIdProv, hostId+"");
        List curPortGroupList = new ArrayList(5);
        HostPortGroup [] vportgrpArr = portgrpArrObj.getHostPortGroup();
        if (vportgrpArr == null)
        {
            return Collections.EMPTY_MAP;
        }
        for(HostPortGroup vportgroup : vportgrpArr){
            HostPortGroupSpec spec = vportgroup.getSpec();
            String vportgroupName =  spec.getName();
            String vswitchName =  spec.getVswitchName();
            int portgroupVlanId =  spec.getVlanId();

            // The vswitch id is resolved from the Long host id plus vswitch name through getId,
            // with no -1 check as on the port-group path.
            VSwitchIdProvider vswitchIdProv = VSwitchIdProvider.getInstance();
            Map  criteriaMap = new HashMap(3);
            criteriaMap.put("vhost_id",hostId);
            criteriaMap.put("vswitch_name", vswitchName);
            long vswitchId = vswitchIdProv.getId(criteriaMap);

            pgrpCriteriaMap.put("vportgroup_name", vportgroupName);
            long vportgroupId = vportgroupIdProv.getIdIfExist(pgrpCriteriaMap);
            boolean alreadyExist=true;
            // A result of -1 means no stored port group. A new id is allocated, and if that fails
            // the port group is skipped with no values written. Only ids that already existed go
            // into curPortGroupList.
            if(vportgroupId==-1){
                try{
                    vportgroupId = vportgroupIdProv.getNewId(pgrpCriteriaMap);
                    alreadyExist=false;
                }catch(Exception e){
                    OpManagerLogger.printErr(1,"[vimonitor.exception] could not add new portgroup : Prop : "+pgrpCriteriaMap,e);
                    continue;
                }
            }else{
                curPortGroupList.add(new Long(vportgroupId));
            }

            HostNetworkPolicy policy = spec.getPolicy();
            HostNicTeamingPolicy nicTeaming = policy.getNicTeaming();

            // A port group without a teaming policy keeps its id, which may be newly allocated,
            // but records no values.
            if(nicTeaming==null){
                OpManagerLogger.printLog(1,"[vimonitor.exception] No nic-team configured : Prop : "+pgrpCriteriaMap);
                continue;
            }            

            HostNicOrderPolicy nicOrder = nicTeaming.getNicOrder();

            // Both keys carry the port-group id.
            Map nicTeamIdCriteriaMap = new HashMap(3);
            nicTeamIdCriteriaMap.put("uplink_id", vportgroupId+"");
            nicTeamIdCriteriaMap.put("vportgroup_id", vportgroupId+"");
            VPortGroupNICTeamConverter nicTeamConverter = new VPortGroupNICTeamConverter(templateKey, deviceRawProp, deviceParsedProp, deviceDBProp, nicTeamIdCriteriaMap);
            nicTeamConverter.setDataObject(nicOrder);
            Long nicTeamId = null;
            // With no NIC order policy, nicTeamId stays null and is stored as such. The
            // "pgnicTeamId" key carries the "pg" prefix that VPortGroupNICTeamConverter reports.
            if(nicOrder!=null){
                Map nicTeamInfo = nicTeamConverter.getValues(propKey);
                nicTeamId = (Long)getFirstVal(nicTeamInfo,"pgnicTeamId");
            }
            // Every value carries the same alreadyExist flag, which is true only when the id came
            // from getIdIfExist.
            updateValMap("vportgroupId", new Long(vportgroupId), alreadyExist);
            updateValMap("vportgroupVHostId", new Long(hostId.longValue()), alreadyExist);
            updateValMap("vportgroupVSwitchId", new Long(vswitchId), alreadyExist);
            updateValMap("vportgroupName", vportgroupName, alreadyExist);
            updateValMap("vportgroupVLAN", new Integer(portgroupVlanId), alreadyExist);
            updateValMap("vportgroupNicteamId",nicTeamId,alreadyExist);
        }
        // This call receives only the pre-existing ids collected in the loop; ids allocated during
        // this pass are not in the list.
        deleteStaleEntries("vportgroupId", curPortGroupList);
        return dataMap;
    }

    /**
     * Returns null instead of a key list.
     */
    public String[] getSupportedPropKeys() {
        return null;
    }
}
