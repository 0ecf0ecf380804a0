// Stand-in for the firewall-analysis product's inventory (com.adventnet.fa.server.api.util.FWAInventoryUtil): deletes a
// firewall resource and its probe mapping from the Resources tables.
package com.adventnet.fa.server.api.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class FWAInventoryUtil
{
    private static FWAInventoryUtil instance = null;

    public static synchronized FWAInventoryUtil getInstance()
    {
        if (instance == null)
        {
            instance = new FWAInventoryUtil();
        }
        return instance;
    }

    public void deleteResourceFromDB(String resourceID, String resourceName, String userName) throws Exception
    {
        try (Connection c = RelationalAPI.getInstance().getConnection())
        {
            for (String sql : new String[] {"DELETE FROM FWADeviceToProbeMapping WHERE RESOURCEID = ?", "DELETE FROM Resources WHERE RESOURCEID = ?"})
            {
                try (PreparedStatement ps = c.prepareStatement(sql))
                {
                    ps.setLong(1, Long.parseLong(resourceID));
                    ps.executeUpdate();
                }
            }
        }
    }

    /** Adds each firewall of the Resources rows: its resourceID, name, displayName and ipAddress. */
    public void constructDeviceDetailsList(java.util.List devList, com.adventnet.persistence.DataObject devListDO) throws Exception
    {
        java.util.Iterator rows = devListDO.getRows("Resources");
        while (rows.hasNext())
        {
            com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) rows.next();
            java.util.Map device = new java.util.LinkedHashMap();
            device.put("resourceID", row.get("RESOURCEID"));
            device.put("name", row.get("RESOURCENAME"));
            device.put("displayName", row.get("DISPLAYNAME"));
            device.put("ipAddress", row.get("IPADDRESS"));
            devList.add(device);
        }
    }
}
