/*
 * Queues row inserts, delete criteria and update queries, then applies them all through DataAccess
 * in one call to add(). Deletes run first, then inserts, then updates. After each database step,
 * add() forwards the same change through MonitorNotifier. The ID providers are refreshed only when
 * a delete has gone through. Callers fill the queues through addRow, deleteRow and updateRow and
 * then call add() once.
 */
package com.calvodex.opmanager.vservers.relational;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.dynamictables.TableParams;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.vservers.dataarchiver.VMMonitorDataArchiverUtil;
import com.calvodex.opmanager.vservers.dataproviders.DefaultIdProvider;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExtendedDataObject {
    /**
     * Holds every row passed to addRow; add() inserts them all with a single DataAccess.add call.
     */
    private DataObject insertDO = new WritableDataObject();
    List updateQryList = new ArrayList(19);
    List<Criteria> deleteQryList = new ArrayList<Criteria>(19);
    List <Row> deleteRowList = new ArrayList <Row> (19);

    public void addRow(Row row) throws DataAccessException {
        insertDO.addRow(row);
    }

    /**
     * Only the criteria is stored. A null criteria is dropped, so add() never passes null to
     * DataAccess.delete.
     */
    public void deleteRow(String tableName, Criteria deleteCriteria){
        if(deleteCriteria != null)
            deleteQryList.add(deleteCriteria);
    }

    public void updateRow(UpdateQueryImpl updateQry) throws DataAccessException {
        updateQryList.add(updateQry);
    }
    
    public DataObject getInsertDO() {
        return insertDO;
    }

    public List getUpdateQueryList() {
        return updateQryList;
    }
    
    public void add() throws Exception {
        boolean refreshCache = Boolean.FALSE;
        // Each delete has its own try, so one failing criteria is logged and the rest still run.
        // refreshCache becomes true only after both the delete and its notification succeed.
        if(deleteQryList != null && !deleteQryList.isEmpty()){
            for (Criteria criteria : deleteQryList) {
                try {
                    DataAccess.delete(criteria);
                    MonitorNotifier.sendDeleteCriteria(criteria, 339);
                    refreshCache = Boolean.TRUE;
                } catch (Exception e) {
                    OpManagerLogger.printErr(1, "[vimonitor.exception] Could not delete for the criteria >> "+criteria, e);
                }
            }
        }
        // A failure in DataAccess.add is not caught here. It leaves add(), so the queued updates
        // are not run and the ID providers are not notified.
        if(insertDO != null && !(insertDO.isEmpty())){
            DataAccess.add(insertDO);
            // When the server role is 2, rows of every table in the archive table list are removed
            // from insertDO before it is sent. This changes insertDO itself, so getInsertDO no
            // longer shows those rows afterwards. If only archive rows were queued, nothing is
            // sent.
            if(NmsUtil.getServerRole() == 2) {
                Iterator<TableParams> i = VMMonitorDataArchiverUtil.getArchivetableList().iterator();
                while (i.hasNext()) {
                    String tableName = (i.next()).currentTable;
                    if(insertDO.containsTable(tableName)){
                        insertDO.deleteRows(tableName, (Row) null);
                    }
                }
                if(!insertDO.isEmpty()){
                    MonitorNotifier.sendData(insertDO, 339);
                }
            }
        }
        
        List updateRows = this.getUpdateQueryList();
        int size = updateRows.size();
        // Each update query runs in its own try, so one failing query does not stop the others.
        for (int i = 0; i < size; i++) {
            UpdateQueryImpl updateQry = null;
            try {
                updateQry = (UpdateQueryImpl)updateRows.get(i);
                DataAccess.update(updateQry);
                MonitorNotifier.sendUpdateQuery(updateQry, 339);
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "[vimonitor.exception] Update table failed >> "+updateQry+"::"+updateQry.getTableName()+" "+updateQry.getUpdateColumns()+" for "+updateQry.getCriteria(), e);
            }
        }
        // Inserts or updates alone never trigger this refresh. Only a successful delete does.
        if(refreshCache){
            DefaultIdProvider.notifyIDProviders();
        }
    }
}
