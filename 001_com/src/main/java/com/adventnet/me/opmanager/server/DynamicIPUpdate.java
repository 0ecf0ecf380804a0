/*
 * Keeps each device's stored IP address in step with DNS, for devices that are polled by name. The
 * single instance waits until the topology API is available, starts a one-thread scheduler and
 * runs itself 15 minutes later. Each run checks out every device and resolves the DNS name stored
 * for it. When the address has changed, the run rewrites the device, its matching interface
 * object, the inet services bound to it and the polled data keyed on the old address, and audits
 * each change. The run then schedules itself again after DYNAMICIPTIMER hours.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.nms.applnfw.discovery.server.model.InetService;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.IpAddress;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

public class DynamicIPUpdate implements Runnable {

    /**
     * Created lazily by getInstance and kept for the life of the process, so the scheduler below
     * is started once.
     */
    private static DynamicIPUpdate ipInstance = null;
    private TopoAPI topoAPI = null;
    /**
     * One-thread scheduler that run() uses to queue its own next run.
     */
    Scheduler scheduler = null;

    private DynamicIPUpdate() {
        // Polls every 100 ms until NmsUtil hands back the TopoAPI, so construction blocks until
        // the topology service is registered; interrupts during the sleep are swallowed.
        while (topoAPI == null) {
            topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
        initialize();
    }

    private void initialize() {
        scheduler = Scheduler.createScheduler("DynamicIPUpdate", 1);
        scheduler.start();
        // The first run comes 15 * 60 * 1000 = 900,000 ms after the instance is created.
        scheduler.scheduleTask(this, System.currentTimeMillis() + (15 * 60 * 1000));
    }

    /**
     * Synchronized so two threads calling at once still create only one instance, and so only one
     * scheduler.
     */
    public static synchronized DynamicIPUpdate getInstance() {
        if (ipInstance == null) {
            ipInstance = new DynamicIPUpdate();
        }

        return ipInstance;
    }

    @Override
    public void run() {
    	List<String> allDevices = null;
        try {
            // DYNAMICIPTIMER is read as hours, and the time is taken before the loop, so the
            // interval counts from the start of this run; "6" gives now + 21,600,000 ms. A missing
            // or non-numeric value jumps to the outer catch, which skips both the loop and the
            // rescheduling.
            long nextScheduleTime = System.currentTimeMillis() + (Long.parseLong((String) OpManagerServerUtil.systemSettingsProps.get("DYNAMICIPTIMER")) * 60l * 60l * 1000l);
            String pollWithIP = null;
            allDevices = OpManagerDBUtil.getInstance().getAllDevices(new ArrayList<String>());
            String _pollApi = null;
            OpManagerObject opmObj = null;
            long sTime = System.currentTimeMillis();
            DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "Dynamic IP Update started for "+allDevices.size()+" devices.");
            for( String deviceName : allDevices){
                try{
                    // checkOut locks the object; the finally block unlocks it whether or not the
                    // update succeeds.
                    opmObj = (OpManagerObject)topoAPI.checkOut(deviceName);
                    if(opmObj != null){
                    	 pollWithIP = opmObj.getPollUsingIPAddress();
                         // Only devices whose poll-using-IP setting is "false" (any case) are
                         // touched; a null or any other value leaves the device as it is.
                         if (pollWithIP != null && (pollWithIP.equalsIgnoreCase("false") )) {
                        	updateIpAddress(opmObj,deviceName);
                         }
                    }
               } catch(Exception ex) {
                    ex.printStackTrace();
                }finally{
                	topoAPI.unlock(opmObj);
                }
            }
            DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "Dynamic IP Update completed for "+allDevices.size()+" devices. Total time taken : "+(System.currentTimeMillis() - sTime)+", Next Schedule : "+nextScheduleTime);
            // Reached only when the whole pass finishes without an outer exception.
            scheduler.scheduleTask(this, nextScheduleTime);
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            // The summary audit entry (level 2) is written even when the run failed; the count is
            // 0 if the device list was never read.
            Properties auditProps = new Properties();
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("LEVEL", 2);
            auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.dhcp.ipupdate.success")+"");
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.dhcp.ipupdate.success"), allDevices == null ? 0 : allDevices.size()));
            AuditUtil.getInstance().auditEntry(auditProps);
        }
    }

    /**
     * Returns {IP address, DNS name} from the TopoObject/Node join for the name; both entries stay
     * null when no row matches or the query fails.
     */
    private String[] getIPAndDnsName(String moName) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String[] data = new String[2];
        try {
            String query = "select IPADDRESS, DNSNAME from TopoObject,Node where TopoObject.NAME = Node.NAME and TopoObject.NAME= ?";
            stmt = NmsUtil.relapi.getConnectionPool().getConnection().prepareStatement(query);
            stmt.setString(1, moName);
            rs = stmt.executeQuery();
            if (rs.next()) {
                data[0] = rs.getString(1);
                data[1] = rs.getString(2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {

            }
        }
        return data;
    }

    /**
     * Resolves the stored IP back to its canonical host name, with a trailing root dot removed
     * ("host.example.com." becomes "host.example.com"). On a change it saves the lowercased name
     * and moves polled data keyed on the old name.
     */
    private void updateDNSname(OpManagerObject opmObj, String deviceName) throws Exception {


        String[] ipandDnsName = getIPAndDnsName(deviceName);
        String prevDNSname = ipandDnsName[1];
        String currentDNSName = null;
        try {
                currentDNSName = InetAddress.getByName(ipandDnsName[0]).getCanonicalHostName().trim();
                currentDNSName = (currentDNSName.endsWith(".")) ? currentDNSName.substring(0, currentDNSName.length() - 1) : currentDNSName;
                // The comparison is made before lowercasing, so a name that differs from the
                // stored one only in case still counts as changed.
                if (currentDNSName != null && (!prevDNSname.equals(currentDNSName))) {
                    if (opmObj != null) {
                        currentDNSName = currentDNSName.toLowerCase();
                        opmObj.setDnsName(currentDNSName);
                        topoAPI.updateObject(opmObj, false, true);
                    }
                    updatePolledData(opmObj.getName(), prevDNSname,currentDNSName);

                }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resolves the stored DNS name to an address. When it differs from the stored IP, it updates
     * the device object and then its interface, inet services and polled data, in that order. It
     * writes one audit entry in every case.
     */
    private void updateIpAddress(OpManagerObject omObj,String deviceName) throws Exception {


        String[] ipAndName = getIPAndDnsName(deviceName);
        String prevIpAddress = ipAndName[0];
        String newIpAddress = null;
        boolean isUpdate = false;
        boolean isErrorOccured = false;
        try {
            // A 500 ms pause before every lookup spaces out DNS queries across the devices of a
            // pass.
            Thread.sleep(500);
            InetAddress addr = InetAddress.getByName(ipAndName[1]);
            newIpAddress = addr.getHostAddress().trim();
            if (newIpAddress != null && (!prevIpAddress.equals(newIpAddress))) {
                if (omObj != null) {
                    omObj.setIpAddress(newIpAddress);
                    topoAPI.updateObject(omObj, false, true);
                    try{
                        // The new address goes to the configuration module only when the super
                        // admin's visible-module map has isNCMVisible set to "true". A failure
                        // here is printed and does not stop the remaining updates.
                        Map userVisibleMap=UserUtil.getInstance().getUserVisibleModuleMap(ITOMAAAUtil.getSuperAdminUserId());
                        if(userVisibleMap!=null && !userVisibleMap.isEmpty()){
                            String isNCMEnabled=userVisibleMap.get("isNCMVisible").toString();
                            if(isNCMEnabled != null && isNCMEnabled.equalsIgnoreCase("true")){
                                RESTApiQueryUtil.getInstance().dynamicIpUpdate(omObj);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }            	
                // The interface and polled-data lookups match on prevIpAddress, so they must
                // receive the old address as well as the new one.
                updateInterfaceAddress(omObj,topoAPI, newIpAddress,prevIpAddress);
                updateInetServices(omObj.getName(), newIpAddress,topoAPI);
                updatePolledData(omObj.getName(), prevIpAddress,newIpAddress);
                isUpdate = true;
            }
        } catch (Exception e) {
        	// Any failure marks the audit entry as a failure; changes already saved before the
        	// failure stay in place.
        	isErrorOccured = true;
            isUpdate = false;
            e.printStackTrace();
        } finally {
            
            try{
                String clientName = "";
                Properties auditProps = new Properties();
                HashMap auditOperations = OpManagerServerUtil.auditOperations;
                auditProps.put("TIME", System.currentTimeMillis() + "");
                // Level 3 entry attributed to user "System", with this server's canonical host
                // name as the client address and the device's MO id when known.
                auditProps.put("LEVEL", 3);
                if(isUpdate){
                    auditProps.put("OPERATIONID", auditOperations.get("webclient.device.audit.ipaddress.success")+"");
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.device.audit.ipaddress.success"), prevIpAddress, newIpAddress));
                }
                else if(isErrorOccured) {
                	 auditProps.put("OPERATIONID", auditOperations.get("webclient.device.audit.ipaddress.failure")+"");
                	 auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.device.audit.ipaddress.failure"), prevIpAddress, newIpAddress));
                }
                clientName = java.net.InetAddress.getLocalHost().getCanonicalHostName();
                auditProps.put("CLIENTADDRESS", clientName);
                auditProps.put("USERNAME", "System");                
                if(omObj != null) {
                    auditProps.setProperty("MOID", String.valueOf(omObj.getMoID()));
                }
                AuditUtil.getInstance().auditEntry(auditProps);
            }catch(Exception ec){
                ec.printStackTrace();
            } 

        }
    }

    /**
     * Finds IpAddress objects whose parentNode is the device and whose address is the old one, and
     * moves only the first match to the new address.
     */
    private void updateInterfaceAddress(OpManagerObject omobj,TopoAPI topoAPI, String ipAddress, String oldIp) {
        try {
            Properties matchCriteria = new Properties();
            matchCriteria.setProperty("parentNode", omobj.getName());
            matchCriteria.setProperty("ipAddress", oldIp);
            Vector interfaceObjects = topoAPI.getObjects("IpAddress", matchCriteria);
            if (interfaceObjects != null && (!interfaceObjects.isEmpty())) {
                IpAddress intf = (IpAddress) interfaceObjects.get(0);
                if (intf != null) {
                    System.out.println("inside intf not equals null");
                    intf.setIpAddress(ipAddress);
                    topoAPI.updateObject(intf, false, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the new target address on every object whose interfaceName equals the device name. Each
     * object is cast to InetService, and an exception ends the loop for the remaining services.
     */
    private void updateInetServices(String interfaceName, String ipAddress,TopoAPI tApi){
        InetService inetServ = null;
        Properties prop = new Properties();
        prop.setProperty("interfaceName", interfaceName);
        try{
            Vector services = tApi.getObjectNamesWithProps(prop);
            if(services != null){
                Enumeration enu = services.elements();
                while(enu.hasMoreElements()){
                    String serviceName = (String)enu.nextElement();
                    inetServ = (InetService)tApi.checkOut(serviceName);
                    inetServ.setTargetAddress(ipAddress);
                    tApi.updateObject(inetServ, false, true);
                }
            }
        }catch(Exception e){e.printStackTrace();}
    }
    
    /**
     * Moves every PolledData whose dnsName equals the old value to the new one and clears its
     * owner name before saving. Both the IP and DNS name paths use it because polled data is keyed
     * by that field.
     */
    private void updatePolledData(String agent, String prevIpAddress, String newIpAddress) {
        try {
            PollAPI pollApi = (PollAPI) NmsUtil.getAPI("PollAPI");
            Properties p = new Properties();
            p.put("dnsName", prevIpAddress);
            Vector pdKeys = pollApi.getObjects("PolledData", p);
            for (int i = 0; i < pdKeys.size(); i++) {
                PolledData pd = (PolledData) pdKeys.elementAt(i);

                if (pd != null) {
                    pd.setDnsName(newIpAddress);
                    pd.setOwnerName(null);
                    pollApi.modifyPoll(pd, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
