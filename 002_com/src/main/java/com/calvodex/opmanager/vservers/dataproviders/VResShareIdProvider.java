/*
 * Caches resource sharing rule ids from VResSharingRules keyed by entity id, with all lookup and
 * creation inherited; the single instance is created and loaded once, init before fillDataMap, on
 * the first getInstance call.
 */
package com.calvodex.opmanager.vservers.dataproviders;

public class VResShareIdProvider extends DefaultIdProvider {

    private static VResShareIdProvider singletonInstance = null;

    @Override
    public String getQuery () {
        String query = "select ENTITY_ID,VRESSHARE_RULEID from VResSharingRules order by VRESSHARE_RULEID";
        return query;
    }

    public static synchronized DefaultIdProvider getInstance () {

        if (singletonInstance == null) {
            singletonInstance = new VResShareIdProvider();
            singletonInstance.init();
            singletonInstance.fillDataMap();

        }
        return singletonInstance;
    }

}
