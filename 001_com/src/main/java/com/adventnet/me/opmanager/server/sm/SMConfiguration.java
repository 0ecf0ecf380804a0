/*
 * Holds the settings and latest reading of one named self-monitor, and turns them into an LED
 * status line and an alert message. The constructor picks defaults from the monitor name: LED
 * flag, notify interval, admin-only flag, and a not-configured state when a required device group
 * is absent. Collectors then feed in the value, the data map and the severity through the setters.
 * Both message builders read that shared state, so they reflect whatever was last set. For the CPU
 * and disk monitors, the first value also restores the stored severity and may push a notification
 * through SelfMonitoringUtil.
 */
package com.adventnet.me.opmanager.server.sm;

import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;

import java.text.MessageFormat;
import java.util.Map;

public class SMConfiguration {

    /**
     * Every branch of the two message builders is chosen by an exact or substring match on
     * monitorName, so renaming a monitor changes its behaviour.
     */
    private Long monitorID;
    private String monitorName;
    private boolean isEnabled;
    private boolean isShowNotification;
    private boolean isSendEmail;    
    private boolean isLEDMonitor=false;
    private int severity;
    /**
     * Defaults to 3600; the constructor lowers it to 300 only for the four Java and PostgreSQL CPU
     * and memory monitors.
     */
    private int notifyInterval=3600;
    private Object value;
    private Long collectedTime;
    private Map data;
    /**
     * Stays null unless the constructor finds a missing device group or setModuleStatus is called.
     */
    private Integer moduleStatus;
    public static final Integer CONFIGURED = 0;
    public static final Integer NOTCONFIGURED = 1;
    private Long lastCollectedTime;
    private Long alertInterval;
    private boolean isAdminOnly = false;

    public SMConfiguration(Long monitorID, String monitorName){
        this.monitorID=monitorID;
        this.monitorName=monitorName;   
        // Every monitor starts at the clear severity, so no alert message is produced until a
        // severity is set or restored.
        this.severity=SeverityInfo.getInstance().getClear();
        OpManagerDBUtil dbUtil=OpManagerDBUtil.getInstance();
        // String.matches tests the whole name against the alternation, so "JavaCpuUtilization2"
        // would not match.
        if(monitorName.matches("JavaCpuUtilization|PgsqlCpuUtilization|JavaMemoryUtilization|PgsqlMemoryUtilization")){
           this.isLEDMonitor=true;
           this.notifyInterval=300;
        }
        else if(monitorName.equals("DataCollection")){
            this.isLEDMonitor=true;
        }else if(monitorName.equals("NFAFlowRate")){
            this.isLEDMonitor=true;
            // The NFA, FWA and NCM rate monitors are marked not configured with severity 7 when
            // their device group is unavailable; otherwise moduleStatus stays null.
            if(!dbUtil.isDeviceAvailable("NetFlow_Router")){
                this.moduleStatus=SMConfiguration.NOTCONFIGURED;
                this.severity = 7;
            }
        }else if(monitorName.equals("FWALogsRate")){
            this.isLEDMonitor=true;
            if(!dbUtil.isDeviceAvailable("Resources")){
                this.moduleStatus=SMConfiguration.NOTCONFIGURED;
                this.severity = 7;
            }
        }else if(monitorName.equals("NCMBackupRate")){
            this.isLEDMonitor=true;
            if(!dbUtil.isDeviceAvailable("NCMDevices")){
                this.moduleStatus=SMConfiguration.NOTCONFIGURED;
                this.severity = 7;
            }
        } else if(monitorName.contains("BCP") || monitorName.contains("VW") ) {
            severity = 4;
            this.isAdminOnly = true;
        }
    }

    public Long getMonitorID(){
        return this.monitorID;
    }
    
    public String getMonitorName(){
        return this.monitorName;
    }
    
    public Object getValue(){
        return this.value;
    }

    public Integer getModuleStatus(){
        return this.moduleStatus;
    }

    /**
     * Reads one entry of the data map set by setData, and returns null when no map has been set.
     */
    public Object getValue(String key){
        if(this.data != null){
            return this.data.get(key);
        }
        return null;
    }

    public Boolean isEnabled(){
        return this.isEnabled;
    }

    public Boolean isNotificationEnabled(){
        return this.isShowNotification;
    }

    public Boolean isSendEmailEnabled(){
        return this.isSendEmail;
    }

    public Integer getSeverity(){
        return this.severity;
    }
    
    public Boolean isLEDMonitor(){
        return this.isLEDMonitor;
    }
  
    public String getLEDStatusMsg(){
        SeverityInfo sevInfo=SeverityInfo.getInstance();
        // Only clear is shown as Normal; every other severity is shown as Critical.
        String sevStr= (severity == sevInfo.getClear())?"Normal":"Critical";
        // Monitors not named in the branches below keep this placeholder text.
        String ledStatusMsg="Testing ...";
        if(this.monitorName.equals("JavaCpuUtilization")){
            ledStatusMsg=(value==null)?"Java CPU : N/A":MessageFormat.format("Java CPU {0} : {1}%", sevStr, value);
        }else if(this.monitorName.equals("JavaMemoryUtilization")){
            ledStatusMsg=(value==null)?"Java Memory : N/A":MessageFormat.format("Java Memory {0} : {1}%", sevStr, value);
        }else if(this.monitorName.equals("PgsqlCpuUtilization")){
            ledStatusMsg=(value==null)?"PGSQL CPU : N/A":MessageFormat.format("PGSQL CPU {0} : {1}%", sevStr, value);
        }else if(this.monitorName.equals("PgsqlMemoryUtilization")){
            ledStatusMsg=(value==null)?"PGSQL Memory : N/A":MessageFormat.format("PGSQL Memory {0} : {1}%", sevStr, value);
        }else if(this.monitorName.equals("DataCollection")){
            // A not-configured status wins. Without a data map the rate is read live from
            // DataCollectionAudit; otherwise the stored avgPollsPerSec entry is used.
            if(this.moduleStatus==SMConfiguration.NOTCONFIGURED){
                ledStatusMsg="Poll Rate : "+"Not Configured";
            }else if(data==null){
                ledStatusMsg="Poll Rate : "+DataCollectionAudit.getInstance().getActualPollsPerSec()+" polls/sec";
            }else{
                StringBuilder sb=new StringBuilder();
                sb.append("Poll Rate : ");
                sb.append(data.get("avgPollsPerSec"));
                sb.append(" polls/sec");
                ledStatusMsg=sb.toString();
            }   
        }else if(this.monitorName.equals("NFAFlowRate")){
            if(this.moduleStatus==SMConfiguration.NOTCONFIGURED){
                ledStatusMsg="NFA Flow Rate : "+"Not Configured";
            }else{
                // A null value shows N/A, so a configured monitor that has not reported yet still
                // shows a line; e.g. a value of 12 gives "NFA Flow Rate : 12 flows/sec".
                ledStatusMsg="NFA Flow Rate : "+((value==null)?"N/A":value+" flows/sec");
            }
        }else if(this.monitorName.equals("FWALogsRate")){
            if(this.moduleStatus==SMConfiguration.NOTCONFIGURED){
                ledStatusMsg="FWA Logs Rate : "+"Not Configured";
            }else{
                ledStatusMsg="FWA Logs Rate : "+((value==null)?"N/A":value+" logs/sec");
            }
        }else if(this.monitorName.equals("NCMBackupRate")){
            if(this.moduleStatus==SMConfiguration.NOTCONFIGURED){
                ledStatusMsg="NCM Backup Rate : "+"Not Configured";
            }else{
                ledStatusMsg="NCM Backup Rate : "+((value==null)?"N/A":value+" backukps/hr");
            }
        }
       return ledStatusMsg;
    }
    
    public String getInstantNotificationMessage(){
        // Clear severity always yields an empty message. Unmatched monitors, and DataArchiving
        // without data, also return empty.
        if(this.severity == SeverityInfo.getInstance().getClear()){
            return "";
        }
        String productName=getProductName();
        String msg="";
        if(this.monitorName.equals("JavaCpuUtilization")){
            msg=MessageFormat.format(NmsUtil.GetString("webclient.sm.notification.cpuviolated"), productName+" Process", value);
        }else if(this.monitorName.equals("PgsqlCpuUtilization")){
            msg=MessageFormat.format(NmsUtil.GetString("webclient.sm.notification.cpuviolated"), productName+" DataBase", value);
        }else if(this.monitorName.equals("SystemCpuUtilization")){
            msg=MessageFormat.format(NmsUtil.GetString("webclient.sm.notification.systemcpuviolated"), productName, value);
        }else if(this.monitorName.equals("DiskSpaceMonitor")){
            // The value must be a Long, or the cast fails; 5120 becomes 5.0 and is shown as "5.0
            // GB".
            Double valueInGB=((Long)value).doubleValue()/1024;
            msg=MessageFormat.format(NmsUtil.GetString("webclient.sm.notification.diskspacenotenough"), productName, String.format("%.1f %s", valueInGB, "GB"));
        }else if(this.monitorName.equals("DataCollection")){
            // The report id is wrapped in single quotes before it is inserted into the message.
            msg=MessageFormat.format(NmsUtil.GetString("webclient.sm.notification.datacollectionfailedcritical"), "'"+SelfMonitoringUtil.getInstance().getDataCollectionReportId()+"'");
        }else if(this.monitorName.equals("DataArchiving")){
                if(this.data!=null){                
                // Both tableName and errorMsg must be present in the map, because toString is
                // called on each.
                String tableName=this.data.get("tableName").toString();
                String errorMsg=this.data.get("errorMsg").toString();
                msg=MessageFormat.format(NmsUtil.GetString("webclient.sm.notification.dataarchivingfailed"),tableName,errorMsg);
            }
        } else if(monitorName.contains("BCP")) {
            msg = NmsUtil.GetString("webclient.sm.notification.bcperror."+monitorName.toLowerCase());
        } else if(monitorName.contains("VW")) {
            msg = NmsUtil.GetString("webclient.sm.notification.vwerror."+monitorName.toLowerCase());
        }
        return msg;
    }
    
    private String getProductName(){
        // The flags are tested in order, and the first true one wins; OpManager is the fallback
        // when none is set.
        return NmsUtil.isNCM ? "NCM"
                : (NmsUtil.isNetFlow || NmsUtil.isNetFlowDE) ? "NetFlow Analyzer"
                : NmsUtil.isFWA ? "FireWall Analyzer"
                : NmsUtil.isOpUtils ? "OpUtils" : "OpManager";
    }
    
    public void setEnabled(boolean isEnabled){
        // DataCollection and DataArchiving are forced off unless the product is OPM or OPMPLUS and
        // the server role is not 1; the argument is ignored in that case.
        if(this.monitorName.matches("DataCollection|DataArchiving") && ((!NmsUtil.isOPM && !NmsUtil.isOPMPLUS) || NmsUtil.getServerRole()==1)){
            this.isEnabled = false;
        }else{
            this.isEnabled = isEnabled;        
        }        
    }

    public void setShowNotification(boolean isShowNotification){
        this.isShowNotification=isShowNotification;
    }

    public void setSendEmail(boolean isSendEmail){
        this.isSendEmail=isSendEmail;
    }

    public void setSeverity( Integer severity){
        this.severity=severity;
    }
    
    /**
     * Takes a new reading; for the CPU and disk monitors, the first reading also restores the last
     * severity and may push a notification.
     */
    public void setValue(Object val){
       // On the first value, restore the previous severity and re-notify if it was not clear
       if(this.value==null && this.monitorName.matches("SystemCpuUtilization|PgsqlCpuUtilization|JavaCpuUtilization|DiskSpaceMonitor")){
           // The value is stored before pushInstantNotification so that the pushed message uses
           // the new reading rather than null.
           this.value=val;
           SelfMonitoringUtil util=SelfMonitoringUtil.getInstance();
           // The restored severity replaces the current one. The check runs again whenever value
           // is null, so setting null and then a value repeats the restore.
           this.severity=util.getPreviousSeverity(this.monitorName);
           if(this.severity != SeverityInfo.getInstance().getClear()){
               util.pushInstantNotification(this);
           }           
       }
       this.value=val;
    }

    public void setData(Map hash){
        this.data=hash;
    }
    
    public void setCollectedTime(Long collectedTime){
        this.collectedTime=collectedTime;
    }

    public void setModuleStatus(Integer moduleStatus){
        // Severity follows the status: clear for CONFIGURED, and 7 for any other value, including
        // NOTCONFIGURED.
        this.moduleStatus = moduleStatus;
        if(moduleStatus == SMConfiguration.CONFIGURED){
            this.severity = SeverityInfo.getInstance().getClear();
        }else{
            this.severity = 7;
        }
    }

    /**
     * Returns 300 for the CPU and memory LED monitors and 3600 for all others, since no setter
     * changes it.
     */
    public Integer getNotifyInterval(){
        return this.notifyInterval;
    }

    /**
     * Only stored and returned here; callers decide what the time means.
     */
    public void setLastCollectedTime(Long lastCollectedTime){
        this.lastCollectedTime = lastCollectedTime;
    }

    public Long getLastCollectedTime(){
        return this.lastCollectedTime;
    }

    /**
     * Only stored and returned here, with no check on its value.
     */
    public void setAlertInterval(Long alertInterval){
        this.alertInterval = alertInterval;
    }

    public Long getAlertInterval(){
        return this.alertInterval;
    }
    
    /**
     * True only for names containing BCP or VW, as set by the constructor.
     */
    public boolean isAdminOnly() {
        return isAdminOnly;
    }
}
