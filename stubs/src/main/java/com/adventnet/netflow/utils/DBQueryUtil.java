// Stand-in for the flow analyzer's query helper (a sibling product that shares the database): runs
// a query with its parameters on the shared database and gives the first column of the first row.
package com.adventnet.netflow.utils;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

public class DBQueryUtil
{
    private static final DBQueryUtil INSTANCE = new DBQueryUtil();

    public static DBQueryUtil getInstance() { return INSTANCE; }

    /** The first column of the first row as text; null when there is no row or the query fails. */
    public String executeQueryForSingleValue(String query, List params)
    {
        try (PreparedStatement ps = ConnectionPool.getInstance().getConnection().prepareStatement(query))
        {
            for (int i = 0; params != null && i < params.size(); i++)
            {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery())
            {
                return rs.next() ? rs.getString(1) : null;
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
