/*
 * Singleton id provider for datastore extents; its query joins VDatastoreExtents with LUNProps
 * ordered by LUN_ID, and the instance is loaded once through init and fillDataMap on first access.
 */
package com.calvodex.opmanager.vservers.dataproviders;

import java.util.Map;

public class DatastoreExtentsIdProvider  extends DefaultIdProvider {
    private static DatastoreExtentsIdProvider singletonInstance = null;

    public String getQuery()
    {
        String query = "SELECT VDATASTORE_ID,CANONICAL_NAME,VDatastoreExtents.LUN_ID as LUN_ID from VDatastoreExtents join " +
                "LUNProps on LUNProps.LUN_ID = VDatastoreExtents.LUN_ID order by LUN_ID";
        return query;
    }
    public static synchronized DefaultIdProvider getInstance()
    {
        if(singletonInstance == null)
        {
            singletonInstance = new DatastoreExtentsIdProvider();
            singletonInstance.init();
            singletonInstance.fillDataMap();
        }
        return singletonInstance;
    }

    /**
     * Generates no id of its own: it returns whatever id the LUN provider gives for the same
     * criteria, so extent ids follow LUN ids.
     */
    public synchronized long generateNewId(Map lunCriteriaMap)
    {
         DefaultIdProvider lunIdProv = LUNIdProvider.getInstance();
         long lunId = lunIdProv.getIdIfExist(lunCriteriaMap);
        return lunId;
    }
}
