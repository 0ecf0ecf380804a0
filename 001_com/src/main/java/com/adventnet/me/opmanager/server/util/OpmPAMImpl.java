/*
 * Adds steps before the framework's PAM login check, then delegates to PAMImpl.validate. It
 * records the login click, stores the chosen domain and the remember-me choice in the session, and
 * may create a local user on a first domain login. When AppManagerAuthUtil reports an
 * installation, it also syncs the user's password. A helper encrypts or decrypts passwords through
 * CryptoUtil.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.internal.PAMImpl;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.metracker.MeTrackUninstallUploads;
import com.calvodex.opmanager.server.adauthentication.WinDomainDiscoveryUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OpmPAMImpl extends PAMImpl {
	
	private static Logger logger= Logger.getLogger("com.adventnet.opmanager");
	
        public Subject validate(String loginName, String password, String serviceName, HttpServletRequest request) throws PAMException,LoginException {

        try{
	        MeTrackUninstallUploads.writeLoginClick();
	} catch (Exception exc){
	    exc.printStackTrace();
	}	
	
	// The domain is stored in the session only when non-blank. Remember-me is true only when
	// signInAutomatically equals "on" exactly; any other value, or no value, stores false.
	String domainName = request.getParameter("domainName");
        
        try {
            if (domainName != null && !domainName.trim().equals("")) {
                request.getSession().setAttribute("domainName", domainName);
            }
            if (request.getParameter("signInAutomatically") != null && request.getParameter("signInAutomatically").equals("on")) {
                request.getSession().setAttribute("isRememberMeEnabled", true);
            } else {
                request.getSession().setAttribute("isRememberMeEnabled", false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	// A blank domain or the literal "RADIUS" skips user creation. For a user not yet known in this
	// domain: auto-login off sets login_AD_status to AutoLoginNotEnabled and returns null; a
	// failed isAllowed(19) license check sets UserCountReached and returns null; a
	// domain-authenticated user is created. Credentials the domain rejects fall through to
	// super.validate.
	if(domainName!=null && !domainName.trim().equals("") && !domainName.trim().equals("RADIUS")){
		Long loginId = MickeyLiteUtil.getUserId(loginName, domainName);
			if (loginId == null) {
				boolean isAutoLoginEnabled = WinDomainDiscoveryUtil.getInstance()
						.getAutoLoginInfo(domainName);
				if (!isAutoLoginEnabled) {
					request.setAttribute("login_AD_status","AutoLoginNotEnabled");
					return null;
				}
				boolean isAuthenticated = WinDomainDiscoveryUtil.getInstance()
						.isAuthenticated(domainName, loginName, password);
				if (isAuthenticated) {
					if(!LicenseFrameWorkAPI.getInstance().isAllowed(19)){
                                                    request.setAttribute("login_AD_status","UserCountReached");
                                                    return null;
                                                }
                                                WinDomainDiscoveryUtil.getInstance().createADUser((String) null, domainName, loginName, password, request, (HttpServletResponse) null);
				}
			}
	}
        if(AppManagerAuthUtil.isAppManagerInstalled()){
		try {
                    // The user id is looked up again because the domain block may have just
                    // created the user. Sync runs only when the user cache reports the user as not
                    // yet synced, and a failure is logged without blocking login.
                    Long loginId = MickeyLiteUtil.getUserId(loginName,domainName);
                    if(loginId != null){
                        if(!UserCacheUtil.getInstance().getUserSyncStatus(loginId)){
                            AppManagerRequestUtil.syncAPMUser(loginId, loginName, password,domainName);
                            logger.log(Level.INFO, "AppManager Password Sync Success");
                        }
                    }
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "AppManager Password Sync Failed :: Exception Occurred :"+ex);
		}
	}
        return super.validate(loginName, password, serviceName, request);

    }

    public String encryptdecryptPassword(String encPass, String methodName) {
        // Same as the three-argument form with a null cryptTag.
        return encryptdecryptPassword(encPass, methodName, null);
    }

    public String encryptdecryptPassword(String encPass, String methodName, String cryptTag) {
        try {
            // Null or empty input returns "" without calling CryptoUtil. methodName must be
            // non-null, and any value other than "encrypt" decrypts. Exceptions are printed and
            // also return "", so callers get "" both for empty input and for a failed operation.
            if (encPass == null || encPass.equalsIgnoreCase("")) {
                return "";
            }
            if (methodName.equals("encrypt")) {
                return CryptoUtil.encrypt(encPass, 2, cryptTag);
            } else {
                return CryptoUtil.decrypt(encPass, 2, cryptTag);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

}
