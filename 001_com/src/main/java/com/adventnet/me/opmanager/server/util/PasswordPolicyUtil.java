/*
 * Keeps the password and login-lockout policy of the "Custom_Profile" records in the AAA tables as
 * an in-memory map. The singleton fills the map from the database when it is first built. The map
 * passwordPolicies is the shared state: getPasswordPolicyFromDB fills it,
 * addOrUpdatePasswordPolicy writes the database and then replaces the map only when the rule and
 * account updates succeed, and isPasswordValid and getLoginAtemptedDetails read it. Reads go
 * through DataAccess select queries filtered on the NAME column, and writes go through
 * MickeyLiteUtil.getPersistence().
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordPolicyUtil {
    
    private static PasswordPolicyUtil singleton ;
    
    public static Logger logger = Logger.getLogger(PasswordPolicyUtil.class.getName());
    
    /**
     * Holds the keys minLength, maxLength, isComplexPwd, loginName_indepndt, preventReuseFor and
     * loginRestriction. It holds badAttempt and lockPeriod only while login restriction is on,
     * except after an update with restriction off, which stores -1 and 0 for them.
     * getPasswordPolicy returns this map itself.
     */
    public Map passwordPolicies =null;
    
    /**
     * Zero means not yet known. getPasswordPolicyFromDB and getCustomProfPasswordRuleID fill it
     * from the PASSWDRULE_ID column.
     */
    private long customProfileRuleID = 0;
    
    private PasswordPolicyUtil(){
        getPasswordPolicyFromDB();
    }
    
    public synchronized static PasswordPolicyUtil getInstance(){
        if ( singleton == null ){
            singleton = new PasswordPolicyUtil();
        }
        return singleton;
    }
    
    /**
     * Returns true only when both the rule row and the account profile row were saved. Exceptions
     * are logged and yield false. The profile rows are persisted before either of those saves, so
     * they can stay changed even when false is returned.
     */
    public boolean addOrUpdatePasswordPolicy(int minLength, int preventReuseFor,
				Boolean isComplexPwd, boolean loginRestrictionEnabled,String badAttemptt,String lockPeriodd,boolean loginName) {
			Boolean isUpdated = false;
		try {
			
                    
                        // These defaults are stored when login restriction is off. With
                        // restriction on, both strings must parse as integers, or the catch below
                        // returns false before anything is written.
                        int badAttempt=-1;
                        int lockPeriod=0;
                        
                        if(!loginRestrictionEnabled){
				// Turning restriction off first clears every bad-login count and reactivates every
				// password status, not only this profile's.
				unlockAccount();
                        }else {
                            badAttempt=Integer.parseInt(badAttemptt);
                            lockPeriod=Integer.parseInt(lockPeriodd);
                        }

			
			// The maximum length cannot be changed here: the value already in the map is written
			// back unchanged.
			int maxLength = ((Integer) passwordPolicies.get("maxLength"))
					.intValue();
			
			DataObject pwdRuleDO = getCustomPasswdRuleDO();
			
                        DataObject passwdProfileDO = getCustomAdminPasswdProfileDO();
                        DataObject accProfileDO = getCustomAccountProfileDO();
			
			Row pwdRuleRow = pwdRuleDO.getRow("AaaPasswordRule");
                        
			pwdRuleRow.set("MIN_LENGTH", new Integer(minLength));
			pwdRuleRow.set("MAX_LENGTH", new Integer(maxLength));
			pwdRuleRow.set("LOGINNAME_INDEPNDT", new Boolean(loginName));
			pwdRuleRow.set("REQ_MIXEDCASE", isComplexPwd);
			
			Row pwdProfileRow=null;
                        Iterator it = passwdProfileDO
					.getRows("AaaPasswordProfile"); //for both profile
                            while(it.hasNext()){
                             pwdProfileRow = (Row)it.next();
                              // The lock period is kept in the UPDATE_INTERVAL column of every
                              // fetched profile row. getPasswordPolicyFromDB reads it back from
                              // the Custom_Profile row.
                              pwdProfileRow.set("UPDATE_INTERVAL", new Integer(lockPeriod));
                              String profName = (String)pwdProfileRow.get("NAME");
                              if(profName.equals("Custom_Profile")){ //reuse limit is applied only to the custom profile
                              // A reuse limit of 0 is stored as -1, and getPasswordPolicyFromDB
                              // maps -1 back to 0, so 0 round-trips unchanged.
                              pwdProfileRow.set("NUMOF_OLDPASSWD", new Integer(preventReuseFor ==0?-1:preventReuseFor));
                              }
                             passwdProfileDO.updateRow(pwdProfileRow);
                            }

			MickeyLiteUtil.getPersistence().update(passwdProfileDO);
			
			Row accProfileRow = accProfileDO.getRow("AaaAccAdminProfile");
                        
                        
			accProfileRow.set("ALLOWED_BADLOGIN", new Integer(badAttempt));
			
			
                        // With the short-circuit, the account profile is saved only if the rule
                        // update succeeded.
                        isUpdated = updateDO(pwdRuleDO, pwdRuleRow)
					&& updateDO(accProfileDO, accProfileRow);
			if (isUpdated) {
				// A fresh map is built and assigned whole, so readers never see a half-updated
				// policy.
				passwordPolicies = new HashMap();	
				passwordPolicies.put("minLength", new Integer(minLength));
				passwordPolicies.put("maxLength", new Integer(maxLength));
				passwordPolicies.put("isComplexPwd", isComplexPwd);
				passwordPolicies.put("preventReuseFor", new Integer(preventReuseFor));
				passwordPolicies.put("loginRestriction", new Boolean(loginRestrictionEnabled));
				passwordPolicies.put("badAttempt", new Integer(badAttempt));
				passwordPolicies.put("lockPeriod", new Integer(lockPeriod));
				passwordPolicies.put("loginName_indepndt", new Boolean(loginName));
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception in addOrUpdatePasswordPolicy ",
					e);
		}
		return isUpdated;
	}

	/**
	 * Marks the row as updated in the DataObject, persists the whole object and reports success as
	 * a boolean instead of throwing.
	 */
	private boolean updateDO(DataObject dataObject,Row row) {
        boolean isUpdated =false;
        try{
        	dataObject.updateRow(row);
        MickeyLiteUtil.getPersistence().update(dataObject);
        isUpdated =true;
        }catch(Exception ex){
            isUpdated =false;
            logger.log(Level.SEVERE, "Exception in addOrUpdatePasswordPolicy",ex);
        }
        return isUpdated ;
    }
	
	/**
	 * Both updates have no criteria, so they apply to every row of their table. Failures are
	 * logged and not rethrown, despite the throws clause.
	 */
	private void unlockAccount() throws Exception {

		try {

			UpdateQuery uq = new UpdateQueryImpl("AaaAccBadLoginStatus");

			uq.setUpdateColumn("NUMOF_BADLOGIN", new Integer(0));

			MickeyLiteUtil.getPersistence().update(uq);

			UpdateQuery updateQuery = new UpdateQueryImpl("AaaPasswordStatus");
			updateQuery.setUpdateColumn("STATUS", "ACTIVE");
			updateQuery.setUpdateColumn("UPDATEDTIME",
					System.currentTimeMillis());

			MickeyLiteUtil.getPersistence().update(updateQuery);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in unlocking account ", e);
		}
	}
    
    /**
     * Returns the live map, so changes a caller makes to it affect validation here.
     */
    public Map getPasswordPolicy(){
        return passwordPolicies;
    }
    
    /**
     * Returns -1 when the password passes. It returns 5433 for a length outside
     * minLength..maxLength and 5440 for failed complexity when complexity is required. It returns
     * 5437 when login-name independence is on and the password equals the login name.
     */
    public int isPasswordValid( String loginame , String password ){
    	int minLength =  ( ( Integer ) passwordPolicies.get( "minLength" )).intValue();
        int maxLength =  ( ( Integer ) passwordPolicies.get( "maxLength" )).intValue();
        Boolean isComplexPwd = (Boolean) passwordPolicies.get("isComplexPwd");
        Boolean loginName_indepndt = (Boolean) passwordPolicies.get("loginName_indepndt");
        
        
        // Each lookahead demands at least one lowercase letter, one uppercase letter and one of
        // the listed symbols somewhere in the password.
        String complexPasswordRegex = isComplexPwd.booleanValue()?"(?=.*[a-z])(?=.*[A-Z])(?=.*[!~@#$%^&+=_*])":"";
        // With minLength 8, maxLength 20 and complexity off, the expression is "^(?=.{8,20}).*$".
        String expression ="^(?=.{"+minLength+","+maxLength+"})"+complexPasswordRegex+".*$";
        
        //check length and complexity is valid
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(password);
        if(!matcher.find()){
        	int pwdSize = password.length();
            // The length is tested before complexity, so a password that is both too short and too
            // simple gets 5433.
            if (pwdSize < minLength || pwdSize > maxLength){
                return 5433;
            }
            else if (isComplexPwd){
                return 5440;
            }
        }
        
        //check if login name and password is same.
        if (loginName_indepndt  && loginame.equals(password) ) {
            return 5437;
        }
        
        // Also reached when the pattern fails for neither the length nor the complexity reason
        // checked above.
        return -1;
        
    }
    
    /**
     * On any exception the map keeps whatever entries were put before the failure, and the error
     * is only logged.
     */
    private void getPasswordPolicyFromDB(){
        passwordPolicies = new HashMap();
        try{
            DataObject policyDO = getCustomPasswdRuleDO();
            DataObject passwdProfileDO = getCustomPasswdProfileDO();
            DataObject accProfileDO = getCustomAccountProfileDO();
            int badAttempt   	= -1;
            int lockperiod = 0;
            
            Row pwdRuleRow = policyDO.getRow("AaaPasswordRule");
            passwordPolicies.put("minLength",  pwdRuleRow.get("MIN_LENGTH"));
            passwordPolicies.put("maxLength", pwdRuleRow.get("MAX_LENGTH"));
            passwordPolicies.put("isComplexPwd",pwdRuleRow.get("REQ_MIXEDCASE"));
            passwordPolicies.put("loginName_indepndt", (Boolean) pwdRuleRow.get("LOGINNAME_INDEPNDT"));
            
            customProfileRuleID = ((Long) pwdRuleRow.get("PASSWDRULE_ID")).longValue();
           
            Row accProfileRow = accProfileDO.getRow("AaaAccAdminProfile");
            badAttempt = ((Integer) accProfileRow.get("ALLOWED_BADLOGIN")).intValue();
          
            Row pwdProfileRow = passwdProfileDO.getRow("AaaPasswordProfile");
            int prevFor = ((Integer) pwdProfileRow.get("NUMOF_OLDPASSWD")).intValue();
            // The stored -1 is exposed as 0, matching how addOrUpdatePasswordPolicy writes a limit
            // of 0.
            passwordPolicies.put("preventReuseFor",prevFor ==-1?0:prevFor);         
            
            lockperiod = ((Integer) pwdProfileRow.get("UPDATE_INTERVAL")).intValue();
        
            // Restriction counts as on only when both values are positive. For example, 5 bad
            // attempts with a 0 lock period reads as off, and then badAttempt and lockPeriod are
            // not put in the map.
            if ( badAttempt > 0 && lockperiod > 0 ){
                passwordPolicies.put("loginRestriction",Boolean.TRUE);
                passwordPolicies.put("badAttempt", badAttempt);
                passwordPolicies.put("lockPeriod",  lockperiod);
            }
            else{
                passwordPolicies.put("loginRestriction",Boolean.FALSE);
            }
                
            
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while fetching password policy details from DB ",e);
            e.printStackTrace();
        }
    }
    
    /**
     * Each of these query helpers selects all columns of one table for the rows named
     * "Custom_Profile". Callers read the first matching row with getRow.
     */
    private DataObject getCustomPasswdRuleDO()throws DataAccessException{
        
        SelectQuery passwordRuleSq = new SelectQueryImpl( Table.getTable("AaaPasswordRule"));
        passwordRuleSq.addSelectColumn(new Column("AaaPasswordRule","*"));
        Criteria passRuleCrit = new Criteria (new Column("AaaPasswordRule","NAME"),"Custom_Profile",0);
        passwordRuleSq.setCriteria(passRuleCrit);
        
        return DataAccess.get(passwordRuleSq);
        
    }
    
    private DataObject getCustomPasswdProfileDO()throws DataAccessException{
        
        SelectQuery passwordProfileSq = new SelectQueryImpl( Table.getTable("AaaPasswordProfile"));
        passwordProfileSq.addSelectColumn(new Column("AaaPasswordProfile","*"));
        Criteria passProfileCrit = new Criteria (new Column("AaaPasswordProfile", "NAME"),"Custom_Profile",0);
        
        passwordProfileSq.setCriteria(passProfileCrit);
        
        return DataAccess.get(passwordProfileSq);
        
    }
    
    private DataObject getCustomAdminPasswdProfileDO()throws DataAccessException{
        
        SelectQuery passwordProfileSq = new SelectQueryImpl( Table.getTable("AaaPasswordProfile"));
        passwordProfileSq.addSelectColumn(new Column("AaaPasswordProfile","*"));
        // Unlike the other helpers, this one fetches the profile rows named "Custom_Profile" and
        // "Profile 2", so addOrUpdatePasswordPolicy updates both.
        Criteria passProfileCrit = new Criteria (new Column("AaaPasswordProfile", "NAME"),new String[]{"Custom_Profile","Profile 2"},8);
        
        passwordProfileSq.setCriteria(passProfileCrit);
        
        return DataAccess.get(passwordProfileSq);
        
    }
    
    
    private DataObject getCustomAccountProfileDO()throws DataAccessException{
        
        SelectQuery accProfileSq = new SelectQueryImpl( Table.getTable("AaaAccAdminProfile"));
        accProfileSq.addSelectColumn( new Column("AaaAccAdminProfile","*"));
        Criteria accCriteria = new Criteria ( new Column("AaaAccAdminProfile","NAME"),"Custom_Profile",0);
        accProfileSq.setCriteria(accCriteria);
        return DataAccess.get(accProfileSq);
    }
    
    /**
     * Queries only while the cached id is 0. If no Custom_Profile rule exists, it keeps returning
     * 0 and queries again on every call.
     */
    public long getCustomProfPasswordRuleID() throws DataAccessException{
        if ( customProfileRuleID == 0 ){
            DataObject obj =  DataAccess.get("AaaPasswordRule", new Criteria( new Column( "AaaPasswordRule","NAME"), "Custom_Profile", 0));
            if (!obj.isEmpty()){
                Row row = obj.getRow("AaaPasswordRule");
                customProfileRuleID = ( (Long)row.get("PASSWDRULE_ID")).longValue();
            }
            
        }
        return customProfileRuleID;
        
    }
    
    public Map getLoginAtemptedDetails(String userName){
    	// Returns null at once when login restriction is off, so badAttempt and lockPeriod are
    	// read below only while restriction is on.
    	if(!((Boolean) passwordPolicies.get("loginRestriction")).booleanValue())
    		return null;
        
        Map accLockOutDetails = null;
        try {
            SelectQuery sq = new SelectQueryImpl (new Table  ( "AAALOGIN"));
            sq.addSelectColumn(new Column ("AAALOGIN","LOGIN_ID"));
            sq.addSelectColumn(new Column ("AAAACCOUNT","LOGIN_ID"));
            sq.addSelectColumn(new Column ("AAAACCOUNT","ACCOUNT_ID"));
            sq.addSelectColumn(new Column ("AAAACCPASSWORD","*"));
            sq.addSelectColumn(new Column ("AAAPASSWORD","PASSWORD_ID"));
            sq.addSelectColumn(new Column ("AAAPASSWORDSTATUS","*"));
            sq.addSelectColumn(new Column ("AAAACCBADLOGINSTATUS","*"));
            sq.addJoin(new Join ( "AAALOGIN","AAAACCOUNT",new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},2));
            sq.addJoin(new Join ( "AAAACCOUNT","AAAACCBADLOGINSTATUS",new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"},1));
            sq.addJoin(new Join ( "AAAACCOUNT","AAAACCPASSWORD",new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"},2));
            sq.addJoin(new Join ( "AAAACCPASSWORD","AAAPASSWORD",new String[]{"PASSWORD_ID"},new String[]{"PASSWORD_ID"},2));
            sq.addJoin(new Join ( "AAAPASSWORD","AAAPASSWORDSTATUS",new String[]{"PASSWORD_ID"},new String[]{"PASSWORD_ID"},2));
            
            // The login name is combined with a condition on NUMOF_BADLOGIN and on the password
            // status column. The map comes back null when no row matches or when the query throws.
            Criteria crit = new Criteria(new Column( "AAALOGIN","NAME"),userName,0)
            .and(new Criteria (new Column("AAAACCBADLOGINSTATUS","NUMOF_BADLOGIN"),new Integer(1),0));
            
            Criteria crit1 = new Criteria(new Column ("AAAPASSWORDSTATUS","STATUS"), new String[]{"ACTIVE","NEW","BADLOGIN"},8);
            
            sq.setCriteria( crit.and(crit1));
            DataObject dObj = DataAccess.get(sq);
            if (!dObj.isEmpty()){
            	accLockOutDetails = new HashMap();
                int allowedBadAttempt = ((Integer)passwordPolicies.get("badAttempt")).intValue();
                // The number of bad-login status rows fetched is used as the attempt count. With
                // badAttempt 5 and one row, safeLoginAttemptCount is 4.
                int attemptedBadLogins = dObj.size("AAAACCBADLOGINSTATUS");
                Row pwdStatusRow = dObj.getRow("AAAPASSWORDSTATUS");
                String status = (String)pwdStatusRow.get("STATUS");
                // An ACTIVE status yields only safeLoginAttemptCount, BADLOGIN yields only
                // timeLeft, and NEW leaves the returned map empty.
                if ( status.equals("ACTIVE") ){
                	accLockOutDetails.put("safeLoginAttemptCount", allowedBadAttempt-attemptedBadLogins);
                }
                else if ( status.equals("BADLOGIN") ){
                    int lockPeriod = ((Integer)passwordPolicies.get("lockPeriod")).intValue();
                    // Milliseconds left in the lock, measured from the status row's UPDATEDTIME.
                    // With a 30-minute lock set 10 minutes ago, 1,800,000 - 600,000 = 1,200,000
                    // ms.
                    long timeLeft = (long) ( lockPeriod*60*1000L-( System.currentTimeMillis() - ((Long)pwdStatusRow.get("UPDATEDTIME")).longValue()));
                    
                    // An expired lock would give zero or a negative value, so the result is
                    // floored at one second.
                    timeLeft = timeLeft < 1000 ?1000:timeLeft;
                    accLockOutDetails.put("timeLeft",timeLeft);
                }
            }
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while fetching account lockout details from DB ",e);
            e.printStackTrace();
        }
        
        return accLockOutDetails;
    }
}
