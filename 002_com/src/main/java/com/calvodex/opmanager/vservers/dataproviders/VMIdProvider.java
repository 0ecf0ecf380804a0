package com.calvodex.opmanager.vservers.dataproviders;

import java.util.Map;

public class VMIdProvider extends DefaultIdProvider {


    private static VMIdProvider singletonIns = null;

    /**
     * Unlike its siblings, init and the map fill run in the private constructor, so no instance
     * exists unfilled.
     */
    private VMIdProvider()
    {
        init();
        fillDataMap();
    }
    public static synchronized VMIdProvider getInstance () {

        if (singletonIns == null) {
            singletonIns = new VMIdProvider();
        }
        return singletonIns;
    }

    @Override
    public String getQuery () {
        // COALESCE stores a null vCenter as -1, matching the "-1" placeholder used in lookups.
        String query = "SELECT VMProperties.UUID, INSTANCE_UUID, COALESCE(VCENTER_ID, -1) AS VCENTER_ID, VM_ID FROM "
                        +"VMProperties JOIN VHostProps ON VMProperties.VHOST_ID=VHostProps.VHOST_ID ORDER BY VM_ID";
        return query;
    }
    
     @Override
    protected long generateNewId (Map criteriaMap) {
        long newId = VIEntityIdProvider.getInstance().generateNewId();
        return newId;
    }
    //if null set "-1" and search for full match
    //if full match is not found try to search without vcenterId (set "-1")
    //if fails then try to search without the instanceUuid
    @Override
    public synchronized long getIdIfExist(Map criteriaMap)
    {
        // Missing keys are written back into the caller's map as "-1", so the map is changed in
        // place.
        String vmInstanceUuid = (String)criteriaMap.get("instance_uuid");
        if(vmInstanceUuid == null){
            vmInstanceUuid = "-1";
            criteriaMap.put("instance_uuid",vmInstanceUuid);
        }
        
        String vcenterId = (String)criteriaMap.get("vcenter_id");
        if(vcenterId == null){
            vcenterId = "-1";
            criteriaMap.put("vcenter_id",vcenterId);
        }
        long id = super.getIdIfExist(criteriaMap);
        //try without vcenterID if id is not found and vcenterID != "-1"
        if(id == -1 && !vcenterId.equals("-1")){   
            // Second try: the stored row may have no vCenter id.
            criteriaMap.put("vcenter_id","-1");
            id = super.getIdIfExist(criteriaMap);
        }
        
        //try without instanceUuid of vm, if id is not found and instance uuid != -1
        if(id == -1 && !vmInstanceUuid.equals("-1")){
            criteriaMap.put("instance_uuid","-1");
            // The real vCenter id is restored here so this try drops only the instance uuid.
            criteriaMap.put("vcenter_id",vcenterId);
            id = super.getIdIfExist(criteriaMap);                
        }
        
        //try without instance and vcenter if fails still
        if(id == -1){
            criteriaMap.put("instance_uuid","-1");
            criteriaMap.put("vcenter_id","-1");
            id = super.getIdIfExist(criteriaMap);
        }
        
        if(id != -1)
        {
            // On a hit the index entry is re-keyed from the fallback criteria to the full
            // criteria, so the next lookup matches on the first try.
            deleteIndexMap(criteriaMap);
            criteriaMap.put("instance_uuid",vmInstanceUuid);
            criteriaMap.put("vcenter_id",vcenterId);
            updateIndexMap(id, criteriaMap);
        }
        else
        {
            // On a miss the caller's original values are put back, leaving "-1" only where they
            // were null.
            criteriaMap.put("instance_uuid",vmInstanceUuid);
            criteriaMap.put("vcenter_id",vcenterId);
        }
        return id;
    }
}
