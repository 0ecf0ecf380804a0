// Stand-in for the storage monitoring add-on's query helper (com.me.opstor.utils.QueryUtil, a sibling
// product): orders a query and limits it, the bounds given later as bind parameters (PostgreSQL: limit, offset).
package com.me.opstor.utils;

public class QueryUtil
{
    public static String addLimit(String query, int offset, int limit, boolean ascending, String orderBy)
    {
        return "SELECT * FROM (" + query + ") LIMITED ORDER BY " + orderBy + (ascending ? " ASC" : " DESC") + " LIMIT ? OFFSET ?";
    }
}
