/*
 * Resolves host ids from managed object id and UUID and draws each new id from the shared entity
 * counter in VIEntityIdProvider. When an id is created, newIdCreated hands the same criteria to
 * VHostMoIdProvider, so its DNS name cache learns the new host without a reload.
 */
package com.calvodex.opmanager.vservers.dataproviders;

import java.util.Map;

public class VHostIdProvider extends DefaultIdProvider {

    private static VHostIdProvider singletonIns = null;

    public static synchronized VHostIdProvider getInstance () {

        if (singletonIns == null) {
            singletonIns = new VHostIdProvider();
            singletonIns.init();
            singletonIns.fillDataMap();
        }
        return singletonIns;
    }

    

    @Override
    public String getQuery () {
        String qryToGetHostId = "select MO_ID,UUID,VHOST_ID FROM VHostProps join VIEntityMOMap on VHOST_ID = ENTITY_ID ORDER BY VHOST_ID";
        

        return qryToGetHostId;
    }

   @Override
    protected long generateNewId (Map criteriaMap) {
        // A new host id is the next value of the entity counter, e.g. 1001 when the VIEntity
        // maximum was 1000.
        long newId = VIEntityIdProvider.getInstance().generateNewId();
        return newId;

    }

    // keeps the dns name to MO id cache in step with newly added hosts
    @Override
    protected synchronized void newIdCreated(long newId,Map criteriaMap)
    {
        VHostMoIdProvider idPro = (VHostMoIdProvider)VHostMoIdProvider.getInstance();
        idPro.newHostAdded(newId,criteriaMap);
    }
}
