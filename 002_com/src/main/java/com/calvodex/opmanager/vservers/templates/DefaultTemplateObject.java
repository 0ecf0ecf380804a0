/*
 * Base for entity templates that turn one monitored entity's properties into in-memory table rows.
 * Subclasses fill insertTableList and updateTableList with Table definitions. getRows and
 * getUpdateRows walk those lists in order, hand each Table the shared result event and data type,
 * and let it add rows to the ExtendedDataObject from the raw, parsed and database property maps.
 * The result event, data type and target device name and type are read on each call, so they must
 * be set beforehand to reach the tables. compareTo orders templates by hierarchy level.
 */
package com.calvodex.opmanager.vservers.templates;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.exception.VirtualDeviceException;
import com.calvodex.opmanager.vservers.poll.DataStoreResultEvent;
import com.calvodex.opmanager.vservers.relational.ExtendedDataObject;
import com.calvodex.opmanager.vservers.relational.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class DefaultTemplateObject implements Comparable {

    protected int level = 5;
    protected String templateKey = null,targetDevName = null,targetDeviceType = null;
    protected Map<String,Map> deviceRawProp = null; //entity key vs its raw property map
    protected Map<String,List> deviceParsedProp = null;
    protected List<Table> insertTableList = new ArrayList<Table>();
    protected List<Table> updateTableList = new ArrayList<Table>();

    private DataStoreResultEvent datastoreResultEvent = null;
    /**
     * Defaults to 3 and is copied into every Table by getRows and getUpdateRows; setDataType
     * changes it for later calls.
     */
    private int dataType = 3;

    public DefaultTemplateObject() {
    }

    public abstract int getHierarchyLevel();

    protected abstract void initInsertTableList();

    protected abstract void initUpdateTableList();

    protected abstract String getGroupKeyName();

    protected abstract String getEntityNameKey();

    public abstract String getEntityType();

    public DefaultTemplateObject(String templateKey, Map<String, Map> morIdVsProp, Map convertorParsedProps) {
        this.templateKey = templateKey;
        this.deviceRawProp = morIdVsProp;
        this.deviceParsedProp = convertorParsedProps;
    }

    /**
     * Processes insert tables in list order; a VirtualDeviceException is logged and rethrown,
     * which stops the loop and skips later tables, while any other exception is only logged and
     * the next table still runs.
     */
    public void getRows(ExtendedDataObject dataObj, Map deviceDBProp) throws VirtualDeviceException {
        int size = insertTableList.size();

        for (int i = 0; i < size; i++) {
            Table table = insertTableList.get(i);
            table.setResultEvent(this.datastoreResultEvent);
            table.setDataType(this.dataType);
            try {
                table.getRows(templateKey, deviceRawProp, deviceParsedProp, deviceDBProp, dataObj, targetDevName,targetDeviceType);
                // Tables that report stale checking get deleteRows and then updateRowsIfExist on
                // the same data object, in that order.
                if (table.checkStaleEntries()) {
                    table.deleteRows(dataObj,deviceParsedProp,targetDevName);
                    table.updateRowsIfExist(dataObj, deviceParsedProp, targetDevName);
                }
            } catch (VirtualDeviceException viEx) {
                OpManagerLogger.printErr(1,"[vimonitor.exception] VIDevice Exception occured @ >> " + table.getName() + " : device : " + targetDevName, viEx);
                throw viEx;
            }catch (Exception e) {
                OpManagerLogger.printErr(1,"[vimonitor.exception] Error occured while adding rows to table >> " + table.getName() + " : device : " + targetDevName, e);
            }
        }
    }

    /**
     * Unlike getRows, this catches every exception, so one failing table never stops the rest, and
     * it tests the autoVerifyStaleEntry field rather than calling checkStaleEntries.
     */
    public void getUpdateRows(ExtendedDataObject dataObj, Map deviceDBProp) {
        //the place where the update rows are added in memory.
        int size = updateTableList.size();
        for (int i = 0; i < size; i++) {
            Table table = updateTableList.get(i);
            table.setResultEvent(this.datastoreResultEvent);
            table.setDataType(this.dataType);
            try {
                table.getUpdateRows(templateKey, deviceRawProp, deviceParsedProp, deviceDBProp, dataObj, targetDevName,targetDeviceType);

                if (table.autoVerifyStaleEntry) {
                    table.deleteRows(dataObj,deviceParsedProp,targetDevName);
                    table.updateRowsIfExist(dataObj,deviceParsedProp,targetDevName);
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(1,"[vimonitor.exception] Error occured while adding rows to table >> " + table.getName(), e);
            }
        }
    }

    public Map getDataSource() {
        return deviceParsedProp;
    }

    public String getTargetDeviceName() {
        return targetDevName;
    }

    public void setTargetDeviceName(String deviceName) {
        this.targetDevName = deviceName;
    }

    public String getTargetDeviceType() {
        return targetDeviceType;
    }

    public void setTargetDeviceType(String targetDeviceType) {
        this.targetDeviceType = targetDeviceType;
    }
    
    public void setResultEvent(DataStoreResultEvent resultEventArg)
    {
    	this.datastoreResultEvent = resultEventArg;
    }

    /**
     * Returns null when the raw map has no entry for templateKey or that entry lacks the
     * subclass's name key.
     */
    public String getName() {
        String entityName = null;
        Map templateProps = this.deviceRawProp.get(templateKey);
        if (templateProps != null) {
            entityName = (String) templateProps.get(getEntityNameKey());
        }

        return entityName;
    }
    
    public String getTemplateKey()
    {
    	return this.templateKey;
    }

    public Object getDeviceProp(String propName) {
        Object toReturn = null;
        Map deviceProp = this.deviceRawProp.get(templateKey);
        if (deviceProp != null) {
            toReturn = deviceProp.get(propName);
        }

        return toReturn;
    }

    /**
     * A missing key yields the shared immutable empty map, so callers can read without a null
     * check but must not write to the result.
     */
    public Map getDevicePropMap(String deviceKey) {
        Map deviceProp = this.deviceRawProp.get(deviceKey);
        if (deviceProp == null) {
            deviceProp = Collections.EMPTY_MAP;
        }
        return deviceProp;
    }

    /**
     * Builds IDs by entity type: for a Datastore whose HOST_VS_DS map is {hostA=7, hostB=9}, the
     * result holds 7 and 9; other types or a missing key give an empty list, and a missing
     * property map gives the immutable empty list.
     */
    public List getEntityIDList() {
        Map deviceProp = this.deviceRawProp.get(templateKey);
        if (deviceProp == null) {
            return Collections.EMPTY_LIST;
        }

        List entityIDList = new ArrayList();
        String entityType = getEntityType();
        
        if("HostSystem".equals(entityType) && deviceProp.containsKey("VHOST_ID")) { //No I18N
            entityIDList.add(deviceProp.get("VHOST_ID")); //No I18N
        }
        else if(("VirtualMachine".equals(entityType)) && deviceProp.containsKey("VM_ID")) { //No I18N
            entityIDList.add(deviceProp.get("VM_ID")); //No I18N
        }
        else if("Datastore".equals(entityType) && deviceProp.containsKey("HOST_VS_DS")) {  //No I18N
            entityIDList.addAll(((Map)deviceProp.get("HOST_VS_DS")).values()); //No I18N
        }

        return entityIDList;
    }
    
    @Override
    public String toString(){
    	// Can return null, since getName does when no name is stored.
    	return this.getName();
    }
    
    public void setDataType(int dataType){
        this.dataType = dataType;
    }
    
    public int geDataType(){
    	return dataType;
    }
   
    /** compares levels in hierarchy */
    @Override
    public int compareTo(Object anotherTemplate) {
        int anotherTemplateLevel = ((DefaultTemplateObject)anotherTemplate).getHierarchyLevel();
        return this.getHierarchyLevel() - anotherTemplateLevel;
    }
}
