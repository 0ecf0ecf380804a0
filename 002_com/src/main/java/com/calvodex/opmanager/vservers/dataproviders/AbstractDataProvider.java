/*
 * Base class for providers that read per-device property maps and collect output values into lists
 * keyed by property name. initDataMap supplies the raw, parsed and DB maps, after which the
 * getDeviceProp family reads the raw map of the current templateKey. Subclasses produce results
 * through getValues and append them to dataMap with updateValMap, where a key suffix of _update or
 * _delete marks the kind of change. setIdProvider snapshots the previous id index, and the
 * stale-entry methods compare that snapshot with the current ids and then discard it, so each
 * snapshot serves one comparison.
 */
package com.calvodex.opmanager.vservers.dataproviders;

import com.calvodex.opmanager.vservers.exception.VirtualDeviceException;
import com.calvodex.opmanager.vservers.poll.DataStoreResultEvent;
import com.calvodex.opmanager.vservers.templates.ArrayOfChildEntity;
import com.calvodex.opmanager.vservers.util.MathUtil;
import com.calvodex.opmanager.vservers.util.VMMonitorUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractDataProvider
{
    protected String templateKey          = null;
    protected String primaryPropKey       = "";
    /**
     * Extra property keys that must all be present for isValueAvailable to return true; the list
     * is created on the first add.
     */
    private List<String> compositePrimaryPropKeyList = null;
    protected ArrayOfChildEntity childEntities      = null;
    protected DefaultIdProvider idProvider = null;
    protected String idProvIndexKey = null;
    /**
     * Snapshot of the id provider's index for idProvIndexKey, taken in setIdProvider and set to
     * null after each stale-entry pass.
     */
    private Map    oldIndexMap = new HashMap(19);
    public  DataStoreResultEvent resultEvent = null;
    
    protected int    dataType             = 3;
    
    protected String commonLogPrefix      = "";
    protected String targetDevice         = null;
    protected String targetMOName         = null;
    protected String targetDeviceType     = null;
    /**
     * Starts true; setTargetDeviceType sets it false for any type other than HostSystem but never
     * sets it back to true.
     */
    protected boolean isHostSystem       = Boolean.TRUE;
    /**
     * Keyed by device or template key; each inner map is keyed by property name, and per-instance
     * properties hold a further map from instance name to value.
     */
    protected Map<String,Map> deviceRawProp    = null;
    protected Map<String, List> deviceParsedProp = null; 
    protected Map<String,Map> deviceDBProp     = null;
    /**
     * Output of the provider: each key maps to every value collected for it, and keys may carry an
     * _update or _delete suffix.
     */
    protected Map<String, List> dataMap      = new HashMap<String,List>(10);

    /**
     * Returns this same object for any version; DataProviderFactory calls it right after
     * constructing a provider by reflection, so an override decides which object the factory hands
     * out.
     */
    public Object getInstance(String version)
    {
        return this;
    }
    public void setTemplateKey(String templateKey)
    {
        this.templateKey = templateKey;
    }
    /**
     * Stores the given map itself, so later updateValMap calls write straight into the caller's
     * map.
     */
    public void setDataMap(Map temp)
    {
        this.dataMap = temp;
    }
    public void addCompositePrimaryPropKey(String compositePrimaryPropKey)
    {
        if(this.compositePrimaryPropKeyList == null)
        {
            this.compositePrimaryPropKeyList = new ArrayList(5);
        }
        this.compositePrimaryPropKeyList.add(compositePrimaryPropKey);
    }
    public void setResultEvent(DataStoreResultEvent arg)
    {
        this.resultEvent = arg;
    }
    public Map getValMap()
    {
        return this.dataMap;
    }
    
    /**
     * Only stores references; it must run before the lookup methods, because they read
     * deviceRawProp, deviceParsedProp and deviceDBProp, which start out null.
     */
    public void initDataMap(String templateKey, Map deviceRawProp, Map deviceParsedProp, Map deviceDBProp)
    {
        this.templateKey = templateKey;
        this.deviceRawProp = deviceRawProp;
        this.deviceParsedProp = deviceParsedProp;
        this.deviceDBProp = deviceDBProp;
    }
    
    /**
     * Appends under the plain key with no suffix.
     */
    public void updateValMap(String key, Object val)
    {
        updateValMap(key, val,"");
    }
    /**
     * With updateIfExist true the value goes under the key plus _update, so vmName becomes
     * vmName_update; otherwise it goes under the plain key.
     */
    public void updateValMap(String key, Object val, boolean updateIfExist)
    {
    	String updateSuffix = "";
    	if(updateIfExist)
    	{
    		updateSuffix = "_update";
    	}
        updateValMap(key, val,updateSuffix);
    }
    /**
     * Records a deletion by appending the value under the key plus _delete.
     */
    public void deleteValMap(String key, Object val)
    {
    	updateValMap(key, val,"_delete");
    }
    /**
     * Appends val to the list stored for key+keySuffix in dataMap and creates that list on first
     * use; duplicates are kept, so adding the same value twice gives two entries.
     */
    public void updateValMap(String key, Object val, String keySuffix)
    {
       
    	key = key+keySuffix;
    	List valList = this.dataMap.get(key);
        if(valList == null)
        {
            valList = new ArrayList(10);
            this.dataMap.put(key,valList);
        }
        valList.add(val);
       
    }
    /**
     * Same append-or-create logic, but into the supplied map instead of dataMap, which lets a
     * caller build a batch and merge it later with updateValMap(Map).
     */
    public void updateValMap(String key, Object val, Map temp)
    {
        List valList = (List)temp.get(key);
        if(valList == null)
        {
            valList = new ArrayList(10);
            temp.put(key, valList);
        }
        valList.add(val);
    }
    /**
     * Appends each list in temp after any values dataMap already holds for the same key; dataMap
     * receives the elements, not the list objects from temp.
     */
    public void updateValMap(Map<String,List> temp)
    {
        Iterator tempIterate = temp.keySet().iterator();
        List srcList;
        while(tempIterate.hasNext())
        {
            String key = (String)tempIterate.next();
            List tempList = temp.get(key);
            srcList = this.dataMap.get(key);
            if(srcList == null)
            {
                srcList = new ArrayList(10);
                this.dataMap.put(key, srcList);
            }
            srcList.addAll(tempList);
        }
    }
    /**
     * Reads the parsed map, not the raw one, and returns null when the key is absent or its list
     * is empty.
     */
    public Object getFirstVal(String key)
    {
        List list = getDeviceParsedProp(key);
        Object templateVal = null;
        if(list != null && list.size() > 0)
        {
            templateVal = list.get(0);
        }
        return templateVal;
    }
    public Object getFirstVal(Map<String,List> temp,String key)
    {
        List list = temp.get(key);
        Object tempVal = null;
        if(list != null && list.size() > 0)
        {
            tempVal = list.get(0);
        }
        return tempVal;
    }
    /**
     * Falls back to the immutable empty map when the device has no DB properties, so callers can
     * read from the result without a null check.
     */
    public Map getDeviceDBPropMap(String deviceKey)
    {
        Map deviceDBProp = this.deviceDBProp.get(deviceKey);
        if(deviceDBProp == null)
        {
        	deviceDBProp = Collections.EMPTY_MAP;
        }
        return deviceDBProp;
    }
    public Map getDevicePropMap(String deviceKey)
    {
        Map deviceProp = deviceRawProp.get(deviceKey);
        if(deviceProp == null)
        {
            deviceProp = Collections.EMPTY_MAP;
        }
        return deviceProp;
    }
    /**
     * Uses the current templateKey and returns null when either the device map or the property is
     * missing.
     */
    public Object getDeviceProp(String propName)
    {
        Object toReturn = null;
        Map deviceProp = deviceRawProp.get(this.templateKey);
        if(deviceProp != null)
        {
            toReturn = deviceProp.get(propName);           
        }
        return toReturn;
    }
    public Object getDeviceProp(String deviceKey, String propName)
    {
        Object toReturn = null;
        Map deviceProp = deviceRawProp.get(deviceKey);
        if(deviceProp != null)
        {
            toReturn = deviceProp.get(propName);           
        }
        return toReturn;
    }
    /**
     * Returns the instance names of a per-instance property as a new list; if the device or
     * property is absent, it returns the immutable empty list.
     */
    public List getDevicePropInstance(String propName)
    {
        Map instanceMap = null;
        Map deviceProp = deviceRawProp.get(this.templateKey);
        if(deviceProp != null)
        {
            instanceMap = (Map) deviceProp.get(propName);         
        }
        if(instanceMap == null)
        {
            return Collections.EMPTY_LIST;
        }
        Collection keyCollection = instanceMap.keySet();
        return new ArrayList(keyCollection);
    }
    /**
     * Prefers a total stored under propName.allinstance; otherwise it converts every instance
     * value to long and sums them, so instances holding 10, 20 and 5 give 35.
     */
    public Number getDevicePropAllInstance(String propName)
    {
        Number propValForAllInstance = (Number) getDeviceProp(propName+".allinstance");
        if(propValForAllInstance == null)
        {
            List allInstanceValuesList = getDevicePropValues(propName);
            long[] val = VMMonitorUtil.toLongArray(allInstanceValuesList);
            propValForAllInstance = MathUtil.sum(val);
        }
        return propValForAllInstance;
    }
    /**
     * Returns values in the order of instanceList, with null for each instance missing from the
     * property map, so the result has one entry per requested instance unless the property itself
     * is absent.
     */
    public List getDeviceProp(String propName, List<String> instanceList)
    {
        Map instanceValMap = null;
        Map deviceProp = deviceRawProp.get(this.templateKey);
        if(deviceProp != null)
        {
            instanceValMap = (Map) deviceProp.get(propName);
        }
        if(instanceValMap == null)
        {
            return Collections.EMPTY_LIST;
        }
        List valList = new ArrayList(2);
        for(String instanceName : instanceList)
        {
            valList.add(instanceValMap.get(instanceName));
        }
        return valList;
    }
    /**
     * Returns all instance values as a new list, in the map's iteration order.
     */
    public List getDevicePropValues(String propName)
    {
        Map instanceValMap = null;
        Map deviceProp = deviceRawProp.get(this.templateKey);
        if(deviceProp != null)
        {
            instanceValMap = (Map) deviceProp.get(propName);
        }
        if(instanceValMap == null)
        {
            return Collections.EMPTY_LIST;
        }
        Collection valCollection = instanceValMap.values();
        return new ArrayList(valCollection);
    }
    public List getDeviceParsedProp(String propKey)
    {
        return deviceParsedProp.get(propKey);
    }
    
    public Map getDeviceProp()
    {
        Map toReturn = deviceRawProp.get(this.templateKey);
        if(toReturn == null)
        {
            toReturn = Collections.EMPTY_MAP;
        }
        return toReturn;    
    }
    public void setTargetDeviceName(String name)
    {
        targetDevice = name;
    }
    
    public String getTargetDeviceName()
    {
        return targetDevice;
    }
    public String getTargetDeviceType()
    {
        return targetDeviceType;
    }
    public void setTargetDeviceType(String targetDeviceType)
    {
        this.targetDeviceType =  targetDeviceType;
        if(!"HostSystem".equals(targetDeviceType))
        {
            isHostSystem = Boolean.FALSE;
        }
    }
    public void setLogPrefix(String  logPrefix)
    {
        commonLogPrefix = logPrefix;
    }
    /**
     * Returns true only when the primary property exists for the current templateKey and every
     * composite key added so far also exists; the first missing composite key ends the loop with
     * false.
     */
    public boolean isValueAvailable()
    {
        boolean result = Boolean.FALSE;
        Object prop_val = getDeviceProp(this.primaryPropKey);
        if(prop_val != null)
        {
            result  = Boolean.TRUE;
            if(this.compositePrimaryPropKeyList != null)
            {
            	for(String compPrimaryKey : this.compositePrimaryPropKeyList)
                {
                    prop_val = getDeviceProp(compPrimaryKey);
                    if(prop_val == null)
                    {
                        result = Boolean.FALSE;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The default implementation reports no update values by returning null.
     */
    public Map getUpdateValues(String propKey) throws Exception
    {
        return null;
    }
    abstract public Map getValues(String propKey)throws VirtualDeviceException;
    public String getPrimaryPropKey()
    {
        return this.primaryPropKey;
    }
    abstract public String [] getSupportedPropKeys();
    
    /**
     * Stores the provider and copies its index map for the given key into oldIndexMap through
     * VMMonitorUtil.cloneMap. It reuses the existing map when there is one and creates a new map
     * when a previous stale-entry pass has set it to null.
     */
    public void setIdProvider(DefaultIdProvider idProv, String idProvIndexKeyArg)
    {
    	this.idProvider = idProv;
        this.idProvIndexKey = idProvIndexKeyArg;
        Map indexMap = (Map)idProvider.getIndexMap().get(this.idProvIndexKey);
        if(this.oldIndexMap == null)
        {
        	this.oldIndexMap = new HashMap(40);
        }
        else
        {
        	oldIndexMap.clear();
        }
        VMMonitorUtil.cloneMap(indexMap, this.oldIndexMap);
    }
    /**
     * Records every snapshot id that is absent from curList under deleteKey plus _delete; with a
     * snapshot of 4, 7 and 9 and curList [4, 9], only 7 is recorded. Ids are turned into Long
     * before the contains check so they match curList's elements. The snapshot is then dropped, so
     * a second call without setIdProvider deletes nothing.
     */
    public void deleteStaleEntries(String deleteKey, List<Long> curList)
    {
        Collection<Integer> oldList = new ArrayList<Integer>(2);
        if(oldIndexMap != null)
        {
        	oldList = oldIndexMap.values();
        }
        Long oldEntryId;
        if(!oldList.isEmpty())
        {
            Number oldEntryIdObj = null;
            for(Iterator iterator = oldList.iterator(); iterator.hasNext();)
            {
                oldEntryIdObj = (Number)iterator.next();
                oldEntryId = new Long(oldEntryIdObj.longValue());
                if(!curList.contains(oldEntryId))
                {
                    deleteValMap(deleteKey,oldEntryId);
                }
            }
        }
        if(oldIndexMap != null)
        {
        	oldIndexMap.clear();
        }
            this.oldIndexMap = null;
    }
    /**
     * Works like the two-argument form, but for each stale id it also records firstPrimaryObj
     * under firstPrimaryKey plus _delete, once per stale id, and it returns the stale ids as
     * Longs.
     */
    public List deleteStaleEntries(String firstPrimaryKey,Object firstPrimaryObj,String deleteKey,List<Long> curList)
    {
    	List deleteIdList = new ArrayList(10);
        Collection<Number> oldList = new ArrayList<Number>(10);
        if(oldIndexMap != null)
        {
        	oldList = oldIndexMap.values();
        }
        Long oldEntryId;
        if(!oldList.isEmpty())
        {
        	Number oldEntryIdObj = null;
            for(Iterator iterator = oldList.iterator(); iterator.hasNext();)
            {
                oldEntryIdObj = (Number)iterator.next();
                oldEntryId = new Long(oldEntryIdObj.longValue());
                if(!curList.contains(oldEntryId))
                {
                     deleteValMap(firstPrimaryKey,firstPrimaryObj);
                     deleteValMap(deleteKey,oldEntryId);
                     deleteIdList.add(oldEntryId);
                }
            }
        }
        if(oldIndexMap != null)
        {
        	oldIndexMap.clear();
        }
        this.oldIndexMap = null;
        return deleteIdList;
    }
    
    /**
     * Finds the same stale ids without recording any deletion, returns the snapshot's own Number
     * objects, and drops the snapshot just as the delete methods do; contains receives a boxed
     * Long.
     */
    public List getStaleEntries(String firstPrimaryKey,Object firstPrimaryObj,String deleteKey,List<Long> curList)
    {
    	List deleteIdList = new ArrayList(10);
        Collection<Number> oldList = new ArrayList<Number>(10);
        if(oldIndexMap != null)
        {
        	oldList = oldIndexMap.values();
        }
        if(!oldList.isEmpty())
        {
        	for(Number oldEntryIdObj : oldList)
            {
                if(!curList.contains(oldEntryIdObj.longValue()))
                {
                     deleteIdList.add(oldEntryIdObj);
                }
            }
        }
        if(oldIndexMap != null)
        {
        	oldIndexMap.clear();
        }
        this.oldIndexMap = null;
        return deleteIdList;
    }
    
    public void setDataType(int dataType){
    	this.dataType = dataType;
    }
    public int getDtataType(){
    	return dataType;
    }
}
