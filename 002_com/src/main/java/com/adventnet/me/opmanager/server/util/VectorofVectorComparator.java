package com.adventnet.me.opmanager.server.util;

import java.util.Comparator;
import java.util.Vector;

/**
 * Orders process rows (Vectors whose column 2 is the usage: memory bytes or a CPU time delta) by that
 * usage, highest first.
 */
public class VectorofVectorComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        return Double.compare(usage((Vector) o2), usage((Vector) o1));
    }

    private double usage(Vector row)
    {
        try
        {
            return Double.parseDouble(String.valueOf(row.get(2)).trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }
}
