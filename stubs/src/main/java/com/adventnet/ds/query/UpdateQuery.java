// Stand-in for the host framework's update query interface.
package com.adventnet.ds.query;

import java.util.List;
import java.util.Map;

public interface UpdateQuery extends java.io.Serializable {
    void setUpdateColumn(String columnName, Object value);
    Map getUpdateColumns();
    void setCriteria(Criteria criteria);
    Criteria getCriteria();
    String getTableName();
    void addJoin(Join join);
    List getJoins();
}
