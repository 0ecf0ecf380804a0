/*
 * Caches virtual switch ids from VSwitch keyed by host id and switch name.
 */
package com.calvodex.opmanager.vservers.dataproviders;

import java.util.HashMap;
import java.util.Map;

public class VSwitchIdProvider extends DefaultIdProvider {

    Map<String, Map> vhostSwitchMap = new HashMap<String, Map>();

    static VSwitchIdProvider singletonIns = null;

    private static int preparedStmtToGetVSwitchID;
    private static int preparedStmtToGetLatestId;

    @Override
    public String getQuery () {
        String queryToGetAllId = "select VHOST_ID,VSWITCH_NAME,VSWITCH_ID from VSwitch order by VSWITCH_ID";
        return queryToGetAllId;
    }

    /**
     * Synchronized so concurrent first callers share one instance, which init and then fillDataMap
     * set up before it is returned.
     */
    public static synchronized VSwitchIdProvider getInstance () {

        if (singletonIns == null) {
            singletonIns = new VSwitchIdProvider();
            singletonIns.init();
            singletonIns.fillDataMap();
        }
        return singletonIns;
    }

}
