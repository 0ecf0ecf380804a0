// Stand-in for the flow-analyzer's remote persistence handle: the same database, through DataAccess.
package com.adventnet.netflow.flow.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;

public class NetFlowPersistenceRemote
{
    private static final NetFlowPersistenceRemote INSTANCE = new NetFlowPersistenceRemote();

    public static NetFlowPersistenceRemote getPersistence() { return INSTANCE; }

    public DataObject get(SelectQuery query) throws DataAccessException { return DataAccess.get(query); }

    public DataObject add(DataObject data) throws DataAccessException { return DataAccess.add(data); }

    public DataObject update(DataObject data) throws DataAccessException { return DataAccess.update(data); }

    public DataObject constructDataObject() { return new WritableDataObject(); }
}
