// Stand-in for the configuration-manager add-on's stored system properties (a sibling product, not installed here): kept in memory.
package com.adventnet.ncm.util;

import java.util.Properties;

public class SystemProperties extends Properties
{
    private static final SystemProperties INSTANCE = new SystemProperties();

    public static SystemProperties getInstance() { return INSTANCE; }
}
