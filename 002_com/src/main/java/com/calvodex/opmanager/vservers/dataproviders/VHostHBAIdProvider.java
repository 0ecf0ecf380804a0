/*
 * Caches host bus adapter ids from VHostHBAdapterProps keyed by host id and adapter name, with no
 * override of how ids are created or stored; the single instance is built and loaded on the first
 * getInstance call.
 */
package com.calvodex.opmanager.vservers.dataproviders;

public class VHostHBAIdProvider extends DefaultIdProvider {

    private static VHostHBAIdProvider singletonInstance = null;

    @Override
    public String getQuery () {
        String query = "SELECT VHOST_ID,VHOSTHBA_NAME,VHOSTHBA_ID from VHostHBAdapterProps order by VHOSTHBA_ID";
        return query;
    }

    public static synchronized DefaultIdProvider getInstance () {

        if (singletonInstance == null) {
            singletonInstance = new VHostHBAIdProvider();
            singletonInstance.init();
            singletonInstance.fillDataMap();
        }
        return singletonInstance;
    }

}
