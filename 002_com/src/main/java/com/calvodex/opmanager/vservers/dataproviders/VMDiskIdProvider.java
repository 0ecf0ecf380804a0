/*
 * Maps a VM and LUN pair to a VM disk id from VMLunMapping and inserts a row, including the
 * canonical name, whenever a new id is created; getInstance loads the single instance once, init
 * before fillDataMap.
 */
package com.calvodex.opmanager.vservers.dataproviders;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.util.Map;

public class VMDiskIdProvider extends DefaultIdProvider {

    private static VMDiskIdProvider singletonInstance = null;

    @Override
    public String getQuery () {
        String query = "SELECT VM_ID,LUN_ID,VMDISK_ID from VMLunMapping order by VMDISK_ID";
        return query;
    }

    public static synchronized DefaultIdProvider getInstance () {

        if (singletonInstance == null) {
            singletonInstance = new VMDiskIdProvider();
            singletonInstance.init();
            singletonInstance.fillDataMap();
        }
        return singletonInstance;
    }

    @Override
    protected void executeInsert (long id , Map criteriaMap) throws Exception {

        // Both values are cast to String, so the criteria must hold strings or nothing under vm_id
        // and lun_id.
        Long vmId = getLong((String) criteriaMap.get("vm_id"));
        Long lunId = getLong((String) criteriaMap.get("lun_id"));
        String canonicalName = (String) criteriaMap.get("canonical_name");

        DataObject insertDO = new WritableDataObject();
        Row insertRow = new Row("VMLunMapping");

        insertRow.set("VMDISK_ID", new Long(id));
        insertRow.set("VM_ID", vmId);
        insertRow.set("LUN_ID", lunId);
        insertRow.set("CANONICAL_NAME", canonicalName);

        insertDO.addRow(insertRow);
        DataAccess.add(insertDO);
        // The inserted object is also sent through MonitorNotifier.sendData, with the same code
        // the other inserting providers use.
        MonitorNotifier.sendData(insertDO, 339);
    }

}
