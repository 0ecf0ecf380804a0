/*
 * Builds layer-2 topology maps from stored configurations: a lazily created single instance loads
 * a properties file and, on creation, schedules one repeating Layer2Poll per stored map on a
 * single-threaded scheduler, while add, edit and delete keep those schedules in step with the
 * database through Layer2Util. A poll deletes the map's old entries, seeds per-map state in
 * Layer2Util (credentials, subnets, protocols, poller counts, completed set, cache) and walks
 * outward from the seed device one level at a time. invokeNextLevelPoller fans out one
 * ExecutePoller per address on a fresh pool and waits, and invokeNextLevel reads the next level's
 * devices from the database and recurses until no new devices remain. It then runs mapping and the
 * optional device discovery and parent dependency updates. The public isUpdate flag is instance
 * state shared by addLayer2Map, discoverLayer2Map and the LLDP step, and credFail and
 * uniqueSysName are static fields written while polling.
 */
package com.calvodex.opmanager.server.layer2;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OnLineDemoXMLParser;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netutils.fw.util.WebClientUtilities;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.OpManagerPing;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.snmp.beans.SnmpTarget;

import java.io.File;
import java.io.FileInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class Layer2DiscoveryHandler {

    /**
     * Holder for the single instance; volatile so the double-checked test in getInstance never
     * hands another thread a reference to a half-built handler.
     */
    private static volatile Layer2DiscoveryHandler discHandler = null;

    /**
     * One scheduler thread runs every scheduled Layer2Poll, so map runs never overlap one another
     * and a long discovery delays the next map that falls due.
     */
    private ScheduledExecutorService schedExecService = null;

    /**
     * Reset to "" at the start of each ExecutePoller and set to the address when no SNMP device
     * could be built; pollers run in parallel, so it holds whichever address wrote last.
     */
    public static String credFail = "";
    /**
     * Refreshed from the UNIQUE_SYSNAME system setting at the start of each poll; when true, a
     * device whose SNMP lookup reports SysnameExist is recorded as an extra address and not
     * polled.
     */
    public static boolean uniqueSysName = true;

    /**
     * True by default. addLayer2Map clears it so the next discoverLayer2Map reports plain success
     * instead of added and removed counts, and a successful discoverLayer2Map sets it back to
     * true; the LLDP step also receives it and only delays when it is true.
     */
    public boolean isUpdate = true;

    /**
     * Filled from the layer-2 properties file in the constructor; LLDPDELAY and
     * layer2DeviceTypesToIgnore are read from it.
     */
    public static Properties layer2Properties = new Properties();
    /**
     * Device types to skip, taken from the comma-separated layer2DeviceTypesToIgnore property;
     * stays an empty list when that property is absent.
     */
    public static List<String> layer2DeviceTypesToIgnore=new ArrayList<>();;

    /**
     * The first call builds the handler, which reads OID data, the properties file and every
     * stored map and schedules them, so that work runs on whichever thread calls first.
     */
    public static Layer2DiscoveryHandler getInstance() {
        if(discHandler == null) {
            synchronized (Layer2DiscoveryHandler.class) {
                discHandler = discHandler == null ? new Layer2DiscoveryHandler() : discHandler;
            }
        }

        return discHandler;
    }

    /**
     * Order matters: the scheduler must exist before scheduleAllLayer2Configurations submits to
     * it, and layer2Properties must be loaded before getLayer2DevicesToIgnore reads from it.
     */
    private Layer2DiscoveryHandler() {
        schedExecService = Executors.newSingleThreadScheduledExecutor( new Layer2ThreadFactory() );

        // OID filter data is refreshed before any map can be scheduled, so the first poll already
        // sees current data.
        Layer2Util.getInstance().fFilterList.refreshOIDData();
        layer2Properties = getLayer2Properties();
        layer2DeviceTypesToIgnore = getLayer2DevicesToIgnore();
        scheduleAllLayer2Configurations();
    }

    /**
     * Any failure to open or read the file only prints a trace and yields an empty Properties, so
     * LLDPDELAY then falls back to "0" and no device types are ignored.
     */
    private Properties getLayer2Properties() {
        String confFilePath = FileConstants.LAYER2_PROPERTIES;
        Properties prop = new Properties();
        try {
            prop.load(new FileInputStream(new File(confFilePath)));
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return prop;
    }

    /**
     * Schedules each stored map from its last update time; it does nothing in online demo mode or
     * when the database returns no list.
     */
    private void scheduleAllLayer2Configurations() {
        try {
            if(OnLineDemoXMLParser.getInstance().isOnLineDemo()) {
                return;
            }

            List<Map> l2MapsList = Layer2DBHandler.getInstance().getAllLayer2Configuration();

            if(l2MapsList == null) {
                return;
            }

            // Taken once so every map is measured against the same instant.
            long currTime = System.currentTimeMillis();

            OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: All Layer2 Map List "+l2MapsList);
            //Schedule Layer2 
            for(Iterator ite = l2MapsList.iterator() ; ite.hasNext();) {
                Map l2Map = (Map) ite.next();
                //To convert day to millisencond
                long scheduleInterval = ((Long)l2Map.get("scheduleInterval")) * 24 * 60 * 60 * 1000;
                long lastUpdated = (Long)l2Map.get("lastUpdated");
                long mapId = (Long)l2Map.get("mapId");

                ScheduledFuture scheduleFuture;
                OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: Layer2 Map scheduleInterval "+scheduleInterval+" lastUpdated : "+lastUpdated+" mapId : "+mapId);
                // An overdue map (last update plus interval already past) starts 30 minutes out
                // instead of at once; otherwise the first run waits the remaining time, e.g.
                // lastUpdated T, interval 86,400,000 and now T + 82,800,000 give a delay of
                // 3,600,000 ms.
                if((lastUpdated + scheduleInterval) < currTime) {
                    OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: Layer2 Map "+mapId+" going to schedule after 1800000 millieseconds");
                    scheduleFuture = schedExecService.scheduleAtFixedRate(new Layer2Poll(mapId), 1800000, scheduleInterval, TimeUnit.MILLISECONDS);
                }
                else {
                    OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: Layer2 Map "+mapId+" going to schedule after "+(lastUpdated + scheduleInterval - currTime)+" millieseconds");
                    scheduleFuture = schedExecService.scheduleAtFixedRate(new Layer2Poll(mapId), (lastUpdated + scheduleInterval - currTime), scheduleInterval, TimeUnit.MILLISECONDS);
                }

                // The future is stored per map id so edit and delete can cancel this schedule
                // through removeScheduledFuture.
                Layer2Util.getInstance().setScheduledFuture(mapId, scheduleFuture);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when SNMP access to the seed device works with the named credentials and
     * Layer2Util classifies it as a router; a null device, a non-router or any exception yields
     * false, and the SNMP target is released in every case.
     */
    public boolean isRouterValidation(String seedDevice, String[] credNames) {

        SnmpTarget target = null;
        try {
            DataObject credObj = Layer2DBHandler.getInstance().getSnmpCredentialDO(credNames);

            Layer2SnmpDevice l2SnmpDevice = Layer2Util.getInstance().getLayer2SnmpDevice(-1, seedDevice, credObj);

            if(l2SnmpDevice == null) {
                return false;
            }

            target = Layer2Util.getInstance().getSnmpTarget(l2SnmpDevice);
            if(Layer2Util.getInstance().isRouterDevice(target, seedDevice, true)) {
                OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: "+seedDevice+ "is a Router device");
                return true;
            }

        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Layer2DiscoveryHandler: Error Occurred while Validating Router:::: "+seedDevice, ex);
        } finally {
            if(target != null) {
                target.releaseResources();
            }
        }

        return false;
    }

    /**
     * Inserts the configuration row first to get a map id, then collects visual, subnet,
     * credential and protocol rows into one WritableDataObject. Returns -1 when the configuration
     * insert throws or any of the three helpers reports failure, deleting the map in the latter
     * case, and returns 1 after scheduling the map.
     */
    public int addLayer2Map(String mapName, String seedDevice, int scheduleInterval, String startAddr, String endAddr, String subnetMask, String discoveryProtocols, Set<String> credSet, boolean autoDependency, boolean autoDiscovery) {

        try {
            Layer2DBHandler l2DBHandler = Layer2DBHandler.getInstance();

            long mapId = Layer2DBHandler.getInstance().addLayer2Configuration(mapName, seedDevice, scheduleInterval, autoDependency , autoDiscovery);

            try {
                DataObject dObj = new WritableDataObject();
                l2DBHandler.addDefaultVisualProps(mapId, dObj);

                boolean subnetAdded = l2DBHandler.addSubnetConfiguration(mapId, startAddr, endAddr, subnetMask, dObj);
                boolean credenAdded = l2DBHandler.addCredentialMap(mapId, credSet, dObj);
                boolean protocolAdded = l2DBHandler.addDiscoveryProtocolMapping(mapId, discoveryProtocols, dObj);

                // All child rows are committed by a single DataAccess.add, and only when all three
                // helpers succeeded.
                if(subnetAdded && credenAdded && protocolAdded) {
                    DataAccess.add(dObj);
                }
                else {
                    l2DBHandler.deleteLayer2Map(mapId);
                    return -1;
                }

                // Days to minutes in int arithmetic, e.g. 7 days gives 7 × 24 × 60 = 10,080; the
                // first run comes one full interval after creation, not immediately.
                long scheduleIntervelMin = scheduleInterval*24*60;

                ScheduledFuture scheduleFuture = schedExecService.scheduleAtFixedRate(new Layer2Poll(mapId), scheduleIntervelMin, scheduleIntervelMin, TimeUnit.MINUTES);

                Layer2Util.getInstance().setScheduledFuture(mapId, scheduleFuture);

                OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: Layer2 Map "+mapName+" added successfully");

            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "Layer2DiscoveryHandler: Error Occurred while Adding Layer2 Map:::: "+mapName, ex);
                l2DBHandler.deleteLayer2Map(mapId);
            }

        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Layer2DiscoveryHandler: Error Occurred while Adding Layer2 Layer2Configuration:::: "+mapName, ex);
            OpManagerLogger.printErr(1, "Layer2DiscoveryHandler: Error Occurred while Adding Layer 2 Map:::: "+mapName, ex);
            return -1;
        }
        // Makes the next discoverLayer2Map report the plain discovery message rather than added
        // and removed counts.
        isUpdate = false;
        return 1;
    }

    
    /**
     * Reads the map id and the stored interval before editing so a null scheduleInterval can keep
     * the old value; after a successful database edit it cancels the old future and schedules a
     * new one, which restarts the timer from now.
     */
    public int editLayer2Map(String mapName, String seedDevice, String scheduleInterval, String startAddr, String endAddr, String subnetMask, String discoveryProtocols, Set<String> credSet, Boolean autoDependency, Boolean autoDiscovery) {
        try {
            DataObject dObj = Layer2DBHandler.getInstance().getLayer2Configuration(mapName);

            Row confRow = dObj.getRow("LAYER2CONFIGURATION");
            long mapId = (Long)confRow.get("MAPID");
            // The stored interval is parsed through its string form, so any numeric column type
            // works here.
            int scheduleIntervalMin = Integer.parseInt(confRow.get("SCHEDULEINTERVAL")+"");

            int resp = Layer2DBHandler.getInstance().editLayer2Map(mapName, seedDevice, scheduleInterval, startAddr, endAddr, subnetMask, discoveryProtocols, credSet, autoDependency, autoDiscovery);

            // Any result other than 1 from the database edit stops here, leaving the existing
            // schedule untouched.
            if(resp != 1) {
                return -1;
            }

            // A null argument keeps the stored value, e.g. stored 3 with null gives 3 × 1440 =
            // 4,320 minutes; a non-numeric string throws and returns -1 after the database edit
            // has already been applied.
            scheduleIntervalMin = scheduleInterval != null ? Integer.parseInt(scheduleInterval) : scheduleIntervalMin;

            scheduleIntervalMin = scheduleIntervalMin*24*60;
            Layer2Util.getInstance().removeScheduledFuture(mapId);

            ScheduledFuture scheduleFuture = schedExecService.scheduleAtFixedRate(new Layer2Poll(mapId), scheduleIntervalMin, scheduleIntervalMin, TimeUnit.MINUTES);

            Layer2Util.getInstance().setScheduledFuture(mapId, scheduleFuture);

            OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: Layer2 Map "+mapName+" edited successfully");

        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Layer2DiscoveryHandler: Error Occurred while editing Layer2 Map:::: "+mapName, ex);
            return -1;
        }
        return 1;
    }

    /**
     * Runs one Layer2Poll on the calling thread, so it returns only after the whole walk, mapping
     * and discovery step finish; it returns 1 on success and -1 when the map name is unknown or
     * the run throws.
     */
    public int discoverLayer2Map(String mapName) {
//isUpdate tells a quick update apart from a normal discovery
    	ResultSet rs = null;
        ResultSet rs1 = null;
        String message = null;
    	try {
            long mapId = Layer2DBHandler.getInstance().getMapId(mapName);
            if(mapId == -1) {
                return -1;
            }
            Layer2Poll l2Poller = new Layer2Poll(mapId);
            // Taken before the poll so the counts below pick only LAYER2DIFFMAPPING rows whose
            // TIME equals this value.
            Long updatedTime = System.currentTimeMillis();
            String mesg1 = MessageFormat.format(NmsUtil.GetString("webclient.layer2.discovery.message"), mapName);
            OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: Layer2 Discovery starting for the Map "+mapName +" and MapId "+mapId);
            // run() is called directly instead of through the scheduler, so this run is not
            // serialised with scheduled runs of other maps.
            l2Poller.run();
            if(isUpdate){
               // ACTION 1 rows are counted as added devices and ACTION 3 rows as removed ones,
               // both for this map and this timestamp.
               String addQuery = "SELECT COUNT(*) ADDEDCOUNT FROM LAYER2DIFFMAPPING WHERE MAPID="+mapId+" AND ACTION=1 AND TIME='"+updatedTime+"'";
               String delQuery="SELECT COUNT(*) REMOVEDCOUNT FROM LAYER2DIFFMAPPING WHERE MAPID="+mapId+" AND ACTION=3 AND TIME='"+updatedTime+"'";
               rs = NmsUtil.relapi.query(addQuery);
               rs1 = NmsUtil.relapi.query(delQuery);
               Integer addedCount = 0;
               Integer removedCount = 0;
               if(rs.next()) {
                   addedCount = rs.getInt("ADDEDCOUNT");
                 }
               if(rs1.next()) {
                   removedCount = rs1.getInt("REMOVEDCOUNT");
                 }
               OpManagerLogger.printLog(1, "[discoverLayer2Map] :: add query - "+addQuery+" remove query - "+delQuery);
               OpManagerLogger.printLog(1, "[discoverLayer2Map] :: added devices count - "+addedCount+" removed devices count - "+removedCount);
               // Four message keys are chosen by which counts are non-zero; e.g. 3 added and 0
               // removed take the addeddevice key with arguments {mapName, 3}, and 0 and 0 take
               // the no-changes key.
               if(addedCount != 0 && addedCount !=null  && removedCount != 0 && removedCount !=null){
                   Object[] args = {mapName,addedCount,removedCount};
                       String mesg2 = MessageFormat.format(NmsUtil.GetString("webclient.disc.layer2.update.map"), args);
                       message = NmsUtil.GetString("webclient.layer2.message")+" - "+mesg2;
               }
               else if(addedCount != 0 && addedCount !=null) {
                   Object[] args = {mapName,addedCount};
                       String mesg2 = MessageFormat.format(NmsUtil.GetString("webclient.disc.layer2.update.map.addeddevice"), args);
                       message = NmsUtil.GetString("webclient.layer2.message")+" - "+mesg2;
               }                
                else if(removedCount != 0 && removedCount !=null) {
                  Object[] args = {mapName,removedCount};
                      String mesg2 = MessageFormat.format(NmsUtil.GetString("webclient.disc.layer2.update.map"), args);
                      message = NmsUtil.GetString("webclient.layer2.message")+" - "+mesg2;
              }
                else {
                       Object[] args = {mapName};
                       String mesg2 = MessageFormat.format(NmsUtil.GetString("webclient.disc.layer2.updatesuccess.nochanges"), args);
                       message = NmsUtil.GetString("webclient.layer2.message")+" - "+mesg2;
                }
            }
            else {
            	// Reached when addLayer2Map cleared isUpdate, so the first discovery of a new map
            	// gives the plain success text.
            	message = NmsUtil.GetString("webclient.layer2.message")+" - "+mapName+NmsUtil.GetString("webclient.discovery.discsuccess");
           }
            // Restored after a successful run so the cleared flag from addLayer2Map affects only
            // one discovery; on the exception path below it is left as it was.
            isUpdate = true;
            
            return 1;
        }
        catch(Exception ex) {
            OpManagerLogger.printErr(1, "Layer2DiscoveryHandler: Error Occurred while Discover Layer2 Map:::: "+mapName, ex);
            // The failure text depends on isUpdate as well, telling an update failure apart from a
            // first discovery failure.
            if(isUpdate){
            	OpManagerLogger.printLog(1, "[discoverLayer2Map] :: failed to update time column for layer2map - "+mapName);
            	message = "Failed to update the Layer2 Map - "+mapName;
            }else{
            	OpManagerLogger.printLog(1, "[discoverLayer2Map] :: Layer2 map - "+mapName+" discovery failed !");
            	message =  "" + mapName+" discovery failed !";
            }
        }
        finally {
			// Both result sets are closed here whether the counting succeeded or not.
			try {
				if(rs!=null){
					rs.close();
				}
				if(rs1!=null){
					rs1.close();
				}
				
			}catch(Exception ee) {ee.printStackTrace();}
		}		
        return -1;
    }

    /**
     * Looks up the id by name and returns false when it is -1; the database rows go first, then
     * the scheduled future is cancelled so no further poll runs for the map.
     */
    public boolean deleteLayer2Map(String mapName) {
        try {
            long mapId = Layer2DBHandler.getInstance().getMapId(mapName);
            if(mapId == -1) {
                return false;
            }

            Layer2DBHandler.getInstance().deleteLayer2Map(mapId);

            Layer2Util.getInstance().removeScheduledFuture(mapId);

            OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: Layer2 Map "+mapName+" deleted successfully");

            return true;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Layer2DiscoveryHandler: Error Occurred while Delete Layer2 Map:::: "+mapName, ex);
        }
        return false;
    }  
    
    /**
     * Deletes all listed maps in the database in one call, then cancels the schedule of each id
     * other than -1; any exception prints a trace and returns false.
     */
    public boolean deleteLayer2Map(Long[] mapIdArr) {
        try {
            Layer2DBHandler.getInstance().deleteLayer2Map(mapIdArr);
            for(long mapId : mapIdArr) {
            if(mapId != -1) {
              Layer2Util.getInstance().removeScheduledFuture(mapId);
          }
            }
            OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: Layer2 Map "+mapIdArr.toString()+" deleted successfully");

            return true;
        } catch (Exception ex) {
        	 ex.printStackTrace();
        }
        return false;
    }

    /**
     * Prepares per-map state in Layer2Util and starts the walk at level 1 with only the seed
     * device; any exception is logged and the walk does not start.
     */
    public void invokeLayer2Pollers(long mapId) {
        try {
            // Clears leftovers from a previous run before new credentials, subnets and counts are
            // stored.
            Layer2Util.getInstance().clearCache(mapId);

            String seedDevice = Layer2DBHandler.getInstance().getSeedDevice(mapId);

            OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: invokeLayer2Pollers and MapId "+mapId+":::: Layer2 Disccovery seedDevice "+seedDevice);

            DataObject credDO = Layer2DBHandler.getInstance().getCredentialDO(mapId);

            List<Properties> props = Layer2DBHandler.getInstance().getSubnetIpRange(mapId);

            OpManagerLogger.printLog(4, "Layer2DiscoveryHandler: invokeLayer2Pollers and MapId "+mapId+":::: Layer2 Disccovery subnet props "+props);

            // Boolean.valueOf of a missing or non-"true" setting gives false, which turns the
            // SysnameExist check off.
            uniqueSysName = Boolean.valueOf((String)OpManagerServerUtil.systemSettingsProps.get("UNIQUE_SYSNAME"));
            OpManagerLogger.printLog(4, "Layer2DiscoveryHandler: invokeLayer2Pollers and MapId "+mapId+":::: Layer2 Discovery - Unique System DisplayName : "+uniqueSysName);

            int level = 1;

            Layer2Util.getInstance().setMapConfigProps(mapId, Layer2DBHandler.getInstance().getLayer2ConfigurationProps(mapId));
            Layer2Util.getInstance().setCredentialDO(mapId, credDO);
            Layer2Util.getInstance().setSubnetDeviceList(mapId, props);

            List<Integer> discProtocolList = Layer2DBHandler.getInstance().getLayer2DiscoveryProtocols(mapId); 

            Layer2Util.getInstance().setMapIdVsPollerPerDevice(mapId, discProtocolList);

            // One poller per selected protocol plus one more unless protocol 4 is selected, e.g.
            // [1, 2] gives 3 and [1, 4] gives 2; this count drives the remaining-count arithmetic
            // for every level.
            int pollerCount = discProtocolList.size();

            if(!discProtocolList.contains(4)) {
                pollerCount+=1;
            }

            Layer2Util.getInstance().setMapIdVsPollerCount(mapId, pollerCount);

            // A fresh completed set for this run, so addresses from an earlier run are not skipped
            // as already done.
            Set deviceList = new HashSet();

            Layer2Util.getInstance().addCompletedList(mapId, deviceList);

            Layer2Util.getInstance().initializeCache(mapId);

            Set seedDeviceSet = new HashSet();
            seedDeviceSet.add(seedDevice);

            invokeNextLevelPoller(mapId, level, seedDeviceSet);
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "Layer2DiscoveryHandler: Error Occurred while invokeLayer2Pollers for MapId:::: "+mapId, ex);
        }
    }

    /**
     * Polls one level of addresses and then hands over to invokeNextLevel, which recurses back
     * here. When the isMiMOMaxBuild parameter is "true", level 1 first drops devices reported by
     * removeNonAddedDevices and stops if none remain, and level 2 does no polling at all: it adds
     * tier-2 devices, runs discovery and dependency, clears the cache, delays only when isUpdate,
     * and ends the walk.
     */
    private void invokeNextLevelPoller(long mapId, int nextLevel, Set nextLevelSet) throws Exception {

    	Layer2Util l2Instance = Layer2Util.getInstance();

        // LLDPDELAY defaults to "0" when unset; a non-numeric value throws NumberFormatException
        // out of this method.
        String delay = layer2Properties.getProperty("LLDPDELAY", "0");
        int lldpDelay = Integer.parseInt(delay);

        if("true".equals(NmsUtil.getParameter("isMiMOMaxBuild"))){

        	LLDPDiscoveryUtil lldpUtil = new LLDPDiscoveryUtil(lldpDelay,isUpdate,mapId);

        	OpManagerLogger.printLog(1,"Layer2DiscoveryHandler.java :: invokeNextLevelPoller :: nextLevel : " + nextLevel);
        	OpManagerLogger.printLog(1,"Layer2DiscoveryHandler.java :: invokeNextLevelPoller :: nextLevelSet : " + nextLevelSet);
        	if(nextLevel == 1){
        		nextLevelSet = lldpUtil.removeNonAddedDevices(nextLevelSet);
        		OpManagerLogger.printLog(1,"Layer2DiscoveryHandler.java :: invokeNextLevelPoller :: After removing non-added devices nextLevelSet : " + nextLevelSet);
        		if(nextLevelSet.isEmpty()){
        			return ;
        		}
        	}
        	else if(nextLevel == 2){
        		OpManagerLogger.printLog(1,"Layer2DiscoveryHandler.java :: invokeNextLevelPoller :: checkAndAddTier2Devices : ");
        		lldpUtil.checkAndAddTier2Devices();
                startDiscoveryAndDependency(mapId);
                Layer2Util.getInstance().clearCache(mapId);
        		if(isUpdate){
            		lldpUtil.delay();
            	}
        		return;
        	}
        }

        // A new pool per level, sized from the number of addresses; it is shut down after the wait
        // below.
        ExecutorService pollExecService = getPollExecutorService(nextLevelSet.size());

        Integer pollerPerDevice = l2Instance.getMapIdVsPollerCount(mapId);
        // The latch is sized to the number of addresses and handed to Layer2Util together with the
        // remaining count; this method only waits on it.
        CountDownLatch cDownLatch = new CountDownLatch(nextLevelSet.size());

        // A zero or negative poller count ends the walk for this level without polling and without
        // moving to the next level.
        if(pollerPerDevice <= 0) {
            return;
        }

        // The remaining count is addresses × pollers per device, e.g. 4 addresses with 3 pollers
        // each give 12; every early exit in ExecutePoller subtracts a full device's share so the
        // total can reach zero.
        l2Instance.setRemainingCount(mapId, nextLevelSet.size()*pollerPerDevice, cDownLatch);

        for (Iterator lItr = nextLevelSet.iterator(); lItr.hasNext() ; ) {
            String nextAddress = lItr.next().toString();

            Layer2DiscoveryPoller l2Poller = new Layer2DiscoveryPoller(pollerPerDevice, lldpDelay);
            pollExecService.execute(new ExecutePoller(mapId, nextAddress, nextLevel, l2Poller));

            OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: invokeNextLevelPoller scheduled to execute - MapId "+mapId+":::: nextLevel:::: "+nextLevel+" nextAddress::::"+nextAddress);
        }

        // Waits until the latch reaches zero or 10 minutes pass; the result is ignored, so a
        // timeout still moves on to the next level.
        cDownLatch.await(10, TimeUnit.MINUTES);

        if(pollExecService != null) {
            // shutdownNow interrupts any poller still running after the wait, so a slow device
            // cannot hold the pool open into the next level.
            pollExecService.shutdownNow();
        }

        invokeNextLevel(mapId, nextLevel);
    }

    /**
     * Waits for the remaining count of this level to settle, then either finishes the map or polls
     * the next level. The loop sleeps one second per check and stops when the count is zero or has
     * stayed the same long enough: with a constant count of 5, checks 2 through 7 match the
     * previous value, counterVal reaches 6 and check 8 breaks, about 8 seconds in total.
     */
    public void invokeNextLevel(long mapId, int level) throws Exception {

        int counterVal = 0;
        int appearedVal = 0;

        while(true) {
            Thread.sleep(1000);
            int remainingCount = Layer2Util.getInstance().getRemainingCount(mapId);

            if(remainingCount <= 0 || (counterVal > 5)) {
                break;
            } else if(appearedVal == remainingCount) {
                counterVal++;
            } else {
                counterVal = 0;
            }

            appearedVal = remainingCount;
        }

        OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: invokeNextLevel Level Completed - MapId "+mapId+":::: level:::: "+level);

        // Devices found at this level, read back from the database, form the candidates for the
        // next level.
        Set nextLevelSet = Layer2DBHandler.getInstance().getNextLevelDevices(mapId, level);

        Set routerIntfList = Layer2DBHandler.getInstance().getRouterInterface(mapId);


        // No candidates ends the walk: mapping is built for the levels reached, discovery and
        // dependency run per the map settings, and the cache is cleared.
        if(nextLevelSet == null || nextLevelSet.isEmpty()) {
            OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: invokeNextLevel Level Completed with empty device set - MapId "+mapId+":::: nextLevel:::: "+level);

            Layer2Mapping l2Mapping = new Layer2Mapping(mapId, level);
            l2Mapping.startLayer2Mapping(mapId);
            startDiscoveryAndDependency(mapId);
            Layer2Util.getInstance().clearCache(mapId);
            return;
        }

        // Candidates are filtered through Layer2Util against the router interface set before the
        // next level is started; an empty result ends the walk the same way as above.
        Set deviceList = Layer2Util.getInstance().removeElems(mapId, nextLevelSet, routerIntfList);
        OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: invokeNextLevel - MapId "+mapId+":::: level:::: "+level+ " ::::"+ deviceList);

        if((deviceList == null) || deviceList.isEmpty()) {
            OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: invokeNextLevel Level Completed with empty device set - MapId "+mapId+":::: nextLevel:::: "+level);

            Layer2Mapping l2Mapping = new Layer2Mapping(mapId, level);
            l2Mapping.startLayer2Mapping(mapId);
            startDiscoveryAndDependency(mapId);
            Layer2Util.getInstance().clearCache(mapId);
            return;
        }

        // Each level adds a nested call pair to the stack, so walk depth equals the number of
        // levels reached.
        level = level + 1;
        invokeNextLevelPoller(mapId, level, deviceList);
    }

    /**
     * One thread per five devices, capped at 10, with 5 threads when the quotient is zero, e.g. 3
     * devices give 5 threads, 23 give 4 and 80 give 10.
     */
    private ExecutorService getPollExecutorService(int numOfDevices) throws Exception {
        int threadCount = numOfDevices/5;

        threadCount = threadCount > 10 ? 10 : threadCount;
        threadCount = threadCount > numOfDevices ? numOfDevices : threadCount;

        return Executors.newFixedThreadPool((threadCount > 0 ? threadCount : 5), new Layer2PollThreadFactory());
    }

    /**
     * Splits the property on commas without trimming, so "a, b" yields "a" and " b"; when the
     * property is absent or parsing throws, the current static list is returned unchanged.
     */
    private List<String> getLayer2DevicesToIgnore() {
        try {
            String devicesToIgnore = layer2Properties.getProperty("layer2DeviceTypesToIgnore",null);
            String[] layer2DeviceTypeArray = devicesToIgnore != null ? devicesToIgnore.split(",") : null;
            if(layer2DeviceTypeArray != null && layer2DeviceTypeArray.length > 0) {
                // Arrays.asList gives a fixed-size list backed by the split array, so later add or
                // remove calls on it throw.
                layer2DeviceTypesToIgnore = Arrays.asList(layer2DeviceTypeArray);
                OpManagerLogger.printLog(2,"Layer2DiscoveryHandler: The deviceTypeIgnoreList contains :: "+layer2DeviceTypesToIgnore);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return layer2DeviceTypesToIgnore;
    }

    /**
     * Names the scheduler thread with its creation time; the thread inherits daemon status from
     * the thread that creates it.
     */
    class Layer2ThreadFactory implements ThreadFactory {
        public Thread newThread( Runnable r ) {
            return new Thread( r, "Layer2_"+new Date() );
        }
    }

    /**
     * A new factory is created for each level's pool, so thread numbering restarts at 1 for every
     * level.
     */
    class Layer2PollThreadFactory implements ThreadFactory {
        private int count = 0;

        public Thread newThread( Runnable r ) {        	
            return new Thread( r, "Layer2Poll_"+(++count)+"_"+new Date() );
        }
    }

    /**
     * The task the scheduler repeats for one map, also run directly by discoverLayer2Map. It does
     * nothing in the lite edition and deletes the map's existing layer-2 entries before the walk,
     * so each run rebuilds from empty. Exceptions are caught here because a periodic task that
     * throws would have its later runs suppressed by the scheduler.
     */
    class Layer2Poll implements Runnable {
        long mapId;

        public Layer2Poll(long mapId) {
            this.mapId = mapId;
        }

        public void run() {
            try {
                if(NmsUtil.isOPMLiteEdition) {
                    return;
                }

                Layer2DBHandler.getInstance().deleteLayer2Entries(mapId);

                OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: Existing entried deleted for the MapId "+mapId);
                invokeLayer2Pollers(mapId);
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "Layer2DiscoveryHandler: Error Occurred while Layer2Poll for MapId:::: "+mapId, ex);
            }
        }
    }

    /**
     * Polls one address at one level; run catches every exception so a failing device is only
     * logged and does not reach the pool.
     */
    class ExecutePoller implements Runnable {
        private long mapId;
        private String nextAddress;
        private int nextLevel;
        private Layer2DiscoveryPoller l2Poller;

        public ExecutePoller(long mapId, String nextAddress, int nextLevel, Layer2DiscoveryPoller l2Poller) {
            this.mapId = mapId;
            this.nextAddress = nextAddress;
            this.nextLevel = nextLevel;
            this.l2Poller = l2Poller;
        }

        public void run() {
            try {
                scheduleLayer2Poll();
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "Layer2DiscoveryHandler: Error Occurred while ExecutePoller for MapId:::: "+mapId+" with nextAddress::::"+nextAddress, ex);
            }
        }

        /**
         * Checks run in order: already done, outside the subnet range (the level-1 seed is
         * exempt), no SNMP access, duplicate sysName. Each early exit subtracts the full
         * pollerPerDevice from the remaining count so the level can still complete. The address is
         * marked completed before the SNMP lookup, so later pollers for the same address are
         * skipped even if this lookup fails.
         */
        public void scheduleLayer2Poll() throws Exception{
            Layer2Util l2Instance = Layer2Util.getInstance();
            Integer pollerPerDevice = l2Instance.getMapIdVsPollerCount(mapId);

            if(l2Instance.isAlreadyDone(mapId, nextAddress)) {
                OpManagerLogger.printLog(4, "Layer2DiscoveryHandler: ExecutePoller - MapId "+mapId+":::: nextAddress:::: "+nextAddress+" already done");

                l2Instance.decRemainingCount(mapId, pollerPerDevice, true);
                return;
            }

            if(nextLevel != 1 && !l2Instance.isInTheSubnetRange(mapId, nextAddress)) {
                OpManagerLogger.printLog(4, "Layer2DiscoveryHandler: ExecutePoller - MapId "+mapId+":::: nextAddress:::: "+nextAddress+" not in the subnet range");

                l2Instance.decRemainingCount(mapId, pollerPerDevice, true);
                return;
            }

            DataObject credDO = l2Instance.getCredentialDO(mapId);
            l2Instance.addToCompletedSet(mapId, nextAddress);

            Layer2SnmpDevice l2SnmpDevice = l2Instance.getLayer2SnmpDevice(mapId, nextAddress, credDO);

            // Cleared on every poll, so it only reflects the most recent credential failure across
            // threads.
            credFail = "";
            if(l2SnmpDevice == null) {
                credFail = nextAddress;
                // Only addresses Layer2Util reports as ARP devices are pinged; for others pingTest
                // stays true and the device is treated as reachable.
                boolean pingTest = true;                
                if(l2Instance.isArpDevices(mapId,nextAddress))  //Ping test only for arp seed devices                
                pingTest = OpManagerPing.ping(nextAddress);
                                                
                if(!pingTest) {
                    l2Instance.setDeviceNotReachable(mapId, nextAddress);

                    OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: ExecutePoller Credential Failed and Device not Reachable - MapId "+mapId+":::: nextAddress:::: "+nextAddress);
                } else {
                    OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: ExecutePoller Credential Failed - MapId "+mapId+":::: nextAddress:::: "+nextAddress);
                }

                l2Instance.decRemainingCount(mapId, pollerPerDevice, true);
                return;
            }

            // Only applies while uniqueSysName is true; the address is recorded as an extra
            // address of an existing device and not polled.
            if((uniqueSysName) && ("SysnameExist".equals(l2SnmpDevice.getError()))) {
                l2Instance.setMultipleIPAddress(mapId, nextAddress);

                OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: ExecutePoller Device with same SysName already exist - MapId "+mapId+":::: nextAddress:::: "+nextAddress);

                l2Instance.decRemainingCount(mapId, pollerPerDevice, true);
                return;
            }

            SnmpTarget target = l2Instance.getSnmpTarget(l2SnmpDevice);

            List<Integer> pollerPerDeviceList = l2Instance.getMapIdVsPollerPerDevice(l2SnmpDevice.getMapId());

            OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: ExecutePoller selected poller for the device ::::"+nextAddress+" is ::::"+pollerPerDeviceList );

            // Router/switch validation is skipped when only pollers 1 and/or 2 are selected
            boolean skipValidate = ((pollerPerDeviceList.contains(1) && pollerPerDeviceList.size() == 1) ||
                    (pollerPerDeviceList.contains(2) && pollerPerDeviceList.size() == 1) ||
                    (pollerPerDeviceList.contains(1) && pollerPerDeviceList.contains(2)
                     && pollerPerDeviceList.size() == 2));

            OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: ExecutePoller skipValidate for the device ::::"+nextAddress+" is ::::"+skipValidate );


            // Type codes: the seed at level 1 is set to 17 and polled without validation; routers
            // get 17 and switches 18, and because skipValidate already takes the router branch, 18
            // is set only when validation runs. Anything else gets 19, is not polled and has its
            // share subtracted from the remaining count.
            if(nextLevel == 1) {
                l2SnmpDevice.setType(17);
                l2Poller.executeSnmpPoller(nextLevel, l2SnmpDevice);
            } else if(skipValidate || l2Instance.isRouterDevice(target, nextAddress, false)) {
                OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: ExecutePoller - MapId "+mapId+":::: "+nextAddress+ " Is a Router ");
                l2SnmpDevice.setType(17);
                l2Poller.executeSnmpPoller(nextLevel, l2SnmpDevice);
            } else if(skipValidate || l2Instance.isSwitchDevice(target)) {
                OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: ExecutePoller - MapId "+mapId+":::: "+nextAddress+ " Is a Switch ");
                l2SnmpDevice.setType(18);
                l2Poller.executeSnmpPoller(nextLevel, l2SnmpDevice);
            } else {
                l2SnmpDevice.setType(19);

                OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: ExecutePoller - MapId "+mapId+":::: "+nextAddress+" Not a Router/Switch ");
                l2Instance.decRemainingCount(mapId, pollerPerDevice, true);
            }

            // Runs for every device that got this far, including type 19 devices that were not
            // polled.
            l2Instance.updateDeviceProps(l2SnmpDevice);

            // The SNMP target is released only on this normal path at the end.
            if(target != null) {
                target.releaseResources();
            }
        }
    }

    /**
     * Starts a new plain thread for each call and returns at once; errors are handled inside
     * startDiscoverL2Devices.
     */
    public void discoverL2Devices(final List<String> deviceList, final String mapName) throws Exception {
        new Thread() {
            public void run() {
                startDiscoverL2Devices(deviceList, mapName);
            }
        }.start();
    }

    /**
     * Discovers the given addresses with the map's credentials and, when the map has
     * autoDependency, sets each device's parent. An empty configuration for the name ends it at
     * once, and any exception is logged.
     */
    public void startDiscoverL2Devices(List<String> deviceList, String mapName) {
        try {
            Map configMap = Layer2DBHandler.getInstance().getLayer2ConfigurationProps(mapName);

            if(configMap.isEmpty()) {
                return;
            }

            long mapId = (Long) configMap.get("mapId");

            List credList = Layer2DBHandler.getInstance().getCredentialArray(mapId);
            // toArray fills the pre-sized array, so the cast to String[] holds when every
            // credential entry is a String.
            String[] credArray = new String[credList.size()];
            credArray = (String[]) credList.toArray(credArray);

            NetworkDiscovery.getInstance().startDevicesDiscovery(deviceList,credArray,"255.255.255.0");
            

            if((Boolean)configMap.get("autoDependency")) {
                Map parentMap = Layer2DBHandler.getInstance().getParentMap(mapId,deviceList);


                // Parent addresses are added to the lookup so both child and parent addresses can
                // be resolved to object names; setDependency skips any pair where either name is
                // missing.
                Set<String> deviceNames = new HashSet(parentMap.values());
                deviceNames.addAll(deviceList);

                Map nameMap = getMoNamesForIpaddress(new ArrayList(deviceNames));

                OpManagerLogger.printLog(4, "Layer2DiscoveryHandler: discoverL2Devices parentMap - MapId "+mapId+":::: parentMap "+parentMap);

                for (Iterator ite = deviceList.iterator(); ite.hasNext();) {
                    String deviceAddr = (String) ite.next();
                    String deviceAddrVal = (String) parentMap.get(deviceAddr);

                    setDependency((String)nameMap.get(deviceAddr), (String)nameMap.get(deviceAddrVal));
                }
            }
        } catch(Exception ex) {
            OpManagerLogger.printErr(1, "Layer2DiscoveryHandler: Error Occurred while discoverL2Devices for Map::::"+mapName, ex);
        }
    }
    
    
    /**
     * Called when the walk ends. autoDiscovery true hands everything to autoDiscoverL2Devices,
     * which also covers dependency; otherwise only dependency is set, and only when autoDependency
     * is true, so both false does nothing. A missing autoDiscovery or autoDependency key fails
     * unboxing and is logged.
     */
    public void startDiscoveryAndDependency(long mapId) {
    	try {
    		Map configMap = Layer2DBHandler.getInstance().getLayer2ConfigurationProps(mapId);
    		if(configMap==null || configMap.isEmpty()) {
    			return;
    		}
    		boolean autoDiscovery = (Boolean) configMap.get("autoDiscovery");
    		boolean autoDependency = (Boolean) configMap.get("autoDependency");
    		String mapName = (String)configMap.get("mapName");
    		OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: startDiscoveryAndDependency - MapId "+mapId+":::: autoDiscovery "+autoDiscovery+" ::::autoDependency "+autoDependency);
    		List<String> deviceList = Layer2DBHandler.getInstance().getDevicesToDiscover(mapId);
    		OpManagerLogger.printLog(4, "Layer2DiscoveryHandler: startDiscoveryAndDependency Devices to discover - MapId "+mapId+":::: deviceList "+deviceList);

    		if(autoDiscovery) {
    			autoDiscoverL2Devices(deviceList, mapName, configMap);
    		}else if(!autoDiscovery && autoDependency) {
    			Map parentMap = Layer2DBHandler.getInstance().getParentMap(mapId);
    			parentMap.keySet();
    			// Names are looked up only for addresses in deviceList, so a parent is resolved
    			// only when its address is in that list too.
    			Map nameMap = getMoNamesForIpaddress(deviceList);

    			OpManagerLogger.printLog(4, "Layer2DiscoveryHandler: startDiscoveryAndDependency Parent Map - MapId "+mapId+":::: parentMap "+parentMap);
    			if(deviceList!=null) {

    				for (Iterator ite = deviceList.iterator(); ite.hasNext();) {
    					String deviceAddr = (String) ite.next();
    					String deviceAddrVal = (String) parentMap.get(deviceAddr);

    					setDependency((String)nameMap.get(deviceAddr), (String)nameMap.get(deviceAddrVal));
    				}
    			}
    		}
        } catch(Exception ex) {
            OpManagerLogger.printErr(1, "Layer2DiscoveryHandler: Error Occurred while startDiscoveryAndDependency for MapId::::"+mapId, ex);
        }
    }

    /**
     * Starts discovery of the list with the map's credentials and the fixed /24 mask, then sets
     * parents for every listed device when autoDependency is true; exceptions are logged with the
     * map name.
     */
    public void autoDiscoverL2Devices(final List<String> deviceList, String mapName, Map configMap) {
        try {
            long mapId = (Long) configMap.get("mapId");

            List credList = Layer2DBHandler.getInstance().getCredentialArray(mapId);
            String[] credArray = new String[credList.size()];
            credArray = (String[]) credList.toArray(credArray);

            NetworkDiscovery.getInstance().startDevicesDiscovery(deviceList,credArray,"255.255.255.0");
    
            if((Boolean)configMap.get("autoDependency")) {
                Map parentMap = Layer2DBHandler.getInstance().getParentMap(mapId);
                parentMap.keySet();
                // As in startDiscoveryAndDependency, only addresses in deviceList are resolved, so
                // a parent outside the list leaves that device's dependency unchanged.
                Map nameMap = getMoNamesForIpaddress(deviceList);

                OpManagerLogger.printLog(4, "Layer2DiscoveryHandler: autoDiscoverL2Devices parentMap - MapId "+mapId+":::: parentMap "+parentMap);

                for (Iterator ite = deviceList.iterator(); ite.hasNext();) {
                    String deviceAddr = (String) ite.next();
                    String deviceAddrVal = (String) parentMap.get(deviceAddr);

                    setDependency((String)nameMap.get(deviceAddr), (String)nameMap.get(deviceAddrVal));
                }
            }
        } catch(Exception ex) {
            OpManagerLogger.printErr(1, "Layer2DiscoveryHandler: Error Occurred while autoDiscoverL2Devices for Map::::"+mapName, ex);
        }
    }    
    
    /**
     * Maps IP address to object name with one parameter placeholder per address, e.g. three
     * addresses build "IN(?,?,?)" and bind them in list order. Addresses with no matching object
     * are absent from the result, and when two rows share an address the later row wins. Query
     * errors print a trace and return whatever was collected.
     */
    public Map getMoNamesForIpaddress( List<String> deviceNames){
        Map deviceNamekeyMap =new HashMap();
        String query = "select OpManagerObject.name,TopoObject.IPADDRESS from TopoObject INNER JOIN OpManagerObject on OpManagerObject.name=TopoObject.name where TopoObject.IPADDRESS IN(";
        String names = "";
        for(String deviceName:deviceNames){
         names+="?,";
            }
        // Drops the trailing comma left by the loop above.
        names = names.substring(0,(names.length()-1));
        query+=names+")";

    
        PreparedStatement preparedStmt=null;
        ResultSet rs=null;
        try{
        int index=1;
        NmsUtil.relapi.getConnectionPool();
        preparedStmt =  ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
        for(String deviceName:deviceNames){
            preparedStmt.setString(index++,deviceName);
            }
        rs = preparedStmt.executeQuery();
        if(rs != null) {
            while (rs.next()) {                              
                deviceNamekeyMap.put(rs.getString(2), rs.getString(1) ); 
            }
          }
        }
        catch(Exception e){
            e.printStackTrace();
  } 
        finally{
          try{
          if(rs != null ) {
             rs.close();
          }          
              if(preparedStmt != null ) {
                 preparedStmt.close();
              }
        }catch (Exception ee){ee.printStackTrace();}
        }
        return deviceNamekeyMap;
    }
    
    /**
     * Sets parentName as the upward dependency of deviceName and writes an audit entry. It does
     * nothing when either name is null, when no object has that name, or when the dependent
     * already equals parentName. An audit failure is only logged and does not undo the update.
     */
    public void setDependency(String deviceName, String parentName) throws Exception{
        if(parentName == null || deviceName == null ){
            return ;
        }
        TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");

        OpManagerObject obj = (OpManagerObject)topoAPI.getByName(deviceName);
        if(obj != null && (obj.getDependent() == null || !obj.getDependent().equals(parentName))) {
            obj.setDependent(parentName);
            obj.setUpDependency(true);
            // Saves the changed object through TopoAPI before the audit entry is built, so the
            // dependency stands even if auditing fails.
            topoAPI.updateObject(obj, true, false);
            
            OpManagerLogger.printLog(4, "Layer2DiscoveryHandler: setDependency Parent Updated :::: deviceName "+deviceName+" ParentName "+parentName);
            try {
                ManagedObject depMO = topoAPI.getByName(parentName);

                Properties auditProps = new Properties();
                Map auditOperations = OpManagerServerUtil.auditOperations;
                auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.device.uplinkdependency.update")+"");
                auditProps.put("TIME",System.currentTimeMillis()+"");
                auditProps.put("MOID",String.valueOf(obj.getMoID()));
                auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.device.update.uplinkdependency"),depMO.getDisplayName(), obj.getDisplayName()));
                auditProps.put("LEVEL",1);
                auditProps.put("USERNAME",WebClientUtilities.getLoggedInUserName());
                // The client address comes from the calling thread's APIThreadLocal properties;
                // any failure while building the audit entry lands in the catch below.
                auditProps.put("CLIENTADDRESS",((Properties)APIThreadLocal.get()).getProperty("clientAddress"));
                AuditUtil.getInstance().auditEntry(auditProps);
            } catch (Exception e) {
                OpManagerLogger.printLog(1, "Layer2DiscoveryHandler: Problem while adding audit entry for the device: "+obj.getDisplayName());
                e.printStackTrace();
            }

        }
    }
}
