package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.ApiCall;
import org.junit.jupiter.api.Test;
import testsupport.TestServer;

class Reports2SmokeScratchTest
{
    @Test
    void smoke() throws Exception
    {
        TestServer.start();
        String[][] calls = {
            {"GET", "getReportSettings"}, {"GET", "getCompareDetails"}, {"GET", "getCountComparisionDetails"}, {"GET", "getMonitors", "category", "Server"},
            {"GET", "getDefaultServices"}, {"GET", "getAuditReportFilters"}, {"GET", "getNPCriteria"}, {"GET", "getCustomReportList"},
            {"GET", "getVirtualMonitorsForReports"}, {"GET", "getEncryptionSettings", "module", "Attachment"}, {"GET", "listAllAdvancedReports"},
            {"POST", "createNewReport"}, {"GET", "getServerHealthReport", "protocol", "WMI"},
            {"GET", "getExportDataForJson", "devicename", "rep-x", "policyName", "CPU", "timeKey", "today", "index", "1"},
            {"POST", "createCustomReport", "repName", "cr1", "deviceList", "a", "monitorList", "ResponseTime", "timePeriod", "today", "view", "table"},
        };
        for (String[] call : calls) {
            String[] params = java.util.Arrays.copyOfRange(call, 2, call.length);
            String answer;
            try {
                answer = ApiCall.run(call[0], null, "/reports", call[1], params);
            } catch (Throwable t) {
                answer = "THROWN " + t;
            }
            System.out.println("SMOKE " + call[1] + " => " + (answer.length() > 300 ? answer.substring(0, 300) : answer));
        }
    }
}
