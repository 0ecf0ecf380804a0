/*
 * Tracks which polled-data ids have a WMI collection in progress, so that a second poll for the
 * same id is dropped while the first is still running, and holds the state and alerts for the
 * native WMI data DLL. Callers register ids with updatePDList before collecting and must release
 * them afterwards through removePDList or removePD, or the ids stay blocked. The id set is static
 * and shared by every caller of the single lazily created instance. The DLL side keeps a loaded
 * flag, exposes expected MD5 checksums, raises a delayed critical event with banner and mail, and
 * later clears that event once collection works again.
 */
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.me.opmanager.server.SendEmail;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.info.OpManagerInfoFetcher;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;

public class WMIUtil
{
    private static final String WMIDATA32BIT_DLL_MD5SUM = "616b1ec40fc98b140c089c4affe0225e";//NO I18N
    private static final String WMIDATA64BIT_DLL_MD5SUM = "bfd9b9b93808a842f8501a9524b392da";//NO I18N

    /**
     * Holds Long ids, so lookups match by value; an id stays here until one of the remove methods
     * drops it.
     */
    private static Vector idsVec = new Vector();
    private static WMIUtil wmiUtil = null;
    private DataCollectionAudit audit = null;
    /**
     * Starts true, so the DLL counts as loaded until setWMIDatadllLoaded(false) is called.
     */
    private boolean isWMIDatadllLoaded = true;

    private WMIUtil()
    {
        audit = DataCollectionAudit.getInstance();
    }

    public static synchronized WMIUtil getInstance()
    {
        if(wmiUtil == null)
        {
            wmiUtil = new WMIUtil();
        }
        return wmiUtil;
    }

    /**
     * Removes from the caller's own vector each entry whose id is already pending, auditing it as
     * a failure, and registers the rest; for input ids 5,7 with 5 pending, the vector keeps only 7
     * and the result is [7]. The returned list is meant for the ArrayList overload of
     * removePDList.
     */
    public ArrayList updatePDList(Vector polledList)
    {
        ArrayList toReturn = new ArrayList();
        Iterator itr = polledList.iterator();
        while(itr.hasNext())
        {
            PolledData pd = (PolledData)itr.next();
            Long id = new Long(pd.getId());
            if(idsVec.contains(id)){
                audit.logFailure(pd, "Data Collection is still pending.");//No I18N
                // Removing through the iterator is what lets the caller's vector shrink without a
                // ConcurrentModificationException.
                itr.remove();
                continue;
            }
            idsVec.add(id);
            toReturn.add(id);
        }
        return toReturn;
    }

    /**
     * Null or empty input does nothing and writes no log line.
     */
    public void removePDList(Vector<PolledData> polledList) {
    	if (polledList != null && !polledList.isEmpty()) {
    		ArrayList<Long> toRemovePDs = new ArrayList<Long>();
			Iterator itr = polledList.iterator();
    		while(itr.hasNext()) {
    			try{
					PolledData pd = (PolledData)itr.next();
					Long id = new Long(pd.getId());
					toRemovePDs.add(id);
    			} catch(Exception e) {
    				e.printStackTrace();
    			}
			}
			// removeAll drops every stored copy of each id, not just the first.
			idsVec.removeAll(toRemovePDs);
			OpManagerLogger.printLog(4, "Cleared outstanding Polleddata entries of these PD's : "+toRemovePDs);
    	}
    }

    public void removePDList(ArrayList idList)
    {
        idsVec.removeAll(idList);
    }

    /**
     * Matches by equals against the stored Long ids, so the argument must be a Long id; a
     * PolledData object would match nothing. Only the first occurrence is removed.
     */
    public void removePD(Object pd) {
        idsVec.remove(pd);
    }

    public boolean isWMIDatadllLoaded() {
        return isWMIDatadllLoaded;
    }

    public void setWMIDatadllLoaded(boolean isLoaded) {
        this.isWMIDatadllLoaded  = isLoaded;
    }

    public String getWMIData64BitDllMD5CheckSum() {
        return WMIDATA64BIT_DLL_MD5SUM;
    }

    public String getWMIData32BitDllMD5CheckSum() {
        return WMIDATA32BIT_DLL_MD5SUM;
    }

    /**
     * Does nothing unless one of the two NmsUtil edition flags is set. The work runs on a new
     * thread so the caller returns at once.
     */
    public void startDllCorrputionAlertThread() {
        if (NmsUtil.isOPM || NmsUtil.isOPMPLUS) {
            Thread th = new Thread(new Runnable() {
                public void run() {
                    try {
                        // Waits 8 * 60 * 1000 = 480000 ms; an interrupt only ends the wait early,
                        // and the alert still goes out.
                        Thread.sleep(8 * 60 * 1000);
                    }
                    catch (InterruptedException ie) {
                    }
                    initiateBannerMessage();
                    String message = NmsUtil.GetString("email.message.wmidatadll.corrputed");
                    // These source, category and entity values are the ones
                    // checkAndGenerateClearEvent repeats with clear severity, which is how the two
                    // events pair up.
                    OpManagerServerUtil.generateEvent("OpManager", NmsWrapperUtil.getSeverityInfo().getValue("Critical"), 
                                                            "OpManagerWMIDatadllCorrupt", "OpManager", message, 
                                                            "OpManager_WMIDatadll_Corrupt", "", 
                                                            "OpManager dll corrupted", System.currentTimeMillis());
                    String subject = NmsUtil.GetString("email.subject.wmidatadll.corrputed");
                    try {
                        SendEmail se = new SendEmail();
                        // A mail failure is logged and does not undo the event or the banner
                        // raised before it.
                        se.sendMail(message, null, null, null, subject, null, null, null);
                        OpManagerLogger.WMI_JNI.log("WMIData.dll corrputed mail sent successfully", 1);
                    }
                    catch (Exception ex) {
                        OpManagerLogger.WMI_JNI.log("Error while sending WMIData.dll corrpution mail", 1);
                        OpManagerLogger.WMI_JNI.logException(ex, 1);
                    }
                }
            });
            th.start();
            OpManagerLogger.WMI_JNI.log("Started WMIData.dll corruption alert and mail thread", 1);
        }
    }

    /**
     * Any exception is logged and swallowed, so a banner failure never stops the event and mail
     * that follow.
     */
    private void initiateBannerMessage() {
        try {
            Properties dataProps = new Properties();
            dataProps.put("showInstantNotification", NmsUtil.GetString("email.message.wmidatadll.corrputed"));
            JSONObject jsonObj = APIUtil.getInstance().propertiesToJSONObject(dataProps);
            Map notifProps = new Properties();
            notifProps.put("data", jsonObj.toString());
            notifProps.put("showAdminOnly", Boolean.TRUE);
            // 60 * 60 = 3600, in whatever unit addInstantAlert expects.
            notifProps.put("notifyInterval", 60 * 60);
            OpManagerInfoFetcher.getInstance().addInstantAlert("OpManagerWMIDatadllCorrupt", notifProps);
            OpManagerLogger.WMI_JNI.log("Initiated banner message for WMIData.dll corruption", 1);
        }
        catch (Exception ex) {
            OpManagerLogger.WMI_JNI.log("Exception while initiating banner message for WMIData.dll corruption", 1);
            OpManagerLogger.WMI_JNI.logException(ex, 1);
        }
    }

    /**
     * Does nothing unless one of the NmsUtil edition flags is set. It also returns quietly when
     * the API can't be got or no alert exists for the entity.
     */
    public void checkAndGenerateClearEvent(String entity)
    {
        if (NmsUtil.isOPM || NmsUtil.isOPMPLUS) {
            AlertAPI api = null;
            Alert alert = null;
            try {
                api = (AlertAPI)NmsUtil.getAPI("AlertAPI");
            }
            catch (Exception ex) {
                OpManagerLogger.printErr(1, "Exception occured while getting AlertAPI ref in OpManagerUtil.checkAndClearAlert ::: " + entity, ex);
                return;
            }
            try {
                alert = api.checkOutIfAvailable(entity);
            }
            catch (Exception ex) {
                OpManagerLogger.printErr(1, "Exception occured while getting the Alert for entity in OpManagerUtil.checkAndClearAlert ::: " + entity, ex);
            }
            if (alert == null) {
                return;
            }
            try {
                // The alert is released right after the check-out, before its severity is read,
                // and an unlock failure is only logged.
                api.unlock(alert);
            }
            catch (Exception ex) {
                OpManagerLogger.printErr(1, "Exception occured while unlocking the alert for entity in OpManagerUtil.checkAndClearAlert ::: " + entity, ex);
            }
            // If the alert is already clear, no second clear event is sent.
            if (alert.getSeverity() == NmsWrapperUtil.getSeverityInfo().getClear()) {
                return;
            }
            try {
                String message = NmsUtil.GetString("wmi.datacollection.resumed");
                OpManagerServerUtil.generateEvent("OpManager", NmsWrapperUtil.getSeverityInfo().getClear(), 
                                                        "OpManagerWMIDatadllCorrupt", "OpManager", message, 
                                                        "OpManager_WMIDatadll_Corrupt", "", "OpManager dll corrupted", System.currentTimeMillis());
            }
            catch (Exception ex) {
                OpManagerLogger.printErr(1, "Exception occured while clearing the alert for entity in OpManagerUtil.checkAndClearAlert ::: " + entity, ex);
            }
        }
    }
}
