/*
 * Caches VCENTER_ID values from VCenterProps keyed by the lowercased DNS name of the node behind
 * each entry; the query selects only two columns, so idMap is a single-level map and criteria need
 * a dnsname key.
 */
package com.calvodex.opmanager.vservers.dataproviders;

import java.util.Map;

public class VCenterIdProvider extends DefaultIdProvider
{
    private static VCenterIdProvider singletonIns = null;

    public static synchronized VCenterIdProvider getInstance()
    {
        if (singletonIns == null)
        {
            singletonIns = new VCenterIdProvider();
            singletonIns.init();
            singletonIns.fillDataMap();
        }
        return singletonIns;
    }

    @Override
    public String getQuery()
    {
        final String qryToGetHostId = "select LOWER(DNSNAME) AS DNSNAME, VCENTER_ID from VCenterProps vc  join ManagedObject mo on mo.MOID = vc.MOID join Node on Node.NAME = mo.NAME ORDER BY VCENTER_ID";
        return qryToGetHostId;
    }

    /**
     * New ids come from VIEntityIdProvider's generator rather than from one past this provider's
     * idList.
     */
    @Override
    protected long generateNewId(Map criteriaMap)
    {
        long newId = VIEntityIdProvider.getInstance().generateNewId();
        return newId;
    }
}
