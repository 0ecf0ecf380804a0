// Stand-in for the host framework's persistence service; every method goes to DataAccess.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

/**
 * Every default method passes its arguments straight to the static method of DataAccess with the
 * same name, so an implementing class need override nothing.
 */
public interface Persistence {
    default DataObject constructDataObject() { return DataAccess.constructDataObject(); }
    default DataObject get(SelectQuery query) throws DataAccessException { return DataAccess.get(query); }
    default DataObject get(String tableName, Criteria criteria) throws DataAccessException { return DataAccess.get(tableName, criteria); }
    default DataObject get(String tableName, Row condition) throws DataAccessException { return DataAccess.get(tableName, condition); }
    default DataObject add(DataObject dataObject) throws DataAccessException { return DataAccess.add(dataObject); }
    default DataObject update(DataObject dataObject) throws DataAccessException { return DataAccess.update(dataObject); }
    default int update(UpdateQuery query) throws DataAccessException { return DataAccess.update(query); }
    default int delete(DeleteQuery query) throws DataAccessException { return DataAccess.delete(query); }
    default int delete(Criteria criteria) throws DataAccessException { return DataAccess.delete(criteria); }
    default int delete(Row condition) throws DataAccessException { return DataAccess.delete(condition); }
}
