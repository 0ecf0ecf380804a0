/*
 * Provides "trust this browser" support and a shared failure path for two-factor login
 * implementations. When a verified user ticks trustBrowser, setBrowserTrustCookie builds a hashed
 * token from the user's password salt and algorithm and stores it in TFATokenDetails with its
 * creation time. It then sends the token in an HttpOnly cookie whose name starts with ITOM-TFA-.
 * On a later login, checkBrowserTrust scans the request's cookies with that prefix and looks each
 * value up for the user within the cookieValidity window. retryTFA keeps the lock timeout in the
 * session and sends browser clients to the failure page.
 */
package com.adventnet.me.itom.framework.usermgmnt.tfa;

import com.adventnet.authentication.twofactor.TwoFactorAuth;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.net.URLEncoder;
import java.util.Calendar;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class ITOMTwoFactorAuth implements TwoFactorAuth, OTPOperation{
	
	public void setBrowserTrustCookie(HttpServletRequest request, HttpServletResponse response)
	{
		// Acts only when the trustBrowser checkbox arrives as "on"; any exception below is logged
		// and swallowed, so the login continues without a cookie.
		if (request.getParameter("trustBrowser") != null && request.getParameter("trustBrowser").equals("on")) {
			
			try {
				
				int validityDays = (int)TFAUtil.getTFAConfig().get("cookieValidity"); 
				// A cookieValidity of 0 turns browser trust off: no token row is stored and no
				// cookie is set.
				if (validityDays==0) {
					return;
				}
				Long userId = (Long)(request.getSession().getAttribute("userId"));
				String twoFactorToken = generateTwoFactorToken(userId);
				// The random suffix after the ITOM-TFA- prefix lets several trusted cookies
				// coexist; checkBrowserTrust matches on the prefix only, and the token is carried
				// in the value.
				Cookie userCookie = createCookie(request, URLEncoder.encode("ITOM-TFA-"+TFAUtil.generateRandomPassword(), "UTF-8"), twoFactorToken);
				addTwoFactorToken(userId, twoFactorToken, validityDays);
				// Worked: cookieValidity 30 gives 30*24*60*60 = 2,592,000 seconds, the same window
				// isValidToken applies to the stored row.
				int otpTimeout = validityDays*24*60*60; // Converting it to seconds
				userCookie.setMaxAge(otpTimeout);
				response.addCookie(userCookie);
				OpManagerLogger.printLog(3, "Cookie added successfully");
				
			} catch(Exception e) {
				OpManagerLogger.printLog(1, "Exception while adding cookie "+e);
			}
		}
		
	}
	
	/**
	 * The Secure flag follows whether the incoming request is HTTPS, and HttpOnly keeps the token
	 * out of page scripts.
	 */
	protected static Cookie createCookie(HttpServletRequest request, final String cookieName, final String cookieValue) {
        final Cookie cookie = new Cookie(cookieName, cookieValue);
        cookie.setSecure(request.isSecure());
        cookie.setHttpOnly(true);
        return cookie;
    }
	
	/**
	 * The expiry is not stored; isValidToken derives it from CREATED_TIME and the current config.
	 * Rethrowing makes setBrowserTrustCookie skip the cookie when the row was not saved.
	 */
	private void addTwoFactorToken(Long userId, String twoFactorToken,int noOfDays) throws Exception {
		try {
			
			DataObject dataObject = DataAccess.constructDataObject();
			Row row = new Row("TFATokenDetails");
			row.set("USER_ID", userId);
			row.set("TOKEN", twoFactorToken);
			row.set("CREATED_TIME", System.currentTimeMillis());
			dataObject.addRow(row);
			PersistenceDBUtil.getPersistence().add(dataObject);
			
			OpManagerLogger.printLog(3, "Two factor token added to DB successfully ");
			
		} catch(Exception ex) {
			
			OpManagerLogger.printLog(1, "Exception while adding two factor token to DB "+ex);
			throw ex;
		}
	}
	
	/**
	 * Joins AaaLogin to AaaAccount, AaaAccPassword and AaaPassword to find the user's password
	 * row, then hashes random text wrapped around the salt with that salt and the row's algorithm
	 * through AuthUtil. With no row, or on any exception, it returns the fixed string "TwoFactor".
	 */
	private String generateTwoFactorToken(Long userID) throws Exception {
		try {
			
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaPassword"));
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, 0);
			selectQuery.addSelectColumn(Column.getColumn("AaaPassword", "*"));
			selectQuery.addJoin(new Join("AaaPassword", "AaaAccPassword", new String[] { "PASSWORD_ID" }, new String[] { "PASSWORD_ID" }, 2));
			selectQuery.addJoin(new Join("AaaAccPassword", "AaaAccount", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, 2));
			selectQuery.addJoin(new Join("AaaAccount", "AaaLogin", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 2));
			selectQuery.setCriteria(criteria);
			
			DataObject dataObject=DataAccess.get(selectQuery);
			if(dataObject == null || dataObject.isEmpty()) {
				
				return "TwoFactor";
			}
			Row row = dataObject.getFirstRow("AaaPassword");
			String token = TFAUtil.generateRandomPassword()+""+row.get("SALT")+""+TFAUtil.generateRandomPassword();
			token = AuthUtil.getEncryptedPassword(token, (String)row.get("SALT"), (String)row.get("ALGORITHM"));
			return token;
			
		} catch(Exception ex) {
			
			OpManagerLogger.printLog(1, "Exception while generating two factor token "+ex);
			return "TwoFactor";
		}
	}

	private boolean isValidToken(Long userId, String token) throws Exception {
		try {
			// The cutoff is now minus cookieValidity days; a missing key defaults to 0, which
			// makes the cutoff the current moment. A row matches only when the user id, the token
			// and the CREATED_TIME test against this cutoff all hold.
			Calendar validDate = Calendar.getInstance();
			int validity = (int) TFAUtil.getTFAConfig().getOrDefault("cookieValidity", 0);
			validDate.add(Calendar.DATE, -validity);
			
			Criteria criteria = new Criteria(Column.getColumn("TFATokenDetails", "USER_ID"), userId, 0)
					.and(new Criteria(Column.getColumn("TFATokenDetails", "TOKEN"), token, 0))
					.and(new Criteria(Column.getColumn("TFATokenDetails", "CREATED_TIME"), validDate.getTimeInMillis(), 4));
			
			DataObject dataObject=DataAccess.get("TFATokenDetails", criteria);
			if(dataObject == null || dataObject.isEmpty()) {
				return false;
			}
			return true;
			
		} catch(Exception ex) {
			OpManagerLogger.printLog(1, "Exception while checking two factor token available "+ex);
			return false;
		}
	}

	protected boolean checkBrowserTrust(Long userId, HttpServletRequest request) {
		
		// Mobile requests are never trusted by cookie; false is returned so the caller goes on to
		// the OTP step.
		if (request.getAttribute("isMobileRequest") != null && (Boolean)request.getAttribute("isMobileRequest")) {
			//No need to validate for mobile app
			return false;
		} 
		
		try {
			Cookie[] cookies = request.getCookies();
			
			for(int i=0;i<cookies.length;i++) {
				// The prefix is encoded the same way as in setBrowserTrustCookie. One valid cookie
				// is enough, and an exception ends the scan with false.
				if(cookies[i].getName().startsWith(URLEncoder.encode("ITOM-TFA-", "UTF-8"))) {
					
					String token = cookies[i].getValue();
					
					if(isValidToken(userId, token)) {
						return true;
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	protected void retryTFA(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// Copies the lock expiry from the request into the session for the locked page. Mobile
		// clients get no redirect, so their caller must build the response itself.
		if (request.getAttribute("TFA_LOCK_TIMEOUT") != null) {
			request.getSession().setAttribute("lockTimeout", (long) request.getAttribute("TFA_LOCK_TIMEOUT"));
		}
		
		if (request.getAttribute("isMobileRequest") != null && (boolean)request.getAttribute("isMobileRequest")) {
			//No redirect for mobile app
			return;
		} 
		
		String url = "/two_factor_auth?verification=failed";
		response.sendRedirect(url);
	}
}
