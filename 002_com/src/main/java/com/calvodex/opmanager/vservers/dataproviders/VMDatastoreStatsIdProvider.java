/*
 * Uses the same VMDatastoreMap and VDatastoreProps join as VMDatastoreIdProvider, but keys each
 * VM's datastore id by datastore UUID instead of by name, and leaves new id creation to the
 * inherited logic; the instance is built and loaded once.
 */
package com.calvodex.opmanager.vservers.dataproviders;

public class VMDatastoreStatsIdProvider extends DefaultIdProvider {

    private static VMDatastoreStatsIdProvider singletonIns = null;

    public static synchronized VMDatastoreStatsIdProvider getInstance () {

        if (singletonIns == null) {
            singletonIns = new VMDatastoreStatsIdProvider();
            singletonIns.init();
            singletonIns.fillDataMap();
        }
        return singletonIns;
    }

    @Override
    public String getQuery () {
        String qryToGetVMDStoreId = "Select VM_ID,DATASTORE_UUID,VMDatastoreMap.VDATASTORE_ID as VDATASTORE_ID FROM VMDatastoreMap "
                +"JOIN VDatastoreProps on VDatastoreProps.VDATASTORE_ID = VMDatastoreMap.VDATASTORE_ID ORDER BY VHOST_ID";

        return qryToGetVMDStoreId;
    }

}
