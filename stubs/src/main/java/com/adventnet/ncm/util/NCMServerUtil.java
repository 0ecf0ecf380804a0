// Stand-in for the configuration-manager add-on's server helper (com.adventnet.ncm.util.NCMServerUtil, a sibling
// product): closing a query's data set and connection quietly.
package com.adventnet.ncm.util;

import com.adventnet.ds.query.DataSet;

import java.sql.Connection;

public class NCMServerUtil
{
    public static void closeDataSet(DataSet ds)
    {
        try {
            if (ds != null) {
                ds.close();
            }
        } catch (Exception e) {
            // closing quietly
        }
    }

    public static void closeConnection(Connection conn)
    {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            // closing quietly
        }
    }
}
