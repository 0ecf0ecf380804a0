/*
 * Caches LUN ids reached through multipath entries, getting each host id by joining the path's HBA
 * to VHostHBAdapterProps, and keys them by that host id and then canonical name.
 */
package com.calvodex.opmanager.vservers.dataproviders;

public class LunMultipathIdProvider extends DefaultIdProvider
    {
        private static LunMultipathIdProvider singletonInstance = null;
        @Override
        public String getQuery()
            {
                final String query = "SELECT VHOST_ID,CANONICAL_NAME,LUN_ID from LUNMultiPath join VHostHBAdapterProps on VHostHBAdapterProps.VHOSTHBA_ID = LUNMultiPath.HBA_ID order by LUN_ID";
                return query;
            }

        /**
         * Lazily creates the single instance, registering and loading it before the first return.
         */
        public static synchronized DefaultIdProvider getInstance()
            {
                if (singletonInstance == null)
                    {
                        singletonInstance = new LunMultipathIdProvider();
                        singletonInstance.init();
                        singletonInstance.fillDataMap();
                    }
                return singletonInstance;
            }
    }
