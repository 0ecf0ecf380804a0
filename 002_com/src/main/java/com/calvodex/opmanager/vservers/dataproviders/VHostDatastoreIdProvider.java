/*
 * Caches datastore ids from VDatastoreProps keyed by host id and datastore UUID, with lookup and
 * id creation inherited unchanged; getInstance creates and loads the single instance once, init
 * first, then fillDataMap.
 */
package com.calvodex.opmanager.vservers.dataproviders;

public class VHostDatastoreIdProvider extends DefaultIdProvider {

    private static VHostDatastoreIdProvider singletonInstance = null;

    @Override
    public String getQuery () {
        String query = "SELECT VHOST_ID,DATASTORE_UUID,VDATASTORE_ID from VDatastoreProps order by VDATASTORE_ID";
        return query;
    }

    public static synchronized DefaultIdProvider getInstance () {

        if (singletonInstance == null) {
            singletonInstance = new VHostDatastoreIdProvider();
            singletonInstance.init();
            singletonInstance.fillDataMap();
        }
        return singletonInstance;
    }

}
