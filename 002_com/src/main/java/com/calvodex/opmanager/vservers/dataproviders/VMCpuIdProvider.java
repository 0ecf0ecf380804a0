/*
 * Keeps the VM CPU id cache from VMCPUInstance, keyed by VM id and CPU name, and inserts a
 * matching row whenever a new CPU id is created; the single instance is loaded once on the first
 * getInstance call, init before fillDataMap.
 */
package com.calvodex.opmanager.vservers.dataproviders;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.util.Map;

public class VMCpuIdProvider extends DefaultIdProvider {

    private static VMCpuIdProvider singletonInstance = null;

    @Override
    public String getQuery () {
        String query = "SELECT VM_ID,CPU_NAME,CPU_ID from VMCPUInstance order by CPU_ID";
        return query;
    }

    public static synchronized DefaultIdProvider getInstance () {

        if (singletonInstance == null) {
            singletonInstance = new VMCpuIdProvider();
            singletonInstance.init();
            singletonInstance.fillDataMap();
        }
        return singletonInstance;
    }

    @Override
    protected void executeInsert (long id , Map criteriaMap) throws Exception {


        // vm_id must be a String or absent, otherwise the cast throws ClassCastException.
        Long hostId = getLong((String)criteriaMap.get("vm_id"));
        String cpuName = (String) criteriaMap.get("cpu_name");


        DataObject insertDO = new WritableDataObject();
        Row insertRow = new Row("VMCPUInstance");

        insertRow.set("VM_ID", hostId);
        insertRow.set("CPU_NAME", cpuName);
        insertRow.set("CPU_ID", new Long(id));

        insertDO.addRow(insertRow);
        DataAccess.add(insertDO);
        // The new row is also pushed through MonitorNotifier.sendData, with the same code the
        // other inserting providers use.
        MonitorNotifier.sendData(insertDO, 339);
    }

}
