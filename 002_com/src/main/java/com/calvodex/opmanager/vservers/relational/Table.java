/*
 * Describes one database table as two parallel lists: keys that look up per-row value lists in a
 * parsed property map, and the matching column names. getRows first asks data providers to fill
 * keys missing from that map. It then builds, for each row index, either a new Row or an update
 * query keyed on the primary-key columns, and queues it in an ExtendedDataObject.
 * updateRowsIfExist and deleteRows work the same way, but read keys suffixed with "_update" and
 * "_delete". An archived table registers its base name and then works on the current table name
 * that the archiver returns.
 */
package com.calvodex.opmanager.vservers.relational;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.dynamictables.TableParams;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.vservers.dataarchiver.VMMonitorDataArchiverUtil;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.dataproviders.DataProviderFactory;
import com.calvodex.opmanager.vservers.exception.VirtualDeviceException;
import com.calvodex.opmanager.vservers.poll.DataStoreResultEvent;
import com.calvodex.opmanager.vservers.poll.vmware.VMWareRequestServer;
import com.calvodex.opmanager.vservers.templates.DefaultTemplateObject;
import com.calvodex.opmanager.vservers.util.VMMonitorDBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Table {
    /**
     * Set to true by getUpdateRows and never cleared. Once set, every later getRows call on this
     * instance asks providers for getUpdateValues instead of getValues.
     */
    private boolean updateTemplate = false;
    private String alias = null;
    private String name = null;
    private boolean updateRow = false;
    /**
     * Starts as true. checkStaleEntries returns it, and verifyStaleEntries() also turns on the
     * public autoVerifyStaleEntry flag.
     */
    private boolean verifyStaleEntries = true;
    public boolean autoVerifyStaleEntry = false;
    private boolean archiveTable = false;
    private TableParams tableParams = null;

    /**
     * Index j in colKeyList pairs with index j in colNameList. The key at index 0 decides how many
     * rows are built.
     */
    private List colKeyList = new ArrayList(15);
    private List colNameList = new ArrayList(15);
    private DefaultTemplateObject managedEntity = null;
    private DataStoreResultEvent datastoreResultEvent = null;

    /**
     * type=1 [DISCOVERY]
     * type=2 [REDISCOVERY]
     * type=3 [DATA_COLLECT]
     */
    private int dataType = 3;

    /**
     * Leaves updateRow and archiveTable false, and does not register the table for archiving.
     */
    public Table(String tableName){
        this.name = tableName;
        this.alias = this.name;
    }

    public Table(String tableName, String tableAlias){
        this(tableName, tableAlias, false, false);
    }

    public Table(String tableName, boolean update) {
        this(tableName, tableName, update, false);
    }

    public Table(String tableName, boolean update, boolean doArchive) {
        this(tableName, tableName, update, doArchive);
    }

    public Table(String tableName, String tableAlias, boolean update) {
        this(tableName, tableAlias, update, false);
    }

    public Table(String tableName, String aliasName, boolean update, boolean doArchive) {
        this.name = tableName;
        this.alias = aliasName;
        this.updateRow = update;
        this.archiveTable = doArchive;
        if(this.archiveTable){
            this.registerForArchiving();
        }
    }

    /**
     * After registering the base name, name is swapped for the archiver's current table. From then
     * on every Row, query and Criteria uses that table, while alias keeps the value given to the
     * constructor.
     */
    public void registerForArchiving() {
        VMMonitorDataArchiverUtil.registerForArchiving(this.name);
        this.name = VMMonitorDataArchiverUtil.getCurrentTable(this.name);
    }

    public void setResultEvent(DataStoreResultEvent resultEventArg) {
        this.datastoreResultEvent = resultEventArg;
    }

    public void setManagedEntity(DefaultTemplateObject entityObj) {
        this.managedEntity = entityObj;
    }

    public DefaultTemplateObject getManagedEntity() {
        return this.managedEntity;
    }

    /**
     * Both lists must stay the same length, so columns are only ever added in pairs through this
     * method.
     */
    public void addColumn(String colName , String colKey) {
        this.colNameList.add(colName);
        this.colKeyList.add(colKey);
    }

    public String getName(){
        return name;
    }

    public String getAlias() {return alias;}

    public void verifyStaleEntries() {
        this.verifyStaleEntries             = true;
        this.autoVerifyStaleEntry           = true;
    }

    public boolean checkStaleEntries() {
        return this.verifyStaleEntries;
    }

    public boolean isUpdateRow() {
        return this.updateRow;
    }

    /**
     * Marks the instance as updating a template and then builds rows exactly as getRows does.
     */
    public void getUpdateRows(String templateKey, Map deviceRawProp, Map deviceParsedProp, Map deviceDBProp,
                                            ExtendedDataObject dataObj,String targetDevName,String targetDevType) throws VirtualDeviceException {
        this.updateTemplate = true;
        this.getRows(templateKey,deviceRawProp, deviceParsedProp, deviceDBProp, dataObj,targetDevName,targetDevType);
    }

    //this will take care of getting all other parameters specific to a Table
    public void getRows(String templateKey, Map deviceRawProp, Map deviceParsedProp, Map deviceDBProp,
                            ExtendedDataObject dataObj, String targetDevName, String targetDevType) throws VirtualDeviceException{
        // This must come first, because providers may add value lists for keys that the loops
        // below read.
        this.updateTemplateProps(templateKey,deviceRawProp, deviceParsedProp, deviceDBProp,targetDevName,targetDevType);

        // The size of the first key's list gives the row count. For example, a first list of 3
        // values gives 3 rows, and every other column's list is read at indexes 0 to 2.
        String firstColKey = (String) this.colKeyList.get(0);
        List tempValList = (List) deviceParsedProp.get(firstColKey);
        // A missing first list means no rows at all. Calling with no columns added throws from
        // get(0) before this point.
        if(tempValList == null) {
            OpManagerLogger.printLog(4, "[vimonitor.exception] Could not insert/update table --> " + this.name);
            return;
        }
        int rowSize = tempValList.size();
        int numCols = this.colKeyList.size();

        for(int i=0; i<rowSize; i++) {
            Row row = new Row(this.name);
            // The primary-key columns come from the table's row metadata. In update mode they
            // decide which values go into the WHERE criteria and which become updated columns.
            List pkColList = row.getPKColumns();
            String debugColName = null;
            try {
                if(this.updateRow) {
                    UpdateQueryImpl updateQry = new UpdateQueryImpl(this.name);
                    Criteria primaryKeyCriteria = null;
                    for(int j=0; j<numCols; j++) {
                        String colKey = (String) this.colKeyList.get(j);
                        String colName = (String) this.colNameList.get(j); //will be used in ORM calls
                        debugColName = colName;
                        List valList = (List) deviceParsedProp.get(colKey);
                        Object val = null;
                        // A missing or empty list gives null for that column in this row and is
                        // only logged.
                        if(valList != null && !valList.isEmpty()) {
                            val = valList.get(i);
                        } else {
                            OpManagerLogger.printLog(4,"[vimonitor.exception] Unable to fetch value for the column: "+firstColKey+"."+ debugColName + " table name :: " + this.name + " targetDeviceName is :: " + targetDevName);
                        }
                        // Each non-null primary-key value adds a criterion on that column with the
                        // value, ANDed with those before it. Other non-null values become update
                        // columns, with strings escaped first.
                        if( pkColList.contains(colName) && val != null) {
                            //this is kind of a Primary Key, so the entry will be updated
                            if(primaryKeyCriteria == null) {
                                primaryKeyCriteria = new Criteria(new Column(this.name, colName), val, 0);
                            } else {
                                Criteria criteria = new Criteria(new Column(this.name, colName), val, 0);
                                primaryKeyCriteria = primaryKeyCriteria.and(criteria);
                            }
                        } else if (val != null) {
                            if(val instanceof String){
                                val = VMMonitorDBUtil.escapeSpecialCharacters((String)val);
                            }
                            updateQry.setUpdateColumn(colName, val);
                        }
                    }

                    // The query is queued even when it has no update columns or no key criteria.
                    updateQry.setCriteria(primaryKeyCriteria);
                    dataObj.updateRow(updateQry);
                } else {
                    // In insert mode every column is set on the Row, null values included. String
                    // values are not escaped on this path.
                    for(int j=0; j<numCols; j++) {
                        String colKey = (String) this.colKeyList.get(j);
                        String colName = (String) this.colNameList.get(j); //will be used in ORM calls
                        debugColName = colName;
                        List valList = (List) deviceParsedProp.get(colKey);
                        Object val = null;
                        if(valList != null && !valList.isEmpty()) {
                            val = valList.get(i);
                        } else {
                            OpManagerLogger.printLog(4,"[vimonitor.exception] Unable to fetch value for the column: "+firstColKey+"."+ debugColName + " table name :: " + this.name + " targerDeviceName is :: " + targetDevName);
                        }
                        row.set(colName, val);
                    }
                    dataObj.addRow(row);
                }
            } catch (Exception ex) {
                // Any exception drops just this row. For example, a column list shorter than the
                // first one throws on get(i) and that row is skipped, while the other rows are
                // still queued.
                OpManagerLogger.printErr(1, "[vimonitor.exception] Problem in adding new row for -> " + this.name+"(FirstCol#"+firstColKey+")."+debugColName, ex);
            }
        }
    }

    /**
     * Builds update queries from "_update" keys, one per index of the first "_update" list.
     * Nothing happens when that first list is absent.
     */
    public void updateRowsIfExist(ExtendedDataObject dataObj,Map deviceParsedProp, String targetDeviceName) {
        String firstColKey = (String) this.colKeyList.get(0);
        firstColKey = firstColKey + "_update";
        List tempValList = (List) deviceParsedProp.get(firstColKey);
        if(tempValList == null) {
            return;
        }
        int rowSize = tempValList.size();
        int numCols = this.colKeyList.size();
        for(int i=0; i<rowSize; i++) {
            Row row = new Row(this.name);
            List pkColList = row.getPKColumns();
            String debugColName = null;
            try {
                UpdateQueryImpl updateQry = new UpdateQueryImpl(this.name);
                Criteria primaryKeyCriteria = null;
                for(int j=0; j<numCols; j++) {
                    String colKey = (String) this.colKeyList.get(j);
                    colKey = colKey + "_update";
                    String colName = (String) this.colNameList.get(j); //will be used in ORM calls
                    List valList = (List) deviceParsedProp.get(colKey);
                    Object val = null;
                    // Only a null list is skipped. An empty list throws on get(i), and the catch
                    // below skips that row.
                    if(valList != null) {
                        val = valList.get(i);
                    }
                    if( pkColList.contains(colName) && val != null) {
                        //this is kind of a Primary Key, so the entry will be updated
                        if(primaryKeyCriteria == null) {
                            primaryKeyCriteria = new Criteria(new Column(this.name, colName), val, 0);
                        } else {
                            Criteria criteria = new Criteria(new Column(this.name, colName), val, 0);
                            primaryKeyCriteria = primaryKeyCriteria.and(criteria);
                        }
                    } else if (val != null) {
                        if(val instanceof String){
                            val = VMMonitorDBUtil.escapeSpecialCharacters((String)val);
                        }
                        updateQry.setUpdateColumn(colName, val);
                    }
                }
                // A query is queued only when at least one non-key column got a value, so rows
                // that carry key values alone produce no update.
                Map updateCols = updateQry.getUpdateColumns();
                if(!updateCols.isEmpty()) {
                    updateQry.setCriteria(primaryKeyCriteria);
                    dataObj.updateRow(updateQry);
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "[vimonitor.exception] Problem in updating  row for -> " + this.name+"."+debugColName+" : device : "+targetDeviceName, ex);
            }
        }
    }

    /**
     * Builds one delete criteria from "_delete" keys. Within a row the columns are ANDed, and the
     * rows are ORed. For example, a_delete=[1,2] and b_delete=[x,y] give (a=1 AND b=x) OR (a=2 AND
     * b=y).
     */
    public void deleteRows(ExtendedDataObject dataObj,Map deviceParsedProp, String targetDeviceName) {
        String firstColKey = (String) this.colKeyList.get(0);
        firstColKey = firstColKey + "_delete";
        List tempValList = (List) deviceParsedProp.get(firstColKey);
        if(tempValList == null) {
            return;
        }
        int rowSize = tempValList.size();
        int numCols = this.colKeyList.size();
        Criteria deleteCriteria = null;
        for(int i=0; i<rowSize; i++) {
            String debugColName = null;
            try {
                Criteria criteria1 = null;
                for(int j=0; j<numCols; j++) {
                    String colKey = (String) this.colKeyList.get(j);
                    colKey = colKey + "_delete";
                    String colName = (String) this.colNameList.get(j); //will be used in ORM calls
                    List valList = (List) deviceParsedProp.get(colKey);
                    Object val = null;
                    // Any column whose "_delete" list exists is part of the match, even when its
                    // value at this index is null.
                    if(valList != null) {
                        val = valList.get(i);
                        if(criteria1 == null) {
                            criteria1 = new Criteria(new Column(this.name, colName), val, 0);
                        } else {
                            Criteria criteria = new Criteria(new Column(this.name, colName), val, 0);
                            criteria1 = criteria1.and(criteria);
                        }
                    }
                }
                if(deleteCriteria != null) {
                    deleteCriteria = deleteCriteria.or(criteria1);
                } else {
                    deleteCriteria = criteria1;
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "[vimonitor.exception] Problem in deleting row for -> " + this.name+"."+debugColName+" : device : "+targetDeviceName, ex);
            }
        }
        // The whole OR chain is queued as a single criteria, so deleting many rows still costs one
        // DataAccess.delete call in add().
        if(deleteCriteria != null){
            dataObj.deleteRow(this.name,deleteCriteria);
        }
    }

    /**
     * Fills in the values of columns missing from deviceParsedProp using the matching data providers.
     */
    private void updateTemplateProps(String templateKey, Map deviceRawProp, Map deviceParsedProp, Map deviceDBProp, String targetDevName, String targetDevType) throws VirtualDeviceException {
        // The agent version of the target device is fetched once and used to pick a provider for
        // every missing key.
        int numCols = this.colKeyList.size();
        String version = VMWareRequestServer.getAgentVersion(targetDevName);
        for(int j=0; j<numCols; j++) {
            String colKey = (String) this.colKeyList.get(j);
            Object value = deviceParsedProp.get(colKey);
            // Keys that already have values are skipped. Because a provider's results are merged
            // into deviceParsedProp, a provider can fill later keys and so stop their own
            // providers from running.
            if(value != null) {
                continue;
            }
            // When no provider is registered for this key and version, the key stays absent, and
            // getRows logs it or skips rows.
            AbstractDataProvider dataProv = (AbstractDataProvider) DataProviderFactory.getInstance().getClass(colKey, version);
            if(dataProv != null) {
                dataProv.setResultEvent(datastoreResultEvent);
                dataProv.initDataMap(templateKey, deviceRawProp, deviceParsedProp, deviceDBProp);
                dataProv.setTargetDeviceName(targetDevName);
                dataProv.setTargetDeviceType(targetDevType);
                dataProv.setDataType(this.dataType);
                dataProv.setTemplateKey(templateKey);
                String logPrefix = null;
                // For a dataType outside 1 to 3, logPrefix stays null until the concatenation
                // below.
                if(dataType == 1) {
                    logPrefix = "Discover : ";
                } else if(dataType == 2) {
                    logPrefix = "Re-discover : ";
                } else if(dataType == 3) {
                    logPrefix = "Data Collection : ";
                }
                logPrefix = logPrefix + "Agent : " + targetDevName + " : Agent Type : " + targetDevType + " - ";
                dataProv.setLogPrefix(logPrefix);
                Map dataMap = new HashMap(4);
                // In update mode, provider exceptions are caught and logged, leaving dataMap
                // empty. In the plain path, exceptions from getValues are not caught here and
                // propagate to the caller.
                if(updateTemplate) {
                    if(dataProv.isValueAvailable()) {
                        try {
                        	dataMap = dataProv.getUpdateValues(colKey);
                        }catch (Exception ex) {
                            OpManagerLogger.printErr(1, "[vimonitor.exception] Exception occured on processing data : "+logPrefix+ " : props : "+ dataProv.getDeviceProp(), ex);
                        }	
                    }
                } else {
                    if(dataProv.isValueAvailable()) {
                        dataMap = dataProv.getValues(colKey);
                    }
                }
                // A null or empty result leaves deviceParsedProp unchanged.
                if(dataMap != null && dataMap.size()>0) {
                	deviceParsedProp.putAll(dataMap);
                }
            }
        }
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int geDtataType() {
        return this.dataType;
    }

    /**
     * For example, a table named T with columns a and b prints as T[[a, b]].
     */
    public String toString() {
        return this.name+"["+this.colNameList.toString()+"]";
    }

    public static void main(String args[]) {
    }
}
