/*
 * Reads and writes the high-availability pairing of monitored devices. getHAMonitoringDetails
 * builds a map for one device from the device cache and from the live object of its partner.
 * updateHAMonitoringDetails writes the HAMonitoringDetails table, looked up by primary MOID, and
 * then passes the saved data object to DeviceCacheHandler so the cache follows the table.
 * removeHAMonitoringDetails is the delete form of that update call. Both public methods print
 * exceptions and never throw.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.HashMap;
import java.util.Map;

public class AvailabilityUtil
{
    private static AvailabilityUtil availUtil = null;

    public static synchronized AvailabilityUtil getInstance()
    {
        if (availUtil == null)
        {
            availUtil = new AvailabilityUtil();
        }
        return availUtil;
    }

    private AvailabilityUtil()
    {
    }

    /**
     * isHADevice is present unless the cache lookup throws. For pairs the map also holds haMode
     * and haDeviceState. Mode 1 adds the partner's display and device names, and other modes add
     * secondaryIPAddress.
     */
    public Map getHAMonitoringDetails(String deviceName)
    {
        Map returnMap = new HashMap();
        DeviceCache deviceCache;
        try
        {
            deviceCache = DeviceCacheHandler.getInstance().getDevice(deviceName);
            if (deviceCache == null || !deviceCache.getIsHAPair())
            {
                returnMap.put("isHADevice", false);
                return returnMap;
            }
            returnMap.put("isHADevice", true);
            // haMode first holds the raw mode number, and mode 1 then overwrites it with the text
            // Primary or Secondary, so callers may receive either type.
            returnMap.put("haMode", deviceCache.getHAMode());
            Long moid;
            if (deviceCache.getHAMode() == 1)
            {
                // In mode 1 the device's own MOID decides its role. For example, a device whose
                // MOID equals the primary MOID is reported as Primary, and its partner is looked
                // up by the secondary MOID.
                if (deviceCache.getMoID() == deviceCache.getHAPrimaryMoID())
                {
                    returnMap.put("haMode", "Primary");
                    moid = deviceCache.getHASecondaryMoID();
                }
                else
                {
                    returnMap.put("haMode", "Secondary");
                    moid = deviceCache.getHAPrimaryMoID();
                }
                // The partner's names and state come from the managed object found by name, not
                // from the cache.
                String name = MODBUtil.getInstance().getMONameForId(moid);
                OpManagerObject empObj = APIUtil.getInstance().getMO(name);
                returnMap.put("haPairDisplayName", empObj.getDisplayName());
                returnMap.put("haPairDeviceName", empObj.getName());
                returnMap.put("haDeviceState", empObj.getState());
            }
            else
            {
                returnMap.put("secondaryIPAddress", deviceCache.getSecondaryIP());
                // Outside mode 1, haDeviceState combines both stored states. Primary 2 gives 1 if
                // the secondary is 1, else 2. Primary 1 gives 0 if the secondary is 1, else 2. Any
                // other primary state gives 0. For example, primary 1 with secondary 3 yields 2.
                if (deviceCache.getPrimaryState() == 2)
                {
                    int haDeviceState = (deviceCache.getSecondaryState() == 1) ? 1 : 2;
                    returnMap.put("haDeviceState", haDeviceState);
                }
                else if (deviceCache.getPrimaryState() == 1)
                {
                    int haDeviceState = (deviceCache.getSecondaryState() == 1) ? 0 : 2;
                    returnMap.put("haDeviceState", haDeviceState);
                }
                else
                {
                    returnMap.put("haDeviceState", 0);
                }
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return returnMap;
    }

    public void removeHAMonitoringDetails(long moid)
    {
        // toDeleteHAMapping true deletes an existing row, and isDeviceDeletion true skips the
        // cache refresh. With no row present, the insert branch runs instead and adds a row with
        // secondary MOID -1 and mode 2.
        updateHAMonitoringDetails(moid, null, -1, null, 1, 1, 2, true, true);
    }

    public void updateHAMonitoringDetails(long moid, String deviceName, long secondaryMoid, String secondaryIP, int primaryState,
            int secondaryState, int mode, boolean isDeviceDeletion, boolean toDeleteHAMapping)
    {
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("HAMonitoringDetails"));
            sq.addSelectColumn(new Column("HAMonitoringDetails", "*"));
            // Only the first fetched row is changed or deleted.
            sq.setCriteria(new Criteria(new Column("HAMonitoringDetails", "PRIMARYMOID"), moid, 0));
            DataObject dataObj = DataAccess.get(sq);

            if (!dataObj.isEmpty())
            {
                Row row = dataObj.getFirstRow("HAMonitoringDetails");
                if (toDeleteHAMapping)
                {
                    dataObj.deleteRow(row);
                }
                else
                {
                    // A state of -1 keeps the stored state. Secondary MOID, IP and mode are always
                    // overwritten, even with null.
                    if (primaryState != -1)row.set("PRIMARYSTATE", primaryState);
                    if (secondaryState != -1)row.set("SECONDARYSTATE", secondaryState);
                    row.set("SECONDARYMOID", secondaryMoid);
                    row.set("SECONDARYIP", secondaryIP);
                    row.set("MODE", mode);
                    dataObj.updateRow(row);
                }
            }
            else
            {
                // A new pairing always starts with both states at 1, whatever primaryState and
                // secondaryState were passed, and deviceName is not stored.
                Row row = new Row("HAMonitoringDetails");
                row.set("PRIMARYMOID", moid);
                row.set("PRIMARYSTATE", 1);
                row.set("SECONDARYMOID", secondaryMoid);
                row.set("SECONDARYIP", secondaryIP);
                row.set("SECONDARYSTATE", 1);
                row.set("MODE", mode);
                dataObj.addRow(row);
            }
            // Saves the add, update or delete in one call. Unless the device itself is being
            // removed, it then hands the saved data object to the cache so getHAMonitoringDetails
            // sees the change.
            DataAccess.update(dataObj);
            if (!isDeviceDeletion)
            {
                DeviceCacheHandler.getInstance().updateHADeviceDetails(deviceName, dataObj);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
