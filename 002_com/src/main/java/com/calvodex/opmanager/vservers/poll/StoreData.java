/*
 * Writes polled virtual-infrastructure data to the database and reports the outcome in a
 * DataStoreResultEvent. insert and update both sort the template objects, give each the data type
 * and one shared result event, let each add its rows to a single ExtendedDataObject, and then
 * commit that object with one add call. insert first hands the sorted objects to the rediscovery
 * handler; update skips the commit while VMWareSessionHandler.shutdown is set. updateStatus writes
 * a host's web-service connect status, missed status-poll count and current time straight to
 * VHostProps.
 */
package com.calvodex.opmanager.vservers.poll;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.calvodex.opmanager.vservers.discovery.VIRediscoveryHandler;
import com.calvodex.opmanager.vservers.exception.VirtualDeviceException;
import com.calvodex.opmanager.vservers.poll.vmware.VMWareSessionHandler;
import com.calvodex.opmanager.vservers.relational.ExtendedDataObject;
import com.calvodex.opmanager.vservers.templates.DefaultTemplateObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class StoreData {

    /** This class handles the data store for the following operations.
     * <br> 1) Insert 2) Update
     */
    
    /** This method handles the data storing for multiple objects and multiple counters 
     */
    
    public DataStoreResultEvent insert(List templateObjectsList, int dataType, Map deviceDBProp) throws VirtualDeviceException {
        boolean result = false;
        DataStoreResultEvent storeResult = new DataStoreResultEvent(result);
        
        // Null or empty input returns an event whose result is false and whose child entity list
        // is null.
        if(templateObjectsList == null || templateObjectsList.size() == 0) {
             return storeResult; 
        }
        // The caller's list is reordered in place, and rows are built in this sorted order.
        groupByLevel(templateObjectsList);
        List childEntities = new ArrayList(10);
        int numTemplateObj = templateObjectsList.size();
        ExtendedDataObject dataObject = new ExtendedDataObject();
        // Rediscovery receives the already sorted list before any rows are built.
        VIRediscoveryHandler.getInstance().discoverHostAndVms(templateObjectsList);
        for(int i=0;i<numTemplateObj;i++){
            DefaultTemplateObject to = (DefaultTemplateObject) templateObjectsList.get(i);
            to.setDataType(dataType);
            // Every template object shares this event, so IDs and operation data they record
            // accumulate in one place.
            to.setResultEvent(storeResult);
            to.getRows(dataObject, deviceDBProp);
            
        }   
        // All rows from every object are committed in one add; if it throws, the insert contents
        // are logged, result stays false and nothing is rethrown.
        try{
            dataObject.add();
            result = true;
        }
        catch(Exception e){
            OpManagerLogger.printErr(1, "[vimonitor.exception] Exception while adding row : Insert DO : " + dataObject.getInsertDO(), e);
        }
        storeResult.setResult(result);
        storeResult.setChildEntities(childEntities);
        return storeResult;
    }
    
    /** This method handles the data updation for multiple objects and multiple counters
     */
    
    public DataStoreResultEvent update(List templateObjectsList, int dataType, Map deviceDBProp) {
        boolean result = false;
        DataStoreResultEvent storeResult = new DataStoreResultEvent(result);
        
        if(templateObjectsList == null || templateObjectsList.size() == 0) {
             return storeResult; 
        }
        groupByLevel(templateObjectsList);
        int numTemplateObj = templateObjectsList.size();
        ExtendedDataObject dataObject = new ExtendedDataObject();
        for(int i=0;i<numTemplateObj;i++){
            DefaultTemplateObject to = (DefaultTemplateObject) templateObjectsList.get(i);
            to.setDataType(dataType);
            to.setResultEvent(storeResult);
            to.getUpdateRows(dataObject, deviceDBProp);
          
        }   
        try{
            // While the shutdown flag is set nothing is written and the event reports false,
            // exactly as for a failed write.
            if(!VMWareSessionHandler.shutdown) {
                dataObject.add();
                result = true;
            }
        }
        catch(Exception e){
            OpManagerLogger.printErr(1, "[vimonitor.exception] Exception while adding row : : Insert DO : " + dataObject.getInsertDO(), e);
        }
        storeResult.setResult(result);
        return storeResult;
        
    }
    
    
    public DataStoreResultEvent updateStatus(String deviceName, int currentStatus, int missedSpollCount) {
        
        // Starts true and turns false only when building or running the update throws.
        boolean result = true;
        DataStoreResultEvent storeResult = new DataStoreResultEvent(result);
        long currentTimeL = System.currentTimeMillis();
        Timestamp currentTime = new Timestamp(currentTimeL);
        UpdateQueryImpl updateQry = new UpdateQueryImpl("VHostProps");
        
        try{
            updateQry.setUpdateColumn("WEBSERVICE_CONNECTSTATUS", currentStatus);
            updateQry.setUpdateColumn("SPOLLMISSED_COUNT", missedSpollCount);
            updateQry.setUpdateColumn("WEBSERVICE_STATUS_UPDATEDTIME", currentTime);
            // Selects the VHostProps rows to change by comparing VHOST_DNS_NAME with deviceName.
            Criteria criteria = new Criteria(new Column("VHostProps", "VHOST_DNS_NAME"), deviceName, 0);
            updateQry.setCriteria(criteria);
            DataAccess.update(updateQry);
        }
        catch(Exception e){
            result = false;
            OpManagerLogger.printErr(1, "[vimonitor.exception] Update table failed >> "+updateQry+"::"+
                    updateQry.getTableName()+" "+updateQry.getUpdateColumns()+" for "+updateQry.getCriteria(),e);
        }
        storeResult.setResult(result);
        return storeResult;
    }
    
    
    /** This method sorts the given template objects list by level in ascending order
     * 
     * @param templateObjectsList 
     */
    private void groupByLevel(List templateObjectsList) {
        // Uses the elements' Comparable order; an element that is not Comparable makes
        // Collections.sort throw ClassCastException out of insert or update.
        Collections.sort(templateObjectsList);
    }
}
