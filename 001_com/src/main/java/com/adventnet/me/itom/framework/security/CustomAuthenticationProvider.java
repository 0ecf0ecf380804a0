/*
 * Authenticates servlet requests either through a container login or through an API key looked up
 * in the "apicache" cache, and supplies user id and registration time to the security framework.
 * isAuthenticated and getAuthenticatedUserId choose the key the same way: probeApiKey wins over
 * apiKey, and in distributed mode the CollSeq header replaces probeApiKey.
 */
package com.adventnet.me.itom.framework.security;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.ThrottlesRule;
import com.adventnet.iam.security.ZSecAuthenticationProviderImpl;
import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerCache;
import com.adventnet.nms.util.NmsUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CustomAuthenticationProvider extends ZSecAuthenticationProviderImpl{
	/**
	 * The order matters: a logged-in principal passes at once, a request with no key throws, and a
	 * key that is not in the cache gets an error response and false.
	 */
	public boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {	  
		String apikey = request.getParameter("apiKey"); //No I18N
		String probekey = request.getParameter("probeApiKey"); //No I18N
		// Only in distributed mode does a present CollSeq header override the probeApiKey
		// parameter.
		if(NmsUtil.isFWADistributed && request.getHeader("CollSeq") != null) {
			probekey = request.getHeader("CollSeq");
		}
		if(request.getUserPrincipal() != null) {
			request.setAttribute("ZSEC_AUTH_TYPE", "password"); //No I18N
			return true;
		}
		else if(apikey==null&&probekey==null){
			throw new IAMSecurityException("AUTHENTICATION_FAILED", request.getRequestURI(), request.getRemoteAddr(), request.getHeader("Referer"));//No I18N
		}
		
		// When both keys are sent, the probe key is the one checked.
		apikey = probekey!=null ? probekey : apikey;
		
			OpManagerAPICache apicache = (OpManagerAPICache) OpManagerCache.getInstance().get("apicache",apikey,true); //No I18N
			if(apicache == null) {
				// Writes the failure to the response itself, so the caller should only act on the
				// returned false.
				APIError.authFailed(request, response);
				return false;
			}
		
		return true;
	}

	/**
	 * Handles only the ZUID key name; any other name yields null. The principal's name is used
	 * first, otherwise the cached user name for the key; an absent or unknown key gives null.
	 */
	public String getAuthenticatedUserId(SecurityRequestWrapper request,
			ThrottlesRule.UserKeysName userkeyName) {
		String userId = null;
		String apikey = request.getParameter("apiKey"); //No I18N
		String probekey = request.getParameter("probeApiKey"); //No I18N
		if (NmsUtil.isFWADistributed && request.getHeader("CollSeq") != null) {
			probekey = request.getHeader("CollSeq");
		}
		switch (userkeyName) {
		case ZUID:
			if (request.getUserPrincipal() != null) {
				userId = request.getUserPrincipal().getName();
			} else if (!(apikey == null && probekey == null)) {
				apikey = probekey != null ? probekey : apikey;
				OpManagerAPICache apicache = (OpManagerAPICache) OpManagerCache
						.getInstance().get("apicache", apikey, true); // No I18N
				if (apicache == null) {
					userId = null;
				}
				else  {	
					userId = apicache.getUserName();
				}
			}
			break;
		default:
			break;
		}
		return userId;
	}
	
	@Override
	public long getUserRegisteredTime(String iamTicket) {
		HttpServletRequest req = SecurityUtil.getCurrentRequest();
		String username = null;
		String domainName = null;
		Long userId = null;
		if (req.getUserPrincipal() != null) {
			username = req.getUserPrincipal().getName();
			domainName = (String) req.getSession().getAttribute("domainName");
			userId = MickeyLiteUtil.getUserId(username, domainName);
		}
		if (userId != null) {
			OpManagerAPICache apicache = (OpManagerAPICache) OpManagerCache
			.getInstance().get("userIdcache", userId, true);
			return apicache.getCreatedTime();
		}
		return super.getUserRegisteredTime(iamTicket);

	}

}
