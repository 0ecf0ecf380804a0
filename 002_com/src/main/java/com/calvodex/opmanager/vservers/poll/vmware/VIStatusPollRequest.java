/*
 * Tests the device's web service via VMWareRequestServer and reports the returned status code to
 * the listener in an event carrying the device and MO names.
 */
package com.calvodex.opmanager.vservers.poll.vmware;

import com.adventnet.me.opmanager.server.report.ReportUtil;

public class VIStatusPollRequest extends VIServicePerfRequest implements Runnable {

    public VIStatusPollRequest() {
    }

    /**
     * Overrides the perf request's run, so no performance statistics are fetched here.
     */
    @Override
    public void run() {

        long currentTime = System.currentTimeMillis();
        ReportUtil.getInstance().formatDefaultTime(currentTime);
        int serverStatus = VMWareRequestServer.testVIDeviceWEBServiceStatus(deviceName, this);
        final VIServiceResponseEvent resultEvt = createResponse();
        resultEvt.setServerConnectStatus(serverStatus);
        
        
        if(listener !=null){
            listener.setResult(resultEvt);
        }
    }

    @Override
    public String toString(){
        return deviceName + "_statusPollRequest";
    }
}
