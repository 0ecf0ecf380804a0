/*
 * Serves the enterprise probe-management API: it lists probes, tests the link to the central
 * server, uploads a PPM update file and sends it to probes, retries a download, starts an upgrade,
 * supplies update-page data and saves upgrade settings. Every operation except listProbes first
 * rejects users who hold the bvRestricted or ncmRestricted permission. Uploads are staged in
 * SUMConstants.SUM_DIR and then handed to CentralPPMDownloadManager by file name. Replies are
 * built through params.resp, and several actions are recorded through AuditUtil under ids looked
 * up in OpManagerServerUtil.auditOperations.
 */
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.sum.SUMConstants;
import com.me.opmanager.itomee.fw.sum.SmartUpdateLogger;
import com.me.opmanager.itomee.fw.sum.pdm.SUMUtil;
import com.me.opmanager.itomee.fw.sum.pdm.central.CentralPPMDownloadManager;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * JSON conversion goes through the util inherited from DefaultAPIHandler.
 */
public class EnterpriseApiHandler extends DefaultAPIHandler {

    public EnterpriseApiHandler() {
        super();
    }

    /**
     * Sends the probe list from OpmeeHandler as a JSON array, with no permission check.
     */
    public void listProbes(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        List probeList = OpmeeHandler.getInstance().getProbeList();
        params.resp.sendResponse(response, util.listToJSON(probeList));
    }

    public void testCentralConnection(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
        // Holding either restriction is enough to get error 5050, and then no connection test
        // runs.
        if(ITOMAAAUtil.checkUserPermission("bvRestricted") || ITOMAAAUtil.checkUserPermission("ncmRestricted")) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
        }else {
            // The reply map is filled in step by step: proxy details first, then connCheck, then
            // dataObj only when the connection succeeded; any exception adds an "exception" entry
            // to whatever was already collected.
            Map toRet = new HashMap();
            try {
                DistributedProbeUtil test = new DistributedProbeUtil();
                toRet.put("proxy",test.getProxyDetails());
                boolean conn = test.checkConnection();
                toRet.put("connCheck", conn);
                // A failed connection check returns at once, so checkDataTransfer is never tried
                // over a link that is down.
                if(!conn) {
                    params.resp.sendResponse(response, util.mapToJSON(toRet));
                    return;
                }
                toRet.put("dataObj", test.checkDataTransfer());
                params.resp.sendResponse(response, util.mapToJSON(toRet));
            } catch (Exception ex) {
                ex.printStackTrace();
                toRet.put("exception",ex);
                // This method declares no checked exceptions, so a failure while sending the error
                // reply is only printed.
                try {
                    params.resp.sendResponse(response, util.mapToJSON(toRet));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void sendPPMtoProbes(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(ITOMAAAUtil.checkUserPermission("bvRestricted") || ITOMAAAUtil.checkUserPermission("ncmRestricted")) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
        } else {
            // Declared outside the try so that the send step and the audit message after it can
            // use the staged file name.
            String fileName = null;
            try {
                // The required space is given as 5, and the same figure is formatted as 5.0 in the
                // message sent to the user.
                if(!SUMUtil.getInstance().checkDiskSpace(5)) {
                    String resMsg = MessageFormat.format(NmsUtil.GetString("opmee.eeapi.sendppm.spaceunavailable"),5.0 );
                    DistributedLogManager.DISTOUT.log(resMsg, 1);
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000,resMsg));
                    return;
                }
                SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);
                // The file must arrive as the multipart part named uploadPPMFile; without it the
                // request fails with the upload-failure message.
                UploadedFileItem uploadedFileItem = securityRequest.getMultipartParameter("uploadPPMFile");
                File f = null;
                if(uploadedFileItem != null){
                    String uploadedFileName = uploadedFileItem.getFileName();
                    fileName = FilenameUtils.getName(uploadedFileName);
                    String fileExt = FilenameUtils.getExtension(uploadedFileName);
                    if(fileExt.equalsIgnoreCase("ppm")){
                        f = uploadedFileItem.getUploadedFile();
                        SUMUtil.getInstance().createDirs(SUMConstants.SUM_DIR);
                        // deleteFiles runs before the copy, so whatever it removes from SUM_DIR
                        // cannot include the file being staged now.
                        SUMUtil.getInstance().deleteFiles(SUMConstants.SUM_DIR);
                        File ppmFile = new File(SUMConstants.SUM_DIR + File.separator + fileName);
                        FileUtils.copyFile(f, ppmFile);
                        DistributedLogManager.DISTOUT.log(MessageFormat.format("The PPM file {0} is uploaded locally", fileName), 1);
                    }else{
                        params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.file.notsupport")));
                        return;
                    }
                }else{
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opmee.eeapi.sendppm.uploadfailure")));
                    return;
                }
            } catch(Exception e) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opmee.eeapi.sendppm.uploadfailure")));
                return;
            }
            try {
                // A new update logger is created before each send.
                SmartUpdateLogger.createNewLogger();
                CentralPPMDownloadManager.getInstance().sendPPMtoProbes(fileName);
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("opmee.eeapi.sendppm.sendppmtoprobes")));
            } catch (Exception e) {
                DistributedLogManager.DISTERR.fail("Exception occured sending PPM to Probe Servers", e);
                String msg = e.getMessage();
                // A message carrying the "PPM Error:" tag is shown without the tag, so "PPM Error:
                // bad file" is returned as " bad file", with the leading space kept; other
                // messages become the generic unknown error.
                if(msg != null && msg.contains("PPM Error:")) {
                    msg = msg.replace("PPM Error:", "");
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
                }else{
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
                }
            }
            // The audit runs whether the send succeeded or failed, because neither branch of the
            // catch above returns.
            Map operationsMap = OpManagerServerUtil.auditOperations;
            AuditUtil.getInstance().doAudit((Long)operationsMap.get("opm.audit.probe.send.ppm"), MessageFormat.format(NmsUtil.GetString("opmee.eeapi.audit.sendppmtriggered"), fileName), 1, null);
        }
    }

    public void retryPPMDownload(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(ITOMAAAUtil.checkUserPermission("bvRestricted") || ITOMAAAUtil.checkUserPermission("ncmRestricted")) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
        } else {
            try {
                // A missing or non-numeric probeID makes parseLong throw, and the catch turns that
                // into the unknown-error reply.
                long probeID = Long.parseLong(request.getParameter("probeID"));
                CentralPPMDownloadManager.getInstance().retryLastPPMDownload(probeID);
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("opmee.eeapi.sendppm.sendppmtoprobes")));
                Map operationsMap = OpManagerServerUtil.auditOperations;
                // The audit is written only after a successful retry, and its message is not
                // formatted with a file name.
                AuditUtil.getInstance().doAudit((Long)operationsMap.get("opm.audit.probe.send.ppm"), NmsUtil.GetString("opmee.eeapi.audit.sendppmtriggered"), 1, null);
            } catch (Exception ex) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.general.unknownerror")));
            }
        }
    }

    public void StartUpdateManager(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(ITOMAAAUtil.checkUserPermission("bvRestricted") || ITOMAAAUtil.checkUserPermission("ncmRestricted")) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
        } else {
            try {
                // If no PPM name is recorded, the reply is a normal response saying the files are
                // missing, not an error response.
                String ppmName = SUMUtil.getInstance().getPPMName();
                if(ppmName == null || ppmName.equals("")){
                    params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("opmee.eeapi.startupdate.filesmissing")));
                    return;
                }
                // The 5-unit disk check runs only after a PPM name is found.
                if(!SUMUtil.getInstance().checkDiskSpace(5)) {
                    String resMsg = MessageFormat.format(NmsUtil.GetString("opmee.eeapi.sendppm.spaceunavailable"),5.0 );
                    DistributedLogManager.DISTOUT.log(resMsg, 1);
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000,resMsg));
                    return;
                }
                // The response and the audit are sent only after startUpgrade returns without an
                // exception.
                SUMUtil.getInstance().startUpgrade(ppmName);
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("opmee.eeapi.startupdate.updateintiated")));
                Map operationsMap = OpManagerServerUtil.auditOperations;
                AuditUtil.getInstance().doAudit((Long) operationsMap.get("opm.audit.central.upgrade.ppm"), MessageFormat.format(NmsUtil.GetString("opmee.eeapi.audit.updatestarted"), ppmName), 1, null);
            } catch (Exception e) {
                DistributedLogManager.DISTERR.fail("Exception occurred while Starting update manager", e);
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
            }
        }
    }

    public void showProbeUpdatePage(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(ITOMAAAUtil.checkUserPermission("bvRestricted") || ITOMAAAUtil.checkUserPermission("ncmRestricted")) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
        } else {
            try {
                List gridData = SUMUtil.getInstance().getProbeInfo();
                String buildNumber = NmsWrapperUtil.getBuildNumber();
                // initStatus runs after the probe grid is read and before the top-band message is
                // fetched, so the page details reflect that call.
                SUMUtil.getInstance().initStatus();
                Properties pageDetails = SUMUtil.getInstance().getTopBandMessage();
                Map toRet = new HashMap();
                toRet.put("gridData", gridData);
                toRet.put("buildNumber", buildNumber);
                toRet.put("pageDetails", pageDetails);
                params.resp.sendResponse(response, util.mapToJSON(toRet));
            } catch (Exception e) {
                DistributedLogManager.DISTERR.fail("Exception occurred while fetching data ", e);
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
            }
        }
    }

    public void saveUpgradeSettings(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(ITOMAAAUtil.checkUserPermission("bvRestricted") || ITOMAAAUtil.checkUserPermission("ncmRestricted")) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
        } else {
            try {
                // The defaults stand for whichever mode is not used: -1 for no probe, null for no
                // limit and auto-download on.
                long probeID = -1;
                String parallelDownloadLimit = null;
                boolean isAutoDownload = true;
                // downloadLimit takes precedence: a request that carries downloadLimit, probeID
                // and autoDownload only saves the limit, and the probe fields keep their defaults.
                if(request.getParameter("downloadLimit") != null) {
                    parallelDownloadLimit = request.getParameter("downloadLimit");
                } else if(request.getParameter("probeID") != null && request.getParameter("autoDownload") != null) {
                    probeID = Long.parseLong(request.getParameter("probeID"));
                    // parseBoolean treats anything other than a case-insensitive "true" as false,
                    // so autoDownload=yes turns auto-download off.
                    isAutoDownload = Boolean.parseBoolean(request.getParameter("autoDownload"));
                } else {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("opmee.eeapi.updatesettings.paramsmissing")));
                    return;
                }
                // Only a true result from saveDetails is audited; false gives the unknown-error
                // reply without an audit.
                if(SUMUtil.getInstance().saveDetails(parallelDownloadLimit, probeID, isAutoDownload)) {
                    Map operationsMap = OpManagerServerUtil.auditOperations;
                    AuditUtil.getInstance().doAudit((Long) operationsMap.get("opm.audit.probe.update.upgradeSettings"), NmsUtil.GetString("opmee.eeapi.audit.updatedetailschnaged"), 1, null);
                    params.resp.sendResponse(response, params.resp.generateResponse("Details updated successfully"));
                } else {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.general.unknownerror")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
