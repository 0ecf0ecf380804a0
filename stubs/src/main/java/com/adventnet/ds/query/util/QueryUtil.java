// Stand-in for the host framework's stored-query utility (com.adventnet.ds.query.util.QueryUtil): a stored
// select query is a SelectQueryProps row (QUERYID, QUERYNAME, TABLENAME) selecting every column of its table;
// criteria templates "${NAME}" are replaced by the values handed in.
package com.adventnet.ds.query.util;

import java.util.Map;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

public class QueryUtil
{
    public static SelectQuery getSelectQuery(Long queryID) throws DataAccessException
    {
        DataObject dobj = DataAccess.get("SelectQueryProps", new Criteria(new Column("SelectQueryProps", "QUERYID"), queryID, QueryConstants.EQUAL));
        if (dobj == null || dobj.isEmpty())
        {
            throw new DataAccessException("No stored query with id " + queryID);
        }
        String tableName = (String) dobj.getFirstValue("SelectQueryProps", "TABLENAME");
        SelectQuery sq = new SelectQueryImpl(new Table(tableName));
        sq.addSelectColumn(new Column(tableName, "*"));
        return sq;
    }

    public static Criteria getTemplateReplacedCriteria(Criteria criteria, Map values)
    {
        if (criteria == null)
        {
            return null;
        }
        Criteria replaced;
        if (criteria.getLeftCriteria() != null)
        {
            Criteria left = getTemplateReplacedCriteria(criteria.getLeftCriteria(), values);
            Criteria right = getTemplateReplacedCriteria(criteria.getRightCriteria(), values);
            replaced = criteria.isOrOperation() ? left.or(right) : left.and(right);
        }
        else
        {
            replaced = new Criteria(criteria.getColumn(), replace(criteria.getValue(), values), criteria.getComparator(), criteria.isCaseSensitive());
        }
        return criteria.isNegate() ? replaced.negate() : replaced;
    }

    private static Object replace(Object value, Map values)
    {
        if (!(value instanceof String) || values == null)
        {
            return value;
        }
        String str = (String) value;
        if (str.startsWith("${") && str.endsWith("}"))
        {
            Object v = values.get(str.substring(2, str.length() - 1));
            return v != null ? v : value;
        }
        return value;
    }
}
