package com.me.opmanager.itomee;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a recurring check of how long each probe has been out of contact with the central server.
 * It sends warning mails at 1 and 4 days and acts at 7 days; on a probe with server role 2, it
 * also shuts the probe down.
 */
public class ProbeHealthChecker {
    
    /**
     * Intervals are in minutes because both schedule calls use TimeUnit.MINUTES: 24 * 60 = 1440
     * minutes, or one day.
     */
    private static final long HEALTH_CHECKER_INTERVAL = 24 * 60; // 1440 -> 24 hours
    private static final long HEALTH_CHECKER_UPDATED_INTERVAL = 12 * 60; // 720 -> 12 hours
    private static final long HEALTH_CHECKER_INITIAL_DELAY = 0l;
    
    /* defining the difference between last contacted time of probe and current time as Seven days */
    private final int criticalDay = 7; //7 days
    /**
     * The thresholds are checked from highest to lowest in sendMail, so each day count falls into
     * exactly one band: 1-3 days is attention, 4-6 is trouble, and 7 or more is critical.
     */
    private final int attentionDay = 1; //1 day
    private final int troubleDay = 4; //4 days
    
    Thread probeHealthCheckerThread = null;
    ScheduledFuture healthCheckFuture = null;
    /**
     * Makes sure the switch to the shorter interval happens only once. Without it, every
     * trouble-band run would cancel and reschedule the task again.
     */
    Boolean enteredIntoTroubleForFirstTime = true;
    ScheduledExecutorService executorService = null;
    /*
    * This method starts the probe health checker thread
    */
    public void startProbeHealthCheckerThread(){
        try{
            // On a Probe, initialise the region's last contact time if it has never been set
            if(NmsUtil.isProbe){
                long lTime = DistributedProbeUtil.getLastUpdateTimeOfRegion();
                // Zero means never set. Stamping the current time here starts the probe's count
                // from this startup rather than treating it as out of contact.
                if(lTime ==0 ) {
                    OpManagerLogger.DISTOUT.log("Region last contact time updated", 1);
                    DistributedProbeUtil.setLastUpdateTimeOfRegion();
                }
            }
            executorService = Executors.newSingleThreadScheduledExecutor();
            Runnable healthChecker = () -> {
                checkProbeHealth();
            };
            // The Thread is never started. It is only passed to the executor as a Runnable, so its
            // name does not label the thread that actually runs the check.
            probeHealthCheckerThread = new Thread(healthChecker, "Thread-ProbeHealthChecker");
            // An initial delay of zero runs the first check straight away. Later runs happen every
            // 1440 minutes until changeInterval replaces this future.
            healthCheckFuture = executorService.scheduleAtFixedRate(probeHealthCheckerThread, HEALTH_CHECKER_INITIAL_DELAY, HEALTH_CHECKER_INTERVAL, TimeUnit.MINUTES);
            OpManagerLogger.DISTOUT.log("Probe health checker Thread Initiated ", 1);
            
        }catch(Exception e){
            OpManagerLogger.DISTERR.fail("Error while starting ProbeHealthChecker Thread :: ", e);
        }
    }
    
    /*
    * This method checks the health of the Probe Server
    */
    private void checkProbeHealth(){
        OpManagerLogger.DISTOUT.log("Probe health checker Thread : checking the Last Contact time of Probe(s)", 4);
        Vector probeNames = OpmeeHandler.getInstance().getAllProbeNames();
        TopoAPI api = null;
        api = (TopoAPI)NmsUtil.getAPI("TopoAPI");
        // Counter starts at -1 so the first failure report comes after about 301 one-second waits.
        // After each report it resets, so the report repeats roughly every five minutes.
        int counter = -1;
        // Blocks the scheduler thread until the TopoAPI handle becomes available. No further
        // health runs start while this loop is waiting.
        while(api == null){
            if(counter == 300){
                OpManagerLogger.DISTERR.fail("Error :: Probe Health Checker unable to get Topo API handle ", null);
                counter = -1;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            try {
                api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            }catch (Exception e){
                e.printStackTrace();
            }
            counter++;
        }
        if(NmsUtil.isCentral){
            
            for(int i = 0; i < probeNames.size(); i++){
                String probeName = (String)probeNames.elementAt(i);
                RegionalServerInfo regionalObj = null;
                
                try {

                    regionalObj = (RegionalServerInfo) api.checkOut(probeName);
                    // On an MSP central, unmanaged probes are skipped entirely and never get
                    // mails. The finally block still unlocks the checked-out object.
                    if (NmsUtil.isMSPCentral && regionalObj != null && !regionalObj.getManaged()){
                        continue;
                    }
                    sendMail(regionalObj.getLastUpdateTime(), probeName);
                    
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try{
                    // Runs on every path, including after continue, so each object checked out is
                    // released. Errors during unlock are caught so one probe cannot stop the loop.
                    api.unlock(regionalObj);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                                
            }
            
        }else {
            
            OpManagerLogger.DISTOUT.log("Probe Server :: last update time " + DistributedProbeUtil.getLastUpdateTimeOfRegion() + " for Probe :: " + NOCServerCommAPI.getInstance().getRegionID(), 3);
            sendMail(DistributedProbeUtil.getLastUpdateTimeOfRegion(), NOCServerCommAPI.getInstance().getRegionID());
        }
    }
    
    /*
    * This method calculates the difference between current date and last contacted time of probe
    * If the difference is 1 day then sends a mail to central admins indicating that probe server is not communicated for a day and will shut down after 7 days
    * If the difference is 4 day then sends a mail to central admins indicating that probe server is not communicated for 4 days and will shut down in 3 days if still not communicated
    * If the difference is 7 days or more then sends a mail to central admins indicating that probe server will be shut down        
    */
    private void sendMail(long lastUpdateTime, String probeName){
        
        // A zero timestamp is treated as "contacted just now". That gives 0 days lost, so no mail
        // is sent.
        if(lastUpdateTime == 0) { //if last update time is not set then taking current date as last contact date
            lastUpdateTime = System.currentTimeMillis();
        }
        LocalDateTime probeLastContactDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastUpdateTime), ZoneId.systemDefault());
        LocalDateTime currentDate = LocalDateTime.now();
        
        OpManagerLogger.DISTOUT.log("Probe health checker Thread : Probe - " + probeName +  " - last contacted time is " + probeLastContactDate ,4);
        
        // DAYS.between counts whole days only. For example, a last contact 6 days and 23 hours ago
        // gives 6, which stays in the trouble band.
        long noOFDaysConnectionLost = ChronoUnit.DAYS.between(probeLastContactDate, currentDate);
        String probeDisplayName = OpmeeHandler.getInstance().getProbeDisplayName(probeName);
        if (noOFDaysConnectionLost >= criticalDay) {

            OpManagerLogger.DISTERR.fail("#### Critical : Connection Lost with the Central Server more than " + criticalDay + " days hence shuting down the probe server. Only able to start this probe when communication has been established with Central.####", null);
            DistributedProbeUtil.sendMail(probeName, probeDisplayName, lastUpdateTime, 7, -1, -1);
            if(NmsUtil.getServerRole()== 2){
                NOCServerCommAPI.getInstance().shutDownRegion("Connection Lost with the Central Server more than " + criticalDay + " days", 10, "EE_COMMUNICATION_LOST_SHUTTING_DOWN");
            }
        } else if (noOFDaysConnectionLost >= troubleDay) {
            // The first trouble-band detection triggers a switch to 12-hourly checks, so the 7-day
            // limit is caught sooner.
            if (enteredIntoTroubleForFirstTime) {
                changeInterval();
            }
            // The remaining days equal criticalDay minus days lost; for example, 7 - 5 = 2 days
            // left before shutdown.
            OpManagerLogger.DISTERR.fail("#### Trouble : Connection Lost with the Central Server more than " + noOFDaysConnectionLost + " days hence shuting down the probe server in another " + (criticalDay - noOFDaysConnectionLost) + " days if still not communicated", null);
            DistributedProbeUtil.sendMail(probeName, probeDisplayName, lastUpdateTime, 5, (int) noOFDaysConnectionLost, (int)(criticalDay - noOFDaysConnectionLost));
            
            
        } else if (noOFDaysConnectionLost >= attentionDay) {

            OpManagerLogger.DISTERR.fail("#### Attention : Connection Lost with the Central Server more than " + noOFDaysConnectionLost + " days hence shuting down the probe server in another " + (criticalDay - noOFDaysConnectionLost) + " days if still not communicated", null);
            DistributedProbeUtil.sendMail(probeName, probeDisplayName, lastUpdateTime, 3, (int) noOFDaysConnectionLost, (int)(criticalDay - noOFDaysConnectionLost));
        }
    }
    
    /**
     * This method changes the interval to 12 hours (i.e. we call checkProbeHealth() every 12 hours).
     * It will be called only once when it detects for the first time that the communication between probe and PCS is lost for 4 days.
     */
    private void changeInterval(){
        healthCheckFuture.cancel(true);
        healthCheckFuture = executorService.scheduleAtFixedRate(probeHealthCheckerThread, HEALTH_CHECKER_INITIAL_DELAY, HEALTH_CHECKER_UPDATED_INTERVAL, TimeUnit.MINUTES);
        enteredIntoTroubleForFirstTime = false;
        
    }
    
}
