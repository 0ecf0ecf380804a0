/*
 * Caches SCSI target ids from SCSITargetProps keyed by HBA id and then target index; new ids are
 * kept only in the cache.
 */
package com.calvodex.opmanager.vservers.dataproviders;

public class ScsiTargetIdProvider extends DefaultIdProvider
    {
        private static ScsiTargetIdProvider singletonInstance = null;
        
        @Override
        public String getQuery()
            {
                final String query = "SELECT VHOSTHBA_ID,TARGET_INDEX,SCSI_TARGETID from SCSITargetProps order by SCSI_TARGETID";
                return query;
            }
        
        /**
         * Builds, registers and loads the single instance on first use, under the class lock.
         */
        public static synchronized DefaultIdProvider getInstance()
        {
            
            if (singletonInstance == null)
                {
                    singletonInstance = new ScsiTargetIdProvider();
                    singletonInstance.init();
                    singletonInstance.fillDataMap();
                }
            return singletonInstance;
            
        }
    }
