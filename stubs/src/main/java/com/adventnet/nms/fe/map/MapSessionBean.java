// Stand-in for the host framework's map session (com.adventnet.nms.fe.map.MapSessionBean): a user's changes to the
// symbols of a map, made through the host's map API ("MapAPI").
package com.adventnet.nms.fe.map;

import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.Properties;

public class MapSessionBean
{
    private MapAPI api()
    {
        MapAPI api = (MapAPI) NmsUtil.getAPI("MapAPI");
        return api != null ? api : MapAPI.getInstance();
    }

    public boolean addSymbol(String userName, String mapName, Properties symbolProps)
    {
        return api().addSymbol(mapName, symbolProps);
    }

    public boolean updateSymbol(String userName, String mapName, Properties symbolProps)
    {
        api().deleteSymbol(mapName, symbolProps.getProperty("name"));
        return api().addSymbol(mapName, symbolProps);
    }

    public boolean deleteSymbol(String userName, String mapName, String symbolName)
    {
        return api().deleteSymbol(mapName, symbolName);
    }
}
