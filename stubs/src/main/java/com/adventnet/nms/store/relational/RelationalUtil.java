// Stand-in for the host framework's relational helpers: the column alias of a name (names the
// database takes as they are: the same name) and the loading of the table metadata (read from the
// database when needed, so nothing to load).
package com.adventnet.nms.store.relational;

public class RelationalUtil
{
    public static String getAlias(String name)
    {
        return name;
    }

    public static void initMetaInfo()
    {
    }
}
