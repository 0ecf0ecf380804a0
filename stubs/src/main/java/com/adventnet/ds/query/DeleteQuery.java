// Stand-in for the host framework's delete query interface.
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery extends java.io.Serializable {
    void setCriteria(Criteria criteria);
    Criteria getCriteria();
    String getTableName();
    void addJoin(Join join);
    List getJoins();
}
