/*
 * Caches uplink ids per NIC team and uplink name; a new uplink id is not minted but is taken from
 * the physical NIC with the same host and name.
 */
package com.calvodex.opmanager.vservers.dataproviders;

import java.util.Map;

public class VNICTeamUplinkIdProvider extends DefaultIdProvider {

    private static VNICTeamUplinkIdProvider singletonInstance = null;

    @Override
    public String getQuery () {
        String query = "select VNICTEAM_ID,UPLINK_NAME,UplinkAdapterProps.UPLINK_ID as UPLINK_ID from VNICTeam join UplinkAdapterProps "
                +"on UplinkAdapterProps.UPLINK_ID = VNICTeam.UPLINK_ID order by VNICTEAM_ID";
        return query;
    }

    public static synchronized DefaultIdProvider getInstance () {

        if (singletonInstance == null) {
            singletonInstance = new VNICTeamUplinkIdProvider();
            singletonInstance.init();
            singletonInstance.fillDataMap();
        }
        return singletonInstance;
    }

    @Override
    protected long generateNewId (Map criteriaMap) {
        // String concatenation accepts non-string host ids; a missing vhost_id becomes "null".
        String hostId = criteriaMap.get("vhost_id")+"";
        String uplinkName = (String)criteriaMap.get("uplink_name");
        // The caller's map gains hostId and uplinkName entries, the key names given to
        // PhysicalNICIdProvider's lookup here, and they remain after the call.
        criteriaMap.put("hostId", hostId);
        criteriaMap.put("uplinkName",uplinkName);
        long newId = PhysicalNICIdProvider.getInstance().getIdIfExist(criteriaMap);
        return newId;
        
    }

}
