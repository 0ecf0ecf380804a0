// Stand-in for the host framework's InternalUtil: the host's internal properties (set and read by name).
package com.adventnet.nms.util;

import java.util.Properties;

public class InternalUtil
{
    private static final Properties internalProps = new Properties();

    public static void setInternalProperty(String name, String value)
    {
        internalProps.setProperty(name, value);
    }

    public static String getInternalProperty(String name)
    {
        return internalProps.getProperty(name);
    }
}
