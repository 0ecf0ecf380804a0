// Stand-in for the host framework's PureServerUtils: the database type (PostgreSQL here), the backup lock and the shared SNMP bean.
package com.adventnet.nms.util;

public class PureServerUtils
{
    public static boolean backUpInProcess = false;
    public static boolean useJDBC = true;
    private static final com.adventnet.snmp.beans.SnmpTarget snmpTarget = new com.adventnet.snmp.beans.SnmpTarget();

    public static String getDatabaseName()
    {
        return "POSTGRESQL";
    }

    /** The server's shared SNMP request bean (its MIB operations format values). */
    public static com.adventnet.snmp.beans.SnmpTarget getSnmpTarget()
    {
        return snmpTarget;
    }

    public static void getDatabaseParams()
    {
    }
}
