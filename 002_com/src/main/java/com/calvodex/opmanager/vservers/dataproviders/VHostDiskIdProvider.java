/*
 * Maps a host and LUN pair to a host disk id, loading VHostLunMapping on first use and inserting a
 * new row, with its canonical name, whenever a new id is created. Only getQuery and executeInsert
 * differ from the inherited behaviour, and getInstance loads the single instance once.
 */
package com.calvodex.opmanager.vservers.dataproviders;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.util.Map;

public class VHostDiskIdProvider extends DefaultIdProvider {

    private static VHostDiskIdProvider singletonInstance = null;

    @Override
    public String getQuery () {
        String query = "SELECT VHOST_ID,LUN_ID,VHOSTDISK_ID from VHostLunMapping order by VHOSTDISK_ID";
        return query;
    }

    public static synchronized DefaultIdProvider getInstance () {

        if (singletonInstance == null) {
            singletonInstance = new VHostDiskIdProvider();
            singletonInstance.init();
            singletonInstance.fillDataMap();
        }
        return singletonInstance;
    }

    @Override
    protected void executeInsert (long id , Map criteriaMap) throws Exception {

        // Both ids are cast to String, so these criteria values must be strings or absent; a Long
        // here throws ClassCastException.
        Long vhostId = getLong((String) criteriaMap.get("vhost_id"));
        Long lunId = getLong((String) criteriaMap.get("lun_id"));
        // canonical_name is stored in the row but is not one of the lookup columns in the query.
        String canonicalName = (String) criteriaMap.get("canonical_name");

        DataObject insertDO = new WritableDataObject();
        Row insertRow = new Row("VHostLunMapping");

        insertRow.set("VHOSTDISK_ID", new Long(id));
        insertRow.set("VHOST_ID", vhostId);
        insertRow.set("LUN_ID", lunId);
        insertRow.set("CANONICAL_NAME", canonicalName);

        insertDO.addRow(insertRow);
        DataAccess.add(insertDO);
        MonitorNotifier.sendData(insertDO, 339);
    }

}
