/*
 * Filters and rewrites OpUtils message-board messages, and hides or unhides a message depending on
 * whether a table has matching rows. modifyMsgProperty first applies a product, server-role and
 * add-on gate, then switches on the message name. Depending on the case, it swaps in a non-admin
 * wording, checks the host OS, applies license-limit text or runs the IPAM add-on activation
 * steps. It edits the MsgContent bean in place and returns true to let the message through or
 * false to reject it. checkWhetherToHideOrUnHideMessage is a standalone static helper that shares
 * only the logger and MessageProvider with that method.
 */
package com.adventnet.me.opmanager.message.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.message.MsgHandler;
import com.adventnet.me.opmanager.message.cache.beans.MsgContent;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.netutils.fw.OpUtilsLicenseManager;
import com.adventnet.netutils.fw.i18n.I18nUtil;
import com.adventnet.netutils.ipam.AddOnLicenseOpUtilsTask;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.tools.prevalent.Wield;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class OPUMsgHandler extends MsgHandler {
	
    /**
     * Shared by the static helper, which logs failures here at WARNING level.
     */
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(OPUMsgHandler.class.getName());

    @Override
    public boolean modifyMsgProperty(MsgContent msg, Map<String, Object> dataMap, HttpServletRequest request) throws Exception {
        String messageName = msg.getMsgName();
        // The method continues only if the server is neither OPM nor role 2, the message is the
        // add-on license message itself, or the OpUtils add-on is enabled. For example, on an OPM
        // server without the add-on, every message except "OpUAddOnLicense" is rejected here.
        if (!(((!NmsUtil.isOPM) && NmsUtil.getServerRole() != 2) || (messageName == null) || (messageName.equals("OpUAddOnLicense")) || OpUtilsLicenseManager.isOpUtilsAddOnEnabled())) {
            return Boolean.FALSE;
        }
        // Most cases follow one pattern: admins keep the stored text, while other users get a
        // separate "_MSG_USER" resource string. The remaining cases check the OS or the license
        // instead.
        switch (messageName) {
            case "OpUSubnetisnotadded":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.NO_SUBNETS_ADDED_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUSwitchisnotadded":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.SWITCH_NOT_ADDED_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpURouterisnotadded":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.ROUTERS_NOT_ADDED_MSG_USER"));
                }
                return Boolean.TRUE;
            // Both IPv6 message names share the same user-facing global-prefix text.
            case "OpUIpv6Globalisnotadded":
            case "OpUIpv6isnotadded":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.NO_GLOBAL_PREFIX_ADDED_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUDiscoverSubnets":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.DISCOVER_SUBNETS_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUApproveSubnets":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.APPROVE_SUBNETS_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUSubnetScheduler":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.SCHEDULED_SCANNING_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUAdConfigured":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.AD_NOT_CONFIGURED_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUEmailConfigured":
            // Both email-related names map to the same non-admin text.
            case "OpUSPMEmailNotConfigured":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.EMAIL_NOT_CONFIGURED_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUCustomColumnisnotadded":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.ADD_CUSTOM_COLUMN_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUSPMCustomColumnisnotadded":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.SPM_ADD_CUSTOM_COLUMN_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUIpamPublish":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.AUTO_PUBLISH_NOT_ENABLED_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUDiscoverv6Hosts":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.DISCOVER_V6_HOSTS_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUSPMPublishLocation":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.PHYSICAL_LOCATION_NOT_SPECIFIED_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUNotSeeingMac":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.NOT_SEEING_MAC_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUMarkTrusted":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.MARK_TRUSTED_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUConfigScheduleBkp":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.SCHEDULE_BACKUP_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUConfigCompareConfig":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.COMPARE_CONFIG_FILES_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUConfigUploadConfig":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.UPLOAD_CONFIG_FILES_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUChangeTftpRoot":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.CHANGE_TFTP_ROOT_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUSwitchScheduleScan":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.SCHEDULED_SCANNING_SWITCH_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpURouterScheduleScan":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.SCHEDULED_SCANNING_ROUTER_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUSwitchNotGrouped":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.SWITCH_NOT_GROUPED_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUportPolicy":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.PORT_POLICY_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUTransientMeaning":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.TRANSIENT_MEANING_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUSPMExcludeTrunk":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.EXCLUDE_TRUNK_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUShowAllInterfaces":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.NOT_SEEING_PORTS_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUAuthViaAD":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.AUTH_VIA_AD_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUNotSeeingAllIP":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.NOT_SEEING_ALL_IP_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUImportPort":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.IMPORT_PORT_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUAutoPublish":
                if (!UserUtil.getInstance().isAdminUser()) {
                    msg.setMsgContent(NmsUtil.GetString("opu.msgbd.AUTO_PUBLISH_MSG_USER"));
                }
                return Boolean.TRUE;
            case "OpUWmiSettingsNotConfigured":
            // These two messages are let through only on Windows hosts, and their text is never
            // changed.
            case "OpUADScanNotConfigured":

                // The os.name value is trimmed and lower-cased, so a value like "Windows Server"
                // matches. Any non-Windows name rejects the message.
                if (!System.getProperty("os.name").trim().toLowerCase().contains("windows")) {
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;

            case "OpUNoDeviceAddedDHCP":
                // The DHCP variant combines the Windows check with the non-admin text swap; the OS
                // check runs first.
                if (!System.getProperty("os.name").trim().toLowerCase().contains("windows")) {
                    return Boolean.FALSE;
                } else {
                    if (!UserUtil.getInstance().isAdminUser()) {
                        msg.setMsgContent(NmsUtil.GetString("opu.msgbd.NO_DEVICE_ADDED_MSG_USER"));
                    }
                    return Boolean.TRUE;
                }

            case "OpUNoDeviceAddedConfig":
                // When the CFM license limit is exceeded, the title and content are replaced for
                // all users, admins included. The non-admin text swap applies only when the limit
                // is not exceeded.
                if (OpUtilsLicenseManager.isCFMLicenseExceeded()) {
                    msg.setMsgTitle(I18nUtil.getMsg("opu.msgbd.LICENSE_LIMIT_EXCEEDED"));
                    // The first format argument is the literal 1, and the second is the
                    // sales-email resource string.
                    msg.setMsgContent(I18nUtil.getMsg("opu.common.BuyProfessionalEdition", new Object[]{1, I18nUtil.getMsg("opu.url.sales_email")}));
                } else {
                    if (!UserUtil.getInstance().isAdminUser()) {
                        msg.setMsgContent(NmsUtil.GetString("opu.msgbd.NO_DEVICE_ADDED_MSG_USER"));//No I18N
                    }
                }
                return Boolean.TRUE;
            case "OpUNoDeviceAddedBWM":
                // This follows the same pattern as the config case, but the BWM message has its
                // own resource key and passes 10 as the first argument.
                if (OpUtilsLicenseManager.isBWMLicenseExceeded()) {
                    msg.setMsgTitle(I18nUtil.getMsg("opu.msgbd.LICENSE_LIMIT_EXCEEDED"));
                    msg.setMsgContent(I18nUtil.getMsg("opu.common.BuyProfessionalEditionBWM", new Object[]{10, I18nUtil.getMsg("opu.url.sales_email")}));
                } else {
                    if (!UserUtil.getInstance().isAdminUser()) {
                        msg.setMsgContent(NmsUtil.GetString("opu.msgbd.NO_DEVICE_ADDED_MSG_USER"));//No I18N
                    }
                }
                return Boolean.TRUE;
            case "OpUNoDeviceAddedNWM":
                if (OpUtilsLicenseManager.isNWMLicenseExceeded()) {
                    msg.setMsgTitle(I18nUtil.getMsg("opu.msgbd.LICENSE_LIMIT_EXCEEDED"));
                    // Like the BWM case, this passes 10, but it reuses the general
                    // BuyProfessionalEdition key.
                    msg.setMsgContent(I18nUtil.getMsg("opu.common.BuyProfessionalEdition", new Object[]{10, I18nUtil.getMsg("opu.url.sales_email")}));
                } else {
                    if (!UserUtil.getInstance().isAdminUser()) {
                        msg.setMsgContent(NmsUtil.GetString("opu.msgbd.NO_DEVICE_ADDED_MSG_USER"));//No I18N
                    }
                }
                return Boolean.TRUE;
            case "OpUIsNotEnabledInOPM":
                // Only continue with the add-on license handling when IPAM is not enabled but the add-on is
                if ((OpManagerServerUtil.getEnabledModuleIds()).contains(5) || !OpUtilsLicenseManager.isOpUtilsAddOnEnabled()) {
                    // If this check passes, there is no return or break, so execution falls into
                    // the "OpUAddOnLicense" case below.
                    return Boolean.FALSE;
                }
            case "OpUAddOnLicense":
                // New evaluation users never see the add-on license message, whether they arrive
                // here directly or by fall-through.
                if (LicenseUtil.isEvaluationUserNew()) {
                    return Boolean.FALSE;
                }
                // On role 2, role 1 or OPM servers, the user is allowed to close the message. On
                // other servers the flag is left untouched.
                if (((NmsUtil.getServerRole() == 2) || NmsUtil.isOPM || (NmsUtil.getServerRole() == 1))) {
                    msg.setEnableUserClose(true);
                }
                // Only collector servers or role-2 servers run the activation logic. Any other
                // server skips this block and falls through to the reminder case.
                if ((NFAEEUtil.getInstance().isCollectorServer() || (NmsUtil.getServerRole() == 2))) {
                    // The remaining-days value is read again for each comparison. Values from 1 to
                    // 32 activate the add-on; 0, negative or above 32 show the not-enabled text.
                    // For example, 20 days activates, while 0 days shows the collector message.
                    if (((OpUtilsLicenseManager.getIPAMAddonRemainingDays() > 0) && (OpUtilsLicenseManager.getIPAMAddonRemainingDays() <= 32))) {
                        // On a role-2 server where module 5 is not enabled, IPAM is switched on
                        // both in system settings and in the current HTTP session. Under the
                        // servlet API, getSession creates a session if none exists.
                        if ((NmsUtil.getServerRole() == 2) && ((!(OpManagerServerUtil.getEnabledModuleIds()).contains(5)))) {
                            Properties prop = new Properties();
                            prop.setProperty("enableIPAMModule", "true");
                            OpManagerServerUtil opmServerUtil = new OpManagerServerUtil();
                            opmServerUtil.updateSystemSettings(prop);
                            HttpSession session = request.getSession();
                            session.setAttribute("enableIPAMModule", "true");
                        }
                        // The license XML is reloaded before the two feature validations are
                        // invoked, so the validations see the current license data. The add-on
                        // license scheduler is then started.
                        Wield.getInstance().reloadXmlFile();
                        Wield.getInstance().validateInvoke("IPAddressManager");
                        Wield.getInstance().validateInvoke("SwitchPortMapper");
                        AddOnLicenseOpUtilsTask.enableAddOnLicenseScheduler("ADDON_OPUTILS_LICENSE");
                        try {
                            // This sets isOpUtilsAddOnEnabled to true in SystemSettings, matching
                            // PROPNAME with comparator 0. The add-on message is hidden only if the
                            // update does not throw. Any exception is swallowed, and the method
                            // still returns false.
                            UpdateQuery updateQuery = new UpdateQueryImpl("SystemSettings"); //No I18N
                            updateQuery.setUpdateColumn("PROPVAL", "true"); //No I18N
                            Criteria criteria = new Criteria(new Column("SystemSettings", "PROPNAME"), "isOpUtilsAddOnEnabled", 0); //No I18N                              
                            updateQuery.setCriteria(criteria);

                            DataAccess.update(updateQuery);
                            MessageProvider.getInstance().hideMessageForAction("OpUAddOnLicense");
                        } catch (Exception e) {
                        }
                        // The add-on message is rejected once activation has run, whether or not
                        // the database update succeeded.
                        return Boolean.FALSE;
                    } else {
                        // This branch shows the collector-specific not-enabled text and keeps the
                        // message.
                        msg.setMsgContent(NmsUtil.GetString("opu.msgbd.IPAM_NFA_ADDON_NOT_ENABLED_COLLECTOR"));
                        return Boolean.TRUE;
                    }
                }
            case "OpUAddOnLicenseReminder":
                // Reached directly, or by fall-through from non-collector servers in the cases
                // above. The reminder appears only if the add-on is enabled and 0 to 15 days
                // remain. For example, 10 days gives content formatted with 10, while 16 days
                // rejects the message.
                if ((OpUtilsLicenseManager.isOpUtilsAddOnEnabled()) && (OpUtilsLicenseManager.getIPAMAddonRemainingDays() >= 0) && (OpUtilsLicenseManager.getIPAMAddonRemainingDays() <= 15)) {
                    msg.setMsgContent(MessageFormat.format(NmsUtil.GetString("opu.msgbd.IPAM_ADDON_LICENSE_ABOUT_TO_EXPIRE_MSG"), OpUtilsLicenseManager.getIPAMAddonRemainingDays()));
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            default:
                // Any message name not listed here passes through with its stored text unchanged.
                return Boolean.TRUE;                
        }
    }	  

    /**
     * Hides messageToHide when tableName has at least one row matching criteria, and unhides it
     * when there are none. For example, a query that returns zero rows leads to an unhide call.
     */
    public static void checkWhetherToHideOrUnHideMessage(String tableName, String messageToHide, Criteria criteria) {
        try {
            DataObject dataObj = DataAccess.get(tableName, criteria);
            // A null DataObject is treated the same as an empty result. This condition and the one
            // below are exact complements, so each call does one thing: it hides or it unhides.
            if (dataObj == null || dataObj.size(tableName) <= 0) {
                MessageProvider.getInstance().unhideMessageForAction(messageToHide);
            }

            if (dataObj != null && dataObj.size(tableName) > 0) {
                MessageProvider.getInstance().hideMessageForAction(messageToHide);
            }
        } catch (Exception ex) {
            // Any failure from the fetch or the provider calls is logged and printed, not thrown.
            // In that case the message visibility may be left as it was.
            logger.log(Level.WARNING, "Exception occured while checkWhetherToHideOrUnHideMessage() in OPUMsgHandler.java ==>{0} ", ex);
            ex.printStackTrace();
        }
    }
}
