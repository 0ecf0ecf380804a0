/*
 * Discovers a device from a trap's source address on a scheduler thread rather than the caller's.
 * One lazily created instance passes each request to the scheduler, whose job calls
 * initiateDiscovery. If the resolved device name matches a stored device that has a different IP,
 * only the stored IP is updated and audited. Otherwise, after a configured wait, it runs an
 * nmap-based discovery for the single address and adds the device. It then sets the device's
 * managed state, passes it to other modules, audits it and registers it for trap processing. A
 * shared synchronized list of addresses being discovered makes repeat traps for the same address
 * skip while a discovery runs.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.discovery.Discovery;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.TrapInput;
import com.adventnet.nms.eventdb.TrapUtil;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoDB;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.vlan.util.VlanUtil;

import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TrapDiscovery {

        /**
         * Obtained in the constructor; if that lookup throws, this stays null and every later
         * scheduleNow call throws, which initiateTrapBasedDiscovery catches and prints.
         */
        TrapDiscoveryScheduler trapDiscoveryScheduler = null;
        private static TrapDiscovery trapDiscovery = null;
        /**
         * Holds the address strings exactly as passed in, not the resolved IPs, so a hostname and
         * its literal IP are tracked as two separate entries.
         */
        public static List tempThreadList =  Collections.synchronizedList(new ArrayList());

         private TrapDiscovery() {
            try {
                trapDiscoveryScheduler = TrapDiscoveryScheduler.getInstance();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

         /**
          * Creates the instance on the first call and returns that same object on every later
          * call.
          */
         public static TrapDiscovery getInstance()
        {
            if(trapDiscovery == null)
            {
                trapDiscovery = new TrapDiscovery();
            }
            return trapDiscovery;
        }

        public void initiateTrapBasedDiscovery(final String ipAddress){
            try {
                // The job only captures the address; all lookup and discovery work happens later
                // on the scheduler's thread.
                boolean status = trapDiscoveryScheduler.scheduleNow(new Runnable() {
                    @Override
                    public void run() {
                        initiateDiscovery(ipAddress);
                    }
                });
                // A false status means the job was not accepted, so this trap's discovery is
                // dropped after logging and is not retried here.
                if (!status){
                    OpManagerLogger.printLog(1, "Trap Discovery.. Trap Discovery Scheduler is busy with some other jobs ");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

         /**
          * Returns nothing; every outcome, including failures, ends in log lines, an audit entry
          * or a registered device.
          */
         public void initiateDiscovery(String ipAddress){
            boolean isRemove = true;
            boolean toUpdate = false;
            boolean isAdded = false;
            boolean isErrorOccured = false;

            OpManagerObject opmObj = null;
             try
             {
                 DiscoveryAPI.println(1, "Trap Discovery ::");

                 // A hit means another call is discovering this exact address string. The flag
                 // below keeps the finally block from removing the entry that call still owns.
                 if(tempThreadList.contains(ipAddress))
                {
                        DiscoveryAPI.println(1, "Trap Discovery :: Device :: "+ipAddress+" exists in OpManager --> Skipping the discovery call..");
                        isRemove = false;
                        return;
                 }

                 String dnsName= ipAddress;
                 // Turns a hostname or literal into its textual IP; an unresolvable name throws
                 // and ends in the outer catch.
                 String ip = InetAddress.getByName(ipAddress).getHostAddress();
                 Discovery discovery = new Discovery();

                 dnsName = discovery.getDeviceName(ip).toLowerCase();
                 HashMap deviceDBList = DiscoveryUtil.getInstance().getDeviceNameFromIP(ip, dnsName);
                 // The lookup's stored name is compared case-insensitively. If the map has no
                 // "dnsname" entry, equalsIgnoreCase(null) is false, so the new-device path is
                 // taken.
                 if(dnsName.equalsIgnoreCase((String)deviceDBList.get("dnsname")))
                 {
                    //**OPManager exists except New IPAddress
                     DiscoveryAPI.println(1, "Trap Discovery :: Device :: "+dnsName+" exists in DB in OpManager New Ipaddress :: "+ip);
                     String oldIP = ((String)deviceDBList.get("ipaddress")).trim();
                     // When the stored IP equals the resolved one, nothing is updated or audited
                     // and the method just returns.
                     if(!ip.equalsIgnoreCase(oldIP)){
                         String name = (String)deviceDBList.get("moname");
                         opmObj = OpManagerDBUtil.getInstance().getMO(name);
                         if(opmObj != null){
                                opmObj.setIpAddress(ip);
                                TopoAPI tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                                if(tApi != null){
                                        DiscoveryAPI.println(1, "Trap Discovery :: Device :: "+name+" exists in DB in OpManager --> Updating the Node");
                                        ((TopoDB) tApi).updateObject(opmObj);
                                    // Set only when the managed object was found and the topology
                                    // API was available; the audit below keys off this.
                                    toUpdate = true;
                                }
                         }

                         try{
                            String localHostAddress = "";
                            Properties auditProps = new Properties ();
                            HashMap auditOperations = com.adventnet.me.opmanager.server.util.OpManagerServerUtil.auditOperations;
                            auditProps.put("TIME", System.currentTimeMillis() + "");
                            auditProps.put("LEVEL", 3);
                            // Without an update, the entry is still written, but with no
                            // OPERATIONID or DESCRIPTION.
                            if(toUpdate){
                                if(isErrorOccured){
                                    auditProps.put("OPERATIONID", auditOperations.get("webclient.device.audit.ipaddress.failure")+"");
                                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.device.audit.ipaddress.failure"), new Object[] {oldIP, ip}));
                                }else{
                                    auditProps.put("OPERATIONID", auditOperations.get("webclient.device.audit.ipaddress.success")+"");
                                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.device.audit.ipaddress.success"), new Object[] {oldIP, ip}));
                                }
                            }
                            localHostAddress = java.net.InetAddress.getLocalHost().getCanonicalHostName();
                            auditProps.put("CLIENTADDRESS", localHostAddress);
                            auditProps.put("USERNAME", "Trap Discovery");

                             if(opmObj != null){
                                auditProps.setProperty("MOID", String.valueOf(opmObj.getMoID()));
                            }

                            AuditUtil.getInstance().auditEntry(auditProps);
                         }catch(Exception x){
                           x.printStackTrace();
                         }
                     }
                     // The address was never added to the list on this path, so the removal in
                     // finally has nothing to remove.
                     return;
                 }
                 //**OPMnamager does not exist
                 tempThreadList.add(ipAddress);
                 Discovery disc = new Discovery();
                 DiscoveryAPI.println(1, "Trap Discovery :: Device :: "+ipAddress+" not exists in OpManager --> Triggering the discovery call..");
                 DiscoveryAPI.println(4, "Trap Discovery will initiate in "+ DiscoveryUtil.getInstance().trapDiscoveryWaitTime+" seconds");
                 // The wait is configured in seconds, e.g. 30 gives a 30000 ms sleep. Because the
                 // address is already listed, traps for it arriving during the sleep are skipped.
                 Thread.sleep(DiscoveryUtil.trapDiscoveryWaitTime*1000L);
                 DiscoveryAPI.println(4, "Trap Discovery is being triggered");
                 String[] credentialDetails = new  FillCredentialDetails().getAllCredentials();
                 // The mask is fixed at /24 whatever the device's real subnet.
                 HashMap masterMap = disc.performNmapDiscoveryForADevice(ipAddress, "255.255.255.0", credentialDetails);

                 if(masterMap != null && !masterMap.isEmpty()){

                     long rangeID = disc.getNetworkID();
                     Properties resProp= DiscoverySettingsApi.getHandle().addDevice(masterMap, ipAddress, credentialDetails,rangeID);
                     DiscoveryAPI.println(4, "The Discovery resprop is :: "+resProp+"");
                     // An empty result from adding the device ends the method without auditing or
                     // trap registration.
                     if(resProp.isEmpty()){
                         return;
                     }
                     String result = "";
                     result = resProp.getProperty("result") != null ? resProp.getProperty("result") : "";
                     // Success is detected only by the word "successfully" appearing in the result
                     // text; any other text skips all follow-up steps.
                     if(result.contains("successfully")){
                        String moName= VlanUtil.getInstance().getMOName(ipAddress);
                        ManagedObject mObj = null;
                        mObj = OpManagerDBUtil.getInstance().getMO(moName);
                        // Defaults to managed. A missing parameter gives
                        // "false".equalsIgnoreCase(null), which is false, so the state is true;
                        // only the value "false" in any case makes it unmanaged.
                        boolean trapDiscManagedState = !"false".equalsIgnoreCase(NmsUtil.getParameter("trapDiscoveryManagedState"));
                        if(mObj != null){
                            // The managed state is changed only when it differs, avoiding a
                            // redundant update for devices already in the wanted state.
                            if(mObj.getManaged() != trapDiscManagedState)
                            {
                                APIUtil.getInstance().setManaged("", mObj.getName(), "Device", trapDiscManagedState);
                            }
                            OPMCommonTopoListener.getInstance().addDevicesToOtherModules(mObj, String.valueOf(DiscoveryUtil.addToNCM), String.valueOf(DiscoveryUtil.addToIPAM));
                        }
                        try{
                                String localHostAddress = "";
                                Properties auditProps = new Properties ();
                                HashMap auditOperations = com.adventnet.me.opmanager.server.util.OpManagerServerUtil.auditOperations;
                                auditProps.put("TIME", System.currentTimeMillis() + "");
                                auditProps.put("LEVEL", 3);
                                auditProps.put("OPERATIONID", com.adventnet.me.opmanager.server.util.OpManagerServerUtil.auditOperations.get("webclient.audit.adddevice")+"");
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), new Object[] {moName}));
                                localHostAddress = java.net.InetAddress.getLocalHost().getCanonicalHostName();
                                auditProps.put("CLIENTADDRESS", localHostAddress);
                                auditProps.put("USERNAME", "Trap Discovery");
                                auditProps.setProperty("MOID", String.valueOf(mObj.getMoID()));

                                AuditUtil.getInstance().auditEntry(auditProps);
                            }catch(Exception e){
                                    e.printStackTrace();
                            }
                            //** Add Device to Trap Processing
                             TrapUtil.getInstance().addDeviceToTrapProcessing(mObj.getName(), mObj.getMoID());
                     }


                 }
             }
             catch(Exception ex){
                 // Any failure in the steps above, including resolution, discovery or a null
                 // object, is logged here under TrapInput's logger name and not rethrown to the
                 // scheduler.
                 Logger.getLogger(TrapInput.class.getName()).log(Level.SEVERE, null, ex);
             }
             finally {

                 // Runs on every exit, including returns and exceptions, so a finished or failed
                 // discovery frees the address for future traps.
                 if (isRemove) {
                     tempThreadList.remove(ipAddress);
                 }
             }
        }

}
