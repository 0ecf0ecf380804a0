// Stand-in for the host persistence layer's PersistenceInitializer: whether this run made the schema anew.
package com.adventnet.persistence;

public class PersistenceInitializer
{
    static boolean coldStart;

    public static boolean isColdStart()
    {
        return coldStart;
    }
}
