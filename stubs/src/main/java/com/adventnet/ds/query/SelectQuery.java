// Stand-in for the host framework's select query interface.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Cloneable, java.io.Serializable {
    void addSelectColumn(Column column);
    void addSelectColumns(List columns);
    List getSelectColumns();
    void addJoin(Join join);
    List getJoins();
    void setCriteria(Criteria criteria);
    Criteria getCriteria();
    void addSortColumn(SortColumn sortColumn);
    void addSortColumns(List sortColumns);
    List getSortColumns();
    void setRange(Range range);
    Range getRange();
    List getTableList();
    Object clone();
}
