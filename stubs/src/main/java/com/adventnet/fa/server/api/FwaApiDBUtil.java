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
