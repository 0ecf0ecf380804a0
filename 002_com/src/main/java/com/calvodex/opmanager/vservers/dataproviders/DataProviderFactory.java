/*
 * Lazily created singleton that maps a template property key to the class name of a data provider
 * and builds that class by reflection on request. The private constructor fills the static
 * key-to-class table when the instance is first built. getClass looks up the name, creates a fresh
 * instance through its no-arg constructor, and then lets that provider's getInstance(version)
 * choose the object returned.
 */
package com.calvodex.opmanager.vservers.dataproviders;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.HashMap;
import java.util.Map;

public class DataProviderFactory
{
    private static Map templateVsVMWareProp = new HashMap();
    private static Map vmwarePropsConverters =new HashMap();
    private static Map templatePropIdPropviders = new HashMap();
    /**
     * Maps a template property key to the fully qualified AbstractDataProvider subclass loaded for
     * it; several keys can share a class, as vmId and vmParentId do.
     */
    private static Map<String,String> propVsDProvClass = new HashMap<String,String>();
    private static DataProviderFactory singletonIns = null;

    /**
     * Synchronized, so concurrent first calls create and fill only one instance.
     */
    public static synchronized DataProviderFactory getInstance()
    {
        if(singletonIns == null)
        {
            singletonIns = new DataProviderFactory();
        }
        return singletonIns;
    }
    private DataProviderFactory()
    {
        init();
    }

    /**
     * Entries exist only after the first getInstance call, because this runs from the private
     * constructor.
     */
    private void init()
    {
        propVsDProvClass.put("vCenterIdentifier",       "com.calvodex.opmanager.vservers.converters.VCenterPropsConverter");
        propVsDProvClass.put("vmId",                    "com.calvodex.opmanager.vservers.converters.VMPropsConverter");
        propVsDProvClass.put("hostIdentifier",          "com.calvodex.opmanager.vservers.converters.VHostPropsConverter");
        propVsDProvClass.put("uplinkId",               "com.calvodex.opmanager.vservers.converters.PhysicalNICConverter");
        propVsDProvClass.put("vswitchId",               "com.calvodex.opmanager.vservers.converters.VSwitchInfoConverter");
        propVsDProvClass.put("vportgroupId",           "com.calvodex.opmanager.vservers.converters.VPortGroupConverter");
        propVsDProvClass.put("vmParentId",                  "com.calvodex.opmanager.vservers.converters.VMPropsConverter");
        propVsDProvClass.put("vmNicId",                 "com.calvodex.opmanager.vservers.converters.GuestNicInfoConverter");
        propVsDProvClass.put("vresShareId",             "com.calvodex.opmanager.vservers.converters.VResShareConverter");
        propVsDProvClass.put("cpuStatsCollecttime",     "com.calvodex.opmanager.vservers.converters.VHostCpuStatsConverter");
        propVsDProvClass.put("hostStatVHostId",        "com.calvodex.opmanager.vservers.converters.VHostStatsConverter");
        propVsDProvClass.put("vhostNetStatUplinkId", "com.calvodex.opmanager.vservers.converters.VHostNetStatsConverter");
        propVsDProvClass.put("vmNicStatsId",           "com.calvodex.opmanager.vservers.converters.GuestNicStatsConverter");
        propVsDProvClass.put("hbaId",        "com.calvodex.opmanager.vservers.converters.VHostHBAPropsConverter");
        propVsDProvClass.put("vdatastoreId", "com.calvodex.opmanager.vservers.converters.VDatastoreConverter");
        propVsDProvClass.put("datastoreMapVMId",  "com.calvodex.opmanager.vservers.converters.VMDatastoreMapConverter");
        propVsDProvClass.put("vmDiskStatsId",         "com.calvodex.opmanager.vservers.converters.VMDiskStatsConverter");
        propVsDProvClass.put("vmCpuStatsId", "com.calvodex.opmanager.vservers.converters.VMCpuStatsConverter");
        propVsDProvClass.put("vhostDiskStatsId", "com.calvodex.opmanager.vservers.converters.VHostDiskStatsConverter");
        propVsDProvClass.put("vmStatsId", "com.calvodex.opmanager.vservers.converters.VMStatsConverter");
        propVsDProvClass.put("dsStatsId", "com.calvodex.opmanager.vservers.converters.VDatastoreStatsConverter");
        propVsDProvClass.put("hostdsStatsId","com.calvodex.opmanager.vservers.converters.VHostDatastoreStatsConverter");
        propVsDProvClass.put("vmdsStatsId","com.calvodex.opmanager.vservers.converters.VMDatastoreStatsConverter");
        propVsDProvClass.put("sensorComponentID", "com.calvodex.opmanager.vservers.converters.VHardwareSensorConverter");
    }
    /**
     * Builds a new provider on every call, and returns null when the key has no mapping or
     * construction fails. Any exception is logged and swallowed; if construction succeeds but
     * getInstance throws, the plain constructed instance is returned. The result is typed Object,
     * so callers must cast it.
     */
    public Object getClass(String templatePropKey,String version)
    {
        String className = (String)propVsDProvClass.get(templatePropKey);
        AbstractDataProvider dataProvider = null;
        if(className != null)
        {
            try
            {
                dataProvider = (AbstractDataProvider)Class.forName(className).newInstance();
                dataProvider = (AbstractDataProvider)dataProvider.getInstance(version);
            }
            catch(Exception e)
            {
                OpManagerLogger.printErr(1,"[vimonitor.exception] Convertor loading failed for : "+className,e);
            }
        }
        return dataProvider;
    }
}
