package com.adventnet.me.opmanager.server.util;

import java.util.Comparator;

/**
 * Orders process rows (id, name, usage) by their usage (column 2), highest first.
 */
public class TheStringArrayComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        return Double.compare(usage(((String[]) o2)[2]), usage(((String[]) o1)[2]));
    }

    private double usage(String value)
    {
        try
        {
            return Double.parseDouble(value.trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }
}
