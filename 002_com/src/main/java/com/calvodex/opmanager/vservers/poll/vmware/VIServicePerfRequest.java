/*
 * Fetches performance statistics for one device through VMWareRequestServer and passes them to the
 * listener as a response event. The event carries the device and MO names from createResponse, the
 * returned template objects, any threshold elements set, and the device DB property map.
 */
package com.calvodex.opmanager.vservers.poll.vmware;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.List;

public class VIServicePerfRequest extends VIWebServiceRequest implements Runnable {

    /**
     * Default used until setInterval replaces it.
     */
    private int perfInterval = 20;
    private VIPollEntityInfo entityInfo = null;
    private List thresholdElements;

    public VIServicePerfRequest() {
    }

    public void setInterval(int interval) {
        perfInterval = interval;
    }

    public int getInterval() {
        return perfInterval;
    }

    public VIPollEntityInfo getVIEntityInfo() {
        return entityInfo;
    }

    public void setVIEntityInfo(VIPollEntityInfo pollEntityInfo) {
        entityInfo = pollEntityInfo;
    }

    public void setThresholdElements(final List thresholdElements) {
        // Null or empty lists are ignored, so an earlier non-empty list stays in place.
        if (thresholdElements != null && thresholdElements.size() > 0) {
            this.thresholdElements = thresholdElements;
        }
    }

    public List getThresholdElements() {
        return thresholdElements;
    }

    @Override
    public void run() {
        long currentTime = System.currentTimeMillis();
        String printTime = ReportUtil.getInstance().formatDefaultTime(currentTime);
        OpManagerLogger.printLog(4, "[vimonitor.info] Send request to get perfStats --> " + deviceName + " at " +printTime);
        // Runs synchronously on the pool thread, with the whole request object passed in.
        final List templateObjList = VMWareRequestServer.getPerformanceStatistics(this);//Poll Performance Data
        final VIServiceResponseEvent resultEvt = createResponse();
        resultEvt.setTemplateObjectList(templateObjList);

        if (thresholdElements != null) {
            resultEvt.setThresholdElements(thresholdElements);
        }
        resultEvt.setData(VIServiceResponseEvent.DEVICE_DB_PROPERTIES, getDeviceDBProp());

        // Without a listener the result is built and then discarded.
        if (listener != null) {
            listener.setResult(resultEvt);
        }
    }

    @Override
    public String toString() {
        return getTargetDevice() + "_perfRequest :: viEntityInfo :: " + entityInfo + " ::";
    }

}
