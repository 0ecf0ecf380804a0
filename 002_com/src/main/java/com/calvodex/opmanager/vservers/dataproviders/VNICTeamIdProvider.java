package com.calvodex.opmanager.vservers.dataproviders;

import java.util.Map;

/**
 * Caches NIC team ids keyed by the highest uplink id in each team. getId is disabled, so callers
 * reach ids through other inherited methods such as getNewId, which VPortGroupNICTeamIdProvider
 * uses.
 */
public class VNICTeamIdProvider extends DefaultIdProvider {

    private static VNICTeamIdProvider singletonInstance = null;

    @Override
    public String getQuery () {
        String query = "select MAX(UPLINK_ID) as UPLINK_ID,VNICTEAM_ID from VNICTeam group by VNICTEAM_ID order by VNICTEAM_ID";
        return query;
    }

    public static synchronized DefaultIdProvider getInstance () {

        if (singletonInstance == null) {
            singletonInstance = new VNICTeamIdProvider();
            singletonInstance.init();
            singletonInstance.fillDataMap();
        }
        return singletonInstance;
    }

    @Override
    public long getId (Map criteriaMap){
        // Any call to getId fails at run time with UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }
   


}
