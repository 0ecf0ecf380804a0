/*
 * Polls hardware sensor tables over SNMP for servers and network devices. Each reading becomes a
 * sensor name, a value, a severity and a status text, which are stored as sensor rows, statistics
 * rows and alarms. collectData hands a batch of PolledData to a scheduler thread, pollHardwareData
 * resolves each parent node, and collectHardwareData picks a per-vendor collector from the poll
 * name and the lowercased node type. Table collectors use pollAndStoreData, then getValues, then
 * StoreData; discover-then-get collectors first walk a type column to group sensor indexes and
 * then fetch each index on its own. Per-category sub polling infos record timing, a watchdog step
 * logs a failure or resumes the poll, and the shared field error carries the last walk error into
 * those failure messages.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.audit.PollDataCollAudit;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.switchstack.SwitchStackUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.poll.ProtocolProvider;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.mibs.LeafSyntax;
import com.adventnet.snmp.mibs.MibNode;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpInt;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.calvodex.opmanager.hardwaremonitoring.hardware.HardwareDataArchiverUtil;
import com.calvodex.opmanager.hardwaremonitoring.hardware.HardwareMonitoringScheduler;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * ProtocolProvider for the hardware polls. One instance keeps the MIB operations, the scheduler,
 * the topology API and the last SNMP error between calls, so concurrent collections on the same
 * instance share that state.
 */
public class HWProvider implements ProtocolProvider {
    /**
     * Topology API used to look up a poll's parent object by name. pollHardwareData fills it
     * lazily through getTopoAPI on first use.
     */
    TopoAPI api = null;

    /**
     * Middle part of the alert entity key "moid_Hardware_Critical_sensorId" that deleteSensorName
     * builds when it removes alerts for sensors that have gone away.
     */
    public static final String ALARM_CODE = "Hardware_Critical";
    public static final String EVENT_TYPE = "Hardware";
    public static final String ALARM_CODE_CLEAR = "Hardware_Clear";
    public static final long SENSOR_GREEN = 5;
    public static final long SENSOR_RED = 1;
    public static final long SENSOR_UNKNOWN = 7;
    public static final long SENSOR_YELLOW = 3;
    public static final long SENSOR_ORANGE = 2;
    public static final long SENSOR_PURPLE = 4;
    public HardwareSensorUtil sutil = null;
    /**
     * MIB operations of the server-wide SNMP target. convertToEnumeratedInteger uses them to turn
     * enumerated integers into their MIB labels. When this is null, raw values are returned.
     */
    MibOperations mibops = null;
    /**
     * Scheduler that runs pollHardwareData off the caller's thread. It stays null if getInstance
     * threw in the constructor.
     */
    HardwareMonitoringScheduler hwSchd = null;
    /**
     * Static audit counter, incremented before every SNMP request in this class. It is assigned by
     * the constructor, so the static checkIfHwLocationOidisImplemented relies on at least one
     * instance having been built.
     */
    private static DataCollectionAudit audit;
    
    /**
     * Last error string set by getValues when a walk returns no data. The watchdog branches of the
     * collectors read it to explain a total failure, and fall back to "SNMP response not received"
     * when it is null or empty.
     */
    String error=null;
    
    public HWProvider() {
        // Takes the MibOperations from the shared server SnmpTarget, so enumerated labels resolve
        // only for MIBs loaded into that target.
        mibops = PureServerUtils.getSnmpTarget().getMibOperations();
        sutil = new HardwareSensorUtil();        
        
        try{
            // A failure here is printed and swallowed; hwSchd is then left null for collectData.
            hwSchd = HardwareMonitoringScheduler.getInstance();
        }catch(Exception ex){
        	ex.printStackTrace();
        }
        // Overwrites the static audit reference each time an instance is constructed.
        audit = DataCollectionAudit.getInstance();
    }

    /**
     * Collects the hardware sensor data of the node according to its vendor
     * and stores the values.
     */
    public void collectHardwareData(SnmpNode nd, String name, PolledData pd) {
 
     // Parent Object Node(router, switch, HP server)
        long moid = nd.getMoID();
        // Lowercased once so the later substring tests for "nexus", "check point" and "checkpoint"
        // are case-insensitive.
        String type = (nd.getType()).toLowerCase();
        PollingInfo pinfo = null;
        // Timing is recorded only when statistics are enabled for the poll. With pinfo null, every
        // sub-info derived from it is null and all timing calls below are skipped by their null
        // checks.
        if(pd.isStatsEnabled()){
           pinfo = new PollingInfo(pd.getScheduleTime(),
                                   pd.getProtocol(),
                                   pd.getAgent(),
                                   pd.getName(),
                                   pd.getPeriod());
            pinfo.setMinID(pd.getId());
        }
        // A node whose MoID is -1 is skipped entirely, and no audit write happens for it.
        if (moid != -1) {
            // The Juniper poll is matched by name before any manufacturer mapping and returns
            // early. Its audit write and watchdog handling happen inside
            // doDeepCollectionForJuniper, not at the end of this method.
            if(name.equalsIgnoreCase("HardwareMonitoring_Juniper_Device")) {
                Vector v = collectDataForJuniperDevice(nd,pinfo);
                doDeepCollectionForJuniper(nd, v,pinfo,pd.getId());
                return;
            }

            // Maps the poll name to a manufacturer key; names that match no known poll give "".
            // The if blocks below are independent rather than else-if, so more than one collector
            // can run for a single poll.
            String hwManufacturer = getHardwareManufacturer(name);

            if(hwManufacturer.equalsIgnoreCase("HP")) {
               collectDataForHPDevice(nd,name,hwManufacturer,pinfo,pd.getId());
            }

            if(hwManufacturer.equalsIgnoreCase("Dell")) {
                collectDataForDellDevice(nd,name,hwManufacturer,pinfo,pd.getId());
            }

            // A device of the "Cisco" key whose type contains "nexus" uses the entity-sensor based
            // Nexus collector; all other devices of that key use the environmental-monitor tables.
            if(hwManufacturer.equalsIgnoreCase("Cisco")) {
		if(type.contains("nexus"))
                	collectDataForNexusDevice(nd,name,hwManufacturer,pinfo,pd.getId());
                else
                	collectDataForCiscoDevice(nd,name,hwManufacturer,pinfo,pd.getId());
            }

            // Selected by node type alone, regardless of the manufacturer key, so a
            // checkpoint-typed node is collected whatever its poll name maps to.
            if(type.contains("check point") || type.contains("checkpoint")) {
                collectDataForCheckPointDevice(nd,name,hwManufacturer,pinfo,pd.getId());
            }

            // Two-phase collection: first group sensor indexes by type, then fetch and store each
            // group.
            if(hwManufacturer.equalsIgnoreCase("Supermicro")){
                Vector v = collectDataforSupermicroDevice(nd,pinfo);
                doDeepCollectionForSupermicro(nd,v,pinfo);
            }
			// Writes the threshold audit for the whole poll after all categories of the selected
			// collector have run. Errors are printed so they cannot abort the poll loop.
			if(pinfo != null){
                try {
		        	PollDataCollAudit.getInstance().checkThresholdAndWrite(pinfo, System.currentTimeMillis(), System.currentTimeMillis(), Boolean.TRUE);
                }
                catch(Exception exTest)
                {
                	exTest.printStackTrace();
                }
       		}
        }
    }

    /**
     * Null-safe helper, so collectors can call it whether or not statistics are enabled.
     */
    private void setPollCollectionTime(long t, PollingInfo pinfo) {
        if(pinfo != null) pinfo.setCollectionTime(t);
    }

    /**
     * Walks the three columns in oids through getValues and, if anything came back, stores the
     * rows through StoreData. It returns false only when getValues produced an empty vector, which
     * the collectors count as a failed category.
     */
    private boolean pollAndStoreData(SnmpNode nd, String[] oids, String hwManufacturer, String category, String units, boolean isInstanceDescr, Timestamp st, PollingInfo pinfo) {
        Vector v = getValues(nd,oids,hwManufacturer,category,units,isInstanceDescr, pinfo);
        // getValues adds, in order, index names, values, converted statuses and enumerated
        // statuses. It adds nothing when the walk returned null or zero rows, so a non-empty
        // vector always has all four arrays.
        if(!v.isEmpty()) {
            String[] index = (String [])(String[])v.elementAt(0);
            String[] status = (String [])(String[])v.elementAt(2);
            String[] val = (String [])(String[])v.elementAt(1);
            String[] enumeratedStatus = (String [])(String[])v.elementAt(3);
            // Store time is stamped just before persistence, so the sub polling info measures the
            // gap between walk and store.
            if(pinfo != null) pinfo.setStoreTime(System.currentTimeMillis());
            StoreData(nd.getMoID(),category,units,index,status,val,st,enumeratedStatus);
            return true;
        }
        return false;
    }

    /**
     * Polls temperature, voltage, fan and power from the environmental-monitor tables, four column
     * sets in all, matching oidSetCount. Each set gets its own sub polling info keyed by a fresh
     * schedule time. getValues blanks the fan and power values for this manufacturer key, so only
     * their status is stored.
     */
    private void collectDataForCiscoDevice(SnmpNode nd,String name,String hwManufacturer, PollingInfo pinfo, long hwPollID) {
        Timestamp st = new Timestamp(System.currentTimeMillis());
        long schTime=System.currentTimeMillis();
        String category="temperature";
        String units="degrees c";
        boolean isInstanceDescr = false;
        boolean isPollSucceed = true;
        int oidSetCount=4,failureCount=0;

        // if switch Stack device then consider  isInstanceDescr as true
        boolean isSwitchStack = (SwitchStackUtil.getInstance()).isSwitchStackDevice(nd.getMoID());

        // For switch stack members, sensor names are run through convertToEnumeratedInteger. An
        // enumerated MIB label then replaces the raw description value.
        if(isSwitchStack) {
            isInstanceDescr = true;
        }
        // Column order matters: getValues reads name from column 0, value from column 1 and status
        // from column 2 of each walked row.
        String[] toids =  {
            ".1.3.6.1.4.1.9.9.13.1.3.1.2",   //sensor Name temperature
            ".1.3.6.1.4.1.9.9.13.1.3.1.3",   //temperature value
            ".1.3.6.1.4.1.9.9.13.1.3.1.6"    // Status
        };

        // A sub polling info per category lets each category's request, collection and store times
        // be recorded separately under the parent poll.
        PollingInfo pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
        isPollSucceed = pollAndStoreData(nd,toids,hwManufacturer,category,units,isInstanceDescr,st, pinfo1);
        // Each category whose walk returned nothing adds one to failureCount. The watchdog below
        // compares that count with oidSetCount.
        if(!isPollSucceed)
            failureCount++;
        setPollCollectionTime(System.currentTimeMillis(), pinfo1);

        // The schedule time is reset before each category, so a sub polling info's start excludes
        // earlier categories' walks.
        schTime=System.currentTimeMillis();

        category="voltage";
        units="volts";
        String[] voids = {
            ".1.3.6.1.4.1.9.9.13.1.2.1.2",   //sensor Name voltage
            ".1.3.6.1.4.1.9.9.13.1.2.1.3",   //voltage value
            ".1.3.6.1.4.1.9.9.13.1.2.1.7"    // Status

        };

        pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
        isPollSucceed = pollAndStoreData(nd,voids,hwManufacturer,category,units,isInstanceDescr,st,pinfo1);
        if(!isPollSucceed)
            failureCount++;
        setPollCollectionTime(System.currentTimeMillis(), pinfo1);
        schTime=System.currentTimeMillis();

        category="fan";
        units="rpm";
        String[] foids = {
            ".1.3.6.1.4.1.9.9.13.1.4.1.2",   //sensor Name fan
            ".1.3.6.1.4.1.9.9.13.1.4.1.3",   //fan value
            ".1.3.6.1.4.1.9.9.13.1.4.1.3"    // Status

        };

        pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
        isPollSucceed = pollAndStoreData(nd,foids,hwManufacturer,category,units,isInstanceDescr,st,pinfo1);
        if(!isPollSucceed)
            failureCount++;
        setPollCollectionTime(System.currentTimeMillis(), pinfo1);
        schTime=System.currentTimeMillis();

        category="power";
        units="watts";
        String[] pooids = {
            ".1.3.6.1.4.1.9.9.13.1.5.1.2",   //sensor Name power
            ".1.3.6.1.4.1.9.9.13.1.5.1.3",   //power value
            ".1.3.6.1.4.1.9.9.13.1.5.1.3"    // Status
        };

        pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
        isPollSucceed = pollAndStoreData(nd,pooids,hwManufacturer,category,units,isInstanceDescr,st,pinfo1);
        if(!isPollSucceed)
            failureCount++;
        setPollCollectionTime(System.currentTimeMillis(), pinfo1);

        // Watchdog step: when every counted set failed, for example 4 failures against oidSetCount
        // 4, the poll is logged as failed with the last walk error. Any success, for example 3
        // failures out of 4, resumes the poll instead.
        if (FailedPDUtil.isWatchDogEnabled()) {
		  	if(oidSetCount == failureCount) {
				DataCollectionAudit.getInstance().logFailureUsingPollID(hwPollID, error != null && !error.equals("") ? error : "SNMP response not received", true,31);
			}else {
				FailedPDUtil.getInstance().resumeFailedPD(Long.valueOf(hwPollID));
			}
        } 
    }


    /**
     * Polls seven categories (temperature, fan, processors, power, voltage, disk array data,
     * battery) through pollAndStoreData, with oidSetCount set to the same seven. All categories
     * share the timestamp st, so their statistics rows carry one collection time.
     */
    private void collectDataForDellDevice(SnmpNode nd,String name,String hwManufacturer, PollingInfo pinfo, long hwPollID) {

        Timestamp st = new Timestamp(System.currentTimeMillis());
        String category="temperature";
        String units="degrees c";
        boolean isInstanceDescr = false;
        boolean isPollSucceed = true;
        int oidSetCount=7,failureCount=0;
         long schTime=System.currentTimeMillis();

        String[] toids =  {
            ".1.3.6.1.4.1.674.10892.1.700.20.1.8",   // Sensor Name
                        ".1.3.6.1.4.1.674.10892.1.700.20.1.6",   //Temperture value
            ".1.3.6.1.4.1.674.10892.1.700.20.1.5"    //Health status of sensor
        };
     // Unlike the Cisco collector, collection time is set before the failure check; the order has
     // no effect on failureCount.
     PollingInfo pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
        isPollSucceed = pollAndStoreData(nd,toids,hwManufacturer,category,units,isInstanceDescr,st, pinfo1);
        setPollCollectionTime(System.currentTimeMillis(), pinfo1);
        if(!isPollSucceed)
            failureCount++;
        


        schTime=System.currentTimeMillis();
        category="fan";
        units="rpm";
        String[] foids = {
            ".1.3.6.1.4.1.674.10892.1.700.12.1.8",   //sensor Name fan
            ".1.3.6.1.4.1.674.10892.1.700.12.1.6",   //fan value
            ".1.3.6.1.4.1.674.10892.1.700.12.1.5"    // Status

        };

     pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
        isPollSucceed = pollAndStoreData(nd,foids,hwManufacturer,category,units,isInstanceDescr,st, pinfo1);
        setPollCollectionTime(System.currentTimeMillis(), pinfo1);
        if(!isPollSucceed)
            failureCount++;

        schTime=System.currentTimeMillis();
        category="processors";
        units="mhz";
        String[] poids = {

            ".1.3.6.1.4.1.674.10892.1.1100.30.1.23",   //sensor Name
            ".1.3.6.1.4.1.674.10892.1.1100.30.1.11",   //processor value
            ".1.3.6.1.4.1.674.10892.1.1100.30.1.5"    // Status
        };
        // The instance value for dell processor is equivalent of 1 , 2 etc
        isInstanceDescr = true;

     // Processors are the only category here polled with isInstanceDescr true, so getValues
     // converts the name column through the MIB before appending the instance suffix.
     pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
        isPollSucceed = pollAndStoreData(nd,poids,hwManufacturer,category,units,isInstanceDescr,st, pinfo1);
        setPollCollectionTime(System.currentTimeMillis(), pinfo1);
        if(!isPollSucceed)
            failureCount++;
        schTime=System.currentTimeMillis();
        category="power";
        units="watts";
        String[] pooids = {
            ".1.3.6.1.4.1.674.10892.1.600.60.1.6",   //sensor Name power
            ".1.3.6.1.4.1.674.10892.1.600.60.1.9",   //power value
            ".1.3.6.1.4.1.674.10892.1.600.60.1.5"    // Status
        };
        // Reset so power, voltage, disk and battery use the raw name column again.
        isInstanceDescr = false;
     pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
        isPollSucceed = pollAndStoreData(nd,pooids,hwManufacturer,category,units,isInstanceDescr,st, pinfo1);
        setPollCollectionTime(System.currentTimeMillis(), pinfo1);
        if(!isPollSucceed)
            failureCount++;

        schTime=System.currentTimeMillis();
        category="voltage";
        units="volts";
        String[] voids = {
            ".1.3.6.1.4.1.674.10892.1.600.20.1.8",   //sensor Name voltage
            ".1.3.6.1.4.1.674.10892.1.600.20.1.6",   //voltage value
            ".1.3.6.1.4.1.674.10892.1.600.20.1.5"    // Status
        };
     pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
        isPollSucceed = pollAndStoreData(nd,voids,hwManufacturer,category,units,isInstanceDescr,st, pinfo1);
        setPollCollectionTime(System.currentTimeMillis(), pinfo1);
        if(!isPollSucceed)
            failureCount++;

        schTime=System.currentTimeMillis();
        category="disk array data";
        units="mb";
        String[] doids = {
            ".1.3.6.1.4.1.674.10893.1.20.130.4.1.2",   //sensor Name disk array data
            ".1.3.6.1.4.1.674.10893.1.20.130.4.1.17",   //disk array data value
            ".1.3.6.1.4.1.674.10893.1.20.130.4.1.4"    // Status
        };

     pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
        isPollSucceed = pollAndStoreData(nd,doids,hwManufacturer,category,units,isInstanceDescr,st, pinfo1);
        setPollCollectionTime(System.currentTimeMillis(), pinfo1);
        if(!isPollSucceed)
            failureCount++;

        schTime=System.currentTimeMillis();
        // Battery uses units "na" and getValues blanks battery values for this manufacturer key.
        // StoreData then adds no statistics row for batteries, only status.
        category="battery";
        units="na";
        String[] coids = {
            ".1.3.6.1.4.1.674.10892.1.600.50.1.7",   //Sensor Name Battery
            ".1.3.6.1.4.1.674.10892.1.600.50.1.4",   //battery value
            ".1.3.6.1.4.1.674.10892.1.600.50.1.5"    // Status
        };
     pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
        isPollSucceed = pollAndStoreData(nd,coids,hwManufacturer,category,units,isInstanceDescr,st, pinfo1);
        setPollCollectionTime(System.currentTimeMillis(), pinfo1);
        if(!isPollSucceed)
            failureCount++;

        // Failure is logged only when all seven categories failed; a single success resumes the
        // poll.
        if (FailedPDUtil.isWatchDogEnabled()) {
		  	if(oidSetCount == failureCount) {
				DataCollectionAudit.getInstance().logFailureUsingPollID(hwPollID, error != null && !error.equals("") ? error : "SNMP response not received", true,31);
			}else {
				FailedPDUtil.getInstance().resumeFailedPD(Long.valueOf(hwPollID));
			}
        } 

    }


    /**
     * Polls temperature, fan, processors, power, partition details, memory and disk array data,
     * choosing name columns per device. oidSetCount is 6, so the watchdog logs a failure only when
     * failureCount reaches exactly 6.
     */
    private void collectDataForHPDevice(SnmpNode nd,String name,String hwManufacturer, PollingInfo pinfo, long hwPollID) {

        Timestamp st = new Timestamp(System.currentTimeMillis());
        String category="temperature";
        String units="degrees c";
        // Probes whether the name column of the temperature table answers.
        // checkIfHwLocationOidisImplemented returns false only for an empty, error-free walk.
        boolean isPresent = checkIfHwLocationOidisImplemented(nd,".1.3.6.1.4.1.232.6.2.6.8.1.8");
            
        String[] oids =  new String[3];
        boolean isInstanceDescr = false;
        boolean isPollSucceed = true;
        int oidSetCount=6,failureCount=0;
    long schTime=System.currentTimeMillis();

        // With the name column available, its raw values are sensor names. Otherwise the location
        // column is used with isInstanceDescr true, so getValues turns its enumerated values into
        // MIB labels.
        if(isPresent) {
            oids[0] =".1.3.6.1.4.1.232.6.2.6.8.1.8";   // Sensor Name
        } else {
            oids[0] =".1.3.6.1.4.1.232.6.2.6.8.1.3";   // Sensor Location
            isInstanceDescr = true;
        }

        oids[1] =  ".1.3.6.1.4.1.232.6.2.6.8.1.4";      // Temperature value
        oids[2] =  ".1.3.6.1.4.1.232.6.2.6.8.1.6";        // Status

    PollingInfo pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
        
        isPollSucceed = pollAndStoreData(nd,oids,hwManufacturer,category,units,isInstanceDescr,st, pinfo1);
        setPollCollectionTime(System.currentTimeMillis(), pinfo1);
        if(!isPollSucceed)
            failureCount++;

    schTime=System.currentTimeMillis();
        category="fan";
        units="rpm";
        // The same probe is repeated for the fan table, and isInstanceDescr is reset before it so
        // the temperature choice does not leak into fans.
        isPresent = false;
        isPresent = checkIfHwLocationOidisImplemented(nd,".1.3.6.1.4.1.232.6.2.6.7.1.11");

        String[] foids = new String[3];
        
        isInstanceDescr = false;

        // With the name column present, the fan value column at index 12 is paired with it.
        // Otherwise the location column is paired with the column at index 6.
        if(isPresent) {
            foids[0] =  ".1.3.6.1.4.1.232.6.2.6.7.1.11";
            foids[1] =  ".1.3.6.1.4.1.232.6.2.6.7.1.12";
        } else {
            foids[0] =  ".1.3.6.1.4.1.232.6.2.6.7.1.3";
            foids[1] =  ".1.3.6.1.4.1.232.6.2.6.7.1.6";
            isInstanceDescr = true;
        }
        
        foids[2] =  ".1.3.6.1.4.1.232.6.2.6.7.1.9";

    pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
        isPollSucceed = pollAndStoreData(nd,foids,hwManufacturer,category,units,isInstanceDescr,st, pinfo1);
        setPollCollectionTime(System.currentTimeMillis(), pinfo1);
        if(!isPollSucceed)
            failureCount++;
         schTime=System.currentTimeMillis();
        category="processors";
        units="mhz";
        String[] poids = new String[3];        
       
        // Processor names are always resolved through the MIB for this collector.
        isInstanceDescr = true;


        poids[0] =  ".1.3.6.1.4.1.232.1.2.2.1.1.3";
        poids[1] =  ".1.3.6.1.4.1.232.1.2.2.1.1.4";
        poids[2] =  ".1.3.6.1.4.1.232.1.2.2.1.1.6";
   

        pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
        isPollSucceed = pollAndStoreData(nd,poids,hwManufacturer,category,units,isInstanceDescr,st, pinfo1);
        setPollCollectionTime(System.currentTimeMillis(), pinfo1);
        if(!isPollSucceed)
            failureCount++;
         schTime=System.currentTimeMillis();
        category="power";
        units="watts";
        String[] pooids =  new String[3];
        
        isInstanceDescr = false;

        pooids[0] = ".1.3.6.1.4.1.232.6.2.9.3.1.11";
        pooids[1] = ".1.3.6.1.4.1.232.6.2.9.3.1.8";
        pooids[2] = ".1.3.6.1.4.1.232.6.2.9.3.1.4";

    pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
        isPollSucceed = pollAndStoreData(nd,pooids,hwManufacturer,category,units,isInstanceDescr,st, pinfo1);
        setPollCollectionTime(System.currentTimeMillis(), pinfo1);
        if(!isPollSucceed)
            failureCount++;

         schTime=System.currentTimeMillis();

        // Partition details carry units "na". The column read as value is still stored as a
        // statistic if the parameter lookup in StoreData finds a matching units row.
        category = "partition details";
        units= "na";
        String[] doids =  new String[3];
        
        isInstanceDescr = false;

        doids[0] = ".1.3.6.1.4.1.232.11.2.4.1.1.2";
        doids[1] = ".1.3.6.1.4.1.232.11.2.4.1.1.5";
        doids[2] = ".1.3.6.1.4.1.232.11.2.4.1.1.8";

    pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
        isPollSucceed = pollAndStoreData(nd,doids,hwManufacturer,category,units,isInstanceDescr,st, pinfo1);
        setPollCollectionTime(System.currentTimeMillis(), pinfo1);
        if(!isPollSucceed)
            failureCount++;
         schTime=System.currentTimeMillis();
        // getValues prefixes memory names with "Board " for this manufacturer key, so a raw name
        // "1" with instance "3" becomes "Board 1.3".
        category = "memory";
        units= "mb";
        String[] moids =  new String[3];
        
        isInstanceDescr = false;

        moids[0] = ".1.3.6.1.4.1.232.6.2.14.12.1.3";
        moids[1] = ".1.3.6.1.4.1.232.6.2.14.12.1.9";
        moids[2] = ".1.3.6.1.4.1.232.6.2.14.12.1.11";

    pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
        isPollSucceed = pollAndStoreData(nd,moids,hwManufacturer,category,units,isInstanceDescr,st, pinfo1);
        setPollCollectionTime(System.currentTimeMillis(), pinfo1);
        if(!isPollSucceed)
            failureCount++;
         schTime=System.currentTimeMillis();
        // getValues replaces a name of "null" with "Disk" for this category, so nameless logical
        // drives still get a usable sensor name.
        category="disk array data";
        units="mb";
        String[] aoids = new String[3];

        aoids[0] = ".1.3.6.1.4.1.232.3.2.5.1.1.64";
        aoids[1] = ".1.3.6.1.4.1.232.3.2.5.1.1.45";
        aoids[2] = ".1.3.6.1.4.1.232.3.2.5.1.1.6";

    pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
        isPollSucceed = pollAndStoreData(nd,aoids,hwManufacturer,category,units,isInstanceDescr,st, pinfo1);
        setPollCollectionTime(System.currentTimeMillis(), pinfo1);
        if(!isPollSucceed)
            failureCount++;

        // Compares against oidSetCount 6 while seven categories above can increment failureCount.
        if (FailedPDUtil.isWatchDogEnabled()) {
		 	if(oidSetCount == failureCount) {
				DataCollectionAudit.getInstance().logFailureUsingPollID(hwPollID, error != null && !error.equals("") ? error : "SNMP response not received", true,31);
			}else {
				FailedPDUtil.getInstance().resumeFailedPD(Long.valueOf(hwPollID));

			}
        } 
    }
    
   /**
    * Polls power and fan through pollAndStoreNexusData, then finds temperature sensors through the
    * entity-sensor tables and stores them with storeDataForCiscoDevices. The watchdog is evaluated
    * only when the temperature index vector has exactly one element.
    */
   private void collectDataForNexusDevice(SnmpNode nd,String name,String hwManufacturer, PollingInfo pinfo, long hwPollID) {
        Timestamp st = new Timestamp(System.currentTimeMillis());
        String category="power";
        String units="watts";
        boolean isInstanceDescr = false;
        boolean isPollSucceed = true;
        int oidSetCount=2,failureCount=0;
        String[] toids =  {
            ".1.3.6.1.4.1.9.9.117.1.1.2.1.1",   //Sensor Name
            ".1.3.6.1.4.1.9.9.117.1.1.2.1.2",   //power value - it gives the rated value of power
            ".1.3.6.1.4.1.9.9.117.1.1.2.1.3"    // Status
        };

        // The schedule time for power is taken from st rather than a new clock reading.
        PollingInfo pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(st.getTime(), category) : null;
        // The Nexus variant renames sensor indexes and filters power sensors before storing; see
        // pollAndStoreNexusData.
        isPollSucceed = pollAndStoreNexusData(nd,toids,hwManufacturer,category,units,isInstanceDescr,st,nd.getType(), pinfo1);
        if(pinfo1 != null) pinfo1.setCollectionTime(System.currentTimeMillis());
        if(!isPollSucceed)
            failureCount++;
            
		 long schTime=System.currentTimeMillis();
	        category = "fan";
        	units="rpm";
        	// All three entries use the same column, so name, value and status come from one
        	// walked variable.
        	String[] foids = {
            		".1.3.6.1.4.1.9.9.117.1.4.1.1.1",   //sensor Name fan
            		".1.3.6.1.4.1.9.9.117.1.4.1.1.1",   //fan value
            		".1.3.6.1.4.1.9.9.117.1.4.1.1.1"    // Status

        		};

	 	pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
		isPollSucceed = pollAndStoreNexusData(nd,foids,hwManufacturer,category,units,isInstanceDescr,st,nd.getType(), pinfo1);
		if(pinfo1 != null) pinfo1.setCollectionTime(System.currentTimeMillis());
        	// Returns a one-element vector holding the temperature indexes, or an empty vector if
        	// the walk failed or threw.
        	Vector index = getIndexForCiscoDevices(nd);
		// Only when discovery succeeded is the fan result counted and the watchdog evaluated. A
		// failed discovery skips both the watchdog and temperature storage.
		if(index.size() == 1) {
			Vector temperatureindex = (Vector) index.elementAt(0);
			PolledData pd = new PolledData();
			pd.setName("temperature");
			pd.setLogFile("degrees c");
                        category="temperature";
        		units="degrees c";
        		if(!isPollSucceed)
           			failureCount++;
		
		        // oidSetCount here is 2, covering the power and fan sets.
		        if (FailedPDUtil.isWatchDogEnabled())
{ 		 	if(oidSetCount == failureCount) {
				DataCollectionAudit.getInstance().logFailureUsingPollID(hwPollID, error != null && !error.equals("") ? error : "SNMP response not received", true,31);
			}else {
				FailedPDUtil.getInstance().resumeFailedPD(Long.valueOf(hwPollID));
			}}
			// Temperatures are stored with the shared st, so they share a collection time with
			// power and fan.
			storeDataForCiscoDevices(temperatureindex,category,units,nd, st);
			if(pinfo1 != null) pinfo1.setCollectionTime(System.currentTimeMillis());
		}		
   }
   
   /**
    * Issues one SNMP GET per discovered sensor index, reading the entity name, the sensor status
    * and the sensor value. It builds parallel lists and stores them in a single StoreData call.
    * Any exception is printed, and then nothing is stored for the category.
    */
   private void storeDataForCiscoDevices(Vector sensorIndex,String category,String units,SnmpNode nd,Timestamp st) {
   try {
            SnmpTarget target = createSnmpTarget(nd);
            Vector val = new Vector();
            Vector index = new Vector();
            Vector status = new Vector();
            Vector enumeratedStatus = new Vector();

            for(int i=0;i<sensorIndex.size();i++) {
            String indexStr = (String)sensorIndex.elementAt(i);
            // indexStr keeps its leading dot, so appending it to a column gives a full instance
            // OID. For example, suffix ".1005" gives the column OID followed by ".1005".
            String parameteroid = ".1.3.6.1.2.1.47.1.1.1.1.7"+indexStr;
            String statusoid = ".1.3.6.1.4.1.9.9.91.1.1.1.1.5"+indexStr;
            String valOid = ".1.3.6.1.4.1.9.9.91.1.1.1.1.4"+indexStr;
            String[] oids = {parameteroid,statusoid,valOid};

                
                // One target is reused for every index, and only the OID list changes between
                // requests.
                target.setObjectIDList(oids);
                audit.incrementHardwareSNMPPollCount();
                SnmpVarBind[] res = target.snmpGetVariableBindings();
                // A row is accepted when the response is non-empty under version 0, or when the
                // target uses version 1 or 3 and getErrorIndex() is 0.
                if(res!= null && res.length >0 && target.getSnmpVersion()==0 ||
                ( (target.getSnmpVersion()==1) ||  (target.getSnmpVersion()==3) )&& target.getErrorIndex()==0           
                )
                {


                // The sensor name is the entity name plus the numeric suffix, such as "CPU" +
                // ".1005" = "CPU.1005". This keeps names unique across sensors that share a
                // description.
                index.addElement(res[0].getVariable().toString()+indexStr);
                // Note the column order here is name, status, value, unlike the name, value,
                // status order used by getValues.
                String sts = getStatus(res[1].getVariable().toString(),"Cisco",category ,nd.getType().toLowerCase());
                status.addElement(sts);
                // Status text comes from the MIB label when the status column is enumerated,
                // otherwise from the raw number.
                String enumeratedSts = convertToEnumeratedInteger(res[1]);
                enumeratedStatus.addElement(enumeratedSts);
                String value = res[2].getVariable().toString();
                val.addElement(value);

                    
                }
           }
            // Converts the Vectors to String arrays of equal length, preserving the parallel
            // indexing StoreData expects.
            StoreData(nd.getMoID(),category,units,
            Arrays.asList(index.toArray()).toArray(new String[index.toArray().length]),
            Arrays.asList(status.toArray()).toArray(new String[status.toArray().length]),
            Arrays.asList(val.toArray()).toArray(new String[val.toArray().length]),st,
            Arrays.asList(enumeratedStatus.toArray()).toArray(new String[enumeratedStatus.toArray().length])
            );       	
   
   
   // Resources are released only on the normal path; an exception before this line skips the
   // release.
   target.releaseResources();
  }
 catch(Exception ex)
 {
 	 ex.printStackTrace(); 	
 }
}

   
   /**
    * Walks the entity sensor type column and collects the instance suffixes whose type value is 8.
    * The result is wrapped in a single-element Vector so callers can test for size 1.
    */
   private Vector getIndexForCiscoDevices(SnmpNode nd)
   {
   	Vector toRet = new Vector();
   	try
   	{
   		 SnmpTarget target = createSnmpTarget(nd);
   		 String oid=".1.3.6.1.4.1.9.9.91.1.1.1.1.1";
		 target.setObjectID(oid);
		 audit.incrementHardwareSNMPPollCount();
		 SnmpVarBind[][] varbind = target.snmpGetAllVariableBindings();
		 if(varbind != null){
		 Vector temperature = new Vector();
				for(int i=0;i < varbind.length;i++){
				// The cast assumes the walked column returns integers; any other type throws and
				// is caught below, giving an empty result.
				int val = ((SnmpInt)varbind[i][0].getVariable()).intValue();
				String resoid = varbind[i][0].getObjectID().toString();
						
				// Strips the walked column prefix, leaving a suffix with its leading dot, for
				// example ".1005", which storeDataForCiscoDevices appends to other columns.
				String index = resoid.substring(oid.length());
				if(val == 8){
				temperature.add(index);
				}
				}
			// The list is added even when empty, so a successful walk with no matching types still
			// yields size 1.
			toRet.add(temperature);
					
				}
   	// Release sits inside the try, so it is skipped if an earlier statement throws.
   	target.releaseResources();	    						
  }
   	catch(Exception ex)
   	{
   		 ex.printStackTrace();
   	}   
   	
   	return toRet;
 }

    /**
     * Polls voltage, fan and temperature through pollAndStoreData with oidSetCount 3. A fresh
     * timestamp is taken after each category, so each category's statistics get their own
     * collection time.
     */
    private void collectDataForCheckPointDevice(SnmpNode nd,String name,String hwManufacturer, PollingInfo pinfo, long hwPollID) {

        Timestamp st = new Timestamp(System.currentTimeMillis());

        String category="voltage";
        String units="volts";
      	boolean isInstanceDescr = false;
        boolean isPollSucceed = true;
        int oidSetCount=3,failureCount=0;
        
        String[] voids = {
            ".1.3.6.1.4.1.2620.1.6.7.8.3.1.2",   //sensor Name voltage
            ".1.3.6.1.4.1.2620.1.6.7.8.3.1.3",   //voltage value
            ".1.3.6.1.4.1.2620.1.6.7.8.3.1.6"    // Status
        };

      	PollingInfo pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(st.getTime(), category) : null;
        isPollSucceed = pollAndStoreData(nd,voids,hwManufacturer,category,units,isInstanceDescr,st, pinfo1);
        if(!isPollSucceed)
            failureCount++;
        setPollCollectionTime(System.currentTimeMillis(), pinfo1);
        // The new st also becomes the schedule time of the next category's sub polling info.
        st = new Timestamp(System.currentTimeMillis());

        category="fan";
        units="rpm";
 		isInstanceDescr = false;
        String[] foids = {
            ".1.3.6.1.4.1.2620.1.6.7.8.2.1.2",   //sensor Name fan
            ".1.3.6.1.4.1.2620.1.6.7.8.2.1.3",   //fan value
            ".1.3.6.1.4.1.2620.1.6.7.8.2.1.6"    // Status
        };

      	pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(st.getTime(), category) : null;
        isPollSucceed = pollAndStoreData(nd,foids,hwManufacturer,category,units,isInstanceDescr,st, pinfo1);
        if(!isPollSucceed)
            failureCount++;
            setPollCollectionTime(System.currentTimeMillis(), pinfo1);
        st = new Timestamp(System.currentTimeMillis());

        category="temperature";
        units="degrees c";
		isInstanceDescr = false;
        String[] toids = {
            ".1.3.6.1.4.1.2620.1.6.7.8.1.1.2",   //sensor Name temperature
            ".1.3.6.1.4.1.2620.1.6.7.8.1.1.3",   //temperature value
            ".1.3.6.1.4.1.2620.1.6.7.8.1.1.6"    // Status
        };

      	pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(st.getTime(), category) : null;
        isPollSucceed = pollAndStoreData(nd,toids,hwManufacturer,category,units,isInstanceDescr,st, pinfo1);
        if(!isPollSucceed)
            failureCount++;
            setPollCollectionTime(System.currentTimeMillis(), pinfo1);
        
        // Failure is logged when all three categories failed; otherwise the poll is resumed.
        if (FailedPDUtil.isWatchDogEnabled()) {
		 	if(oidSetCount == failureCount) {
				DataCollectionAudit.getInstance().logFailureUsingPollID(hwPollID, error != null && !error.equals("") ? error : "SNMP response not received", true,31);
			}else {
				FailedPDUtil.getInstance().resumeFailedPD(Long.valueOf(hwPollID));
			}
        } 
    }


    /**
     * Case-insensitive exact match of the poll name to a manufacturer key. Any other name returns
     * "", which matches none of the manufacturer tests in collectHardwareData.
     */
    private String getHardwareManufacturer(String name) {
         String hwManufacturer = "";

        if(name.equalsIgnoreCase("HardwareMonitoring_DELL_Device")) {
            hwManufacturer = "Dell";
        } else if(name.equalsIgnoreCase("HardwareMonitoring_HP_Device")) {
            hwManufacturer = "HP";
        } else if(name.equalsIgnoreCase("HardwareMonitoring_Cisco_Device")) {
            hwManufacturer = "Cisco";
        } else if(name.equalsIgnoreCase("HardwareMonitoring_Juniper_Device")) {
            hwManufacturer = "Juniper";
        } else if(name.equalsIgnoreCase("HardwareMonitoring_Supermicro_Device")) {
            hwManufacturer = "Supermicro";
		}

        return hwManufacturer;
    }


    /**
     * Builds an SnmpTarget from the node's SNMP settings. Each caller must release it with
     * releaseResources once its requests are done.
     */
    private SnmpTarget createSnmpTarget(SnmpNode nd) {
         SnmpTarget target = new SnmpTarget();

        // The host comes from APIUtil's poll-using lookup for the node name, whereas getValues
        // uses the node IP address directly.
        String host = APIUtil.getInstance().getPollUsing(nd.getName());
        target.setTargetHost(host);
        target.setTargetPort(nd.getSnmpport());
        target.setCommunity(nd.getCommunity());
        target.setTimeout(nd.getSnmpTimeout());
        target.setRetries(nd.getSnmpRetries());
        // Maps "v2" to version 1 and "v3" to version 3, which also sets the principal and context
        // name; any other string maps to 0.
        String version=nd.getVersion();
        if(version.equalsIgnoreCase("v2"))
            target.setSnmpVersion(1);
        else if(version.equalsIgnoreCase("v3")) {
            target.setSnmpVersion(3);
            target.setPrincipal(nd.getUserName());
            target.setContextName(nd.getContextName());
        } else {
            target.setSnmpVersion(0);
        }

        return target;
    }


    /**
     * Fetches description, status and value for each discovered index with one GET per index,
     * records request timing, and stores the category through StoreData. Unlike the Cisco and
     * Supermicro variants, it has no try/catch, so exceptions reach the caller.
     */
    private void storeDataForJuniper(Vector powerindex,String category,String units, SnmpNode nd, Timestamp st, PollingInfo pinfo){
        SnmpTarget target = createSnmpTarget(nd);
            Vector val = new Vector();
            Vector index = new Vector();
            Vector status = new Vector();
            Vector enumeratedStatus = new Vector();

            for(int i=0;i<powerindex.size();i++) {
            String indexStr = (String)powerindex.elementAt(i);
            // Each column OID is extended with the discovered suffix, which keeps its leading dot.
            String parameteroid = ".1.3.6.1.4.1.2636.3.1.13.1.5"+indexStr;
            String statusoid = ".1.3.6.1.4.1.2636.3.1.13.1.6"+indexStr;
            String tempOid = ".1.3.6.1.4.1.2636.3.1.13.1.7"+indexStr;
            String[] oids = {parameteroid,statusoid,tempOid};

                // t1 marks the request start for the per-request timing recorded below.
                long t1 = System.currentTimeMillis();
                target.setObjectIDList(oids);
                audit.incrementHardwareSNMPPollCount();
                SnmpVarBind[] res = target.snmpGetVariableBindings();
                if(pinfo != null)
                {
                    pinfo.setReqProcessOffset(t1, System.currentTimeMillis(), Boolean.TRUE);
                    pinfo.setReqToDevTime(t1);
                }
                // A row is accepted when the response is non-empty under version 0, or when the
                // target uses version 1 or 3 and getErrorIndex() is 0.
                if(res!= null && res.length >0 && target.getSnmpVersion()==0 ||
                ( (target.getSnmpVersion()==1) ||  (target.getSnmpVersion()==3) )&& target.getErrorIndex()==0
                )
                {
                    // The description alone is the sensor name, with no suffix appended, so two
                    // sensors with the same description would match the same HardwareSensor row in
                    // StoreData.
                    index.addElement(res[0].getVariable().toString());
		    String sts = getStatus(res[1].getVariable().toString(),"Juniper",category ,nd.getType().toLowerCase());
                    status.addElement(sts);
                    String enumeratedSts = convertToEnumeratedInteger(res[1]);
                    enumeratedStatus.addElement(enumeratedSts);
                    String tempVal = res[2].getVariable().toString();
                    // A reading of "0" is stored as "". StoreData then skips the statistics row
                    // but still updates the sensor status.
                    if(tempVal.equalsIgnoreCase("0"))
                        val.addElement("");
                    else
                        val.addElement(tempVal);
                }
           }
            // Store time is stamped once for the whole category, after all per-index GETs.
            if(pinfo != null) pinfo.setStoreTime(System.currentTimeMillis());
            StoreData(nd.getMoID(),category,units,
            Arrays.asList(index.toArray()).toArray(new String[index.toArray().length]),
            Arrays.asList(status.toArray()).toArray(new String[status.toArray().length]),
            Arrays.asList(val.toArray()).toArray(new String[val.toArray().length]),st,
            Arrays.asList(enumeratedStatus.toArray()).toArray(new String[enumeratedStatus.toArray().length])
            );
    target.releaseResources();
    }


    /**
     * Stores the three index groups from collectDataForJuniperDevice as power, fan and
     * temperature, in that order. It then writes the threshold audit and tells the watchdog to
     * resume. When discovery did not return exactly three groups, it only logs a failure.
     */
    private void doDeepCollectionForJuniper(SnmpNode nd, Vector v,PollingInfo pinfo, long hwPollID) {

            // collectDataForJuniperDevice returns three groups after a successful walk and an
            // empty vector otherwise, so size 3 means discovery succeeded.
            if(v.size() == 3) {

            long schTime=System.currentTimeMillis();
                // One timestamp is shared by all three categories, so their statistics rows carry
                // the same collection time.
                Timestamp st = new Timestamp(System.currentTimeMillis());
                Vector powerindex = (Vector) v.elementAt(0);
                PolledData pd = new PolledData();
                pd.setName("power");
                pd.setLogFile("watts");
                String category = "power";
                String units = "watts";

            PollingInfo pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
                storeDataForJuniper(powerindex,category,units, nd, st, pinfo1);
        schTime=System.currentTimeMillis();
        Vector fanindex = (Vector)v.elementAt(1);
                pd.setName("fan");
                pd.setLogFile("rpm");
                category = "fan";
                units = "rpm";
            pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
                storeDataForJuniper(fanindex,category,units, nd, st, pinfo1);

                schTime=System.currentTimeMillis();
            Vector temperatureindex = (Vector)v.elementAt(2);
                pd.setName("temperature");
                pd.setLogFile("degrees c");
                category = "temperature";
                units = "degrees c";
            pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
                storeDataForJuniper(temperatureindex,category,units, nd, st, pinfo1);
	    	    // The parent poll's store time is set after the last category, and the audit
	    	    // compares it with the current time.
	    	    if(pinfo != null){
            	    	pinfo.setStoreTime(System.currentTimeMillis());
	                try {
		        		PollDataCollAudit.getInstance().checkThresholdAndWrite(pinfo, System.currentTimeMillis(), pinfo.getStoreTime(), Boolean.TRUE);
        	        }
                	catch(Exception exTest){
                		exTest.printStackTrace();
	                }
        		}
                // Success here means discovery worked, even if every per-index GET later failed.
                if (FailedPDUtil.isWatchDogEnabled()) {
                	FailedPDUtil.getInstance().resumeFailedPD(Long.valueOf(hwPollID));
                }
        } else {
  		 // This failure message does not use the error field, unlike the table collectors.
  		 if (FailedPDUtil.isWatchDogEnabled()) {
			DataCollectionAudit.getInstance().logFailureUsingPollID(hwPollID, "SNMP response not received", true,31);
		}
        }
    }


     /**
      * Walks the Juniper operating-state type column and sorts the instance suffixes into power,
      * fan and temperature lists by type value. It returns them in that order, or an empty vector
      * when the walk yields null.
      */
     private  Vector collectDataForJuniperDevice(SnmpNode nd, PollingInfo pinfo) {
        Vector toRet = new Vector();
        SnmpTarget target = createSnmpTarget(nd);

        String oid=".1.3.6.1.4.1.2636.3.1.15.1.6";
        target.setObjectID(oid);
        long t1 = System.currentTimeMillis();
        long t2=0;
        audit.incrementHardwareSNMPPollCount();
        // Request timing is recorded with an end of 0 rather than the response time.
        SnmpVarBind[][] varbind = target.snmpGetAllVariableBindings();
        if(pinfo != null)
        {
            pinfo.setReqProcessOffset(t1, t2, Boolean.TRUE);
            pinfo.setReqToDevTime(t1);
        }
        // A null walk skips grouping, so the returned vector stays empty and the caller logs a
        // failure.
        if(varbind != null) {
            Vector power = new Vector();
            Vector fan = new Vector();
            Vector temperature = new Vector();
            for(int i=0;i < varbind.length;i++) {
                int val = ((SnmpInt)varbind[i][0].getVariable()).intValue();
                String resoid = varbind[i][0].getObjectID().toString();

                // The suffix keeps its leading dot; for example, the walked OID of the column plus
                // ".7.1.0.0" gives ".7.1.0.0".
                String index = resoid.substring(oid.length());

                // Type values other than 7, 13 and 6 are ignored.
                if(val == 7) { // power sensors
                    power.add(index);
                } else if(val == 13) { // fan sensors
                    fan.add(index);
                } else if(val == 6) { // temperature sensor
                    temperature.add(index);
                }
            }

            // Order must stay power, fan, temperature, because doDeepCollectionForJuniper reads
            // positions 0, 1 and 2 in that order.
            toRet.add(power);
            toRet.add(fan);
            toRet.add(temperature);
        }
        target.releaseResources();
        return toRet;
     }
    
	
	/**
	 * Walks the Supermicro sensor type column and groups instance suffixes into fan, voltage,
	 * temperature and power lists by type values 0, 1, 2 and 8. Exceptions are printed and yield
	 * an empty vector.
	 */
	private Vector collectDataforSupermicroDevice(SnmpNode nd,PollingInfo pinfo){
        Vector toRet = new Vector();
     	try {
			SnmpTarget target = createSnmpTarget(nd);
			String oid = ".1.3.6.1.4.1.10876.2.1.1.1.1.3";
			target.setObjectID(oid);
                	long t1 = System.currentTimeMillis();
                	long t2=0;
			audit.incrementHardwareSNMPPollCount();
			SnmpVarBind[][] varbind = target.snmpGetAllVariableBindings();
        	        if(pinfo != null)
                	{
                    		pinfo.setReqProcessOffset(t1, t2, Boolean.TRUE);
                    		pinfo.setReqToDevTime(t1);
                	}
			if(varbind != null) {
				Vector fan = new Vector();
             		   	Vector voltage = new Vector();
                	   	Vector temperature = new Vector();
				Vector power = new Vector();
				for(int i=0;i < varbind.length;i++) {
					int val = ((SnmpInt)varbind[i][0].getVariable()).intValue();
					String resoid = varbind[i][0].getObjectID().toString();
					String index = resoid.substring(oid.length());
					// Any type value outside these four is ignored.
					if(val == 0) { // Fan
						fan.add(index);
					} else if(val == 1) { // voltage
						voltage.add(index);
					} else if(val == 2) { // temperature
						temperature.add(index);
					} else if(val ==8){ // power
						power.add(index);
					}
				}
				// Order fan, voltage, temperature, power must match the positions read by
				// doDeepCollectionForSupermicro.
				toRet.add(fan);
				toRet.add(voltage);
				toRet.add(temperature);
				toRet.add(power);
			}
                	target.releaseResources();	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return toRet;
	}
	
	/**
	 * Stores the four Supermicro groups in order with a shared timestamp, each with its own sub
	 * polling info, then writes the threshold audit. Nothing happens when discovery did not return
	 * exactly four groups.
	 */
	private void doDeepCollectionForSupermicro(SnmpNode nd, Vector v,PollingInfo pinfo){
		 try {
           // Size 4 means the walk in collectDataforSupermicroDevice succeeded.
           if(v.size() == 4) {
				long schTime=System.currentTimeMillis();
                Timestamp st = new Timestamp(System.currentTimeMillis());
                Vector fanIndex = (Vector) v.elementAt(0);
                PolledData pd = new PolledData();
                pd.setName("fan");
                pd.setLogFile("rpm");
                String category = "fan";
                String units = "rpm";
                PollingInfo pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
                storeDataForSuperMicro(fanIndex,category,units, nd, st, pinfo1);
            	schTime=System.currentTimeMillis();
            	Vector voltageIndex = (Vector) v.elementAt(1);
                pd.setName("voltage");
                pd.setLogFile("volts");
                category = "voltage";
                units = "volts";
                pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
                storeDataForSuperMicro(voltageIndex,category,units, nd, st, pinfo1);
                schTime=System.currentTimeMillis();
            	Vector temperatureIndex = (Vector) v.elementAt(2);
                pd.setName("temperature");
                pd.setLogFile("degrees c");
                category = "temperature";
                units = "degrees c";
                pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
                storeDataForSuperMicro(temperatureIndex,category,units, nd, st, pinfo1);
                schTime=System.currentTimeMillis();
            	Vector powerIndex = (Vector) v.elementAt(3);
                pd.setName("power");
                pd.setLogFile("watts");
                category = "power";
                units = "watts";
                pinfo1 = pinfo != null ? pinfo.getSubPollingInfo(schTime, category) : null;
                storeDataForSuperMicro(powerIndex,category,units, nd, st, pinfo1);
			    if(pinfo != null){
                    pinfo.setStoreTime(System.currentTimeMillis());
                    try {
		        		PollDataCollAudit.getInstance().checkThresholdAndWrite(pinfo, System.currentTimeMillis(), pinfo.getStoreTime(), Boolean.TRUE);
                    }
                    catch(Exception exTest){
                		    exTest.printStackTrace();
	                }
        		}
            }
				
			} catch(Exception ex){
				ex.printStackTrace();
			}

	}
	
	/**
	 * Fetches name, status, value and two threshold columns for each discovered index. It scales
	 * power and voltage readings and derives severity through getStatusForSuperMicro instead of
	 * getStatus. The first parameter holds the index list of whichever category is passed.
	 */
	private void storeDataForSuperMicro(Vector powerindex,String category,String units, SnmpNode nd, Timestamp st, PollingInfo pinfo){
        		try {
        			SnmpTarget target = createSnmpTarget(nd);
            		Vector val = new Vector();
            		Vector index = new Vector();
            		Vector status = new Vector();
        	    	Vector enumeratedStatus = new Vector();
           			for(int i=0;i<powerindex.size();i++) {
					String indexStr = (String)powerindex.elementAt(i);
					String parameteroid = ".1.3.6.1.4.1.10876.2.1.1.1.1.2"+indexStr;
					String statusoid = ".1.3.6.1.4.1.10876.2.1.1.1.1.10"+indexStr;
					String maxThresholdOid = "";
					String minThresholdOid = "";
					// The threshold columns depend on category. Fan reads column 6 for both bounds
					// and temperature reads column 5 for both, while power and voltage read column
					// 5 as the maximum and column 6 as the minimum.
					if(category.equalsIgnoreCase("fan")){
					 	maxThresholdOid = ".1.3.6.1.4.1.10876.2.1.1.1.1.6"+indexStr;
                    	                                minThresholdOid = ".1.3.6.1.4.1.10876.2.1.1.1.1.6"+indexStr;
					}
					if(category.equalsIgnoreCase("temperature")){
					 	maxThresholdOid = ".1.3.6.1.4.1.10876.2.1.1.1.1.5"+indexStr;
                            	                    minThresholdOid = ".1.3.6.1.4.1.10876.2.1.1.1.1.5"+indexStr;
					}
					if(category.equalsIgnoreCase("power")  || category.equalsIgnoreCase("voltage")){
                            	                maxThresholdOid = ".1.3.6.1.4.1.10876.2.1.1.1.1.5"+indexStr;
                    	                		minThresholdOid = ".1.3.6.1.4.1.10876.2.1.1.1.1.6"+indexStr;
					}
					
					String valOid = ".1.3.6.1.4.1.10876.2.1.1.1.1.4"+indexStr;
					// Five OIDs are requested, so the response has thresholds at positions 3 and
					// 4. A category other than the four handled above leaves both threshold OIDs
					// as the bare suffix.
					String[] oids = {parameteroid,statusoid,valOid,maxThresholdOid,minThresholdOid};
                	long t1 = System.currentTimeMillis();
                	target.setObjectIDList(oids);
                	audit.incrementHardwareSNMPPollCount();
                	SnmpVarBind[] res = target.snmpGetVariableBindings();
                	if(pinfo != null)
                	{
                    	pinfo.setReqProcessOffset(t1, System.currentTimeMillis(), Boolean.TRUE);
                    	pinfo.setReqToDevTime(t1);
                	}
                	// A row is accepted when the response is non-empty under version 0, or when
                	// the target uses version 1 or 3 and getErrorIndex() is 0.
                	if(res!= null && res.length >0 && target.getSnmpVersion()==0 ||
                    	( (target.getSnmpVersion()==1) ||  (target.getSnmpVersion()==3) )&& target.getErrorIndex()==0
                		)
                	{
                    	index.addElement(res[0].getVariable().toString());
                    	String tempVal = res[2].getVariable().toString();
                    	String managedStatus = res[1].getVariable().toString();
                    	// When both value and status are "0", the value becomes "" so StoreData
                    	// writes no statistic for that sensor.
                    	if(tempVal.equalsIgnoreCase("0") && managedStatus.equalsIgnoreCase("0"))
                    	{
                        	val.addElement("");
                    	}
                    	else{
                    		// Power and voltage readings are divided by 1000 with integer
                    		// division; for example, "12150" becomes "12" and "950" becomes "0". A
                    		// non-numeric reading throws and aborts the whole category.
                    		if(category.equalsIgnoreCase("power")  || category.equalsIgnoreCase("voltage")){
                    			val.addElement(String.valueOf(Integer.parseInt(tempVal)/1000));
                    		}else{
                        		val.addElement(tempVal);
                        	}
                        }
                        String maxThreshold = res[3].getVariable().toString();
                        String minThreshold = res[4].getVariable().toString();
                    	// Severity uses the raw reading, not the scaled one, and is compared
                    	// against the raw thresholds.
                    	String sts = getStatusForSuperMicro(managedStatus,maxThreshold,minThreshold,category ,tempVal);
                    	status.addElement(sts);
                    	String enumeratedSts = convertToEnumeratedInteger(res[1]);
                    	enumeratedStatus.addElement(enumeratedSts);
                	}
           		}
            	// Store time is stamped once, after all GETs for the category.
            	if(pinfo != null)
            			pinfo.setStoreTime(System.currentTimeMillis());
            	StoreData(nd.getMoID(),category,units,
            	Arrays.asList(index.toArray()).toArray(new String[index.toArray().length]),
            	Arrays.asList(status.toArray()).toArray(new String[status.toArray().length]),
            	Arrays.asList(val.toArray()).toArray(new String[val.toArray().length]),st,
            	Arrays.asList(enumeratedStatus.toArray()).toArray(new String[enumeratedStatus.toArray().length])
            	);
    			target.releaseResources();
    		}
    			catch(Exception ex){
    				ex.printStackTrace();
    			}

	}
	
    /**
     * Walks one column to see whether the device answers it. It returns false only when the walk
     * gives null with error code 0. A non-zero error code, such as a timeout, returns true, so the
     * caller then picks the first-choice name column.
     */
    public static boolean checkIfHwLocationOidisImplemented(SnmpNode nd, String oid) {
        SnmpTarget target = new SnmpTarget();

        String host = APIUtil.getInstance().getPollUsing(nd.getName());
        target.setTargetHost(host);
        target.setTargetPort(nd.getSnmpport());
        target.setCommunity(nd.getCommunity());
        target.setTimeout(nd.getSnmpTimeout());
        target.setRetries(nd.getSnmpRetries());
        String version=nd.getVersion();
        target.setObjectID(oid);
        if(version.equalsIgnoreCase("v2"))
            target.setSnmpVersion(1);
        else if(version.equalsIgnoreCase("v3")) {
            target.setSnmpVersion(3);
            target.setPrincipal(nd.getUserName());
            target.setContextName(nd.getContextName());
        } else {
            target.setSnmpVersion(0);
        }

    // Uses the static audit, which is only set when an HWProvider has been constructed.
    audit.incrementHardwareSNMPPollCount();
        String[][] res = target.snmpGetAllList();
        // The error code is read before release, because the target is not used afterwards.
        int errorCode = target.getErrorCode();
        target.releaseResources();

        if (res==null && errorCode == 0) {
	   	 	return false;
		} else {
			return true;
		}
    }

        /**
         * Collect the data for the HARDWAREDEVICE PollingData.
         *
         */

    @Override
    public void collectData(Vector pds) {
        // Submits the whole batch to the hardware scheduler, so the caller returns before polling
        // starts. A false return means the scheduler refused the job, and the batch is only
        // logged, not retried here.
        try{

            if(!hwSchd.scheduleNow(new Runnable() {
            						@Override
                    	public void run() {
                        	    pollHardwareData(pds);
                    	}
                	}))  {
                    	OpManagerLogger.printLog(1, "Hardware Monitoring.. HardwareMonitoringScheduler is busy with some other jobs ");                         
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Iterates the batch in order and runs collectHardwareData for each poll whose parent resolves
     * to an SnmpNode. An exception ends the remaining iteration for this batch.
     */
    private void pollHardwareData(Vector pds){
        try{
			Enumeration en = pds.elements();
            while(en.hasMoreElements()) {
                PolledData pd = (PolledData)en.nextElement();
                
                // With the watchdog enabled, polls with a period under 60 are suspended and
                // skipped, so they are never collected.
                if ((FailedPDUtil.isWatchDogEnabled() && pd.getPeriod() < 60))
				{
					FailedPDUtil.getInstance().suspendFailedPD(pd, "Monitoring interval is less than 1 Mins, Hence poll suspended"); 
					continue;
				}
				
				// The schedule time is stamped before collection, so collectHardwareData builds
				// its PollingInfo from the current start time.
				pd.setScheduleTime(System.currentTimeMillis());
				
				String name = pd.getParentObj();
                // The topology API is fetched lazily once and then cached in the api field.
                if(api==null)
                    getTopoAPI();

                ManagedObject obj = (ManagedObject) api.getByName(name);

                // Parent objects that are not SnmpNode instances, including a null lookup result,
                // are silently skipped.
                if(obj instanceof SnmpNode){
                    SnmpNode nd = (SnmpNode)obj;
                    collectHardwareData(nd, pd.getName(),pd);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
 

    /**
     * Walks the given columns and builds four parallel arrays: index name, value, converted
     * severity and enumerated status. Vendor and category rules rewrite names, values and
     * statuses. On a null walk it stores the target's error string in the error field and returns
     * an empty vector.
     */
    private  Vector getValues(SnmpNode nd, String[] oids, String hwManufacturer, String category, String unitName, boolean isInstanceData, PollingInfo pinfo) {
        // Uses the node IP address as host and ignores the poll-using lookup that createSnmpTarget
        // applies.
        String host=nd.getIpAddress();
        int port=nd.getSnmpport();
        String community=nd.getCommunity();
        String version=nd.getVersion();
        SnmpTarget target = new SnmpTarget();
        target.setTargetHost(host);
        target.setTargetPort(port);
        target.setCommunity(community);
        target.setTimeout(nd.getSnmpTimeout());
        target.setRetries(nd.getSnmpRetries());
        String moType = (nd.getType()).toLowerCase();
        if(version.equalsIgnoreCase("v2"))
            target.setSnmpVersion(1);
        else if(version.equalsIgnoreCase("v3")) {
            target.setSnmpVersion(3);
            target.setPrincipal(nd.getUserName());
            target.setContextName(nd.getContextName());
        } else {
            target.setSnmpVersion(0);
        }
        Vector<String[]> output=new Vector<String[]>();
        long t1 = System.currentTimeMillis();
        target.setObjectIDList(oids);
        audit.incrementHardwareSNMPPollCount();
        // Each row res[i] holds one instance, with columns in the order of oids, so res[i][0] is
        // the name, res[i][1] the value and res[i][2] the status.
        SnmpVarBind  [][] res=target.snmpGetAllVariableBindings();
        if(pinfo != null)
        {
            pinfo.setReqProcessOffset(t1, System.currentTimeMillis(), Boolean.TRUE);
            pinfo.setReqToDevTime(t1);
        }
        // Resources are released before processing, but getErrorString is still read from this
        // target in the failure branch below.
        target.releaseResources();
        if(res!=null){
        String[] index=new String[res.length];
        String[] value=new String[res.length];
        String[] status=new String[res.length];
        String[] resoid=new String[res.length];
        String[] enumeratedStatus=new String[res.length];
            for(int i=0;i<res.length;i++){
		// With isInstanceData, a name column holding an enumerated code is turned into its MIB
		// label; otherwise the raw value is used.
		if(isInstanceData)
                	index[i]=convertToEnumeratedInteger(res[i][0]);
                else
                	index[i]= res[i][0].getVariable().toString();
                value[i]=res[i][1].getVariable().toString();
		// Dell battery values are blanked so no statistic is written for them.
		if(category.equalsIgnoreCase("Battery") && hwManufacturer.
                    equalsIgnoreCase("Dell")){
                    value[i] = "";
                }
		if(category.equalsIgnoreCase("Memory") && hwManufacturer.
                    equalsIgnoreCase("HP")){
                    index[i] = "Board " + index[i];
                }
                status[i]=res[i][2].getVariable().toString(); 
		// For Nexus power, the value column doubles as status, so both status and enumerated
		// status are read from column 1.
		if(hwManufacturer.equalsIgnoreCase("Cisco")
                        && moType.contains("nexus") && category.equalsIgnoreCase("power")){
                    status[i]=res[i][1].getVariable().toString();
                }
                enumeratedStatus[i]=convertToEnumeratedInteger(res[i][2]);
		if(hwManufacturer.equalsIgnoreCase("Cisco")
                        && moType.contains("nexus") && category.equalsIgnoreCase("power")){
                    enumeratedStatus[i]=convertToEnumeratedInteger(res[i][1]);
                }
                resoid[i]=res[i][0].getObjectID().toString();

                // The instance is the walked OID with the name column prefix and the following dot
                // removed. For example, the name column OID plus ".1.3" leaves "1.3".
                String instance = resoid[i].substring(oids[0].length());
                instance = instance.substring(1);

                if(category.equalsIgnoreCase("temperature") && hwManufacturer.
                    equalsIgnoreCase("Dell")){
                    // Dell temperatures come in tenths of a degree, so integer division by 10
                    // gives whole degrees; for example, "425" becomes "42". A non-numeric value
                    // throws here.
                    Integer d = ((new Integer(value[i])).intValue()/10);
                    value[i] = d.toString();
                }

                // Values are blanked for "Chassis Information" and for Cisco fan and power, so
                // only their status is tracked.
                if(category.equalsIgnoreCase("Chassis Information")|| 
			(hwManufacturer.equalsIgnoreCase("Cisco") && (category.equalsIgnoreCase("fan") || category.equalsIgnoreCase("power")))){
                     value[i] = "";
                }

		//Replace null in index with Disk
		if(hwManufacturer.equalsIgnoreCase("HP") && category.equalsIgnoreCase("disk array data") && "null".equalsIgnoreCase(index[i])){
                     index[i] = "Disk";
                }
 

                // Appends the instance to keep names unique; for example, name "CPU" and instance
                // "1.3" give "CPU.1.3".
                index[i]=index[i]+ "." +instance;
                // The raw status code is replaced by a severity value from getStatus. The
                // enumerated array keeps the label form for display and change detection.
                String stat = getStatus(status[i],hwManufacturer,category ,nd.getType().toLowerCase());
                status[i]=stat;

            }
            // These tests add all four arrays whenever the walk returned at least one row, and
            // none when it returned zero rows.
            if(index.length!= 0)
                output.addElement(index);
            if(value.length!= 0)
                output.addElement(value);
            if(status.length!= 0)
                output.addElement(status);
            if(enumeratedStatus.length!= 0)
                output.addElement(enumeratedStatus);
        }
	else{
		// Stored in the shared error field, where the collectors' watchdog messages pick it up.
		error = target.getErrorString();
		OpManagerLogger.printErr(4, "[Hardware Monitoring] Error in getting values from  device : "+nd.getName()+" for category : "+category+". Error : "+target.getErrorString(), null);
	}
        return output;
    }

     /**
      * Returns the MIB label for an enumerated value, for example the label bound to 3 instead of
      * "3". It falls back to the raw value's string when MIBs are unavailable, the node is unknown
      * or the syntax is not enumerated.
      */
     private String convertToEnumeratedInteger(SnmpVarBind varbind) {
        SnmpVar var = varbind.getVariable();
        if(mibops != null) {
            MibNode node = mibops.getMibNode(varbind.getObjectID());
            if(node!=null) {
                LeafSyntax syntax = node.getSyntax();
                if(syntax != null && syntax.isEnumerated()) {
                    String stringval = mibops.toString(var,varbind.getObjectID());
                    return stringval;
                }
            }
        }
        return var.toString();
    }

	/**
	 * Derives a severity from the managed status and thresholds. A breach sets internal status 2.
	 * A managed status "1" with no breach gives Clear, "0" or "2" gives Unknown, and any other
	 * managed status gives Critical on a breach and otherwise stays Clear. Returns the severity
	 * number as a string.
	 */
	public static String getStatusForSuperMicro(String managedStatus,String maxThreshold,String minThreshold,String category,String valueStr){
		int status =  1; // status 1 is cleared
		// "NULL" or null becomes -1, which disables the comparisons below for that bound or value.
		// Other non-numeric text throws NumberFormatException to the caller.
		int value = (valueStr != null && !valueStr.equalsIgnoreCase("NULL") ? Integer.parseInt(valueStr) : -1);
		int minThresholdVal = (minThreshold != null && !minThreshold.equalsIgnoreCase("NULL") ? Integer.parseInt(minThreshold) : -1);
		int maxThresholdVal = (maxThreshold != null && !maxThreshold.equalsIgnoreCase("NULL") ? Integer.parseInt(maxThreshold) : -1);
			
		
		// Fans breach at or below the minimum; for example, value 500 with minimum 600 is a
		// breach. Temperatures breach at or above the maximum. Other categories breach outside
		// either bound.
		if(category.equalsIgnoreCase("fan")){
			if(value != -1 && value <= minThresholdVal)
				status = 2; // Status 2 is Critical
		}
		else if(category.equalsIgnoreCase("temperature")){
					if(value != -1 && value >= maxThresholdVal)
						status = 2; // Status 2 is Critical
			
		}else {
			if(value != -1 && (value <= minThresholdVal || value >= maxThresholdVal))
                          status = 2; // Status 2 is Critical
        	}
		// Clear is the default, returned for a managed status outside "0", "1" and "2" when no
		// breach occurred.
		String stat=String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
		try{
		// Worked cases: managed "1" with a fan at 500 and minimum 600 breaches, so this branch
		// fails and the else gives Critical. Managed "0" gives Unknown even on a breach.
		if(managedStatus.equalsIgnoreCase("1")  && status != 2)
            		{
               			stat= String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
		     	} 
			else if((managedStatus.equalsIgnoreCase("0") || managedStatus.equalsIgnoreCase("2")))
            {
				stat= String.valueOf(SeverityInfo.getInstance().getValue("Unknown"));
            }
            else
            {
            	if(status == 2){
					stat=String.valueOf(SeverityInfo.getInstance().getValue("Critical"));
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return stat;
	}

    /**
     * Maps a vendor status code to a severity number string, using tables per manufacturer key
     * and, for some, per category. Unmatched codes and unmatched manufacturers keep the default
     * Clear, except in the Nexus branch, where any unmatched code becomes Unknown.
     */
    public static String getStatus(String status, String hwManufacturer,String category, String moType) {

       // Default severity for codes not listed in the chosen branch.
       String  stat=String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
        if(hwManufacturer.equalsIgnoreCase("HP")) {
            // Disk array codes 1 and 6 map to Unknown, 2 to Clear, 3 and 4 to Critical, 8 and 9 to
            // Trouble, and 5 and 7 to Attention.
            if(category.equalsIgnoreCase("disk array data")) {
                if(status.equalsIgnoreCase("1") || status.equalsIgnoreCase("6")) {
                    stat= String.valueOf(SeverityInfo.getInstance().getValue("Unknown")); //depending on unknown or other status, status will be taken as unknown
                } else if(status.equalsIgnoreCase("2")) {
                    stat=String.valueOf(SeverityInfo.getInstance().getValue("Clear"));// if ok then status will be taken as normal
                } else if(status.equalsIgnoreCase("3") || status.equalsIgnoreCase("4")) {
                    stat=String.valueOf(SeverityInfo.getInstance().getValue("Critical"));
                } else if(status.equalsIgnoreCase("8") || status.equalsIgnoreCase("9")) {
                    stat=String.valueOf(SeverityInfo.getInstance().getValue("Trouble"));
                } else if(status.equalsIgnoreCase("5") || status.equalsIgnoreCase("7")) {
                    stat=String.valueOf(SeverityInfo.getInstance().getValue("Attention"));
                }
            } else {
                // Other categories for this key: 1 maps to Unknown, 2 to Clear, 3 to Trouble and 4
                // to Critical.
                if(status.equalsIgnoreCase("1")) {
                    stat= String.valueOf(SeverityInfo.getInstance().getValue("Unknown"));
                } else if(status.equalsIgnoreCase("2")) {
                    stat=String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
                } else if(status.equalsIgnoreCase("3")) {
                    stat=String.valueOf(SeverityInfo.getInstance().getValue("Trouble"));
                } else if(status.equalsIgnoreCase("4")) {
                    stat=String.valueOf(SeverityInfo.getInstance().getValue("Critical"));
                }
            }
        }else if(hwManufacturer.equalsIgnoreCase("Dell")) { //Dell manufacturer
            // Disk array data: 0 maps to Unknown, 1 and 3 to Clear, 2, 4 and 11 to Critical, and 6
            // to Trouble.
            if(category.equalsIgnoreCase("Disk Array Data")) {
                if(status.equalsIgnoreCase("0")) {
                    stat= String.valueOf(SeverityInfo.getInstance().getValue("Unknown"));
                } else if(status.equalsIgnoreCase("1") || status.equalsIgnoreCase("3")) {
                    stat=String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
                } else if(status.equalsIgnoreCase("11") || status.equalsIgnoreCase("4")
                 || status.equalsIgnoreCase("2")) {
                    stat=String.valueOf(SeverityInfo.getInstance().getValue("Critical"));
                } else if(status.equalsIgnoreCase("6")) {
                    stat=String.valueOf(SeverityInfo.getInstance().getValue("Trouble"));
                }
            }else {
                // Other categories for this key: 1 and 2 map to Unknown, 3 to Clear, 4 to Trouble,
                // 5 and 8 to Critical, and 6 and 11 to Service Down.
                if(status.equalsIgnoreCase("1") || status.equalsIgnoreCase("2")) {
                    stat= String.valueOf(SeverityInfo.getInstance().getValue("Unknown"));
                } else if(status.equalsIgnoreCase("3")) {
                    stat=String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
                } else if(status.equalsIgnoreCase("4")) {
                    stat=String.valueOf(SeverityInfo.getInstance().getValue("Trouble"));
                } else if(status.equalsIgnoreCase("5") || status.equalsIgnoreCase("8")) {
                    stat=String.valueOf(SeverityInfo.getInstance().getValue("Critical"));
                } else if(status.equalsIgnoreCase("6") || status.equalsIgnoreCase("11")) {
                    stat=String.valueOf(SeverityInfo.getInstance().getValue("Service Down"));
                }
            }
        }else if(hwManufacturer.equalsIgnoreCase("Cisco")
                && moType.contains("nexus")) { //Cisco manufacturer
            // This branch must come before the plain Cisco branch, which would otherwise also
            // match Nexus nodes. Temperature: 1 maps to Clear, 2 to Attention, 3 to Critical, and
            // anything else to Unknown.
            if(category.equalsIgnoreCase("temperature")){
                if(status.equals("1")) {
                    stat=String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
                }
                else if(status.equals("2")) {
                    stat=String.valueOf(SeverityInfo.getInstance().getValue("Attention"));
                }
                else if(status.equals("3")) {
                    stat=String.valueOf(SeverityInfo.getInstance().getValue("Critical"));
                }
                else {
                    stat=String.valueOf(SeverityInfo.getInstance().getValue("Unknown"));
                }
            }
            else{
                // Other Nexus categories, including power where status comes from the value
                // column: 2 maps to Clear, 3 to Critical, 4 to Trouble, and anything else to
                // Unknown.
                if(status.equals("2")) {
                    stat=String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
                } else if(status.equals("3")) {
                    stat=String.valueOf(SeverityInfo.getInstance().getValue("Critical"));
                } else if(status.equals("4")) {
                    stat=String.valueOf(SeverityInfo.getInstance().getValue("Trouble"));
                } else {
                    stat=String.valueOf(SeverityInfo.getInstance().getValue("Unknown"));
                }

            }
        }else if(hwManufacturer.equalsIgnoreCase("Cisco")
                || moType.contains("check point") || moType.contains("checkpoint")) {   //Cisco , checkpoint manufacturer
            // Shared by the Cisco key and checkpoint-typed nodes: 1 maps to Clear, 2 to Trouble, 3
            // and 6 to Critical, 4 to Service Down, and 5 to Unknown.
            if(status.equalsIgnoreCase("2")) {
                stat=String.valueOf(SeverityInfo.getInstance().getValue("Trouble"));
            } else if(status.equalsIgnoreCase("1")) {
                stat= String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
            } else if(status.equalsIgnoreCase("3")) {
                stat=String.valueOf(SeverityInfo.getInstance().getValue("Critical"));
            } else if(status.equalsIgnoreCase("4")) {
                stat=String.valueOf(SeverityInfo.getInstance().getValue("Service Down"));
            } else if(status.equalsIgnoreCase("5")) {
                stat= String.valueOf(SeverityInfo.getInstance().getValue("Unknown"));
            } else if(status.equalsIgnoreCase("6")) {
                stat=String.valueOf(SeverityInfo.getInstance().getValue("Critical"));
            }
        }else if(hwManufacturer.equalsIgnoreCase("Juniper")){  //juniper manufacturer
            // Codes 2 to 5 all map to Clear, 1 to Unknown, 6 to Critical and 7 to Attention.
            if(status.equalsIgnoreCase("2") || status.equalsIgnoreCase("3") || 
    				status.equalsIgnoreCase("4") || status.equalsIgnoreCase("5")) {
    			stat=String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
    		} else if(status.equalsIgnoreCase("1")) {
    			stat= String.valueOf(SeverityInfo.getInstance().getValue("Unknown"));
    		} else if(status.equalsIgnoreCase("6")) {
    			stat=String.valueOf(SeverityInfo.getInstance().getValue("Critical"));
    		} else if(status.equalsIgnoreCase("7")) {
    			stat=String.valueOf(SeverityInfo.getInstance().getValue("Attention"));
    		}
        }
        return stat;
    }

    /**
     * Fetches the topology API by name and caches it in api.
     */
    private TopoAPI getTopoAPI() {
        api = (TopoAPI)NmsUtil.getAPI("TopoAPI");
        return api;
    }

    /**
     * Persists one category of one device. It resolves component, category and parameter IDs, then
     * inserts or updates a sensor row per index and collects alarms on status changes. It adds a
     * statistics row per numeric value and deletes sensors of this category that were not
     * reported. Sensor changes are written and forwarded only when something changed, while
     * statistics are written on every call. The four arrays must be parallel and status must hold
     * numeric strings.
     */
    public void StoreData(long moid, String category,String units,String[] index,String[] status,String[] val, Timestamp st, String[] enumeratedStatus)  {

        try{
        String alarmMessage = null;
        List<HashMap> alarmEventList = new ArrayList<HashMap>();
        List<String> sensorNameList = new ArrayList();
        String isAlarmSuppressed="false";
        boolean sensorAlarmSuppressed=false;
        boolean sensorMonitored = true;
        // Sensor-failure alerting defaults to enabled when the system setting is absent; new
        // sensor rows copy this flag.
        Object alertStatus =OpManagerServerUtil.systemSettingsProps.get("SENSOR_FAILED_ALERT");
        boolean isAlertStatusEnabled = (alertStatus != null)?Boolean.parseBoolean((String)alertStatus):true;
        
        DataObject hardwareSensorDataObject = HardwareSensorUtil.getHardwareSensorDataObject(moid);

        DataObject hardwareCategoryDataObject = HardwareSensorUtil.getHardwareCategoryDataObject();

        Object componentID = -1;
        Row componentRow= null;
        // If several component rows match, the last one wins. With none, componentID stays -1 and
        // isAlarmSuppressed stays "false".
        Criteria componentCriteria = new Criteria(new Column("HardwareComponent", "MOID"), Long.valueOf(moid), QueryConstants.EQUAL);
        Iterator<Row> iterator = hardwareSensorDataObject.getRows("HardwareComponent", componentCriteria);
        while(iterator.hasNext()) {
            componentRow = iterator.next();
            componentID = componentRow.get("COMPONENTID");
            isAlarmSuppressed = (String)componentRow.get("ISALARMSUPPRESSED");
        }

        // The category is looked up by its TYPE text, such as "temperature"; an unknown category
        // leaves categoryID at -1.
        Criteria categoryCriteria = new Criteria(new Column("HardwareCategory", "TYPE"), category, QueryConstants.EQUAL);
        Row categoryRow = null;

        Object categoryID = -1;

        iterator = hardwareCategoryDataObject.getRows("HardwareCategory", categoryCriteria);
        while(iterator.hasNext()) {
            categoryRow = iterator.next();
            categoryID = categoryRow.get("CATEGORYID");
        }

        Object parameterID = -1;
        Row parameterRow = null;
        // The parameter is found by units within the category. Without a match, parameterID stays
        // -1 and no statistics rows are written.
        Criteria parameterCriteria = new Criteria(new Column("HardwareParameter", "UNITS"), units, QueryConstants.EQUAL).and(new Column("HardwareParameter", "CATEGORYID"), categoryID, QueryConstants.EQUAL);

        iterator = hardwareCategoryDataObject.getRows("HardwareParameter", parameterCriteria);
        while(iterator.hasNext()) {
            parameterRow = iterator.next();
            parameterID = parameterRow.get("PARAMETERID");
        }
        
        boolean isAnyUpdate=false;
        
        // A fresh DataObject, so the duplicate check below only sees statistics rows added during
        // this call.
        DataObject hardwareSensorStatsDataObject = DataAccess.constructDataObject();
       
        // index, status, val and enumeratedStatus are read at the same position, so a shorter
        // status, val or enumeratedStatus array throws and the catch below abandons the whole
        // category.
        for (int i = 0; i < index.length; i++) {
            String ind = index[i];
            String stat = status[i];
            String value = val[i];
            String enumeratedStat = enumeratedStatus[i];

            sensorNameList.add(ind);
            // Defaults the old status to the new one, so with no existing row the status-change
            // test is false and only the new-sensor condition can raise an alarm.
            long sensorOldStatus = new Long(stat).longValue();

            Row hardwareSensorRow = null;
            boolean hardwareSensorExists=false;

            Criteria hardwareSensorCriteria = new Criteria(new Column("HardwareSensor", "COMPONENTID"), componentID, QueryConstants.EQUAL).and(new Column("HardwareSensor", "CATEGORYID"), categoryID, QueryConstants.EQUAL).and(new Column("HardwareSensor", "SENSORNAME"), ind, QueryConstants.EQUAL);            // check sensor status
            long sensorStatus = new Long(stat).longValue();
            String enumeratedOldStatus=enumeratedStat;
            // Matches the existing sensor by component, category and name. Updates are skipped for
            // inactive sensors and for alarm-suppressed sensors or components.
            iterator = hardwareSensorDataObject.getRows("HardwareSensor", hardwareSensorCriteria);
            while(iterator.hasNext()) {
                hardwareSensorRow = iterator.next();
                sensorMonitored = (Boolean)hardwareSensorRow.get("IS_SENSOR_ACTIVE");
                sensorOldStatus = (Long)hardwareSensorRow.get("SENSORSTATUS");
                enumeratedOldStatus = (String)hardwareSensorRow.getColumnType("STATUSSTR");
                sensorAlarmSuppressed = (Boolean)hardwareSensorRow.get("SUPPRESS_SENSOR_ALARM");
                if(sensorMonitored && !isAlarmSuppressed.equals("true") && !sensorAlarmSuppressed) {
                
                // A row is rewritten when either the severity or the enumerated text changed. For
                // example, severity unchanged but text changing from "ok" to "warning" still
                // updates STATUSSTR and LASTUPDATEDTIME.
                if(sensorStatus!=sensorOldStatus || !enumeratedOldStatus.equalsIgnoreCase(enumeratedStat))
                	{
                    hardwareSensorRow.set("SENSORSTATUS", new Long(stat));
                    hardwareSensorRow.set("STATUSSTR", enumeratedStat);
                    hardwareSensorRow.set("LASTUPDATEDTIME", new Timestamp(System.currentTimeMillis()));
                    hardwareSensorDataObject.updateRow(hardwareSensorRow);
                    isAnyUpdate=true;
					}
                }
                hardwareSensorExists=true;
            }
                // A new sensor is created with status "5", the same value as SENSOR_GREEN,
                // whatever severity was reported, and with a failure count of 0.
                if(!hardwareSensorExists){
                	stat="5";
                    hardwareSensorRow = new Row("HardwareSensor");
                    hardwareSensorRow.set("COMPONENTID", componentID);
                    hardwareSensorRow.set("CATEGORYID", categoryID);
                    hardwareSensorRow.set("SENSORSTATUS", new Long(stat));
                    hardwareSensorRow.set("SENSORNAME", ind);
                    hardwareSensorRow.set("STATUSSTR", enumeratedStat);
                    hardwareSensorRow.set("FAILURECOUNT", 0);
                    hardwareSensorRow.set("ALERT_SENSOR_FAILURE", isAlertStatusEnabled);
                    hardwareSensorRow.set("LASTUPDATEDTIME", new Timestamp(System.currentTimeMillis()));
                    hardwareSensorDataObject.addRow(hardwareSensorRow);
                    isAnyUpdate=true;
                }

            // Get Sensor ID
            Object sensorID = -1;
            // Re-reads the sensor to pick up its SENSORID and active flag, including for a row
            // just added. The ID is used below for statistics.
            iterator = hardwareSensorDataObject.getRows("HardwareSensor", hardwareSensorCriteria);
            while(iterator.hasNext()) {
                hardwareSensorRow = iterator.next();
                sensorMonitored = (Boolean)hardwareSensorRow.get("IS_SENSOR_ACTIVE");
                sensorID = hardwareSensorRow.get("SENSORID");
            }

            // An alarm is queued when alarms are not suppressed, the sensor is monitored, and
            // either the severity changed or a new sensor reported a non-Clear severity. The
            // message combines localized labels, name, category, enumerated text and the
            // health-state name.
            if(!isAlarmSuppressed.equals("true") && !sensorAlarmSuppressed && sensorMonitored && 
            		( sensorOldStatus!= sensorStatus ||  (!hardwareSensorExists && !(sensorStatus==SeverityInfo.getInstance().getValue("Clear"))))) {                
                 
                    alarmMessage= (NmsUtil.GetString("webclient.report.status.hardwaresensor"))+ " "+ 
                             (NmsUtil.GetString("webclient.report.status.message.name"))
                            + " " + ind + ". " +(NmsUtil.GetString("webclient.report.status.message.cateory")) 
                          + " " + category + ". " +(NmsUtil.GetString("webclient.report.status.message.currentstate")) + " " + enumeratedStat + " - " + HardwareSensorUtil.sensorHealthStateMap.get(Long.valueOf(sensorStatus));
                    HashMap<String, Object> alarmMap = new HashMap<String, Object>();
                    alarmMap.put("sensorName", ind);
                    alarmMap.put("alarmMessage", alarmMessage);
                    alarmMap.put("severity", new Integer(stat));
                    alarmEventList.add(alarmMap);

            }
            // Statistics require a resolved parameter and a non-empty value, so values blanked
            // upstream never create rows.
            String pid = parameterID.toString().trim();
            if(!pid.equalsIgnoreCase("-1") && !value.equalsIgnoreCase("")) {
                String statisticsTable = HardwareDataArchiverUtil.getCurrentTable("HardwareSensorStatistics");
                Row statRow = new Row(statisticsTable);
				// Values are rounded to the nearest whole number; for example, "42.6" is stored as
				// 43. A non-numeric value throws and abandons the rest of the category.
				long longValue = Math.round(Double.parseDouble(value));
                statRow.set("SENSORID", sensorID);
                statRow.set("PARAMETERID", parameterID);
                statRow.set("COLLECTIONTIME", st);
                statRow.set("VALUE", new Long(longValue));
                    
                // check duplicated entry
                Criteria statsCriteria = new Criteria(new Column(statisticsTable , "SENSORID"), sensorID, QueryConstants.EQUAL).and(new Column(statisticsTable, "PARAMETERID"), parameterID, QueryConstants.EQUAL).and(new Column(statisticsTable , "COLLECTIONTIME"), st, QueryConstants.EQUAL);
                // Two sensors resolving to the same ID and time within this call would otherwise
                // add the same statistics row twice; the second is logged and skipped.
                boolean isStatsExists = false;
                iterator = hardwareSensorStatsDataObject.getRows(statisticsTable,statsCriteria);
                while(iterator.hasNext()) {
                    iterator.next();
                    isStatsExists=true;
                }

                // Readings from inactive sensors are dropped.
                if (!isStatsExists && sensorMonitored) {
					hardwareSensorStatsDataObject.addRow(statRow);
				}
				else
				{
                                        OpManagerLogger.printLog(4,"[HardwareMonitoring Exception] :: Duplicated Entry trying to insert in Stats table. So, skipping it...");
				}
            }                 
        }
	
        // Sensor Names delete
        if (deleteSensorName(sensorNameList,hardwareSensorDataObject,categoryID,moid)) {
 		    // Any deletion counts as a change, so the sensor DataObject gets written below even if
 		    // no status changed.
 		    isAnyUpdate=Boolean.TRUE;

        }

		// Fills generated values before the clones below, so alarm generation and forwarding see
		// the generated IDs.
		hardwareSensorDataObject =DataAccess.fillGeneratedValues(hardwareSensorDataObject);
            
        // Alarms are generated from a clone, so that processing cannot alter the DataObject that
        // is written next.
        if(alarmEventList.size()>0){ 
            DataObject eventClonedDO = (DataObject) hardwareSensorDataObject.clone();
            HardwareSensorUtil.generateAlarm(eventClonedDO, alarmEventList, moid);
        }

        // Storing the Final data between plugins and central
        if (isAnyUpdate)
        {
          // The clone is taken before DataAccess.update, and that clone is what MonitorNotifier
          // sends.
          DataObject centralClonedDO = (DataObject) hardwareSensorDataObject.clone();
          DataAccess.update(hardwareSensorDataObject);
          
          MonitorNotifier.sendData( centralClonedDO, 318, 1, 2 );
        }        
        
        // Statistics are written on every call, even when no sensor row changed.
        DataAccess.update(hardwareSensorStatsDataObject);
    }catch(Exception ex){
            ex.printStackTrace();
    }
  }


	/**
	 * Removes, from the given sensor DataObject, rows of this category whose names were not
	 * reported in this poll. For each removed sensor with an ID, it deletes the alert
	 * "moid_Hardware_Critical_sensorId" and sends a notification. It returns true if any row was
	 * removed; exceptions are logged and leave the result as computed so far.
	 */
	private boolean  deleteSensorName(List sensorNameList, DataObject hardwareSensorDataObject, Object categoryID, long moid) {
	    boolean isDeletePerformed = Boolean.FALSE;
		Vector deletedsensors = new Vector();
            
		try {
			// A null DataObject is logged and treated as nothing deleted.
			if(hardwareSensorDataObject == null) {
				OpManagerLogger.printLog(1, "[HardwareHealth Exception] :: Error Hardware Sensor DataObject is null...");
				return false;
			}

			String[] sensorNames = new String[sensorNameList.size()];
			
			for (int i=0; i< sensorNameList.size(); i++)
			{
				sensorNames[i] = (String)sensorNameList.get(i);
			}
			
			// Selects rows whose name is not among those just reported and whose category matches.
			// The moid restriction comes only from the DataObject the caller loaded.
			Criteria sensorCriteria = new Criteria(new Column("HardwareSensor", "SENSORNAME"), sensorNames , QueryConstants.NOT_IN).and(new Column("HardwareSensor", "CATEGORYID"), categoryID, QueryConstants.EQUAL);
			
			Row  sensorRow = null;
			Iterator<Row> iterator = hardwareSensorDataObject.getRows("HardwareSensor", sensorCriteria);
			Object sensorID=null;
			while(iterator.hasNext()) {     
				sensorRow = iterator.next();            
				sensorID = (Object)sensorRow.get("SENSORID");
				deletedsensors.addElement((String)sensorRow.get("SENSORNAME"));
				hardwareSensorDataObject.deleteRow(sensorRow);
    			long sid = -1;
                
				if(sensorID != null)
				{
					sid = (Long)sensorID;
				}
				
				// Sensors without an ID get no alert cleanup; the row is still deleted.
				if(sid != -1)
				{
					AlertAPI api = (AlertAPI)NmsWrapperUtil.getAPI("AlertAPI");
					if(api != null)
					{
						// Entity key example: moid 1200 and sensor ID 7 give
						// "1200_Hardware_Critical_7".
						String entity = moid + "_" + ALARM_CODE + "_" + sid;
						api.deleteAlert(entity);
						OpManagerServerUtil.sendNotification(entity, 38, null, "rmiuser", null);
					}
				}
				
				isDeletePerformed = Boolean.TRUE;
                
			}
		}
		catch (Exception ex){
			OpManagerLogger.printErr(1, "[HardwareHealth Exception] :: Error while deleting the Sensor names",ex);
		}
        
		// Deleted names are logged once per call, after the loop.
		if (deletedsensors.size() > 0) {
                    OpManagerLogger.printLog(1, "HWProvider :: Printing Deleted SensorNames("+deletedsensors.size()+") :: MOID - ["+ moid + "] :: CategoryID - [" +  categoryID.toString() + "]  :: SensorNameList - "+deletedsensors);
		}
            
		return isDeletePerformed;
	}


	/**
	 * Walks the columns through getValues and renames the indexes before storing. Power names drop
	 * their first character and gain the "power" prefix, while other categories become
	 * "category.position". Returns false when the walk produced nothing.
	 */
	private boolean pollAndStoreNexusData(SnmpNode nd,String[] oids,String hwManufacturer,String category,String units,boolean isInstanceDescr,Timestamp st,String moType, PollingInfo pinfo)
    {
	   Vector v = getValues(nd,oids,hwManufacturer,category,units,isInstanceDescr, pinfo);
       OpManagerLogger.printLog(1, "The NexusDataVector is :: "+v+ "category is :: "+category);	   
	   if(!v.isEmpty()) {
            String[] index = (String [])(String[])v.elementAt(0);
            String[] status = (String [])(String[])v.elementAt(2);
            String[] val = (String [])(String[])v.elementAt(1);
			String[] enumeratedStatus = (String [])(String[])v.elementAt(3);
			// prefix the sensor names with the category
			for(int i=0;i<index.length;i++)
			{
				// Example: power index "x.470.1" becomes "power.470.1". The third fan row becomes
				// "fan.2" regardless of its walked name, so fan names depend on walk order.
				if(category.equals("power"))
					index[i] = category+index[i].substring(1);
				else 
					index[i] = category+"."+i+"";
			   OpManagerLogger.printLog(1, "The index Value  is :: "+index[i]);
				
			}
 			for(int i=0;i<val.length;i++)
				OpManagerLogger.printLog(1, "The sensor Value  is :: "+val[i]);
	     	for(int i=0;i<status.length;i++)
				OpManagerLogger.printLog(1, "The status Value  is :: "+status[i]);	
				
	  	
	   	 StoreDataForNexusdevices(nd.getMoID(), category, units, index, status, val,st, enumeratedStatus);
     	 return true;
		}
		return false;

     } 

    /**
     * Filters before storing: power rows are kept only if their index contains "470" or "471",
     * while other categories pass through unchanged. The result goes to StoreData with the arrays
     * still parallel.
     */
    private void StoreDataForNexusdevices(long moid, String category, String units, String[] index, String[] status, String[] val, Timestamp st, String[] enumeratedStatus)
    {
	// power sensors are kept only when their index contains 470 or 471
		 List newIndex = new ArrayList();
		 List newStatus = new ArrayList();
		 List newValue = new ArrayList(); 
		 List newEnumeratedStatus = new ArrayList();
		 for(int i=0;i<index.length;i++) {
		 	if(category.equals("power"))
			{
			  	// A substring test, so "power.1470" also matches "470".
			  	if(index[i].indexOf("470") != -1 || index[i].indexOf("471") != -1) {
					  newIndex.add(index[i]);
					  newStatus.add(status[i]);
					  newValue.add(val[i]);				
					  newEnumeratedStatus.add(enumeratedStatus[i]);
			  	}
			} else {
			  	newIndex.add(index[i]);
			  	newStatus.add(status[i]);
			  	newValue.add(val[i]);
			  	newEnumeratedStatus.add(enumeratedStatus[i]);
			}

		}
		OpManagerLogger.printLog(4, "The newindex Value in StoreData is :: "+newIndex);
		OpManagerLogger.printLog(4, "The sensor newValue in StoreData is :: "+newValue);
		OpManagerLogger.printLog(4, "The status newsstatus in StoreData is :: "+newStatus);
		OpManagerLogger.printLog(4, "The status enumeratedStatus in StoreData is :: "+enumeratedStatus);
        // Converts each filtered list to a String array of its own size, keeping the same
        // positions across the four arrays.
        StoreData(moid,category,units,
            (String[])(String[])newIndex.toArray(new String[newIndex.toArray().length]),
            (String[])(String[])newStatus.toArray(new String[newStatus.toArray().length]),
            (String[])(String[])newValue.toArray(new String[newValue.toArray().length]),st,
            (String[])(String[])newEnumeratedStatus.toArray(new String[newEnumeratedStatus.toArray().length])
        );
	}

}
