/*
 * Runs one status poll for a device and turns the outcome into a severity, alarm events, stored
 * response-time and packet-loss values, and follow-up work such as rediscovery or category polls.
 * collectDataAndGetUpdatedObject is the entry point: it picks agent, simulated-ping, ICMP-style or
 * SNMP probing. The SNMP route hands off to the inner SNMPSpollDataCollector, which sends a
 * request, waits for the response on the scheduler and then runs its own processData that mirrors
 * the main path. Both paths share the singleton's pollConfigMap, severity levels, DependencyCheck,
 * DevicePoller and DebounceCheck. Both recurse into the main method for a device's dependency. The
 * remaining public methods react to alarms being cleared or deleted, including the state rows kept
 * for HA device pairs.
 */
package com.adventnet.me.opmanager.server.poll;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.discovery.InventoryCollection;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.audit.PollDataCollAudit;
import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.businessview.BusinessViewRuntime;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.server.statuspoll.DebounceCheck;
import com.adventnet.me.opmanager.server.statuspoll.DevicePoller;
import com.adventnet.me.opmanager.server.statuspoll.DevicePollingConfigurations;
import com.adventnet.me.opmanager.server.util.AvailabilityUtil;
import com.adventnet.me.opmanager.server.util.DownDevices;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.statuspoll.DependencyCheck;
import com.adventnet.me.opmanager.statuspoll.OpmStatusPollDAO;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDBackgroundActions;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDCacheHandler;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDConstants;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.me.opmanager.wireless.discovery.WLCTopoUtil;
import com.adventnet.me.opmanager.wireless.topoobject.WLCAPDetails;
import com.adventnet.me.opmanager.wireless.utils.WLCOIDCacheUtils;
import com.adventnet.me.opmanager.wireless.utils.WLCOIDProps;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.poll.AbstractOpmSnmpRespHandler;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.OpmSnmpRequestServer;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.poll.ProtocolProvider;
import com.adventnet.nms.poll.SNMPSPollSaveDataScheduler;
import com.adventnet.nms.poll.StoreData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityIterator;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoDB;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.ResultEvent;
import com.adventnet.snmp.beans.ResultListener;
import com.adventnet.snmp.beans.SnmpRequestServer;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;


/**
 * Lazily created singleton; the severity levels and helper objects built in its constructor are
 * shared by every poll thread and by the SNMP callbacks.
 */
public class OpManagerDataCollector implements ProtocolProvider {

    private Logger logger = Logger.getLogger(this.getClass().getName());
    /**
     * Localised alarm texts are looked up once here, because the severity switch reuses them on
     * every poll.
     */
    private final String serviceWentDownMsg = NmsUtil.GetString("webclient.fault.alarms.servicedownmsg");
    private final String serviceCameUpMsg = NmsUtil.GetString("webclient.fault.alarms.serviceupmsg");
    private final String devDownMsgTTLExpired = NmsUtil.GetString("webclient.fault.alarms.onepollmsisedttlexpired");
    private final String deviceUpMsg = NmsUtil.GetString("webclient.fault.alarms.deviceupmsg");
    /**
     * Static so the inner SNMP handler can hand itself to the same scheduler once its response
     * arrives.
     */
    private static SNMPSPollSaveDataScheduler scheduler;
    private DevicePoller devPoll = null;
    private DependencyCheck depChk = null;
    private boolean service = true;
    /**
     * Shared across polls and threads: raised once an IP driver failure is reported, and lowered
     * once the matching clear event has been sent, so each change produces exactly one event.
     */
    private static boolean isIPDrivFailAlarm = false;
    private TopoAPI tApi;
    private EventAPI eApi;
    /**
     * Filled in by the constructor from SeverityInfo, not hard-coded; the poll logic compares
     * against these values rather than against raw numbers wherever it uses them.
     */
    private int criticalSeverity, majorSeverity, minorSeverity, warningSeverity, clearSeverity, unknownSeverity;


    private static OpManagerDataCollector edc = null;
    CategoryHandler cateHandler = null;
    private DataCollectionAudit audit = null;
    private List notMonitoredDevicesList = null;
    OpmSnmpRequestServer reqSvr = null;
    private static final String SNMP = "SNMP";
    /**
     * The single OID sent in a plain SNMP status poll and in the probe of an HA secondary; only
     * the reply and its error state are checked, never the value's meaning.
     */
    private static final SnmpOID[] OIDS_LIST = {new SnmpOID(".1.3.6.1.2.1.1.2.0")};
    private DebounceCheck dchk = null;
    private OpmStatusPollDAO statusPollDAO;
    /**
     * Keyed by device name. For non-SNMP polls the entry is removed in
     * collectDataAndGetUpdatedObject's finally block. For SNMP polls it is removed by processData,
     * so there it lives until the asynchronous response has been handled.
     */
    public Map<String, DevicePollingConfigurations> pollConfigMap = new HashMap<String, DevicePollingConfigurations>();

    public OpManagerDataCollector() {
        // Spins in 100 ms steps until the topology API is registered. Construction, and so the
        // synchronized getInstance, blocks until then with no upper limit.
        while (tApi == null) {
            tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
        // Same wait for the event API, which is needed later to add events returned by category
        // pollers.
        while (eApi == null) {
            eApi = (EventAPI) NmsUtil.getAPI("EventAPI");
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
        depChk = new DependencyCheck();
        devPoll = new DevicePoller();
        // Critical comes from the highest level. Warning, minor and major come from stepping back
        // one, two and three places from clear. The cursor is placed on clear again before each
        // lookup, so every offset counts from clear.
        SeverityIterator iter = SeverityInfo.getInstance().getIterator();
        iter.moveToHighest();
        criticalSeverity = iter.getCurrent();
        iter.moveToClear();
        clearSeverity = iter.getCurrent();
        warningSeverity = iter.getPrevious(1);
        iter.moveToClear();
        minorSeverity = iter.getPrevious(2);
        iter.moveToClear();
        majorSeverity = iter.getPrevious(3);
        unknownSeverity = SeverityInfo.getInstance().getUnknown();
        cateHandler = CategoryHandler.getInstance();
        audit = DataCollectionAudit.getInstance();
        scheduler = SNMPSPollSaveDataScheduler.getInstance();
        reqSvr = OpmSnmpRequestServer.getInstance();
        dchk = new DebounceCheck();
        statusPollDAO = OpmStatusPollDAO.getInstance();
        // Seeds the static flag from existing Alert rows with this alarm code and severity 1. A
        // clear event can then still be sent after a restart if the failure alarm is still open.
        int ipDrivFailCount = TopoDBUtil.getInstance().getDataAsInt("SELECT COUNT(id) FROM Alert WHERE alarmcode = 'IPDriver_Failure' AND severity = '1'", null, null);
        if (ipDrivFailCount > 0) {
            isIPDrivFailAlarm = true;
        }
    }

    /**
     * Synchronized so concurrent first callers get one instance. releaseResources nulls the field,
     * and the next call then builds a fresh instance and waits again for the APIs.
     */
    public static synchronized OpManagerDataCollector getInstance() {
        if (edc == null) {
            edc = new OpManagerDataCollector();
        }
        return edc;
    }

    @Override
    public void collectData(Vector pdatas) {
        collectDataAndGetUpdatedObject(pdatas);
    }

    /**
     * Only the first PolledData in the vector is used. The result is the updated device object, or
     * null when the poll was skipped, handed to SNMP, hit an IP driver failure or could not load
     * the device. Recursive calls for dependencies use that object to decide whether the dependent
     * device may raise its own alarm.
     */
    public OpManagerObject collectDataAndGetUpdatedObject(Vector pdatas) {

        PolledData pdata = (PolledData) pdatas.elementAt(0);
        CollectedInfo info = new CollectedInfo();
        info.setAgent(pdata.getAgent());
        info.setTime(System.currentTimeMillis());
        // The MultiplePolledData copies the poll's id, properties and stats setting, so values and
        // PollingInfo stored later are filed under this poll.
        MultiplePolledData mpd = new MultiplePolledData();
        mpd.setId(pdata.getId());
        mpd.setProperties(pdata.getProperties());
        mpd.enableStats(pdata.isStatsEnabled());
        mpd.setThreadProcessID(pdata.getThreadProcessID());
        if (mpd.isStatsEnabled()) {
            mpd.setScheduleTime(info.getTime());
        }
        PollingInfo pInfo = null;
        OpManagerObject empObj = null;
        boolean isDataSaved = false;
        String errMsg = null;

        try {
            try {
                if (NmsUtil.leeEnabled) {
                    // The device is loaded by the poll's parent object name, through either lookup
                    // path depending on the global flag; any failure ends the poll with null.
                    empObj = DBServer.comapi.comtorel.getOpManagerObject(pdata.getParentObj());
                } else {
                    empObj = (OpManagerObject) tApi.getByName(pdata.getParentObj());
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            String displayName = empObj.getDisplayName();
            int prevSeverity = empObj.getStatus();
            int prevState = empObj.getState();
            int prevDebCount = empObj.getDebounceCount();

            int currentSeverity = 0;
            long stTime = System.currentTimeMillis();
            int responseTime = 1;
            boolean isAgentDevice = Boolean.FALSE;
            // States 4 and 5 end the poll here, before any probe is sent or counter incremented.
            if (prevState == 4 || prevState == 5) {
                DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "Device is in unmanaged state. Stopping polling for the device - " + empObj.getName() + ", state - " + prevState);
                return null;
            }

            // The map lookup on the next line is keyed by the same device name that this call is
            // given.
            DevicePollingConfigurations.getDevicePollingConfigurations(empObj.getName());
            DevicePollingConfigurations devicePoll = OpManagerDataCollector.getInstance().pollConfigMap.get(empObj.getName());

            // These thresholds are static on DevicePollingConfigurations, not per device, so all
            // three still at -1 means no thresholds were loaded and the poll is abandoned.
            if (DevicePollingConfigurations.attentionPollCount == -1 && DevicePollingConfigurations.troublePollCount == -1 && DevicePollingConfigurations.criticalPollCount == -1) {
                DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "Device polling configuration map pollConfigMap is Empty for the device - " + empObj.getName());
                return null;
            }
            if (!(empObj.getAgentType() == null) && (empObj.getAgentType().equalsIgnoreCase("MON-AGENT"))) {
                isAgentDevice = Boolean.TRUE;
            }

            // A false result from the dependency check leads to the final else branch: no probe,
            // no event, only an audit failure message.
            if (depChk.checkDependency(empObj, tApi)) {

                boolean isNotReachable = false;
                // Only the exact user property value "no" marks a device that was earlier found
                // unreachable; a missing property counts as reachable.
                isNotReachable = "no".equals(empObj.getUserProperty("DeviceReachable"));
                Properties p = null;
                audit.incrementSPollCount();
                if (isAgentDevice) {
                    DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "Status poll using Agent for " + empObj.getName());
                    if (!AgentStatusHandler.isAgentDevStatusAllowed) {
                        DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "Status poll Skipped., Since disabled for Agent devices.");
                        return null;
                    }
                    p = devPoll.getAgentAvailProps(empObj, tApi);
                } else if (PollMgr.simulatePing) {
                    p = setPingProps(empObj.getIpAddress());
                } else {
                    // For SNMP the work continues asynchronously: the collector's constructor
                    // sends the request and this call returns null straight away. The finally
                    // block then keeps the pollConfigMap entry because useSNMP is still true.
                    if (statusPollDAO.useSNMP(empObj)) {
                        pdata.setThreadProcessID(pdata.getProtocol() + "_SNMP_" + Thread.currentThread().getId());
                        new SNMPSpollDataCollector(empObj, tApi, pdata);
                        DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "Status polled using SNMP for " + empObj.getName());
                        OpManagerLogger.printLog(4, "Status polled using SNMP for " + empObj.getName());
                        return null;
                    } else {
                        p = devPoll.getTestProps(empObj, tApi);
                    }
                }

                if (isAgentDevice == false) {


                    // The IP driver failure alarm is raised against the local host, with entity
                    // "<host>_OpManager", not against the polled device. The poll then returns
                    // null, so the device's own status is left untouched on that cycle.
                    if ("yes".equals(p.getProperty("isIPDriverFailure"))) {
                        try {
                            String source = InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
                            String entity = source + "_OpManager";
                            String category = "OpManager";
                            String errorMsg = NmsUtil.GetString("webclient.alarmmessage.ping.failed");
                            String alarmCode = "IPDriver_Failure";
                            String eventType = "OPMServer_Severity";
                            currentSeverity = criticalSeverity;
                            DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "Event is generated with errormsg -> " + errorMsg + " ,alarmcode -> " + alarmCode + " ,entity -> " + entity + " ,status -> " + currentSeverity + " for the OpManager -> " + source);
                            OpManagerServerUtil.generateEvent(source, currentSeverity, entity, category, errorMsg, alarmCode, source, eventType);
                            isIPDrivFailAlarm = true;
                            return null;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            return null;
                        }
                    } else {

                        // Runs on the first poll without an IP driver failure after the flag was
                        // raised, sending one clear event for the same entity and alarm code.
                        if (isIPDrivFailAlarm) {
                            try {
                                String source = InetAddress.getLocalHost().getCanonicalHostName().toLowerCase();
                                String entity = source + "_OpManager";
                                String category = "OpManager";
                                String errorMsg = NmsUtil.GetString("webclient.alarmmessage.ping.failed");
                                String alarmCode = "IPDriver_Failure";
                                String eventType = "OPMServer_Severity";
                                currentSeverity = clearSeverity;
                                DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "Event is generated with errormsg -> " + errorMsg + " ,alarmcode -> " + alarmCode + " ,entity -> " + entity + " ,status -> " + currentSeverity + " for the OpManager -> " + source);
                                OpManagerServerUtil.generateEvent(source, currentSeverity, entity, category, errorMsg, alarmCode, source, eventType);
                                isIPDrivFailAlarm = false;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // Records which protocol and thread handled this poll, for the PollingInfo
                    // copied below.
                    mpd.setThreadProcessID(pdata.getProtocol() + "_" + Thread.currentThread().getId());

                    // The timing keys are read from the probe properties. A missing or wrongly
                    // typed value throws inside this try, so some timings may be left unset while
                    // the PollingInfo is still added.
                    if (mpd.isStatsEnabled()) {
                        pInfo = new PollingInfo(mpd.getScheduleTime(), mpd.getProtocol(), mpd.getAgent(), mpd.getPolicyName(), mpd.getPeriod());
                        try {
                            pInfo.setMinID(mpd.getId());
                            pInfo.setReqToDevTime((Long) p.get("reqSentTime"));
                            pInfo.setReqProcessOffset((Long) p.get("totalOffset"), (Integer) p.get("reqSent"));
                            pInfo.setRespFromDevTime((Long) p.get("respRecTime"));
                            pInfo.setThreadProcessID(mpd.getThreadProcessID());
                        } catch (Exception ex1) {
                            ex1.printStackTrace();
                        }
                        info.addPollingInfo(pInfo);
                    }
                }
                // Recovery path for a device marked unreachable earlier: a response time of -1
                // means it is still down, and the object is returned without events or stored
                // data.
                if (isNotReachable) {

                    DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "Device not reachable for the device -> " + empObj.getName());
                    if (p.getProperty("responseTime") != null) {
                        responseTime = Integer.parseInt(p.getProperty("responseTime"));
                    }
                    if (responseTime == -1) {
                        DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "Device is still not reachable - so continue with the current status for the device -> " + empObj.getName());
                        errMsg = "Device is still not reachable";

                        if (pInfo != null) {
                            pInfo.setIsError(true);
                            try {
                                PollDataCollAudit.getInstance().checkThresholdAndWrite(pInfo, System.currentTimeMillis(), System.currentTimeMillis(), Boolean.TRUE);
                            } catch (Exception exTest) {
                                exTest.printStackTrace();
                            }
                        }
                        return empObj;
                    }
                    // The device answered again. It is marked reachable and saved; a device whose
                    // type and category are both unknown and whose port number is 0 is also
                    // rediscovered on a background thread, but only when the update reports
                    // success.
                    empObj.setUserProperty("DeviceReachable", "yes");
                    if (empObj.getType().equalsIgnoreCase("unknown") && empObj.getCategory().equalsIgnoreCase("unknown") && !isAgentDevice) {
                        if (empObj.getPortNumber() == 0) {

                            boolean checkFirst = true;
                            try {
                                checkFirst = tApi.updateObject(empObj);
                                if (checkFirst) {
                                    DiscoveringNonPingableDevice discPingable = new DiscoveringNonPingableDevice(empObj);
                                    discPingable.start();
                                }
                            } catch (Exception ex) {
                                errMsg = "Exception while updating empObj for non pingable device before rediscovery." + ex.getMessage();
                                OpManagerLogger.printLog(1, "Case 0:Exception while updating empObj for non pingable device before rediscovery." + ex.getMessage());
                                DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE, "Case 0:Exception while updating empObj for non pingable device before rediscovery -> " + empObj.getName(), ex);
                            }
                        } else {
                            try {
                                tApi.updateObject(empObj);
                            } catch (Exception ex) {
                                errMsg = "Exception while updating empObj for non pingable device." + ex.getMessage();
                                OpManagerLogger.printLog(1, "Case 1:Exception while updating empObj for non pingable device." + ex.getMessage());
                                DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE, "Case 1:Exception while updating empObj for non pingable device -> " + empObj.getName(), ex);
                            }
                        }
                    } else {
                        try {
                            tApi.updateObject(empObj);
                        } catch (Exception ex) {
                            errMsg = "Updating due to change in type or category." + "Exception while updating empObj for non pingable device." + ex.getMessage();
                            OpManagerLogger.printLog(1, "Case2:Updating due to change in type or category." + "Exception while updating empObj for non pingable device." + ex.getMessage());
                            DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE, "Case2:Updating due to change in type or category." + "Exception while updating empObj for non pingable device -> " + empObj.getName(), ex);
                        }
                    }
                }

                // The probe's severity drives everything below. A value of 0 or less means no new
                // severity was produced, and the branch near the end of the block then keeps or
                // clears the status.
                currentSeverity = Integer.parseInt(p.getProperty("severity"));
                if (p.getProperty("responseTime") != null) {
                    responseTime = Integer.parseInt(p.getProperty("responseTime"));
                }


                logger.log(Level.FINE, "DevicePoller Props " + p);
                // Ends a recorded down period. Example with criticalPollCount 3: the previous
                // debounce count was 3, the status was not 1 and the probe yields no new severity.
                // The count is reset to 0, state set to 1, the object saved and the availability
                // down state closed. The state 2 check skips this when the device is still in that
                // state.
                if (currentSeverity <= 0 && prevDebCount == DevicePollingConfigurations.criticalPollCount && prevSeverity != 1) {
                    if (prevState != 2) {
                        try {
                            empObj.setDebounceCount(0);
                            empObj.setState(1);
                            long moId = empObj.getMoID();
                            tApi.updateObject(empObj, true, false);
                            AvailabilityHandler.getInstance().endDownState(moId, System.currentTimeMillis());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                // Any severity of 0 or more becomes an event on entity "<name>_Poll". Negative
                // severities only decide the severity used for category polling.
                if (currentSeverity >= 0) {
                    String source = empObj.getName();
                    String entity = source + "_Poll";
                    String category = empObj.getCategory();
                    String errorMsg = null;
                    String alarmCode = "";
                    String eventType = "";
                    String depends = empObj.getDependent().trim();
                    logger.log(Level.FINE, empObj.getName() + " is depends on " + depends);
                    // For severities below 5, the dependency device is polled first through a
                    // recursive call. If the dependency check then refuses, this device's alarm is
                    // suppressed and its object returned as is.
                    if (currentSeverity < 5 && depends != null && depends.length() > 0) {
                        try {
                            PolledData dependsObjPD = getPolledDataForDevice(depends);
                            logger.log(Level.FINE, "Dependent device polleddata is " + dependsObjPD);
                            if (dependsObjPD != null) {
                                Vector dependsObjPDVec = new Vector();
                                dependsObjPDVec.addElement(dependsObjPD);
                                OpManagerObject dependsObj = collectDataAndGetUpdatedObject(dependsObjPDVec);
                                if (!depChk.checkDependency(empObj, dependsObj, tApi)) {
                                    if (isAgentDevice) {
                                        AgentUtil.sendRequestToAgentDevice(empObj.getName());
                                    }
                                    if (pInfo != null) {
                                        pInfo.setIsError(true);
                                        try {
                                            PollDataCollAudit.getInstance().checkThresholdAndWrite(pInfo, System.currentTimeMillis(), System.currentTimeMillis(), Boolean.TRUE);
                                        } catch (Exception exTest) {
                                            exTest.printStackTrace();
                                        }
                                    }
                                    return empObj;
                                }
                            }
                        } catch (Exception e) {
                            DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE, "Unable to Get Dependent Object for the device :: " + empObj.getName(), e);
                            System.err.println("Unable to Get Dependent Object");
                            e.printStackTrace();
                        }
                    }
                    // When the probe reports an expired TTL, the message below replaces the
                    // configured one for the three failure severities.
                    boolean ttlExpired = false;
                    if (p.containsKey("ttlExpired")) {
                        ttlExpired = Boolean.valueOf(p.getProperty("ttlExpired")).booleanValue();
                    }
                    // Cases 1 and 2 add the device to DownDevices only when the previous state was
                    // not 2. Case 3 adds it every time. Case 5 removes it and picks a clear code
                    // matching the open alarm's code. Any other value keeps empty codes and a null
                    // message.
                    switch (currentSeverity) {
                        case 1:
                            errorMsg = DevicePollingConfigurations.criticalMsg;

                            if (ttlExpired) {
                                errorMsg = devDownMsgTTLExpired;
                            }
                            alarmCode = "DEVICE DOWN";
                            eventType = "Device Down";
                            if (prevState != 2) {
                                DownDevices.getInstance().addDown(source);
                            }
                            break;

                        case 2:

                            errorMsg = DevicePollingConfigurations.troubleMsg;
                            if (ttlExpired) {
                                errorMsg = devDownMsgTTLExpired;
                            }
                            alarmCode = "THREE POLL";
                            eventType = "THREE POLL";
                            if (prevState != 2) {
                                DownDevices.getInstance().addDown(source);
                            }
                            break;

                        case 3:
                            errorMsg = DevicePollingConfigurations.attentionMsg;
                            if (ttlExpired) {
                                errorMsg = devDownMsgTTLExpired;
                            }
                            alarmCode = "ONE POLL";
                            eventType = "ONE POLL";
                            DownDevices.getInstance().addDown(source);
                            break;

                        case 5:
                            errorMsg = deviceUpMsg;
                            DownDevices.getInstance().removeDown(source);

                            Properties alertProps = new Properties();
                            try {
                                // The clear code depends on which alarm is open on the same
                                // entity: an open "THREE POLL" alarm, for example, yields
                                // "THREE-POLL-CLEAR". When none of the three codes match, the
                                // alarm code stays empty.
                                alertProps = EventMgr.getFaultMgr().getPropertiesOfAlert(empObj.getName() + "_Poll");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (alertProps != null) {
                                if (alertProps.getProperty("ALARMCODE").equals("ONE POLL")) {
                                    alarmCode = "ONE-POLL-CLEAR";
                                    eventType = "ONE-POLL-CLEAR";
                                    break;
                                } else if (alertProps.getProperty("ALARMCODE").equals("THREE POLL")) {
                                    alarmCode = "THREE-POLL-CLEAR";
                                    eventType = "THREE-POLL-CLEAR";
                                    break;
                                } else if (alertProps.getProperty("ALARMCODE").equals("DEVICE DOWN")) {
                                    alarmCode = "DEVICE-DOWN-CLEAR";
                                    eventType = "Device Up";
                                }
                            }
                            break;
                    }

                    // Clear events always go out, so an alarm can close while suppression is
                    // active; other severities are dropped while the device is suppressed.
                    if (currentSeverity == clearSeverity || !SuppressAlarmDBUtil.isDeviceInSuppressionState(source)) {
                        DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "Event is generated with errormsg -> " + errorMsg + " ,alarmcode -> " + alarmCode + " ,entity -> " + entity + " for the device -> " + empObj.getName());
                        OpManagerServerUtil.generateEvent(source, currentSeverity, entity, category, errorMsg, alarmCode, displayName, eventType);
                        DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "Event is generated successfully for the device for the device -> " + empObj.getName());
                    }
                    // With the watchdog enabled, a device that comes back clear and is in the
                    // failed-MO cache gets the background action with code 11 queued.
                    if (FailedPDUtil.isWatchDogEnabled()) {
                        try {
                            if (currentSeverity == clearSeverity && FailedPDCacheHandler.isFailedMOsCacheContains(source)) {
                                FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(source, 11, FailedPDUtil.getResumePollPreference(), "_DeviceIsUp"));
                                if (FailedPDConstants.isAdditionalLog) {
                                    FailedPDLogger.printAdditionalLog(1, "SPOLL :: Device UP BackgroundAction Initiated for :" + source);
                                }
                            }
                        } catch (Exception e) {
                            FailedPDLogger.printErr(1, "SPOLL :: Exception :: BackgroundAction for Polls ::" + e.getMessage(), e);
                        }
                    }
                } else if (prevDebCount > 0) {

                    DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "Debounce count changed. But severity is not changed for the device :: " + empObj.getName());
                    currentSeverity = prevSeverity;

                }
                else {
                    currentSeverity = clearSeverity;
                }
                // A response time of -1 marks an unreachable device and is not stored. Agent
                // devices do not store it here either.
                if (responseTime != -1 && !isAgentDevice) {
                    info.setValue(mpd, responseTime, "Device");
                }
                String packetLoss = p.getProperty("packetLoss");
                if (packetLoss != null) {
                    try {
                        info.setValue(mpd, Integer.parseInt(packetLoss), "Packet_Loss");
                    }
                    catch (NumberFormatException nfe) {
                        DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE, "Exception while calculating Packet Loss for the device :: " + empObj.getName(), nfe);
                        System.err.println("Exception while calculating Packet Loss for " + empObj.getName() + "  " + nfe.getMessage());
                    }
                }

                if (isAgentDevice && !NmsUtil.isOPMLiteEdition) {
                    AgentUtil.getInstance().queryAndUpdatePropertiesForDC(empObj);
                }

                long t1 = System.currentTimeMillis();
                long t2 = 0;
                // Pollers are looked up for the parent of the device's category. They run only for
                // managed devices at clear severity, outside the lite edition and not for agent
                // devices, and the time they take is measured from t1 to t2.
                List pollers = cateHandler.getPollers(cateHandler.getParentCategory(empObj.getCategory()));
                if (!NmsUtil.isOPMLiteEdition && !isAgentDevice) {
                    Iterator it = pollers.iterator();
                    while (it.hasNext()) {
                        CategoryPoller poller = (CategoryPoller) it.next();
                        if (currentSeverity == clearSeverity && empObj.getManaged()) {
                            Vector evtVect = poller.poll(empObj, pdata, info, mpd);
                            logger.log(Level.FINE, "evtVect " + evtVect);
                            if (evtVect != null && evtVect.size() > 0) {
                                Enumeration enu = evtVect.elements();
                                while (enu.hasMoreElements()) {
                                    Object obj = enu.nextElement();
                                    if (obj != null && obj instanceof Event) {
                                        Event evt = (Event) obj;
                                        // Each returned event is rewritten to the "<source>_Poll"
                                        // entity and the current time before it is added.
                                        evt.setEntity(evt.getSource() + "_Poll");
                                        evt.setTime(System.currentTimeMillis());
                                        DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "Generating Event for " + evt.getEntity() + "  with message " + evt.getText() + " for the device -> " + empObj.getName());
                                        logger.log(Level.FINE, "Generating Event for " + evt.getEntity() + "  with message " + evt.getText());
                                        try {
                                            eApi.addEvent(evt);
                                        } catch (Exception e) {
                                            DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE, "Exception ocuured while adding an event for the device -> " + empObj.getName(), e);
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    t2 = System.currentTimeMillis();
                }
                // Nothing is stored when no values were collected. In that case isDataSaved stays
                // false and a recorded error message is audited in the finally block.
                if (info.getKeys() != null) {
                    if (pInfo != null && t2 > 0) {
                        pInfo.setOtherTS((int) (t2 - t1));
                    }
                    info.setStoreTime(System.currentTimeMillis());
                    // The two storage routes differ only in how StoreData is driven: through its
                    // constructor, or by setting the collected info and calling storeData when
                    // PollMgr.isSPOLL is set.
                    if (!PollMgr.isSPOLL) {
                        new StoreData(info);
                    } else {
                        StoreData storeSPOLLData = new StoreData();
                        storeSPOLLData.setColinfo(info);
                        storeSPOLLData.storeData();
                    }
                    isDataSaved = true;
                }

                DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "prevState -> " + prevState + ",PrevStatus -> " + prevSeverity + ",prevDebounceCount -> " + prevDebCount + ",empObj -> " + empObj.getState() + ", " + empObj.getDependent() + ", " + empObj.getDebounceCount() + " is returned at the end of the block for the device :: " + empObj.getName());
                return empObj;
            } else {

                DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "Dependency not allowing to poll for the device :: " + empObj.getName());

                errMsg = "Dependency not allowing to poll";
                // When the dependency blocks the poll, an agent device is still sent a request
                // unless its previous state was 3.
                if (prevState != 3) {
                    if (isAgentDevice) {
                        AgentUtil.sendRequestToAgentDevice(empObj.getName());
                    }
                }
                if (pInfo != null) {
                    pInfo.setIsError(true);
                    try {
                        PollDataCollAudit.getInstance().checkThresholdAndWrite(pInfo, System.currentTimeMillis(), System.currentTimeMillis(), Boolean.TRUE);
                    } catch (Exception exTest) {
                        exTest.printStackTrace();
                    }
                }
                return empObj;
            }
        } finally {
            // Non-SNMP polls drop the device's poll configuration here. SNMP polls leave it for
            // the asynchronous processData, which reads it again.
            if (empObj != null && !statusPollDAO.useSNMP(empObj)) {
                pollConfigMap.remove(empObj.getName());
            }
            // A failure is audited only when a reason was recorded and nothing was stored, so a
            // poll that is skipped with no message leaves no audit entry.
            if (!isDataSaved && errMsg != null) {
                audit.logFailure(pdata, errMsg);
            }
        }
    }

    /**
     * Run when an alarm on the given entity is cleared or deleted. Poll alarms reset the device's
     * debounce count to 0 and move state 2 back to 1, and every poller of the device's own
     * category (not its parent category) then gets the alert. Any exception, including an unknown
     * entity, is printed and ignored.
     */
    public void handleAlarmClearDelete(String entity) {
        try {
            Alert alert = EventMgr.getFaultMgr().getAlert(entity);
            String source = alert.getSource();
            // Alarms whose source is not an OpManagerObject are ignored.
            if (!(tApi.getByName(source) instanceof OpManagerObject)) {
                return;
            }
            OpManagerObject opmObj = (OpManagerObject) tApi.getByName(alert.getSource());
            PolledData pdata = getPolledDataForDevice(alert.getSource());

            if (opmObj == null) {
                return;
            }
            Properties alertProps = alert.getProperties();
            String alarmCode = alertProps.getProperty("ALARMCODE");
            if (alarmCode == null) {
                alarmCode = "";
            }
            // Only the three status-poll alarm codes reset the device. Pollers are still told
            // about alarms with other codes.
            if ((alarmCode.equals("ONE POLL")) || (alarmCode.equals("THREE POLL")) || (alarmCode.equals("DEVICE DOWN"))) {
                int state = opmObj.getState();
                if (state == 2) {
                    opmObj.setState(1);
                }
                opmObj.setDebounceCount(0);
                tApi.updateObject(opmObj, false, false);
            }
            List pollers = cateHandler.getPollers(opmObj.getCategory());
            Iterator it = pollers.iterator();
            CategoryPoller poller;
            while (it.hasNext()) {
                poller = (CategoryPoller) it.next();
                poller.handleAlarmClearOrDelete(opmObj, alert, pdata);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Keeps the HA pair's stored state in step with an alarm's severity. Severity 5 or -1 maps to
     * state 1 and anything else to 2. Nothing is done if the severity did not change or the source
     * has no MO id.
     */
    public void handleAlarmClearDeleteForHADevices(Alert alert) {
        try {
            Properties alertProps = alert.getProperties();
            int severity = Integer.parseInt(alertProps.getProperty("severity"));
            int previousSeverity = Integer.parseInt(alertProps.getProperty("previousSeverity"));
            if (previousSeverity == severity) {
                return;
            }
            int state = 2;
            if (severity == 5 || severity == -1) {
                state = 1;
            }
            String source = alert.getSource();
            Long moid = MODBUtil.getInstance().getMoID(source);
            if (moid != null) {
                SelectQuery sq = new SelectQueryImpl(new Table("HAMonitoringDetails"));
                sq.addSelectColumn(new Column("HAMonitoringDetails", "*"));
                // Finds the HA row whose primary MO id is the alarm's source; getRow below takes
                // the first matching row.
                Criteria cr = new Criteria(new Column("HAMonitoringDetails", "PRIMARYMOID"), moid, 0);
                sq.setCriteria(cr);
                DataObject dataObj = DataAccess.get(sq);
                if (!dataObj.isEmpty()) {
                    Row row = dataObj.getRow("HAMonitoringDetails");
                    // Entities containing "_PrimaryServer" update the primary column, all others
                    // the secondary. The same DataObject is then passed to the device cache so the
                    // cached HA details match the database.
                    if (alertProps.getProperty("entity").contains("_PrimaryServer")) {
                        row.set("PRIMARYSTATE", state);
                    } else {
                        row.set("SECONDARYSTATE", state);
                    }
                    dataObj.updateRow(row);
                    DataAccess.update(dataObj);
                    DeviceCacheHandler.getInstance().updateHADeviceDetails(source, dataObj);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private PolledData getPolledDataForDevice(String agent) {
        try {
            String pdKey = "stat" + "\t" + agent + "\t" + "2.2.1.16";
            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            return (PolledData) pollAPI.getPolledData(pdKey);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List getPollers(String category) {
        return cateHandler.getPollers(category);
    }

    /**
     * Clears the singleton and the APIs so a later getInstance builds a new collector. The
     * category handler is released as well.
     */
    public void releaseResources() {
        try {
            edc = null;
            tApi = null;
            eApi = null;
            if (cateHandler != null) {
                cateHandler.releaseResources();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Background thread that rediscovers a device which answered again after being unreachable
     * with an unknown type and category. It refreshes the object with every stored credential and
     * then rebuilds its polls.
     */
    class DiscoveringNonPingableDevice extends Thread {

        OpManagerObject obj = null;
        private TopoAPI topoAPI = null;

        public DiscoveringNonPingableDevice(OpManagerObject empObj) {
            obj = empObj;
            if (topoAPI == null) {
                topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            }
        }

        @Override
        public void run() {

            // The topology API is fetched again on the worker thread.
            try {
                topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");

            } catch (Exception ex) {
                OpManagerLogger.printLog(1, "Error while deleting non pingable device." + ex.getMessage());
            }
            try {
                FillCredentialDetails fillCredDetails = new FillCredentialDetails();
                // Every known credential is offered to the refresh, since the device's type is
                // still unknown at this point.
                String[] allCredentials = fillCredDetails.getAllCredentials();

                boolean reDiscoverResult = ((TopoDB) topoAPI).refreshObject(obj, allCredentials);
                if (reDiscoverResult) {
                   String[] groups = obj.getGroupNames();
                   doPostRefresh(obj, topoAPI, obj.getName(), groups); 
                }

            } catch (Exception ex) {
                OpManagerLogger.printLog(1, "Exception while rediscovering the non pingable device." + ex.getMessage());
                obj.removeUserProperty("DeviceReachable");
                try {
                    topoAPI.updateObject(obj);
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
            }
        }


        /**
         * Runs after a successful refresh. It waits up to about 2 s, checking every 100 ms, for
         * the refreshed object to appear by name, gives up if it never does, and otherwise updates
         * the business view cache with the groups read before the refresh.
         */
        private void doPostRefresh(OpManagerObject obj, TopoAPI api, String nameOfTheMO, String[] groups) {

            Properties p1 = obj.getProperties();
            long startTime = System.currentTimeMillis();
            String objName = obj.getName();
            OpManagerObject opmObj = null;
            try {
                opmObj = (OpManagerObject) api.getByName(objName);
                while (opmObj == null && (System.currentTimeMillis() - startTime) < 2000L) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception et) {
                        et.printStackTrace();
                    }
                    opmObj = (OpManagerObject) api.getByName(objName);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            if (opmObj == null) {
                return;
            }
            String newCategory = opmObj.getCategory();
            BusinessViewRuntime.getInstance().addBusinessViewSymbolsToCache(nameOfTheMO, groups, newCategory);
            Properties p2 = opmObj.getProperties();
            // p1 was read from the object before the refresh. Inventory collection runs only when
            // the refreshed object's properties are equal to it.
            if (p1.equals(p2)) {
                InventoryCollection.getInstance().performInventoryCollection(opmObj);
            }
            PollAPI pApi = (PollAPI) NmsUtil.getAPI("PollAPI");
            if (pApi == null) {
                return;
            }
            try {
                Vector pds = pApi.getPollsForAgent(objName);
                // If the device's only poll is the status poll built like the key in
                // getPolledDataForDevice, that poll is removed and the polls for the refreshed
                // object are added. Devices that already have more than one poll keep their polls.
                if (pds.size() == 1) {
                    String pdName = (String) pds.elementAt(0);
                    if (pdName.startsWith("stat") && pdName.endsWith("2.2.1.16")) {
                        pApi.removePoll((PolledData) pApi.getPolledData(pdName), false);
                        pApi.addPolledDataForMO(opmObj);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds canned ping output for simulated pinging: packet loss 0, severity "5" and response
     * time 1 ms, so every simulated device is treated as answering.
     */
    public Properties setPingProps(String ipAddress) {
        Properties pingProps = new Properties();
        try {
            String pingCmd = "Pinging " + ipAddress + " with 32 bytes of data:\n";
            String pingreply = "Reply from " + ipAddress + ": bytes=32 time=1ms TTL=128\n";
            StringBuilder sb = new StringBuilder();
            sb.append(pingCmd);
            sb.append(pingreply);
            sb.append(pingreply);
            sb.append(pingreply);
            sb.append("\n");
            sb.append("Ping statistics for " + ipAddress + ":\n");
            sb.append("Packets: Sent = 4, Received = 4, Lost = 0 (0% loss),\n");
            sb.append("Approximate round trip times in milli-seconds:\n");
            sb.append("Minimum = 0ms, Maximum = 1ms, Average = 0ms");
            pingProps.put("output", sb.toString());
            pingProps.put("packetLoss", "0");
            pingProps.put("severity", "5");
            pingProps.put("responseTime", "1");
        } catch (Exception excep) {
            excep.printStackTrace();
        }
        return pingProps;
    }

    /**
     * Handles one SNMP status poll without blocking the poll thread. The constructor sends the
     * request, processResponse records the reply and schedules run, and run turns it into a device
     * status through processData, or through the HA secondary check first.
     */
    private class SNMPSpollDataCollector extends AbstractOpmSnmpRespHandler implements Runnable {

        final OpManagerObject opmObject;
        final TopoAPI topoApi;
        final PolledData pd;
        /**
         * requestStartTime times the main request and startReqTime the HA secondary request. The
         * responseTime field holds the elapsed milliseconds passed to getProps.
         */
        long requestStartTime = 0, responseTime = 0, startReqTime = 0;
        ResultEvent evt = null;
        PollingInfo pInfo = null;
        boolean isDataSaved_SNMP = false;
        String errMsg_SNMP = null;
        /**
         * Comma-delimited list of up values taken from the access point's status OID; it stays
         * null for ordinary devices.
         */
        String upValues;

        private SNMPSpollDataCollector(OpManagerObject opmObject, TopoAPI topoApi, PolledData pd) {
            this.opmObject = opmObject;
            this.topoApi = topoApi;
            this.pd = pd;
            // PollingInfo is kept only when stats are enabled; the policy name gets a "-SNMP"
            // suffix so these timings are told apart.
            if (pInfo == null && pd.isStatsEnabled()) {
                pInfo = new PollingInfo(pd.getScheduleTime(), pd.getProtocol(), pd.getAgent(), pd.getPolicyName() + "-SNMP", pd.getPeriod());
                pInfo.setThreadProcessID(pd.getThreadProcessID());
                pInfo.setMinID(pd.getId());
            }
            // For a wireless access point the OID is the template's first status-poll OID with the
            // AP's MAC in decimal appended. The up values are kept for parseSNMPStatus. Every
            // other device is polled with OIDS_LIST.
            WLCAPDetails apDetails = WLCTopoUtil.getInstance().getAPDetailsIfAPMO(opmObject);
            if (apDetails != null) {
                String templateName = opmObject.getUserProperty("APTEMPLATE");
                String macIndecimal = apDetails.getMacInDecimal();
                WLCOIDProps statusPollOId = (WLCOIDProps) WLCOIDCacheUtils.getInstance().getStatusPollOID(templateName).getOidProps().get(0);
                upValues = statusPollOId.getUpValues();
                String oid = statusPollOId.getOID() + macIndecimal;
                SnmpOID[] oidsList = {new SnmpOID(oid)};
                send(oidsList);
                OpManagerLogger.printLog(4, "WLC Access Point Status polled using SNMP for " + opmObject.getName());
            } else {
                send(OIDS_LIST);
            }
        }

        /**
         * Borrows a pooled request server and sends the GET. When sending returns -1 the failure
         * is processed at once; otherwise this handler is registered under the request id. The
         * server goes back to the pool in every case.
         */
        private void send(SnmpOID[] oidsList) {
            SnmpRequestServer requestSvr = null;
            try {
                requestSvr = reqSvr.get();
                requestSvr.setSnmpOIDList(oidsList);
                fillDetails(requestSvr);
                requestStartTime = System.currentTimeMillis();
                int reqID = requestSvr.sendGetRequestList();
                if (reqID == -1) {
                    Properties respProp = new Properties();
                    // A Boolean, not a String, is stored here. Properties.getProperty returns null
                    // for it, so parseBoolean in updateDeviceStatus reads false and the device is
                    // handled as not answering.
                    respProp.put("result", false);
                    processData(respProp);
                    OpManagerLogger.printLog(3, "SNMPSpollDataCollector:send:: reqID is -1  for the device :: " + opmObject.getDisplayName());
                } else {
                    reqSvr.put(reqID, this);
                }
            } catch (Exception x) {
                x.printStackTrace();
            } finally {
                if (requestSvr != null) {
                    reqSvr.returnRequestServer(requestSvr);
                }
            }
        }

        /**
         * Sets the version to 3 with the node's user and context. A null context name becomes
         * empty, and a context engine ID is set only when the user property is non-empty.
         */
        public void setVersionThree(SnmpRequestServer requestSvr, SnmpNode snmpNode) {
            requestSvr.setSnmpVersion(3);
            requestSvr.setPrincipal(snmpNode.getUserName());
            String contextName = snmpNode.getContextName();
            requestSvr.setContextName(contextName == null ? "" : contextName);
            String contextEngineID = snmpNode.getUserProperty("contextEngineID");
            if (contextEngineID != null && !contextEngineID.equals("")) {
                requestSvr.setContextID(contextEngineID);
            }
        }

        /**
         * When the poll names a reporting server, that server's node supplies the SNMP settings
         * and its address is the target; otherwise the agent's poll address is used. The version
         * string maps "v3" to setVersionThree, "v2" to 1 and anything else to 0.
         */
        private void fillDetails(SnmpRequestServer requestSvr) {
            SnmpNode snmpNode = opmObject;
            String reportServer = pd.getReportingServer();
            if ((reportServer != null) && !reportServer.trim().isEmpty()) {
                try {
                    TopoAPI topoapi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                    OpManagerObject opmobj = (OpManagerObject) topoapi.getByName(reportServer);
                    snmpNode = opmobj;
                    requestSvr.setTargetHost(APIUtil.getInstance().getPollUsing(reportServer));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                requestSvr.setTargetHost(APIUtil.getInstance().getPollUsing(pd.getAgent()));
            }
            requestSvr.setTimeout(snmpNode.getSnmpTimeout());
            requestSvr.setRetries(snmpNode.getSnmpRetries());
            requestSvr.setTargetPort(snmpNode.getSnmpport());
            requestSvr.setCommunity(snmpNode.getCommunity());
            requestSvr.setSendTimeoutEvents(true);
            if (snmpNode.getVersion().equalsIgnoreCase("v3")) {
                setVersionThree(requestSvr, snmpNode);
            } else if (snmpNode.getVersion().equalsIgnoreCase("v2")) {
                requestSvr.setSnmpVersion(1);
            } else {
                requestSvr.setSnmpVersion(0);
            }
        }

        public void pdVectorCleanUp() {
        }

        /**
         * Records the reply and the elapsed time since the send, then queues this object on the
         * shared scheduler so the processing runs on another thread.
         */
        public void processResponse(ResultEvent evt) {
            this.evt = evt;
            responseTime = System.currentTimeMillis() - requestStartTime;
            if (pInfo != null) {
                pInfo.setReqProcessOffset(requestStartTime, System.currentTimeMillis(), Boolean.TRUE);
            }
            scheduler.scheduleNow(this);
        }

        /**
         * Mirrors the main poll path for SNMP results: updateDeviceStatus first converts the raw
         * result into severity and response-time properties and saves any state change. There is
         * no agent or IP driver handling here, and no PollingInfo timing for category polls.
         */
        private void processData(Properties respProp) {
            try {
                Properties p = updateDeviceStatus(respProp);
                CollectedInfo info = new CollectedInfo();
                info.setAgent(pd.getAgent());
                info.setTime(System.currentTimeMillis());
                MultiplePolledData mpd = new MultiplePolledData();
                mpd.setId(pd.getId());
                mpd.setProperties(pd.getProperties());
                if (pInfo != null) {
                    info.addPollingInfo(pInfo);
                }
                OpManagerObject empObj = opmObject;
                String displayName = empObj.getDisplayName();
                int prevSeverity = empObj.getStatus();
                int prevDebCount = empObj.getDebounceCount();
                int prevState = empObj.getState();
                int currentSeverity = 0;
                long stTime = System.currentTimeMillis();
                int responseTime = 1;
                DevicePollingConfigurations devicePoll = OpManagerDataCollector.getInstance().pollConfigMap.get(empObj.getName());

                if (depChk.checkDependency(empObj, tApi)) {

                    // Same recovery rule as the main path: a device marked "no" that still has
                    // response time -1 stays as it is and only the audit message is set.
                    String isReachable = empObj.getUserProperty("DeviceReachable");
                    if (isReachable != null && isReachable.equalsIgnoreCase("no")) {
                        if (p.getProperty("responseTime") != null) {
                            responseTime = Integer.parseInt(p.getProperty("responseTime"));
                        }
                        if (responseTime == -1) {
                            errMsg_SNMP = " SNMPSpollDataCollector Case3: Device is still not reachable";
                            return;
                        } else {
                            empObj.setUserProperty("DeviceReachable", "yes");
                            if (empObj.getType().equalsIgnoreCase("unknown") && empObj.getCategory().equalsIgnoreCase("unknown")) {
                                if (empObj.getPortNumber() == 0) {

                                    boolean checkFirst = true;
                                    try {
                                        checkFirst = tApi.updateObject(empObj);
                                        if (checkFirst) {

                                            DiscoveringNonPingableDevice discPingable = new DiscoveringNonPingableDevice(empObj);
                                            discPingable.start();
                                        }
                                    } catch (Exception ex) {
                                        errMsg_SNMP = "SNMPSpollDataCollector Case 0:Exception while updating empObj for non pingable device before rediscovery." + ex.getMessage();
                                        OpManagerLogger.printLog(1, "SNMPSpollDataCollector Case 0:Exception while updating empObj for non pingable device before rediscovery." + ex.getMessage());
                                    }
                                } else {
                                    try {
                                        tApi.updateObject(empObj);
                                    } catch (Exception ex) {
                                        errMsg_SNMP = " SNMPSpollDataCollector Case 1:Exception while updating empObj for non pingable device." + ex.getMessage();
                                        OpManagerLogger.printLog(1, " SNMPSpollDataCollector Case 1:Exception while updating empObj for non pingable device." + ex.getMessage());
                                    }
                                }
                            } else {
                                try {
                                    tApi.updateObject(empObj);
                                } catch (Exception ex) {
                                    errMsg_SNMP = " SNMPSpollDataCollector Case2:Updating due to change in type or category." + "Exception while updating empObj for non pingable device." + ex.getMessage();
                                    OpManagerLogger.printLog(1, "Case2:Updating due to change in type or category." + "Exception while updating empObj for non pingable device." + ex.getMessage());
                                }
                            }
                        }

                    }
                    // The severity comes from updateDeviceStatus, which returns -1 unless a
                    // debounce threshold was just reached or the device recovered.
                    currentSeverity = Integer.parseInt(p.getProperty("severity"));
                    if (p.getProperty("responseTime") != null) {
                        responseTime = Integer.parseInt(p.getProperty("responseTime"));
                    }
                    logger.log(Level.FINE, "DevicePoller Props " + p);
                    if (currentSeverity >= 0) {
                        String source = empObj.getName();
                        String entity = source + "_Poll";
                        String category = empObj.getCategory();
                        String errorMsg = null;
                        String alarmCode = "";
                        String eventType = "";
                        String depends = empObj.getDependent().trim();
                        logger.log(Level.FINE, empObj.getName() + " is depends on " + depends);
                        // Dependency handling matches the main path: the dependency is polled
                        // through collectDataAndGetUpdatedObject, and a refusal ends processing
                        // with no event.
                        if (currentSeverity < 5 && depends != null && depends.length() > 0) {
                            try {
                                PolledData dependsObjPD = getPolledDataForDevice(depends);
                                logger.log(Level.FINE, "Dependent device polleddata is " + dependsObjPD);
                                if (dependsObjPD != null) {
                                    Vector dependsObjPDVec = new Vector();
                                    dependsObjPDVec.addElement(dependsObjPD);
                                    OpManagerObject dependsObj = collectDataAndGetUpdatedObject(dependsObjPDVec);
                                    if (!depChk.checkDependency(empObj, dependsObj, tApi)) {
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Same mapping as the main path, except that an expired TTL does not
                        // change the message.
                        switch (currentSeverity) {
                            case 1:
                                errorMsg = DevicePollingConfigurations.criticalMsg;
                                alarmCode = "DEVICE DOWN";
                                eventType = "Device Down";
                                if (prevState != 2) {
                                    DownDevices.getInstance().addDown(source);
                                }
                                break;

                            case 2:
                                errorMsg = DevicePollingConfigurations.troubleMsg;
                                alarmCode = "THREE POLL";
                                eventType = "THREE POLL";
                                if (prevState != 2) {
                                    DownDevices.getInstance().addDown(source);
                                }
                                break;

                            case 3:
                                errorMsg = DevicePollingConfigurations.attentionMsg;
                                alarmCode = "ONE POLL";
                                eventType = "ONE POLL";
                                DownDevices.getInstance().addDown(source);
                                break;

                            case 5:
                                errorMsg = deviceUpMsg;
                                DownDevices.getInstance().removeDown(source);
                                Properties alertProps = new Properties();
                                try {
                                    alertProps = EventMgr.getFaultMgr().getPropertiesOfAlert(empObj.getName() + "_Poll");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                if (alertProps != null) {
                                    if (alertProps.getProperty("ALARMCODE").equals("ONE POLL")) {
                                        alarmCode = "ONE-POLL-CLEAR";
                                        eventType = "ONE-POLL-CLEAR";
                                        break;
                                    } else if (alertProps.getProperty("ALARMCODE").equals("THREE POLL")) {
                                        alarmCode = "THREE-POLL-CLEAR";
                                        eventType = "THREE-POLL-CLEAR";
                                        break;
                                    } else if (alertProps.getProperty("ALARMCODE").equals("DEVICE DOWN")) {
                                        alarmCode = "DEVICE-DOWN-CLEAR";
                                        eventType = "Device Up";
                                    }
                                }
                                break;
                        }
                        if (currentSeverity == clearSeverity || !SuppressAlarmDBUtil.isDeviceInSuppressionState(source)) {
                            DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "Event is generated with errormsg -> " + errorMsg + " ,alarmcode -> " + alarmCode + " ,entity -> " + entity + " for the SNMP device -> " + empObj.getName());
                            OpManagerServerUtil.generateEvent(source, currentSeverity, entity, category, errorMsg, alarmCode, displayName, eventType);
                            DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "Event is generated successfully for the SNMP device-> " + empObj.getName());
                        }
                    } else if (prevDebCount > 0) {

                        currentSeverity = prevSeverity;

                    }
                    else {
                        currentSeverity = clearSeverity;
                    }
                    if (responseTime != -1) {
                        info.setValue(mpd, responseTime, "Device");
                    }
                    String packetLoss = p.getProperty("packetLoss");
                    if (packetLoss != null) {
                        try {
                            info.setValue(mpd, Integer.parseInt(packetLoss), "Packet_Loss");
                        }
                        catch (NumberFormatException nfe) {

                        }
                    }
                    // Unlike the main path, the category pollers here are not gated by the lite
                    // edition; only clear severity and a managed device are required.
                    List pollers = cateHandler.getPollers(cateHandler.getParentCategory(empObj.getCategory()));
                    Iterator it = pollers.iterator();
                    while (it.hasNext()) {
                        CategoryPoller poller = (CategoryPoller) it.next();
                        if (currentSeverity == clearSeverity && empObj.getManaged()) {
                            Vector evtVect = poller.poll(empObj, pd, info, mpd);
                            logger.log(Level.FINE, "evtVect " + evtVect);
                            if (evtVect != null && evtVect.size() > 0) {
                                Enumeration enu = evtVect.elements();
                                while (enu.hasMoreElements()) {
                                    Object obj = enu.nextElement();
                                    if (obj != null && obj instanceof Event) {
                                        Event evt = (Event) obj;
                                        evt.setEntity(evt.getSource() + "_Poll");
                                        evt.setTime(System.currentTimeMillis());
                                        logger.log(Level.FINE, "Generating Event for " + evt.getEntity() + "  with message " + evt.getText());
                                        try {
                                            eApi.addEvent(evt);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (info.getKeys() != null) {
                        info.setStoreTime(System.currentTimeMillis());
                        if (!PollMgr.isSPOLL) {
                            new StoreData(info);
                        } else {
                            StoreData storeSPOLLData = new StoreData();
                            storeSPOLLData.setColinfo(info);
                            storeSPOLLData.storeData();
                        }
                        isDataSaved_SNMP = true;
                    }
                } else {
                    DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "Dependency not allowing to poll for the SNMP device -> " + empObj.getName());
                    errMsg_SNMP = " SNMPSpollDataCollector Case4 : Dependency not allowing to poll";
                }
            } finally {
                pollConfigMap.remove(opmObject.getName());
            }
        }

        /**
         * Turns the raw SNMP result into the device's debounce count, state and severity, and
         * saves the change through a locked checkout. The returned severity is -1 unless a
         * threshold was newly reached or the device recovered. On any exception the input
         * properties are returned as they came in.
         */
        private Properties updateDeviceStatus(Properties prop) {
            try {
                Properties retProps = new Properties();
                int severity = -1;
                int t = -1;
                OpManagerObject empObj = null;
                empObj = opmObject;
                String deviceName = empObj.getName();
                int port = empObj.getPortNumber();
                int prevStatus = empObj.getStatus();
                int prevState = empObj.getState();
                int prevDebCount = empObj.getDebounceCount();

                // Missing or non-String values read as false, so only the string "true" from
                // setProps counts as connected.
                boolean connected = Boolean.parseBoolean(prop.getProperty("result"));
                DevicePollingConfigurations devicePoll = OpManagerDataCollector.getInstance().pollConfigMap.get(empObj.getName());

                if (!connected) {
                    DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "SNMP device Not Reachable -> " + deviceName);
                    int debCountBeforeUpdate = prevDebCount;
                    // A debounce count of -1 is first normalised by the device poller. The count
                    // it leaves is kept, so the threshold check below can tell a device that was
                    // already past critical.
                    if (prevDebCount == -1) {
                        devPoll.updateDeviceStatus(empObj, devicePoll);
                        debCountBeforeUpdate = empObj.getDebounceCount();
                    }
                    severity = dchk.checkDebounce(empObj, false, devicePoll);
                    retProps.setProperty("severity", String.valueOf(severity));
                    int debounceCount = empObj.getDebounceCount();
                    // Only report a severity when the debounce count reaches a poll threshold for the first time
                    if ((debounceCount == DevicePollingConfigurations.attentionPollCount) || (debounceCount == DevicePollingConfigurations.troublePollCount) || (debounceCount == DevicePollingConfigurations.criticalPollCount)) {
                        // With attentionPollCount 1, troublePollCount 3 and criticalPollCount 5,
                        // for example: a count going from 2 to 3 keeps the severity. A count of 5
                        // with a previous count of 5 gives -1, because critical was already
                        // reported. A count of 4 matches no threshold and also gives -1.
                        if (((prevDebCount == -1 && debCountBeforeUpdate >= DevicePollingConfigurations.criticalPollCount)||(prevDebCount >= DevicePollingConfigurations.criticalPollCount))) {
                            severity = -1;
                        }
                    } else {
                        severity = -1;
                    }
                    // State 2 is set whenever a severity is reported, and also when the count
                    // started at -1.
                    if (severity != -1 || prevDebCount == -1) {
                        empObj.setState(2);
                    }
                    retProps.setProperty("responseTime", String.valueOf(t));
                } else {
                    // A successful reply resets the count to 0 and the state to 1. A clear
                    // severity is returned only when the device was counting failures in a state
                    // other than 1, or was normalised from -1 with a non-clear status; an IP
                    // address update follows recovery from critical.
                    retProps.setProperty("responseTime", prop.getProperty("responseTime"));
                    if ((empObj.getState() != 1) && empObj.getDebounceCount() > 0) {
                        OpManagerLogger.printLog(4, ">>>> Not in clear severity " + empObj.getName());
                        severity = clearSeverity;
                        if (empObj.getStatus() == criticalSeverity) {
                            devPoll.updateIpAddress(empObj);
                        }
                    }
                    if (empObj.getDebounceCount() == -1) {
                        devPoll.updateDeviceStatus(empObj, devicePoll);
                        DownDevices.getInstance().removeDependentUnavailable(empObj.getName());
                        DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "clearing status since parent is up for the SNMP device -> " + empObj.getName());
                        if (empObj.getStatus() != clearSeverity) {
                            severity = clearSeverity;
                        }
                    }
                    empObj.setDebounceCount(0);
                    retProps.setProperty("severity", String.valueOf(clearSeverity));
                    empObj.setState(1);
                }
                // The database is touched only when the status, debounce count or state differs
                // from the values read at the start.
                if (empObj.getStatus() != prevStatus || empObj.getDebounceCount() != prevDebCount || empObj.getState() != prevState) {
                    OpManagerObject newOpmObj = null;
                    try {
                        // Checks out a fresh locked copy. Failure to get it gives -1, so no event
                        // is raised for a change that could not be saved.
                        newOpmObj = (OpManagerObject) DBServer.topodb.checkOut(empObj.getName(), DBServer.topodb.getLockTimeout());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (newOpmObj == null) {
                            severity = -1;
                        } else {
                            // Unmanaged devices are unlocked without saving and report -1. For
                            // managed ones the new count is copied only when the device is clear
                            // or not suppressed, so suppression freezes the count while the state
                            // still changes.
                            if (newOpmObj.getManaged()) {
                                if (empObj.getStatus() == clearSeverity
                                        || !SuppressAlarmDBUtil.isDeviceInSuppressionState(empObj.getName())) {
                                    newOpmObj.setDebounceCount(empObj.getDebounceCount());
                                }
                                newOpmObj.setState(empObj.getState());
                                DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "newOpmObj for the SNMP device -> " + newOpmObj.getName() + " with status -> " + newOpmObj.getStatus() + ", state -> " + newOpmObj.getState() + ", debouncecount -> " + newOpmObj.getDebounceCount());
                                tApi.updateObject(newOpmObj, false, true);
                            } else {
                                DBServer.topodb.unlock(newOpmObj);
                                severity = -1;
                            }
                            // The stored object's properties, minus its name, are copied back so
                            // the in-memory object used by processData matches what was saved.
                            Properties currentProps = newOpmObj.getProperties();
                            currentProps.remove("name");
                            empObj.setProperties(currentProps);

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                retProps.setProperty("severity", String.valueOf(severity));
                return retProps;
            } catch (Exception x) {
                x.printStackTrace();
                return prop;
            }
        }

        /**
         * A non-empty reply counts as DOWN only when up values exist and do not contain the reply
         * wrapped in commas. For example, up values ",1,2," and reply "2" give ACTIVE, while reply
         * "3" gives DOWN. Only ERROR is read by getProps; STATUS is not used there.
         */
        public Properties parseSNMPStatus(SnmpVarBind bind, String snmpVersion) {
            SnmpVar var = bind.getVariable();
            String snmpResponse = var.toString();
            Properties returnProps = new Properties();
            if (snmpResponse != null && !snmpResponse.equals("NULL") && !snmpResponse.equals("")) {
                if ((upValues != null) && (!upValues.contains(","+snmpResponse+","))){
                    returnProps.setProperty("STATUS", "DOWN");
                    returnProps.setProperty("ERROR", "SNMP Response : " + snmpResponse);
                    OpManagerLogger.printLog(1, "SNMPSpollDataCollector :: Status Poll parsed using upValues [" + upValues + "] for agent : " + pd.getAgent() + ", Returned : " + returnProps);
                } else {
                returnProps.setProperty("STATUS", "ACTIVE");
                }
            } else if ((snmpVersion.startsWith("v2") || snmpVersion.startsWith("v3")) && (bind.getErrindex() != 0 || bind.getErrindex() == 129)) {
                returnProps.setProperty("STATUS", "DOWN");
                returnProps.setProperty("ERROR", "Error Index : " + bind.getErrindex());
                OpManagerLogger.printLog(4, "SNMPSpollDataCollector :: Status Poll parsed for agent : " + pd.getAgent() + ", Error Index : " + bind.getErrindex() + ", Error String : " + evt.getErrorString());
            }
            return returnProps;
        }

        // Returns null when no result event was received
        public Properties getProps(ResultEvent evt, PolledData pd, long responseTime) {
            Properties respProp = new Properties();
            String errorMsg = null;
            try {
                if (evt != null) {
                    if (evt.isSuccess()) {
                        SnmpPDU pdu = (SnmpPDU) evt.getResponse();
                        if (pdu != null) {
                            if (pdu.getErrstat() == 0) {
                                Vector varbinds = pdu.getVariableBindings();
                                if (varbinds != null) {
                                    try {
                                        String type = pd.getSnmpVersion();
                                        // Every varbind is parsed and each one overwrites
                                        // errorMsg, so only the last non-null varbind decides
                                        // whether an error is reported.
                                        for (Enumeration e = varbinds.elements(); e.hasMoreElements();) {
                                            SnmpVarBind bind = (SnmpVarBind) e.nextElement();
                                            SnmpVar var = bind.getVariable();
                                            if (var == null) {
                                                continue;
                                            }
                                            Properties snmpStatusProps = parseSNMPStatus(bind, type);
                                            errorMsg = snmpStatusProps.getProperty("ERROR");
                                        }
                                    } catch (Exception ex) {
                                        errorMsg = ex.getMessage();
                                        ex.printStackTrace();
                                        OpManagerLogger.printLog(3, "SNMPSpollDataCollector Exception while obtaining doing SNMP status poll for the agent " + pd.getAgent() + "" + ex.getMessage());
                                    }
                                } else {
                                    errorMsg = pdu.getError();
                                    OpManagerLogger.printLog(4, "SNMPSpollDataCollector:Varbinds null while getting response from " + pd.getAgent() + " for SNMP status poll " + pdu.getError());
                                }
                            } else {
                                Vector varbinds = pdu.getVariableBindings();
                                // Error status 2 or 5 with more than one varbind returns at once.
                                // Other non-zero statuses reach the same result through the
                                // finally block.
                                if ((pdu.getErrstat() == 2 || pdu.getErrstat() == 5) && (varbinds.size() > 1)) {
                                    errorMsg = pdu.getError();
                                    OpManagerLogger.printLog(4, "SNMPSpollDataCollector ResultEvent failure: Error in response for " + pd.getAgent() + ". Error -  " + pdu.getError() + ", Errstat - " + pdu.getErrstat());
                                    return setProps(errorMsg, responseTime);
                                } else {
                                    errorMsg = pdu.getError();
                                    OpManagerLogger.printLog(4, "SNMPSpollDataCollector :Error occured while getting  response from " + pd.getAgent() + " " + pdu.getError() + " and snmp version is :" + pd.getSnmpVersion());
                                }
                            }
                        } else {
                            errorMsg = pdu.getError();
                            OpManagerLogger.printLog(4, "SNMPSpollDataCollector:Could not get proper response from " + pd.getAgent() + " " + pdu.getError());
                        }
                    } else {
                        errorMsg = evt.getErrorString();
                        OpManagerLogger.printLog(4, "SNMPSpollDataCollector :: ResultEvent failure: Could not get proper response from " + pd.getAgent() + " " + evt.getErrorString());
                        return setProps(errorMsg, responseTime);
                    }
                } else {
                    return null;
                }
            } catch (Exception x) {
                x.printStackTrace();
                errorMsg = x.toString();
            } finally {
                respProp = setProps(errorMsg, responseTime);
            }
            return respProp;
        }

        /**
         * Failures store result as a Boolean false. Successes store the string "true" and a
         * response time in which 0 ms becomes 1, so a reply taking under a millisecond still
         * stores a positive time.
         */
        private Properties setProps(String errorMsg, long responseTime) {
            Properties respProp = new Properties();
            if (errorMsg != null) {
                respProp.put("result", false);
                DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "SNMPSpollDataCollector:Could not get proper response from " + pd.getAgent() + " " + errorMsg);
                OpManagerLogger.printLog(4, "SNMPSpollDataCollector:Could not get proper response from " + pd.getAgent() + " " + errorMsg);
            } else {
                respProp.setProperty("result", "true");
                responseTime = responseTime == 0 ? 1 : responseTime;
                respProp.setProperty("responseTime", responseTime + "");
                OpManagerLogger.printLog(4, "SNMPSpollDataCollector:Response got from " + pd.getAgent() + ". Response time : " + responseTime);
            }
            return respProp;
        }

        /**
         * Scheduler entry point after processResponse. HA pairs whose cached HA mode is 2 first
         * probe the secondary address, and every other device goes straight to processData. Any
         * recorded error message is audited if nothing was stored.
         */
        @Override
        public void run() {
            try {
                Properties respProp = getProps(evt, pd, responseTime);
                if (respProp == null) {
                    DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "respProp is null for the snmp device -> " + opmObject.getName());
                    return;
                }
                DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(opmObject.getName());
                if (deviceCache == null) {
                    DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "DeviceCache is empty for the snmp device -> " + opmObject.getName());
                }
                if ((deviceCache != null) && deviceCache.getIsHAPair() && (deviceCache.getHAMode() == 2)) {
                    snmpPollforHADevices(deviceCache, pd, respProp);
                } else {
                    processData(respProp);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (!isDataSaved_SNMP && errMsg_SNMP != null) {
                    audit.logFailure(pd, errMsg_SNMP);
                }
            }
        }

        /**
         * Probes the HA secondary with an unpooled request server and the primary node's SNMP
         * settings. The result arrives in GetNextResultListener, which calls processData, so the
         * primary result is processed only once that listener runs.
         */
        private void snmpPollforHADevices(DeviceCache deviceCache, PolledData polledData, Properties respProp) {
            SnmpRequestServer requestSvr = null;
            PolledData pd = null;
            try {
                SnmpNode snmpNode = opmObject;
                requestSvr = new SnmpRequestServer();
                ResultListener listener = new GetNextResultListener(requestSvr, polledData, respProp, deviceCache);
                requestSvr.addResultListener(listener);
                requestSvr.setSnmpOIDList(OIDS_LIST);
                requestSvr.setTargetHost(deviceCache.getSecondaryIP());
                requestSvr.setTimeout(snmpNode.getSnmpTimeout());
                requestSvr.setRetries(snmpNode.getSnmpRetries());
                requestSvr.setTargetPort(snmpNode.getSnmpport());
                requestSvr.setCommunity(snmpNode.getCommunity());
                requestSvr.setSendTimeoutEvents(true);
                if (snmpNode.getVersion().equalsIgnoreCase("v3")) {
                    setVersionThree(requestSvr, snmpNode);
                } else if (snmpNode.getVersion().equalsIgnoreCase("v2")) {
                    requestSvr.setSnmpVersion(1);
                } else {
                    requestSvr.setSnmpVersion(0);
                }
                // Start time of the secondary request, read by the listener to compute its
                // response time.
                startReqTime = System.currentTimeMillis();
                requestSvr.sendGetRequestList();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Receives the HA secondary's reply, reconciles both members' states and then processes
         * the combined result. It releases the one-off request server when done.
         */
        class GetNextResultListener implements ResultListener {

            SnmpRequestServer requestSvr;
            PolledData polledData = null;
            Properties respProp = new Properties();
            DeviceCache deviceCache;
            long respTime = 0;

            public GetNextResultListener(SnmpRequestServer requestSvr, PolledData polledData, Properties respProp, DeviceCache deviceCache) {
                this.requestSvr = requestSvr;
                this.polledData = polledData;
                this.respProp = respProp;
                this.deviceCache = deviceCache;
            }

            /**
             * States are 1 for up and 2 for down. The HA monitoring row is rewritten only when
             * either alert check returns non-zero. With the primary down and the secondary up, the
             * secondary's result is used, so the device is processed as answering.
             */
            public void setResult(ResultEvent evt) {
                respTime = System.currentTimeMillis() - startReqTime;
                int primaryState = 1, secondaryState = 1;
                Properties secProp = getProps(evt, polledData, respTime);
                // When no event arrived, getProps returns null and the primary result is processed
                // unchanged.
                if (secProp != null) {
                    boolean isPrimaryUp = Boolean.parseBoolean(respProp.getProperty("result"));
                    if (!isPrimaryUp) {
                        primaryState = 2;
                    }
                    boolean isSecUp = Boolean.parseBoolean(secProp.getProperty("result"));
                    if (!isSecUp) {
                        secondaryState = 2;
                    }
                    int primarySeverity = devPoll.alertCheckforHADevices(opmObject, deviceCache, isPrimaryUp, true);
                    int secondarySeverity = devPoll.alertCheckforHADevices(opmObject, deviceCache, isSecUp, false);
                    if (primarySeverity != 0 || secondarySeverity != 0) {
                        AvailabilityUtil.getInstance().updateHAMonitoringDetails(opmObject.getMoID(), opmObject.getName(), deviceCache.getHASecondaryMoID(), deviceCache.getSecondaryIP(), primaryState, secondaryState, deviceCache.getHAMode(), false, false);
                    }
                    if (!isPrimaryUp && isSecUp) {
                        respProp = secProp;
                    }
                }
                processData(respProp);
                // The listener is removed and the server released after processing, because this
                // request server was created only for this one probe.
                removeResultListener(this, requestSvr);
            }

            public void setStringResult(String string) {
            }

            public void setNumericResult(long l) {
            }

            /**
             * Setting the parameter to null affects only this method's local copy; the removal and
             * the release do the actual cleanup.
             */
            private void removeResultListener(ResultListener rslListener, SnmpRequestServer reqSvr) {
                if (reqSvr != null) {
                    reqSvr.removeResultListener(rslListener);
                    rslListener = null;
                    reqSvr.releaseResources();
                }
            }
        }
    }
}
