/*
 * Caches datastore ids from VDatastoreProps keyed by host id and then datastore name;
 * executeInsert is not overridden, so new ids stay in the cache only.
 */
package com.calvodex.opmanager.vservers.dataproviders;

public class VDatastoreIdProvider extends DefaultIdProvider
    {
        private static VDatastoreIdProvider singletonInstance = null;
        
        @Override
        public String getQuery()
            {
                final String query = "SELECT VHOST_ID,DATASTORE_NAME,VDATASTORE_ID from VDatastoreProps order by VDATASTORE_ID";
                return query;
            }
        
        /**
         * Single instance, created, registered and loaded on the first call.
         */
        public static synchronized DefaultIdProvider getInstance()
        {
            
            if (singletonInstance == null)
                {
                    singletonInstance = new VDatastoreIdProvider();
                    singletonInstance.init();
                    singletonInstance.fillDataMap();
                }
            return singletonInstance;
            
        }
    }
