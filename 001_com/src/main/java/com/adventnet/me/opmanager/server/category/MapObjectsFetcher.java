package com.adventnet.me.opmanager.server.category;

import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;

import java.util.Map;
import java.util.Properties;

/**
 * The devices of a category as its list view pages them (inputs: category, startIndex from 1, viewLength).
 */
public class MapObjectsFetcher {

    private static MapObjectsFetcher fetcher = null;

    private MapObjectsFetcher() {
    }

    public static synchronized MapObjectsFetcher getInstance() {
        if (fetcher == null) {
            fetcher = new MapObjectsFetcher();
        }
        return fetcher;
    }

    /** The number of devices of the category. */
    public int getDevicesCountForListView(Properties inputs) {
        Map page = OpManagerDBUtil.getInstance().getDeviceListForView(inputs.getProperty("category"), "1", "1");
        return ((Long) page.get("TotalRecords")).intValue();
    }

    /** A page of the devices of the category: DeviceVector the devices, TotalRecords their number. */
    public Map getListViewDevices(Properties inputs) {
        return OpManagerDBUtil.getInstance().getDeviceListForView(inputs.getProperty("category"), inputs.getProperty("startIndex", "1"), inputs.getProperty("viewLength", "250"));
    }
}
