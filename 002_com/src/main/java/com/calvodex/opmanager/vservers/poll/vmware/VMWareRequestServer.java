/*
 * Polls VMware VI servers (hosts or vCenter) over the vim25 web service: it fetches entity
 * properties through the property collector, turns them into template objects, and gathers
 * performance counters for monitored entities. Discovery goes through sendSyncRequest. It tries
 * one full property retrieval first; when that returns nothing it falls back to retryRequest,
 * which counts hosts, VMs and datastores and then fetches the property list in slices. Performance
 * and status polls are queued as VIWebServiceRequest tasks on two static thread pools, shared by
 * every instance and created once when the class loads. The worker methods
 * getPerformanceStatistics and testVIDeviceWEBServiceStatus fetch a counter table and build
 * PerfQuerySpecs against the server's current time.
 */
package com.calvodex.opmanager.vservers.poll.vmware;

import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.opmanager.vservers.poll.threadpool.VMMonitorThreadFactory;
import com.calvodex.opmanager.vservers.poll.threadpool.VMMonitorThreadPoolExecutor;
import com.calvodex.opmanager.vservers.templates.DatastoreTemplate;
import com.calvodex.opmanager.vservers.templates.DefaultTemplateObject;
import com.calvodex.opmanager.vservers.templates.HostSystemTemplate;
import com.calvodex.opmanager.vservers.templates.VCenterTemplate;
import com.calvodex.opmanager.vservers.templates.VMTemplate;
import com.calvodex.opmanager.vservers.util.VICounterInfo;
import com.calvodex.opmanager.vservers.util.VMMonitorUtil;
import com.calvodex.opmanager.vservers.vmware.DiscoveryStatusHolder;
import com.calvodex.opmanager.vservers.vmware.TraversalSpecBuilder;
import com.calvodex.opmanager.vservers.vmware.VMWareAPIUtil;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ArrayOfPerfCounterInfo;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricIntSeries;
import com.vmware.vim25.PerfMetricSeries;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.PerfSampleInfo;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Only the no-argument sendSyncRequest uses instance state, so setTargetDevice and setObjectProps
 * must be called before it; every other entry point is static and takes the device name as a
 * parameter.
 */
public class VMWareRequestServer {

  /**
   * Status codes returned by getServerStatus and testVIDeviceWEBServiceStatus; the code shown
   * returns only CONNECTION_ALIVE and CONNECTION_FAILED.
   */
  public static final int CONNECTION_ALIVE = 0;
  public static final int CONNECTION_FAILED = 1;
  public static final int CONNECTION_TIMEOUT = 2;
  private String deviceName = null;
  /**
   * Maps entity type (such as "HostSystem") to the list of property paths to fetch; replaced
   * wholesale by setObjectProps, not merged.
   */
  private Map templateVsVMWareProps = new HashMap(29);
  /**
   * Pool for perf requests, fed by sendAsyncPerfRequest and inspected by
   * getCurrentRequestQueueSize and removeQueuedRequest; static, so all instances and devices share
   * it.
   */
  private static ThreadPoolExecutor poolExecutor = null;
  private static final int CORE_THREAD_COUNT = 8;
  private static final int MAX_THREAD_COUNT = 10;
  /**
   * Capacity of the perf pool's queue; public and static, and read once by initialize when the
   * queue is built, so changing it later does not resize an existing queue.
   */
  public static int controllableRunnableSize = 800;
  /**
   * Separate smaller pool for requests sent through sendAsyncSPollRequest, so they do not wait
   * behind the perf queue.
   */
  private static ThreadPoolExecutor spollPoolExecutor = null;

  static {
    // Runs at class load so both executors exist before any request is submitted.
    initialize();
  }

  /**
   * Builds both executors; calling it again creates new executors and queues in place of the old
   * ones.
   */
  public static void initialize() {
    String default_queuesize = System.getProperty("vimonitor.webservicerequest_queuesize");
    int default_queueSizeInt = IPSLAUtil.getInt(default_queuesize);
    // A missing or non-positive value from the system property keeps the default of 800 queued
    // requests.
    if (default_queueSizeInt > 0) {
      controllableRunnableSize = default_queueSizeInt;
    }
    // Fair bounded queue, so blocked producers are served in arrival order; once it is full and
    // the pool cannot take more, execute rejects the task and the send methods log it.
    ArrayBlockingQueue queue = new ArrayBlockingQueue(controllableRunnableSize, true);
    // 8 core and 10 maximum threads; threads above the core count die after 900 seconds idle.
    poolExecutor = new VMMonitorThreadPoolExecutor(CORE_THREAD_COUNT, MAX_THREAD_COUNT, 900L, TimeUnit.SECONDS, queue);
    VMMonitorThreadFactory threadFactory = new VMMonitorThreadFactory("vmMonPollThread");
    poolExecutor.setThreadFactory(threadFactory);
    // The second pool has fixed sizes: 2 core threads, 4 maximum, and a queue of 150 that no
    // property can change.
    int SPOLL_CORETHREAD_COUNT = 2;
    int SPOLL_MAXTHREAD_COUNT = 4;
    int spollQueuesize = 150;
    ArrayBlockingQueue spollQueue = new ArrayBlockingQueue(spollQueuesize, true);
    spollPoolExecutor = new VMMonitorThreadPoolExecutor(SPOLL_CORETHREAD_COUNT, SPOLL_MAXTHREAD_COUNT, 900L, TimeUnit.SECONDS, spollQueue);
    VMMonitorThreadFactory spollThreadFactory = new VMMonitorThreadFactory("vmMonSPollThread");
    spollPoolExecutor.setThreadFactory(spollThreadFactory);
  }


  /**
   * Set the Target VIServer Device
   *
   * @param host -- Host Name
   */
  public void setTargetDevice(String host) {
    deviceName = host;
  }

  public void setObjectProps(Map vmwareProps) {
    templateVsVMWareProps = vmwareProps;
  }

  /**
   * When Manager Server is being shutDown, cleanUp the share resources forcefully...
   */
  public static void cleanUpResources() {
    // Each pool is shut down in its own try block, so a failure on the first still lets the second
    // shut down.
    try {
      poolExecutor.shutdown();
      // shutdown alone would still run queued tasks; clearing the queue afterwards drops pending
      // requests so that only tasks already running finish.
      poolExecutor.getQueue().clear();
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      spollPoolExecutor.shutdown();
      spollPoolExecutor.getQueue().clear();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * @param devResponse --> Entity Properties
   * @return --> MOR Reference Count for Entity Key ==> [PARAM-1 entityPropKey : entityKey dat exist in devResponse]
   */
  private static int getMOReferenceCount(String entityPropKey, Map devResponse) {
    // Returns the length of the MOR array stored under entityPropKey, for example 3 when
    // "hostsystem.vm" holds three VM references; returns 0 when the key is absent.
    int morArrCount = 0;
    ArrayOfManagedObjectReference morArrObj = (ArrayOfManagedObjectReference) devResponse.get(entityPropKey);
    if (morArrObj != null) {
      ManagedObjectReference morArr[] = morArrObj.getManagedObjectReference();
      // A wrapper holding a null array is logged and counted as zero rather than dereferenced.
      if (morArr == null) {
        OpManagerLogger.printLog(1, "[vimonitor.info] ManagedObjectReference is null for the entityKey : " + entityPropKey + " Entity Props contains :: " + devResponse);
        return morArrCount; //Return 0 - may be rare case(wont occur) ; To handle null pointer exception
      }
      morArrCount = morArr.length;
    }
    return morArrCount;
  }


  private static int getVMCount(Map vmProps) {
    // The key is the lowercase type plus the property name, the form in which the host's vm
    // property appears in the converted property map.
    String vmEntityKey = "hostsystem.vm";
    return getMOReferenceCount(vmEntityKey, vmProps);
  }


  private static int getDatastoreCount(Map dsProps) {
    // Counts the datastores listed on one host; summed across hosts by sendMetaRequest, so a
    // datastore mounted on two hosts is counted twice.
    String vmEntityKey = "hostsystem.datastore";
    return getMOReferenceCount(vmEntityKey, dsProps);
  }


  /**
   * @param devName --> Target VIServer Device
   * @return --> Map.class ==> [ entityName (Type): entityCount ]
   */
  public static Map sendMetaRequest(String devName) {
    // Builds a one-type request (HostSystem with name, vm and datastore) and returns per-type
    // counts that retryRequest uses to size its slices; returns null when no hosts come back.
    List hostSystemProps = new ArrayList(10);
    hostSystemProps.add("name");
    hostSystemProps.add("vm");
    hostSystemProps.add("datastore");
    Map metaRequestDetails = new HashMap();
    metaRequestDetails.put("HostSystem", hostSystemProps); //Send the host system data alone...
    ObjectContent[] oc = retrievePropsFromDevice(devName, metaRequestDetails);
    // An empty map is passed as the third argument, the slot where getPerformanceStatistics passes
    // its deviceDBProp map.
    Map morIdVsProps = VMWareAPIUtil.convertObjectContentAsMap(devName, oc, Collections.EMPTY_MAP);
    Map result = null;
    if ((morIdVsProps == null) || morIdVsProps.isEmpty()) {
      return result;
    }
    // Every entry in the converted map is one host, so the map size is the host count.
    int hostCount = morIdVsProps.size();
    int vmCount = 0;
    int datastoreCount = 0;
    // Sums VM and datastore counts over all hosts; for example, two hosts with 4 and 6 VMs give
    // VirtualMachine = 10.
    for (Iterator iter = morIdVsProps.values().iterator(); iter.hasNext();) {
      Map metaResponse = (Map) iter.next();
      if (metaResponse == null) {
        continue;
      }
      result = new HashMap();
      vmCount += getVMCount(metaResponse);
      datastoreCount += getDatastoreCount(metaResponse);
    }
    // These keys match the entity type names in the caller's typeVsProps, so retryRequest can look
    // up metaResult.get(entityType) directly.
    result.put("HostSystem", hostCount);
    result.put("VirtualMachine", vmCount);
    result.put("Datastore", datastoreCount);
    OpManagerLogger.printLog(1, "[vimonitor.info] MetaRequest responce for device : " + devName + " : details : " + result);
    return result;
  }


  /**
   * @param devName --> Target VIServer Device Name
   * @param typeVsProps --> Entity Types Vs Entity Property List
   */
  public static Map<String, Map> retryRequest(String devName, Map typeVsProps) {
    OpManagerLogger.printLog(4, "[vimonitor.info] discovery retry request initiated for device -> " + devName);
    Map<String, Map> morIdVsProp = Collections.EMPTY_MAP;
    // The meta request gives the entity counts needed to estimate request size; without it no
    // split can be computed, and the empty map makes sendSyncRequest return an empty list.
    Map<String, Object> metaResult = sendMetaRequest(devName);
    if (metaResult == null) {
      OpManagerLogger.printErr(1, "[vimonitor.exception] discovery retry request failed while sending meta request for device -> " + devName, null);
      return morIdVsProp;
    }
    morIdVsProp = new HashMap();
    // Target of about 600 entity-property pairs per retrieveProperties call.
    int MAX_METRICCOUNT_PERREQ = 600;
    for (Iterator propsIterator = typeVsProps.keySet().iterator(); propsIterator.hasNext();) {
      String entityType = (String) propsIterator.next();
      List propsToSend = (List) typeVsProps.get(entityType);
      int metricsCount = propsToSend.size();
      int entityCount = (Integer) metaResult.get(entityType);
      // Split the property list so that each request carries about MAX_METRICCOUNT_PERREQ metrics
      int totalMetricsTobeSent = entityCount * metricsCount;
      // Example: 50 entities × 30 properties = 1500 pairs; 1500 / 600 = 2, so splitInterval = 30 /
      // 2 = 15 and the list goes out as two requests of 15 properties each.
      int reduceTotalSizeInto = totalMetricsTobeSent / MAX_METRICCOUNT_PERREQ;
      int splitInterval = 0;
      if (reduceTotalSizeInto > 0) {
        splitInterval = metricsCount / reduceTotalSizeInto;
      }
      // Totals under 600 give reduceTotalSizeInto = 0 and splitInterval stays 0, so the whole list
      // is sent in one request; the same happens whenever integer division yields 0.
      if (splitInterval <= 0) {
        splitInterval = metricsCount;
      } else if (splitInterval < 2) {
        OpManagerLogger.printErr(1, "[vimonitor.exception] discovery retry request could not be completed due to huge request size. Total metricount >> " + totalMetricsTobeSent + " : device : " + devName, null);
        return Collections.EMPTY_MAP;//TO DO need to be handled
      }
      // Results for all entity types go into the same morIdVsProp map, so properties of different
      // types accumulate across loop iterations.
      try {
        splitAndSendRequests(devName, entityType, propsToSend, splitInterval, morIdVsProp);
      } catch (Exception e) {
        OpManagerLogger.printErr(1, "[vimonitor.exception] Retry request failed for device : " + devName + " : prop send : " + propsToSend + " : type : " + entityType, e);
        return Collections.EMPTY_MAP;// To do need to be handled
      }
    }
    return morIdVsProp;
  }


  /**
   * @param deviceName --> Target VIServer device
   * @param entityType --> Type of the Entity
   * @param entityPropsList --> List containing entity properties
   * @param interval --> Number of properties sent per request
   * @return --> Map containing MOR id as Key and Properties as value
   */
  public static Map splitAndSendRequests(String deviceName, String entityType, List entityPropsList, int interval, Map<String, Map> morIdVsProp) throws Exception {
    // Sends entityPropsList in consecutive slices of interval properties, one retrieveProperties
    // call per slice, and merges every reply into morIdVsProp keyed by MOR id; the first slice
    // that returns null aborts everything with an exception.
    OpManagerLogger.printLog(1, "[vimonitor.info] discovery retry request info :: split interval ==> " + interval + " : props sent : " + entityPropsList + " : type : " + entityType + " : device : " + deviceName);
    int listSize = entityPropsList.size();
    //To do 1) Initializing map will avoid rehashes so startCapacity may be calculated
    //To do 2) Enumeration perf vs Iterator....[Vector]
    //To do 3) Remove the redundant props being send ==> hostsystem.?? [red1, red2, red3...]
    if (morIdVsProp == null) {
      morIdVsProp = new HashMap();//NO I18N
    }
    // Example: 7 properties with interval 3 give the slices [0,3), [3,6) and [6,7).
    for (int i = 0; i < listSize; i += interval) {
      int limit = i + interval;
      if (limit >= listSize) { //It is possible to have the splitInterval more than the final ending
        limit = listSize;
      }
      List splitProps = new ArrayList(interval);
      for (int counter = i; counter < limit; counter++) {
        splitProps.add(entityPropsList.get(counter));
      }
      Map requestProps = new HashMap();
      requestProps.put(entityType, splitProps);
      // Each slice is its own request for the single entity type, so each reply holds only that
      // slice's properties for every matching entity.
      ObjectContent[] oc = retrievePropsFromDevice(deviceName, requestProps);
      Map<String, Map> entityProps = VMWareAPIUtil.convertObjectContentAsMap(deviceName, oc, Collections.EMPTY_MAP);
      // Any failed slice throws instead of returning a partial map; retryRequest catches the
      // exception and returns an empty map.
      if (entityProps == null) {
        OpManagerLogger.printErr(1, "[vimonitor.exception] Retry request failed :: total size - " + listSize + " :: current iteration - " + i + ":: interval - " + interval + " : device : " + deviceName + " : props : " + requestProps, null);
        throw new Exception("Error: vimonitor retry request failed.");
      }
      // The first slice stores each entity's property map as is; later slices add their properties
      // into that same map, so each MOR id ends with the union of all slices.
      for (Iterator iter = entityProps.keySet().iterator(); iter.hasNext();) {
        String morId = (String) iter.next();
        Map prop = entityProps.get(morId);
        Map deviceProp = morIdVsProp.get(morId);
        if (deviceProp == null) {
          morIdVsProp.put(morId, prop);
        } else {
          deviceProp.putAll(prop);
        }
      }
    }
    return morIdVsProp;
  }


  /**
   * @param devName -- > Device/Host Name
   * @param templateTypeVsProps ---> Template Types Vs Properties
   * @return --> host response in vmware supported format
   */
  public static ObjectContent[] retrievePropsFromDevice(String devName, Map templateTypeVsProps) {
    // Builds a property filter that traverses from the device's root folder and collects the
    // requested properties for each listed type.
    TraversalSpecBuilder tSpecBuilder = new TraversalSpecBuilder(templateTypeVsProps);
    tSpecBuilder.setObjectRef(VMWareAPIUtil.getRootFolderRef(devName));//ROOT FOLDER REF;
    PropertyFilterSpec pfSpec = tSpecBuilder.constructPropFilterSpec();
    ManagedObjectReference propCollectorRef = VMWareAPIUtil.getPropCollectorRef(devName);
    ObjectContent[] oc = null;
    try {
      // Any exception from getting the session or from the call leaves oc null, and callers treat
      // null as failure; sendSyncRequest reacts by retrying in slices.
      VimPortType service = VMWareSessionHandler.getInstance().getVimService(devName);
      oc = service.retrieveProperties(propCollectorRef, new PropertyFilterSpec[]{pfSpec});
    } catch (IOException e) {
      if (e instanceof SocketTimeoutException) {
        OpManagerLogger.printErr(1, "[vimonitor.exception] Timeout occurred while retrieving properties for --> " + devName, e);
      }
    } catch (Exception e) {
      OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured on retrieving properties from device : " + devName + " : props : " + templateTypeVsProps, e);
    }
    return oc;
  }


  /**
   * Same retrieval as the two-argument form, but the traversal starts at the MOR that
   * getMORReference resolves from community, entityName and vhostName rather than at the root
   * folder; getPerformanceStatistics uses it for vCenter devices.
   */
  public static ObjectContent[] retrievePropsFromDevice(String devName, Map templateTypeVsProps, String community, String entityName, String vhostName) {
    TraversalSpecBuilder tSpecBuilder = new TraversalSpecBuilder(templateTypeVsProps);
    tSpecBuilder.setObjectRef(VMWareAPIUtil.getMORReference(devName, community, entityName, vhostName));
    PropertyFilterSpec pfSpec = tSpecBuilder.constructPropFilterSpec();
    ManagedObjectReference propCollectorRef = VMWareAPIUtil.getPropCollectorRef(devName);
    ObjectContent[] oc = null;
    try {
      VimPortType service = VMWareSessionHandler.getInstance().getVimService(devName);
      oc = service.retrieveProperties(propCollectorRef, new PropertyFilterSpec[]{pfSpec});
    } catch (IOException e) {
      if (e instanceof SocketTimeoutException) {
        OpManagerLogger.printErr(1, "[vimonitor.exception] Timeout occurred while retrieving properties for --> " + devName, e);
      }
    } catch (Exception e) {
      OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured on retrieving properties from device : " + devName + " : props : " + templateTypeVsProps, e);
    }
    return oc;
  }


  /**
   * The Below Method sends the Synchronous request to the Vim WebServer....
   *
   * @throws java.lang.Exception
   */
  public List<DefaultTemplateObject> sendSyncRequest() throws Exception {
    // Uses the fields set by setTargetDevice and setObjectProps; if they were never set,
    // deviceName is null and the props map is the empty one created at construction.
    return sendSyncRequest(deviceName, templateVsVMWareProps);
  }


  /**
   * @param devName -- > Host Name
   * @param templateTypeVsProps --> Entity Type and Entity Props Map
   * @return --> containing DefaultTemplateObject
   * @throws java.lang.Exception
   */
  public static List<DefaultTemplateObject> sendSyncRequest(String devName, Map templateTypeVsProps) throws Exception {
    // Tries the whole request in one call first; only a null reply, meaning the call failed,
    // triggers the slower sliced retry.
    ObjectContent[] oc = retrievePropsFromDevice(devName, templateTypeVsProps);
    Map<String, Map> morIdVsProp = Collections.EMPTY_MAP;
    if (oc == null) {
      morIdVsProp = retryRequest(devName, templateTypeVsProps);
    } else {
      morIdVsProp = VMWareAPIUtil.convertObjectContentAsMap(devName, oc, Collections.EMPTY_MAP);
    }

    // Both the retry and the conversion path can yield an empty map; either way no templates are
    // built and an empty immutable list is returned.
    if (morIdVsProp.isEmpty()) {
      return Collections.EMPTY_LIST;
    }

    String targetDeviceType = null;
    boolean isVcenter = Boolean.FALSE;
    // For a vCenter every template is tagged with target type "vCenter", and a vCenter template is
    // added; for a plain host, type "HostSystem".
    if (VMWareAPIUtil.isVirtualCenter(devName)) {
      isVcenter = Boolean.TRUE;
      targetDeviceType = "vCenter";
    } else {
      targetDeviceType = "HostSystem";
    }
    // perfData is false here, so the number of hosts and VMs found is recorded as the device's
    // child count in DiscoveryStatusHolder.
    List templateObjList = createTemplateObject(devName, targetDeviceType, morIdVsProp, Boolean.FALSE);
    if (isVcenter) {
      // Adds a "vCenter" entry to morIdVsProp and appends a template built from it to
      // templateObjList.
      addVirtualCenterTemplate(devName, templateObjList, morIdVsProp);
    }
    return templateObjList;
  }


  /**
   * @param targetDeviceName
   * @param targetDeviceType
   * @return template objects for the host, datastore and virtual machine entries
   */
  private static List createTemplateObject(String targetDeviceName, String targetDeviceType, Map<String, Map> deviceRawProp, boolean perfData) {
    // Builds one template per host, datastore or VM entry, choosing the class from the entry's
    // ENTITY_TYPE property; entries of any other type are skipped.
    if ((deviceRawProp == null) || deviceRawProp.isEmpty()) {
      return Collections.EMPTY_LIST;
    }
    // Counts hosts and VMs only; datastores are not counted as children.
    int childCount = 0;
    List templateList = new ArrayList(deviceRawProp.size());
    for (String morId : deviceRawProp.keySet()) {
      Map deviceProp = deviceRawProp.get(morId);
      String templateType = (String) deviceProp.get("ENTITY_TYPE");
      DefaultTemplateObject templateObj = null;
      Map deviceParsedProp = new HashMap();
      if ("HostSystem".equals(templateType)) {
        // Each template receives its own MOR id, the full raw map for every entity, and a new
        // empty map for its parsed values.
        templateObj = new HostSystemTemplate(morId, deviceRawProp, deviceParsedProp);
        childCount++;
      } else if ("Datastore".equals(templateType)) {
        templateObj = new DatastoreTemplate(morId, deviceRawProp, deviceParsedProp);
      } else if ("VirtualMachine".equals(templateType)) {
        templateObj = new VMTemplate(morId, deviceRawProp, deviceParsedProp);
        childCount++;
      }
      if (templateObj == null) {
        continue;
      }
      templateObj.setTargetDeviceName(targetDeviceName);//Wont be used in Datastores- should be a host Name
      templateObj.setTargetDeviceType(targetDeviceType);
      templateList.add(templateObj);
    }
    // Only discovery (perfData false) updates the child count; perf polls pass true and leave it
    // alone.
    if (!perfData) {
      DiscoveryStatusHolder.getInstance().setNoOfChildren(targetDeviceName, childCount);
    }
    return templateList;
  }


  /**
   * Adds a raw entry under the fixed key "vCenter" holding the service content's about info, then
   * appends a VCenterTemplate built from it; this mutates both the caller's raw map and its list.
   */
  private static void addVirtualCenterTemplate(String deviceName, List templateList, Map deviceRawProp) {
    Map vCenterParsed = new HashMap();
    Map deviceProp = new HashMap(5);
    // A session must already exist for the device, because sc.about is read without a null check.
    ServiceContent sc = VMWareSessionHandler.getInstance().getServiceContent(deviceName);
    deviceProp.put("content.about", sc.about);
    deviceRawProp.put("vCenter", deviceProp);
    Map deviceParsedProp = new HashMap();
    DefaultTemplateObject vCenterTemplate = new VCenterTemplate("vCenter", deviceRawProp, deviceParsedProp);
    vCenterTemplate.setTargetDeviceName(deviceName);
    vCenterTemplate.setTargetDeviceType("vCenter");
    if (templateList == null) {
      templateList = new ArrayList();
    }
    templateList.add(vCenterTemplate);
  }


  /**
   * Adds the identity properties that templates and perf merging rely on, changing the caller's
   * lists in place; only entityTypeVsProp and agentVersion are read.
   */
  private static void updateMORNameProp(Map<String, List> entityTypeVsProp, Map<String, List> entityTypeVsPerfProp, List entityNameList, Map<String, String> entityNameVsType, String agentVersion) {
    // When only perf props are requested, adds an empty property list for each perf type, so the
    // property call still returns those entities and their MO references.
    if (entityTypeVsProp.isEmpty() && !entityTypeVsPerfProp.isEmpty()) {//Since perf call fails if records empty
      for (String entityType : entityTypeVsPerfProp.keySet()) {
        entityTypeVsProp.put(entityType, new ArrayList(5));
      }
    }
    // VMs always get name and summary.config.uuid; summary.config.instanceUuid is added only when
    // the agent version, as converted by getHostVersionAsLong, is at least 4000000000.
    if (entityTypeVsProp.containsKey("VirtualMachine")) {
      List vmPropList = entityTypeVsProp.get("VirtualMachine");
      if (!vmPropList.contains("name")) {
        vmPropList.add("name");
      }
      if (!vmPropList.contains("summary.config.uuid")) {
        vmPropList.add("summary.config.uuid");
      }
      if ((VMMonitorUtil.getHostVersionAsLong(agentVersion) >= 4000000000L) && !vmPropList.contains("summary.config.instanceUuid")) {
        vmPropList.add("summary.config.instanceUuid");
      }
    }
    // Hosts always get name, summary.hardware.uuid and datastore.
    if (entityTypeVsProp.containsKey("HostSystem")) {
      List hostPropList = entityTypeVsProp.get("HostSystem");
      if (!hostPropList.contains("name")) {
        hostPropList.add("name");
      }
      if (!hostPropList.contains("summary.hardware.uuid")) {
        hostPropList.add("summary.hardware.uuid");
      }
      if (!hostPropList.contains("datastore")) {
        hostPropList.add("datastore");
      }
    }
    // Datastores always get host.
    if (entityTypeVsProp.containsKey("Datastore")) {
      List dsPropList = entityTypeVsProp.get("Datastore");
      if (!dsPropList.contains("host")) {
        dsPropList.add("host");
      }
    }
  }


  /**
   * Below Method schedules Perf Request
   *
   * @param request
   */
  public static void sendAsyncPerfRequest(VIWebServiceRequest request) {
    // Queues the request on the shared perf pool; a full queue raises RejectedExecutionException,
    // which is logged here, and the request is dropped rather than retried.
    try {
      poolExecutor.execute(request);
    } catch (java.util.concurrent.RejectedExecutionException re) {
      OpManagerLogger.printErr(1, "[vimonitor.exception] Request to status poll rejected for " + request.getTargetDevice() + " Reason: Long queue", re);
    } catch (Exception e) {
      OpManagerLogger.printErr(1, "[vimonitor.exception] Request to status poll rejected for " + request.getTargetDevice(), e);
    }
  }


  /**
   * Same as sendAsyncPerfRequest but on the smaller second pool with its queue of 150.
   */
  public static void sendAsyncSPollRequest(VIWebServiceRequest request) {
    try {
      spollPoolExecutor.execute(request);
    } catch (java.util.concurrent.RejectedExecutionException re) {
      OpManagerLogger.printErr(1, "[vimonitor.exception] Request to poll rejected for " + request.getTargetDevice() + " Reason: Long status poll queue", re);
    } catch (Exception e) {
      OpManagerLogger.printErr(1, "[vimonitor.exception] Request to poll rejected for " + request.getTargetDevice(), e);
    }
  }


  /**
   * @return - The Size of the Pending Request Queue
   */
  public static int getCurrentRequestQueueSize() {
    // Counts only queued, not running, requests on the perf pool.
    BlockingQueue requestQueue = poolExecutor.getQueue();
    int size = requestQueue.size();
    return size;
  }

  /**
   * @param deviceName -- Device For which the Queued Request has To Be Removed.
   */
  public static boolean removeQueuedRequest(String deviceName) {
    boolean result = false;
    BlockingQueue requestQueue = poolExecutor.getQueue();
    // Works on a snapshot of the queue, so entries taken by workers meanwhile are skipped, and
    // requests already running are never cancelled.
    Object objArr[] = requestQueue.toArray();
    int len = objArr.length;
    String targetDevName;
    // Every queue entry is cast to VIWebServiceRequest; all matching requests are removed, and
    // result reports only whether the last match was removed, false when none match.
    for (int i = 0; i < len; i++) {
      targetDevName = ((VIWebServiceRequest) objArr[i]).getTargetDevice();
      if (targetDevName.equals(deviceName)) {
        result = requestQueue.remove(objArr[i]);
      }
    }
    return result;
  }


  /**
   * @param statusRequest -> Request Object.
   * @return -- CONNECTION_ALIVE if a VimService could be obtained, else CONNECTION_FAILED
   */
  public static int getServerStatus(VIStatusPollRequest statusRequest) {
    String deviceName = statusRequest.getTargetDevice();
    Object vimService = null;
    try {
      vimService = VMWareSessionHandler.getInstance().getVimService(deviceName);
    } catch (Exception credEx) {
      OpManagerLogger.printErr(1, "[vimonitor.exception] Exception occured while polling status for device : " + deviceName, credEx);
    }
    // Status here means only that a VimService could be obtained; no call is made to the server
    // beyond what getVimService does.
    return ((vimService != null)) ? CONNECTION_ALIVE : CONNECTION_FAILED;
  }

  /**
   * Gets Perf Stastistics...of each Device Type
   */
  public static List getPerformanceStatistics(VIServicePerfRequest request) {
    // Collects properties and perf counters for the request's entities and returns them as
    // templates; any failure returns an empty immutable list or the templates built so far, never
    // throws.
    List templateObjList = Collections.EMPTY_LIST;
    String devName = request.getTargetDevice();
    VimPortType vimService = null;
    String targetDeviceType = null;
    try {
      vimService = VMWareSessionHandler.getInstance().getVimService(devName);
      if (vimService == null) {
        OpManagerLogger.printErr(1, "[vimonitor.exception] Problem in collecting perfStatistics for device : " + devName + " :: Root cause - could not connect host.", null);
        return templateObjList;
      }
      if (VMWareAPIUtil.isVirtualCenter(devName)) {
        targetDeviceType = "vCenter";
      } else {
        targetDeviceType = "HostSystem";
      }
    } catch (Exception ex) {
      OpManagerLogger.printErr(1, "[vimonitor.exception] Perf collection - Exception occured while getting VIMService for device : " + devName, ex);
      return templateObjList;
    }
    VIPollEntityInfo entityInfo = request.getVIEntityInfo();
    List<String> entityNameList = entityInfo.getAllEntityNames();
    Map<String, String> entityNameVsType = entityInfo.getEntityTypeInfo();
    Map<String, List> entityTypeVsProp = entityInfo.getEntityPropsByType();
    Map<String, List> entityTypeVsPerfProp = entityInfo.getPerfPropsByType();
    Map deviceDBProp = request.getDeviceDBProp();
    // Must run before the retrieval loop, because it adds the properties and types that make the
    // server return every entity with its MO reference.
    updateMORNameProp(entityTypeVsProp, entityTypeVsPerfProp, entityNameList, entityNameVsType, request.getAgentVersion());
    Map<String, Map> morIdVsProps = new HashMap();
    Map<String, Map> morIdVsProps_temp = new HashMap();
    ObjectContent[] oc = null;
    // entityNameVsType maps entity name to entity type, named community here; one retrieval is
    // made per entity and all results are merged.
    for (Map.Entry<String, String> entry : entityNameVsType.entrySet()) {
      String entityName = entry.getKey();
      String community = entry.getValue();
      String vhostName = null;
      // Datastores are located under a host, so their VHOST_NAME is read from the device's DB
      // properties; deviceDBProp must therefore contain an entry for every datastore name.
      if (community.equals("Datastore")) {
        vhostName = (String) ((Map) deviceDBProp.get(entityName)).get("VHOST_NAME");
      }
      // vCenter queries are scoped to each entity's own MOR; a plain host repeats the full
      // root-folder query for every entity, and the merge by MOR id absorbs the duplicates.
      if (targetDeviceType.equals("vCenter")) {
        oc = retrievePropsFromDevice(devName, entityTypeVsProp, community, entityName, vhostName);
      } else if (targetDeviceType.equals("HostSystem")) {
        oc = retrievePropsFromDevice(devName, entityTypeVsProp);
      }
      // deviceDBProp is passed to the conversion, unlike the discovery paths, which pass an empty
      // map.
      morIdVsProps_temp = VMWareAPIUtil.convertObjectContentAsMap(devName, oc, deviceDBProp);
      if (morIdVsProps_temp != null) {
        morIdVsProps.putAll(morIdVsProps_temp);
      }
    }
    // Entities were asked for but none were found; returns the empty list before any perf work.
    if ((entityNameList.size() > 0) && morIdVsProps.isEmpty()) {
      OpManagerLogger.printErr(1, "[vimonitor.exception] Problem in collecting perfStatistics for  " + entityNameList + " :: Host - " + devName + " :: Root cause: could not get vmwareapi MOR", null);
      return templateObjList;
    }
    ManagedObjectReference propCollector = VMWareAPIUtil.getPropCollectorRef(devName);
    ManagedObjectReference perfManager = VMWareAPIUtil.getPerfMgr(devName);
    Map counterInfoMap = null;
    // The counter table is fetched only when some type has perf props; if it fails, every entity
    // falls into the properties-only branch below.
    if (entityTypeVsPerfProp.size() > 0) {
      counterInfoMap = getPerfCounters(vimService, propCollector, perfManager);
      if (counterInfoMap == null) {
        OpManagerLogger.printErr(1, "[vimonitor.exception] counterInfoMap is null >> " + propCollector + " : perfMgr " + perfManager + " : host : " + devName, null);
      }
    }
    Map entityPropMap = null;
    try {
      // The server's clock, not the local one, anchors the query window, so a drifting local clock
      // does not shift the samples asked for.
      Calendar serverCurrenttime = vimService.currentTime(VMWareSessionHandler.SERVICE_INSTANCE_MOR);
      List perfQuerySpecList = new ArrayList(10);
      String morID;
      Map deviceRawProp;
      String entityType;
      List perfPropList;
      Map onlyEntityPropMap = new HashMap(4);
      List entitiesName = new ArrayList(5);
      // Builds one PerfQuerySpec per entity whose type has perf props; the rest are noted in
      // onlyEntityPropMap and keep only their fetched properties.
      for (Iterator iter = morIdVsProps.keySet().iterator(); iter.hasNext();) {
        morID = (String) iter.next();
        deviceRawProp = morIdVsProps.get(morID);
        entityType = (String) deviceRawProp.get("ENTITY_TYPE");
        perfPropList = entityTypeVsPerfProp.get(entityType);
        if ((perfPropList != null) && (counterInfoMap != null)) {
          String[] entityPropPathArr = (String[]) perfPropList.toArray(new String[perfPropList.size()]);
          ManagedObjectReference entityRef = (ManagedObjectReference) deviceRawProp.get("MO_REFERENCE");
          perfQuerySpecList.add(getPerfQuerySpec(entityRef, entityPropPathArr, serverCurrenttime, counterInfoMap, request));
        } else {
          onlyEntityPropMap.put(morID, entityType);
        }
      }
      int resultSize = 0;
      int noOfEntities = perfQuerySpecList.size();
      long collectiontime = System.currentTimeMillis();
      PerfEntityMetricBase[] retVal = null;
      // All specs go out in one queryPerf call, which returns one PerfEntityMetricBase per entity
      // with data.
      if (noOfEntities > 0) {
        PerfQuerySpec[] perfQuerySpecArr = (PerfQuerySpec[]) perfQuerySpecList.toArray(new PerfQuerySpec[noOfEntities]);
        retVal = vimService.queryPerf(perfManager, perfQuerySpecArr);
      }
      if (retVal != null) {
        resultSize = retVal.length;
      } else if (noOfEntities > 0) {
        OpManagerLogger.printErr(4, "[vimonitor.exception] Perf data not available for " + entityNameList + " :<props_tobe_collected>: " + entityTypeVsPerfProp + " device : " + devName, null);
      }
      // Each result is matched back to its entity by MOR value; each result is cast to
      // PerfEntityMetric.
      for (int i = 0; i < resultSize; i++) {
        String objectType = retVal[i].getEntity().getType();
        String morIdPerfProp = retVal[i].getEntity().getVal();
        // Time keys are prefixed with the lowercase MOR type, for example
        // "hostsystem.collectiontime" and "hostsystem.servertime".
        String objTypeLowerCase = objectType.toLowerCase() + ".";
        PerfMetricSeries[] vals = ((PerfEntityMetric) retVal[i]).value;
        PerfSampleInfo[] infos = ((PerfEntityMetric) retVal[i]).sampleInfo;
        // An entity with no sample info gets no perf values, and no time keys, this round.
        if ((infos == null) || (infos.length == 0)) {

          OpManagerLogger.printErr(4, "[vimonitor.exception] No perf samples found. Device Name : " + devName + " : val -> " + vals, null);
          continue;
        }
        entityPropMap = new HashMap(19);
        int metricSize = vals.length;
        for (int vi = 0; vi < metricSize; vi++) {
          // Results identify counters by numeric id, so the lookup uses the string form of the id,
          // the second key that getPerfCounters stores for every counter.
          String counterId = vals[vi].getId().getCounterId() + "";
          VICounterInfo cinfo = (VICounterInfo) counterInfoMap.get(counterId);
          String counterName = cinfo.name;
          String instanceLabel = counterName + ".instances";
          String instanceName = vals[vi].id.instance;
          long val = -1;
          // Each integer series is reduced by its counter's rollup type; for example, samples [10,
          // 20, 30] give 20 for average, 60 for summation, 30 for maximum and 10 for minimum.
          // Other rollups take the last sample, with negatives turned into 0; non-integer series
          // keep -1.
          if (vals[vi] instanceof PerfMetricIntSeries) {
            PerfMetricIntSeries metricInt = (PerfMetricIntSeries) vals[vi];
            long[] longs = metricInt.value;
            String metricRollupType = cinfo.rollupType;
            int valSize = longs.length;
            if (metricRollupType.equals("average")) {
              val = com.calvodex.opmanager.vservers.util.MathUtil.average(longs);
            } else if (metricRollupType.equals("summation")) {
              val = com.calvodex.opmanager.vservers.util.MathUtil.sum(longs);
            } else if (metricRollupType.equals("maximum")) {
              val = com.calvodex.opmanager.vservers.util.MathUtil.max(longs);
            } else if (metricRollupType.equals("minimum")) {
              val = com.calvodex.opmanager.vservers.util.MathUtil.min(longs);
            } else if (valSize > 0) {
              val = longs[valSize - 1];
              if (val < 0) {//No need to track -ve value for other rollup type.
                OpManagerLogger.printErr(4, "[vimonitor.exception] -ve value for unknown metricRollupType ->" + metricRollupType + " : device name : " + devName, null);
                val = 0;
              }
            }
          }
          // Values are grouped per counter name as instance → value; the entity-wide instance,
          // whose name is the empty string, is also copied to "<counter>.allinstance".
          Map counterValMap = (Map) entityPropMap.get(counterName);
          if (counterValMap == null) {
            counterValMap = new HashMap(10);
            entityPropMap.put(counterName, counterValMap);
          }
          counterValMap.put(instanceName, new Long(val));
          if (instanceName.equals("")) {//NO I18N
            entityPropMap.put(counterName + ".allinstance", new Long(val));
          }
        }
        entityPropMap.put(objTypeLowerCase + "collectiontime", new Timestamp(collectiontime));
        entityPropMap.put(objTypeLowerCase + "servertime", new Timestamp(serverCurrenttime.getTimeInMillis()));
        // Perf values are merged into the entity's existing raw property map, so the templates see
        // properties and metrics together.
        if (morIdVsProps.containsKey(morIdPerfProp)) {
          morIdVsProps.get(morIdPerfProp).putAll(entityPropMap);
        }
      }
      // perfData true keeps this poll from overwriting the discovery child count.
      templateObjList = createTemplateObject(devName, targetDeviceType, morIdVsProps, Boolean.TRUE);
    } catch (Exception e) {
      // A timeout is logged apart from other errors; in both cases templateObjList is still the
      // empty list, since templates are built only at the end of the try.
      if (e instanceof SocketTimeoutException) {
        OpManagerLogger.printErr(1, "[vimonitor.exception] Timeout occurred while retrieve properties for --> " + entityNameList + " : entityTypeVsPerfProp -> " + entityTypeVsPerfProp + " : device -> " + devName, e);
      } else {
        OpManagerLogger.printErr(1, "[vimonitor.exception] Error on collecting data for entityNameList -> " + entityNameList + " : entityTypeVsPerfProp -> " + entityTypeVsPerfProp + " : device -> " + devName, e);
      }
    }
    return templateObjList;
  }


  /**
   * Builds a query for one entity covering every named counter across all instances ("*"), over a
   * window ending at the server's current time; returns null on error.
   */
  private static PerfQuerySpec getPerfQuerySpec(ManagedObjectReference entityMor, String[] perfCounterArr, Calendar serverCurrtime, Map counterIdMap, VIServicePerfRequest request) {
    int interval = request.getInterval();
    PerfQuerySpec retVal = null;
    try {
      int counterId = -1;
      int numOfCounters = perfCounterArr.length;
      PerfMetricId[] perfMetricIdArr = new PerfMetricId[numOfCounters];
      // A counter name missing from counterIdMap is logged, and its slot in the array stays null.
      for (int j = 0; j < numOfCounters; j++) {
        String perfCounter = perfCounterArr[j];
        if (counterIdMap.containsKey(perfCounter)) {
          VICounterInfo cinfo = (VICounterInfo) counterIdMap.get(perfCounter);
          counterId = cinfo.id;
          PerfMetricId pmid = new PerfMetricId();
          // "*" asks for every instance, and the entity-wide value comes back with an empty
          // instance name.
          pmid.setInstance("*");
          pmid.setCounterId(counterId);
          perfMetricIdArr[j] = pmid;
        } else {
          OpManagerLogger.printErr(1, "[vimonitor.exception] Counter id is not present for " + perfCounter + " : Target Device - " + request.getTargetDevice(), null);
        }
      }
      Calendar sTime = null;
      Calendar eTime = null;
      Calendar five_min_early = (Calendar) serverCurrtime.clone();
      // Example: server time 10:30 with interval 300 queries 10:25–10:30; any other interval
      // queries 10:29–10:30.
      if (interval == 300) {//To avoid summary(300) last minute instant sample value return
        five_min_early.add(Calendar.MINUTE, -5);
      } else {
        five_min_early.add(Calendar.MINUTE, -1);
      }
      eTime = serverCurrtime;
      sTime = five_min_early;
      PerfQuerySpec pqSpec = new PerfQuerySpec();
      pqSpec.setEntity(entityMor);
      pqSpec.setMetricId(perfMetricIdArr);
      pqSpec.setStartTime(sTime);
      pqSpec.setEndTime(eTime);
      // The interval id is fixed at 20 whatever the request's interval; only the window length
      // depends on the interval.
      pqSpec.setIntervalId(new Integer(20));
      retVal = pqSpec;
    } catch (Exception e) {
      OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured on creating perf spec : ", e);
    }
    return retVal;
  }


  /**
   * @param vimService
   * @param propCollector
   * @param perfManager
   * @return counter name and counter id, both mapped to their VICounterInfo; null on error
   */
  public static Map getPerfCounters(VimPortType vimService, ManagedObjectReference propCollector, ManagedObjectReference perfManager) {
    // Reads the PerformanceManager's perfCounter property and indexes every counter twice, by
    // "group.name.rollup" and by its numeric key as a string; returns null on any error so callers
    // can tell failure from an empty table.
    Map countersMap = null;
    try {
      countersMap = new HashMap(39);
      PropertySpec propertySpec = new PropertySpec();
      propertySpec.all = false;
      propertySpec.pathSet = new String[]{"perfCounter"};
      propertySpec.type = "PerformanceManager";
      PropertySpec[] propertySpecs = {propertySpec}; // NOTE PropertySpec is singular, the other arrays are plural
      ObjectSpec objectSpec = new ObjectSpec();
      objectSpec.obj = perfManager;
      ObjectSpec[] objectSpecs = {objectSpec}; // NOTE ObjectSpec is singular, the other arrays are plural
      PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
      propertyFilterSpec.propSet = propertySpecs;
      propertyFilterSpec.objectSet = objectSpecs;
      PropertyFilterSpec[] propertyFilterSpecs = {propertyFilterSpec};
      // A single filter with one object and one property, so no traversal spec is needed.
      ObjectContent[] oCont = vimService.retrieveProperties(propCollector, propertyFilterSpecs);
      if (oCont != null) {
        for (int i = 0; i < oCont.length; i++) {
          DynamicProperty[] dps = oCont[i].propSet;
          if (dps == null) {
            continue;
          }
          for (int j = 0; j < dps.length; j++) {
            // Each property value is cast to ArrayOfPerfCounterInfo; this filter asks only for
            // perfCounter.
            PerfCounterInfo[] pciArr = ((ArrayOfPerfCounterInfo) dps[j].val).getPerfCounterInfo();
            for (int k = 0; k < pciArr.length; k++) {
              String rollupType = pciArr[k].rollupType.toString();
              // Example: a counter with key 6, group "cpu", name "usage" and rollup "average" is
              // stored under both "cpu.usage.average" and "6".
              String fullCounter = pciArr[k].groupInfo.key + "." + pciArr[k].nameInfo.key + "." + rollupType;
              VICounterInfo cinfo = new VICounterInfo();
              cinfo.name = fullCounter;
              cinfo.id = pciArr[k].key;
              cinfo.rollupType = rollupType;
              countersMap.put(fullCounter, cinfo);
              countersMap.put(pciArr[k].key + "", cinfo);//key map
            }
          }
        }
      }
    } catch (Exception e) {
      // A partly filled map is dropped on failure, so callers never work from an incomplete table.
      countersMap = null;
      OpManagerLogger.printErr(1, "[vimonitor.exception] Error occured on creating perf counter : ", e);
    }
    return countersMap;
  }


  /**
   * @param deviceName VI Server device to check
   * @param request status poll request
   * @return VI Status
   */
  public static int testVIDeviceWEBServiceStatus(String deviceName, VIStatusPollRequest request)
  {
    // Checks in stages that the session, counter table, entity lookup and a real queryPerf call
    // all work; the first stage that fails sets CONNECTION_FAILED, and ALIVE means queryPerf
    // returned data.
    int serverStatus = CONNECTION_ALIVE;
    VIPollEntityInfo entityInfo = request.getVIEntityInfo();
    List<String> entityNameList = entityInfo.getAllEntityNames();
    Map<String, List> entityTypeVsProp = entityInfo.getEntityPropsByType();
    Map<String, List> entityTypeVsPerfProp = entityInfo.getPerfPropsByType();
    com.adventnet.nms.poll.PolledData DBProp = entityInfo.getPollData();
    String errorMsg = null;
    OpManagerLogger.printLog(4, "[vimonitor.info] VI Status check initiated for device : " + deviceName + " : entityName : " + entityNameList);
    try {
      // A null service returns right away; later failures set the status and fall through to the
      // single return.
      VimPortType vimService = VMWareSessionHandler.getInstance().getVimService(deviceName);
      if (vimService == null) {
        OpManagerLogger.printErr(1, "[vimonitor.exception] VI Status Check -> VIM Service is NULL for device : " + deviceName, null);
        serverStatus = CONNECTION_FAILED;
        errorMsg = "VIM Service is NULL for device : " + deviceName;
        return serverStatus;
      }
      ManagedObjectReference propCollector = VMWareAPIUtil.getPropCollectorRef(deviceName);
      ManagedObjectReference perfManager = VMWareAPIUtil.getPerfMgr(deviceName);
      Map counterInfoMap = getPerfCounters(vimService, propCollector, perfManager);
      if (counterInfoMap == null) {
        OpManagerLogger.printErr(1, "[vimonitor.exception] VI Status Check : exception counterInfoMap is null >> for device : " + deviceName, null);
        errorMsg = "Exception counterInfoMap is null for device : " + deviceName;
        serverStatus = CONNECTION_FAILED;
      } else {
        // Looks up the named entities by name; an empty result means none were found, and the
        // check fails.
        Map<String, Map> entityMap = VMWareAPIUtil.getMORByName(deviceName, entityNameList, entityTypeVsProp);
        OpManagerLogger.printLog(4, "[vimonitor.info] VI Status Check : entityMap : " + entityMap);
        if (entityMap.isEmpty()) {
          OpManagerLogger.printErr(1, "[vimonitor.exception] VI Status Check : entityMap is empty status Failed >> for device : " + deviceName, null);
          errorMsg = "Exception entityMap is empty for device : " + deviceName;
          serverStatus = CONNECTION_FAILED;
        } else {
          PerfQuerySpec perfQuerySpecArr[] = null;
          PerfEntityMetricBase[] retVal = null;
          // Uses the same server-anchored window as the perf path through getPerfQuerySpec.
          Calendar serverCurrenttime = vimService.currentTime(VMWareSessionHandler.SERVICE_INSTANCE_MOR);
          int noOfEntities = entityNameList.size();
          List perfQuerySpecList = new ArrayList(10);
          // Every entity is queried with the HostSystem perf props, whatever its own type; without
          // such props no spec is built and the check fails because retVal stays null.
          List perfPropList = entityTypeVsPerfProp.get("HostSystem");
          for (String entityName : entityNameList) {
            if (perfPropList != null) {
              String[] entityPropPathArr = (String[]) perfPropList.toArray(new String[perfPropList.size()]);
              ManagedObjectReference entityRef = (ManagedObjectReference) entityMap.get(entityName).get("MO_REFERENCE");
              perfQuerySpecList.add(getPerfQuerySpec(entityRef, entityPropPathArr, serverCurrenttime, counterInfoMap, request));
              OpManagerLogger.printLog(4, "[vimonitor.info] VI Status check : perf qry spec list " + perfQuerySpecList);
            } else {
              OpManagerLogger.printErr(1, "[vimonitor.exception] VI Status check : perf prop list is empty or null for " + deviceName, null);
            }
          }
          noOfEntities = perfQuerySpecList.size();
          long collectiontime = System.currentTimeMillis();
          if (noOfEntities > 0) {
            perfQuerySpecArr = (PerfQuerySpec[]) perfQuerySpecList.toArray(new PerfQuerySpec[noOfEntities]);
            retVal = vimService.queryPerf(perfManager, perfQuerySpecArr);
          }
          // A null result, including the case where no spec was built, counts as a failed check.
          if (retVal == null) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] VI Status Check: perf data not available for  : " + entityNameList + " :<props_tobe_collected>: " + entityTypeVsPerfProp, null);
            errorMsg = "Perf data not available" + deviceName;
            serverStatus = CONNECTION_FAILED;
          }
        }
      }
    } catch (Exception ex) {
      errorMsg = ex.getMessage();
      OpManagerLogger.printErr(1, "[vimonitor.exception] VI Status Check : Exception occured >> for device : " + deviceName, ex);
      serverStatus = CONNECTION_FAILED;
    }
    return serverStatus;
  }


  /**
   * Reads the version string from the session's service content; returns null when there is no
   * service content or no about info.
   */
  public static String getAgentVersion(String deviceName) {
    String version = null;
    ServiceContent sc = VMWareSessionHandler.getInstance().getServiceContent(deviceName);
    if (sc != null) {
      AboutInfo deviceInfo = sc.about;
      if (deviceInfo != null) {
        version = deviceInfo.version;
      }
    }
    return version;
  }
}
