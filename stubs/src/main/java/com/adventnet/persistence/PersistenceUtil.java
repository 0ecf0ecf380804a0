// Stand-in for the host persistence layer's PersistenceUtil (members the code calls).
package com.adventnet.persistence;

public class PersistenceUtil
{
    private static DBPasswordProvider passwordProvider = new DBPasswordProvider();

    public static DBPasswordProvider getDBPasswordProvider()
    {
        return passwordProvider;
    }
}
