// Stand-in for the log-analyzer framework's PersistenceDBUtil: the persistence service of the
// shared database (every call goes to DataAccess).
package com.adventnet.la.util;

import com.adventnet.persistence.Persistence;

public class PersistenceDBUtil
{
    private static final Persistence PERSISTENCE = new Persistence() { };

    public static Persistence getPersistence() { return PERSISTENCE; }
}
