package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorUtil;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.process.ProcessThresholdEventGenerator;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.flow.util.NetFlowExtendedUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.SendEmail;
import com.adventnet.nms.eventdb.SendEmailNotification;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NotificationHandler {

    private LogUser notificationLog = LogMgr.getLogUser("NOTIFLOGS");
    CriteriaUtil util;

    CriteriaDBUtil dbUtil;

    private ThreadPoolExecutor scheduler;
    private ScheduledThreadPoolExecutor nfaDelayScheduler;
    private boolean isMultiThreadingEnabled = false;
    /**
     * Always returns the same alert it was given, whether the mail was sent, queued or delayed.
     */
    public Alert handleSendEmailAction(SendEmail mailAction, Alert alert) {
        Properties rebrandProps =   RebrandingUtil.getInstance().getRebrandProps();
        Properties mailProps = new Properties();
        String fromEMailId = mailAction.getProperties().getProperty("fromAddress");
        if (fromEMailId == null || fromEMailId.trim().equals("")) {
            fromEMailId = rebrandProps.getProperty("notificationMailId");
            mailProps.setProperty("fromAddress", fromEMailId);
        }
        mailAction.setProperties(mailProps);
        // Only the exact string "true" turns on the single mail server retry.
        if("true".equals(System.getProperty("mailserver.retry.once"))){
        	mailAction.setRetryMailConnection(true);
        }
        String alarmCode = (String) alert.getProperties().get("ALARMCODE");
        boolean isNFAAlert = NetFlowExtendedUtil.getInstance().isAlarmFromNFA(alarmCode);
        if(isNFAAlert && NetFlowExtendedUtil.getInstance().getEmailAttachmentForNFAAlert(alert.getProperties(),true) != null){
            // NFA alerts that have an email attachment are sent on the delay scheduler after
            // 60*3*1000 = 180000 ms, which is three minutes. Everything else is sent at once.
            nfaDelayScheduler.schedule(new SendEmailNotification(alert, mailAction), 60*3*1000, TimeUnit.MILLISECONDS);
            //Notification delayed.
            notificationLog.log("handleSendEmailAction :: Notification for "+alert.getSource()+" entity :"+alert.getEntity()+" added into NFA delay thread",1);
        }else{
            // With multithreading on, the mail goes to the pool and this method returns before it
            // is sent. Otherwise runAction sends it on the caller's thread and blocks until done.
            if(isMultiThreadingEnabled){
              scheduler.submit(new SendEmailNotification(alert, mailAction));
            }else{
              mailAction.runAction(alert);
            }
        }
        return alert;
    }

    /**
     * DOWN codes always qualify. UP codes qualify only when clearFlag is set. ADSERVICE must be
     * present in critProp because equals is called on it. "all" matches every code, and any other
     * value defers to the rule check.
     */
    private boolean checkADService(String ac, Properties critProp, boolean clearFlag, String criteriaId) {
        boolean flag = false;
        if (ac.startsWith("AD_SERVICE_DOWN") || (ac.startsWith("AD_SERVICE_UP") && clearFlag)) {
            if (critProp.getProperty("ADSERVICE").equals("all")) {
                flag = true;
            } else if (CriteriaUtil.getInstance().checkRuleAndNotify("ADSERVICE", ac, criteriaId)) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * This follows the same rules as checkADService, using the ADMONITOR property.
     */
    private boolean checkADThrehold(String ac, Properties critProp, boolean clearFlag, String criteriaId) {
        boolean flag = false;
        if (ac.startsWith("AD_THRESHOLD_DOWN") || (ac.startsWith("AD_THRESHOLD_UP") && clearFlag)) {
            if (critProp.getProperty("ADMONITOR").equals("all")) {
                flag = true;
            } else if (CriteriaUtil.getInstance().checkRuleAndNotify("ADMONITOR", ac, criteriaId)) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * "all" matches any Trap- code. "yes" matches when one of the trap names ruled for this
     * criteria is among the names taken from the alarm code. Any other value, or a code without
     * the Trap- prefix, gives false.
     */
    private boolean checkTrapCriteria(String ac, Long criteriaId, String selectedCriteriaStr) {
        boolean condition = false;
        if (ac.startsWith("Trap-") && selectedCriteriaStr.equals("all")) {
            return true;
        } else if (ac.startsWith("Trap-") && selectedCriteriaStr.equals("yes")) {
            String[] traps = dbUtil.getTrapNameList(dbUtil.getDataObject("TrapRuleList", "CRITERIAID", criteriaId));
            Vector v = util.getAlarmCodeAsVector(ac, "Trap-");
            String trapName = ac.substring(ac.indexOf("Trap-") + 5);
            for (int i = 0; i < traps.length; i++) {
                if (v.contains(traps[i])) {
                    condition = true;
                    break;
                }
            }
        }
        return condition;
    }

    
    /**
     * Reads MOBILENO from the first SMSSettings row and returns null when the table is empty.
     */
    public String getSMSMobileNo() throws DataAccessException {

        String mobileNo = null;
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("SMSSettings"));
        sqi.addSelectColumn(new Column("SMSSettings", "*"));
        DataObject smsDO = DataAccess.get(sqi);
        if (!smsDO.isEmpty()) {
            Row smsRow = smsDO.getFirstRow("SMSSettings");
            mobileNo = (String) smsRow.getOriginalValue("MOBILENO");
        }

        return mobileNo;
    }

    /**
     * A new map is built on every call. The keys are profile type names and the values are icon
     * paths.
     */
    public HashMap getProfileImagesMap() {
        HashMap profileImagesMap = new HashMap();
        profileImagesMap.put("EMailProfile", "/webclient/devices/images/email_icon.gif");
        profileImagesMap.put("SMSProfile", "/webclient/common/images/email2sms.gif");
        profileImagesMap.put("ModemSMSProfile", "/webclient/devices/images/sms_icon.gif");
        profileImagesMap.put("RunCommandProfile", "/webclient/devices/images/runcmd_icon.gif");
        profileImagesMap.put("RunProgramProfile", "/webclient/devices/images/runprog_icon.gif");
        profileImagesMap.put("LogTicket", "/webclient/devices/images/logaticket_icon.gif");
        profileImagesMap.put("WebAlarmProfile", "/webclient/devices/images/webalarm_icon.gif");
        profileImagesMap.put("TwitterProfile", "/webclient/devices/images/twitter_icon.gif");
        profileImagesMap.put("SYSLOGPROFILE", "/webclient/devices/images/syslog_icon.gif");
        profileImagesMap.put("TRAPPROFILE", "/webclient/devices/images/trap_icon.gif");
        return profileImagesMap;
    }

  /**
   * The two vectors are parallel, so index i in both refers to the same device. If the query
   * fails, the stack trace is printed and the vectors keep only the rows read so far, which may be
   * none.
   */
  public HashMap getProfileAssociatedDevices(String profileId){
  HashMap toRet = new HashMap();
  Vector devVec = new Vector();
  Vector dispVec = new Vector();
  // quotes are doubled so the id stays inside the SQL string literal
  String safeProfileId = (profileId == null) ? null : profileId.replace("'", "''");
  // A null profileId becomes the literal text 'null' in the query.
  String query = "SELECT ProfileAssociation.AGENT,ManagedObject.DISPLAYNAME FROM ProfileAssociation,ManagedObject WHERE ManagedObject.NAME=ProfileAssociation.AGENT AND PROFILEID='"+safeProfileId+"'";
  ResultSet rs = null;
  Statement stmt = null;
  try{
  stmt = ConnectionPool.getInstance().getConnection().createStatement();
  rs =  stmt.executeQuery(query);
  while(rs.next()){
  devVec.add(rs.getString(1));
  dispVec.add(rs.getString(2));
  }
  }catch(Exception ex){
  ex.printStackTrace();
  }finally{
      OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
  }
  toRet.put("devicesList",devVec);
  toRet.put("deviceDisplayList",dispVec);
  return toRet;
  }

/**
 * Returns text such as "value unit at time". It returns an empty string for missing input, for
 * pollid "null" or "-1", for server role 1, when no row is found, or on any exception.
 */
public String getLastPolledValue(String ac, String sEvntType, String pollid,String sEntity, String sSource) {
      OpManagerLogger.printLog(4, "** ac-"+ac+", et-"+sEvntType+",pollid-"+pollid+",entity-"+sEntity+",source-"+sSource);
      if (pollid == null || sEvntType == null || ac == null || "null".equalsIgnoreCase(pollid) || "-1".equals(pollid)|| NmsUtil.getServerRole() == 1) {
        return "";
      }
      String sTime = "", sRet = "", sQry = "", sUnit = "", sVal = ""; double lVal=0; ResultSet rs = null, rs2 = null;
      String valTable = null;
      Boolean avg_flag = false;
      Boolean performance_or_script_flag = false;
      int cnt = 0;
      try{
        // Parsing the pollid as a long rejects non-numeric ids, because the exception is caught
        // and an empty string is returned. It also normalises the id before it is put into the
        // SQL, so " 0042 " becomes "42".
        pollid = String.valueOf(Long.parseLong(pollid.trim()));
        // The flag is assigned inside the condition, before the ||, so it is always set. It stays
        // false for the file and folder branch, which reads its value differently below.
        if( (performance_or_script_flag = (sEvntType.equals("Threshold Down") || sEvntType.equals("Script Down") )) ||
                ( (ac.startsWith("FileMonitor") || ac.startsWith("FolderMonitor"))
                && (ac.contains("DOWN") && !(ac.contains("FileExist") || ac.contains("FileModified") || ac.contains("FolderExist") || ac.contains("FolderModified") || ac.contains("FileContains")))) ) {
                    valTable = ReportUtil.getInstance().getTodayRawTableName("");
                    sQry = "SELECT * FROM "+valTable+" where POLLID = "+pollid+" and ttime = (select max(TTIME) from "+valTable+" where POLLID = "+pollid+" )";
                    // For threshold and script alarms the entity text after the first underscore
                    // selects one instance, so "dev_C:" gives INSTANCE 'C:'. CPUUtilization alarms
                    // skip this filter, so every instance at the latest time is read. Quotes are
                    // doubled to keep the name inside the SQL literal.
                    if(performance_or_script_flag && sEntity.contains("_") && !ac.endsWith("CPUUtilization")){ //No I18N
                      String instance_name = sEntity.substring(sEntity.indexOf("_")+1);  //No I18N
                      sQry = sQry + " and INSTANCE = '" + instance_name.replace("'", "''") + "'";
                    }
                    OpManagerLogger.printLog(4,"Performance query is "+sQry);
                    rs = NmsUtil.relapi.query(sQry);
                    // For file and folder alarms, the first row whose INSTANCE appears in the
                    // alarm code is used. sRet is built here, so the shared formatting at the end
                    // is skipped.
                    if(!performance_or_script_flag){
                        while(rs.next()){
                            OpManagerLogger.printLog(4,"instance is "+rs.getString("INSTANCE"));
                            if(ac.contains(rs.getString("INSTANCE"))){
                               cnt++; sVal = rs.getString("VAL");
                               sTime = ReportUtil.getInstance().formatDefaultTime(new java.util.Date(Long.parseLong(rs.getString("TTIME"))));
                               sRet =  FileMonitorUtil.getInstance().conversionForDisplayFormat(Double.parseDouble(sVal),rs.getString("INSTANCE")) + " at " + sTime;
                               break;
                            }
                        }
                    }else{
                        // Values of all rows at the latest time are summed and later averaged. For
                        // 20 and 30 the result is 25, and avg_flag adds the average label.
                        while (rs.next()) {
                          cnt++;
                          lVal += Double.parseDouble(rs.getString("VAL"));
                          sTime = ReportUtil.getInstance().formatDefaultTime(new java.util.Date(Long.parseLong(rs.getString("TTIME"))));
                        }
                        if (cnt > 0) {
                          if (cnt > 1) {
                            avg_flag = true;
                          }
                          String unit_qry = "select YAXISTEXT, NUMERICTYPE from POLLEDDATA pd inner join GRAPHDETAILS gd on pd.POLICYNAME = gd.GRAPHNAME where pd.ID= "+pollid;
                          OpManagerLogger.printLog(4,"Unit query is "+unit_qry);
                          rs = NmsUtil.relapi.query(unit_qry);
                          // The unit comes from the graph details. Without a row it falls back to
                          // "%" for Packet_Loss alarms and "ms" for all others.
                          boolean unitRowFound = rs.next();
                          if(unitRowFound)
                          {
                            sUnit = rs.getString(1);  //No I18N
                          }
                          else if(ac.endsWith("Packet_Loss")){ //No I18N
                            sUnit = "%";  //No I18N
                          }
                          else{
                            sUnit = "ms";  //No I18N
                          }
                          // A NUMERICTYPE of 3 keeps decimals. Any other case truncates with the
                          // int cast, so 25.9 shows as 25.
                          if(unitRowFound && rs.getInt(2) == 3){
                              sVal = ReportUtil.getGraphDecimalFormat(lVal/cnt);
                          }
                          else{
                              sVal = String.valueOf((int) (lVal / cnt));
                          }

                        } else {
                          // This is reached only when cnt is 0. The final formatting is then
                          // skipped and an empty string is returned.
                          sVal = String.valueOf(lVal);
                        }
                    }
                }
                else if(sEvntType.startsWith("Process Monitor") && ac.contains("DOWN")) {  //No I18N
                    valTable = ProcessMonitorDBUtil.getInstance().getCurrentTable("ProcessStatistics");
                    sQry = "SELECT * FROM "+valTable+" where ID = "+pollid+"  and COLLECTIONTIME = (select max(COLLECTIONTIME) from "+valTable+" where ID = "+pollid+" ) order by COLLECTIONTIME desc";
                    OpManagerLogger.printLog(4, "process query is "+sQry);
                    rs = NmsUtil.relapi.query(sQry);
                    if(rs.next()){
                             cnt++;
                             if(ac.contains("CPU")){
                                 sVal = rs.getString("PCPU");
                                 sUnit = "%";
                             }
                             else if(ac.contains("MEM")){
                                 // With a "%" threshold unit the relative PMEM is shown. Otherwise
                                 // ABSPMEM is converted to the threshold unit. If no
                                 // ProcessMEMThreshold row exists, sVal stays empty, the
                                 // BigDecimal parse at the end throws, and the method returns an
                                 // empty string.
                                 Float pmem = rs.getFloat("PMEM");
                                 Float abspmem = rs.getFloat("ABSPMEM");
                                 String process_memtype_qry = "select THRESHOLDUNIT from ProcessMEMThreshold where ID = "+pollid;
                                 OpManagerLogger.printLog(4, "process query is "+process_memtype_qry);
                                 rs2 = NmsUtil.relapi.query(process_memtype_qry);
                                 if(rs2.next()) {
                                     sUnit = rs2.getString(1);
                                     sVal = ("%".equals(sUnit)?pmem.floatValue():ProcessThresholdEventGenerator.getInstance().convertToUnit(abspmem.floatValue(), sUnit))+"";
                                 }
                             }
                             else if(ac.contains("IC")){
                                 sVal = rs.getString("INSTANCECOUNT");
                             }
                             sTime = convertTimeStampFrom_YYMMDD_HHmmss_toDefaultFormat(rs.getString("COLLECTIONTIME"));
                             OpManagerLogger.printLog(4, "a - "+sVal+", strDate2 -"+sTime);
                     }
                 }else if(sEvntType.startsWith("IF_UTIL_DOWN")){ // NO I18N
                     valTable = IntfDataTableHandler.getInstance().getIfHCRaw();
                     sQry = "SELECT INOCTETS,OUTOCTETS,DELTATIME,COLLECTIONTIME FROM " + valTable + " where id = " + pollid +" and COLLECTIONTIME = (SELECT MAX(COLLECTIONTIME) FROM " + valTable + " where ID=" + pollid + ")";  // NO I18N
                     OpManagerLogger.printLog(4,"Interface query is " + sQry);  // NO I18N
                     rs = NmsUtil.relapi.query(sQry);
                     if(rs.next()){
                         cnt++;
                         IntfTemplatesDBUtil dbUtil = IntfTemplatesDBUtil.getInstance();
                         double inTraffic = dbUtil.calculateValueForTraffic(rs.getLong("INOCTETS"), rs.getLong("DELTATIME"));
                         // Both speeds stay 1 when no SnmpInterface row matches the pollid.
                         long inSpeed = 1;
                         long outSpeed = 1;
                         String sQry2 = "select si.IFSPEEDIN,si.IFSPEEDOUT,MOID from PolledData pd  inner join ManagedObject mo on pd.id = mo.moid inner join SnmpInterface si on mo.name = si.name and moid = " + pollid;
                         OpManagerLogger.printLog(4,"Interface sub query is " + sQry2);  // NO I18N
                         rs2 = NmsUtil.relapi.query(sQry2);
                         if(rs2.next()){
                             inSpeed = rs2.getLong(1);
                             outSpeed = rs2.getLong(2);
                         }
                         double inUtil = dbUtil.calculatePercentForUtilisation(inTraffic, inSpeed);
                         double outTraffic = dbUtil.calculateValueForTraffic(rs.getLong("OUTOCTETS"), rs.getLong("DELTATIME"));
                         double outUtil = dbUtil.calculatePercentForUtilisation(outTraffic, outSpeed);
                         Object[] args = {OpManagerUtil.getInstance().formatIfSpeed(inTraffic),
                                 OpManagerServerUtil.roundOff(inUtil),
                                 OpManagerUtil.getInstance().formatIfSpeed(outTraffic),
                                 OpManagerServerUtil.roundOff(outUtil)
                         };
                         String tmp_str = MessageFormat.format(NmsUtil.GetString("webclient.alarm.interface.utilratemsgSubPart"),args);
                         sTime = convertTimeStampFrom_YYMMDD_HHmmss_toDefaultFormat(rs.getString("COLLECTIONTIME"));
                         // sRet is complete here, so the shared value formatting below is skipped.
                         sRet = tmp_str + " " + NmsUtil.GetString("webclient.admin.scheduledt.at") + " " + sTime;
                     }
                 }else if(sEvntType.startsWith("IF_ERROR_DOWN") || sEvntType.startsWith("IF_DISCARD_DOWN") ){ // NO I18N
                     String tmp_str1 = "", tmp_str2 = "";
                     if( sEvntType.startsWith("IF_ERROR_DOWN")){
                         tmp_str1 = "INERRORS+OUTERRORS";
                         // The small constant added to the denominator keeps it above zero when
                         // every counter is zero. For 5 errors out of 1000 packets,
                         // round(500/1000.001, 2) gives 0.5.
                         tmp_str2 = "0.001";
                     }else{
                         tmp_str1 = "INDISCARDS+OUTDISCARDS";
                         tmp_str2 = "0.01";
                     }
                     valTable = IntfDataTableHandler.getInstance().getIfHCRaw();
                     sQry = "SELECT COLLECTIONTIME, round((("+tmp_str1+")*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+HCINMCAST+HCOUTMCAST+HCINBCAST+HCOUTBCAST+"+tmp_str2+"),2) as value FROM " + valTable + " where id = " + pollid +" and COLLECTIONTIME = (SELECT MAX(COLLECTIONTIME) FROM " + valTable + " where ID=" + pollid + ")";  // NO I18N
                     OpManagerLogger.printLog(4,"interface error/discard rate query is " + sQry);  // NO I18N
                     rs = NmsUtil.relapi.query(sQry);
                     if(rs.next()){
                         cnt++;
                         sVal = rs.getString("value");
                         sUnit = "%";
                         sTime = convertTimeStampFrom_YYMMDD_HHmmss_toDefaultFormat(rs.getString("COLLECTIONTIME"));
                         OpManagerLogger.printLog(4, "val - "+sVal+", date - "+sTime);
                     }
                 }else {
                     OpManagerLogger.printLog(4, "******************Input did not match any poll finding criteria");
                }
                // Formatting happens only when a row was read and no branch has already built the
                // text.
                if (cnt > 0 && "".equals(sRet)) {
                    sVal = formatValue((new BigDecimal(sVal))).toString();
                    sRet = sRet + sVal + ("".equals(sUnit) ? "" : (" " + sUnit)) + (avg_flag ?(" (" + NmsUtil.GetString("ipsla.reports.avg") + ")"):"") + " " + NmsUtil.GetString("webclient.admin.scheduledt.at") + " " + sTime;
                }
        }
      catch (Exception e) {
        e.printStackTrace();
      } finally {
        // Each result set is closed in its own try, so a failure closing one still lets the other
        // close.
        if (rs != null) {
          try {
            rs.close();
          } catch(Exception e){
              //Catching this exception to make sure that the other statement is also closed irrespective of exception here
          }
        }
        if (rs2 != null) {
          try {
            rs2.close();
          } catch(Exception e){
              //Catching this exception just to continue with the execution
          }
        }
      }
      OpManagerLogger.printLog(4, "**last poll value is "+sRet);
      return sRet;
    }
}
