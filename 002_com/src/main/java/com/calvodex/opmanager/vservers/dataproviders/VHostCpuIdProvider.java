/*
 * Keeps the host CPU id cache, loaded from VHostCPUInstance rows keyed by host id and CPU name,
 * and writes a row there whenever a new CPU id is created. getInstance builds the single instance
 * once under the class lock, running init before fillDataMap.
 */
package com.calvodex.opmanager.vservers.dataproviders;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.util.Map;

public class VHostCpuIdProvider extends DefaultIdProvider {

    private static VHostCpuIdProvider singletonInstance = null;

    @Override
    public String getQuery () {
        String query = "SELECT VHOST_ID,CPU_NAME,CPU_ID from VHostCPUInstance order by CPU_ID";
        return query;
    }

    public static synchronized DefaultIdProvider getInstance () {

        if (singletonInstance == null) {
            singletonInstance = new VHostCpuIdProvider();
            singletonInstance.init();
            singletonInstance.fillDataMap();
        }
        return singletonInstance;
    }

    @Override
    protected void executeInsert (long id , Map criteriaMap) throws Exception {


        // Appending "" turns any value type, such as a Long, into a string before parsing; a
        // missing key becomes the text "null".
        Long hostId = getLong(criteriaMap.get("vhost_id")+"");
        String cpuName = (String) criteriaMap.get("cpu_name");

        DataObject insertDO = new WritableDataObject();
        Row insertRow = new Row("VHostCPUInstance");

        insertRow.set("VHOST_ID", hostId);
        insertRow.set("CPU_NAME", cpuName);
        insertRow.set("CPU_ID", new Long(id));

        insertDO.addRow(insertRow);
        DataAccess.add(insertDO);
        // The inserted object is also pushed through MonitorNotifier.sendData, with the same code
        // the other row-inserting providers use.
        MonitorNotifier.sendData(insertDO, 339);
    }

}
