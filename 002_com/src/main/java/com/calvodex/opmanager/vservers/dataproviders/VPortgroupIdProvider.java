/*
 * Caches port group ids from VPortgroup keyed by host id and port group name, relying entirely on
 * inherited lookup and id creation; getInstance builds and loads the single instance once.
 */
package com.calvodex.opmanager.vservers.dataproviders;

public class VPortgroupIdProvider extends DefaultIdProvider {

    private static VPortgroupIdProvider singletonInstance = null;

    @Override
    public String getQuery () {
        String query = "SELECT VHOST_ID,VPORTGROUP_NAME,VPORTGROUP_ID from VPortgroup order by VPORTGROUP_ID";
        return query;
    }

    public static synchronized DefaultIdProvider getInstance () {

        if (singletonInstance == null) {
            singletonInstance = new VPortgroupIdProvider();
            singletonInstance.init();
            singletonInstance.fillDataMap();
        }
        return singletonInstance;
    }

}
