/*
 * Drives a reconciliation between Central and each Probe and the report built from it. A lazily
 * created singleton keeps two ordered registries of SyncHandler objects keyed by class name; issue
 * rectifiers run first, then the regular handlers. On Central, startSync gathers local data per
 * handler and sends it to each reachable probe. The probe's handleSync compares that data with its
 * own, acts on its share and sends the comparison back, and Central's handleSync then records the
 * result, performs Central's share and releases the per-probe request lock. generateReport turns
 * the stored results into a workbook.
 */
package com.me.opmanager.itomee.fw.sync;

import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class EEDataSyncHandler  {
	
	/**
	 * Both values are in minutes: the first run comes 30 minutes after start, then every 1440
	 * minutes, once a day.
	 */
	private static final long SYNC_HANDLER_INTERVAL = 24 * 60;	
	private static final long SYNC_HANDLER_INITIAL_DELAY = 30;
	
	private static EEDataSyncHandler handler = null;

    /**
     * Probe name to the millisecond time of the last request sent. An entry blocks new requests to
     * that probe for ten minutes and is removed when the answer arrives on Central.
     */
    private Map<String, Long> requestCounter = new HashMap();
	/**
	 * LinkedHashMap keeps registration order, which decides the order in which handlers are
	 * compared, acted on and sent.
	 */
	private Map<String, SyncHandler> syncHandlers = new LinkedHashMap();
	private Map<String, SyncHandler> issueRectifiers = new LinkedHashMap();
	

	/**
	 * The scheduler starts only on Central and only when the system property performSync is
	 * "true".
	 */
	private EEDataSyncHandler() {
	    initializeHandlers();
		if("true".equals(System.getProperty("performSync","false")) && NmsUtil.isOPMCentral) {
    		initializeScheduler();
    	}
	}
	private void initializeHandlers()
    {
        registerForSyncIssueRectification(new WrongIDSyncHandler());
        registerForSyncHandling(new DeviceSyncHandler());
        registerForSyncHandling(new InterfaceSyncHandler());
        registerForSyncHandling(new AlertSyncHandler());
        registerForSyncHandling(new PDSyncHandler());
    }
	/**
	 * Synchronized so that concurrent first calls create the instance and register the handlers
	 * only once.
	 */
	public static synchronized EEDataSyncHandler getInstance() {
		return handler = handler == null ? new EEDataSyncHandler() : handler;
	}
	public void initializeScheduler(){
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
        Runnable syncHandlerScheduler =  () -> {
        	getProbeListAndStartSync();
        };
        Thread SyncHandlerThreadScheduler = new Thread (syncHandlerScheduler,"Thread-syncHandlerScheduler");
        executorService.scheduleAtFixedRate(SyncHandlerThreadScheduler, SYNC_HANDLER_INITIAL_DELAY, SYNC_HANDLER_INTERVAL, TimeUnit.MINUTES);
        OpManagerLogger.DISTOUT.log("Data Sync Scheduler Initialised",1);
    }
	/**
	 * Joins the PROBEID of each probe into a comma-separated list, for example "3,7,9", and syncs
	 * with actions enabled.
	 */
	public void getProbeListAndStartSync() {
		List probeList = OpmeeHandler.getInstance().getProbeList();
		String probeId = "";
		 for (Iterator it = probeList.iterator(); it.hasNext();) 
         {
			 HashMap probeData = (HashMap)it.next();
			 if(probeId.equals("")) probeId = probeData.get("PROBEID").toString();
			 else {
				 probeId +=","+probeData.get("PROBEID");
			 }
         }
		 OpManagerLogger.DISTOUT.log("DataSync Initiated for the list of probes :: "+probeId,1);
		 startSync(probeId,false);
	}
	public void registerForSyncHandling(SyncHandler object) {
		syncHandlers.put(object.getClass().getName(), object);
	}
	public void registerForSyncIssueRectification(SyncHandler object) {
		issueRectifiers.put(object.getClass().getName(), object);
	}

	/**
	 * The work runs on a new thread named after the region, so this synchronized method returns at
	 * once and the work does not hold the lock.
	 */
	public synchronized void handleSync(DataObject dataObject) {
        Map<String,Map> data = (Map<String,Map>)dataObject.getObjectData();
        String regionID = dataObject.getRegionID();
        Properties dataProps = dataObject.getUserProperties();
        // Report-only mode comes from the user property set by startSync and skips every
        // performAction call.
        boolean isReportAlone = dataProps.get("isReportAlone") != null && "true".equals(dataProps.get("isReportAlone")) ? true : false;
		try {
			OpManagerLogger.DISTOUT.log("Sync data request recevied",1);
			Runnable syncHandler = () -> {
				if(NmsUtil.isOPMProbe) {
				    try {
						long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(NOCServerCommAPI.getInstance().getRegionID());
						Map dataMap = new HashMap();
						// Rectifiers are not in syncHandlers, so doSyncAction only reads their
						// local data. Central's data for the same class is then merged in, and
						// Central's values replace the Probe's on equal keys. An entry from
						// Central is needed for every rectifier class.
						for(Map.Entry<String,SyncHandler> entry : issueRectifiers.entrySet()) {
						    doSyncAction(entry,probeID,data,dataMap,isReportAlone);
						    String className = entry.getKey();
						    Map centralData = data.get(className);
						    Map probeData = (Map)dataMap.get(className);
						    probeData.putAll(centralData);
						}
						for(Map.Entry<String,SyncHandler> entry : syncHandlers.entrySet()) {
						    doSyncAction(entry,probeID,data,dataMap,isReportAlone);
						}
						                    
                        // The received region id and properties go back unchanged so that Central
                        // can match the answer to its request.
                        DataObject dObj = DataObjectUtil.getDataObject(dataMap);
                        dObj.setRegionID(regionID);
                        dObj.setUserProperties(dataProps);
                        NOCServerCommAPI.getInstance().sendData(dObj, getModuleID(), 1);
					} catch (Exception e1) {
					    e1.printStackTrace();
					}			
				} else if(NmsUtil.isOPMCentral){
				    EEDataSyncUtil.getInstance().addOrUpdateRow(regionID,"Data received from Probe ", data);
				    if(!isReportAlone) {
				        for(Map.Entry<String,Map> entry : data.entrySet()) {
			                String className = entry.getKey();
		                    Map centralData = entry.getValue();
			                if(syncHandlers.containsKey(className)) {
			                    SyncHandler handle = syncHandlers.get(className);
			                    handle.performAction(centralData);
			                }
			            }
				    }
					// Clearing the entry lets the next startSync for this probe go ahead before
					// ten minutes pass.
					requestCounter.remove(regionID);
				}
			};
			Thread syncHandlerThread = new Thread(syncHandler,"SyncHandler-"+regionID);
			syncHandlerThread.start();
		}catch(Exception e) {
			OpManagerLogger.DISTERR.fail("Error occurred : ",e);
		}
	}
    /**
     * A comparison is made only on a Probe for a regular handler. Otherwise, as on Central or for
     * rectifiers, the local data itself is stored under the class name, and it is also acted on
     * unless in report-only mode.
     */
    private void doSyncAction(Map.Entry entry,long probeID,Map dataFromCentral,Map dataToBeReturned,boolean isReportAlone) {
        String className = (String)entry.getKey();
        SyncHandler handle = (SyncHandler)entry.getValue();
        Map syncMap; 
        if(NmsUtil.isProbe && syncHandlers.containsKey(className)) {
            syncMap = handle.compareData((Map)dataFromCentral.get(className), handle.getData(probeID));
        }
        else {
            syncMap = handle.getData(probeID);
        }
        OpManagerLogger.DISTOUT.log("Sync data "+syncMap,1);
        dataToBeReturned.put(className, syncMap);
        if(!isReportAlone)
			handle.performAction(syncMap);
    }
    public String startSync(String probeIDs) {
        return startSync(probeIDs, false);
    }
	/**
	 * Returns an error text when pending files exist and an empty string otherwise, even if probes
	 * were skipped. A probe is skipped while its last request is newer than now minus 600000 ms
	 * (ten minutes), or when it is down.
	 */
	public synchronized String startSync(String probeIDs, boolean isReportAlone) {
	    String[] probeIDsList = probeIDs.split(",");
		if(EEDataSyncUtil.getInstance().hasPendingFiles()){
		    return NmsUtil.GetString("webclient.enterprise.sync.haspendingfiles");
		}
		for(String probeId : probeIDsList) {
		    String probeName = OpmeeHandler.getInstance().getProbeName(probeId);
		    try {
		        OpManagerLogger.DISTOUT.log("Start Sync involked for Probe "+probeName,1);
			    if(requestCounter.containsKey(probeName) && requestCounter.get(probeName) > (System.currentTimeMillis() - (10 * 60 * 1000))) {
			        OpManagerLogger.DISTERR.fail(" Unable to send request to Probe :: "+probeName+" "+"since a previous request is in progress", null);
			        continue;
			    } else if(!DistributedNocUtil.getInstance().isProbeUp(probeName)) {
			        OpManagerLogger.DISTERR.fail("Probe " + probeName + " is down so unable to send request ",null);
			        continue;
			    } else {
			        Map data = new HashMap();
			        long probeID = OpmeeHandler.getInstance().getProbeIDForProbeName(probeName);
	                // Rectifiers receive no Central data here, so they work on local data and may
	                // act on it before the regular handlers' data is collected.
	                for(Map.Entry<String, SyncHandler> entry : issueRectifiers.entrySet()) {
				        doSyncAction(entry,probeID,null,data,isReportAlone);
	                }
	                for(Map.Entry<String, SyncHandler> entry : syncHandlers.entrySet()){
	                    String className = entry.getKey();
	                    SyncHandler handle = entry.getValue();
	                    data.put(className, handle.getData(probeID));
	                }
	                OpManagerLogger.DISTOUT.log("Start Sync involked for Probe "+probeName+" Data from Central :: "+data,1);
	                DataObject dObj = DataObjectUtil.getDataObject(data);
	                Properties dataProps = new Properties();
	                EEDataSyncUtil.getInstance().addOrUpdateRow(probeName, "request send to Probe", null);
	                if(isReportAlone) {
	                    dataProps.put("isReportAlone", "true");
	                }
	                dObj.setUserProperties(dataProps);
	                dObj.setRegionID(probeName);
					GetModuleListener.getInstance().sendData("add", dObj, getModuleID(), probeName);
					// The time is stamped only after the send returns, so a failure before this
					// point sets no lock for the probe.
					requestCounter.put(probeName, System.currentTimeMillis());
				}
		    } catch(Exception e) {
		        OpManagerLogger.DISTERR.fail("Error occurred ",e);
		    }
		}
		return "";
	}
	public int getModuleID() {
		return 408;
	}
	/**
	 * When probeID is "-1", no file name or path is built. Each stored class gets one sheet named
	 * after its handler's module, with the handler taken from the rectifier registry when it is
	 * not a regular one. A failure on one sheet is logged and the other sheets are still written.
	 */
	public void generateReport(String probeID,HttpServletRequest request, HttpServletResponse response) {
		String file=null;
		String fileName=null;
		String probe = OpmeeHandler.getInstance().getProbeName(probeID);
		if(!"-1".equals(probeID)) {
		    fileName ="DiagnosticsReport_"+System.currentTimeMillis()+"_"+OpmeeHandler.getInstance().getProbeDisplayName(probe)+".xls";
		    file = FileConstants.OPM_TEMP_DIR + File.separator + fileName;
		}
		XSSFWorkbook wb = new XSSFWorkbook();
		Map<String,Map> data = EEDataSyncUtil.getInstance().getReportData(probe);
		
		for(Map.Entry<String,Map> entry : data.entrySet()) {
		    String className = (String)entry.getKey();
		    Map centralData = (Map)entry.getValue();
		    
		    SyncHandler handle = syncHandlers.containsKey(className) ? syncHandlers.get(className) : issueRectifiers.get(className);
		    try {
		        XSSFSheet sheet = wb.createSheet(handle.getModule());
		        handle.addDataInReport(wb, sheet, centralData);
		    } catch(Exception e) {
		        OpManagerLogger.DISTERR.fail("Error occurred : ",e);
		    }
		}
		XLUtil xlUtil = new XLUtil();
        xlUtil.encryptXLSX(wb, file);
        XLUtil.saveFile(file,fileName,response,"application/vnd.ms-excel");
	}

    private void performSelfRepair() {
        
    }
}
