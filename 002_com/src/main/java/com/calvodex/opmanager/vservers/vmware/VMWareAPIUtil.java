/*
 * Looks up vSphere managed object references and properties for a monitored device, using the
 * session handler's cached ServiceContent, ServerConnection and VimPortType for that device name.
 * getMORByName and convertObjectContentAsMap turn PropertyCollector results into per-object maps.
 * In those maps each key is the lowercased entity type, a dot, and the property path, plus
 * MO_REFERENCE and other fixed entries. getEntityUniqueKey builds the identity string used to
 * filter those maps against device records. The reference getters and getMORByName log failures
 * and return null or a partial map, while getVimService and isVirtualCenter let exceptions
 * propagate.
 */
package com.calvodex.opmanager.vservers.vmware;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.poll.vmware.VMWareSessionHandler;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostDatastoreBrowser;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VMWareAPIUtil{

    /**
     * Reads the root folder from the device's cached ServiceContent; any failure, including a
     * missing ServiceContent, is logged and null is returned.
     */
    public static ManagedObjectReference getRootFolderRef(String deviceName){

        VMWareSessionHandler sessionMgr = VMWareSessionHandler.getInstance();
        ManagedObjectReference rootFolderRef = null;
        try{

            ServiceContent sc = sessionMgr.getServiceContent(deviceName);
            rootFolderRef = sc.getRootFolder();

        }catch(Exception e){
            OpManagerLogger.printErr(1,"[vimonitor.exception] Error on getting root folder reference : "+deviceName, e);
        }

        return rootFolderRef;
    }

	/**
	 * Resolves a HostSystem, Datastore or VirtualMachine by name, chosen by community, by
	 * searching with InventoryNavigator from the root folder. Returns null when community is none
	 * of these, when no datastore matches, or when any step throws, for instance calling getMOR on
	 * a null search result.
	 */
	public static ManagedObjectReference getMORReference(String deviceName,String community,String entityName,String dtshostName){
   
		VMWareSessionHandler sessionMgr = VMWareSessionHandler.getInstance();
        ManagedObjectReference rootFolderRef = null;
        try{

        	ServerConnection sc = sessionMgr.getServerConnection(deviceName);
			ServiceInstance si = sc.getServiceInstance();
			Folder rootFolder = si.getRootFolder();
			if(community.equals("HostSystem") || community.equals("Datastore")){
				HostSystem hostSystemRef = null;
				if(community.equals("HostSystem"))
				{
					hostSystemRef = (HostSystem)new InventoryNavigator(rootFolder).searchManagedEntity(community,entityName);
					rootFolderRef=hostSystemRef.getMOR();
				}
				if(community.equals("Datastore")){
					// A datastore is found through a host: dtshostName picks the HostSystem, its
					// datastore browser lists the datastores that host sees, and entityName is
					// matched against each DatastoreInfo name.
					hostSystemRef = (HostSystem)new InventoryNavigator(rootFolder).searchManagedEntity("HostSystem",dtshostName);
					HostDatastoreBrowser hostDatastoreRef = hostSystemRef.getDatastoreBrowser();
					Datastore[] ds = hostDatastoreRef.getDatastores();
					Datastore datastoreRef = null;
					// Returns on the first datastore whose name equals entityName exactly; if none
					// matches, the loop ends and the still-null reference is returned.
					for(int i=0;i<ds.length;i++){
						DatastoreInfo dsref=(DatastoreInfo)ds[i].getInfo();
						if(dsref.name.equals(entityName)){
							datastoreRef = ds[i];
							rootFolderRef=datastoreRef.getMOR();
							return rootFolderRef;
						}
					}
				}
			}
			else if(community.equals("VirtualMachine")){
				VirtualMachine virtualMachineRef = (VirtualMachine)new InventoryNavigator(rootFolder).searchManagedEntity(community,entityName);
				rootFolderRef=virtualMachineRef.getMOR();
			}
		}catch(Exception e){
            OpManagerLogger.printErr(1,"[vimonitor.exception] Error on getting root folder reference : "+deviceName, e);
        }
        
        return rootFolderRef;
    }


    /**
     * Returns the PerformanceManager reference from the cached ServiceContent, or null after
     * logging if it cannot be read.
     */
    public static ManagedObjectReference getPerfMgr(String deviceName){

        VMWareSessionHandler sessionMgr = VMWareSessionHandler.getInstance();
        ManagedObjectReference perfMgr = null;
        try{

            ServiceContent sc = sessionMgr.getServiceContent(deviceName);
            perfMgr = sc.perfManager;

        }catch(Exception e){
            OpManagerLogger.printErr(1,"[vimonitor.exception] Error on getting perf manager reference : "+deviceName, e);
        }

        return perfMgr;
    }


    /**
     * Supplies the PropertyCollector reference that getMORByName passes to retrieveProperties;
     * null on failure.
     */
    public static ManagedObjectReference getPropCollectorRef(String deviceName){

        VMWareSessionHandler sessionMgr = VMWareSessionHandler.getInstance();
        ManagedObjectReference pCollector = null;
        try{

            ServiceContent sc = sessionMgr.getServiceContent(deviceName);
            pCollector = sc.getPropertyCollector();

        }catch(Exception e){
            OpManagerLogger.printErr(1,"[vimonitor.exception] Error on getting properties collector reference : "+deviceName, e);
        }

        return pCollector;
    }

  
    /**
     * Fetches the properties that entityProps describes, through a TraversalSpecBuilder rooted at
     * the root folder, and keeps only objects whose name is in entityNames. The result is empty if
     * the VimPortType cannot be obtained or the collector returns null, and partial if an
     * exception interrupts the loop.
     */
    public static Map getMORByName(String deviceName,List entityNames,Map entityProps){

        Map result = new HashMap(10);

        VimPortType vimService = null;
        try{

            vimService = getVimService(deviceName);
        }catch(Exception e){
            OpManagerLogger.printErr(1,"[vimonitor.exception] could not connect device to get MOR : deviceName : "+deviceName, e);
            return result;
        }

        TraversalSpecBuilder tSpecBuilder = new TraversalSpecBuilder(entityProps);
        tSpecBuilder.setObjectRef(getRootFolderRef(deviceName));
        PropertyFilterSpec pfSpec = tSpecBuilder.constructPropFilterSpec();
        ManagedObjectReference propCollectorRef = getPropCollectorRef(deviceName);

        ObjectContent[] ocArray = null;
        try{

            ocArray = vimService.retrieveProperties(propCollectorRef, new PropertyFilterSpec[]{ pfSpec });

            if(ocArray == null){
                OpManagerLogger.printErr(1,"[vimonitor.exception] getMOR retrieve object content is null : device : "+deviceName+" : entityProps : "+entityProps, null);
                return result;
            }

            for(ObjectContent oc : ocArray){

                DynamicProperty[] propSetArray = oc.getPropSet();
                ManagedObjectReference mor = oc.obj;
                // An object with no returned properties is logged with its type and id and
                // skipped, so it never appears in the result.
                if(propSetArray == null){
                    String logAppend = null;
                    if(mor != null){
                        logAppend = " : MOR Type : "+mor.type+" : value : "+mor.val;
                    } 
                    OpManagerLogger.printErr(1,"[vimonitor.exception] getMOR retrieve dynamicproperty is null : device : "+deviceName+" : entityProps : "+entityProps+" : entityNames : "+entityNames+logAppend, null);
                }else{

                    Map objectProps = new HashMap(30);
                    String morName = null;
                    String objectType = mor.getType();
                    // Keys get the object's type as prefix: a VirtualMachine property summary.name
                    // is stored as virtualmachine.summary.name, the form getEntityUniqueKey and
                    // VMWareConstantsUtil read.
                    String entityName = objectType.toLowerCase()+".";

                    for(DynamicProperty propSet : propSetArray){

                        String propName = propSet.name;
                        Object val = propSet.val;
                        String propNameWithType = entityName+propName;
                        objectProps.put(propNameWithType, val);

                        // The name can come from name or summary.name, depending on what
                        // entityProps requested; if both are present, the later one in the
                        // property set wins.
                        if(propName.equals("name") || propName.equals("summary.name")){
                            morName = (String)val;
                        }
                    }

                    // Objects whose name was not requested are dropped; two objects with the same
                    // name leave only the last one in the result.
                    if(morName != null && entityNames.contains(morName)){

                        objectProps.put("MO_REFERENCE", mor);
                        result.put(morName, objectProps);
                    }
                }      
            }

        }catch(Exception e){
            OpManagerLogger.printErr(1,"[vimonitor.exception] Error in getMORByName : deviceName : "+deviceName+" : entityProps : "+entityProps, e);
        }

        return result;
    }


    // returns MOR id vs props map
    public static Map<String, Map> convertObjectContentAsMap(String deviceName, ObjectContent[] ocArray, Map deviceDBPropFilter){


        // Returns null, not an empty map, when ocArray is null; deviceDBPropFilter must be
        // non-null, and when it is empty every object with properties is kept.
        Map morIdVsProps = null;

        if(ocArray != null){

            morIdVsProps = new HashMap(30);
            // Taken once before the loop so every object in this batch carries the same time under
            // its type prefix plus collectiontime.
            long collectiontime=System.currentTimeMillis();

            for(ObjectContent oc : ocArray){

                DynamicProperty[] propSetArray = oc.getPropSet();
                ManagedObjectReference mor = oc.obj;
                if(propSetArray == null){
                    String logAppend = null;
                    if(mor != null){
                        logAppend = " : MOR Type : "+mor.type+" : value : "+mor.val;
                    }
                    OpManagerLogger.printErr(1,"[vimonitor.exception] Retrieved dynamicproperty is null : device : "+deviceName+logAppend, null);
                }else{


                    String morId = mor.val.trim();
                    String objectType = mor.getType();
                    Map<String, Object> objectProps = new HashMap<String, Object>();
                    objectProps.put("MO_REFERENCE", mor);
                    objectProps.put("MOR_ID", morId);
                    objectProps.put("ENTITY_TYPE", objectType);
                    String objectTypePrefix = objectType.toLowerCase() + ".";

                    for(DynamicProperty propSet : propSetArray){

                        String propName = propSet.name;
                        Object val = propSet.val;

						propName = objectTypePrefix+propName;
                        objectProps.put(propName, val);

                    }
					objectProps.put(objectTypePrefix+"collectiontime", new Timestamp(collectiontime));
                    if(deviceDBPropFilter.isEmpty()){
                        morIdVsProps.put(morId, objectProps);
                    }else{

                        // With a non-empty filter, an object is kept only if its identity key is a
                        // key of deviceDBPropFilter; a HostSystem with hardware uuid u1 and name
                        // esx1 gives u1:esx1.
                        String deviceKey = getEntityUniqueKey(objectType, objectProps);
                        if(deviceDBPropFilter.containsKey(deviceKey)){
                            morIdVsProps.put(morId, objectProps);
                        }
                    }
				}      
            }

            
        }

        return morIdVsProps;
    }


    /**
     * Builds the managed-object wrapper for mor on this connection and casts it; a reference that
     * is not a Datastore makes the cast throw ClassCastException.
     */
    public static Datastore createExactDSManagedEntity(ServerConnection sc, ManagedObjectReference mor){

        return (Datastore)MorUtil.createExactManagedObject(sc, mor);
	}

    /**
     * The result has the same length and order as mors, so an empty array gives an empty result.
     */
    public static Datastore[] createDSManagedEntities(ServerConnection sc, ManagedObjectReference[] mors){

        Datastore[] mes = new Datastore[mors.length];
        for(int i = 0; i < mors.length; i++){
            mes[i] = createExactDSManagedEntity(sc, mors[i]);
        }
        return mes;
    }


    public static VimPortType getVimService(String deviceName) throws Exception{

        VMWareSessionHandler sessionMgr = VMWareSessionHandler.getInstance();
        VimPortType vimService = sessionMgr.getVimService(deviceName);
        return vimService;
    }


    /**
     * Tells whether the device is a vCenter server by comparing the AboutInfo productLineId with
     * vpx, case-insensitively. When no ServiceContent is held yet, getVimService is called and the
     * lookup repeated; if it is still null, reading about throws NullPointerException. A missing
     * AboutInfo gives false.
     */
    public static boolean isVirtualCenter(String deviceName) throws Exception{

        VMWareSessionHandler sessionMgr = VMWareSessionHandler.getInstance();
        ServiceContent sc = sessionMgr.getServiceContent(deviceName);
        if(sc == null){

            getVimService(deviceName);
            sc = sessionMgr.getServiceContent(deviceName);
        }

        AboutInfo deviceInfo = sc.about;

        //productLineId = "vpx"
        if(deviceInfo != null && "vpx".equalsIgnoreCase(deviceInfo.productLineId)){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }


    /**
     * Each part is taken from the prefixed vSphere key first, then from a database-style key, else
     * -1. HostSystem gives uuid:name and VirtualMachine gives uuid:instanceUuid; a VM with only
     * VM_UUID v1 gives v1:-1. Datastore gives just its name, and any other type or a null map
     * gives null.
     */
    public static String getEntityUniqueKey(String entityType, Map deviceProp){

        String key = null;

        if(deviceProp == null){
            return key;
        }

        String noKey = "-1";
        if("HostSystem".equals(entityType)){

            if(deviceProp.containsKey("hostsystem.summary.hardware.uuid")){
                key = (String)deviceProp.get("hostsystem.summary.hardware.uuid"); 
            }else if(deviceProp.containsKey("VHOST_UUID")){
                key = (String)deviceProp.get("VHOST_UUID");
            }else{
                key = noKey;
            }

            if(deviceProp.containsKey("hostsystem.name")){
                key = key +":"+ (String)deviceProp.get("hostsystem.name");
            }else if(deviceProp.containsKey("VHOST_NAME")){
                key = key +":"+ (String)deviceProp.get("VHOST_NAME");
            }else{
                key = key +":"+ noKey;
            }

        }else if("VirtualMachine".equals(entityType)){

            if(deviceProp.containsKey("virtualmachine.summary.config.uuid")){
                key = (String)deviceProp.get("virtualmachine.summary.config.uuid"); 
            }else if(deviceProp.containsKey("VM_UUID")){
                key = (String)deviceProp.get("VM_UUID");
            }else{
                key = noKey;
            } 

            if(deviceProp.containsKey("virtualmachine.summary.config.instanceUuid")){
                key = key +":"+ (String)deviceProp.get("virtualmachine.summary.config.instanceUuid");
            }else if(deviceProp.containsKey("INSTANCE_UUID")){
                key = key +":"+ (String)deviceProp.get("INSTANCE_UUID");
            }else{
                key = key +":"+ noKey;
            } 

        }else if("Datastore".equals(entityType)){

            if(deviceProp.containsKey("datastore.summary.name")){
                key = (String)deviceProp.get("datastore.summary.name"); 
            }else if(deviceProp.containsKey("ENTITY_NAME")){
                key = (String)deviceProp.get("ENTITY_NAME");
            }else{
                key = noKey;
            } 

            // Side effect for datastores: when both VHOST_ID and ENTITY_ID are present, the
            // caller's map gets a HOST_VS_DS map, created on first use, recording that host id to
            // datastore id pair. Both values must be Long, or the casts throw.
            if(deviceProp.containsKey("VHOST_ID") && deviceProp.containsKey("ENTITY_ID")){

                Long hostId = (Long)deviceProp.get("VHOST_ID");
                Long datastoreId = (Long)deviceProp.get("ENTITY_ID");
                Map hostVsDsId = (Map)deviceProp.get("HOST_VS_DS");
                if(hostVsDsId == null){
                    hostVsDsId = new HashMap();
                    deviceProp.put("HOST_VS_DS", hostVsDsId);
                }
                hostVsDsId.put(hostId, datastoreId);

            }
        }
        return key;
    }
}
