// Stand-in for the firewall-analysis product's API database helper (a sibling product): its tables
// (Resources and the report tables) are read from the shared database through DataAccess. It keeps
// no widget auth keys or user roles of its own.
package com.adventnet.fa.server.api;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

public class FwaApiDBUtil
{
    private static final FwaApiDBUtil INSTANCE = new FwaApiDBUtil();

    public static FwaApiDBUtil getInstance() { return INSTANCE; }

    // The product is not installed: it gives no user any of its resources, reports, interfaces, devices or filters.
    public boolean isAuthorisedResource(long userID, String resourceID) { return false; }

    public boolean isAuthorisedReport(long userID, String reportID) { return false; }

    public boolean isAuthorisedInterface(long userID, String interfaceID) { return false; }

    public boolean isAuthorisedDdid(long userID, String ddid) { return false; }

    public boolean isAuthorisedFilter(long userID, String filterID) { return false; }

    public java.util.List getUserDeviceList(Long userID) { return new java.util.ArrayList(); }

    public Object getFirewallWidgetData(String authKey) { return null; }

    public String getUserRole(Object userID) { return null; }

    public DataObject getInventoryDevListDO(Criteria criteria) throws DataAccessException
    {
        return getFWATableDO("Resources", criteria);
    }

    public DataObject getFWATableDO(String tableName, Criteria criteria) throws DataAccessException
    {
        return DataAccess.get(tableName, criteria);
    }
}
