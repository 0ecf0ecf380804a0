/*
 * Tests one device's credential in a worker thread and records the outcome with a shared
 * TestCredentialReports. The model property picks the path: "ACI" goes through the generic REST
 * API test and "IPMI" through the IPMI test. Any other model produces no report. Both paths skip
 * devices marked down, raise a failure alarm or a clearing alarm according to the task's
 * generateAlarm and rearm settings, and finish in addToReporter. Exceptions are printed in run,
 * and no result is reported for that device.
 */
package com.adventnet.me.opmanager.server.credential;

import com.adventnet.me.opmanager.server.util.CredentialTest;
import com.adventnet.me.opmanager.server.util.DownDevices;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedCredentialUtil;
import com.adventnet.nms.alertdb.Alert;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareLogger;
import com.calvodex.opmanager.ipmi.IPMIConstants;
import com.calvodex.opmanager.server.restapi.RESTAPIUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class RESTAPITester implements Runnable {
    
    /**
     * Per-device connection and credential details; the keys read depend on the model.
     */
    private final Properties restAPIProps;
    /**
     * Task-wide settings shared by all devices: profileId, generateAlarm and rearm.
     */
    private final Properties taskProps;
    private final TestCredentialReports reporter;
    
    RESTAPITester(Properties restAPIProps , Properties taskProps , TestCredentialReports reporter){
        this.restAPIProps = restAPIProps;
        this.taskProps = taskProps;
        this.reporter = reporter;
    }
    
    @Override
    public void run() {
        try {
            // Any exception, including a missing property that causes a null dereference, ends
            // here; addToReporter is never reached.
            this.invokeTest(restAPIProps, taskProps);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void invokeTest(Properties restAPIProps , Properties taskProps) throws Exception{
        String model = restAPIProps.getProperty("model"); 
        if ("ACI".equals(model)) {
            invokeGenericRESTAPITest(restAPIProps, taskProps);
        } else if ("IPMI".equals(model)) {
            invokeIPMITest(restAPIProps, taskProps);
        }
    }

    private void invokeGenericRESTAPITest(Properties restAPIProps , Properties taskProps) throws Exception{
        String credname = restAPIProps.getProperty("credentialName");
        String deviceName = restAPIProps.getProperty("deviceName");
        String displayName = restAPIProps.getProperty("displayName");
        String userName = restAPIProps.getProperty("userName");
        String password = restAPIProps.getProperty("password");
        String apiKey = restAPIProps.getProperty("apiKey");
        String protocol = restAPIProps.getProperty("protocol");
        String authType = restAPIProps.getProperty("authType");
        // Read with get().toString() because a non-String value would make getProperty return
        // null; a missing port throws instead.
        String port = restAPIProps.get("port").toString();
        String model = restAPIProps.getProperty("model");
        String moName = restAPIProps.getProperty("moName");

        Map<String, String> connectionProps = new HashMap();

        connectionProps.put("port", port);

        connectionProps.put("host", deviceName);

        connectionProps.put("protocol", protocol);

        connectionProps.put("apiDeviceType", model);

        Map<String, String> authParams = new HashMap();

        authParams.put("authType", authType);

        // "RESTAPIUserAuth" sends user name and password; every other auth type sends only the API
        // key.
        if (authType.equals("RESTAPIUserAuth")) {
            authParams.put("userName", userName);
            authParams.put("password", password);
        } else {
            authParams.put("apiKey", apiKey);
        }

        Map<String, Object> addnlProps = new HashMap();
        addnlProps.put("hostName", deviceName);
        addnlProps.put("credentialName", credname);
        
        String result = "Passed";
        String reason = "";
        // A down device is not contacted, and no alarm is raised for it; it is reported as
        // "Skipped".
        if(!DownDevices.getInstance().isDown(moName)){
            boolean testResult = RESTAPIUtil.getInstance().restAPITestCredential(connectionProps, authParams, addnlProps);

            // The same entity is used for the failure event and for the alert lookup on success,
            // so a later pass finds the alert raised by an earlier failure.
            String entity = "RESTAPI_CREDENTIAL_" + deviceName;

            if (!testResult) {
                result = "Failed";
                reason = "Failure";
            }
            
            if ("Enabled".equalsIgnoreCase(taskProps.getProperty("generateAlarm")) && (!testResult)) {
                String category = EventLogDBUtil.getInstance().getCategoryForDevice(deviceName);
                Properties evtPrp = new Properties();
                evtPrp.put("ALARMCODE", "RESTAPI_TEST_FAIL_" + deviceName);
                evtPrp.put("EVENTTYPE", "Credential-Test-Failed");
                evtPrp.put("displayName", deviceName);
                String msg = "Please verify the RESTAPI credentials";
                OpManagerServerUtil.generateEvent(deviceName, FailedCredentialUtil.severityForCredentialAlert, entity, category, msg, evtPrp);
            }

            
            else if ("Enabled".equalsIgnoreCase(taskProps.getProperty("generateAlarm")) && "Enabled".equalsIgnoreCase(taskProps.getProperty("rearm")) && testResult) {
                // Re-arm raises a severity 5 event only when an alert already exists for this
                // entity with a different severity; with no alert, nothing is generated.
                Alert alert = ScheduleTestCredentialUtil.getInstance().getAlert(entity);
                if ((alert != null) && (alert.getSeverity() != 5)) {
                    String category = EventLogDBUtil.getInstance().getCategoryForDevice(deviceName);
                    Properties evtPrp = new Properties();
                    evtPrp.put("ALARMCODE", "RESTAPI_TEST_PASS_" + deviceName);
                    evtPrp.put("EVENTTYPE", "Credential-Test-Passed");
                    evtPrp.put("displayName", deviceName);
                    String msg = "RESTAPI credential is valid";
                    OpManagerServerUtil.generateEvent(deviceName, 5, entity, category, msg, evtPrp);
                }
            }
        }else{
            result = "Skipped";
            reason = "Device is down";
        }
        // For the daily check profile the report is keyed by moName instead of deviceName.
        if(taskProps.get("profileId") != null && "_OpmDailyCredentialCheck".equals(String.valueOf(taskProps.get("profileId")))){
            deviceName = moName;
        }
        addToReporter(deviceName, displayName, model, result, reason);
    }
    
    private void invokeIPMITest(Properties ipmiProps , Properties taskProps ) throws Exception{
        String deviceName = ipmiProps.getProperty("deviceName");
        String displayName = ipmiProps.getProperty("displayName");
        String ipAddress = ipmiProps.getProperty("ipAddress");
        String credName = ipmiProps.getProperty("credName");
        String type = ipmiProps.getProperty("type");
        String moName = ipmiProps.getProperty("moName");
        
        String result = "Passed";
        String reason = "";
        if(!DownDevices.getInstance().isDown(moName)){
            // Compared case-insensitively against the IPMI type constant: a match selects one
            // vendor constant, anything else selects the other.
            String vendorName = type.equalsIgnoreCase(IPMIConstants.hp_ILO_TYPE)? IPMIConstants.hp_Vendor : IPMIConstants.dell_Vendor;
            String testMessage = new CredentialTest().testIPMIAPICredential(ipAddress, credName, vendorName);
            HardwareLogger.critical("IPMITester :: Credential : " + ipAddress + " | " + credName + " | " + vendorName + " - Test Message - " + testMessage);
            // Only a message equal to "success", ignoring case, counts as a pass; null or any
            // other text is a failure.
            boolean ipmiTestResult = "success".equalsIgnoreCase(testMessage);
            String entity = "IPMI_CREDENTIAL_" + deviceName;
            if(!ipmiTestResult){
                result = "Failed";
                reason = "Failure";
            }
            if ("Enabled".equalsIgnoreCase(taskProps.getProperty("generateAlarm")) && (!ipmiTestResult)) {
                String category = IPMIConstants.ipmi_CATEGORY;
                Properties evtPrp = new Properties();
                evtPrp.put("ALARMCODE", "IPMI_TEST_FAIL_" + deviceName);
                evtPrp.put("EVENTTYPE", "Credential-Test-Failed");
                evtPrp.put("displayName", deviceName);
                String msg = "Please verify the IPMI credentials";
                OpManagerServerUtil.generateEvent(deviceName, FailedCredentialUtil.severityForCredentialAlert, entity, category, msg, evtPrp);
            }
            else if ("Enabled".equalsIgnoreCase(taskProps.getProperty("generateAlarm")) && "Enabled".equalsIgnoreCase(taskProps.getProperty("rearm")) && ipmiTestResult) {
                Alert alert = ScheduleTestCredentialUtil.getInstance().getAlert(entity);
                if ((alert != null) && (alert.getSeverity() !=5)) {
                    String category = IPMIConstants.ipmi_CATEGORY;
                    Properties evtPrp = new Properties();
                    evtPrp.put("ALARMCODE", "IPMI_TEST_PASS_" + deviceName);
                    evtPrp.put("EVENTTYPE", "Credential-Test-Passed");
                    evtPrp.put("displayName", deviceName);   
                    String msg = "IPMI credential is valid";
                    OpManagerServerUtil.generateEvent(deviceName, 5, entity, category, msg, evtPrp);
                }
            }
        }else{
            result = "Skipped";
            reason = "Device is down";
        }
        if(taskProps.get("profileId") != null && "_OpmDailyCredentialCheck".equals(String.valueOf(taskProps.get("profileId")))){
            deviceName = moName;
        }
        // The reported protocol is always "IPMI", whereas the generic path reports the model
        // value.
        addToReporter(deviceName, displayName, "IPMI", result, reason);
    }
    
    private void addToReporter(String deviceName , String displayName , String protocol , String resultStr , String reason){
        // When the reporter skips passed devices, only "Failed" and "Skipped" outcomes are
        // recorded.
        if(reporter.isSkipPassedDevices() && resultStr.equals("Passed")){
            return;
        }
        Properties resultProps = new Properties();
        resultProps.put("profileId",taskProps.get("profileId"));
        resultProps.setProperty("deviceName", deviceName);
        resultProps.setProperty("displayName", displayName);
        resultProps.setProperty("protocol", protocol);
        resultProps.setProperty("result", resultStr);
        resultProps.setProperty("reason", reason);
        // Stored as a Long with put, not setProperty, so getProperty on "time" returns null and
        // readers must use get.
        resultProps.put("time",System.currentTimeMillis());
        reporter.addResultProps(resultProps);
    }
    
}
