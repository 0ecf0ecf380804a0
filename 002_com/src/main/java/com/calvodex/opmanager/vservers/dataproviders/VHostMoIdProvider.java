/*
 * Looks up a host's managed object id by its lower-cased DNS name; it never creates ids and learns
 * new hosts only through newHostAdded.
 */
package com.calvodex.opmanager.vservers.dataproviders;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Map;

public class VHostMoIdProvider extends DefaultIdProvider {

    // keeps a reference to the singleton instance of this class.
    private static VHostMoIdProvider singletonHandle = null;

    public static synchronized DefaultIdProvider getInstance () {
        if (singletonHandle == null) {
            singletonHandle = new VHostMoIdProvider();
            singletonHandle.init();
            singletonHandle.fillDataMap();
        }
        return singletonHandle;
    }

    @Override
    public String getQuery () {
        // LOWER makes the loaded keys lower case, matching the lower-casing done in getIdIfExist
        // and newHostAdded.
        String query = "select LOWER(DNSNAME) AS DNSNAME, MO_ID FROM VHostProps join VIEntityMOMap on ENTITY_ID = VHOST_ID "
                    +"join ManagedObject mo on mo.MOID = MO_ID " 
                    +"join Node on Node.NAME = mo.NAME ORDER BY VHOST_ID";
        return query;
    }

    @Override
    protected long generateNewId (Map criteriaMap) {
        // -1 means no id is minted here; MO ids come only from the database join or from
        // newHostAdded.
        return -1L;
    }
    
    @Override
    public synchronized long getIdIfExist(Map criteriaMap)
    {
        String dnsName = (String) criteriaMap.get("dnsname");
        if(dnsName != null){
            // The caller's map is changed in place, so its dnsname entry stays lower case after
            // the call, e.g. "Esx01.Lab" becomes "esx01.lab".
            criteriaMap.put("dnsname",dnsName.toLowerCase());
        }
        long id = super.getIdIfExist(criteriaMap);
        // -1 is the not-found result; the whole cache is logged alongside the criteria.
        if(id == -1L)
        {
            OpManagerLogger.printErr(1,"[vimonitor.exception] VHostMoIdProvider MOID missing : criteria : "+criteriaMap+" : Map : "+idMap,null);
        }
        return id;
    }
   
    //called by VHostIdProvider when a new host id is created.
    public synchronized void newHostAdded(long newID, Map criteriaMap)
    {
        String dnsname = (String)criteriaMap.get("dnsname");
        String moID = (String)criteriaMap.get("mo_id");
        if(dnsname != null && moID != null)
        {
            // new Long throws NumberFormatException if mo_id is not a decimal number, and then
            // nothing is cached.
            Long targetColVal =  new Long(moID);
            idMap.put(dnsname.toLowerCase(), targetColVal);
        }
        else
        {
            OpManagerLogger.printErr(1,"[vimonitor.exception] VHostMoIdProvider invalid cache update discarded : criteria : "+criteriaMap+" : newID : "+newID,null);
        }
    }
}
