/*
 * Provides a lazily created shared instance with cookie helpers for servlet requests, date and
 * millisecond conversion, and upserts of rows in DBPrepopulatedDetails keyed by MODULE_NAME. The
 * cookie methods decide whether to act by checking that the HTTP session holds a userId attribute,
 * unless the cookie name is in unauthenticatedCookie. A second group of static methods tracks the
 * super admin's default-password state through an IS_DEF_PWD_CHANGED row in AaaUserProperty.
 * isDefaultPWDChanged reads that row and may call getLastLoginTimeForUser, generateRandomPassword
 * and updateDefAdminPWDStatus. The three public static flags carry the outcome to other code and
 * are overwritten by these calls.
 */
package com.calvodex.opmanager.server.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.PasswordPolicyUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CommonUtil {
	/**
	 * Holds the single instance; getInstance is synchronized so that concurrent first calls still
	 * create only one.
	 */
	private static CommonUtil util = null;
	/**
	 * Cookie names that createCookie, eraseCookie and readSignInCookies handle without a signed-in
	 * session; the list is filled only in the constructor.
	 */
	private List<String> unauthenticatedCookie = null;
	/**
	 * Process-wide results of the default-password check. isDefaultPWDChanged and
	 * updateDefAdminPWDStatus set them, and both return the current isPWDChanged.
	 */
	public static boolean isPWDChanged = false;
	public static boolean isSuperAdminPWDChanged = false;
	public static boolean startPWDChangeScheduler=false;

	/**
	 * Builds the unauthenticated list; the last entry's name is read from the persistence
	 * configuration key rememberMeCookieName, so the configuration must be loaded before the first
	 * getInstance call.
	 */
	private CommonUtil() {
		unauthenticatedCookie = new ArrayList<>();
		unauthenticatedCookie.add("f2RedirectUrl");
		unauthenticatedCookie.add("CountryName");
		unauthenticatedCookie.add("signInAutomatically");
		unauthenticatedCookie.add("dynamicLang");
		unauthenticatedCookie.add("CountryCode");
		unauthenticatedCookie.add("region");
		// remember me cookie
		unauthenticatedCookie.add(PersistenceInitializer.getConfigurationValue("rememberMeCookieName")); 
	}

	public static synchronized CommonUtil getInstance() {
		if(util == null) {
			util = new CommonUtil();
		}
		return util;
	}

	/*
	 * Returns time in milliseconds of a given date(format: yyyy-MM-dd HH:mm:ss).
	 */
	public long timeInMilliseconds(String timeStr) {		 
		// SimpleDateFormat reads the text in the JVM default time zone, so the same string gives
		// different epoch millis on servers in different zones.
		Date date = null;
		try{
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //No I18N
			date = formatter.parse(timeStr); 			
		}
		catch(Exception ee) {
			ee.printStackTrace();
		}	
		return date.getTime();
	}

	/**
	 * Same as the one-argument form, but the pattern comes from the caller; an invalid pattern
	 * makes the SimpleDateFormat constructor throw, and the catch takes that too.
	 */
	public long timeInMilliseconds(String timeStr, String format) {		 
		Date date = null;
		try{
			DateFormat formatter = new SimpleDateFormat(format); //No I18N
			date = formatter.parse(timeStr); 			
		}
		catch(Exception ee) {
			ee.printStackTrace();
		}	
		return date.getTime();
	}

	/*
	 * Parses the milliseconds and converts it to a date
	 */	  
	public String millisecondsToDate(long milli) {
		// Output uses the default locale for the month name and the default time zone; the empty
		// string is returned only if formatting throws.
		Date date = new Date(milli);
		String fdate = "";
		try{
			DateFormat formatter = new SimpleDateFormat("dd MMMM yy, HH:mm a"); //No I18N
			fdate = formatter.format(date);
		}
		catch(Exception ee){
			ee.printStackTrace();
		}
		return fdate;
	}


	/*
	 * Returns true if "y" param is zero for all elements
	 */
	public boolean CheckIfZeroes(ArrayList al) {
		// Each element must be a Properties whose "y" value parses as a long. An empty list
		// returns true, and the loop stops at the first nonzero value.
		Iterator ir = al.iterator();
		boolean flag = true;
		while(ir.hasNext()) {
			Properties p = (Properties)ir.next();
			if(Long.parseLong(p.get("y").toString()) != (long)0){
				flag = false;
				break;
			}
		}
		return flag;
	}

	/** 
	 * This method will clear the cookies of a valid session, except the sign in, language, region
	 * and two factor authentication cookies.
	 * Use {@link CommonUtil#eraseCookie(HttpServletRequest, HttpServletResponse, String)}
	 * for cookies in the un authenticated cookie list, since this method will not remove anything
	 * if session is not valid.
	 * @param request
	 * @param response
	 */
	public void clearCookie(HttpServletRequest request, HttpServletResponse response) {

		// The browser drops a cookie only when the replacement has the same name and path, so each
		// kept cookie is re-sent with an empty value, max age 0 and path "/", matching
		// createCookie. Cookies starting with ITOM-TFA- are spared along with the sign-in,
		// language, country code and region ones.
		if(isValidSession(request)) {
			Cookie[] cookies = request.getCookies();
			if(cookies != null) {
				for(Cookie ck : cookies) {
					if(!ck.getName().equals("signInAutomatically") && //No I18N
							!ck.getName().equals("dynamicLang") && //No I18N
							!ck.getName().equals("CountryCode") && !ck.getName().equals("region") && //No I18N
							!ck.getName().startsWith("ITOM-TFA-")) { //No I18N
						ck.setValue("");
						ck.setMaxAge(0);
						ck.setPath("/"); //No I18N
						response.addCookie(ck);
					}
				}		
			}
		}	
	}

	/**
	 * deletes the given cookie
	 * @param request
	 * @param response
	 * @param name
	 */
	public void eraseCookie(HttpServletRequest request, HttpServletResponse response, String name) {
		// Names in unauthenticatedCookie are erased even without a session; any other name needs a
		// signed-in session. A max age of 0 tells the browser to delete the cookie.
		boolean isValidSession = false;
		if(unauthenticatedCookie.contains(name) ){
			isValidSession = true;
		}else{
			isValidSession = isValidSession(request);
		}
		if(isValidSession) {
			Cookie cookie = new Cookie(name, "");
			cookie.setMaxAge(0);
			response.addCookie(cookie);
		}
	}

	/**
	 * Creates a cookie from the cookieName, cookieValue and cookieExpiry request parameters
	 * @param request
	 * @param response
	 */
	public void createCookie(HttpServletRequest request, HttpServletResponse response) {
		// cookieExpiry is in days. If it is missing, the value is 0, which sets max age 0 and so
		// deletes the cookie. A non-numeric value throws NumberFormatException out of this method.
		String name = request.getParameter("cookieName"); //No I18N
		String value = request.getParameter("cookieValue"); //No I18N
		String exp = request.getParameter("cookieExpiry"); //No I18N
		int expiry = exp != null ? Integer.parseInt(exp) : 0;
		createCookie(request, response,  name, value,  expiry);
	}

	/**
	 * A null name returns without a cookie. The value is URL-encoded as UTF-8, which readCookie
	 * and readSignInCookies undo with URLDecoder.
	 */
	public void createCookie(HttpServletRequest request, HttpServletResponse response, String name, String value, int expiry) {
		if(name == null) {
			return;
		}
		boolean isValidSession = false;
		if(unauthenticatedCookie.contains(name) ){
			isValidSession = true;
		}else{
			isValidSession = isValidSession(request);
		}
		if(isValidSession) {
			try {
				Cookie cookie = new Cookie(name, URLEncoder.encode(value, "UTF-8")); //No I18N
				cookie.setPath("/"); //No I18N
				// secure flag only over https
				cookie.setSecure(request.getScheme().equals("https")); //No I18N
				// Days are converted to seconds: 2 days gives 2*24*60*60 = 172800. -1 is passed
				// through unchanged, and for the servlet API that means a cookie that lasts only
				// while the browser is open.
				expiry = expiry == -1 ? expiry : expiry*24*60*60; 
				// expiry is given in days, -1 is kept as it is
				cookie.setMaxAge(expiry); 
				// HttpOnly keeps the cookie out of reach of client-side scripts; the secure flag
				// set above follows the request scheme.
				cookie.setHttpOnly(true);
				response.addCookie(cookie);
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}


	/** 
	 * This method returns the cookie value for a valid session.
	 * Without a valid session only the language and region cookies are read.
	 * @param request
	 * @param name
	 * @return cookie value
	 */
	public String readCookie(HttpServletRequest request, String name) {
		try {
			// Without a session, only dynamicLang, CountryCode and region can be read. The method
			// returns null when the read is not allowed, the cookie is absent, or decoding throws.
			if(isValidSession(request) || name.equals("dynamicLang") || name.equals("CountryCode") || name.equals("region")) { //NO I18N
				Cookie[] cookies = request.getCookies();
				if(cookies != null) {
					for(Cookie ck : cookies) {
						if(name.equals(ck.getName())) {
							return URLDecoder.decode(ck.getValue(),"UTF-8"); //No I18N
						}
					}
				}	
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the cookies in the un authenticated cookie list; this method should not be used for reading 
	 * any other cookie
	 * @param request
	 * @return
	 */
	public Map readSignInCookies(HttpServletRequest request) {
		// Does no session check, which is why only names in unauthenticatedCookie are collected.
		// If a name appears twice in the request, the map keeps the last value. A decoding error
		// stops the loop and returns what was gathered so far.
		Map map = new HashMap();
		try {
			Cookie[] cookies = request.getCookies();
			if(cookies != null) {
				for(Cookie ck : cookies) {
					String name = ck.getName();
					if(unauthenticatedCookie.contains(name)) {
						map.put(name,URLDecoder.decode(ck.getValue(),"UTF-8")); //No I18N
					}
				}
			}	
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return map;
	}

	/**
	 * Clear the cookie saved in user's machine for automatic login
	 * @param response
	 */
	public void eraseSigninCookie(HttpServletResponse response) {
		//removing cookies
		for(String name : unauthenticatedCookie) {
			// Expires only the list entries that are not sign-in, language, country code or
			// region: f2RedirectUrl, CountryName and the remember-me cookie. No session check is
			// done.
			if(!name.equals("signInAutomatically") && //No I18N
					!name.equals("dynamicLang") &&  //No I18N
					!name.equals("CountryCode") && !name.equals("region")) { //No I18N
				Cookie cookie = new Cookie(name, ""); //No I18N
				cookie.setMaxAge(0);
				cookie.setPath("/"); //No I18N
				response.addCookie(cookie);
			}
		}
	}

	private boolean isValidSession(HttpServletRequest request) {
		// A request counts as signed in only when its session holds a non-null userId attribute.
		// getSession() with no argument creates a session when the request has none.
		HttpSession sess = request.getSession();
		if(sess != null) {
			String userId = (String)sess.getAttribute("userId"); //No I18N
			if(userId == null) {
				return false;
			}
			return true;
		}
		return false;
	}


	/**
	 * Upsert: if a row matches moduleName, its ISPREPOPULATED is overwritten; otherwise a new row
	 * with moduleName is added to the same DataObject. Both cases are persisted through
	 * DataAccess.update. Errors are printed and swallowed.
	 */
	public void updatePrePopulatePropValue(String moduleName, String value){
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("DBPrepopulatedDetails"));
			sq.addSelectColumn(new Column("DBPrepopulatedDetails","*"));
			sq.setCriteria(new Criteria(new Column("DBPrepopulatedDetails", "MODULE_NAME"), moduleName, QueryConstants.EQUAL));
			DataObject dObj = DataAccess.get(sq);
			if (!dObj.isEmpty()){
				Row r = dObj.getRow("DBPrepopulatedDetails");
				r.set("ISPREPOPULATED", value);
				dObj.updateRow(r);
			}else{
				Row row = new Row("DBPrepopulatedDetails");
				row.set("MODULE_NAME", moduleName);
				row.set("ISPREPOPULATED", value);
				dObj.addRow(row);
			}
			DataAccess.update(dObj);
		}catch(Exception e){
			e.printStackTrace();
		}	
	}

	public static void updateFreshStart(){
		
		// When the system property isDataPrePopulationStart is "true", freshStart is forced to
		// false and the database is not consulted.
		Boolean isPreBundle = "true".equals(System.getProperty("isDataPrePopulationStart")); //No I18N
		if(isPreBundle){
               NmsUtil.setFreshStart(false);
               return;
		}
		
		SelectQuery sq = new SelectQueryImpl(new Table("DBPrepopulatedDetails"));
		sq.addSelectColumn(new Column("DBPrepopulatedDetails","*"));
		sq.setCriteria(new Criteria(new Column("DBPrepopulatedDetails", "MODULE_NAME"), "isFreshStart", QueryConstants.EQUAL));
		try{
			DataObject dObj = DataAccess.get(sq);
			// A stored isFreshStart row decides the flag. When none exists, the run is treated as
			// a fresh start and a row holding "true" is inserted, so later starts read it instead
			// of inserting again.
			if (!dObj.isEmpty()){
				Row r = dObj.getRow("DBPrepopulatedDetails");
				NmsUtil.setFreshStart(Boolean.parseBoolean((String) r.get("ISPREPOPULATED")));
			}else{
				NmsUtil.setFreshStart(Boolean.valueOf(true));
				Row row = new Row("DBPrepopulatedDetails");
				row.set("MODULE_NAME", "isFreshStart");
				row.set("ISPREPOPULATED", "true");
				dObj.addRow(row);
				DataAccess.add(dObj);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Clear the (old) cookie saved in user's machine for automatic login
	 * @param response
	 */
	@Deprecated
	public void eraseOldSigninCookie(HttpServletResponse response) {
		// Expires four fixed legacy cookie names with path "/", whatever the session state.
		List<String> oldCookie = new ArrayList<String>();
		oldCookie.add("userNameForAutomaticSignin");
		oldCookie.add("domainNameForAutomaticSignin");
		oldCookie.add("encryptPassForAutomaticSignin");
		oldCookie.add("authrule_name");
		//removing cookies
		for(String name : oldCookie) {
			Cookie cookie = new Cookie(name, ""); //No I18N
			cookie.setMaxAge(0);
			cookie.setPath("/"); //No I18N
			response.addCookie(cookie);
		}
	}
	
	public static boolean isDefaultPWDChanged() {
		try {
			// Finds the super admin's IS_DEF_PWD_CHANGED property by joining AaaUser to
			// AaaUserProperty on USER_ID and matching FIRST_NAME to the super admin name.
			Criteria crit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), ITOMAAAUtil.getSuperAdminUserName(), QueryConstants.EQUAL);
			Criteria crit1 = new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "IS_DEF_PWD_CHANGED", QueryConstants.EQUAL);
			SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUserProperty", "*"));
			Join join = new Join("AaaUser", "AaaUserProperty", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN);
			sq.addJoin(join);
			sq.setCriteria(crit.and(crit1));
			DataObject obj = DataAccess.get(sq);
			if (!obj.isEmpty()) {
				Row r = obj.getFirstRow("AaaUserProperty");
				long userid = ((Long) r.get("USER_ID"));
				String propVal = (String) r.get("PROP_VALUE");
				// When the value is "false" for a new evaluation user with more than 23 remaining
				// evaluation days, the method returns at once with the scheduler flag set. It
				// returns true, or false if a specific environment variable equals "true".
				if (propVal.equals("false")) { //NO I18N
					if (LicenseUtil.getInstance().isEvaluationUserNew() && LicenseUtil.getRemainingEvalDays() > 23) {
						isPWDChanged = true;
						startPWDChangeScheduler = true;
						//Do not Apply Password Expiry for Opmanager Azure Instance
						if ((System.getenv("ITOMAzureInstance") != null) && (System.getenv("ITOMAzureInstance").equals("true"))) {
							isPWDChanged = false;
							startPWDChangeScheduler = true;
						}
						return isPWDChanged;
					}
				}
				// "true" means the password was already changed, so all three flags are set and no
				// scheduler is requested.
				if (propVal.equals("true")) {
					isSuperAdminPWDChanged = true;
					isPWDChanged = true;
					startPWDChangeScheduler = false;
				} else {
					// Otherwise the newest login time is checked. If it is older than seven days,
					// the password is replaced with a random one of the policy's minLength (8 when
					// unset). A halt marker file is then created and the stored property is set to
					// "true". A user with no sessions (-1) or a recent login keeps the password,
					// and the scheduler flag is set.
					long lastLoginTime = getLastLoginTimeForUser(userid);
					// 7*24*60*60*1000 = 604,800,000 ms, which is within int range before it is
					// widened to long.
					long seven_days = 7*24*60*60*1000;
					if (lastLoginTime != -1 && ( System.currentTimeMillis() - lastLoginTime) > seven_days) {
						Map passwordPolicy = PasswordPolicyUtil.getInstance().getPasswordPolicy();
						int passwordLength = passwordPolicy.get("minLength") == null ? 8 : (Integer) passwordPolicy.get("minLength");
						String pwd = generateRandomPassword(passwordLength);
						AuthUtil.changePassword(ITOMAAAUtil.getSuperAdminUserName(), "System", pwd);
						// marks that the default admin login is halted
						File loginHaltTmpFile = new File(FileConstants.ADMIN_ACC_LOGIN_HALT);
						if(!loginHaltTmpFile.exists()) {
							loginHaltTmpFile.createNewFile();
						}
						isPWDChanged = true;
						startPWDChangeScheduler = false;
						updateDefAdminPWDStatus("true");
					} else {
						isPWDChanged = false;
						startPWDChangeScheduler = true;
					}
				}
			} else {
				// With no property row, only the scheduler flag is set; isPWDChanged keeps
				// whatever value it had before.
				startPWDChangeScheduler = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns the static field, so after a caught exception the caller gets the value left by
		// earlier calls.
		return isPWDChanged;
	}

	/**
	 * If the property row exists, propVal is written to it, and the flags change only when propVal
	 * is "true". If the row is missing, a row holding "false" is inserted for the USER_ID found by
	 * FIRST_NAME, and isPWDChanged is set to true.
	 */
	public static boolean updateDefAdminPWDStatus(String propVal) {
		try {
			Criteria crit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), ITOMAAAUtil.getSuperAdminUserName(), QueryConstants.EQUAL);
			Criteria crit1 = new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "IS_DEF_PWD_CHANGED", QueryConstants.EQUAL);
			SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUserProperty", "*"));
			Join join = new Join("AaaUser", "AaaUserProperty", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN);
			sq.addJoin(join);
			sq.setCriteria(crit.and(crit1));
			DataObject obj = DataAccess.get(sq);
			if(!obj.isEmpty()) {
				Row r = obj.getFirstRow("AaaUserProperty");
				r.set("PROP_VALUE", propVal);

				if(propVal.equals("true")){
					isSuperAdminPWDChanged=true;
					isPWDChanged=true;
					startPWDChangeScheduler=false;
				}
				obj.updateRow(r);
				DataAccess.update(obj);
			} else {
				long userid = (Long)DataAccess.get("AaaUser", crit).getFirstRow("AaaUser").get("USER_ID");
				Row r = new Row("AaaUserProperty");
				r.set("USER_ID", userid);
				r.set("PROP_NAME", "IS_DEF_PWD_CHANGED");
				r.set("PROP_VALUE", "false");
				obj.addRow(r);
				DataAccess.add(obj);
				isPWDChanged = true;
				startPWDChangeScheduler = false;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return isPWDChanged;
	}

	/**
	 * Inserts IS_DEF_PWD_CHANGED = "false" for userid only when the super admin has no such row
	 * yet; an existing row is left untouched.
	 */
	public static void populateDefPWDStatus(long userid) {
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
			Join join = new Join("AaaUser", "AaaUserProperty", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN);
			sq.addJoin(join);
			sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUserProperty", "*"));
			Criteria cr = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), ITOMAAAUtil.getSuperAdminUserName(), QueryConstants.EQUAL);
			cr = cr.and(new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "IS_DEF_PWD_CHANGED", QueryConstants.EQUAL));
			sq.setCriteria(cr);
			DataObject obj = DataAccess.get(sq);
			if(obj.isEmpty()){
				Row r = new Row("AaaUserProperty");
				r.set("USER_ID", userid);
				r.set("PROP_NAME", "IS_DEF_PWD_CHANGED");
				r.set("PROP_VALUE", "false");
				obj.addRow(r);
				DataAccess.add(obj);
			}
		} catch(Exception e){
			e.printStackTrace();
		}

	}
	/**
	 * Joins AaaAccSession through AaaAccount and AaaLogin to AaaUser, sorts OPENTIME descending
	 * and limits the result to one row, giving the newest session open time. It returns -1 when
	 * the user has no session. If the query throws, it returns the current time, which
	 * isDefaultPWDChanged treats as a recent login.
	 */
	public static long getLastLoginTimeForUser(long userID){
		long lastLoginTime = System.currentTimeMillis();
		try{
			SelectQuery loginTimeQuery = new SelectQueryImpl(new Table("AaaAccSession")); 
			loginTimeQuery.addJoin(new Join("AaaAccSession","AaaAccount", new String[]{"ACCOUNT_ID"},new String[]{"ACCOUNT_ID"},Join.INNER_JOIN));
			loginTimeQuery.addJoin(new Join("AaaAccount","AaaLogin",new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"} , Join.INNER_JOIN));
			loginTimeQuery.addJoin(new Join("AaaLogin","AaaUser",new String[]{"USER_ID"},new String[]{"USER_ID"} , Join.INNER_JOIN));
			loginTimeQuery.addSortColumn(new SortColumn(new Column("AaaAccSession","OPENTIME"),false));//No I18N
			loginTimeQuery.addSelectColumn(new Column("AaaAccSession","*"));
			loginTimeQuery.addSelectColumn(new Column("AaaUser","*"));
			loginTimeQuery.setCriteria(new Criteria(new Column("AaaUser","USER_ID"),userID,QueryConstants.EQUAL));
			loginTimeQuery.setRange(new Range(1,1));

			DataObject loginTimeDO  = DataAccess.get(loginTimeQuery);
			if(loginTimeDO.isEmpty()){
				return -1;
			}
			Row accSessRow = loginTimeDO.getFirstRow("AaaAccSession");
			if(accSessRow  != null)
				lastLoginTime = (long) accSessRow.get("OPENTIME");
		}catch(Exception e){
			e.printStackTrace();
		}
		return lastLoginTime;
	}
	/**
	 * Each position picks a pool with nextBoolean: LOWERCASE, or UPPERCASE where about half the
	 * draws are swapped for a SPLCHAR symbol. Multiplying a pool's length by nextDouble and
	 * truncating gives an index in [0, length).
	 */
	public static String generateRandomPassword(int passwordLength){
		String UPPERCASE = "AZERTYUIOPMLKJHGFDSQWXCVBN";
		String LOWERCASE = "qwertyuiopzxcvbnmasdfghjkl1357924680";
		String SPLCHAR = "!~@#$%^&+=_*";
		boolean isSplCharPresent=false;
		boolean islowerPresent=false;

		SecureRandom random = new SecureRandom();

		boolean type_selector = false;

		StringBuffer password = new StringBuffer("");
		for (int i = 0; i < passwordLength; i++)
		{
			type_selector = random.nextBoolean();
			if(type_selector)
			{
				//choose a upper case character
				char c = UPPERCASE.charAt((int) (UPPERCASE.length() * random.nextDouble()));

				//50% probability for choosing a SPLCHAR
				if(random.nextDouble()>0.5)
				{
					c = SPLCHAR.charAt((int) (SPLCHAR.length() * random.nextDouble()));
					isSplCharPresent=true;
				}
				password.append(c);
			}
			else
			{
				password.append(LOWERCASE.charAt((int) (LOWERCASE.length() * random.nextDouble())));
				islowerPresent=true;
			}
		}
		String pwd=password.toString();
		// If no symbol was drawn, the character at randomIndex is replaced by one symbol.
		// String.replace(char, char) changes every occurrence of that character, not just one
		// position.
		int randomIndex=(int) (passwordLength*random.nextDouble());
		if(!isSplCharPresent)
		{
			char randomChar=pwd.charAt(randomIndex);
			pwd=pwd.replace(randomChar, SPLCHAR.charAt((int) (SPLCHAR.length() * random.nextDouble())));
		}
		if(!islowerPresent)
		{
			int randomIndex1=(int)(passwordLength*random.nextDouble());
			while(randomIndex1!=randomIndex)
			{
				randomIndex1=(int) (passwordLength * random.nextDouble());
			}
			// As above, replace swaps every occurrence of the chosen character for a single
			// LOWERCASE draw.
			pwd=pwd.replace(pwd.charAt(randomIndex1), LOWERCASE.charAt((int) (LOWERCASE.length() * random.nextDouble())));
		}
		return pwd;
	}
}
