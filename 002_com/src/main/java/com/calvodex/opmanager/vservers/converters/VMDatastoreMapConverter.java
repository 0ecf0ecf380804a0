/*
 * Rebuilds the mapping between one virtual machine and the datastores holding its disk files.
 * getValues walks every file of every disk layout and uses getDiskInfo to split each path into a
 * datastore name and a relative path. It then looks up or creates a mapping id keyed by host, VM
 * and datastore name. Each file yields one row across three parallel lists and one updateValMap
 * call per column, flagged by whether the mapping already existed. Finally deleteStaleEntries
 * receives the VM id and the ids that were found to exist already.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.dataproviders.AbstractDataProvider;
import com.calvodex.opmanager.vservers.dataproviders.VMDatastoreIdProvider;
import com.vmware.vim25.ArrayOfVirtualMachineFileLayoutDiskLayout;
import com.vmware.vim25.VirtualMachineFileLayoutDiskLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VMDatastoreMapConverter extends AbstractDataProvider{

    // Disk file paths look like "[datastoreName] path/to/file.vmdk"
    String diskFilePattern = "\\[(.*)?\\]\\s*(.*)";

    public VMDatastoreMapConverter(){
        this.primaryPropKey = "virtualmachine.layout.disk";
    }

    @Override
    public Map getValues(String propKey) {
        Long vmId = (Long) getDeviceProp("VM_ID");
        Long hostId = (Long) getDeviceProp("VHOST_ID");
        // Both ids are required: the VM id keys every row and the host id scopes the datastore
        // lookup. Unlike the stats converters, there is no database fallback here.
        if(vmId == null || hostId == null){
            OpManagerLogger.printLog(1, "[vimonitor.exception] VMDatastoreMapConverter.getValues invalid vmId or vhostId for : " + getDeviceProp());
            return Collections.EMPTY_MAP;
        }
        Map dsCriteriaMap = new HashMap(3);
        dsCriteriaMap.put("vhost_id", hostId+"");
        VMDatastoreIdProvider vmDatastoreIdProv = VMDatastoreIdProvider.getInstance();
        List currentVMDatastoreList = new ArrayList(19);
        setIdProvider(vmDatastoreIdProv, vmId + "");
        ArrayOfVirtualMachineFileLayoutDiskLayout arrayOfDiskLayout = (ArrayOfVirtualMachineFileLayoutDiskLayout)getDeviceProp("virtualmachine.layout.disk"); 
        VirtualMachineFileLayoutDiskLayout[] diskLayoutArr =  arrayOfDiskLayout.getVirtualMachineFileLayoutDiskLayout();
        List vmIdList = new ArrayList(10);
        List datastoreIdList = new ArrayList(10);
        List diskFilePathList = new ArrayList(10);
        int numDisk = 0;
        if(diskLayoutArr != null){
             numDisk = diskLayoutArr.length;
        }
        for(int i=0; i<numDisk; i++) {
            String[] diskPath = diskLayoutArr[i].getDiskFile();
            int numFiles = diskPath.length;
            for(int j = 0; j < numFiles ; j++){
                String diskFilePath = diskPath[j];
                Map diskInfo = getDiskInfo(diskFilePath);
                String datastoreName = (String)diskInfo.get("datastoreName");
                String filePath = (String)diskInfo.get("diskfilePath");
                dsCriteriaMap.put("vm_id", vmId + "");
                dsCriteriaMap.put("datastore_name", datastoreName);
                // getIdIfExist returns -1 when no mapping exists, and a new id is then created. If
                // that creation fails, only this file is skipped, leaving no partial row in any
                // list.
                long datastoreId = vmDatastoreIdProv.getIdIfExist(dsCriteriaMap);
                boolean alreadyExist = true;
                if(datastoreId == -1){
                    try{
                        datastoreId = vmDatastoreIdProv.getNewId(dsCriteriaMap);
                        alreadyExist = false;
                    }catch(Exception e){
                        OpManagerLogger.printErr(1,"[vimonitor.err] Could not add mapping for datastore -> " + vmId + " :: dataStoreName : "+ datastoreName,e );
                        continue;
                    }
                }else{
                    // Only ids that already existed are collected here. Newly created ids are not
                    // added to the list handed to deleteStaleEntries.
                    currentVMDatastoreList.add(new Long(datastoreId));
                }
                vmIdList.add(new Long(vmId));
                datastoreIdList.add(new Long(datastoreId));
                diskFilePathList.add(filePath);
                // The alreadyExist flag tells updateValMap whether this row belongs to an existing
                // mapping or to one created just now.
                updateValMap("datastoreMapVMId", new Long(vmId), alreadyExist);
                updateValMap("datastoreMapDSId", new Long(datastoreId), alreadyExist);
                updateValMap("datastoreMapDiskPath", filePath, alreadyExist);
            }
        }
        deleteStaleEntries("datastoreMapVMId", new Long(vmId), "datastoreMapDSId", currentVMDatastoreList);
        return dataMap;
    }

    @Override
    public String[] getSupportedPropKeys() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Example: "[ds1] vms/a.vmdk" gives datastoreName "ds1" and diskfilePath "vms/a.vmdk". A
     * string with no bracketed prefix leaves the map empty, so both lookups in getValues yield
     * null.
     */
    private Map getDiskInfo(String diskFileStr){
        Map resultMap = new HashMap(10);
        Pattern pattern = Pattern.compile(diskFilePattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(diskFileStr);
        int noMatch = 1;
        if (matcher.find()) {
            String dsName = matcher.group(1);
            String filePath = matcher.group(2);
            resultMap.put("datastoreName", dsName);
            resultMap.put("diskfilePath", filePath);
        }
        return resultMap;
    }

}
