/*
 * Links a VM and datastore name to a datastore id, loaded by joining VMDatastoreMap with
 * VDatastoreProps.
 */
package com.calvodex.opmanager.vservers.dataproviders;

import java.util.Map;

public class VMDatastoreIdProvider extends DefaultIdProvider {

    private static VMDatastoreIdProvider singletonIns = null;

    public static synchronized VMDatastoreIdProvider getInstance () {

        if (singletonIns == null) {
            singletonIns = new VMDatastoreIdProvider();
            singletonIns.init();
            singletonIns.fillDataMap();
        }
        return singletonIns;
    }

    @Override
    public String getQuery () {
        String qryToGetVMDStoreId = "Select VM_ID,DATASTORE_NAME,VMDatastoreMap.VDATASTORE_ID as VDATASTORE_ID FROM VMDatastoreMap "
                +"JOIN VDatastoreProps on VDatastoreProps.VDATASTORE_ID = VMDatastoreMap.VDATASTORE_ID ORDER BY VHOST_ID";

        return qryToGetVMDStoreId;
    }

    @Override
    protected long generateNewId (Map criteriaMap) {
        // No id is minted; the datastore's existing id from VDatastoreIdProvider is reused, so the
        // criteria passed in here also serve as that provider's lookup criteria.
        long newId = VDatastoreIdProvider.getInstance().getIdIfExist(criteriaMap);
        return newId;

    }

}
