/*
 * Adjusts a message-framework entry just before it is shown, keyed by the message name. Depending
 * on the host OS, whether the current user is an admin, license state, MSP user type and live
 * counters, it either rewrites the message text or title, or returns false to have the message
 * hidden. modifyMsgProperty is the single dispatcher. Two helpers handle the storage add-on and
 * Flash business-view migration cases, and both can also tell the shared MessageProvider to hide
 * the message tied to a related action. Names not matched by the switch fall through and return
 * true unchanged.
 */
package com.adventnet.me.opmanager.message.handler;

import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.message.MsgHandler;
import com.adventnet.me.opmanager.message.cache.beans.MsgContent;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.nms.eventdb.TrapUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.server.pns.PNSManager;
import com.me.opmanager.server.discovery.ScheduleDiscoveryUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.me.opstor.license.SANLicenseChecker;

import java.text.MessageFormat;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class OPMMsgHandler extends MsgHandler {

    /**
     * Returns true to keep the message and false to suppress it. The content is edited in place on
     * msgContent, so the caller sees the rewritten text or title. requiredParams and request are
     * not read here.
     */
    @Override
    public boolean modifyMsgProperty(MsgContent msgContent, Map<String, Object> requiredParams, HttpServletRequest request) throws Exception {
        
        /*This the place where we have to put all conditions where we have to hide or show specific opm message* */
        String msgId = msgContent.getMsgName();
        // Read once per call and compared case-insensitively against a "WINDOWS" prefix in several
        // branches below.
        String osname = System.getProperty("os.name");
        switch (msgId) {
            case "AD_MESSAGE":
            case "SERVERS_EXCHANGE_MESSAGE":
            case "SERVERS_MSSQL_MESSAGE":
            case "NO_HYPERV":
                // These four messages are only kept on a Windows host; on any other OS they are
                // hidden.
                if (!osname.toUpperCase().startsWith("WINDOWS")) {
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            case "APNS_MESSAGE":
            {
                // The count of days left drives which text is used. Zero or negative gives the
                // expired text, and exactly 1 gives the single-day text. For example, 5 formats
                // the plural pattern with 5 as its first argument.
                int expirydays = PNSManager.getInstance().checkExpiry(); 
                String s1 = null;
                if(expirydays <= 0)
                {
                    s1 = NmsUtil.GetString("webclient.apns.expired");
                }
                else if (expirydays <= 1)
                {
                    s1 = NmsUtil.GetString("webclient.apns.expiry.day");
                }
                else
                {
                    s1 = MessageFormat.format(NmsUtil.GetString("webclient.apns.expiry.days"), expirydays);
                }
                // The chosen expiry text is followed by a localized "learn more" anchor, so the
                // content becomes HTML.
                msgContent.setMsgContent(s1+"<a target='_blank' href= 'https://help.example/network-monitoring/help/mobile-app-notification.html'>"+NmsUtil.GetString("webclient.learnmore")+"</a>");
                return Boolean.TRUE;
            }
            case "ADD_IPMI":
                // Operators (non-admin users) get a read-only variant of the text, while admins
                // keep the configured content; the same pattern repeats in the ADD_* and DEVICE_*
                // cases below.
                if (!UserUtil.getInstance().isAdminUser()) {
                    msgContent.setMsgContent(NmsUtil.GetString("webclient.msgframework.perf.addipmi.operator"));
                } 
                return Boolean.TRUE;    
            case "CUSTOMPERF_MONITOR_MESSAGE":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msgContent.setMsgContent(NmsUtil.GetString("webclient.msgframework.performancemonitors.addcustom.operatormsg"));
                } 
                return Boolean.TRUE;
            case "NO_VIRTUALSERVERS":
                // On non-Windows hosts both roles get a Linux-specific text. On Windows only
                // operators get a replacement, and admins keep the configured content.
                if(!osname.toUpperCase().startsWith("WINDOWS")) 
                {
                    if (!UserUtil.getInstance().isAdminUser()) {
                        msgContent.setMsgContent(NmsUtil.GetString("webclient.msgframework.discover.virtualservers.operatorlinuxmsg"));
                    }
                    else{
                     msgContent.setMsgContent(NmsUtil.GetString("webclient.msgframework.discover.virtualservers.linuxmsg"));
                    }
                } 
                else 
                {
                    if (!UserUtil.getInstance().isAdminUser()) {
                        msgContent.setMsgContent(NmsUtil.GetString("webclient.msgframework.discover.virtualservers.operatormsg"));
                    } 
                }
                return Boolean.TRUE;
            case "NO_SERVERS":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msgContent.setMsgContent(NmsUtil.GetString("webclient.msgframework.discover.server.operatormsg"));
                }
                return Boolean.TRUE;

            case "SERVERS_ADVANCED_INFO":
                if(!osname.toUpperCase().startsWith("WINDOWS")) {
                    msgContent.setMsgContent(NmsUtil.GetString("webclient.msgframework.server.monitoring.linuxmsg"));
                }
                return Boolean.TRUE;
            case "ADD_CISCO_DEVICE":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msgContent.setMsgContent(NmsUtil.GetString("opm.topo.mf.ipsla.cisco.ro"));
                }
                return Boolean.TRUE;
            case "ADD_IPSLA_MONITORS":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msgContent.setMsgContent(NmsUtil.GetString("opm.topo.mf.devicenoipsla.ro"));
                }
                return Boolean.TRUE;
            case "ADD_CUSTOM_FIELDS":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msgContent.setMsgContent(NmsUtil.GetString("opm.topo.mf.nocustomfields.ro"));
                }
                return Boolean.TRUE;
            case "DEVICE_SNAP_UNKNOWN":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msgContent.setMsgContent(NmsUtil.GetString("opm.topo.mf.snapshotdeviceunknown.ro"));
                }
                return Boolean.TRUE;
            case "DEVICE_NOT_MONITORED":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msgContent.setMsgContent(NmsUtil.GetString("opm.topo.mf.snapshotnotmonitored.ro"));
                }
                return Boolean.TRUE;
            case "ADD_DEVICE":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msgContent.setMsgContent(NmsUtil.GetString("opm.topo.mf.inventorydefault.ro"));
                }
                return Boolean.TRUE;
            case "SCHEDULED_DISCOVERY_RESULT_INFO":
                int newlyAddedDeviceCount = ScheduleDiscoveryUtil.getInstance().getNewlyAddedDeviceCount();
                int updatedDeviceCount = ScheduleDiscoveryUtil.getInstance().getUpdatedDeviceCount();

                // The message is hidden when no new devices were added, even if some were updated.
                // Otherwise, for example, 3 new and 7 updated are passed as the first and second
                // format arguments.
                if(newlyAddedDeviceCount == 0)
                    return Boolean.FALSE;

                msgContent.setMsgContent(MessageFormat.format(NmsUtil.GetString("webclient.msgframework.discovery.result.msg"), newlyAddedDeviceCount, updatedDeviceCount));
                return Boolean.TRUE;

            case "ADD_BUSINESSVIEW":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msgContent.setMsgContent(NmsUtil.GetString("opm.topo.mf.businessview.ro"));
                }
                return Boolean.TRUE;
            case "ADD_LAYER2MAP":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msgContent.setMsgContent(NmsUtil.GetString("opm.topo.mf.layer2.ro"));
                }
                return Boolean.TRUE;
            case "ADD_GMAP_ZMAP":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msgContent.setMsgContent(NmsUtil.GetString("opm.topo.mf.googleorzoho.ro"));
                }
                return Boolean.TRUE;
            case "MIGRATE_FLASH_BV":
                // The two migration messages differ only in which related action is hidden once no
                // old business view remains.
                return flashBVExitsMessageCheck(msgContent, "MIGRATE_FLASH_BV_ACTION");
            case "MIGRATE_FLASH_BV_MAPS_PAGE":
                return flashBVExitsMessageCheck(msgContent, "MIGRATE_FLASH_BV_ACTION_MAPS_PAGE");
                
            case "CENTRAL_PROBEINSTALL":
                // The current build number is inserted into the download-probe text.
                msgContent.setMsgContent(MessageFormat.format(NmsUtil.GetString("webclient.home.msgframework.Download.probe.msg19"),APIUtil.getInstance().getBuildNumber()));
                return Boolean.TRUE;
            case "STORAGE_ENABLE_ADDON":
                // The result depends only on the add-on license state; msgContent is not changed
                // here.
                return storageAddonMessageCheck("STORAGE_ENABLE_ADDON_INFO"); 
            case "STORAGE_ENABLE_ADDON_PROBE":
                return storageAddonMessageCheck("STORAGE_ENABLE_ADDON_INFO_PROBE");     
            case "TRAP_PORT_MESSAGE":
                // The stored content is itself used as the MessageFormat pattern, with the trap
                // port as its first argument.
                msgContent.setMsgContent(MessageFormat.format(msgContent.getMsgContent(),TrapUtil.getInstance().getTrapPort()));
                return Boolean.TRUE;
            case "TRAP_STOP_MESSAGE":
                // The stored content is formatted with the installation limit, and a localized
                // "know more" sentence is appended after it.
                msgContent.setMsgContent(MessageFormat.format(msgContent.getMsgContent(),TrapUtil.getInstance().getInstallationLimit())+MessageFormat.format(NmsUtil.GetString("click.here.to.know.more"),"https://help.example/network-monitoring/help/limiting-traps-in-opmanager.html"));
                return Boolean.TRUE;
            case "ADD_CISCO_ACI":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msgContent.setMsgContent(NmsUtil.GetString("webclient.addciscoaci.message.operator"));
                } 
                return Boolean.TRUE;
             
                
                
            case "ADD_WLC":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msgContent.setMsgContent(NmsUtil.GetString("webclient.addwlc.message.operator"));
                } 
                return Boolean.TRUE;
                
            case "INTERFACE_RESTRICTION":
                // Only the title changes here; the message body stays as configured.
                String msgTitle = MessageFormat.format(NmsUtil.GetString("opm.topo.mf.interfaceExceeded.title"), InterfaceHandlingDBUtil.MAX_INTF_COUNT);
                msgContent.setMsgTitle(msgTitle);
                return Boolean.TRUE;
                
            case "Dashboard_msgName_nocview":
            case "ACTIVE_ALARMS_MESSAGE2":
            case "Dashboard_msgName_customDashboard":
                // Only in the MSP edition are these dashboard messages hidden from users whose MSP
                // type is "Customer". Every other user, and every non-MSP edition, falls out of
                // the switch to the final true.
                if(NmsUtil.isMSPEdition) {
                    long userId = APIUtil.getInstance().getUserId();
                    String userType = UserUtil.getInstance().getMSPUserType(userId);
                    if(userType.equals("Customer")) {
                        return Boolean.FALSE;
                    }
                }
        }
        return true;
    }

    /**
     * The add-on counts as enabled if the license framework allows feature 15 or the edition is
     * OPMPLUS.
     */
    public boolean storageAddonMessageCheck(String action) {
        boolean isStorageAddonEnable = true;

        try {
            isStorageAddonEnable = LicenseFrameWorkAPI.getInstance().isAllowed(15) || NmsUtil.isOPMPLUS;
            // When the add-on is enabled, the info message for the given action is hidden and
            // SANLicenseChecker is told the add-on is enabled.
            if (isStorageAddonEnable == true) {
                MessageProvider msgProvider = MessageProvider.getInstance();
                msgProvider.hideMessageForAction(action);

                SANLicenseChecker.getInstance().editEnableStorageAddon(isStorageAddonEnable);
            }
        } catch(Exception e) {
        }

        // The result is inverted, so the enable-addon prompt is shown only while the add-on is not
        // enabled. If the license check throws, the flag keeps its initial true and the prompt is
        // hidden.
        return !isStorageAddonEnable;
    }

    /**
     * Shows the migration prompt while an old Flash business view exists; otherwise it hides the
     * related action message and suppresses the prompt.
     */
    public boolean flashBVExitsMessageCheck(MsgContent msgContent, String action) {

        try {
            if (BusinessViewUtil.getInstance().isOLDBV(null)) {
                 if (!UserUtil.getInstance().isAdminUser()) {
                    // Operators get the read-only text.
                    msgContent.setMsgContent(NmsUtil.GetString("opm.topo.migrateflashBV.ro"));
                } else {
                     // For admins, the stored content is treated as a resource key. The text it
                     // resolves to is formatted with the message's content id wrapped in single
                     // quotes.
                     msgContent.setMsgContent(MessageFormat.format(NmsUtil.GetString(msgContent.getMsgContent()),"'"+msgContent.getMsgContentId()+"'"));
                }
                return true;
            }
            // Both callers pass one of these two action names, so with no old view they hide that
            // action and return false.
            if(action.equals("MIGRATE_FLASH_BV_ACTION_MAPS_PAGE") || action.equals("MIGRATE_FLASH_BV_ACTION")) {
                MessageProvider msgProvider = MessageProvider.getInstance();
                msgProvider.hideMessageForAction(action);
                return false;
            }
        }  catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached after an exception, or for an unrecognized action name, in which case the
        // message stays shown.
        return true;
    }
}
