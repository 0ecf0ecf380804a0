/*
 * Caches LUN ids from LUNProps keyed by host id and then canonical name; executeInsert is not
 * overridden, so new ids go only into the cache.
 */
package com.calvodex.opmanager.vservers.dataproviders;

public class LUNIdProvider extends DefaultIdProvider
    {
        private static LUNIdProvider singletonInstance = null;
        @Override
        public String getQuery()
            {
                final String query = "SELECT VHOST_ID,CANONICAL_NAME,LUN_ID from LUNProps order by LUN_ID";
                return query;
            }

        /**
         * Created, registered and loaded once, on the first call.
         */
        public static synchronized DefaultIdProvider getInstance()
            {
                if (singletonInstance == null)
                    {
                        singletonInstance = new LUNIdProvider();
                        singletonInstance.init();
                        singletonInstance.fillDataMap();
                    }
                return singletonInstance;
            }
    }
