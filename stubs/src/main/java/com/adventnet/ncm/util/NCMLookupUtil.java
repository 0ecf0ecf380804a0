// Stand-in for the configuration-manager add-on's service lookup: its persistence service works on
// the server's own database (the add-on shares it), through DataAccess.
package com.adventnet.ncm.util;

import com.adventnet.persistence.Persistence;

public class NCMLookupUtil
{
    private static final NCMLookupUtil INSTANCE = new NCMLookupUtil();
    private final Persistence persistence = new Persistence() { };

    public static NCMLookupUtil getInstance() { return INSTANCE; }

    public Persistence getPersistence() { return persistence; }
}
