/*
 * Caches each port group's NIC team id, keyed by VPORTGROUP_ID with VNICTEAM_ID as the stored
 * value; when none exists, it asks VNICTeamIdProvider for a new one.
 */
package com.calvodex.opmanager.vservers.dataproviders;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Map;

public class VPortGroupNICTeamIdProvider extends DefaultIdProvider {

    private static VPortGroupNICTeamIdProvider singletonInstance = null;

    @Override
    public String getQuery () {
        String query = "select VPORTGROUP_ID,VNICTEAM_ID from VPortgroup order by VNICTEAM_ID";
        return query;
    }

    public static synchronized DefaultIdProvider getInstance () {

        if (singletonInstance == null) {
            singletonInstance = new VPortGroupNICTeamIdProvider();
            singletonInstance.init();
            singletonInstance.fillDataMap();
        }
        return singletonInstance;
    }

    @Override
    protected long generateNewId (Map criteriaMap) {
        long newId = -1;
        try{
        // getNewId is used because VNICTeamIdProvider disables getId.
        newId = VNICTeamIdProvider.getInstance().getNewId(criteriaMap);
        }catch(Exception ex){
            // Any failure is logged with the criteria, and -1 is returned instead of an id.
            OpManagerLogger.printErr(1, "[vimonitor.exception] could not create new nic team id : Prop : " + criteriaMap, ex);
        }
        return newId;
    }

}
