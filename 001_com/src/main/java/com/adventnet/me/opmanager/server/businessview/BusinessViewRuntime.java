package com.adventnet.me.opmanager.server.businessview;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.mapdb.MapDB;
import com.adventnet.nms.mapdb.MapSymbol;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;

import java.util.Properties;
import java.util.Vector;

/**
 * Keeps the business views in step with their devices: a business view is the map (isBusinessView
 * "true") named after a group, and each device of the group stands on it as a symbol named after
 * the device.
 */
public class BusinessViewRuntime
{
    private static BusinessViewRuntime bvRuntime = null;

    private BusinessViewRuntime()
    {
    }

    public static synchronized BusinessViewRuntime getInstance()
    {
        if (bvRuntime == null)
        {
            bvRuntime = new BusinessViewRuntime();
        }
        return bvRuntime;
    }

    private MapAPI getMapAPI()
    {
        MapAPI mapAPI = (MapAPI) NmsUtil.getAPI("MapAPI");
        return (mapAPI != null) ? mapAPI : MapAPI.getInstance();
    }

    private boolean isBusinessView(MapAPI mapAPI, String mapName)
    {
        if (mapName == null || !mapAPI.doesTheMapExist(mapName))
        {
            return false;
        }
        MapDB map = mapAPI.getMap(mapName);
        return map != null && "true".equalsIgnoreCase(map.getProperties().getProperty("isBusinessView"));
    }

    /** A device (or other object) was added: it gets its symbol on the business views of its groups. */
    public void addMapSymbols(ManagedObject mo)
    {
        if (mo == null || mo.getGroupNames() == null)
        {
            return;
        }
        addBusinessViewSymbols(mo.getName(), mo.getDisplayName(), mo.getGroupNames(), mo.getType());
    }

    /**
     * The device moName was discovered again and may have a new category: its symbols on the
     * business views of its groups are written again with it.
     */
    public void addBusinessViewSymbolsToCache(String moName, String[] groups, String category)
    {
        if (moName == null || groups == null)
        {
            return;
        }
        addBusinessViewSymbols(moName, null, groups, category);
    }

    /** The stored properties of the device's symbol on the map (empty when it has none yet). */
    private Properties getSymbolProperties(MapAPI mapAPI, String mapName, String moName)
    {
        Properties criteria = new Properties();
        criteria.setProperty("mapName", mapName);
        criteria.setProperty("name", moName);
        try
        {
            Vector symbols = mapAPI.getObjects("MapSymbol", criteria);
            if (symbols != null && !symbols.isEmpty())
            {
                return ((MapSymbol) symbols.firstElement()).getProperties();
            }
        }
        catch (Exception ex)
        {
            OpManagerLogger.printLog(1, "BusinessViewRuntime :: unable to read the symbol " + moName + " of " + mapName + " :: " + ex.getMessage());
        }
        return new Properties();
    }

    private void addBusinessViewSymbols(String moName, String label, String[] groups, String type)
    {
        MapAPI mapAPI = getMapAPI();
        for (String group : groups)
        {
            if (!isBusinessView(mapAPI, group))
            {
                continue;
            }
            Properties p = getSymbolProperties(mapAPI, group, moName);
            p.setProperty("name", moName);
            p.setProperty("objName", moName);
            if (label != null || p.getProperty("label") == null)
            {
                p.setProperty("label", label != null ? label : moName);
            }
            p.setProperty("groupName", group);
            if (type != null)
            {
                p.setProperty("type", type);
            }
            if (!mapAPI.addSymbol(group, p))
            {
                OpManagerLogger.printLog(1, "BusinessViewRuntime :: unable to add " + moName + " to the business view " + group);
            }
        }
    }
}
