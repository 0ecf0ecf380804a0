/*
 * Holds the properties of one Hyper-V virtual machine as a mutable bean on top of
 * HyperVEntityObject. The constructor fixes the entity type, and the id, name and UUID setters
 * also copy their values into the parent's generic entity fields, so both views stay in step. The
 * vCPU and disk counts are recomputed from the cpuProps list and the diskProps map whenever an
 * entry is added. print() renders every non-null field as a "name=value" line for logging.
 */
package com.calvodex.opmanager.virtual.hyperv.etypes;

import com.calvodex.opmanager.virtual.util.VirtualLogger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HyperVVMObject extends HyperVEntityObject
{
    private Long vmId;
    private Long hostId;
    private Long maxCPUAllocationInMHZ;
    private Long maxMemAllocationInMB;
    private Long memCapacityInMB;
    private Long cpuReservation;
    private Long memReservation;
    private Long cpuLimit;
    private Long memLimit;
    private Integer numOfVCPUs;
    private Integer numOfVDisks;
    private String vmName;
    private String osType;
    private String osName;
    private String uuid;
    private String vhdFilePath;
    private String powerState;
    private Timestamp lastSysUpTime;
    private Timestamp lastUpdatedTime;
    private Boolean markedForDelete;
    /**
     * One entry per vCPU; addCPUProp keeps numOfVCPUs equal to this list's size.
     */
    private List<String> cpuProps = new ArrayList<String>();
    /**
     * Keyed disk entries; the map size becomes numOfVDisks, so adding the same key twice replaces
     * the entry and does not raise the count.
     */
    private Map<String, Object> diskProps = new HashMap<String, Object>();
    /**
     * Unlike the CPU and disk collections, no count field is derived from this map.
     */
    private Map<String, Object> nicProps = new HashMap<String, Object>();
    
    public HyperVVMObject(){
        // Every instance reports this fixed entity type through the parent class.
        super.setEntityType("HyperV-VM");
    }
    
    public void setVmId(Long vmId)
    {
        this.vmId = vmId;
        // Mirrors the id into the parent so code working on HyperVEntityObject sees the same id.
        super.setEntityId(vmId);
    }
    
    public Long getVmId()
    {
        return vmId;
    }
    
    public void setVmName(String vmName)
    {
        this.vmName = vmName;
        // Mirrors the name into the parent's entity name.
        super.setEntityName(vmName);
    }
    
    public String getVmName()
    {
        return vmName;
    }
    
    public void setHostId(Long hostId)
    {
        this.hostId = hostId;
    }
    
    public Long getHostId()
    {
        return hostId;
    }
    
    public void setMaxCPUAllocation(Long maxCPUAllocationInMHZ)
    {
        this.maxCPUAllocationInMHZ = maxCPUAllocationInMHZ;
    }
    
    public Long getMaxCPUAllocation()
    {
        return maxCPUAllocationInMHZ;
    }
    
    public void setMaxMemAllocation(Long maxMemAllocationInMB)
    {
        this.maxMemAllocationInMB = maxMemAllocationInMB;
    }
    
    public Long getMaxMemAllocation()
    {
        return maxMemAllocationInMB;
    }
    
    public void setMemCapacity(Long memCapacityInMB)
    {
        this.memCapacityInMB = memCapacityInMB;
    }
    
    public Long getMemCapacityInMb()
    {
        return memCapacityInMB;
    }
    
    public void setNumOfCPU(Integer numOfVCPUs)
    {
        this.numOfVCPUs= numOfVCPUs;
    }
    
    public Integer getNumOfCPU()
    {
        return numOfVCPUs;
    }
    
    public void setNumOfDisks(Integer numOfVDisks)
    {
        this.numOfVDisks= numOfVDisks;
    }
    
    public Integer getNumOfDisks()
    {
        return numOfVDisks;
    }
    
    public void setPowerState(String powerState)
    {
        this.powerState = powerState;
    }
    
    public String getPowerState()
    {
        return powerState;
    }
    
    public void setOsType(String osType)
    {
        this.osType = osType;
    }
    
    public String getOsType()
    {
        return osType;
    }

    public void setOsName(String osName)
    {
        this.osName = osName;
    }
    
    public String getOsName()
    {
        return osName;
    }
    
    public void setUUID(String uuid)
    {
        this.uuid = uuid;
        // Mirrors the UUID into the parent's entity UUID.
        super.setEntityUUID(uuid);
    }
    
    public String getUUID()
    {
        return uuid;
    }
    
    public void setVhdFilePath(String vmdkFilePath)
    {
        this.vhdFilePath = vmdkFilePath;
    }
    
    public String getVhdFilePath()
    {
        return vhdFilePath;
    }
    
    public void setLastSysUpTime(Timestamp lastSysUpTime)
    {
        this.lastSysUpTime = lastSysUpTime;
    }
    
    public Timestamp getLastSysUpTime()
    {
        return lastSysUpTime;
    }
    
    public void setLastUpdatedTime(Timestamp lastUpdatedTime)
    {
        this.lastUpdatedTime = lastUpdatedTime;
    }
    
    public Timestamp getLastUpdatedTime()
    {
        return lastUpdatedTime;
    }

    public void markForDelete(Boolean markedForDelete)
    {
        // Stored as a Boolean, so markedForDelete() returns null until this is called.
        this.markedForDelete = markedForDelete;
    }
    
    public Boolean markedForDelete()
    {
        return markedForDelete;
    }
    
    public void addCPUProp(String value)
    {
        this.cpuProps.add(value);
        // Overwrites any value given to setNumOfCPU; for example, three calls leave numOfVCPUs at
        // 3.
        this.numOfVCPUs = this.cpuProps.size();
    }
    
   public List<String> getCPUProps()
   {
       // Returns the field itself, so entries added through this list do not update numOfVCPUs.
       return this.cpuProps;
   }
   
   public void addDiskProps(String key,Object value)
   {
       this.diskProps.put(key, value);
       // For example, adding "d1", "d2" and then "d1" again leaves the count at 2, because the map
       // holds two keys.
       this.setNumOfDisks(this.diskProps.size());
   }
   
   public Map<String, Object> getDiskProps()
   {
       // Returns the field itself; puts made through it bypass the numOfVDisks update.
       return this. diskProps;
   }
   
   public void addNicProp(String key, Object value)
   {
       this.nicProps.put(key, value);
   }
   
   public Map<String, Object> getNicProps()
   {
       return this.nicProps;
   }
   
   public void setCPUReservation(Long cpuReservation)
   {
       this.cpuReservation = cpuReservation;
   }
   
   public Long getCPUReservation()
   {
       return cpuReservation;
   }
   
   public void setMemReservation(Long memReservation)
   {
       this.memReservation  = memReservation;
   }
   
   public Long getMemReservation()
   {
       return memReservation;
   }
   
   public void setCPULimit(Long cpuLimit)
   {
       this.cpuLimit = cpuLimit;
   }
   
   public Long getCPULimit()
   {
       return cpuLimit;
   }
   
   public void setMemLimit(Long memLimit)
   {
       this.memLimit = memLimit;
   }
   
   public Long getMemLimit()
   {
       return memLimit;
   }
   
    public String print()
    {
        StringBuilder vm = new StringBuilder();
        // Any exception is logged, and the text built so far is still returned.
        try
        {
            append(vm,this.vmId,"vmId");
            append(vm,this.hostId,"hostId");
            append(vm,this.maxCPUAllocationInMHZ,"maxCPUAllocationInMHZ");
            append(vm,this.maxMemAllocationInMB,"maxMemAllocationInMB");
            append(vm,this.memCapacityInMB,"memCapacityInMB");
            append(vm,this.cpuReservation,"cpuReservation");
            append(vm,this.cpuReservation,"cpuReservation");
            append(vm,this.memReservation,"memReservation");
            append(vm,this.cpuLimit,"cpuLimit");
            append(vm,this.memLimit,"memLimit");
            append(vm,this.numOfVCPUs,"numOfVCPUs");
            append(vm,this.numOfVDisks,"numOfVDisks");
            append(vm,this.vmName,"vmName");
            append(vm,this.osType,"osType");
            append(vm,this.osName,"osName");
            append(vm,this.uuid,"uuid");
            append(vm,this.vhdFilePath,"vhdFilePath");
            append(vm,this.powerState,"powerState");
            append(vm,this.lastSysUpTime,"lastSysUpTime");
            append(vm,this.lastUpdatedTime,"lastUpdatedTime");
            append(vm,this.markedForDelete,"markedForDelete");
        }
        catch(Exception ex)
        {
            VirtualLogger.logHyperVError(1,"Exception in vmObject print",ex);
        }
        return vm.toString();
        
    }
    /**
     * Appends nothing for null values, so unset fields are left out of the output.
     */
    private void append(StringBuilder strBuilder,Object variable,String variableName)
    {
        if(variable!=null)
        {
            // The separator goes before each pair, so the result starts with a line break; for
            // example, vmId 5 alone gives a line break followed by "vmId=5".
            strBuilder.append(System.getProperty("line.separator")).append(variableName+"="+variable);
        }
     }

}
