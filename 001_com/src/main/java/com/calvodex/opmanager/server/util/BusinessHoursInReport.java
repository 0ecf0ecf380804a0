/*
 * Stores named business-hour rules and turns a rule's day and hour windows into SQL conditions for
 * reports. Each rule is one BusinessRule row plus one BusinessRuleConfig row per day, whose
 * BUSINESSTIME holds a "start-end" hour range such as "9-18". The add, update and delete methods
 * write the tables and then mirror the result into ReportUtil.businessRule (ID to name) and
 * ReportUtil.businessHour (ID to a day-to-window map). Both caches are keyed by the rule ID as a
 * string and are written only after the database calls return. The two getBusinessConditionQuery
 * overloads read such a day map and emit MSSQL or PostgreSQL text, using day-number maps that
 * initializeDayMap fills on first use.
 */
package com.calvodex.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class BusinessHoursInReport
{
   
    /**
     * Maps a day name to its PostgreSQL EXTRACT(DOW) value, Sunday 0 to Saturday 6. Keys are
     * lower-case, so day names in rules must use the same case to find an index.
     */
    public static Map<String,String> dayMapPgsql = new HashMap<>();
    /**
     * Maps a day name to its MSSQL DATEPART(dw) value, Sunday 1 to Saturday 7, as filled by
     * initializeDayMap.
     */
    public static Map<String,String> dayMapMsSql = new HashMap<>();
    /**
     * End hour that means "to the end of the day". A window ending at this value gets no upper
     * bound, because an hour of day never reaches 24.
     */
    private static final int ENDHOUR =24;
    
    /**
    * Adds a new business rule
    * @param String businessRuleName
    * @param JSONObject timeSettings
    * @param String description
    * @return boolean
    */
  
   public static boolean addBusinessRule(String businessRuleName, JSONObject timeSettings,String description)  {
       // The rule row and all its day rows go into one DataObject and are written by a single
       // DataAccess.add call. Each day row copies RULEID from the rule row, which links the rows
       // inside that object. Any exception, including a non-string time value failing the cast, is
       // printed and gives false.
       try{
            /* create entry in BusinessRuleTable */
            DataObject businessRuleDO = (DataObject)DataAccess.constructDataObject();
            Row businessRuleRow = new Row("BusinessRule");
            businessRuleRow.set("RULENAME", businessRuleName);
            businessRuleRow.set("DESCRIPTION", description);
            businessRuleDO.addRow(businessRuleRow);
            
            Map<String, String> businessRuleConfig = new HashMap<>();
            
            /* Date & Time Settings */
            Iterator itr = timeSettings.keys();
            while(itr.hasNext()){
                String dayName = (String) itr.next();
                String time =  (String) timeSettings.get(dayName);
                
                Row businessRuleConfigRow = new Row("BusinessRuleConfig");
                businessRuleConfigRow.set("RULEID", businessRuleRow.get("RULEID"));
                businessRuleConfigRow.set("BUSINESSDAY", dayName);
                businessRuleConfigRow.set("BUSINESSTIME", time);
                businessRuleDO.addRow(businessRuleConfigRow);
                
                businessRuleConfig.put(dayName, time);
            }
            
            DataObject dObj  = DataAccess.add(businessRuleDO);
            
           // The rule ID for the caches is read from the DataObject that add returns. It is turned
           // into a string to match the keys used by updateBusinessRule and deleteBusinessRule.
           String ruleID = String.valueOf(dObj.getFirstValue("BusinessRule", "RULEID"));
            
           // The caches are filled only after the insert has returned, so an insert that throws
           // adds no cache entry.
           ReportUtil.businessRule.put(ruleID,businessRuleName);
           ReportUtil.businessHour.put(ruleID,businessRuleConfig);
       }
       catch(Exception ex){
           ex.printStackTrace();
           return false;
       }
       return true;
   }
   
    /**
    * Modifies an existing business rule
    * @param Long businessRuleID
    * @param String businessRuleName
    * @param JSONObject timeSettings
    * @param String description
    * @return boolean
    */ 
   public static boolean updateBusinessRule(Long businessRuleID, String businessRuleName, JSONObject timeSettings, String description){
       
          // The order is: rename the rule, delete every day row of the rule, then add the new set.
          // This way, days missing from timeSettings disappear instead of surviving from the old
          // rule.
          try{
               UpdateQuery updateQuery = new UpdateQueryImpl("BusinessRule");
               updateQuery.setUpdateColumn("RULENAME", businessRuleName);
               updateQuery.setUpdateColumn("DESCRIPTION", description);
                
               Criteria updateCriteria = new Criteria(new Column("BusinessRule","RULEID"), businessRuleID, 0);
               updateQuery.setCriteria(updateCriteria);
               DataAccess.update(updateQuery);
               

               /* delete existing business rule details from BusinessRuleConfig table */
               Criteria delCrit = new Criteria(new Column("BusinessRuleConfig","RULEID"), businessRuleID, 0);
               // The delete matches on BusinessRuleConfig.RULEID, so all day rows of this rule are
               // removed, whatever days they cover.
               DataAccess.delete(delCrit);
               
               DataObject businessRuleDO = DataAccess.constructDataObject();
               Map<String, String> businessRuleConfig = new HashMap<>();
               Iterator itr = timeSettings.keys();
                while(itr.hasNext()){
                    String dayName = (String) itr.next();
                    String time =  (String) timeSettings.get(dayName);

                    Row businessRuleConfigRow = new Row("BusinessRuleConfig");
                    businessRuleConfigRow.set("RULEID", businessRuleID);
                    businessRuleConfigRow.set("BUSINESSDAY", dayName);
                    businessRuleConfigRow.set("BUSINESSTIME", time);
                    businessRuleDO.addRow(businessRuleConfigRow);
                    
                    businessRuleConfig.put(dayName, time);
                }
                DataAccess.add(businessRuleDO);
                
                // The cache key is the ID as a string (for example, 5L becomes "5"), the same form
                // addBusinessRule stores. The cache entries for the ID are replaced, not merged.
                String ruleID = String.valueOf(businessRuleID);
                ReportUtil.businessRule.put(ruleID,businessRuleName);
                ReportUtil.businessHour.put(ruleID,businessRuleConfig);
          }
          catch(Exception ex){
            ex.printStackTrace();
            return false;
          }
       return true;
   }
   
   /**
    * Deletes existing business rule in database
    * @param String[] businessRuleID
    * @return boolean
    */
   public static boolean deleteBusinessRule(String[] businessRuleID){
            // IDs are handled one by one: each is parsed with Long.parseLong, deleted from
            // BusinessRule and dropped from both caches. A non-numeric ID throws and gives false,
            // after every ID before it has already been deleted.
            try{
                for(String businessId : businessRuleID){
                    Criteria delCrit = new Criteria(new Column("BusinessRule","RULEID"), Long.parseLong(businessId), 0);
                    DataAccess.delete(delCrit);
                    
                    ReportUtil.businessRule.remove(businessId);
                    ReportUtil.businessHour.remove(businessId);
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
                return false;
            }
       return true;
       
      }
   
      /**
        * Returns all the business rules persent in database
        * @return List
      */
      public static List listBusinessRules(){
          // Returns one Properties object per BusinessRule row, with keys ruleID, ruleName and
          // description; day windows are not included. On error, the list built so far is
          // returned.
          List toRet = new ArrayList();
          try{
             SelectQuery businessRuleQuery = new SelectQueryImpl(new Table ("BusinessRule")) ;
             businessRuleQuery.addSelectColumn(new Column("BusinessRule","*"));
             DataObject dObj = DataAccess.get(businessRuleQuery);
             
             Iterator it =  dObj.getRows("BusinessRule");
             while(it.hasNext()){
                 Row businessRuleRow = (Row) it.next();
                 Properties prop = new Properties();
                 String ruleID = String.valueOf(businessRuleRow.getOriginalValue("RULEID"));
                 String ruleName = (String)  businessRuleRow.getOriginalValue("RULENAME");
                 String description =  (String) businessRuleRow.getOriginalValue("DESCRIPTION");

                 prop.setProperty("ruleID", ruleID);
                 prop.setProperty("ruleName", ruleName);
                 prop.setProperty("description", description);
                 
                 toRet.add(prop);
             }
          }
          catch(Exception ex){
              ex.printStackTrace();
          }
          return toRet;
          
      }
    /**
     * Returns all the business rule details associated with the given business rule id
     * @param String businessRuleID
     * @return Map
    */
   public static Map getBusinessRuleDetails(String businessRuleID){
           // Returns ruleID, ruleName, description and timeSettings. timeSettings is a map from
           // day name to "start-end" window, built from the joined BusinessRuleConfig rows. A
           // non-numeric ID or any query error is printed, leaving the map empty or partly filled.
           Map toRet  = new HashMap();
           try{
             SelectQuery businessRuleQuery = new SelectQueryImpl(new Table ("BusinessRule")) ;
             businessRuleQuery.addSelectColumn(new Column("BusinessRule","*"));
             businessRuleQuery.addSelectColumn(new Column("BusinessRuleConfig","*"));
             // The join on RULEID brings the rule's day rows into the same DataObject, so one
             // query reads both tables.
             businessRuleQuery.addJoin(new Join("BusinessRule","BusinessRuleConfig", new String[] {"RULEID"}, new String[] {"RULEID"}, 1));
             businessRuleQuery.setCriteria(new Criteria(new Column("BusinessRule","RULEID"),Long.parseLong(businessRuleID),0));
             DataObject dObj = DataAccess.get(businessRuleQuery);
             
             Row businessRuleRow = dObj.getRow("BusinessRule");
             String ruleID = String.valueOf(businessRuleRow.getOriginalValue("RULEID"));
             String ruleName = (String)  businessRuleRow.getOriginalValue("RULENAME");
             String description =  (String) businessRuleRow.getOriginalValue("DESCRIPTION");
             toRet.put("ruleID", ruleID);
             toRet.put("ruleName", ruleName);
             toRet.put("description", description);
             
             
             Map<String, String> businessRuleConfig = new HashMap<>();
             Iterator it = dObj.getRows("BusinessRuleConfig");
             while(it.hasNext()){
                 Row businessRuleConfigRow = (Row) it.next();
                 businessRuleConfig.put((String) businessRuleConfigRow.getOriginalValue("BUSINESSDAY"), (String)businessRuleConfigRow.getOriginalValue("BUSINESSTIME"));
             }
             toRet.put("timeSettings", businessRuleConfig);
          }
          catch(Exception ex){
              ex.printStackTrace();
          }
           return toRet;
   }
   
    /**
    * Returns whether businessRuleName already present or not
    * @param String businessRuleName
    * @return boolean
    */
   public static boolean isBusinessRulePresent(String businessRuleName){
        // Looks up rules by RULENAME; any row found means the name is taken.
        try{
            SelectQuery nameQuery = new SelectQueryImpl(new Table("BusinessRule") );
            nameQuery.addSelectColumn(new Column("BusinessRule","*"));
            Criteria namecriteria = new Criteria(new Column("BusinessRule","RULENAME"), businessRuleName, 0,false);
            nameQuery.setCriteria(namecriteria);
            DataObject dObj = DataAccess.get(nameQuery);
            
            if(!dObj.isEmpty()){
                return true;
            }
            return false;
         }
       catch(Exception ex){
           ex.printStackTrace();
           // On error the method returns true, so a caller checking for a free name treats the
           // failure as the name being in use.
           return true;
       }
   }
   
   /**
       * Returns an SQL condition restricting the millisecond time field to the given business hours
       * @return String
    */
   public static String getBusinessConditionQuery(Map<String, String> businessHour, String timeField,boolean isMilliSecond) 
   {
       // The result begins with " AND (" so it can be appended to an existing WHERE clause. A null
       // or empty map gives "", so nothing is added. timeField must be an expression that holds
       // epoch milliseconds.
       StringBuilder queryStringBuilder = new StringBuilder("");
       try
       {
           // firstTime puts OR only between day terms, never before the first one.
           boolean firstTime = true;
           String dbName = PureServerUtils.getDatabaseName();

           // The day maps are filled lazily on the first call. Filling them again does no harm,
           // because put overwrites the same keys.
           if(dayMapMsSql.size() <= 0 || dayMapPgsql.size() <= 0)
           {
               initializeDayMap();
           }

           if(businessHour != null && businessHour.size() > 0)
           {
               queryStringBuilder.append(" AND (");
               // The database name picks the SQL dialect. Each window is split at its first '-',
               // so "9-18" gives startHour 9 and endHour 18.
               if(dbName.equalsIgnoreCase("MSSQL"))
               {   
                   for(Map.Entry<String,String> entry : businessHour.entrySet())
                   {
                       String timeWindow = entry.getValue();
                       // A window that is null, empty or has no '-' is skipped and adds no term.
                       if(timeWindow != null && !timeWindow.equals("") && timeWindow.indexOf("-") != -1)
                       {
                           int startHour = Integer.parseInt(timeWindow.substring(0,timeWindow.indexOf("-")));
                           int endHour   = Integer.parseInt(timeWindow.substring(timeWindow.indexOf("-")+1));
                           String dayIndex = dayMapMsSql.get(entry.getKey());                          
                           if(!firstTime){
                               queryStringBuilder.append(" OR ");
                           }
                           // Epoch milliseconds become a datetime by adding the seconds to
                           // 1970-01-01. The result is then shifted by the current local-minus-UTC
                           // difference, so day and hour are read in server local time. Each day
                           // term has the form (weekday = index AND hour >= start [AND hour <
                           // end]).
                           queryStringBuilder.append("(DATEPART(dw, (DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()),dateadd(ss, "+timeField+"/1000,'1970-01-01')))) ");
                           queryStringBuilder.append("=");
                           queryStringBuilder.append(dayIndex);
                           queryStringBuilder.append(" AND ");
                           queryStringBuilder.append("DATEPART(Hh,(DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()),dateadd(ss, "+timeField+"/1000,'1970-01-01')))) "  + " >= " +  startHour);
                           // A window ending at 24 drops the upper bound, so "0-24" covers the
                           // whole day.
                           if(endHour != ENDHOUR)
                           {
                               queryStringBuilder.append(" AND ");
                               queryStringBuilder.append("DATEPART(Hh,(DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()),dateadd(ss, "+timeField+"/1000,'1970-01-01')))) " + " < " + endHour);
                           }
                           queryStringBuilder.append(")");
                           firstTime =  false;
                       }
                   }
                   queryStringBuilder.append(")");
               }
               else if(dbName.equalsIgnoreCase("POSTGRESQL"))
               {
                   for(Map.Entry<String,String> entry : businessHour.entrySet())
                   {
                       String timeWindow = entry.getValue();
                       if(timeWindow != null && !timeWindow.equals("") && timeWindow.indexOf("-") != -1)
                       {
                           int startHour = Integer.parseInt(timeWindow.substring(0,timeWindow.indexOf("-")));
                           int endHour = Integer.parseInt(timeWindow.substring(timeWindow.indexOf("-")+1));

                           String dayIndex = dayMapPgsql.get(entry.getKey());
                           if(!firstTime)
                           {
                               queryStringBuilder.append(" OR ");
                           }
                           // to_timestamp gives a timestamp with time zone, so EXTRACT reads the
                           // day and hour in the session time zone. For example, {"monday":"9-18"}
                           // with field t gives " AND ((EXTRACT(DOW FROM  to_timestamp(t/1000)) =
                           // 1 AND EXTRACT(HOUR FROM  to_timestamp(t/1000)) >=9 AND EXTRACT(HOUR
                           // FROM  to_timestamp(t/1000)) <18))".
                           queryStringBuilder.append("(EXTRACT(DOW FROM  to_timestamp("+timeField+"/1000))");
                           queryStringBuilder.append(" = ");
                           queryStringBuilder.append(dayIndex);
                           queryStringBuilder.append(" AND ");

                           queryStringBuilder.append("EXTRACT(HOUR FROM  to_timestamp("+timeField+"/1000))" + " >=" + startHour);
                           if(endHour != ENDHOUR)
                           {
                               queryStringBuilder.append(" AND ");
                               queryStringBuilder.append("EXTRACT(HOUR FROM  to_timestamp("+timeField+"/1000))" + " <" + endHour);
                           }
                           queryStringBuilder.append(")");
                           firstTime =  false;
                       }
                   }                   
                    queryStringBuilder.append(")");
               }            
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
      // The built text is logged before it is returned, whether it is empty or not.
      OpManagerLogger.printLog(4,  "The queryString is::  "+queryStringBuilder.toString());
      return queryStringBuilder.toString();
   }
   
    /**
     * Returns an SQL condition restricting the timestamp field to the given business hours
     * @return String
     */
    public static String getBusinessConditionQuery(Map<String, String> businessHour, String timeField)
    {
        // Follows the same rules as the millisecond overload, except that timeField must already
        // be a date/time column, so no epoch conversion or time-zone shift is applied. The result
        // starts with "(" and has no leading AND, so the caller supplies its own connector.
        StringBuilder queryStringBuilder = new StringBuilder("");
       try
       {
           boolean firstTime = true;
           String dbName = PureServerUtils.getDatabaseName();
           if(dayMapMsSql.size() <= 0 || dayMapPgsql.size() <= 0)
           {
               initializeDayMap();
           }
           if(businessHour != null && businessHour.size() > 0)
           {
               queryStringBuilder.append("(");
               if(dbName.equalsIgnoreCase("MSSQL"))
               {   
                   for(Map.Entry<String,String> entry : businessHour.entrySet())
                   {
                       String timeWindow = entry.getValue();
                       if(timeWindow != null && !timeWindow.equals("") && timeWindow.indexOf("-") != -1)
                       {
                           int startHour = Integer.parseInt(timeWindow.substring(0,timeWindow.indexOf("-")));
                           int endHour   = Integer.parseInt(timeWindow.substring(timeWindow.indexOf("-")+1));
                           String dayIndex = dayMapMsSql.get(entry.getKey());                  
                           if(!firstTime)
                           {
                               queryStringBuilder.append(" OR ");
                           }
                           // For {"friday":"0-24"} and column c, the MSSQL branch gives
                           // "((DATEPART(dw,c) = 6 AND DATEPART(Hh,c )  >= 0))". The end hour of
                           // 24 leaves out the upper bound.
                           queryStringBuilder.append("(DATEPART(dw,");
                           queryStringBuilder.append(timeField);
                           queryStringBuilder.append(") = ");
                           queryStringBuilder.append(dayIndex);
                           queryStringBuilder.append(" AND ");
                           queryStringBuilder.append("DATEPART(Hh,"+timeField+" ) "  + " >= " +  startHour);
                           if(endHour != ENDHOUR)
                           {
                               queryStringBuilder.append(" AND ");
                               queryStringBuilder.append("DATEPART(Hh,"+timeField+" ) " + " < " + endHour);
                           }
                           queryStringBuilder.append(")");
                           firstTime =  false;
                       }
                   }
                   queryStringBuilder.append(")");
               }
               else if(dbName.equalsIgnoreCase("POSTGRESQL"))
               {
                   for(Map.Entry<String,String> entry : businessHour.entrySet())
                   {
                       String timeWindow = entry.getValue();
                       if(timeWindow != null && !timeWindow.equals("") && timeWindow.indexOf("-") != -1)
                       {
                           int startHour = Integer.parseInt(timeWindow.substring(0,timeWindow.indexOf("-")));
                           int endHour = Integer.parseInt(timeWindow.substring(timeWindow.indexOf("-")+1));

                           String dayIndex = dayMapPgsql.get(entry.getKey());
                           if(!firstTime)
                           {
                               queryStringBuilder.append(" OR ");
                           }
                           // PostgreSQL's EXTRACT(DOW) counts Sunday as 0, which is why this
                           // branch uses a separate day map from MSSQL.
                           queryStringBuilder.append("(EXTRACT(DOW FROM  ");
                           queryStringBuilder.append(timeField);
                           queryStringBuilder.append(") = ");
                           queryStringBuilder.append(dayIndex);
                           queryStringBuilder.append(" AND ");

                           queryStringBuilder.append("EXTRACT(HOUR FROM "+timeField+" ) " + " >= " + startHour);
                           if(endHour != ENDHOUR)
                           {
                               queryStringBuilder.append(" AND ");
                               queryStringBuilder.append("EXTRACT(HOUR FROM "+timeField+" ) " + " < " + endHour);
                           }
                           queryStringBuilder.append(")");
                           firstTime =  false;
                       }
                   }                  
                   queryStringBuilder.append(")");
               }            
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
      OpManagerLogger.printLog(4,  "The queryString is::  "+queryStringBuilder.toString());
      return queryStringBuilder.toString();
    }
    
    /**
     * Fills both day maps: the MSSQL numbering puts Sunday at 1 and the PostgreSQL numbering puts
     * it at 0. Calling this again rewrites the same values.
     */
    public static void initializeDayMap()
    {
        dayMapMsSql.put("monday","2");
        dayMapMsSql.put("tuesday","3");
        dayMapMsSql.put("wednesday","4");
        dayMapMsSql.put("thursday","5");
        dayMapMsSql.put("friday","6");
        dayMapMsSql.put("saturday","7");
        dayMapMsSql.put("sunday","1");
       
        dayMapPgsql.put("sunday","0");
        dayMapPgsql.put("monday","1");
        dayMapPgsql.put("tuesday","2");
        dayMapPgsql.put("wednesday","3");
        dayMapPgsql.put("thursday","4");
        dayMapPgsql.put("friday","5");
        dayMapPgsql.put("saturday","6");        
    }
}
