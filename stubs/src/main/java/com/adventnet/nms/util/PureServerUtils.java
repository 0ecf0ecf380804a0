// Stand-in for the host framework's PureServerUtils: the database type (PostgreSQL here) and the backup lock.
package com.adventnet.nms.util;

public class PureServerUtils
{
    public static boolean backUpInProcess = false;
    public static boolean useJDBC = true;

    public static String getDatabaseName()
    {
        return "POSTGRESQL";
    }

    public static void getDatabaseParams()
    {
    }
}
