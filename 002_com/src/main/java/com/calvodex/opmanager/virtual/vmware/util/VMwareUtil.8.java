package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static helpers, among them ones that read host, virtual machine, cluster,
 * datacenter and NIC details from the database and return them as maps or
 * lists of maps.
 */
public class VMwareUtil {

  /**
   * Returns the host's properties, VM and datastore counts, and the vCenter name, keyed by column
   * name. The map is empty when no host row exists.
   */
  public static Map getHostDetails(long moID){
    Map hostMap=new HashMap();
    
    try{
    DataObject hostDO=VMwareDBUtil.getHostSystemDetails(moID);
    
     if(!hostDO.isEmpty()){
      Row er=hostDO.getRow("VwENTITYMOMAPPING");
      Row hp=hostDO.getRow("VwHOSTPROPS",er);
      
      if(hp!=null){
        long hostID=(Long)hp.get("VHOST_ID");
        long vcid=(Long)hp.get("VCENTER_ID"); 
        hostMap.put("UUID",hp.get("UUID"));
        hostMap.put("VENDOR_NAME",hp.get("VENDOR_NAME"));
        hostMap.put("BUILD_INFO",hp.get("BUILD_INFO"));
        hostMap.put("OS_TYPE",hp.get("OS_TYPE"));
        hostMap.put("HARDWARE_VENDOR",hp.get("HARDWARE_VENDOR"));
        String cpumodel=hp.get("CPU_MODEL").toString();
        hostMap.put("CPU_MODEL",cpumodel);
        int len=cpumodel.lastIndexOf("@");
        // Text after the last "@" in the CPU model is appended to the core count, e.g. 8 cores
        // with "Xeon @ 2.40GHz" gives "8 x  2.40GHz". If there is no "@", lastIndexOf returns -1,
        // substring(0) returns the whole model, and the result is "8 x Xeon".
        hostMap.put("CPU_CORES",(Integer)hp.get("CPU_CORES")+" x "+cpumodel.substring(len+1));
        hostMap.put("HARDWARE_MODEL",hp.get("HARDWARE_MODEL"));
        hostMap.put("CPU_SPEED_MHZ",hp.get("CPU_SPEED_MHZ"));
        hostMap.put("CPU_PACKAGES",hp.get("CPU_PACKAGES"));
        hostMap.put("CPU_THREADS",hp.get("CPU_THREADS"));
        long memcapacity=(Long)hp.get("MEM_CAPACITY_MB");
        // Capacities of 1024 MB and up are shown in whole GB using integer division, so 1536
        // becomes "1 GB " (with a trailing space) and 1023 stays "1023 MB".
        hostMap.put("MEM_CAPACITY_MB",memcapacity>1023?memcapacity/1024+ " GB ":memcapacity+" MB");
        hostMap.put("NUM_PNIC",hp.get("NUM_PNIC"));
        hostMap.put("NUM_HBA",hp.get("NUM_HBA"));
        hostMap.put("CONNECTION_STATUS",hp.get("CONNECTION_STATUS"));
        hostMap.put("LASTUPDATEDTIME",hp.get("LASTUPDATEDTIME"));
        hostMap.put("ENTITYNAME",er.get("ENTITY_NAME"));
        // Known power states are shortened for display. Any other value, such as an unrecognised
        // string, is passed through unchanged.
        String state=hp.get("POWER_STATE").toString();
        if(state.equalsIgnoreCase("poweredOn")){
        state="On";
        }
        else if(state.equalsIgnoreCase("poweredOff")){
        state="Off";
        }
        else if(state.equalsIgnoreCase("standBy")){
          state="StandBy";
        }
        else if(state.equalsIgnoreCase("unknown")){
          state="Unknown";
        }
        hostMap.put("POWER_STATE",state);
        hostMap.put("MAINTENANCE_MODE",hp.get("MAINTENANCE_MODE"));
        hostMap.put("SYSUPTIME",hp.get("SYSUPTIME"));
        
        // count(*) always returns exactly one row, so reading index 0 is sound even when the host
        // has no VMs.
        List l=MODBUtil.getInstance().executeQuery("select count(*) AS \"count\" from VwVMProps where VHOST_ID="+hostID);
        Map map=(HashMap)l.get(0);
        hostMap.put("TotalVms",map.get("count"));
        
         l=MODBUtil.getInstance().executeQuery("select count(*) AS \"count\" from VwHostDatastoreMap where VHOST_ID="+hostID);
        map=(HashMap)l.get(0);
        hostMap.put("TotalDataStores",map.get("count"));
       
        DataObject vcdo=VMwareDBUtil.getInstance().getVCenterMOPropsDO(vcid);

            if(!vcdo.isEmpty()){
              Row vr=vcdo.getRow("VwVCENTERPROPS");
              Row mr=vcdo.getRow("ManagedObject",vr);
              long v=(Long)mr.get("MOID");
             
              // The vCenter name is added only when the vCenter's managed object is not this host
              // itself. A host reached directly, without a separate vCenter, therefore gets no
              // VCENTERNAME.
              if(v!=moID ){
                hostMap.put("VCENTERNAME", mr.get("NAME"));
                hostMap.put("VCENTERDISPLAYNAME", mr.get("DISPLAYNAME"));
              }
            }
      }
    }
    
    }
  catch(Exception e){
  
    e.printStackTrace();
  }
  return hostMap;
} 
  /**
   * Looks the VM up by name. This overload always sets the vCenter fields and does not set
   * PATH_NAME.
   */
  public static Map getVMDetails(String moName){
   
    Map map=new HashMap();
    
    try{
    DataObject  vmdo=VMwareDBUtil.getVirtualMachineMODO(moName);
    if(!vmdo.isEmpty()){
      Row er=vmdo.getRow("VwENTITYMOMAPPING");
      Row ve=vmdo.getRow("VwVMProps", er);
 
      if(ve!=null){ 
        long vvid=(Long)ve.get("VM_ID");       
        long hostID=(Long)ve.get("VHOST_ID");
        map.put("UUID",ve.get("UUID"));
        map.put("INSTANCE_UUID",ve.get("INSTANCE_UUID"));
        map.put("OS_NAME",ve.get("OS_NAME"));
        map.put("TOOLS_VERSION",ve.get("TOOLS_VERSION"));
        map.put("NUM_VCPU",ve.get("NUM_VCPU"));
        map.put("NUM_VDISK",ve.get("NUM_VDISK")); 
        map.put("NUM_ETHERNET",ve.get("NUM_ETHERNET"));
        // Only poweredOn, poweredOff and suspended are shortened. Any other value is stored as
        // read.
        String state=ve.get("VM_POWERSTATE").toString();
        if(state.equalsIgnoreCase("poweredOn")){
        state="On";
        }
        else if(state.equalsIgnoreCase("poweredOff")){
        state="Off";
        }
        else if(state.equalsIgnoreCase("suspended")){
        state="Suspended";
        }
        map.put("VM_POWERSTATE",state);
        map.put("VM_CONNECTIONSTATE",ve.get("VM_CONNECTIONSTATE"));
        map.put("MAX_CPU_MHZ",ve.get("MAX_CPU_MHZ"));
        map.put("MAX_MEMORY_MB",ve.get("MAX_MEMORY_MB"));
        map.put("MEM_OVERHEAD_MB",ve.get("MEM_OVERHEAD_MB"));
        int memorysize=(Integer)ve.get("MEMORY_MB");
        // Same whole-GB rule as the host memory: 2048 gives "2 GB " and 1000 gives "1000 MB".
        map.put("MEMORY_MB",memorysize>1023?memorysize/1024 + " GB ":memorysize+" MB");
        map.put("VM_BOOTUPTIME",ve.get("VM_BOOTUPTIME"));
        map.put("LASTUPDATEDTIME",ve.get("LASTUPDATEDTIME"));
        map.put("ENTITYNAME",er.get("ENTITY_NAME"));
              
        DataObject hdo=VMwareDBUtil.getHostSystemDO(hostID);
        Row hr=hdo.getRow("ManagedObject");
        
        if(hr!=null && hr.get("NAME")!=null){
          map.put("HOSTNAME", hr.get("NAME"));
          map.put("HOSTDISPLAYNAME", hr.get("DISPLAYNAME"));
        }
        else{
          // When the host has no named ManagedObject row, the entity mapping name is used for both
          // HOSTNAME and HOSTDISPLAYNAME.
          Row br=hdo.getRow("VwENTITYMOMAPPING");
          map.put("HOSTNAME",br.get("ENTITY_NAME"));
          map.put("HOSTDISPLAYNAME",br.get("ENTITY_NAME"));
        }
        
        DataObject vcdo=VMwareDBUtil.getInstance().getEntityvCenterDO(vvid);
        Row vr=vcdo.getRow("VwVCENTERPROPS");
        Row mr=vcdo.getRow("ManagedObject",vr);
        map.put("VCENTERNAME",mr.get("NAME"));
        map.put("VCENTERDISPLAYNAME",mr.get("DISPLAYNAME"));
        
      }
    }
    }
    catch(Exception e){
      e.printStackTrace();
    }
    return map;
  }

  /**
   * Looks the VM up by managed object id. This overload also sets PATH_NAME and omits the vCenter
   * fields when the vCenter name equals the host name.
   */
  public static Map getVMDetails(long moID){
    Map map=new HashMap();
    try{
    DataObject vmdo=VMwareDBUtil.getVirtualMachineMODO(moID);
      if(!vmdo.isEmpty()){
           Row er=vmdo.getRow("VwENTITYMOMAPPING");
           Row ve=vmdo.getRow("VwVMProps", er);
           if(ve!=null){
               long vmId=(Long)ve.get("VM_ID");
               long hostId=(Long)ve.get("VHOST_ID");
               map.put("UUID",ve.get("UUID"));
               map.put("INSTANCE_UUID",ve.get("INSTANCE_UUID"));
               map.put("PATH_NAME",ve.get("PATH_NAME"));
               map.put("OS_NAME",ve.get("OS_NAME"));
               map.put("TOOLS_VERSION",ve.get("TOOLS_VERSION"));
               map.put("NUM_VCPU",ve.get("NUM_VCPU"));
               map.put("NUM_VDISK",ve.get("NUM_VDISK")); 
               map.put("NUM_ETHERNET",ve.get("NUM_ETHERNET"));
               // Only poweredOn, poweredOff and suspended are shortened. Any other value is stored
               // as read.
               String state=ve.get("VM_POWERSTATE").toString();
               
               if(state.equalsIgnoreCase("poweredOn")){
                   state="On";
               }
               else if(state.equalsIgnoreCase("poweredOff")){
                   state="Off";
               }
               else if(state.equalsIgnoreCase("suspended")){
                   state="Suspended";
               }
               map.put("VM_POWERSTATE",state);
               map.put("VM_CONNECTIONSTATE",ve.get("VM_CONNECTIONSTATE"));
               map.put("MAX_CPU_MHZ",ve.get("MAX_CPU_MHZ"));
               map.put("MAX_MEMORY_MB",ve.get("MAX_MEMORY_MB"));
               map.put("MEM_OVERHEAD_MB",ve.get("MEM_OVERHEAD_MB"));
               int memorysize=(Integer)ve.get("MEMORY_MB");
               // Same whole-GB rule: 3072 gives "3 GB " and 512 gives "512 MB".
               map.put("MEMORY_MB",memorysize>1023?memorysize/1024 + " GB ":memorysize+" MB");
               map.put("VM_BOOTUPTIME",ve.get("VM_BOOTUPTIME"));
               map.put("LASTUPDATEDTIME",ve.get("LASTUPDATEDTIME"));
               map.put("ENTITYNAME",er.get("ENTITY_NAME"));
               
               DataObject hdo=VMwareDBUtil.getHostSystemDO(hostId);
               Row hr=hdo.getRow("ManagedObject");
               if(hr!=null && hr.get("NAME")!=null){
                   map.put("HOSTNAME",hr.get("NAME"));
                   map.put("HOSTDISPLAYNAME", hr.get("DISPLAYNAME"));
               }
               else{
                   // Fallback to the entity mapping name for both host fields when the
                   // ManagedObject name is absent.
                   Row br=hdo.getRow("VwENTITYMOMAPPING");
                   map.put("HOSTNAME",br.get("ENTITY_NAME"));
                   map.put("HOSTDISPLAYNAME",br.get("ENTITY_NAME"));
               }
               DataObject vcdo=VMwareDBUtil.getInstance().getEntityvCenterDO(vmId);
               Row vr=vcdo.getRow("VwVCENTERPROPS");
               
               Row mr=vcdo.getRow("ManagedObject",vr);
               // The vCenter name is left out when it equals the host name, so a host reached
               // directly is not also listed as its own vCenter. HOSTNAME is always set by the
               // branches above, so equals is called on a non-null key, though the value it holds
               // may still be null.
               if(!map.get("HOSTNAME").equals(mr.get("NAME"))){
                 map.put("VCENTERNAME",mr.get("NAME"));
                 map.put("VCENTERDISPLAYNAME",mr.get("DISPLAYNAME"));
               }
          }
      }
    }
    catch(Exception e){
        e.printStackTrace();
    }
    return map;
  } 
   /**
    * Returns one map per cluster entity row. The list is empty when there are none.
    */
   public static List<Map> getClusterDetails(long moID){
    List<Map> cluster_list=new ArrayList<Map>();
    try
    {
       DataObject ddo=VMwareDBUtil.getClusterDO(moID);
       
       Iterator ci=ddo.getRows("VwENTITYMOMAPPING");
       
       while(ci.hasNext())
       {
         Map map=new HashMap();
         Row er= (Row)ci.next();
         
         Row dr=ddo.getRow("VwCLUSTERPROPS",er);
         map.put("ENTITY_NAME",er.get("ENTITY_NAME") );
         map.put("NO_OF_HOSTS",dr.get("NO_OF_HOSTS") );
         map.put("NO_OF_DATASTORES",dr.get("NO_OF_DATASTORES") );
         map.put("NO_OF_NETWORKS",dr.get("NO_OF_NETWORKS") );
         map.put("TOTAL_CPU_GHZ",dr.get("TOTAL_CPU_GHZ") );
         map.put("TOTAL_MEMORY_GB",dr.get("TOTAL_MEMORY_GB") );
         map.put("EFFECTIVE_CPU",dr.get("EFFECTIVE_CPU") );
         map.put("EFFECTIVE_MEMORY",dr.get("EFFECTIVE_MEMORY") );
         map.put("DRS_ENABLED",dr.get("DRS_ENABLED") );
         map.put("DAS_ENABLED",dr.get("DAS_ENABLED") );
         String s=dr.get("STATUS").toString();
         String status_str="";
         String status="";
         // Cluster colour names map to status codes: green 5, yellow 3, red 1, gray 7. Any other
         // value leaves both STATUS and STATUS_STR as empty strings.
         if(s.equalsIgnoreCase("green")){
           status_str=OpManagerObject.getStatusColor(5);
           status="5";
         }
         else if(s.equalsIgnoreCase("yellow")){
           status_str=OpManagerObject.getStatusColor(3);
           status="3";
         }
         else if(s.equalsIgnoreCase("red")){
           status_str=OpManagerObject.getStatusColor(1);
           status="1";
         }
         else if(s.equalsIgnoreCase("gray")){
            status_str=OpManagerObject.getStatusColor(7);
            status="7";
         }
         map.put("STATUS",status );
         map.put("STATUS_STR", status_str);
        cluster_list.add(map);
       }
    }
    catch(Exception e){
         e.printStackTrace();
    } 
    return cluster_list;
  }
   
   /**
    * Returns one map per datacenter entity row, with name, counts and status.
    */
   public static List<Map> getDataCenterDetails(long mid){
    List<Map> dc_list=new ArrayList<Map>();
    
    try{
            DataObject dcdo=VMwareDBUtil.getDataCenterDO(mid);
            Iterator di=dcdo.getRows("VwENTITYMOMAPPING");
            while(di.hasNext()){
               Row er=(Row)di.next();
               Row dr=dcdo.getRow("VwDATACENTERPROPS", er);
               Map map=new HashMap();
               map.put("ENTITY_NAME",er.get("ENTITY_NAME"));
               map.put("NO_OF_DATASTORES",dr.get("NO_OF_DATASTORES"));
               map.put("NO_OF_NETWORKS",dr.get("NO_OF_NETWORKS"));
               String s=dr.get("STATUS").toString();
               String status_str="";
               String status="";
               // Same colour-to-code mapping as clusters: green 5, yellow 3, red 1, gray 7. An
               // unrecognised colour yields empty strings.
               if(s.equalsIgnoreCase("green")){
                 status="5";
                 status_str=OpManagerObject.getStatusColor(5);
               }
               else if(s.equalsIgnoreCase("yellow")){
                 status="3";
                 status_str=OpManagerObject.getStatusColor(3);
               }
               else if(s.equalsIgnoreCase("red")){
                 status="1";
                 status_str=OpManagerObject.getStatusColor(1);
               }
               else if(s.equalsIgnoreCase("gray")){
                 status="7";
                 status_str=OpManagerObject.getStatusColor(7);
               }
               map.put("STATUS",status);
               map.put("STATUS_STR",status_str);
               dc_list.add(map);
            }
    }
    catch(Exception e){
        e.printStackTrace();
    }
    return dc_list;
  }
 
 /**
  * Returns one map per virtual NIC of the named VM, including its connection status and IP
  * addresses as text.
  */
 public static List<Map> getVNicDetailsForVMware(String vmName){
    List<Map> vList=new ArrayList<Map>();
    try{
      DataObject vdo=VMwareDBUtil.getInstance().getVMNicPropsDO(vmName);
       if(!vdo.isEmpty()){
        Iterator dr=vdo.getRows("VwVMNicProps");
          while(dr.hasNext()){
            Row r=(Row)dr.next();
            Map map=new HashMap();
            long vmnic_id=(Long)r.get("VMNIC_ID");
            map.put("VMNIC_NAME", r.get("VMNIC_ENTITYNAME"));
            map.put("VMNIC_MAC", r.get("VMNIC_MAC"));
            boolean s=(Boolean)r.get("CONNECT_STATUS");
            String status_str="";
            String status="";
            // A connected NIC is shown with status 5 and a disconnected one with status 1. A null
            // CONNECT_STATUS fails on unboxing, and the exception ends the whole list at that row.
            if(s){
              status_str=OpManagerObject.getStatusColor(5);
              status="5";
            }
            else{
               status_str=OpManagerObject.getStatusColor(1);
               status="1";
            }
            map.put("CONNECT_STATUS", status);
            map.put("CONNECT_STATUS_STR", status_str);
            map.put("NETWORK_NAME", r.get("NETWORK_NAME"));
            String ips=r.get("IPADDRESSES").toString();
            map.put("IPADDRESSES", ips);
            vList.add(map);
          }
       }
    }
    catch(Exception e){
        e.printStackTrace();
    }
    return vList;
  }
  /**
   * Returns one map per physical NIC of the named host.
   */
  public static List<Map> getHostNicDetails(String hostname){
     List<Map> vList=new ArrayList<Map>();
       
       try{
          DataObject hdo=VMwareDBUtil.getInstance().getHostNicDO(hostname);
          
          if(!hdo.isEmpty()){
            Iterator dr=hdo.getRows("VwPhysicalNicProps");
             while(dr.hasNext()){
               Row r=(Row)dr.next();
               Map map=new HashMap();
               map.put("NICNAME", r.get("UPLINK_NAME"));
               map.put("MAC_ADDRESS", r.get("MAC_ADDRESS"));
               map.put("UPLINK_DRIVER", r.get("UPLINK_DRIVER"));
               map.put("NIC_IPADDRESS", r.get("NIC_IPADDRESS"));
               map.put("NIC_SUBNET",r.get("NIC_SUBNET"));
               map.put("LINK_SPEED", r.get("LINK_SPEED"));
               map.put("FULL_DUPLEX", r.get("FULL_DUPLEX"));
               boolean s=(Boolean)r.get("CONNECT_STATUS");
               String status_str="";
               String status="";
              // Same connected/disconnected mapping to 5 and 1 as for virtual NICs.
              if(s){
                status="5";
                status_str=OpManagerObject.getStatusColor(5);
              }
              else{
                status="1";
                status_str=OpManagerObject.getStatusColor(1);
              }
              
              map.put("CONNECT_STATUS", status);
              map.put("CONNECT_STATUS_STRING",status_str);
              vList.add(map);
                  
             }
          }
       }
       catch(Exception e){
          e.printStackTrace();
       }
       return vList;
  }
}
